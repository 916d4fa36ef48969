/*
 * Each Menu instance is one screen whose slots live in parallel arrays. configure sizes the
 * arrays, setItem, addEntry and addChoice fill them, and reset readies the menu for display.
 * handleKey queues presses and commands; update drains that queue in order, returns at the first
 * result and discards the rest, and also drives key repeat. paint draws a background and then
 * paintContent, which measures every slot, places the box, clamps scrolling and draws the title,
 * rows, highlight and arrows; mode 8 draws a one-line popup instead. Fonts, arrows and the repeat
 * timer are statics shared by all menus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every screen of lists, texts and dialogs, and the popup. Slots hold entries (0, chosen with
 * fire or the select command), texts (1) and choices (2); update() answers {1, entry command}
 * when an entry is chosen and {0, command id} when a command is.
 */
public class Menu
{
	/**
	 * Static, so shared by every menu; each press restarts it.
	 */
	public static int repeatTimer;

	private static AnimatedSprite arrowUp, arrowDown;

	private static Font defaultTitleFont, defaultTextFont, defaultEntryFont;

	/**
	 * -1 gives the gradient background, or white inside the mode 2 box.
	 */
	public int backgroundColor = -1;

	private boolean list;

	private boolean dialog;

	/**
	 * Mode 2 draws a framed, centred box with no full background, and mode 8 the popup.
	 */
	private int mode;

	private String title;

	private Image titleImage;

	/**
	 * Per slot: -1 empty, 0 entry, 1 text, 2 choice; every slot array is indexed alike.
	 */
	private int[] kinds;

	private String[] texts;

	private AnimatedSprite[] icons;

	/**
	 * Only the first image of a slot is drawn, and never for a choice.
	 */
	private Image[][] images;

	private int[] commands;

	private String[][] choices;

	/**
	 * A single value for the whole menu, so every choice slot shows and steps the same index.
	 */
	private int option;

	/**
	 * Command ids for the left and right soft keys; -1 means none.
	 */
	private int[] softKeys = { -1, -1 };

	private int x, y, width = 176, height = 206;

	private Font titleFont, textFont, entryFont;

	/**
	 * Slot index, or -1 when nothing is selected.
	 */
	private int selected = -1;

	/**
	 * In pixels; paintContent corrects it to keep the selection and the page in range.
	 */
	private int scroll;

	/**
	 * The game key held for repeat, or 0 once released.
	 */
	private int heldKey;

	/**
	 * Queued events as {key or command id, event type}.
	 */
	private Vector pending = new Vector();

	/**
	 * Alternating shown and hidden durations in ms, applied to blinkSlot.
	 */
	private int[] blinkTimes;

	private int blinkSlot = -1;

	private int blinkTime;

	/**
	 * Lets setBlinkTimes apply to the slot filled just before it.
	 */
	private int lastAdded;

	/* type 0 is a list, 1 a text page; style 3 a dialog */
	public void configure(int type, int slots, int style)
	{
		list = type == 0;
		dialog = style == 3;
		kinds = new int[slots];
		texts = new String[slots];
		icons = new AnimatedSprite[slots];
		images = new Image[slots][];
		commands = new int[slots];
		choices = new String[slots][];
		// Every slot starts empty, so it is neither measured nor selectable.
		for (int i = 0; i < slots; i++)
			kinds[i] = -1;
		// Defaults are copied now, so a later setDefaultFonts does not change this menu.
		setFonts(defaultTitleFont, defaultTextFont, defaultEntryFont);
	}

	public void setTitle(String text, Image image)
	{
		title = text;
		titleImage = image;
	}

	/* side 0 left, 1 right; -1 clears */
	public void setSoftKey(int command, int side)
	{
		// side must be 0 or 1.
		softKeys[side] = command;
	}

	public void setItem(int slot, int kind, String text, Image[] itemImages, int command)
	{
		kinds[slot] = kind;
		texts[slot] = text;
		images[slot] = itemImages;
		commands[slot] = command;
		lastAdded = slot;
	}

