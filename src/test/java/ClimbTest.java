/*
 * Exercises the climb scene 1001 on one game, tests running in name order and each picking up
 * where the last left off. It covers moving and leaping, the result menu after time runs out, the
 * pause menu's resume, restart and quit, a win through summary and details into the launch, and a
 * bonus climb on a node without a launch. Time is forced by writing GameState's private static
 * timeLeft through reflection, since a level starts with more than 80000 left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* Scene 1001: the climb, its result, summary and pause; a bonus climb */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClimbTest
{
	@BeforeClass
	public static void toClimb() throws Exception
	{
		Phone.toMainMenu();
		Phone.toMap();
		Phone.toClimb();
	}

	@Test
	public void a_keysMoveTheAgentAndFireLeaps() throws Exception
	{
		// Positions are read first because every check is relative to the start of the level.
		int y = ((Integer) Phone.state("agentY")).intValue();
		int x = ((Integer) Phone.state("agentX")).intValue();
		Phone.key(Phone.LEFT);
		// One press moves exactly one column; the right press below puts the agent back before the
		// leap.
		assertEquals(x - 1, ((Integer) Phone.state("agentX")).intValue());
		// level 1: a wall right above, free two rows up
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals(y - 2, ((Integer) Phone.state("agentY")).intValue());
	}

	@Test
	public void b_losingShowsTheResultMenuWhichRetriesOrQuits() throws Exception
	{
		java.lang.reflect.Field time = time();
		// A timeLeft of 1 runs out on the next update, giving phase 2 with command 202 in slot 0.
		time.set(null, Integer.valueOf(1));
		assertTrue(Phone.wait(() -> GameState.phase == 2));
		assertEquals(202, GameEngine.getCommand(0));
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(Phone.wait(() -> GameState.phase == 0));
		// Retrying restarts the level, so the time is full again, above 80000.
		assertTrue(((Integer) Phone.state("timeLeft")).intValue() > 80000);
		time.set(null, Integer.valueOf(1));
		assertTrue(Phone.wait(() -> GameState.phase == 2));
		Phone.key(Phone.SOFT_RIGHT);
		// Quitting from the result menu returns to the map, state 13.
		Phone.waitFor("state", 13);
	}

	@Test
	public void c_pauseResumesRestartsAndQuits() throws Exception
	{
		// Fire on the map re-enters the climb at the node still under the cursor.
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 1001);
		// Pickups 1 and time 30000 are markers: resuming with 108 must keep the pickups and never
		// raise the time, as it only counts down.
		GameState.pickups = 1;
		time().set(null, Integer.valueOf(30000));
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("activeMenu", 4);
		Phone.choose(108);
		Phone.waitFor("state", 1001);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("activeMenu", 4);
		assertEquals(1, GameState.pickups);
		assertTrue(((Integer) Phone.state("timeLeft")).intValue() <= 30000);
		// Command 113 asks for confirmation on menu 26; the left soft key confirms and the level
		// restarts, clearing pickups and refilling time.
		Phone.choose(113);
		Phone.waitFor("activeMenu", 26);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 1001);
		// the level from its start
		assertEquals(0, GameState.pickups);
		assertTrue(((Integer) Phone.state("timeLeft")).intValue() > 80000);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("activeMenu", 4);
		// The right soft key on the pause menu opens menu 24, whose left soft key leads to the
		// main menu.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 24);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("activeMenu", 2);
	}

	@Test
	public void d_winningShowsSummaryAndDetailsThenGoesOnToTheLaunch() throws Exception
	{
		Phone.toMap();
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 1001);
		Phone.climbToExit();
		assertTrue(Phone.wait(() -> GameState.phase == 5));
		// The right soft key toggles between summary phase 5 and details phase 6; fire goes on to
		// the launch.
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.wait(() -> GameState.phase == 6));
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.wait(() -> GameState.phase == 5));
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 1002);
	}

	@Test
	public void e_aBonusClimbOutOfTimeGivesTheStarsItsSummaryShows() throws Exception
	{
		// particle.x carries 16 fractional bits, so >> 16 compares whole units; fire waits until
		// the agent is past 300.
		Phone.wait(() -> GameState.launchPhase == 1 && (GameEngine.particle.x >> 16) > 300);
		Phone.key(Phone.FIRE);
		Phone.wait(() -> GameState.launchPhase == 3);
		Phone.key(Phone.FIRE);
		Phone.waitForScene(13);
		// node 3, right of node 1, has no launch
		Phone.key(Phone.RIGHT);
		Phone.waitFor("moveMode", -1);
		// Field 3 of the node is 0 here, the node without a launch.
		assertEquals(0, GameEngine.mapNodes[DCTuxedo.selectedNode][3]);
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 1001);
		Phone.key(Phone.UP);
		// Phase 5 is reached instead of phase 2: a bonus climb running out of time counts as a
		// result with stars.
		time().set(null, Integer.valueOf(1));
		assertTrue(Phone.wait(() -> GameState.phase == 5));
		// The shown star count is read from GameEngine's private static stars field; a cut-short
		// climb gives 1 or 2.
		java.lang.reflect.Field shown = GameEngine.class.getDeclaredField("stars");
		shown.setAccessible(true);
		int stars = ((Integer) shown.get(null)).intValue();
		assertTrue(stars > 0 && stars < 3);
		Phone.key(Phone.FIRE);
		Phone.waitForScene(13);
		// Progress becomes stars + 1; e.g. 2 stars give 3.
		assertEquals(stars + 1, DCTuxedo.nodeProgress[DCTuxedo.selectedNode]);
	}

	private static java.lang.reflect.Field time() throws Exception
	{
		// timeLeft is static, so set(null, ...) writes it without an instance.
		java.lang.reflect.Field time = GameState.class.getDeclaredField("timeLeft");
		time.setAccessible(true);
		return time;
	}
}
