/*
 * Tests the launch scene 1002 on one game with cheats on, since '*' finishes the climb that comes
 * before it; tests run in name order, each starting where the last ended. Covered are the intro
 * and hint, firing into the targets and sliding to a stop, summary and details, the jet pack's
 * boosts, pause, and upgrade flags changing the physics. replay() and winClimb() bring the game
 * back into the launch after each return to the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The launch, scene 1002 (cheats on, to pass the climb) */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest
{
	@BeforeClass
	public static void toLaunch() throws Exception
	{
		Phone.toMainMenu();
		Phone.enableCheats();
		Phone.toMap();
		Phone.toClimb();
		winClimb();
	}

	/* plays the won node 1 again, to its launch */
	private static void replay() throws Exception
	{
		Phone.key(Phone.FIRE);
		// A won node first shows the intro of state 21, whose left soft key starts the climb.
		Phone.waitFor("state", 21);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 1001);
		winClimb();
	}

	private static void winClimb() throws Exception
	{
		// '*' finishes the climb at phase 5, and the left soft key goes on to the launch.
		Phone.key('*');
		Phone.wait(() -> GameState.phase == 5);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 1002);
	}

	@Test
	public void a_theIntroScrollsInThenTheAgentRunsWithTheLaunchHint() throws Exception
	{
		// The launch starts in phase 0, the intro, and moves to phase 1 when the run begins.
		assertEquals(0, GameState.launchPhase);
		assertTrue(Phone.wait(() -> GameState.launchPhase == 1));
		int x = GameEngine.particle.x;
		// The agent runs forward in particleState 0 with the hint shown.
		assertTrue(Phone.wait(() -> GameEngine.particle.x > x && GameEngine.particleState == 0));
		assertTrue(GameState.hintVisible);
	}

	@Test
	public void b_fireLaunchesTheAgentIntoTheTargetsUntilHeStops() throws Exception
	{
		Phone.wait(() -> (GameEngine.particle.x >> 16) > 300);
		Phone.key(Phone.FIRE);
		// Either 1 or 2 is accepted, as the state is read right after the key press.
		assertTrue(GameEngine.particleState == 1 || GameEngine.particleState == 2);
		// the hint goes once he flies
		assertTrue(Phone.wait(() -> !GameState.hintVisible));
		assertTrue(Phone.wait(() -> GameEngine.hits > 0));
		// on the ground he slides on, slowing, until he stops
		assertTrue(Phone.wait(() -> GameEngine.normalY == -256));
		int x = GameEngine.particle.x;
		assertTrue(Phone.wait(() -> GameEngine.particle.x - x > 16 << 16));
		assertTrue(Phone.wait(() -> GameState.launchPhase == 3));
		assertTrue(GameEngine.getDestroyed() > 0);
	}

	@Test
	public void c_summaryDetailsBackThenFireGoesToTheMap() throws Exception
	{
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.wait(() -> GameState.launchPhase == 4));
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.wait(() -> GameState.launchPhase == 3));
		Phone.key(Phone.FIRE);
		// Either state 13 or state 20 may follow the launch.
		assertTrue(Phone.wait(() -> DCTuxedo.state == 13 || DCTuxedo.state == 20));
		assertTrue(DCTuxedo.nodeProgress[1] >= 2);
	}

	@Test
	public void d_theJetPackAimsAndFiresTheAgentOff() throws Exception
	{
		// Flag 32 gives one boost, checked after the replay that rebuilds the launch.
		DCTuxedo.upgradeFlags |= 32;
		Phone.waitFor("state", 13);
		// node 1 is won: the intro of state 21 asks first
		replay();
		assertEquals(1, GameEngine.boosts);
		Phone.wait(() -> GameState.launchPhase == 1 && (GameEngine.particle.x >> 16) > 300);
		Phone.key(Phone.FIRE);
		Phone.wait(() -> GameEngine.particleState == 2);
		// With a boost, fire during flight takes state 4 and spends it; the next fire sends the
		// agent off in state 2 with a speed length of at least 8000.
		Phone.key(Phone.FIRE);
		assertEquals(4, GameEngine.particleState);
		assertEquals(0, GameEngine.boosts);
		Phone.key(Phone.FIRE);
		assertEquals(2, GameEngine.particleState);
		assertTrue(GameEngine.length(GameEngine.velocityX, GameEngine.velocityY) >= 8000);
	}

	@Test
	public void e_pauseResumesTheLaunch() throws Exception
	{
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("activeMenu", 4);
		Phone.choose(108);
		Phone.waitFor("state", 1002);
	}

	@Test
	public void f_upgradesChangeTheLaunch() throws Exception
	{
		// These flags apply from the next launch: the current one is ended and node 1 replayed,
		// after which physics[2] is -50, physics[4] is 14 and there are 3 boosts.
		DCTuxedo.upgradeFlags = 2 | 8 | 32 | 256;
		assertTrue(Phone.wait(() -> GameState.launchPhase == 3));
		Phone.key(Phone.FIRE);
		Phone.wait(() -> DCTuxedo.state == 13 || DCTuxedo.state == 20);
		Phone.waitFor("state", 13);
		replay();
		assertEquals(-50, GameEngine.physics[2]);
		assertEquals(14, GameEngine.physics[4]);
		assertEquals(3, GameEngine.boosts);
	}
}
