/*
 * Runs the mission's two scenes as static state: the grid climb of scene 1001 is driven by load,
 * update and paint, while for scene 1002 only the setup, ending, shake and HUD and trail drawing
 * live here. load(0) reads the level rows and builds the sprites and result menu. continueGame()
 * then rebuilds the grid and guards from those rows, so rows must already be loaded before any
 * restart. update moves phase from play to the lost menu or to the summary, and fire on the
 * summary hands over to the launch or ends the mission. Climb progress goes to GameEngine.setClimb
 * as rows climbed against rows from start to exit.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The two scenes of a mission. Scene 1001: the agent climbs a level of rows to its exit,
 * collecting gadgets and leaping (fire) past guards and walls. Won, it goes on to the node's
 * launch, scene 1002, whose world GameEngine runs; a node without a launch (a bonus) ends with
 * finishMission(0), counting the climb.
 */
public class GameState
{
	/* 1001: 0 play, 1 a bonus climb out of time, 2 lost (resultMenu), 3 won, 5 summary, 6 details */
	public static int phase;

	/**
	 * Built once in load; lose() resets it, which also registers its soft keys as the engine's
	 * commands.
	 */
	public static Menu resultMenu;

	/**
	 * Consumed and cleared by play as a leap, and by the summary phases to leave; continueGame
	 * clears it so a press made before the restart does not leap.
	 */
	public static boolean firePressed;

	/**
	 * pickups counts gadgets taken in this attempt, and totalPickups counts the 'g' cells each
	 * time the grid is rebuilt.
	 */
	public static int pickups, totalPickups;

	/* 1002: 0 intro scroll, 1 launch, 2 end, 3 summary, 4 details, 5 the base falls */
	public static int launchPhase;

	public static boolean actionPressed;

	/**
	 * loadLaunch zeroes recallTimer, recallAngle and trailTimer and starts stallTimer at 100;
	 * paintTrail reads recallAngle as 16.16 fixed point.
	 */
	public static int recallTimer, recallAngle, trailTimer, stallTimer;

	public static long now, lastTime;

	public static boolean bounced;

	public static String hintText;

	/**
	 * loadLaunch sets hint 95 as sticky and pending but not yet visible.
	 */
	public static boolean hintSticky, hintVisible, hintPending;

	/**
	 * rows[0] is the time limit in seconds; the rest are the grid rows, top first.
	 */
	private static String[] rows;

	/**
	 * Cells are '#' wall, 'g' gadget, 'S' start, 'E' exit; guard cells 'x' become '.' on rebuild;
	 * rows may differ in length.
	 */
	private static char[][] grid;

	/**
	 * Cell coordinates with row 0 at the top, so climbing lowers agentY; with several 'S' or 'E'
	 * cells the last one scanned wins.
	 */
	private static int agentX, agentY, startRow, exitRow;

	/* guards: x, y, direction */
	private static int[][] guards;

	/**
	 * timeLeft is in ms, moveTimer allows one step per 150 ms, and guardTimer gathers time up to
	 * 400 ms.
	 */
	private static int timeLeft, moveTimer, guardTimer;

	private static AnimatedSprite agent, gadget, guard, exit;

	private static int shakeTimer;

	/**
	 * Cell size in pixels; sprites are drawn at +8 to sit in a cell's centre.
	 */
	private static final int TILE = 16;

	public static void load(int step)
	{
		if (step == 0)
		{
			DCTuxedo.hasBase = false;
			// The resource id packs 39 into the high 16 bits and the level id into the low ones;
			// trim drops trailing newlines, so no empty last row appears.
			rows = GameEngine.split(new String(GameEngine.loadResource((39 << 16) | DCTuxedo.getLevelId())).trim(), '\n');
			agent = new AnimatedSprite(DCTuxedo.spriteFrames[21], true);
			gadget = new AnimatedSprite(DCTuxedo.spriteFrames[31], true);
			guard = new AnimatedSprite(DCTuxedo.spriteFrames[23], true);
			exit = new AnimatedSprite(DCTuxedo.spriteFrames[25], true);

			resultMenu = DCTuxedo.createMessageMenu(null, GameEngine.getString(45));
			resultMenu.setSoftKey(202, 0);
			resultMenu.setSoftKey(203, 1);
			continueGame();
		}
	}

