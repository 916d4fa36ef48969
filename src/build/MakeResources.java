import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder art and sounds as resources /r/<id>, in the forms the game
 * reads: PNG images, WAV sounds, the palette index and palette, indexed pixel data, the
 * animations AnimatedSprite reads (one flat-coloured image a frame), the sprite-set table and
 * the carousel layout. Run at build time: java MakeResources.java <folder>.
 */
public class MakeResources
{
	static File folder;

	/* palette colours, index 0 transparent */
	static final int[] PALETTE = { 0x000000, 0x000000, 0xFFFFFF, 0xE02020, 0x20B020, 0x2040E0, 0xF0D020, 0x909090, 0x404040,
			0xF08020, 0x9030C0, 0x20C0E0, 0x805020, 0xF070B0, 0x106010, 0x80C0F0 };

	static final int SPRITE_BANK = 37 << 16, PIXEL_BANK = 38 << 16;

	static Map<String, Integer> pixels = new HashMap<>();

	public static void main(String[] args) throws IOException
	{
		folder = new File(args[0]);
		folder.mkdirs();

		png(196608, 120, 60, 0x2040E0);
		png(196609, 160, 48, 0x202020);
		png(196610, 12, 12, 0xF0D020);
		png(196611, 16, 16, 0x909090);
		png(196612, 8, 12, 0xE02020);
		png(196613, 8, 12, 0xE02020);

		for (int i = 0; i < 4; i++)
			wav(262144 + i, 330 + 110 * i, i == 1 ? 0.15 : 0.6);

		write(2359309, ints(2359310));
		ByteArrayOutputStream palette = new ByteArrayOutputStream();
		for (int colour : PALETTE)
		{
			palette.write(colour >> 16);
			palette.write(colour >> 8);
			palette.write(colour);
		}
		write(2359310, palette.toByteArray());

		// buttons and menu icons, arrows, upgrade icons
		int[] buttons = { 262149, 262150, 262153, 262157, 262158, 262163, 262166, 262168, 327682, 327684, 327687, 327688, 327696, 327697,
				327699, 327700, 327702, 327703, 327708, 327709 };
		for (int i = 0; i < buttons.length; i++)
			animation(buttons[i], 16, 16, 3 + i % 13, 0, 1, false);
		for (int id : new int[] { 327695, 262164, 327706, 327713 })
			animation(id, 8, 5, 1, 0, 1, false);
		for (int i = 0; i < 9; i++)
			animation(327744 + i, 16, 16, 3 + i, 0, 1, false);

		// the image record of the sound question
		write(327686, bytes(0, pixelId(48, 48, 6) >> 24, pixelId(48, 48, 6) >> 16, pixelId(48, 48, 6) >> 8, pixelId(48, 48, 6), 0));

		// sprite sets 1..48: { width, height, colour, blink colour (0 none), frames, centred }
		int[][] sets = new int[49][];
		for (int i = 1; i < 49; i++)
			sets[i] = new int[] { 12, 12, 3 + i % 13, 0, 1, 1 };
		sets[8] = new int[] { 8, 10, 3, 9, 2, 1 }; // boss flag
		sets[20] = new int[] { 8, 8, 6, 0, 1, 0 }; // star icon
		sets[29] = new int[] { 10, 14, 3, 0, 1, 1 }; // cursor
		sets[30] = new int[] { 10, 14, 9, 0, 1, 1 }; // cursor walking
		sets[34] = new int[] { 6, 6, 7, 0, 1, 1 }; // path node
		sets[35] = new int[] { 8, 8, 7, 0, 1, 1 };
		sets[36] = new int[] { 14, 14, 8, 0, 1, 1 }; // locked mission
		sets[37] = new int[] { 14, 14, 6, 2, 2, 1 }; // open mission
		sets[38] = new int[] { 14, 14, 4, 0, 1, 1 }; // won mission
		sets[39] = new int[] { 18, 18, 10, 13, 2, 1 }; // boss or bonus ground
		sets[40] = new int[] { 8, 10, 4, 14, 2, 1 }; // boss beaten flag
		sets[41] = new int[] { 20, 16, 12, 0, 1, 1 }; // home
		sets[43] = new int[] { 20, 20, 11, 0, 1, 1 }; // bonus ring
		sets[44] = new int[] { 8, 4, 2, 0, 1, 1 }; // links: bright, dim; across, down
		sets[45] = new int[] { 8, 4, 8, 0, 1, 1 };
		sets[46] = new int[] { 4, 8, 2, 0, 1, 1 };
		sets[47] = new int[] { 4, 8, 8, 0, 1, 1 };
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		for (int i = 1; i < 49; i++)
		{
			int[] s = sets[i];
			table.writeBytes(ints(SPRITE_BANK + i));
			if (i == 42)
				stars(SPRITE_BANK + i);
			else
				animation(SPRITE_BANK + i, s[0], s[1], s[2], s[3], s[4], s[5] == 1);
		}
		write(2359308, table.toByteArray());

		// carousel layout: 2 designs of { title string, icon, text string, background colour }
		ByteArrayOutputStream layout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(layout);
		out.writeByte(2);
		int[][] designs = { { 31, 31 }, { 196608, 196611 }, { 121, 121 }, { 0xFFE0A0, 0xA0E0FF } };
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 4; j++)
				out.writeInt(designs[j][i]);
		write(262148, layout.toByteArray());
	}

	/* an animation of frames flat images; a blink colour alternates with the colour */
	static void animation(int id, int w, int h, int colour, int blink, int frames, boolean centred) throws IOException
	{
		int[][][] commands = new int[frames][][];
		for (int f = 0; f < frames; f++)
			commands[f] = new int[][] { { centred ? -w / 2 : 0, centred ? -h / 2 : 0, pixelId(w, h, f % 2 == 1 ? blink : colour) } };
		write(id, animationBytes(w, h, centred, frames > 1, commands));
	}

	/* the map's stars: frame n shows n stars */
	static void stars(int id) throws IOException
	{
		int[][][] commands = new int[4][][];
		for (int f = 0; f < 4; f++)
		{
			commands[f] = new int[f][];
			for (int s = 0; s < f; s++)
				commands[f][s] = new int[] { -9 + 6 * s, -14, pixelId(5, 5, 6) };
		}
		write(id, animationBytes(18, 5, true, false, commands));
	}

	static byte[] animationBytes(int w, int h, boolean centred, boolean loop, int[][][] commands) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int count = commands.length;
		out.writeByte(0);
		out.writeByte(count);
		out.writeByte(loop ? 1 : 0);
		out.writeByte(0);
		out.writeByte(centred ? -w / 2 : 0);
		out.writeByte(centred ? -h / 2 : 0);
		out.writeByte(w);
		out.writeByte(h);
		out.writeByte(0);
		for (int f = 0; f < count; f++)
			out.writeByte(255);
		for (int f = 0; f < count; f++)
			out.writeByte(250);
		out.writeByte(0);
		for (int f = 0; f < count; f++)
		{
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(0);
			out.writeShort(commands[f].length);
			for (int[] c : commands[f])
			{
				out.writeByte(1);
				out.writeByte(c[0]);
				out.writeByte(c[1]);
				out.writeByte(0);
				out.writeInt(c[2]);
				out.writeByte(0);
			}
		}
		return bytes.toByteArray();
	}

	/* indexed pixels of one colour: 2 bytes width, 8 more header bytes, a byte a pixel */
	static int pixelId(int w, int h, int colour) throws IOException
	{
		String key = w + "x" + h + "c" + colour;
		Integer id = pixels.get(key);
		if (id == null)
		{
			id = PIXEL_BANK + pixels.size();
			pixels.put(key, id);
			byte[] data = new byte[10 + w * h];
			data[0] = (byte) (w >> 8);
			data[1] = (byte) w;
			for (int i = 10; i < data.length; i++)
				data[i] = (byte) colour;
			write(id, data);
		}
		return id;
	}

	static void png(int id, int w, int h, int colour) throws IOException
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, w, h);
		ImageIO.write(image, "png", new File(folder, String.valueOf(id)));
	}

	/* a short tone, 8 kHz 8-bit mono */
	static void wav(int id, int frequency, double seconds) throws IOException
	{
		int samples = (int) (8000 * seconds);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++)
			out.writeByte(128 + (int) (20 * Math.sin(2 * Math.PI * frequency * i / 8000)));
		write(id, bytes.toByteArray());
	}

	static byte[] ints(int value)
	{
		return bytes(value >> 24, value >> 16, value >> 8, value);
	}

	static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	static void write(int id, byte[] data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(new File(folder, String.valueOf(id))))
		{
			out.write(data);
		}
	}
}
