/*
 * Runs the save dialogue of state 18 from a fresh start, tests following one another in name order
 * on the same game. Declining at start gives limited mode; in limited mode play is confirmed first
 * and nothing is saved; the main menu entry then allows saving, which still holds after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The dialogue, state 18: at the first start, before the first play, from the main menu */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogueTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@Test
	public void a_playingWithoutSavingIsLimitedMode() throws Exception
	{
		Phone.waitFor("state", 18);
		// The right soft key declines saving, so limitedMode is set and menu 1 follows.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("activeMenu", 1);
		assertTrue(((Boolean) Phone.get("limitedMode")).booleanValue());
		Phone.soundOnToMenu();
		Field texts = Menu.class.getDeclaredField("texts");
		texts.setAccessible(true);
		// The first text of menu 22 must be string 23 once saving was declined; texts is private,
		// hence the reflection.
		assertEquals(GameEngine.getString(23), ((String[]) texts.get(((Menu[]) Phone.get("menus"))[22]))[0]);
	}

	@Test
	public void b_playInLimitedModeIsConfirmedFirstAndBackStaysOnTheMenu() throws Exception
	{
		Phone.choose(102);
		Phone.waitFor("state", 18);
		// Before play in limited mode, the right soft key goes back to the main menu and the left
		// soft key goes on through state 22 to the map; neither writes "g2".
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("state", 0);
		Phone.waitFor("activeMenu", 2);
		assertTrue(((Boolean) Phone.get("limitedMode")).booleanValue());
		assertNull(GameEngine.loadRecord("g2"));
		Phone.choose(102);
		Phone.waitFor("state", 18);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 22);
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 13);
		assertTrue(((Boolean) Phone.get("limitedMode")).booleanValue());
		assertNull(GameEngine.loadRecord("g2"));
		Phone.quitToMenu();
	}

	@Test
	public void c_theMenuEntryAllowsSavingWhichLastsARestart() throws Exception
	{
		// Command 111 opens the dialogue from the main menu; the left soft key allows saving,
		// clearing limitedMode so that play writes "g2".
		Phone.choose(111);
		Phone.waitFor("state", 18);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("activeMenu", 2);
		assertFalse(((Boolean) Phone.get("limitedMode")).booleanValue());
		Phone.choose(102);
		Phone.waitFor("state", 13);
		assertNotNull(GameEngine.loadRecord("g2"));
		Phone.quitToMenu();
		// After the restart the saved "t2" record keeps the dialogue from opening, so menu 1 comes
		// straight away.
		Phone.restart();
		// asked no more
		Phone.waitFor("activeMenu", 1);
		Phone.soundOnToMenu();
	}
}
