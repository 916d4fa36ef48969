/*
 * Starts the game once, answering no to the sound question, then walks the menus around the game
 * in name order: help pages, About, the sound setting across a restart, the Reset game question,
 * hiding and showing the canvas, and the exit question. Each test begins on the menu the one
 * before left, or restarts the game itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The frame of the game: start-up, sound, Help, About, Settings, Exit, hide and show */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	/**
	 * The same steps as Phone.toMainMenu, except the answer to the sound question.
	 */
	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.start();
		Phone.waitFor("state", 18);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("activeMenu", 1);
		// no to the sound question
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("state", 2);
		Phone.keys(Phone.FIRE, Phone.FIRE);
		Phone.waitFor("activeMenu", 2);
	}

	@Test
	public void a_startUpEndsOnTheMainMenu() throws Exception
	{
		assertEquals(0, DCTuxedo.state);
		assertEquals(0, GameEngine.getCommand(0));
		assertEquals(6, GameEngine.getCommand(1));
		// the sound question was answered no
		assertEquals(0, GameEngine.getVolume());
	}

	@Test
	public void b_helpPagesAndBack() throws Exception
	{
		Phone.choose(10);
		Phone.waitFor("activeMenu", 10);
		// Topics 11 to 14: each is chosen, scrolled one line, and left with the right soft key
		// back to help menu 10.
		for (int topic = 0; topic < 4; topic++)
		{
			Phone.choose(11 + topic);
			Phone.waitFor("activeMenu", 11 + topic);
			Phone.key(Phone.DOWN);
			Phone.key(Phone.SOFT_RIGHT);
			Phone.waitFor("activeMenu", 10);
		}
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 2);
	}

	@Test
	public void c_aboutAndBack() throws Exception
	{
		Phone.choose(22);
		Phone.waitFor("activeMenu", 22);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 2);
	}

	@Test
	public void d_soundSettingIsKeptAfterRestart() throws Exception
	{
		Phone.choose(5);
		Phone.waitFor("activeMenu", 5);
		// the sound choice, on
		Phone.key(Phone.RIGHT);
		assertTrue(Phone.wait(() -> GameEngine.getVolume() == 1));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 2);
		// Volume 3 is set only in memory, so reading 1 after the restart shows the saved setting
		// was loaded.
		GameEngine.setVolume(3);
		Phone.restart();
		assertTrue(Phone.wait(() -> GameEngine.getVolume() == 1));
	}

	@Test
	public void e_resetGameAsksAndNoKeepsTheGame() throws Exception
	{
		// The restart at the end of the sound test left the sound question up; yes leads back to
		// the main menu.
		Phone.waitFor("activeMenu", 1);
		Phone.soundOnToMenu();
		// Record g2 is written first, so finding it afterwards shows the no answer deleted
		// nothing.
		GameEngine.saveRecord("g2", new byte[] { 1 });
		Phone.choose(5);
		Phone.waitFor("activeMenu", 5);
		Phone.choose(20);
		Phone.waitFor("activeMenu", 20);
		// The right soft key answers no.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 5);
		assertNotNull(GameEngine.loadRecord("g2"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 2);
	}

	@Test
	public void f_hidingTheSplashShowsTheMenu() throws Exception
	{
		// Stops on the splash (state 2), so hiding the canvas there can be checked.
		Phone.restart();
		Phone.waitFor("activeMenu", 1);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 2);
		Phone.game.hideNotify();
		Phone.waitFor("activeMenu", 2);
		// hidden, the menu's music is off; shown again, it starts
		assertEquals(0, ((int[]) Phone.get("stateCounters"))[0]);
		Phone.game.showNotify();
		assertTrue(Phone.wait(() -> ((int[]) Phone.get("stateCounters"))[0] == 2));
	}

	@Test
	public void g_exitAsksNoThenYes() throws Exception
	{
		// On the main menu the right soft key opens the exit question, menu 3; there the right
		// soft key says no and the left says yes.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 3);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 2);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 3);
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(Phone.wait(() -> Phone.game.exitRequested));
	}
}