	public void addEntry(int slot, String text, AnimatedSprite icon, int command)
	{
		setItem(slot, 0, text, null, command);
		icons[slot] = icon;
	}

	/* a choice reports command 106 when its value changes */
	public void addChoice(int slot, String text, AnimatedSprite icon, String[] values, Image[] valueImages)
	{
		setItem(slot, 2, text, valueImages, 106);
		icons[slot] = icon;
		choices[slot] = values;
	}

	public void setOption(int value)
	{
		option = value;
	}

	public int getOptionValue()
	{
		return option;
	}

	public void setMode(int newMode)
	{
		mode = newMode;
	}

	public void setSize(int newWidth, int newHeight)
	{
		width = newWidth;
		height = newHeight;
	}

	public void layout(int top, int newWidth, int newHeight)
	{
		y = top;
		width = newWidth;
		// The height is counted from top, so the menu reaches down to newHeight.
		height = newHeight - top;
	}

	public void setFonts(Font forTitle, Font forText, Font forEntries)
	{
		titleFont = forTitle;
		// Text falls back to the title font, and entries to the text font.
		textFont = forText != null ? forText : forTitle;
		entryFont = forEntries != null ? forEntries : textFont;
	}

	public static void setDefaultFonts(Font forTitle, Font forText, Font forEntries)
	{
		defaultTitleFont = forTitle;
		defaultTextFont = forText;
		defaultEntryFont = forEntries;
	}

	public static void setArrows(AnimatedSprite up, AnimatedSprite down)
	{
		arrowUp = up;
		arrowDown = down;
	}

	public void setBlinkTimes(int[] times)
	{
		blinkTimes = times;
		// Must follow the setItem call of the slot that should blink.
		blinkSlot = lastAdded;
	}

	/* selects the n-th entry */
	public void select(int index)
	{
		// Counts only entries and choices; with kinds {1,0,1,2}, select(1) picks slot 3, and an
		// index past the last leaves the selection as it was.
		for (int i = 0; i < kinds.length; i++)
		{
			if (kinds[i] == 0 || kinds[i] == 2)
			{
				if (index-- == 0)
				{
					selected = i;
					return;
				}
			}
		}
	}

	/* the command of the selected entry */
	public int getSelected()
	{
		return selected < 0 ? -1 : commands[selected];
	}

	public int getWidth()
	{
		return width;
	}

	public int getY()
	{
		return y;
	}

	/* shown anew: first entry, top of the page, this menu's soft keys */
	public void reset()
	{
		// Keeps an earlier selection if its slot still holds an item, otherwise takes the first
		// selectable slot; with none, selected stays -1.
		if (selected < 0 || kinds[selected] == -1)
		{
			selected = -1;
			select(0);
		}
		scroll = 0;
		heldKey = 0;
		// Events queued while the menu was hidden are dropped, and the engine's commands become
		// this menu's soft keys.
		pending.removeAllElements();
		GameEngine.clearCommands();
		for (int side = 0; side < 2; side++)
		{
			if (softKeys[side] != -1)
				GameEngine.addCommand(softKeys[side], side);
		}
	}

	public void handleKey(int keyCode, int eventType)
	{
		// Type 1 (release) stops repeat, type 0 (press) queues the mapped game key, and type 3
		// queues a command id as it is; other types are ignored.
		if (eventType == 1)
		{
			heldKey = 0;
			return;
		}
		if (eventType == 0)
		{
			heldKey = GameEngine.getGameKey(keyCode);
			repeatTimer = 0;
			pending.addElement(new int[] { heldKey, 0 });
		}
		if (eventType == 3)
			pending.addElement(new int[] { keyCode, 3 });
	}

