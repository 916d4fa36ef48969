/*
 * Serves numbered resources from the jar through a byte cache and an image table, and builds on
 * them strings, record-store saves, one-sound-at-a-time WAV playback, soft-key commands, key
 * mapping and JAD properties. The world map is parsed once by initWorld, which recomputes which
 * nodes are open on every later call, including the one from endLoading. The launch scene loads a
 * tile level with loadLaunchLevel, then moves bodies through collide, which also knocks down
 * targets, while effects and a scrolling camera update each frame and drawWorld, drawEffects and
 * the menus draw the result. Launch positions are mostly 16.16 fixed point; draw coordinates are
 * pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Resources by id ((bank << 16) | index, read from /r/<id> in the jar), strings, records,
 * sound, commands, keys and app properties; the world map and the launch world.
 */
public final class GameEngine
{
	/**
	 * Resource bytes by id, filled by readResource only while caching is on and emptied by
	 * releaseResources.
	 */
	private static Hashtable cache = new Hashtable();

	private static boolean caching = true;

	/**
	 * Every image loadImage reads, by id; releaseResources leaves this table alone.
	 */
	private static Hashtable images = new Hashtable();

	private static String[] strings;

	private static boolean saving = true;

	private static int volume;

	private static Hashtable players = new Hashtable();

	private static Player playing;

	private static Hashtable commandLabels = new Hashtable();

	private static Hashtable commandImages = new Hashtable();

	/**
	 * The command id on the left (0) and right (1) soft key, -1 for none.
	 */
	private static int[] commandSides = { -1, -1 };

	/* the JAD names of the app properties, by index */
	private static final String[] propertyNames = { null, null, "App-Carrier", null, null, "App-Games", null, "App-Settings" };

	private static final String noLinkProperty = "App-No-Link";

	private static RenderTarget renderTarget = new RenderTarget();

	/* Resources */

	public static byte[] readResource(int id)
	{
		// A missing resource comes back as an empty array, and that empty array is cached like any
		// other.
		Integer key = new Integer(id);
		byte[] data = (byte[]) cache.get(key);
		if (data == null)
		{
			data = loadResource(id);
			if (caching)
				cache.put(key, data);
		}
		return data;
	}

