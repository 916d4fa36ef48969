/*
 * Starts the game only once, since startApp can run again after a pause. It registers the MIDlet
 * for GameCanvas, shows a DCTuxedo canvas and runs its loop on a new thread; destroyApp only asks
 * that loop to stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game and lets GameCanvas run it.
 */
public class DCTuxedoMIDlet extends MIDlet
{
	protected void startApp()
	{
		if (GameCanvas.midlet == null)
		{
			GameCanvas.midlet = this;

			DCTuxedo game = new DCTuxedo();

			Display.getDisplay(this).setCurrent(game);

			game.handleSystemEvent(2);

			new Thread(game).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		GameCanvas.getInstance().exitRequested = true;
	}
}
