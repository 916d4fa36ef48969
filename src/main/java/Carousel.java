import javax.microedition.lcdui.Image;

/**
 * "Get more games" (state 16): a page a link, paged with left and right; the select command
 * opens the page's link, "nolink" shows the no-link page and a failed request the error page.
 */
public class Carousel
{
	/* designs: [0] title string, [1] image, [2] text string, [3] background colour */
	public static int[][] layout;

	public static Menu[] pages;

	public static Menu current;

	public static int currentIndex;

	public static int targetIndex;

	public static int returnIndex;

	public static Menu errorPage;

	public static Menu noLinkPage;

	public static String[] links;

	public static String url;

	public static int selectCommand;

	public static int pageCount;

	public static int time;

	public static Image leftArrow;

	public static Image rightArrow;

	/* a page for every link that is not null or "none", in the design of its place */
	public static void create(int[] images, int[] colours, int[] titles, int[] texts, String[] allLinks, int select, int back)
	{
		pageCount = 0;
		for (int i = 0; i < allLinks.length; i++)
			if (allLinks[i] != null && !allLinks[i].equals("none"))
				pageCount++;

		links = new String[pageCount];
		pages = new Menu[pageCount];
		selectCommand = select;
		leftArrow = GameEngine.loadImage(196612);
		rightArrow = GameEngine.loadImage(196613);
		int width = DCTuxedo.screenWidth - 2 * (rightArrow.getWidth() + 5);

		int page = 0;
		for (int i = 0; i < allLinks.length; i++)
		{
			if (allLinks[i] == null || allLinks[i].equals("none"))
				continue;
			int design = page % titles.length;
			links[page] = allLinks[i];
			pages[page] = createPage(GameEngine.getString(titles[design]), GameEngine.format(GameEngine.getString(texts[design]),
					new String[] { String.valueOf(page + 1), String.valueOf(pageCount) }), GameEngine.loadImage(images[design]), width);
			pages[page].backgroundColor = colours[design];
			pages[page].setSoftKey(select, 0);
			pages[page].setSoftKey(back, 1);
			page++;
		}

		errorPage = createPage(null, GameEngine.getString(123), null, DCTuxedo.screenWidth);
		errorPage.setSoftKey(back, 1);
		noLinkPage = createPage(null, GameEngine.getString(122), null, DCTuxedo.screenWidth);
		noLinkPage.setSoftKey(back, 1);
		time = 0;
	}

	private static Menu createPage(String title, String text, Image image, int width)
	{
		Menu menu = GameCanvas.getInstance().newMenu();
		menu.configure(1, 1, 3);
		menu.setTitle(title, image);
		menu.setItem(0, 1, text, null, -1);
		menu.setSize(width, DCTuxedo.screenHeight);
		return menu;
	}
}