	public int[] update(int timePassed)
	{
		for (int i = 0; i < kinds.length; i++)
		{
			if (icons[i] != null)
				icons[i].update(timePassed);
		}
		blinkTime += timePassed;

		if (heldKey == Canvas.KEY_NUM2 || heldKey == Canvas.KEY_NUM8)
		{
			// a held key repeats after 400 ms, every 120 ms
			repeatTimer += timePassed;
			// After 400 ms the timer drops by 120 on each move: 450 ms gives one move and leaves
			// 330, and 100 ms later 430 gives another.
			if (repeatTimer > 400)
			{
				repeatTimer -= 120;
				move(heldKey == Canvas.KEY_NUM2 ? -1 : 1);
			}
		}

		while (!pending.isEmpty())
		{
			int[] event = (int[]) pending.elementAt(0);
			pending.removeElementAt(0);
			// The first non-null result ends the drain and clears the rest, so at most one action
			// comes out per frame.
			int[] result = event[1] == 3 ? command(event[0]) : key(event[0]);
			if (result != null)
			{
				pending.removeAllElements();
				return result;
			}
		}
		return null;
	}

	private int[] command(int id)
	{
		// Command 0 on a list chooses the selected slot, as fire does; any other id is reported as
		// {0, id}.
		if (id == 0 && list)
			return choose();
		return new int[] { 0, id };
	}

	private int[] key(int gameKey)
	{
		switch (gameKey)
		{
			case Canvas.KEY_NUM2:
				move(-1);
				break;
			case Canvas.KEY_NUM8:
				move(1);
				break;
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
				if (list && selected >= 0 && kinds[selected] == 2)
				{
					// Adding the length before the ±1 keeps the value non-negative: with 3 values,
					// left from 0 gives (0 + 3 - 1) % 3 = 2.
					option = (option + choices[selected].length + (gameKey == Canvas.KEY_NUM4 ? -1 : 1)) % choices[selected].length;
					return new int[] { 1, 106 };
				}
				break;
			case Canvas.KEY_NUM5:
				// Fire chooses on a list; on a text page it reports the left soft key's command.
				if (list)
					return choose();
				if (softKeys[0] != -1)
					return new int[] { 0, softKeys[0] };
				break;
			default:
				break;
		}
		return null;
	}

	private int[] choose()
	{
		if (selected < 0)
			return null;
		// Choosing a choice steps its value forward, and the reported command is 106, as addChoice
		// set it.
		if (kinds[selected] == 2)
			option = (option + 1) % choices[selected].length;
		return new int[] { 1, commands[selected] };
	}

	private void move(int direction)
	{
		if (!list)
		{
			// A text page scrolls by one line of text; paintContent clamps the result.
			scroll += direction * textFont.getHeight();
			return;
		}
		int i = selected;
		// Wraps past either end and tries each slot at most once; if none is selectable the
		// selection stays.
		for (int n = 0; n < kinds.length; n++)
		{
			i = (i + direction + kinds.length) % kinds.length;
			if (kinds[i] == 0 || kinds[i] == 2)
			{
				selected = i;
				return;
			}
		}
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
		g.translate(offsetX, offsetY);
		if (mode != 2 && mode != 8)
		{
			if (backgroundColor == -1)
				drawGradient(g, 0, 0, width, y + height, 0xFF882A, 0xFFF587, 10);
			else
			{
				g.setColor(backgroundColor);
				g.fillRect(0, 0, width, y + height);
			}
		}
		paintContent(g);
		g.translate(-offsetX, -offsetY);
	}

	private String[] lines(int slot, Font font, int space)
	{
		String text = texts[slot];
		if (kinds[slot] == 2)
			text = new StringBuffer().append(text).append(": < ").append(choices[slot][option]).append(" >").toString();
		return text == null ? new String[0] : wrapText(text, font, space);
	}

