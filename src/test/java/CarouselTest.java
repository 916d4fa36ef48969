/*
 * Drives the carousel of state 16 through the Phone harness one step per test, each test starting
 * where the previous one left the game, which is why the methods run in name order. The entry is
 * found on the main menu, paging wraps around the three pages, the page without a link shows and
 * returns, selecting a link sends a request the host reports, and the right soft key leaves to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* Get more games, state 16, with the JAD's three links */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarouselTest
{
	private static boolean hasEntry(int command) throws Exception
	{
		// The menu at index 2 is the one activeMenu reports after leaving state 16; up to 12
		// entries are checked, pressing down after each, so a command lying further down reports
		// false.
		Menu menu = ((Menu[]) Phone.get("menus"))[2];
		for (int i = 0; i < 12; i++, Phone.key(Phone.DOWN))
			if (menu.getSelected() == command)
				return true;
		return false;
	}

	@Test
	public void a_theEntryIsOnTheMainMenu() throws Exception
	{
		Phone.toMainMenu();
		assertTrue(hasEntry(104));
	}

	@Test
	public void b_leftAndRightPageThroughTheLinks() throws Exception
	{
		Phone.choose(104);
		Phone.waitFor("state", 16);
		assertTrue(Phone.wait(() -> Carousel.current == Carousel.pages[0]));
		assertEquals(3, Carousel.pageCount);
		Phone.key(Phone.RIGHT);
		assertTrue(Phone.wait(() -> Carousel.currentIndex == 1));
		// From page 1, the first left gives page 0 and the second wraps to page 2, the last of
		// three.
		Phone.key(Phone.LEFT);
		Phone.key(Phone.LEFT);
		assertTrue(Phone.wait(() -> Carousel.currentIndex == 2));
		// Waits until time / 120 % 5 changes, proving time still runs on the wrapped page; e.g. a
		// saved 250 gives 2, and the wait ends once time reaches 360 and gives 3.
		int time = Carousel.time;
		assertTrue(Phone.wait(() -> Carousel.time / 120 % 5 != time / 120 % 5));
	}

	@Test
	public void c_nolinkShowsItsPageAndBackReturnsToTheCarousel() throws Exception
	{
		Phone.key(Phone.LEFT);
		assertTrue(Phone.wait(() -> Carousel.currentIndex == 1));
		Phone.key(Phone.SOFT_LEFT);
		// Index -2 marks the page shown in place of the carousel; right soft returns to page 1 it
		// came from.
		assertTrue(Phone.wait(() -> Carousel.currentIndex == -2));
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.wait(() -> Carousel.currentIndex == 1));
	}

	@Test
	public void d_selectOpensTheLinkAndReturnsToTheMenu() throws Exception
	{
		// the host tells of each request that reaches the MIDlet's platformRequest
		StringBuffer requests = new StringBuffer();
		// The listener gathers every message text the host shows, so the request can be found
		// after the game has left state 16.
		org.microemu.app.ui.Message.addListener((level, title, text, error) -> requests.append(text));
		Phone.key(Phone.RIGHT);
		assertTrue(Phone.wait(() -> Carousel.currentIndex == 2));
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("state", 0);
		assertTrue(Phone.wait(() -> requests.indexOf("http://localhost:8080/games?id=3&aid=APP_ID&clk=0&car=demo&lng=en") >= 0));
	}

	@Test
	public void e_backLeavesToTheMainMenu() throws Exception
	{
		// Starts from the main menu that the previous step returned to.
		Phone.waitFor("activeMenu", 2);
		Phone.choose(104);
		Phone.waitFor("state", 16);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("state", 0);
		Phone.waitFor("activeMenu", 2);
	}
}