	/* reads a resource past the cache; a missing one is empty */
	public static byte[] loadResource(int id)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// When the resource is missing the stream is null, and the exception is caught, so the
			// result is empty; a read that fails partway returns the bytes read so far.
			InputStream in = GameEngine.class.getResourceAsStream("/r/" + id);
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) > 0)
				out.write(chunk, 0, n);
			in.close();
		}
		catch (Exception e)
		{
		}
		return out.toByteArray();
	}

	public static DataInputStream openStream(int id)
	{
		return new DataInputStream(new ByteArrayInputStream(readResource(id)));
	}

	public static void enableCaching()
	{
		caching = true;
	}

	public static void disableCaching()
	{
		caching = false;
	}

	public static void releaseResources()
	{
		cache.clear();
	}

	/* a scene is loaded: the cache goes and the world is brought up to date */
	public static void endLoading()
	{
		releaseResources();
		// The map is only brought up to date once initWorld has first read it.
		if (mapNodes != null)
			initWorld();
		System.gc();
	}

	/* a PNG resource; -1 is no image */
	public static Image loadImage(int id)
	{
		if (id == -1)
			return null;
		try
		{
			// loadImage always decodes afresh and replaces the table entry; getImage reuses that
			// entry when there is one.
			Image image = Image.createImage(new ByteArrayInputStream(loadResource(id)));
			images.put(new Integer(id), image);
			return image;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Image getImage(int id)
	{
		Image image = (Image) images.get(new Integer(id));
		return image != null ? image : loadImage(id);
	}

	/* Strings: the resource 131072 holds one UTF-8 line a string, line n + 1 being string n */

	public static String getString(int id)
	{
		if (strings == null)
			loadStrings(openStream(131072), 0, true, 0);
		// An id past the end of the table gives the empty string.
		return id < strings.length ? strings[id] : "";
	}

	/* reads the whole table, or when not all only the count strings from first */
	public static void loadStrings(DataInputStream in, int first, boolean all, int count)
	{
		try
		{
			// With the streams openStream makes, available() is the whole remaining resource.
			byte[] data = new byte[in.available()];
			in.readFully(data);
			in.close();
			String text = new String(data, "UTF-8");
			// The count is the number of newlines plus one, so "a\nb" gives 2 strings, and a
			// trailing newline adds an empty last string.
			int lines = 1;
			for (int i = 0; i < text.length(); i++)
				if (text.charAt(i) == '\n')
					lines++;
			// A first load always reads the whole table; a partial load rewrites only ids first to
			// first + count - 1 and keeps the rest.
			if (all || strings == null)
			{
				strings = new String[lines];
				first = 0;
				count = lines;
			}
			int start = 0;
			for (int id = 0; id < lines; id++)
			{
				int end = text.indexOf('\n', start);
				if (end == -1)
					end = text.length();
				if (id >= first && id < first + count)
					strings[id] = text.substring(start, end);
				start = end + 1;
			}
		}
		catch (Exception e)
		{
			if (strings == null)
				strings = new String[0];
		}
	}

	/* puts the values in place of %0, %1 ... */
	public static String format(String text, String[] values)
	{
		// Marks are replaced in value order, each at every place it occurs: format("%0 of %1",
		// {"2", "5"}) gives "2 of 5".
		for (int i = 0; i < values.length; i++)
		{
			String mark = "%" + i;
			int at;
			while ((at = text.indexOf(mark)) != -1)
				text = text.substring(0, at) + values[i] + text.substring(at + mark.length());
		}
		return text;
	}

	/* Records: one record a store */

	public static byte[] loadRecord(String name)
	{
		try
		{
			// Opening with false fails when the store does not exist, and any failure gives null;
			// the data lives in record 1.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/* null deletes the record; nothing is written while saving is off */
	public static void saveRecord(String name, byte[] data)
	{
		if (!saving)
			return;
		try
		{
			if (data == null)
			{
				// Deleting a store that does not exist throws, which is caught, so reset works on
				// a fresh install too.
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first record added to a new store gets id 1, which is why later saves overwrite
			// record 1.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static void setSaving(boolean enabled)
	{
		saving = enabled;
	}

	/* Sound: WAV resources played through MMAPI, volume 0 (off) to 3 */

	public static Player preload(int id)
	{
		Integer key = new Integer(id);
		// Players are kept by id; a player that could not be made is not stored, so the next call
		// tries again.
		Player player = (Player) players.get(key);
		if (player == null)
		{
			try
			{
				player = Manager.createPlayer(new ByteArrayInputStream(loadResource(id)), "audio/x-wav");
				player.prefetch();
				players.put(key, player);
			}
			catch (Exception e)
			{
			}
		}
		return player;
	}

	/* plays sound id, loops times (-1 forever); the sound already playing goes on */
	public static void playSound(int id, int loops)
	{
		if (volume == 0)
			return;
		Player player = preload(id);
		// Asking again for the sound that is already running leaves it running instead of
		// restarting it.
		if (player == null || (player == playing && player.getState() == Player.STARTED))
			return;
		try
		{
			// Only one sound plays at a time: the one before is stopped first.
			if (playing != null)
				playing.stop();
			playing = player;
			player.setLoopCount(loops);
			applyVolume(volume);
			player.start();
		}
		catch (Exception e)
		{
		}
	}

	public static void setVolume(int level)
	{
		volume = level;
	}

	public static int getVolume()
	{
		return volume;
	}

	public static void applyVolume(int level)
	{
		if (playing == null)
			return;
		try
		{
			if (level == 0)
			{
				playing.stop();
				return;
			}
			VolumeControl control = (VolumeControl) playing.getControl("VolumeControl");
			// VolumeControl takes 0 to 100, so levels 1, 2 and 3 become 33, 66 and 99.
			if (control != null)
				control.setLevel(level * 33);
		}
		catch (Exception e)
		{
		}
	}

	/* Commands on the soft keys: side 0 left, 1 right */

	public static void registerCommand(int id, int stringId, Image image, int type)
	{
		// The label is copied from the string table when the command is registered.
		commandLabels.put(new Integer(id), getString(stringId));
		if (image != null)
			commandImages.put(new Integer(id), image);
	}

	/* a side already taken sends the command to the other side while that is free */
	public static void addCommand(int id, int side)
	{
		// With the left side taken and the right free, addCommand(x, 0) puts x on the right; with
		// both taken it replaces the command on the side asked for.
		if (commandSides[side] != -1 && commandSides[1 - side] == -1)
			side = 1 - side;
		commandSides[side] = id;
	}

	public static void clearCommands()
	{
		commandSides[0] = -1;
		commandSides[1] = -1;
	}

	public static int getCommand(int side)
	{
		return commandSides[side];
	}

	public static String getCommandLabel(int id)
	{
		String label = (String) commandLabels.get(new Integer(id));
		return label != null ? label : "";
	}

	public static Image getCommandImage(int id)
	{
		return (Image) commandImages.get(new Integer(id));
	}

	public static int getCommandBarHeight()
	{
		return 14;
	}

	/* arrows and fire become '2', '8', '4', '6' and '5' */
	public static int getGameKey(int keyCode)
	{
		switch (keyCode)
		{
			case -1:
				return Canvas.KEY_NUM2;
			case -2:
				return Canvas.KEY_NUM8;
			case -3:
				return Canvas.KEY_NUM4;
			case -4:
				return Canvas.KEY_NUM6;
			case -5:
				return Canvas.KEY_NUM5;
			default:
				return keyCode;
		}
	}

	public static String getAppProperty(int index)
	{
		// Index 25 reads the no-link property, which has no place in propertyNames.
		if (index == 25)
			return getProperty(noLinkProperty);
		// Indexes past the table or with no name give null.
		return index < propertyNames.length && propertyNames[index] != null ? getProperty(propertyNames[index]) : null;
	}

	public static String getProperty(String name)
	{
		return GameCanvas.midlet.getAppProperty(name);
	}

	public static Tutorial createTutorial()
	{
		return new Tutorial();
	}

	public static RenderTarget getRenderTarget()
	{
		return renderTarget;
	}

	/* High scores: scoreTable[table][value][entry], entries ranked by value 0 */

	public static int[][][] scoreTable;

	/* [0] tables, [1] entries a table, [2] values an entry, [3] 1 while one table is shown alone */
	public static int[] scoreTableInfo = { 1, 5, 5, 1 };

	/* { record name, null, the Menu (made when shown), { shown } } */
	public static Object[] createScoreTable()
	{
		// The array is [tables][values][entries], a different order from scoreTableInfo's; it
		// starts as zeros and stays so without a saved record.
		scoreTable = new int[scoreTableInfo[0]][scoreTableInfo[2]][scoreTableInfo[1]];
		byte[] record = loadRecord("h2");
		if (record != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				// The ints are read in the same nested order saveScores writes; a short record
				// leaves the unread places at zero.
				for (int t = 0; t < scoreTableInfo[0]; t++)
					for (int v = 0; v < scoreTableInfo[2]; v++)
						for (int e = 0; e < scoreTableInfo[1]; e++)
							scoreTable[t][v][e] = in.readInt();
			}
			catch (Exception e)
			{
			}
		}
		// The menu slot stays null until updateScores first runs, so it shows the scores loaded or
		// submitted by then.
		return new Object[] { "h2", null, null, new boolean[1] };
	}

	/* 1 when the table is left */
	public static int updateScores(Object[] scores, int timePassed)
	{
		boolean[] shown = (boolean[]) scores[3];
		if (!shown[0])
		{
			scores[2] = createScoreMenu();
			((Menu) scores[2]).reset();
			shown[0] = true;
		}
		int[] selection = ((Menu) scores[2]).update(timePassed);
		// Returns 1 when the menu's update reports 0 and 5, 5 being the command put on its right
		// soft key.
		return selection != null && selection[0] == 0 && selection[1] == 5 ? 1 : 0;
	}

	private static Menu createScoreMenu()
	{
		Menu menu = GameCanvas.getInstance().newMenu();
		int entries = scoreTableInfo[1];
		menu.configure(1, entries, 0);
		menu.setTitle(getString(32), null);
		for (int e = 0; e < entries; e++)
			menu.setItem(e, 1, format(getString(35), new String[] { String.valueOf(e + 1), String.valueOf(scoreTable[0][0][e]) }), null, -1);
		menu.setSoftKey(5, 1);
		menu.setSize(DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		return menu;
	}

	/* puts the values in their rank; the last entry falls off */
	public static void submitScore(Object[] scores, int table, int[] values, String name)
	{
		int[][] entries = scoreTable[table];
		int last = scoreTableInfo[1] - 1;
		// A score must beat the last entry strictly; a tie does not enter.
		if (values[0] <= entries[0][last])
			return;
		int rank = last;
		// Insertion shifts lower entries down one place: with {50, 40, 30, 20, 10} and 35, the 20
		// and 30 move down, 35 lands at rank 2 and the 10 falls off.
		while (rank > 0 && entries[0][rank - 1] < values[0])
		{
			for (int v = 0; v < scoreTableInfo[2]; v++)
				entries[v][rank] = entries[v][rank - 1];
			rank--;
		}
		for (int v = 0; v < scoreTableInfo[2]; v++)
			entries[v][rank] = v < values.length ? values[v] : 0;
		saveScores(scores);
	}

	public static void resetScores()
	{
		// Only the record is deleted; the scores in memory stay until the table is created again.
		saveRecord("h2", null);
	}

	private static void saveScores(Object[] scores)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for (int t = 0; t < scoreTableInfo[0]; t++)
				for (int v = 0; v < scoreTableInfo[2]; v++)
					for (int e = 0; e < scoreTableInfo[1]; e++)
						out.writeInt(scoreTable[t][v][e]);
		}
		catch (Exception e)
		{
		}
		saveRecord((String) scores[0], bytes.toByteArray());
	}

	/* The world map: the node table of resource 2359311 */

	public static final int nodeCount = 62;

	/* a node's [0] x, [1] y, [2] level of scene 1001, [3] of scene 1002, [4] kind (0 path,
	   1 mission, 2 bonus, 3 boss), [5] chapter, [6] up, [7] right, [8] down, [9] left */
	public static int[][] mapNodes;

	/* the nodes from the top of the map down */
	public static int[] drawOrder;

	public static int mapWidth, mapHeight, mapTop;

	private static String[] terrain;

	private static int tile;

	public static boolean missionEnded;

	public static short[] chapterStars;

	/* reads the map, then marks home won and the neighbours of won missions open, and keeps
	   the camera below the chapters still hidden */
	public static void initWorld()
	{
		if (mapNodes == null)
		{
			// The resource holds "width height tile", then mapHeight / tile terrain rows, then one
			// line a node of an index and 10 values; shorter lines, such as blank ones, are
			// skipped.
			String[] lines = split(new String(loadResource(2359311)), '\n');
			String[] size = split(lines[0], ' ');
			mapWidth = Integer.parseInt(size[0]);
			mapHeight = Integer.parseInt(size[1]);
			tile = Integer.parseInt(size[2]);
			terrain = new String[mapHeight / tile];
			System.arraycopy(lines, 1, terrain, 0, terrain.length);
			mapNodes = new int[nodeCount][];
			for (int i = 1 + terrain.length; i < lines.length; i++)
			{
				String[] values = split(lines[i], ' ');
				if (values.length < 11)
					continue;
				int[] node = new int[10];
				for (int v = 0; v < 10; v++)
					node[v] = Integer.parseInt(values[v + 1]);
				// Nodes are placed by their own index, so indexes no line names stay null.
				mapNodes[Integer.parseInt(values[0])] = node;
			}
			drawOrder = new int[nodeCount];
			for (int i = 0; i < nodeCount; i++)
				drawOrder[i] = i;
			// An insertion sort by y that leaves position 0 untouched; null nodes count as the
			// lowest and go last.
			for (int i = 2; i < nodeCount; i++)
				for (int j = i; j > 1 && nodeY(drawOrder[j]) < nodeY(drawOrder[j - 1]); j--)
				{
					int swap = drawOrder[j];
					drawOrder[j] = drawOrder[j - 1];
					drawOrder[j - 1] = swap;
				}
		}

		byte[] levels = DCTuxedo.nodeProgress;
		// nodeProgress reads 0 locked, 1 open, and 2 to 4 won with 1 to 3 stars (see
		// countChapterStars); node 61 is kept at least won.
		if (levels[61] < 2)
			levels[61] = 2;
		// mapTop ends at 60 px above the highest node of the chapters before DCTuxedo.chapter,
		// never below 0; a node at y 300 brings it to 240 at most.
		mapTop = mapHeight;
		for (int i = 1; i < nodeCount; i++)
		{
			int[] node = mapNodes[i];
			if (node == null || node[5] >= DCTuxedo.chapter)
				continue;
			if (node[1] - 60 < mapTop)
				mapTop = Math.max(0, node[1] - 60);
			// Each won node other than 61 opens its locked neighbours in unlocked chapters; a link
			// of 0 or less is no link, and nodes that are only open spread nothing.
			for (int side = 6; side <= 9 && levels[i] >= 2 && i != 61; side++)
			{
				int next = node[side];
				if (next > 0 && levels[next] == 0 && mapNodes[next][5] < DCTuxedo.chapter)
					levels[next] = 1;
			}
		}
	}

	private static int nodeY(int node)
	{
		// A null node counts as lowest on the map.
		return mapNodes[node] == null ? Integer.MAX_VALUE : mapNodes[node][1];
	}

	static String[] split(String text, char separator)
	{
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		// Looping while start reaches the length keeps a trailing empty part: "a b " gives "a",
		// "b" and ""; each part is trimmed.
		while (start <= text.length())
		{
			int end = text.indexOf(separator, start);
			if (end == -1)
				end = text.length();
			parts.addElement(text.substring(start, end).trim());
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/* terrain tiles under the camera; the hidden chapters lie in cloud */
	public static void drawTerrain(Graphics g, int top, int width, int height, int cameraX, int cameraY)
	{
		// A camera above the map starts at row 0.
		for (int row = (cameraY < 0 ? 0 : cameraY) / tile; row < terrain.length && row * tile < cameraY + height; row++)
		{
			for (int column = cameraX / tile; column < terrain[row].length() && column * tile < cameraX + width; column++)
			{
				int colour;
				// A row that ends above mapTop is drawn as cloud: with tile 16 and mapTop 240, row
				// 13 is cloud and row 14 (224 to 240) is terrain.
				switch (row * tile + tile < mapTop ? '#' : terrain[row].charAt(column))
				{
					case '~':
						colour = 0x3070D0;
						break;
					case '*':
						colour = 0xF0F4F8;
						break;
					case '^':
						colour = 0x908070;
						break;
					case ':':
						colour = 0xE8D890;
						break;
					case ',':
						colour = 0x70B040;
						break;
					case '#':
						colour = 0xD0D8E0;
						break;
					default:
						colour = 0x58A030;
						break;
				}
				g.setColor(colour);
				g.fillRect(column * tile - cameraX, top + row * tile - cameraY, tile, tile);
			}
		}
	}

	/* the stars and the cost of the next upgrade */
	public static void drawScore(Graphics g, int score, int cost)
	{
		String text = format(getString(57), new String[] { GameCanvas.getInstance().formatInt(score) }) + "  "
				+ format(getString(58), new String[] { GameCanvas.getInstance().formatInt(cost) });
		g.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, DCTuxedo.screenWidth, 14);
		g.setColor(0);
		g.drawString(text, 2, 1, Graphics.LEFT | Graphics.TOP);
	}

	/* a box menu that slides up during its first second */
	public static void drawMenu(Graphics g, Menu menu, int time)
	{
		g.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		// The menu starts a full screen low and rises linearly: at 250 ms on a 320 px screen it is
		// 240 px down, and from 1000 ms on it is in place.
		menu.paint(g, 0, time < 1000 ? (1000 - time) * DCTuxedo.screenHeight / 1000 : 0);
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Edges that only touch do not count as overlapping.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean isVisible(int x, int y, int width, int height, int spriteX, int spriteY, AnimatedSprite sprite)
	{
		return intersects(x, y, width, height, spriteX + sprite.getOffsetX(), spriteY + sprite.getOffsetY(), sprite.getFrameWidth(), sprite.getFrameHeight());
	}

	/* the stars won in each chapter */
	public static void countChapterStars()
	{
		for (int i = 1; i < nodeCount; i++)
		{
			if (mapNodes[i] != null && DCTuxedo.nodeProgress[i] >= 2 && DCTuxedo.nodeProgress[i] <= 4)
				chapterStars[mapNodes[i][5]] += DCTuxedo.nodeProgress[i] - 1;
		}
	}

	/* The launch world of scene 1002 */

	public static Body particle, base;

	public static int particleState, particleWidth, particleHeight;

	public static int velocityX, velocityY, stepX, stepY, scaleX, scaleY;

	/**
	 * The first four indexes of physics are read as the comment in loadLaunchLevel gives them.
	 */
	public static int[] physics = new int[24];

	public static int tangentDamping, normalDamping, normalX, normalY, hitIndex;

	public static int hits, groundTime, lastX, lastY, boosts, stateTimer;

	public static boolean trailEnabled;

	public static int viewOffsetX, viewOffsetY, startX, startY, recallX, recallY;

	public static int mapColumns, tileSize;

	public static int activeEffects, multiplier, bonusPoints, smallKills, mediumKills, largeKills, baseExploded, pickupCount;

	public static Menu summaryMenu, detailMenu;

	public static int summaryTime, menuTime;

	/* the level: tiles, targets ({ x, y, size, kind bit, standing }) and the base */
	private static char[][] tiles;

	/**
	 * Target positions are 16.16 fixed point, size in pixels, and the last value is 1 while
	 * standing and 0 once down.
	 */
	private static int[][] targets;

	private static int destroyed;

	private static int viewX, viewY, scrollTime, scrollDuration, scrollFromX, scrollFromY;

	/* effects: { x, y, kind, age } */
	private static java.util.Vector effects = new java.util.Vector();

	private static int climbed, climbHeight, baseTop;

	public static void loadLaunchLevel(int id)
	{
		// The level holds "columns rows tileSize", then one line of tile characters a row.
		String[] lines = split(new String(loadResource(id)), '\n');
		String[] size = split(lines[0], ' ');
		mapColumns = Integer.parseInt(size[0]);
		tileSize = Integer.parseInt(size[2]);
		tiles = new char[Integer.parseInt(size[1])][];
		java.util.Vector found = new java.util.Vector();
		DCTuxedo.hasBase = false;
		for (int row = 0; row < tiles.length; row++)
		{
			tiles[row] = lines[row + 1].toCharArray();
			for (int column = 0; column < mapColumns; column++)
			{
				// Each thing sits at the centre of its tile in 16.16: with tileSize 16, column 2
				// gives (32 + 8) << 16.
				int x = (column * tileSize + (tileSize >> 1)) << 16, y = (row * tileSize + (tileSize >> 1)) << 16;
				// 'o', 'O' and 'M' give kinds 0, 1 and 2: sizes 8, 12 and 16 px and kind bits 1, 2
				// and 4.
				int kind = "oOM".indexOf(tiles[row][column]);
				if (kind >= 0)
					found.addElement(new int[] { x, y, 8 + 4 * kind, 1 << kind, 1 });
				else if (tiles[row][column] == 'S')
				{
					startX = x;
					startY = y;
				}
				else if (tiles[row][column] == 'B')
				{
					base = body(7, 1);
					// The base keeps plain pixels, unlike the particle.
					base.x = x >> 16;
					base.y = baseTop = y >> 16;
					DCTuxedo.hasBase = true;
				}
				// Start, base and target marks turn into air once read, so they neither collide
				// nor draw as tiles.
				if ("SBoOM".indexOf(tiles[row][column]) >= 0)
					tiles[row][column] = '.';
			}
		}
		targets = new int[found.size()][];
		found.copyInto(targets);
		destroyed = smallKills = mediumKills = largeKills = bonusPoints = hits = groundTime = baseExploded = 0;
		// Every two pickups raise the starting multiplier by one: 3 pickups give 2.
		multiplier = 1 + pickupCount / 2;

		particle = body(1, 6);
		particle.x = lastX = startX;
		particle.y = lastY = startY;
		particleWidth = particleHeight = 10;
		particleState = 0;
		int flags = DCTuxedo.upgradeFlags;
		velocityX = 9600;
		velocityY = stepX = stepY = 0;
		scaleX = scaleY = 67109;
		// [1] the time the launch's speed takes to halve, [2] thrust, [4] gravity, [23] top speed
		physics[1] = 1500;
		physics[4] = GameState.hasFlag(flags, 8) ? 14 : 19;
		physics[2] = GameState.hasFlag(flags, 4) ? -60 : GameState.hasFlag(flags, 2) ? -50 : -41;
		physics[23] = 16000;
		// Flag 32 gives one boost and flag 256 two, so both give 3.
		boosts = (GameState.hasFlag(flags, 32) ? 1 : 0) + (GameState.hasFlag(flags, 256) ? 2 : 0);
		trailEnabled = true;
		effects.removeAllElements();
		activeEffects = 0;

		// the intro scrolls from the end of the level back to the start
		viewOffsetX = DCTuxedo.screenWidth >> 3;
		viewOffsetY = DCTuxedo.screenHeight >> 1;
		// The view starts at the far right, clamped, and scrolls over 2.5 s to put the start an
		// eighth of the screen from the left and half way down.
		viewX = mapColumns * tileSize;
		viewY = 0;
		clampView();
		scrollTo((startX >> 16) - viewOffsetX, (startY >> 16) - viewOffsetY, 2500);
	}

	/* a body playing the animations of count sprite sets from first */
	private static Body body(int first, int count)
	{
		Object[][] animations = new Object[count][];
		for (int i = 0; i < count; i++)
			animations[i] = DCTuxedo.spriteFrames[first + i][0];
		Body body = new Body();
		body.sprite = new AnimatedSprite(animations, true);
		return body;
	}

	public static void updateEntities(int dt)
	{
		// A pending hint is shown once launch phase 1 is reached; the next hint becomes string 96
		// when upgrade flag 32 is set, otherwise none.
		if (GameState.hintPending && GameState.launchPhase == 1)
		{
			DCTuxedo.setPopupText(GameState.hintText);
			DCTuxedo.showPopup();
			GameState.hintVisible = GameState.hintSticky;
			GameState.hintPending = false;
			GameState.hintText = GameState.hasFlag(DCTuxedo.upgradeFlags, 32) ? getString(96) : null;
			GameState.hintSticky = false;
		}
		else if (GameState.hintVisible && particleState != 0 && particleState != 4)
		{
			// the launch hint goes once the agent flies
			DCTuxedo.hidePopup();
			GameState.hintVisible = false;
		}
		// the base (in pixels) falls until it stands on the ground
		int fallen = baseTop + (GameState.recallTimer * 40 >> 10);
		// The base only moves down while the 16 px box around its new place holds no solid tile.
		if (DCTuxedo.hasBase && GameState.launchPhase == 5 && baseExploded == 0 && solidAt((base.x - 8) << 16, (fallen - 8) << 16, 16, 16) == null)
			base.y = fallen;
	}

	public static void spawnEffect(int x, int y, int kind)
	{
		effects.addElement(new int[] { x, y, kind, 0 });
		// A running scroll counts as one more active effect.
		activeEffects = effects.size() + (scrollDuration > 0 ? 1 : 0);
	}

	public static void updateEffects(int dt)
	{
		// Walking backwards lets removal go without skipping the next element.
		for (int i = effects.size() - 1; i >= 0; i--)
		{
			int[] effect = (int[]) effects.elementAt(i);
			// trail puffs last 300 ms, explosions 800
			if ((effect[3] += dt) > (effect[2] == 15 ? 300 : 800))
				effects.removeElementAt(i);
		}
		activeEffects = effects.size() + (scrollDuration > 0 ? 1 : 0);
	}

	public static void drawEffects(Graphics g)
	{
		for (int i = 0; i < effects.size(); i++)
		{
			int[] effect = (int[]) effects.elementAt(i);
			// A puff is 2 px; an explosion of kind 6 grows from 4 to 34 px over 800 ms, other
			// kinds from 4 to 20 (kind 3 at 400 ms is 12 px).
			int radius = effect[2] == 15 ? 2 : 4 + effect[3] * (effect[2] == 6 ? 30 : 16) / 800;
			g.setColor(effect[2] == 15 ? 0xFFFFFF : effect[2] == 6 ? 0xF08020 : 0x604020);
			g.fillArc(effect[0] - viewX - radius, effect[1] - viewY - radius, radius << 1, radius << 1, 0, 360);
		}
	}

	/* the camera follows x, y (the view's top left) unless a scroll runs */
	public static void updateCamera(int dt, int x, int y)
	{
		if (scrollDuration > 0)
		{
			if ((scrollTime += dt) >= scrollDuration)
			{
				scrollDuration = 0;
				viewX = recallX;
				viewY = recallY;
			}
			else
			{
				// A scroll moves linearly from where it began to recallX, recallY, and snaps there
				// when the time is up.
				viewX = scrollFromX + (recallX - scrollFromX) * scrollTime / scrollDuration;
				viewY = scrollFromY + (recallY - scrollFromY) * scrollTime / scrollDuration;
			}
		}
		else
		{
			// Following closes dt / 200 of the gap each frame, all of it at 200 ms or more: a 100
			// px gap with dt 50 moves 25 px.
			viewX += (x - viewX) * Math.min(dt, 200) / 200;
			viewY += (y - viewY) * Math.min(dt, 200) / 200;
		}
		clampView();
		activeEffects = effects.size() + (scrollDuration > 0 ? 1 : 0);
	}

	public static void scrollTo(int x, int y, int duration)
	{
		// The scroll target is clamped the same way as the view, so the scroll ends where
		// clampView would leave it.
		recallX = Math.max(0, Math.min(x, mapColumns * tileSize - DCTuxedo.screenWidth));
		// The view may go up to 14 px above the top of the level.
		recallY = Math.max(-14, Math.min(y, tiles.length * tileSize - DCTuxedo.screenHeight));
		scrollFromX = viewX;
		scrollFromY = viewY;
		scrollTime = 0;
		scrollDuration = duration;
		activeEffects = effects.size() + 1;
	}

	private static void clampView()
	{
		viewX = Math.max(0, Math.min(viewX, mapColumns * tileSize - DCTuxedo.screenWidth));
		viewY = Math.max(-14, Math.min(viewY, tiles.length * tileSize - DCTuxedo.screenHeight));
	}

	public static int getViewX()
	{
		return viewX;
	}

	public static int getViewY()
	{
		return viewY;
	}

	/* a tile's surface: { tangent damping, normal damping }, null for air; outside is rock */
	private static int[] surface(int column, int row)
	{
		// Anything outside the level counts as rock.
		char tile = row < 0 || row >= tiles.length || column < 0 || column >= mapColumns ? '#' : tiles[row][column];
		switch (tile)
		{
			case '=':
			case '/':
			case '\\':
				return new int[] { 250, 20 };
			case '~':
				return new int[] { 240, 230 };
			case '#':
			case 'T':
				return new int[] { 200, 140 };
			default:
				return null;
		}
	}

	/* the first solid tile under a box (fixed-point x, y; size in pixels), or null */
	private static int[] solidAt(int x, int y, int width, int height)
	{
		// x and y are 16.16 while width and height are pixels; the tile range covers every tile
		// the box touches.
		int left = (x >> 16) / tileSize, right = ((x >> 16) + width - 1) / tileSize;
		int top = (y >> 16) / tileSize, bottom = ((y >> 16) + height - 1) / tileSize;
		// Integer division rounds toward zero, so x at -3 px would give column 0; -1 makes the
		// rock outside count.
		if (x < 0)
			left = -1;
		if (y < 0)
			top = -1;
		for (int row = top; row <= bottom; row++)
			for (int column = left; column <= right; column++)
				if (surface(column, row) != null)
					return new int[] { column, row };
		return null;
	}

	/* mode 0: 1 when the box overlaps a solid tile. Mode 1: moves the box by dx, dy until it
	   meets a tile, then along it (stepX, stepY: the move allowed; normalX, normalY and the
	   dampings: the first surface met), knocking down the targets on the way; 1 when a tile was met */
	public static int collide(int x, int y, int width, int height, int dx, int dy, int mode)
	{
		if (mode == 0)
			return solidAt(x, y, width, height) == null ? 0 : 1;

		// One step for each 2 px of the larger move, plus one: a 5 px move (5 << 16) takes 3
		// steps.
		int steps = Math.max(Math.abs(dx), Math.abs(dy)) / (2 << 16) + 1;
		int met = 0;
		boolean stopX = false, stopY = false;
		stepX = stepY = 0;
		for (int i = 1; i <= steps; i++)
		{
			// The product is taken in long, since dx * i can pass the int range.
			int moveX = stopX ? stepX : (int) ((long) dx * i / steps), moveY = stopY ? stepY : (int) ((long) dy * i / steps);
			int[] tile = solidAt(x + moveX, y + moveY, width, height);
			if (tile != null)
			{
				// Each axis is tested alone, its new move with the other axis's last allowed move,
				// to find which one the tile blocks.
				boolean blockedX = solidAt(x + moveX, y + stepY, width, height) != null;
				boolean blockedY = solidAt(x + stepX, y + moveY, width, height) != null;
				if (met == 0)
				{
					char kind = tile[1] >= 0 && tile[1] < tiles.length && tile[0] >= 0 && tile[0] < mapColumns ? tiles[tile[1]][tile[0]] : '#';
					// Normals have length 256 and point against the motion on the blocked axis;
					// when neither axis alone is blocked, a corner, y counts as blocked.
					normalX = blockedX ? (dx > 0 ? -256 : 256) : 0;
					normalY = blockedY || !blockedX ? (dy > 0 ? -256 : 256) : 0;
					if (kind == '/' || kind == '\\')
					{
						// A slope gets a fixed diagonal normal whatever the motion.
						normalX = kind == '/' ? -160 : 160;
						normalY = -200;
					}
					int[] damping = surface(tile[0], tile[1]);
					tangentDamping = damping[0];
					normalDamping = damping[1];
					// Only surfaces with normal damping above 35 (rock, water) gain the belts' 20
					// each; the grass and slopes at 20 do not.
					if (damping[1] > 35)
					{
						// the belts keep more of a bounce
						if (GameState.hasFlag(DCTuxedo.upgradeFlags, 16))
							normalDamping += 20;
						if (GameState.hasFlag(DCTuxedo.upgradeFlags, 64))
							normalDamping += 20;
					}
					met = 1;
				}
				// the surface stops the part of the step that goes into it: the rest goes on
				stopX |= blockedX;
				// An axis once stopped keeps its last allowed move for the remaining steps.
				stopY |= blockedY || !blockedX;
				moveX = stopX ? stepX : moveX;
				moveY = stopY ? stepY : moveY;
			}
			stepX = moveX;
			stepY = moveY;
			// Targets are tested at every step, so a fast move cannot pass through them.
			hitTargets(x + moveX, y + moveY, width, height);
		}
		return met;
	}

	private static void hitTargets(int x, int y, int width, int height)
	{
		for (int i = 0; i < targets.length; i++)
		{
			int[] t = targets[i];
			if (t[4] == 1 && intersects(x >> 16, y >> 16, width, height, (t[0] >> 16) - (t[2] >> 1), (t[1] >> 16) - (t[2] >> 1), t[2], t[2]))
			{
				hitIndex = i;
				knockDown(t);
				// The multiplier rises after each knockdown: at 1 the first target scores 5 and
				// the next 10.
				multiplier++;
			}
		}
	}

	private static void knockDown(int[] target)
	{
		target[4] = 0;
		destroyed++;
		if (target[3] == 1)
			smallKills++;
		else if (target[3] == 2)
			mediumKills++;
		else
			largeKills++;
		bonusPoints += 5 * multiplier;
		spawnEffect(target[0] >> 16, target[1] >> 16, 3);
		AnimatedSprite.playSound(262145, 1);
	}

	/* knocks down count standing targets of the kinds (bits: 1 small, 2 medium, 4 large) */
	public static void applyHit(int kinds, int count)
	{
		// Targets are taken in table order until count runs out or the table ends.
		for (int i = 0; i < targets.length && count > 0; i++)
		{
			if (targets[i][4] == 1 && (targets[i][3] & kinds) != 0)
			{
				knockDown(targets[i]);
				count--;
			}
		}
	}

	public static int getTargetCount()
	{
		return targets.length;
	}

	public static int getDestroyed()
	{
		return destroyed;
	}

	/* the climb of scene 1001: the rows climbed and the rows to climb */
	public static void setClimb(int distance, int height)
	{
		climbed = distance;
		climbHeight = height;
	}

	public static int getDistance()
	{
		return climbed;
	}

	public static int getHeightReached()
	{
		return climbHeight;
	}

	/* 0 to 3 stars: a star for each third of the total begun, a star more from a multiplier of 5 */
	public static byte rateLevel(int value, int multiplier, int total)
	{
		if (value <= 0 || total <= 0)
			return 0;
		// Stars round each third up: 5 of 12 gives (15 + 11) / 12 = 2, a multiplier of 5 makes it
		// 3, and the cap is 3.
		return (byte) Math.min(3, (value * 3 + total - 1) / total + (multiplier >= 5 ? 1 : 0));
	}

	/* the summary and detail menus of a scene; the boss of the chapter being played, won, ends it */
	public static void buildSummary(int value, int multiplier, int total)
	{
		boolean launch = DCTuxedo.state == 1002;
		// a bonus climb is rated by the rows climbed, as finishMission(0) rates it
		stars = launch || mapNodes[DCTuxedo.selectedNode][3] > 0 ? rateLevel(value, multiplier, total) : rateLevel(climbed, multiplier, climbHeight);
		// The chapter advances only for a won base on a node of the chapter before
		// DCTuxedo.chapter, with at least one star.
		if (launch && DCTuxedo.hasBase && baseExploded != 0 && stars > 0 && mapNodes[DCTuxedo.selectedNode][5] == DCTuxedo.chapter - 1)
		{
			missionEnded = true;
			DCTuxedo.chapter++;
		}

		summaryMenu = GameCanvas.getInstance().newMenu();
		summaryMenu.configure(1, 3, 3);
		summaryMenu.setTitle(getString(launch ? 47 : 46), null);
		summaryMenu.setItem(0, 1, format(getString(launch ? 89 : 97), new String[] { String.valueOf(value), String.valueOf(total) }), null, -1);
		summaryMenu.setItem(1, 1, format(getString(90), new String[] { String.valueOf(multiplier) }), null, -1);
		summaryMenu.setItem(2, 1, format(getString(99), new String[] { String.valueOf(stars) }), null, -1);
		summaryMenu.setSoftKey(1, 0);
		summaryMenu.setSoftKey(200, 1);
		summaryMenu.setMode(2);

		detailMenu = GameCanvas.getInstance().newMenu();
		detailMenu.configure(1, 4, 3);
		detailMenu.setTitle(getString(19), null);
		if (launch)
		{
			detailMenu.setItem(0, 1, format(getString(100), new String[] { String.valueOf(smallKills) }), null, -1);
			detailMenu.setItem(1, 1, format(getString(101), new String[] { String.valueOf(mediumKills) }), null, -1);
			detailMenu.setItem(2, 1, format(getString(102), new String[] { String.valueOf(largeKills) }), null, -1);
			detailMenu.setItem(3, 1, format(getString(105), new String[] { String.valueOf(bonusPoints) }), null, -1);
		}
		else
		{
			detailMenu.setItem(0, 1, format(getString(106), new String[] { String.valueOf(climbed) }), null, -1);
			detailMenu.setItem(1, 1, format(getString(108), new String[] { String.valueOf(climbHeight) }), null, -1);
		}
		detailMenu.setSoftKey(1, 0);
		detailMenu.setSoftKey(5, 1);
		detailMenu.setMode(2);
	}

	private static int stars;

	public static void drawBackground(Graphics g)
	{
		g.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		Menu.drawGradient(g, 0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight, 0x80C0F0, 0xE0F0FF, 8);
	}

	public static void drawWorld(Graphics g)
	{
		int shake = GameState.shakeOffset(GameCanvas.getInstance().getFrameTime());
		// The shake moves the view by the same amount on both axes.
		int left = viewX - shake, top = viewY - shake;
		for (int row = Math.max(0, top / tileSize); row < tiles.length && row * tileSize < top + DCTuxedo.screenHeight; row++)
		{
			for (int column = Math.max(0, left / tileSize); column < mapColumns && column * tileSize < left + DCTuxedo.screenWidth; column++)
			{
				int colour;
				switch (tiles[row][column])
				{
					case '#':
						colour = 0x705840;
						break;
					case 'T':
						colour = 0x505050;
						break;
					case '~':
						colour = 0xE070B0;
						break;
					case '=':
					case '/':
					case '\\':
						colour = 0x58A030;
						break;
					default:
						// Air and any other character are not drawn, so the background shows
						// through.
						continue;
				}
				g.setColor(colour);
				g.fillRect(column * tileSize - left, row * tileSize - top, tileSize, tileSize);
			}
		}
		for (int i = 0; i < targets.length; i++)
		{
			int[] t = targets[i];
			if (t[4] == 1)
			{
				g.setColor(t[3] == 1 ? 0xF0D020 : t[3] == 2 ? 0xF08020 : 0xE02020);
				g.fillRect((t[0] >> 16) - (t[2] >> 1) - left, (t[1] >> 16) - (t[2] >> 1) - top, t[2], t[2]);
			}
		}
		if (DCTuxedo.hasBase && baseExploded == 0)
			base.sprite.draw(g, base.x - left, base.y - top);
		// The particle is not drawn in state 3.
		if (particleState != 3)
			particle.sprite.draw(g, (particle.x >> 16) - left, (particle.y >> 16) - top);
	}

	/* the summary, with its stars */
	public static void drawSummary(Graphics g, Menu menu, int time, boolean withStars)
	{
		drawMenu(g, menu, time);
		// Stars appear only once the menu has finished sliding, 18 px apart from x 64.
		for (int i = 0; withStars && i < stars && time >= 1000; i++)
		{
			g.setColor(0xF0D020);
			g.fillArc(64 + i * 18, 24, 14, 14, 0, 360);
		}
	}

	public static void drawDetails(Graphics g, Menu menu, int time)
	{
		drawMenu(g, menu, time);
	}

	/* Maths: angles in degrees, sine and cosine scaled by 1024 */

	public static int sqrt(int value)
	{
		// Bitwise integer square root rounded down: sqrt(10) is 3; a negative value gives 0.
		int root = 0;
		for (int bit = 1 << 30; bit > 0; bit >>= 2)
		{
			if (value >= root + bit)
			{
				value -= root + bit;
				root = (root >> 1) + bit;
			}
			else
				root >>= 1;
		}
		return root;
	}

	public static int length(int x, int y)
	{
		// Components up to 32767 keep the sum of squares within int.
		return sqrt(x * x + y * y);
	}

	public static int sin(int degrees)
	{
		// The cast truncates toward zero, so sin(30) gives 511, not 512.
		return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
	}

	public static int cos(int degrees)
	{
		return (int) (Math.cos(Math.toRadians(degrees)) * 1024);
	}

	private static java.util.Random randomizer = new java.util.Random();

	/* 0 to range - 1 */
	public static int random(int range)
	{
		// Shifting right unsigned drops the sign, so the result is never negative; range must be
		// above 0.
		return (randomizer.nextInt() >>> 1) % range;
	}

	/* a thing of the launch world: fixed-point x, y and its animations */
	public static class Body
	{
		/**
		 * The particle keeps 16.16 values here, the base plain pixels.
		 */
		public int x, y;

		public AnimatedSprite sprite;

		public void play(int animation, int mode, boolean hold)
		{
			sprite.play(animation, mode, hold);
		}

		public boolean isFinished()
		{
			return sprite.isFinished();
		}

		public void update(int dt)
		{
			sprite.update(dt);
		}
	}
}
