/*
 * Plays the first mission once in the class setup, then checks what it left behind: the map nodes
 * and high-score table, whether they survive a restart, how Reset game clears them, and how the
 * table is ranked. The tests run in name order and each starts where the one before ended, so
 * their order matters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* A mission played to its end: the map, the high scores, a restart and Reset game */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest
{
	/**
	 * The mission's score, read once the game is back on the map (state 13) or in state 20, before
	 * any test runs.
	 */
	private static int score;

	@BeforeClass
	public static void playTheFirstMission() throws Exception
	{
		Phone.toMainMenu();
		Phone.toMap();
		Phone.toClimb();
		Phone.climbToExit();
		Phone.wait(() -> GameState.phase == 5);
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 1002);
		// The launch needs timed FIRE presses: the first waits in launch phase 1 until the
		// particle's x, shifted down 16 bits, has passed 300.
		Phone.wait(() -> GameState.launchPhase == 1 && (GameEngine.particle.x >> 16) > 300);
		Phone.key(Phone.FIRE);
		Phone.wait(() -> GameState.launchPhase == 3);
		Phone.key(Phone.FIRE);
		Phone.wait(() -> DCTuxedo.state == 13 || DCTuxedo.state == 20);
		score = Phone.getInt("score");
	}

	@Test
	public void a_theMissionLandsOnTheMapAndInTheHighScores() throws Exception
	{
		assertTrue(score > 0);
		assertTrue(DCTuxedo.nodeProgress[1] >= 2);
		// node 1's neighbours are open now
		assertTrue(Phone.wait(() -> DCTuxedo.nodeProgress[2] == 1));
		assertEquals(1, DCTuxedo.nodeProgress[5]);
		// The node's total must equal the top entry of the first table, which menu command 103
		// shows in state 15.
		int total = DCTuxedo.nodeScores[1];
		assertTrue(total > 0);
		Phone.quitToMenu();
		Phone.choose(103);
		Phone.waitFor("state", 15);
		assertEquals(total, GameEngine.scoreTable[0][0][0]);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 2);
	}

	@Test
	public void b_progressAndScoresSurviveARestart() throws Exception
	{
		int top = GameEngine.scoreTable[0][0][0];
		// Zeroed only in memory: the restart reads progress back from the records, so finding it
		// at 2 or more again shows it came from them.
		DCTuxedo.nodeProgress[1] = 0;
		Phone.restart();
		Phone.waitFor("activeMenu", 1);
		Phone.soundOnToMenu();
		assertTrue(DCTuxedo.nodeProgress[1] >= 2);
		assertEquals(score, Phone.getInt("score"));
		// Rebuilding the table from its records must give the same top score.
		GameEngine.createScoreTable();
		assertEquals(top, GameEngine.scoreTable[0][0][0]);
	}

	@Test
	public void c_resetGameClearsProgressAndScores() throws Exception
	{
		// Command 5 opens menu 5, its entry 20 asks whether to reset, and the left soft key
		// answers yes.
		Phone.choose(5);
		Phone.waitFor("activeMenu", 5);
		Phone.choose(20);
		Phone.waitFor("activeMenu", 20);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("activeMenu", 5);
		assertEquals(0, Phone.getInt("score"));
		assertEquals(0, DCTuxedo.nodeProgress[1]);
		assertEquals(0, GameEngine.scoreTable[0][0][0]);
		assertNull(GameEngine.loadRecord("g2"));
		assertNull(GameEngine.loadRecord("h2"));
	}

	@Test
	public void d_scoresAreRankedAndTheLastFallsOff() throws Exception
	{
		// Seven scores go into a fresh table, which keeps five in falling order: 10 and 5 rank
		// below 30 and drop out.
		Object[] table = GameEngine.createScoreTable();
		int[] submitted = { 50, 80, 30, 90, 10, 60, 5 };
		for (int i = 0; i < submitted.length; i++)
			GameEngine.submitScore(table, 0, new int[] { submitted[i] }, "");
		assertArrayEquals(new int[] { 90, 80, 60, 50, 30 }, GameEngine.scoreTable[0][0]);
		// Reading the table again gives the same five, so each submit was stored.
		GameEngine.createScoreTable();
		assertArrayEquals(new int[] { 90, 80, 60, 50, 30 }, GameEngine.scoreTable[0][0]);
	}
}
