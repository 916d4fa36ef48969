/**
 * The dialogue of state 18: whether the game may save (at start while not allowed, and from
 * the main menu), and before play in limited mode, that nothing will be kept. update() answers
 * 0 while it is open, then 1 to go on saving, 3 back, or 4 to go on without saving (limited
 * mode). The record "t2" exists while saving is allowed.
 */
public class Tutorial
{
	public boolean enabled = true;

	public boolean closing;

	public Menu menu;

	private boolean saveAllowed;

	private int result;

	private int closeTimer;

	private boolean shown;

	public Tutorial()
	{
		saveAllowed = GameEngine.loadRecord("t2") != null;
	}

	/* 2 at start, 3 before play, 4 from the main menu */
	public boolean shouldShow(int context)
	{
		if (context != 4 && saveAllowed)
			return false;

		menu = GameCanvas.getInstance().newMenu();
		menu.configure(1, 1, 3);
		if (context == 3)
		{
			menu.setTitle(GameEngine.getString(21), null);
			menu.setItem(0, 1, GameEngine.getString(28), null, -1);
			GameEngine.registerCommand(30, 30, null, 0);
			menu.setSoftKey(30, 0);
			menu.setSoftKey(5, 1);
		}
		else
		{
			menu.setTitle(GameEngine.getString(21), null);
			menu.setItem(0, 1, GameEngine.getString(25), null, -1);
			GameEngine.registerCommand(26, 26, null, 0);
			GameEngine.registerCommand(27, 27, null, 0);
			menu.setSoftKey(26, 0);
			menu.setSoftKey(27, 1);
		}
		menu.setSize(DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		shown = false;
		closing = false;
		result = 0;
		return true;
	}

	public int update(int timePassed)
	{
		if (closing)
		{
			// the answer shows a moment before the dialogue goes
			if ((closeTimer -= timePassed) <= 0)
			{
				closing = false;
				return result;
			}
			return 0;
		}

		// the state clears the commands as it opens: this page's soft keys come now
		if (!shown)
		{
			menu.reset();
			shown = true;
		}

		int[] selection = menu.update(timePassed);
		if (selection == null || selection[0] != 0)
			return 0;

		switch (selection[1])
		{
			case 26:
				saveAllowed = true;
				result = 1;
				break;
			case 27:
				saveAllowed = false;
				result = 4;
				break;
			case 30:
				result = 4;
				break;
			case 5:
				result = 3;
				break;
			default:
				return 0;
		}

		GameEngine.setSaving(true);
		// in limited mode nothing is kept
		GameEngine.saveRecord("t2", saveAllowed ? new byte[] { 1 } : null);
		GameEngine.setSaving(saveAllowed);
		GameEngine.clearCommands();
		closing = true;
		closeTimer = 300;
		return 0;
	}
}
