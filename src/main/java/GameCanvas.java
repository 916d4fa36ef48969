/*
 * Runs the game loop on its own thread and turns MIDP callbacks into queued pairs {code, type}:
 * type 0 is a key press, 1 a release, 3 a soft-key command and 4 a visibility change (0 hidden, 1
 * shown). Each pass of run empties the queue through flushInput, calls update with the
 * milliseconds since the last pass, then repaints and waits for the paint. paint draws the
 * subclass's frame into an off-screen image and adds the soft-key bar on top. The loop ends once
 * exitRequested is set, then tells the MIDlet it is destroyed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDP canvas and game loop. Key and system events are queued by the host's event thread
 * and handed to the game on its own thread; soft keys become command events (type 3).
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
	static MIDlet midlet;

	private static GameCanvas instance;

	/**
	 * Filled on the host's event thread by queue and emptied on the game thread by flushInput, so
	 * both lock it.
	 */
	private static Vector events = new Vector();

	public boolean exitRequested;

	private int frameTime;

	private Image screen;

	protected GameCanvas()
	{
		instance = this;
		setFullScreenMode(true);
	}

	public static GameCanvas getInstance()
	{
		return instance;
	}

	public abstract Menu newMenu();

	public abstract void handleInput(int keyCode, int eventType);

	public abstract void handleSystemEvent(int event);

	public abstract String formatInt(int value);

	public abstract void poll();

	public abstract void update(int timePassed);

	public abstract void draw(Graphics g);

	public int getFrameTime()
	{
		return frameTime;
	}

	/* Hands the queued events to the game */
	public static void flushInput()
	{
		while (true)
		{
			int[] event;
			// The lock covers only taking the head, so the handlers run unlocked and never hold up
			// the event thread.
			synchronized (events)
			{
				if (events.isEmpty())
					return;
				event = (int[]) events.elementAt(0);
				events.removeElementAt(0);
			}

			if (event[1] == 4)
				instance.handleSystemEvent(event[0]);
			else
				instance.handleInput(event[0], event[1]);
		}
	}

	public static boolean openUrl(String url)
	{
		try
		{
			midlet.platformRequest(url);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static void queue(int code, int type)
	{
		synchronized (events)
		{
			events.addElement(new int[] { code, type });
		}
	}

	protected void keyPressed(int keyCode)
	{
		// soft keys -6 (left) and -7 (right) choose the command on that side
		if (keyCode == -6 || keyCode == -7)
		{
			// The soft keys never queue a press or release; a side with no command (-1) queues
			// nothing.
			int command = GameEngine.getCommand(keyCode == -6 ? 0 : 1);
			if (command != -1)
				queue(command, 3);
			return;
		}
		queue(keyCode, 0);
	}

	protected void keyReleased(int keyCode)
	{
		if (keyCode != -6 && keyCode != -7)
			queue(keyCode, 1);
	}

	protected void hideNotify()
	{
		queue(0, 4);
	}

	protected void showNotify()
	{
		queue(1, 4);
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (!exitRequested)
		{
			long now = System.currentTimeMillis();
			frameTime = (int) (now - last);
			last = now;

			flushInput();
			update(frameTime);
			repaint();
			serviceRepaints();

			// Aims at one pass every 30 ms: a 12 ms pass sleeps 18 ms, and an overrun one still
			// sleeps 1 ms.
			int wait = 30 - (int) (System.currentTimeMillis() - now);
			try
			{
				Thread.sleep(wait > 1 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
		midlet.notifyDestroyed();
	}

	protected void paint(Graphics g)
	{
		if (screen == null)
			screen = Image.createImage(getWidth(), getHeight());

		// the game draws only when something changed: the last frame stays in the buffer
		Graphics buffer = screen.getGraphics();
		draw(buffer);
		// The clip and translation the game's draw left behind are reset so the bar lands in
		// screen coordinates.
		buffer.setClip(0, 0, getWidth(), getHeight());
		buffer.translate(-buffer.getTranslateX(), -buffer.getTranslateY());
		drawCommandBar(buffer);
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void drawCommandBar(Graphics g)
	{
		int height = GameEngine.getCommandBarHeight();
		int top = getHeight() - height;
		g.setColor(0x202020);
		g.fillRect(0, top, getWidth(), height);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (int side = 0; side < 2; side++)
		{
			int command = GameEngine.getCommand(side);
			if (command == -1)
				continue;

			int x = side == 0 ? 2 : getWidth() - 2;
			int anchor = (side == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM;
			Image icon = GameEngine.getCommandImage(command);
			// An icon sits 1 px above the bottom edge; a text label is anchored on the edge
			// itself.
			if (icon != null)
				g.drawImage(icon, x, getHeight() - 1, anchor);
			else
				g.drawString(GameEngine.getCommandLabel(command), x, getHeight(), anchor);
		}
	}
}
