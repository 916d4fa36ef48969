/*
 * Walks the world map on one game, tests running in name order and each continuing where the
 * previous one stopped. The first play pans to the boss and shows the map at home, the cursor
 * follows allowed links, hiding pauses and the pause menu changes the volume, cheats win nodes so
 * the shop can sell an upgrade, a boss win drops and explodes the base and opens chapter 2, a
 * replayed earlier boss changes no chapter, and a breadth-first walk counts the kinds of nodes
 * reachable from home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The world map, the upgrade shop, chapters and the pause menu */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest
{
	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		Phone.toMainMenu();
	}

	@Test
	public void a_firstPlayPansToTheBossThenShowsTheMapAtHome() throws Exception
	{
		Phone.choose(102);
		Phone.waitFor("state", 22);
		// The first play shows state 22 with more than 4000 left on cameraTimer; fire skips it to
		// the map at node 61, home.
		assertTrue(Phone.getInt("cameraTimer") > 4000);
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 13);
		assertEquals(61, DCTuxedo.selectedNode);
		assertEquals(9, GameEngine.getCommand(0));
		assertTrue(Phone.getInt("popupState") != 0);
		// the chapters still hidden lie above the camera's reach
		assertTrue(GameEngine.mapTop >= GameEngine.mapNodes[13][1]);
	}

	@Test
	public void b_theCursorFollowsTheLinksTheRulesAllow() throws Exception
	{
		// Left from home has no link, so the cursor stays; '2' moves to node 1 and '8' back to 61,
		// so number keys move the cursor too.
		Phone.key(Phone.LEFT);
		assertEquals(61, DCTuxedo.selectedNode);
		Phone.key('2');
		Phone.waitFor("moveMode", -1);
		assertEquals(1, DCTuxedo.selectedNode);
		// On node 1, slot 1 holds command 205.
		assertEquals(205, GameEngine.getCommand(1));
		// node 1 is not won: only back to home, which is
		Phone.key(Phone.LEFT);
		assertEquals(1, DCTuxedo.selectedNode);
		Phone.key('8');
		Phone.waitFor("moveMode", -1);
		assertEquals(61, DCTuxedo.selectedNode);
	}

	@Test
	public void c_hidingPausesAndThePauseMenuResumesAndQuits() throws Exception
	{
		// hideNotify opens pause menu 4; after showNotify, command 108 resumes the map.
		Phone.game.hideNotify();
		Phone.waitFor("activeMenu", 4);
		Phone.game.showNotify();
		Phone.choose(108);
		Phone.waitFor("state", 13);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("activeMenu", 4);
		// sound off and on again from the pause menu
		Phone.key(Phone.DOWN);
		Phone.key(Phone.LEFT);
		assertTrue(Phone.wait(() -> GameEngine.getVolume() == 0));
		Phone.key(Phone.RIGHT);
		assertTrue(Phone.wait(() -> GameEngine.getVolume() == 1));
		Phone.choose(108);
		Phone.waitFor("state", 13);
		Phone.quitToMenu();
	}

	@Test
	public void d_cheatsWinNodesAndTheShopSellsAnUpgrade() throws Exception
	{
		Phone.enableCheats();
		Phone.toMap();
		// Three cheat wins on this route give a score of 9, 3 each.
		move(Phone.UP);
		win();
		move(Phone.UP);
		win();
		move(Phone.DOWN);
		move(Phone.LEFT);
		win();
		assertEquals(9, Phone.getInt("score"));
		Phone.quitToMenu();
		// With the score earned, play opens the shop, state 20, before the map.
		Phone.choose(102);
		Phone.waitFor("state", 20);
		Menu shop = (Menu) Phone.get("upgradeMenu");
		// in chapter 1 the jet pack is not for sale
		for (int i = 0; i < 9; i++, Phone.key(Phone.DOWN))
			assertTrue(shop.getSelected() != 5);
		// The first fire buys the selected upgrade and the second leaves, giving upgradeLevel 1.
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 13);
		assertEquals(1, Phone.getInt("upgradeLevel"));
		assertTrue(DCTuxedo.upgradeFlags != 0);
	}

	/* the cheat wins the node under the cursor; the map loads anew */
	private static void win() throws Exception
	{
		// The map loads anew after a win, so the wait is for scene 13 rather than a move.
		Phone.key('*');
		Phone.waitForScene(13);
	}

	private static void move(int key) throws Exception
	{
		Phone.key(key);
		Phone.waitFor("moveMode", -1);
	}

	/* plays the boss under the cursor, both scenes won by the cheats, to its summary */
	private static void playBoss() throws Exception
	{
		// In the boss's launch, '*' jumps straight to phase 5, and hasBase is set for a boss node.
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 1001);
		Phone.key('*');
		Phone.wait(() -> GameState.phase == 5);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 1002);
		assertTrue(DCTuxedo.hasBase);
		Phone.wait(() -> GameState.launchPhase == 1);
		Phone.key('*');
		assertEquals(5, GameState.launchPhase);
	}

	@Test
	public void e_theBaseFallsAndExplodesOnScreenAndTheNextChapterOpens() throws Exception
	{
		// Right, up, up, a win, then up leads to node 12, the boss of chapter 1.
		move(Phone.RIGHT);
		move(Phone.UP);
		move(Phone.UP);
		win();
		move(Phone.UP);
		assertEquals(12, DCTuxedo.selectedNode);
		playBoss();
		// The base falls, so its y grows, and explodes once; the first entry of the private
		// effects vector holds the explosion at the base's position, inside the view rectangle.
		int top = GameEngine.base.y;
		assertTrue(Phone.wait(() -> GameEngine.baseExploded == 1));
		assertTrue(GameEngine.base.y > top);
		java.lang.reflect.Field field = GameEngine.class.getDeclaredField("effects");
		field.setAccessible(true);
		int[] explosion = (int[]) ((java.util.Vector) field.get(null)).elementAt(0);
		assertEquals(GameEngine.base.x, explosion[0]);
		assertEquals(GameEngine.base.y, explosion[1]);
		assertTrue(GameEngine.intersects(GameEngine.getViewX(), GameEngine.getViewY(), DCTuxedo.screenWidth, DCTuxedo.screenHeight, explosion[0], explosion[1], 1, 1));
		assertTrue(Phone.wait(() -> GameState.launchPhase == 3));
		Phone.key(Phone.FIRE);
		// Fire after the boss goes through state 22 into chapter 2, with node 12 at progress 5 and
		// mapTop now above node 13.
		Phone.waitFor("state", 22);
		assertEquals(2, DCTuxedo.chapter);
		assertEquals(5, DCTuxedo.nodeProgress[12]);
		assertTrue(GameEngine.mapTop < GameEngine.mapNodes[13][1]);
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 13);
	}

	@Test
	public void f_aBossOfAnEarlierChapterEndsNothing() throws Exception
	{
		// The won boss node shows the state 21 intro first; the chapter stays 2 after winning it
		// again.
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 21);
		Phone.key(Phone.SOFT_LEFT);
		playBoss();
		assertTrue(Phone.wait(() -> GameState.launchPhase == 3));
		Phone.key(Phone.FIRE);
		Phone.waitForScene(13);
		assertEquals(2, DCTuxedo.chapter);
	}

	@Test
	public void g_fiveChaptersOfElevenMissionsAndABossAllReachableFromHome() throws Exception
	{
		// Breadth-first walk from node 61 over link fields 6 to 9, where a positive entry is a
		// neighbour's index; field 4 holds the kind, which must stay below 4 to fit kinds.
		int[] kinds = new int[4];
		boolean[] seen = new boolean[GameEngine.nodeCount];
		java.util.LinkedList<Integer> queue = new java.util.LinkedList<>();
		queue.add(61);
		seen[61] = true;
		while (!queue.isEmpty())
		{
			int[] node = GameEngine.mapNodes[queue.removeFirst()];
			kinds[node[4]]++;
			for (int side = 6; side <= 9; side++)
				if (node[side] > 0 && !seen[node[side]])
				{
					seen[node[side]] = true;
					queue.add(node[side]);
				}
		}
		// 55 missions of kinds 1 and 2 and 5 bosses of kind 3 make five chapters of eleven
		// missions and a boss.
		assertEquals(55, kinds[1] + kinds[2]);
		assertEquals(5, kinds[3]);
	}
}
