/*
 * Checks the cheats on one running game, each test starting where the previous one stopped, so the
 * methods run in name order. The key sequence sets cheatsEnabled, '*' wins the node under the
 * cursor on the map and completes the climb and the launch, and '7' runs through the ending to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The cheats: the key sequence on the main menu, '*' on the map and in both scenes, '7' on the
   map; with them on, no high score and no progress is kept */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest
{
	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		Phone.toMainMenu();
	}

	@Test
	public void a_theSequenceTurnsThemOnAndStarWinsTheNodeOnTheMap() throws Exception
	{
		Phone.enableCheats();
		assertTrue(((Boolean) Phone.get("cheatsEnabled")).booleanValue());
		Phone.toMap();
		Phone.key(Phone.UP);
		Phone.waitFor("moveMode", -1);
		Phone.key('*');
		Phone.waitForScene(13);
		// A cheat win here leaves node 1 with progress 4 and a score of 3.
		assertEquals(4, DCTuxedo.nodeProgress[1]);
		assertEquals(3, Phone.getInt("score"));
	}

	@Test
	public void b_starWinsTheClimbAndTheLaunchWhichKeepNoScore() throws Exception
	{
		Phone.key(Phone.UP);
		Phone.waitFor("moveMode", -1);
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 1001);
		Phone.key('*');
		// The climb ends at phase 5 with every pickup counted, so pickups equals totalPickups.
		assertTrue(Phone.wait(() -> GameState.phase == 5));
		assertEquals(GameState.totalPickups, GameState.pickups);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 1002);
		Phone.wait(() -> GameState.launchPhase == 1);
		Phone.key('*');
		assertTrue(Phone.wait(() -> GameState.launchPhase == 3));
		// The launch reaches phase 3 with every target destroyed.
		assertEquals(GameEngine.getTargetCount(), GameEngine.getDestroyed());
		Phone.key(Phone.FIRE);
		Phone.waitForScene(13);
		// Node 5 gets a score, yet the score table stays 0 and neither "h2" nor "g2" is written
		// while cheats are on.
		assertTrue(DCTuxedo.nodeScores[5] > 0);
		assertEquals(0, GameEngine.scoreTable[0][0][0]);
		assertNull(GameEngine.loadRecord("h2"));
		assertNull(GameEngine.loadRecord("g2"));
	}

	@Test
	public void c_sevenOnTheMapShowsTheEndingThenTheMenu() throws Exception
	{
		Phone.waitForScene(13);
		Phone.key('7');
		// State 7 and then state 6 come before the main menu returns.
		Phone.waitFor("state", 7);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("state", 6);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 2);
	}
}