	/* the level from its start */
	public static void continueGame()
	{
		// The first row holds seconds, so "60" gives 60000 ms.
		timeLeft = Integer.parseInt(rows[0]) * 1000;
		grid = new char[rows.length - 1][];
		// All counters, GameEngine.pickupCount included, start at zero so a retry begins clean.
		totalPickups = pickups = GameEngine.pickupCount = 0;
		int guardCount = 0;
		for (int y = 0; y < grid.length; y++)
		{
			grid[y] = rows[y + 1].toCharArray();
			for (int x = 0; x < grid[y].length; x++)
			{
				switch (grid[y][x])
				{
					case 'g':
						totalPickups++;
						break;
					case 'x':
						guardCount++;
						break;
					case 'S':
						agentX = x;
						agentY = startRow = y;
						break;
					case 'E':
						exitRow = y;
						break;
					default:
						break;
				}
			}
		}
		guards = new int[guardCount][];
		for (int y = 0; y < grid.length; y++)
			for (int x = 0; x < grid[y].length; x++)
				if (grid[y][x] == 'x')
				{
					// Filled from the end of the array, each guard heading right (direction 1);
					// its cell turns '.' so guards live only in the array and never block a step.
					guards[--guardCount] = new int[] { x, y, 1 };
					grid[y][x] = '.';
				}
		// No rows climbed yet, out of the total; a start on row 20 and an exit on row 2 gives 18.
		GameEngine.setClimb(0, startRow - exitRow);
		firePressed = false;
		phase = 0;
	}

	public static void update(int timePassed)
	{
		// The sprites animate in every phase, summary and menu included.
		agent.update(timePassed);
		gadget.update(timePassed);
		guard.update(timePassed);
		switch (phase)
		{
			case 0:
				play(timePassed);
				break;
			case 2:
				resultMenu.update(timePassed);
				break;
			case 3:
				// won: the whole climb counts
				GameEngine.setClimb(startRow - exitRow, startRow - exitRow);
			case 1:
				// out of time in a bonus climb: the rows climbed count
				GameEngine.multiplier = 1;
				GameEngine.buildSummary(pickups, 1, totalPickups);
				GameEngine.summaryTime = GameEngine.menuTime = 0;
				GameEngine.summaryMenu.reset();
				phase = 5;
				break;
			case 5:
			case 6:
				// menuTime drives the summary's and details' drawing over time.
				GameEngine.menuTime += timePassed;
				(phase == 5 ? GameEngine.summaryMenu : GameEngine.detailMenu).update(timePassed);
				if (firePressed)
				{
					firePressed = false;
					// Drops the summary's commands before the scene changes.
					GameEngine.clearCommands();
					// the node's launch goes on from here; a node without one ends now
					if (GameEngine.mapNodes[DCTuxedo.selectedNode][3] > 0)
						DCTuxedo.loadScene(1002);
					else
						DCTuxedo.finishMission(0);
				}
				break;
			default:
				break;
		}
	}

	private static void play(int timePassed)
	{
		// A node whose launch value mapNodes[..][3] is 0 is a bonus climb and goes to the summary;
		// any other node is lost. The return keeps the agent from moving once time is up.
		if ((timeLeft -= timePassed) <= 0)
		{
			if (GameEngine.mapNodes[DCTuxedo.selectedNode][3] == 0)
				phase = 1;
			else
				lose();
			return;
		}

		int keys = DCTuxedo.keyFlags;
		// The low four key bits are directions: 1 left, 2 right, 4 up, and otherwise down.
		// moveTimer keeps falling while no key is held, so the first press after a pause moves at
		// once.
		if ((moveTimer -= timePassed) <= 0 && (keys & 15) != 0)
		{
			moveTimer = 150;
			// Left wins over right and any sideways key over up or down: keys 5 (left and up) give
			// dx -1, dy 0.
			int dx = (keys & 1) != 0 ? -1 : (keys & 2) != 0 ? 1 : 0;
			int dy = dx != 0 ? 0 : (keys & 4) != 0 ? -1 : 1;
			step(dx, dy);
		}
		if (firePressed)
		{
			// a leap two rows up, over a wall or a guard
			firePressed = false;
			// Only the landing cell is checked, so the cell in between may hold a wall or a guard.
			if (free(agentX, agentY - 2))
				step(0, -2);
		}

		if ((guardTimer += timePassed) >= 400)
		{
			// The timer is set to zero rather than reduced, so time past 400 ms is dropped.
			guardTimer = 0;
			for (int i = 0; i < guards.length; i++)
			{
				int[] g = guards[i];
				// A guard blocked ahead turns around, then moves only if that side is free; a
				// guard walled in on both sides stays put.
				if (!free(g[0] + g[2], g[1]))
					g[2] = -g[2];
				if (free(g[0] + g[2], g[1]))
					g[0] += g[2];
			}
		}
		// Checked every frame after both the agent and the guards have moved.
		for (int i = 0; i < guards.length; i++)
			if (guards[i][0] == agentX && guards[i][1] == agentY)
				lose();
	}

