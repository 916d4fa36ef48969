import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Without the JAD's links the main menu has no "More games" */
public class NoGamesTest
{
	@Test
	public void theEntryIsAbsent() throws Exception
	{
		Phone.jad = null;
		Phone.toMainMenu();
		Menu menu = ((Menu[]) Phone.get("menus"))[2];
		for (int i = 0; i < 12; i++, Phone.key(Phone.DOWN))
			assertTrue(menu.getSelected() != 104);
	}
}
