import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the MIDlet joins it, and presses the
 * phone's keys. One game a JVM: surefire forks one for each test class.
 */
public class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static GameCanvas game;

	/* starts the MIDlet and answers the start-up questions: saving allowed, sound on */
	public static void toMainMenu() throws Exception
	{
		start();
		waitFor("state", 18);
		key(SOFT_LEFT);
		waitFor("activeMenu", 1);
		key(SOFT_LEFT);
		waitFor("state", 2);
		key(FIRE);
		key(FIRE);
		waitFor("activeMenu", 2);
	}

	public static void start() throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "src/main/jad/DCTuxedo.jad", "DCTuxedoMIDlet" });
		for (int i = 0; i < 200 && GameCanvas.getInstance() == null; i++)
			Thread.sleep(50);
		game = GameCanvas.getInstance();
	}

	/* the game read anew from its records, as at a restart */
	public static void restart() throws Exception
	{
		game.handleSystemEvent(2);
		waitFor("state", 24);
	}

	public static void key(int code) throws Exception
	{
		game.keyPressed(code);
		Thread.sleep(80);
		game.keyReleased(code);
		Thread.sleep(150);
	}

	public static void keys(int... codes) throws Exception
	{
		for (int i = 0; i < codes.length; i++)
			key(codes[i]);
	}

	/* moves down to the entry of that command in the menu shown and chooses it */
	public static void choose(int command) throws Exception
	{
		Menu menu = ((Menu[]) get("menus"))[getInt("activeMenu")];
		for (int i = 0; i < 12 && menu.getSelected() != command; i++)
			key(DOWN);
		key(FIRE);
	}

	public static Object get(String name) throws Exception
	{
		Field field = DCTuxedo.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static int getInt(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	public static void waitFor(String name, int value) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			if (getInt(name) == value)
			{
				Thread.sleep(100);
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(name + " is " + getInt(name) + ", not " + value);
	}

	public static boolean wait(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
