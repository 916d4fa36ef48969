import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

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
	private static Hashtable cache = new Hashtable();

	private static boolean caching = true;

	private static Hashtable images = new Hashtable();

	private static String[] strings;

	private static boolean saving = true;

	private static int volume;

	private static Hashtable players = new Hashtable();

	private static Player playing;

	private static Hashtable commandLabels = new Hashtable();

	private static Hashtable commandImages = new Hashtable();

	private static int[] commandSides = { -1, -1 };

	/* the JAD names of the app properties, by index */
	private static final String[] propertyNames = { null, null, "App-Carrier", null, null, "App-Games", null, "App-Settings" };

	private static final String noLinkProperty = "App-No-Link";

	private static RenderTarget renderTarget = new RenderTarget();

	/* Resources */

	public static byte[] readResource(int id)
	{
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
		if (unitHealthTable != null)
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
		return id < strings.length ? strings[id] : "";
	}

	/* reads the whole table, or when not all only the count strings from first */
	public static void loadStrings(DataInputStream in, int first, boolean all, int count)
	{
		try
		{
			byte[] data = new byte[in.available()];
			in.readFully(data);
			in.close();
			String text = new String(data, "UTF-8");
			int lines = 1;
			for (int i = 0; i < text.length(); i++)
				if (text.charAt(i) == '\n')
					lines++;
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
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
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
	public static void onTouch(int id, int loops)
	{
		if (volume == 0)
			return;
		Player player = preload(id);
		if (player == null || (player == playing && player.getState() == Player.STARTED))
			return;
		try
		{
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
		commandLabels.put(new Integer(id), getString(stringId));
		if (image != null)
			commandImages.put(new Integer(id), image);
	}

	public static void addCommand(int id, int side)
	{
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
				return 50;
			case -2:
				return 56;
			case -3:
				return 52;
			case -4:
				return 54;
			case -5:
				return 53;
			default:
				return keyCode;
		}
	}

	public static String getAppProperty(int index)
	{
		if (index == 25)
			return getProperty(noLinkProperty);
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
		scoreTable = new int[scoreTableInfo[0]][scoreTableInfo[2]][scoreTableInfo[1]];
		byte[] record = loadRecord("h2");
		if (record != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				for (int t = 0; t < scoreTableInfo[0]; t++)
					for (int v = 0; v < scoreTableInfo[2]; v++)
						for (int e = 0; e < scoreTableInfo[1]; e++)
							scoreTable[t][v][e] = in.readInt();
			}
			catch (Exception e)
			{
			}
		}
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
		return selection != null && selection[0] == 0 && selection[1] == 5 ? 1 : 0;
	}

	private static Menu createScoreMenu()
	{
		Menu menu = new Menu();
		int entries = scoreTableInfo[1];
		menu.configure(1, entries, 0);
		menu.setTitle(getString(32), null);
		for (int e = 0; e < entries; e++)
			menu.setItem(e, 1, format(getString(35), new String[] { String.valueOf(e + 1), String.valueOf(scoreTable[0][0][e]) }), null, -1);
		menu.setSoftKey(5, 1);
		menu.setSize(176, 206);
		return menu;
	}

	/* puts the values in their rank; the last entry falls off */
	public static void submitScore(Object[] scores, int table, int[] values, String name)
	{
		int[][] entries = scoreTable[table];
		int last = scoreTableInfo[1] - 1;
		if (values[0] <= entries[0][last])
			return;
		int rank = last;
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
	public static int[][] unitHealthTable;

	/* the nodes from the top of the map down */
	public static int[] drawOrder;

	public static int mapWidth, mapHeight, mapTop;

	private static String[] terrain;

	private static int tile;

	public static boolean missionEnded;

	public static short[] subMenuTable;

	/* reads the map, then marks home won and the neighbours of won missions open, and keeps
	   the camera below the chapters still hidden */
	public static void initWorld()
	{
		if (unitHealthTable == null)
		{
			String[] lines = split(new String(loadResource(2359311)), '\n');
			String[] size = split(lines[0], ' ');
			mapWidth = Integer.parseInt(size[0]);
			mapHeight = Integer.parseInt(size[1]);
			tile = Integer.parseInt(size[2]);
			terrain = new String[mapHeight / tile];
			System.arraycopy(lines, 1, terrain, 0, terrain.length);
			unitHealthTable = new int[nodeCount][];
			for (int i = 1 + terrain.length; i < lines.length; i++)
			{
				String[] values = split(lines[i], ' ');
				if (values.length < 11)
					continue;
				int[] node = new int[10];
				for (int v = 0; v < 10; v++)
					node[v] = Integer.parseInt(values[v + 1]);
				unitHealthTable[Integer.parseInt(values[0])] = node;
			}
			drawOrder = new int[nodeCount];
			for (int i = 0; i < nodeCount; i++)
				drawOrder[i] = i;
			for (int i = 2; i < nodeCount; i++)
				for (int j = i; j > 1 && nodeY(drawOrder[j]) < nodeY(drawOrder[j - 1]); j--)
				{
					int swap = drawOrder[j];
					drawOrder[j] = drawOrder[j - 1];
					drawOrder[j - 1] = swap;
				}
		}

		byte[] levels = DCTuxedo.unitLevels;
		if (levels[61] < 2)
			levels[61] = 2;
		mapTop = mapHeight;
		for (int i = 1; i < nodeCount; i++)
		{
			int[] node = unitHealthTable[i];
			if (node == null || node[5] >= DCTuxedo.difficulty)
				continue;
			if (node[1] - 60 < mapTop)
				mapTop = Math.max(0, node[1] - 60);
			for (int side = 6; side <= 9 && levels[i] >= 2 && i != 61; side++)
			{
				int next = node[side];
				if (next > 0 && levels[next] == 0 && unitHealthTable[next][5] < DCTuxedo.difficulty)
					levels[next] = 1;
			}
		}
	}

	private static int nodeY(int node)
	{
		return unitHealthTable[node] == null ? Integer.MAX_VALUE : unitHealthTable[node][1];
	}

	private static String[] split(String text, char separator)
	{
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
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
		for (int row = (cameraY < 0 ? 0 : cameraY) / tile; row < terrain.length && row * tile < cameraY + height; row++)
		{
			for (int column = cameraX / tile; column < terrain[row].length() && column * tile < cameraX + width; column++)
			{
				int colour;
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
		g.setClip(0, 0, 176, 206);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 176, 14);
		g.setColor(0);
		g.drawString(text, 2, 1, Graphics.LEFT | Graphics.TOP);
	}

	/* a box menu that slides up during its first second */
	public static void drawMenu(Graphics g, Menu menu, int time)
	{
		g.setClip(0, 0, 176, 206);
		menu.paint(g, 0, time < 1000 ? (1000 - time) * 206 / 1000 : 0);
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean isVisible(int x, int y, int width, int height, int spriteX, int spriteY, AnimatedSprite sprite)
	{
		return intersects(x, y, width, height, spriteX + sprite.getOffsetX(), spriteY + sprite.getOffsetY(), sprite.getFrameWidth(), sprite.getFrameHeight());
	}

	/* the stars won in each chapter */
	public static void fillSubMenuTable()
	{
		for (int i = 1; i < nodeCount; i++)
		{
			if (unitHealthTable[i] != null && DCTuxedo.unitLevels[i] >= 2 && DCTuxedo.unitLevels[i] <= 4)
				subMenuTable[unitHealthTable[i][5]] += DCTuxedo.unitLevels[i] - 1;
		}
	}

	/* The launch world of scene 1002 */

	public static Body particle, base;

	public static int particleState, particleWidth, particleHeight;

	public static int velocityX, velocityY, stepX, stepY, scaleX, scaleY;

	public static int[] physics = new int[24];

	public static int tangentDamping, normalDamping, normalX, normalY, hitIndex;

	public static int hits, groundTime, lastX, lastY, boosts, stateTimer;

	public static boolean trailEnabled;

	public static int viewOffsetX, viewOffsetY, startX, startY, recallX, recallY;

	public static int mapColumns, tileSize;

	public static int activeEffects, multiplier, bonusPoints, smallKills, mediumKills, largeKills, baseExploded, pickupCount;

	public static Menu summaryMenu, detailMenu;

	public static int summaryTime, menuTime;

	public static void updateEntities(int dt)
	{
	}

	public static void updateEffects(int dt)
	{
	}

	public static void spawnEffect(int x, int y, int kind)
	{
	}

	public static void updateCamera(int dt, int x, int y)
	{
	}

	public static void scrollTo(int x, int y, int duration)
	{
	}

	public static int collide(int x, int y, int width, int height, int dx, int dy, int mode)
	{
		return 0;
	}

	public static void applyHit(int kinds, int count)
	{
	}

	public static int getTargetCount()
	{
		return 0;
	}

	public static int getDestroyed()
	{
		return 0;
	}

	public static int getDistance()
	{
		return 0;
	}

	public static int getHeightReached()
	{
		return 0;
	}

	public static byte rateLevel(int value, int multiplier, int total)
	{
		return 0;
	}

	public static void buildSummary(int value, int multiplier, int total)
	{
	}

	public static void drawBackground(Graphics g)
	{
	}

	public static void drawWorld(Graphics g)
	{
	}

	public static void drawEffects(Graphics g)
	{
	}

	public static void drawSummary(Graphics g, Menu menu, int time, boolean stars)
	{
	}

	public static void drawDetails(Graphics g, Menu menu, int time)
	{
	}

	/* Maths: angles in degrees, sine and cosine scaled by 1024 */

	public static int sqrt(int value)
	{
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
		return sqrt(x * x + y * y);
	}

	public static int sin(int degrees)
	{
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
		return (randomizer.nextInt() >>> 1) % range;
	}

	/* a thing of the launch world: fixed-point x, y and its animations */
	public static class Body
	{
		public int x, y;

		public AnimatedSprite sprite;

		public void moveUnit(int animation, int mode, boolean hold)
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
