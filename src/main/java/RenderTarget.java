import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The Graphics wrapper AnimatedSprite draws through: a target (the screen or an offscreen
 * buffer of AnimatedSprite's form: [0] Graphics, [2] Image, [4] int[4] logical size), an
 * absolute translation and a stack of states. Tint 0xff808080, scale 1024 and origin 0,0 with
 * no repetition are the plain state.
 */
public final class RenderTarget
{
	private Graphics graphics;

	private Object[] buffer;

	private int translateX, translateY;

	private int tint = 0xff808080;

	private int scaleX = 1024, scaleY = 1024;

	private int originX, originY;

	private int repeatX = 1, repeatY = 1;

	private Vector states = new Vector();

	public void setGraphics(Graphics g)
	{
		graphics = g;
		buffer = null;
	}

	public int getTint()
	{
		return tint;
	}

	public int getScaleX()
	{
		return scaleX;
	}

	public int getScaleY()
	{
		return scaleY;
	}

	public int getOriginX()
	{
		return originX;
	}

	public int getOriginY()
	{
		return originY;
	}

	public int getRepeatX()
	{
		return repeatX;
	}

	public int getRepeatY()
	{
		return repeatY;
	}

	public int getTranslateX()
	{
		return translateX;
	}

	public int getTranslateY()
	{
		return translateY;
	}

	public boolean isBufferActive(Object[] frame)
	{
		return buffer == frame;
	}

	public void pushState()
	{
		states.addElement(new Object[] { graphics, buffer, new int[] { translateX, translateY, tint, scaleX, scaleY, originX, originY, repeatX, repeatY } });
	}

	public int getStateDepth()
	{
		return states.size();
	}

	/* back to the plain state: no tint, scale, origin or repetition */
	public void resetState()
	{
		tint = 0xff808080;
		scaleX = scaleY = 1024;
		originX = originY = 0;
		repeatX = repeatY = 1;
	}

	/* takes the target and translation of the state pushed at that depth, keeping the rest */
	public void restoreState(int depth)
	{
		Object[] state = (Object[]) states.elementAt(depth - 1);
		graphics = (Graphics) state[0];
		buffer = (Object[]) state[1];
		translateX = ((int[]) state[2])[0];
		translateY = ((int[]) state[2])[1];
	}

	public void popState()
	{
		restoreState(states.size());
		int[] values = (int[]) ((Object[]) states.lastElement())[2];
		tint = values[2];
		scaleX = values[3];
		scaleY = values[4];
		originX = values[5];
		originY = values[6];
		repeatX = values[7];
		repeatY = values[8];
		states.removeElementAt(states.size() - 1);
	}

	/* clears the buffer's logical area before a frame is drawn into it */
	public void setBuffer(Object[] frame, int width, int height)
	{
		((int[]) frame[4])[2] = width;
		((int[]) frame[4])[3] = height;
		Graphics g = (Graphics) frame[0];
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
	}

	public void bindBuffer(Object[] frame)
	{
		buffer = frame;
		graphics = (Graphics) frame[0];
	}

	public void translate(int x, int y)
	{
		translateX = x;
		translateY = y;
	}

	public void setColor(int color)
	{
		graphics.setColor(color);
	}

	public void setClipRect(int x, int y, int width, int height)
	{
		graphics.clipRect(translateX + x, translateY + y, width, height);
	}

	/* fills the rect of a colour command in the current colour */
	public void setTransformRect(int x, int y, int width, int height)
	{
		graphics.fillRect(translateX + x, translateY + y, width, height);
	}

	public void drawImage(Object[] frame, int x, int y, int transform, int anchor)
	{
		Image image = (Image) frame[2];
		// bit 1 mirrors, bit 2 flips
		int mode = Sprite.TRANS_NONE;
		if (transform == 1)
			mode = Sprite.TRANS_MIRROR;
		else if (transform == 2)
			mode = Sprite.TRANS_MIRROR_ROT180;
		else if (transform == 3)
			mode = Sprite.TRANS_ROT180;
		graphics.drawRegion(image, 0, 0, AnimatedSprite.getBufferWidth(frame), AnimatedSprite.getBufferHeight(frame), mode, translateX + x, translateY + y, anchor);
	}
}