	private static void step(int dx, int dy)
	{
		if (!free(agentX + dx, agentY + dy))
			return;
		agentX += dx;
		agentY += dy;
		// Progress keeps the larger of GameEngine.getDistance() and the rows above the start, so
		// stepping down does not lower it.
		GameEngine.setClimb(Math.max(GameEngine.getDistance(), startRow - agentY), startRow - exitRow);
		if (grid[agentY][agentX] == 'g')
		{
			// The cell is cleared so a gadget counts only once.
			grid[agentY][agentX] = '.';
			pickups++;
			GameEngine.pickupCount++;
			AnimatedSprite.playSound(262145, 1);
		}
		// Any column of the exit's row wins, and this is checked after the pickup, so a gadget on
		// that row still counts.
		if (agentY == exitRow)
			phase = 3;
	}

	private static boolean free(int x, int y)
	{
		// Anything outside the grid, or past a short row's end, counts as blocked, so callers need
		// no bounds checks.
		return y >= 0 && y < grid.length && x >= 0 && x < grid[y].length && grid[y][x] != '#';
	}

	private static void lose()
	{
		// In phase 2 update only runs the menu, so the level freezes under it.
		phase = 2;
		resultMenu.reset();
	}

	public static void paint(Graphics g)
	{
		if (phase >= 5)
		{
			g.setColor(0x7DB0C3);
			g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
			if (phase == 5)
				GameEngine.drawSummary(g, GameEngine.summaryMenu, GameEngine.menuTime, true);
			else
				GameEngine.drawDetails(g, GameEngine.detailMenu, GameEngine.menuTime);
			return;
		}

		// Centres the agent vertically and clamps the view so it ends at the grid's bottom. It may
		// start 14 px above row 0, clear of the status bar. The lower bound is applied last, so a
		// grid shorter than the screen sits at -14; with a 208 px screen and agentY 3, 48 - 104 =
		// -56 becomes -14.
		int top = agentY * TILE - (DCTuxedo.screenHeight >> 1);
		if (top > grid.length * TILE - DCTuxedo.screenHeight)
			top = grid.length * TILE - DCTuxedo.screenHeight;
		if (top < -14)
			top = -14;
		g.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		g.setColor(0x303850);
		g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		for (int y = 0; y < grid.length; y++)
		{
			for (int x = 0; x < grid[y].length; x++)
			{
				int px = x * TILE, py = y * TILE - top;
				g.setColor(grid[y][x] == '#' ? 0x705840 : 0xC8C0B0);
				g.fillRect(px, py, TILE, TILE);
				if (grid[y][x] == 'g')
					gadget.draw(g, px + 8, py + 8);
				else if (grid[y][x] == 'E')
					exit.draw(g, px + 8, py + 8);
			}
		}
		// Guards and then the agent are drawn after the cells, so they appear on top.
		for (int i = 0; i < guards.length; i++)
			guard.draw(g, guards[i][0] * TILE + 8, guards[i][1] * TILE - top + 8);
		agent.draw(g, agentX * TILE + 8, agentY * TILE - top + 8);

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, DCTuxedo.screenWidth, 14);
		g.setColor(0);
		// timeLeft / 1000 truncates, so 1999 ms shows as 1.
		g.drawString(GameEngine.format(GameEngine.getString(97), new String[] { String.valueOf(pickups), String.valueOf(totalPickups) }) + "  "
				+ GameEngine.format(GameEngine.getString(98), new String[] { String.valueOf(timeLeft / 1000) }), 2, 1, Graphics.LEFT | Graphics.TOP);

