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
		Phone.waitFor("state", 21);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 1001);
		winClimb();
	}

	private static void winClimb() throws Exception
	{
		Phone.key('*');
		Phone.wait(() -> GameState.phase == 5);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 1002);
	}

	@Test
	public void a_theIntroScrollsInThenTheAgentRunsWithTheLaunchHint() throws Exception
	{
		assertEquals(0, GameState.launchPhase);
		assertTrue(Phone.wait(() -> GameState.launchPhase == 1));
		int x = GameEngine.particle.x;
		assertTrue(Phone.wait(() -> GameEngine.particle.x > x && GameEngine.particleState == 0));
		assertTrue(GameState.hintVisible);
	}

	@Test
	public void b_fireLaunchesTheAgentIntoTheTargetsUntilHeStops() throws Exception
	{
		Phone.wait(() -> (GameEngine.particle.x >> 16) > 300);
		Phone.key(Phone.FIRE);
		assertTrue(GameEngine.particleState == 1 || GameEngine.particleState == 2);
		// the hint goes once he flies
		assertTrue(Phone.wait(() -> !GameState.hintVisible));
		assertTrue(Phone.wait(() -> GameEngine.hits > 0));
		assertTrue(Phone.wait(() -> GameState.launchPhase == 3));
		assertTrue(GameEngine.getDestroyed() > 0);
		assertEquals(GameEngine.getDestroyed(), GameEngine.smallKills + GameEngine.mediumKills + GameEngine.largeKills);
	}

	@Test
	public void c_summaryDetailsBackThenFireGoesToTheMap() throws Exception
	{
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.wait(() -> GameState.launchPhase == 4));
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.wait(() -> GameState.launchPhase == 3));
		Phone.key(Phone.FIRE);
		assertTrue(Phone.wait(() -> DCTuxedo.state == 13 || DCTuxedo.state == 20));
		assertTrue(DCTuxedo.unitLevels[1] >= 2);
	}

	@Test
	public void d_theJetPackAimsAndFiresTheAgentOff() throws Exception
	{
		DCTuxedo.upgradeFlags |= 32;
		Phone.waitFor("state", 13);
		// node 1 is won: the intro of state 21 asks first
		replay();
		assertEquals(1, GameEngine.boosts);
		Phone.wait(() -> GameState.launchPhase == 1 && (GameEngine.particle.x >> 16) > 300);
		Phone.key(Phone.FIRE);
		Phone.wait(() -> GameEngine.particleState == 2);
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
	public void f_theCheatKnocksDownEveryTarget() throws Exception
	{
		Phone.key('*');
		assertTrue(Phone.wait(() -> GameState.launchPhase == 3));
		assertEquals(GameEngine.getTargetCount(), GameEngine.getDestroyed());
	}

	@Test
	public void g_upgradesChangeTheLaunch() throws Exception
	{
		DCTuxedo.upgradeFlags = 2 | 8 | 32 | 256;
		Phone.key(Phone.FIRE);
		Phone.wait(() -> DCTuxedo.state == 13 || DCTuxedo.state == 20);
		Phone.waitFor("state", 13);
		replay();
		assertEquals(-50, GameEngine.physics[2]);
		assertEquals(14, GameEngine.physics[4]);
		assertEquals(3, GameEngine.boosts);
	}

	@Test
	public void h_surfacesAndTunnels() throws Exception
	{
		int tile = GameEngine.tileSize << 16;
		// level 1: rubber at row 7 from column 26, the ground at row 12, a tunnel at row 11 from column 6
		assertEquals(1, GameEngine.collide(25 * tile, 7 * tile + (3 << 16), 10, 10, 10 << 16, 0, 1));
		assertEquals(-256, GameEngine.normalX);
		assertEquals(240, GameEngine.tangentDamping);
		assertEquals(230, GameEngine.normalDamping);
		assertEquals(6, GameEngine.stepX >> 16);
		DCTuxedo.upgradeFlags |= 16 | 64;
		GameEngine.collide(25 * tile, 7 * tile + (3 << 16), 10, 10, 10 << 16, 0, 1);
		assertEquals(270, GameEngine.normalDamping);
		assertEquals(1, GameEngine.collide(20 * tile, 11 * tile + (3 << 16), 10, 10, 0, 8 << 16, 1));
		assertEquals(0, GameEngine.normalX);
		assertEquals(-256, GameEngine.normalY);
		assertTrue(GameEngine.tangentDamping >= 240 && GameEngine.normalDamping <= 35);
		assertEquals(0, GameEngine.collide(20 * tile, 10 * tile, 10, 10, 0, 0, 0));
		assertEquals(1, GameEngine.collide(6 * tile, 11 * tile, 10, 10, 0, 0, 0));
	}
}
