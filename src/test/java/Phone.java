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

	/* the JAD whose properties the MIDlet reads, or null for none */
	public static String jad = "src/main/jad/DCTuxedo.jad";

	/* starts the MIDlet and answers the start-up questions: saving allowed, sound on */
	public static void toMainMenu() throws Exception
	{
		start();
		waitFor("state", 18);
		key(SOFT_LEFT);
		waitFor("activeMenu", 1);
		soundOnToMenu();
	}

	/* yes to the sound question, the splash skipped */
	public static void soundOnToMenu() throws Exception
	{
		key(SOFT_LEFT);
		waitFor("state", 2);
		keys(FIRE, FIRE);
		waitFor("activeMenu", 2);
	}

	/* from the map or a scene: pause, then quit to the main menu */
	public static void quitToMenu() throws Exception
	{
		key(SOFT_LEFT);
		waitFor("activeMenu", 4);
		key(SOFT_RIGHT);
		waitFor("activeMenu", 2);
	}

	public static void start() throws Exception
	{
		Headless.main(jad == null ? new String[] { "--appclassloader", "system", "DCTuxedoMIDlet" }
				: new String[] { "--appclassloader", "system", "--propertiesjad", jad, "DCTuxedoMIDlet" });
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

	/* that state entered, with no scene on its way */
	public static void waitForScene(int state) throws Exception
	{
		wait(() -> DCTuxedo.state == state && getInt("nextState") == -1);
		waitFor("state", state);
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

	/* types the key sequence that turns the cheats on, on the main menu */
	public static void enableCheats() throws Exception
	{
		waitFor("state", 0);
		keys('2', '6', '8', '2', '7', '2', '8', '4', '2');
		waitFor("activeMenu", 9);
		key(SOFT_RIGHT);
		waitFor("activeMenu", 2);
	}

	/* Play from the main menu, through the intro of the first play, to the map */
	public static void toMap() throws Exception
	{
		choose(102);
		wait(() -> DCTuxedo.state == 18 || DCTuxedo.state == 22 || DCTuxedo.state == 13);
		if (DCTuxedo.state == 18)
			key(SOFT_LEFT);
		wait(() -> DCTuxedo.state == 22 || DCTuxedo.state == 13);
		if (DCTuxedo.state == 22)
			key(FIRE);
		waitFor("state", 13);
	}

	/* from home up to the first mission and into its climb */
	public static void toClimb() throws Exception
	{
		key(UP);
		waitFor("moveMode", -1);
		key(FIRE);
		waitFor("state", 1001);
	}

	public static Object state(String name) throws Exception
	{
		Field field = GameState.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/* walks the agent of scene 1001 to its exit with the keys, keeping off the guards'
	   rows where it can; a lost try is continued */
	public static void climbToExit() throws Exception
	{
		for (int tries = 0; tries < 400 && GameState.phase != 3 && GameState.phase != 5; tries++)
		{
			if (GameState.phase == 2)
			{
				key(SOFT_LEFT);
				continue;
			}
			char[][] grid = (char[][]) state("grid");
			int[][] guards = (int[][]) state("guards");
			int x = ((Integer) state("agentX")).intValue(), y = ((Integer) state("agentY")).intValue();
			boolean[][] guarded = new boolean[grid.length][grid[0].length];
			for (int i = 0; i < guards.length; i++)
				for (int dx = -1; dx <= 1; dx++)
					if (guards[i][0] + dx >= 0 && guards[i][0] + dx < grid[0].length)
						guarded[guards[i][1]][guards[i][0] + dx] = true;
			// a guard in the way: wait for it a while, then go all the same
			int move = firstStep(grid, guarded, x, y);
			if (move == -1 && tries % 8 != 7)
				Thread.sleep(200);
			else
				key(new int[] { UP, DOWN, LEFT, RIGHT }[move == -1 ? firstStep(grid, new boolean[grid.length][grid[0].length], x, y) : move]);
		}
	}

	/* 0 up, 1 down, 2 left, 3 right toward the exit; -1 no way */
	private static int firstStep(char[][] grid, boolean[][] guarded, int x, int y)
	{
		int rows = grid.length, columns = grid[0].length;
		int[] first = new int[rows * columns];
		java.util.Arrays.fill(first, -2);
		java.util.LinkedList queue = new java.util.LinkedList();
		first[y * columns + x] = -1;
		queue.add(new int[] { x, y });
		int[][] moves = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
		while (!queue.isEmpty())
		{
			int[] at = (int[]) queue.removeFirst();
			if (grid[at[1]][at[0]] == 'E')
				return first[at[1] * columns + at[0]];
			for (int m = 0; m < 4; m++)
			{
				int nx = at[0] + moves[m][0], ny = at[1] + moves[m][1];
				if (ny < 0 || ny >= rows || nx < 0 || nx >= columns || grid[ny][nx] == '#' || first[ny * columns + nx] != -2)
					continue;
				if (guarded[ny][nx])
					continue;
				first[ny * columns + nx] = at[0] == x && at[1] == y ? m : first[at[1] * columns + at[0]];
				queue.add(new int[] { nx, ny });
			}
		}
		return -1;
	}
}