		if (phase == 2)
			GameEngine.drawMenu(g, resultMenu, 1000);
	}

	/* The launch (1002) */

	public static void loadLaunch(int step)
	{
		if (step == 0)
		{
			// The launch level's resource id uses 40 in the high 16 bits.
			GameEngine.loadLaunchLevel((40 << 16) | DCTuxedo.getLevelId());
			launchPhase = 0;
			actionPressed = false;
			trailTimer = recallTimer = recallAngle = 0;
			stallTimer = 100;
			shakeTimer = 0;
			hintText = GameEngine.getString(95);
			hintSticky = true;
			hintPending = true;
			hintVisible = false;
			// Resetting lastTime keeps load time out of the first frame's delta.
			lastTime = System.currentTimeMillis();
		}
	}

	/* the flight is over: the summary, or in a boss level with every target down, the base falls */
	public static void endLaunch(boolean exploded)
	{
		// hasBase is cleared in load, so this branch needs a level that sets it. With every target
		// down, the view scrolls to centre the base over 3500 and phase 5 begins.
		if (DCTuxedo.hasBase && GameEngine.getDestroyed() == GameEngine.getTargetCount())
		{
			recallTimer = 0;
			launchPhase = 5;
			GameEngine.scrollTo(GameEngine.base.x - (DCTuxedo.screenWidth >> 1), GameEngine.base.y - (DCTuxedo.screenHeight >> 1), 3500);
			return;
		}
		launchPhase = 2;
	}

	public static boolean hasFlag(int flags, int bit)
	{
		return (flags & bit) != 0;
	}

	public static void shake(int duration)
	{
		shakeTimer = duration;
	}

	public static boolean isShaking()
	{
		return shakeTimer > 0;
	}

	/* the shake's offset this frame, and its time running out */
	static int shakeOffset(int dt)
	{
		// The timer runs down by the dt passed, so calling this once per frame ends the shake
		// after about its duration.
		if (shakeTimer <= 0)
			return 0;
		shakeTimer -= dt;
		return GameEngine.random(7) - 3;
	}

	public static void paintHud(Graphics g)
	{
		// 3 hits, plus 2 for each of upgrade bits 1 and 128; with both it is 7, and the remaining
		// hits shown never go below 0.
		int maxHits = 3 + (hasFlag(DCTuxedo.upgradeFlags, 1) ? 2 : 0) + (hasFlag(DCTuxedo.upgradeFlags, 128) ? 2 : 0);
		g.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, DCTuxedo.screenWidth, 14);
		g.setColor(0);
		g.drawString(GameEngine.format(GameEngine.getString(89), new String[] { String.valueOf(GameEngine.getDestroyed()), String.valueOf(GameEngine.getTargetCount()) })
				+ " x" + GameEngine.multiplier + " " + Math.max(0, maxHits - GameEngine.hits) + "/" + GameEngine.boosts, 2, 1, Graphics.LEFT | Graphics.TOP);
	}

	/* the way flown, and in a boost the aim */
	public static void paintTrail(Graphics g)
	{
		// Particle coordinates are 16.16 fixed point: >> 16 gives pixels, and subtracting the view
		// gives screen positions.
		int x = (GameEngine.particle.x >> 16) - GameEngine.getViewX();
		int y = (GameEngine.particle.y >> 16) - GameEngine.getViewY();
		g.setColor(0xFFFFFF);
		g.drawLine((GameEngine.lastX >> 16) - GameEngine.getViewX(), (GameEngine.lastY >> 16) - GameEngine.getViewY(), x, y);
		// In state 4 a red aim line runs from the particle along recallAngle's whole part, with
		// length 24 times sin and cos, shifted right by 10.
		if (GameEngine.particleState == 4)
		{
			int angle = recallAngle >> 16;
			g.setColor(0xE02020);
			g.drawLine(x, y, x + (GameEngine.sin(angle) * 24 >> 10), y + (GameEngine.cos(angle) * 24 >> 10));
		}
	}
}
