import javax.microedition.lcdui.Graphics;

/**
 * The mission scenes: 1001 (to be written) and the launch, 1002.
 */
public class GameState
{
	public static int phase;

	public static Menu resultMenu;

	public static boolean firePressed;

	public static int pickups, totalPickups;

	public static int launchPhase;

	public static boolean actionPressed;

	public static int recallTimer, recallAngle, trailTimer, stallTimer;

	public static long now, lastTime;

	public static boolean bounced;

	public static String hintText;

	public static boolean hintSticky, hintVisible, hintPending;

	public static void load(int step)
	{
	}

	public static void update(int timePassed)
	{
	}

	public static void paint(Graphics g)
	{
	}

	public static void continueGame()
	{
	}

	public static void loadLaunch(int step)
	{
	}

	public static void endLaunch(boolean exploded)
	{
	}

	public static boolean hasFlag(int flags, int bit)
	{
		return (flags & bit) != 0;
	}

	public static void shake(int duration)
	{
	}

	public static boolean isShaking()
	{
		return false;
	}

	public static void paintHud(Graphics g)
	{
	}

	public static void paintTrail(Graphics g)
	{
	}
}