	public void paintContent(Graphics g)
	{
		if (mode == 8)
		{
			// the popup: one line, running by when it is longer than the popup
			int overflow = titleFont.stringWidth(title) - (width - 8);
			// One step every 25 ms over a cycle of overflow + 80 steps. With overflow 20, the
			// shift stays 0 for steps 0 to 40, grows to 20 by step 60 and holds there until step
			// 99.
			int shift = overflow > 0 ? Math.min(overflow, Math.max(0, blinkTime / 25 % (overflow + 80) - 40)) : 0;
			g.setClip(1, y, width - 2, titleFont.getHeight());
			g.setFont(titleFont);
			g.setColor(0);
			g.drawString(title, 4 - shift, y, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, width, y + height);
			return;
		}
		// An 8 px margin on each side.
		int space = width - 16;
		String[] titleLines = title == null ? new String[0] : wrapText(title, titleFont, space);

		// measure
		int total = titleLines.length * titleFont.getHeight();
		if (titleImage != null)
			total += titleImage.getHeight() + 4;
		// Offsets from the content top, after the title; empty slots get a rowTop but a height of
		// 0.
		int[] rowTop = new int[kinds.length];
		int[] rowHeight = new int[kinds.length];
		for (int i = 0; i < kinds.length; i++)
		{
			rowTop[i] = total;
			if (kinds[i] == -1)
				continue;
			Font font = kinds[i] == 1 ? textFont : entryFont;
			// An icon takes 20 px from the wrap width, and a row is at least as tall as its icon.
			rowHeight[i] = lines(i, font, icons[i] != null ? space - 20 : space).length * font.getHeight();
			if (images[i] != null && kinds[i] != 2)
				rowHeight[i] += images[i][0].getHeight();
			if (icons[i] != null && rowHeight[i] < icons[i].getFrameHeight())
				rowHeight[i] = icons[i].getFrameHeight();
			// A 4 px gap follows each row.
			total += rowHeight[i] + 4;
		}

		int view = height - 8;
		boolean centered = mode == 2 || dialog;
		int boxHeight = total < view ? total : view;
		// Dialogs and mode 2 centre the box vertically; other menus start 4 px below y.
		int top = centered ? y + ((height - boxHeight) >> 1) : y + 4;

		// keep the selection visible, the page within its text
		if (list && selected >= 0)
		{
			// First scroll so the selected row fits fully in the box, then clamp to the content;
			// if the content fits, scroll ends at 0.
			if (rowTop[selected] - scroll < 0)
				scroll = rowTop[selected];
			if (rowTop[selected] + rowHeight[selected] - scroll > boxHeight)
				scroll = rowTop[selected] + rowHeight[selected] - boxHeight;
		}
		if (scroll > total - boxHeight)
			scroll = total - boxHeight;
		if (scroll < 0)
			scroll = 0;

		if (mode == 2)
		{
			g.setColor(backgroundColor == -1 ? 0xFFFFFF : backgroundColor);
			g.fillRect(4, top - 4, width - 8, boxHeight + 8);
			g.setColor(0);
			g.drawRect(4, top - 4, width - 9, boxHeight + 7);
		}

		// The clip keeps scrolled rows inside the box.
		g.setClip(0, top, width, boxHeight);
		int cy = top - scroll;
		g.setColor(0);
		if (titleImage != null)
		{
			g.drawImage(titleImage, width >> 1, cy, Graphics.HCENTER | Graphics.TOP);
			cy += titleImage.getHeight() + 4;
		}
		g.setFont(titleFont);
		for (int i = 0; i < titleLines.length; i++)
		{
			g.drawString(titleLines[i], width >> 1, cy, Graphics.HCENTER | Graphics.TOP);
			cy += titleFont.getHeight();
		}

		for (int i = 0; i < kinds.length; i++)
		{
			if (kinds[i] == -1)
				continue;
			// Each row starts from its measured rowTop, whatever cy reached before.
			cy = top - scroll + rowTop[i];
			if (i == selected)
			{
				g.setColor(0xFFFFFF);
				// The highlight is drawn before the blink check, so a hidden selected row still
				// shows its bar.
				g.fillRect(6, cy - 1, width - 12, rowHeight[i] + 2);
			}
			if (blinkSlot == i && blinkTimes != null && blink())
				continue;
			int textX = 8;
			if (icons[i] != null)
			{
				icons[i].draw(g, 8, cy + (rowHeight[i] >> 1));
				textX += 20;
			}
			if (images[i] != null && kinds[i] != 2)
			{
				g.drawImage(images[i][0], width >> 1, cy, Graphics.HCENTER | Graphics.TOP);
				cy += images[i][0].getHeight();
			}
			Font font = kinds[i] == 1 ? textFont : entryFont;
			String[] rows = lines(i, font, icons[i] != null ? space - 20 : space);
			g.setFont(font);
			g.setColor(0);
			for (int r = 0; r < rows.length; r++)
			{
				// Text rows and rows without an icon are centred; rows with an icon sit left,
				// after it.
				if (kinds[i] == 1 || icons[i] == null)
					g.drawString(rows[r], width >> 1, cy, Graphics.HCENTER | Graphics.TOP);
				else
					g.drawString(rows[r], textX, cy, Graphics.LEFT | Graphics.TOP);
				cy += font.getHeight();
			}
		}

		// The clip is widened again so the arrows can be drawn outside the box.
		g.setClip(0, 0, width, y + height);
		if (scroll > 0 && arrowUp != null)
			arrowUp.draw(g, width - 10, top);
		if (scroll < total - boxHeight && arrowDown != null)
			arrowDown.draw(g, width - 10, top + boxHeight - arrowDown.getFrameHeight());
	}

	/* true while the blinking entry is hidden */
	private boolean blink()
	{
		int sum = 0;
		for (int i = 0; i < blinkTimes.length; i++)
			sum += blinkTimes[i];
		// Even indices show and odd ones hide: with times {500,250}, t = 600 passes 500 and falls
		// in the second span, so the entry is hidden.
		int t = blinkTime % sum;
		for (int i = 0; i < blinkTimes.length; i++)
		{
			if ((t -= blinkTimes[i]) < 0)
				return (i & 1) == 1;
		}
		return false;
	}

	/* the two characters backslash and n break a line */
	public static String[] wrapText(String text, Font font, int space)
	{
		Vector rows = new Vector();
		int start = 0;
		while (true)
		{
			int end = text.indexOf("\\n", start);
			String paragraph = text.substring(start, end == -1 ? text.length() : end);
			StringBuffer row = new StringBuffer();
			int word = 0;
			while (word < paragraph.length())
			{
				int next = paragraph.indexOf(' ', word);
				if (next == -1)
					next = paragraph.length();
				String piece = paragraph.substring(word, next);
				// A word wider than space still goes on a row of its own, unbroken; an empty
				// paragraph adds an empty row.
				if (row.length() > 0 && font.stringWidth(row.toString() + " " + piece) > space)
				{
					rows.addElement(row.toString());
					row.setLength(0);
				}
				if (row.length() > 0)
					row.append(' ');
				row.append(piece);
				word = next + 1;
			}
			rows.addElement(row.toString());
			if (end == -1)
				break;
			// Skips the two characters of the break.
			start = end + 2;
		}
		String[] result = new String[rows.size()];
		rows.copyInto(result);
		return result;
	}

	public static void drawGradient(Graphics g, int x, int y, int w, int h, int from, int to, int steps)
	{
		for (int i = 0; i < steps; i++)
		{
			// Each channel is interpolated linearly; dividing by steps - 1 makes the last band
			// exactly 'to', so steps must be at least 2.
			int r = ((from >> 16) & 0xFF) + ((((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * i) / (steps - 1);
			int gr = ((from >> 8) & 0xFF) + ((((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * i) / (steps - 1);
			int b = (from & 0xFF) + (((to & 0xFF) - (from & 0xFF)) * i) / (steps - 1);
			g.setColor(r, gr, b);
			// Band edges come from h * i / steps, so neighbouring bands meet with no gap or
			// overlap.
			int top = y + h * i / steps;
			g.fillRect(x, top, w, y + h * (i + 1) / steps - top);
		}
	}
}
