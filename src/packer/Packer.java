import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build tool: turns the plain sources in src/res into the game's resource index (res0) and
 * archives (res1, res2, ...). Usage: java Packer <src/res> <class folder>.
 * The world (maps, tile and object sheets) comes from World.add; everything else is made here.
 */
public class Packer {

	/**
	 * Order matters: the world entries go in first, and the fonts are built only after the text
	 * files are read, because the glyph set comes from the characters those texts use.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) throw new IllegalArgumentException("usage: Packer <resDir> <outDir>");
		File resDir = new File(args[0]), outDir = new File(args[1]);
		// Insertion order is kept, and it fixes the record order in res0, the byte order inside
		// res1 and the archive numbers of the sprites and fonts.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		World.add(entries, resDir);

		// Texts first: the fonts cover every character they use.
		String[] texts = lines(resDir, "texts.txt", 416), items = lines(resDir, "items.txt", 40);
		String[] quests = lines(resDir, "quests.txt", 196), q = lines(resDir, "q.txt", 49);
		put(entries, "texts.dat", utf(texts));
		put(entries, "items.dat", utf(items));
		put(entries, "quests.dat", utf(quests));
		put(entries, "q.qst", questTable(q));

		TreeSet<Character> chars = new TreeSet<>();
		// Printable ASCII 33..126 is always included. Space is left out because it has no ink, and
		// its width is written separately as the space advance.
		for (char c = 33; c < 127; c++) chars.add(c);
		for (String[] list : new String[][] { texts, items, quests })
			for (String s : list)
				for (char c : s.toCharArray())
					if (c > 126 && c != '\u00ac') chars.add(c); // U+00AC becomes a line break in the game
		// The two fonts share one character set, so any index into it means the same glyph in
		// both.
		put(entries, "fontMenu.ssf", font(chars, 0xFFF2C8, 9, 8));
		put(entries, "fontGame.ssf", font(chars, 0xFFFFFF, 7, 5));

		images(entries);
		put(entries, "furby.lqa", petSprite(16, 20, 0xE39A3B, false));
		put(entries, "bebe.lqa", petSprite(16, 16, 0xF2B6C8, true));
		put(entries, "items.lqa", itemsSprite());
		put(entries, "polvo.lqa", dustSprite());
		put(entries, "tune.mid", tune());

		write(entries, outDir);
		System.out.println("Packer: " + entries.size() + " entries -> " + outDir);
	}

	// ---------------------------------------------------------------- index and archives

	static void put(Map<String, byte[]> entries, String name, byte[] data) {
		// Every entry name must be unique, because res0 looks entries up by name.
		if (entries.containsKey(name)) throw new IllegalStateException("duplicate entry " + name);
		entries.put(name, data);
	}

	/**
	 * Writes res0 (ResourceIndex format) and the archives. Sprite and font readers read their PNG
	 * to the end of the stream, so each .lqa/.ssf gets an archive of its own; the rest share res1.
	 */
	static void write(Map<String, byte[]> entries, File outDir) throws IOException {
		// The entry count is written as a single unsigned byte.
		if (entries.size() > 255) throw new IllegalStateException("too many entries: " + entries.size());
		outDir.mkdirs();
		// Stale resN files are removed so that a smaller build leaves no old archives behind.
		// listFiles gives null when outDir is not a directory, and requireNonNull then throws.
		for (File f : Objects.requireNonNull(outDir.listFiles()))
			if (f.getName().matches("res[0-9]+")) f.delete();
		ByteArrayOutputStream shared = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
		// Slots 0 and 1 are reserved for the index and the shared archive. They are filled after
		// the loop, once both are complete.
		List<byte[]> archives = new ArrayList<>(Arrays.asList(null, null));
		DataOutputStream out = new DataOutputStream(index);
		// Two zero bytes come before the entry count.
		out.writeShort(0);
		out.writeByte(entries.size());
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			String name = e.getKey();
			byte[] data = e.getValue();
			// Names must be 1..255 printable ASCII characters, because the length goes in one byte
			// and writeBytes keeps only the low byte of each char.
			if (!name.matches("[\\x21-\\x7e]{1,255}")) throw new IllegalStateException("bad entry name '" + name + "'");
			// The size is written as an unsigned short.
			if (data == null || data.length > 0xFFFF) throw new IllegalStateException(name + ": missing or longer than 65535 bytes");
			// A shared entry starts where res1 ends at this point. An entry with an archive of its
			// own starts at offset 0.
			int archive = 1, offset = shared.size();
			if (name.endsWith(".lqa") || name.endsWith(".ssf")) {
				archive = archives.size();
				offset = 0;
				archives.add(data);
			} else {
				shared.write(data);
			}
			// The archive number is capped at 127 so its byte stays non-negative when read as
			// signed.
			if (archive > 127) throw new IllegalStateException("too many archives");
			out.writeByte(name.length());
			out.writeBytes(name);
			out.writeByte(archive);
			out.writeShort(data.length);
			out.writeInt(offset);
		}
		archives.set(0, index.toByteArray());
		archives.set(1, shared.toByteArray());
		for (int i = 0; i < archives.size(); i++)
			Files.write(new File(outDir, "res" + i).toPath(), archives.get(i));
	}

	// ---------------------------------------------------------------- texts and quests

	/** Reads a UTF-8 text file that must have exactly `count` lines (no tabs or other control chars). */
	static String[] lines(File resDir, String name, int count) throws IOException {
		File f = new File(resDir, name);
		if (!f.isFile()) throw new IOException("missing " + f);
		List<String> list = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		// Each file must have exactly this many lines, so that line i always means id i.
		if (list.size() != count) throw new IOException(f + ": " + list.size() + " lines, expected " + count);
		String[] out = new String[count];
		for (int i = 0; i < count; i++) {
			String s = list.get(i);
			// A UTF-8 byte order mark can only appear at the start of the file, so it is stripped
			// from the first line only.
			if (i == 0 && s.startsWith("\ufeff")) s = s.substring(1);
			// Every code below 32 is rejected, and that includes tab.
			if (s.chars().anyMatch(ch -> ch < 32)) throw new IOException(f + " line " + (i + 1) + ": control character");
			out[i] = s;
		}
		return out;
	}

	/**
	 * writeUTF writes a 2-byte length and then modified UTF-8. It throws if one string encodes to
	 * more than 65535 bytes.
	 */
	static byte[] utf(String[] strings) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		for (String s : strings) out.writeUTF(s);
		return b.toByteArray();
	}

	/**
	 * q.txt line i: steps "kind,code,count" separated by spaces. Writes QuestTable's format:
	 * ubyte quests, then per quest short i, ubyte steps, steps x short (kind<<14 | code<<8 | count).
	 */
	static byte[] questTable(String[] lines) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// The quest count is written in one byte, so at most 255 lines.
		out.writeByte(lines.length);
		for (int i = 0; i < lines.length; i++) {
			String where = "q.txt line " + (i + 1) + ": ", line = lines[i].trim();
			String[] steps = line.isEmpty() ? new String[0] : line.split("\\s+");
			if (steps.length == 0 || steps.length > 255) throw new IOException(where + "no steps or too many");
			out.writeShort(i);
			out.writeByte(steps.length);
			boolean talk = false;
			for (String step : steps) {
				String[] p = step.split(",");
				if (p.length != 3) throw new IOException(where + "bad step '" + step + "'");
				int kind = Integer.parseInt(p[0]), code = Integer.parseInt(p[1]), count = Integer.parseInt(p[2]);
				// The ranges keep each field inside its bits: code 0..11 fits the 6 bits from bit
				// 8, and count 0..255 fits the low 8 bits.
				boolean ok = kind == 1 ? code >= 0 && code <= 11 && count == 0  // talk to NPC code
						: kind == 2 ? code >= 0 && code <= 11 && count >= 1 && count <= 255 // group-0 items
						: kind == 3 && code >= 0 && code <= 7 && count >= 1 && count <= 255; // group-1 items
				if (!ok) throw new IOException(where + "bad step '" + step + "'");
				talk |= kind == 1;
				// Example: kind 2, code 5, count 3 gives 0x8000 | 0x0500 | 3 = 0x8503. Kind 3 sets
				// both top bits.
				out.writeShort((kind << 14) | (code << 8) | count);
			}
			// Every quest needs at least one talk step.
			if (!talk) throw new IOException(where + "no talk step (kind 1), the quest could not end");
		}
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- fonts

	static final int LINE_GAP = 2, CHAR_SPACING = 1;

	static Font dejaVu(int style, int size) {
		Font f = new Font("DejaVu Sans", style, size);
		if (!f.getFamily().equals("DejaVu Sans")) throw new IllegalStateException("font DejaVu Sans not found (install fonts-dejavu-core)");
		return f;
	}

	/**
	 * BitmapFont file. Glyphs are rendered without antialiasing and cut to their ink, so the pen
	 * starts at the ink's left edge (ox 0) and oy is the ink's height above the baseline. The PNG
	 * is palette-indexed: entry 0 = glyph colour (the game patches it), entry 1 = transparent.
	 */
	static byte[] font(TreeSet<Character> chars, int rgb, int size, int glyphHeight) throws IOException {
		// Glyph indices and the glyph count are written as single bytes.
		if (chars.size() > 255) throw new IllegalStateException("too many font characters: " + chars.size());
		Font f = dejaVu(Font.PLAIN, size);
		// base is the baseline y in the 40x32 scratch image. It leaves room above it for ascenders
		// and below it for descenders.
		int n = chars.size(), base = 20, i = 0;
		int[][] m = new int[n][]; // sx, sy, w, h, ox, oy
		boolean[][][] ink = new boolean[n][][];
		BufferedImage tmp = new BufferedImage(40, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = tmp.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(f);
		for (char ch : chars) {
			// canDisplayUpTo returns -1 only when the font can draw the whole string.
			if (f.canDisplayUpTo(String.valueOf(ch)) != -1) throw new IllegalStateException("font cannot draw U+" + Integer.toHexString(ch));
			// The scratch image is cleared to fully transparent before each glyph, so no ink is
			// left over from the one before.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, 40, 32);
			g.setComposite(AlphaComposite.SrcOver);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(ch), 10, base);
			// 99 is larger than any scratch coordinate, so the first inked pixel always replaces
			// these values.
			int x0 = 99, y0 = 99, x1 = -1, y1 = -1;
			for (int y = 0; y < 32; y++)
				for (int x = 0; x < 40; x++)
					if ((tmp.getRGB(x, y) >>> 24) >= 128) {
						x0 = Math.min(x0, x); x1 = Math.max(x1, x);
						y0 = Math.min(y0, y); y1 = Math.max(y1, y);
					}
			if (x1 < 0) throw new IllegalStateException("empty glyph U+" + Integer.toHexString(ch));
			ink[i] = new boolean[y1 - y0 + 1][x1 - x0 + 1];
			for (int y = y0; y <= y1; y++)
				for (int x = x0; x <= x1; x++)
					ink[i][y - y0][x - x0] = (tmp.getRGB(x, y) >>> 24) >= 128;
			// oy is the height of the ink top above the baseline. For example, ink starting at y0
			// = 13 gives oy = 20 - 13 = 7.
			m[i++] = new int[] { 0, 0, x1 - x0 + 1, y1 - y0 + 1, 0, base - y0 };
		}
		// The space advance comes from the font metrics, because space has no glyph cell.
		int space = g.getFontMetrics().charWidth(' ');
		g.dispose();

		// Pack the cells in rows 128 px wide with a 1 px gap.
		int pageW = 128, x = 0, y = 0, rowH = 0;
		for (int[] e : m) {
			// A cell that would cross the 128 px edge starts a new row, below the tallest cell of
			// the current row.
			if (x + e[2] > pageW) { x = 0; y += rowH + 1; rowH = 0; }
			e[0] = x; e[1] = y;
			x += e[2] + 1;
			rowH = Math.max(rowH, e[3]);
		}
		int pageH = y + rowH;
		// Every cell coordinate is written as one byte, so the page may be no taller than 255.
		if (pageH > 255) throw new IllegalStateException("font page too tall");
		byte[] r = { (byte) (rgb >> 16), 0 }, gr = { (byte) (rgb >> 8), 0 }, bl = { (byte) rgb, 0 };
		// Palette entry 0 is the opaque glyph colour and entry 1 has alpha 0.
		IndexColorModel icm = new IndexColorModel(8, 2, r, gr, bl, new byte[] { (byte) 255, 0 });
		BufferedImage page = new BufferedImage(pageW, pageH, BufferedImage.TYPE_BYTE_INDEXED, icm);
		WritableRaster ras = page.getRaster();
		Arrays.fill(((DataBufferByte) ras.getDataBuffer()).getData(), (byte) 1); // all transparent
		for (i = 0; i < n; i++)
			for (int gy = 0; gy < m[i][3]; gy++)
				for (int gx = 0; gx < m[i][2]; gx++)
					if (ink[i][gy][gx]) ras.setSample(m[i][0] + gx, m[i][1] + gy, 0, 0);

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(1); // version
		out.writeByte(n);
		for (int[] e : m)
			for (int v : e) out.writeByte(v);
		// The header after the cells: glyph height, character spacing, line gap, space advance and
		// glyph count.
		for (int v : new int[] { glyphHeight, CHAR_SPACING, LINE_GAP, space, n }) out.writeByte(v);
		i = 0;
		for (char ch : chars) { // TreeSet: ascending codes, as BitmapFont's binary search needs
			out.writeChar(ch);
			out.writeByte(1);
			out.writeByte(i++);
		}
		byte[] data = png(page);
		// The PLTE chunk must be there, because the game patches palette entry 0 to recolour the
		// font.
		if (!hasChunk(data, "PLTE")) throw new IllegalStateException("font PNG has no PLTE chunk");
		out.write(data);
		return b.toByteArray();
	}

	static boolean hasChunk(byte[] png, String type) {
		// The 8-byte PNG signature is skipped. Each chunk is a 4-byte length, a 4-byte type, the
		// data and a 4-byte CRC, which is 12 + len bytes in all.
		for (int p = 8; p + 8 <= png.length; ) {
			int len = ((png[p] & 255) << 24) | ((png[p + 1] & 255) << 16) | ((png[p + 2] & 255) << 8) | (png[p + 3] & 255);
			if (new String(png, p + 4, 4, StandardCharsets.US_ASCII).equals(type)) return true;
			p += 12 + len;
		}
		return false;
	}

	// ---------------------------------------------------------------- PNG and sprite helpers (World uses them)

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (!ImageIO.write(img, "png", b)) throw new IOException("no PNG writer");
		return b.toByteArray();
	}

	/**
	 * Sprite file: clips {x,y,w,h}, frames of pieces {clip,dx,dy}, sequences of {frame,ms},
	 * then the sheet PNG (read to end of stream, so the entry needs its own archive).
	 */
	static byte[] sprite(int[][] clips, int[][][] frames, int[][][] seqs, BufferedImage sheet) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		check(clips.length, 0, 255, "clip count");
		out.writeByte(clips.length);
		for (int[] c : clips) {
			// Each clip must lie wholly inside the sheet, and every clip value must fit in a byte.
			if (c.length != 4 || c[0] + c[2] > sheet.getWidth() || c[1] + c[3] > sheet.getHeight())
				throw new IllegalArgumentException("sprite: clip outside the sheet");
			for (int v : c) {
				check(v, 0, 255, "clip value");
				out.writeByte(v);
			}
		}
		check(frames.length, 0, 255, "frame count");
		out.writeByte(frames.length);
		for (int[][] f : frames) {
			check(f.length, 0, 255, "piece count");
			out.writeByte(f.length);
			for (int[] p : f) {
				check(p[0], 0, clips.length - 1, "piece clip");
				// Piece offsets are written as signed shorts.
				check(Math.max(Math.abs(p[1]), Math.abs(p[2])), 0, Short.MAX_VALUE, "piece offset");
				out.writeByte(p[0]);
				out.writeShort(p[1]);
				out.writeShort(p[2]);
			}
		}
		check(seqs.length, 0, 255, "sequence count");
		out.writeByte(seqs.length);
		for (int[][] s : seqs) {
			// A sequence needs at least one frame.
			check(s.length, 1, 255, "sequence length");
			out.writeByte(s.length);
			int total = 0;
			for (int[] e : s) {
				check(e[0], 0, frames.length - 1, "sequence frame");
				check(e[1], 1, Short.MAX_VALUE, "frame time");
				total += e[1];
				out.writeByte(e[0]);
				out.writeShort(e[1]);
			}
			check(total, 1, Short.MAX_VALUE, "sequence time"); // Sprite sums the times in a short
		}
		out.write(png(sheet));
		return b.toByteArray();
	}

	static void check(int v, int min, int max, String what) {
		if (v < min || v > max) throw new IllegalArgumentException("sprite: " + what + " " + v + " not in " + min + ".." + max);
	}

	/** Lays equal cells out in a grid; returns the sheet and fills clips with their rectangles. */
	static BufferedImage grid(List<BufferedImage> cells, int cols, int[][] clips) {
		// Every cell takes the size of the first one. An empty list throws.
		int cw = cells.get(0).getWidth(), ch = cells.get(0).getHeight();
		// The row count is rounded up: 17 cells in 9 columns make 2 rows.
		BufferedImage sheet = img(cw * cols, ch * ((cells.size() + cols - 1) / cols));
		Graphics2D g = sheet.createGraphics();
		for (int i = 0; i < cells.size(); i++) {
			clips[i] = new int[] { (i % cols) * cw, (i / cols) * ch, cw, ch };
			g.drawImage(cells.get(i), clips[i][0], clips[i][1], null);
		}
		g.dispose();
		return sheet;
	}

	/** One frame of one piece per cell, all with the same anchor offset. */
	static int[][][] oneEach(int count, int dx, int dy, int extra) {
		// The last `extra` frames stay null, and the caller must fill them before calling
		// sprite().
		int[][][] frames = new int[count + extra][][];
		for (int i = 0; i < count; i++) frames[i] = new int[][] { { i, dx, dy } };
		return frames;
	}

	// ---------------------------------------------------------------- drawing helpers

	static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

	/** A w x h picture of one flat colour. */
	static BufferedImage block(int w, int h, int rgb) { return rect(img(w, h), rgb, 0, 0, w, h); }

	/** Fills a rectangle with 0xRRGGBB (opaque) or 0xAARRGGBB when the top byte is set; returns the picture. */
	static BufferedImage rect(BufferedImage im, int rgb, int x, int y, int w, int h) {
		Graphics2D g = im.createGraphics();
		// A top byte of 0 counts as opaque, so a fully transparent colour cannot be given here.
		g.setColor((rgb >>> 24) == 0 ? new Color(rgb) : new Color(rgb, true));
		g.fillRect(x, y, w, h);
		g.dispose();
		return im;
	}

	/** A row of 8x8 cells, one flat colour each. */
	static BufferedImage strip(int... rgb) {
		BufferedImage im = img(8 * rgb.length, 8);
		for (int i = 0; i < rgb.length; i++) rect(im, rgb[i], 8 * i, 0, 8, 8);
		return im;
	}

	// ---------------------------------------------------------------- pictures

	/** Flat placeholders in the sizes, cells and transparency the drawing code expects. */
	static void images(Map<String, byte[]> e) throws IOException {
		put(e, "lq.png", png(block(96, 48, 0xF2A93B))); // first logo, on a white screen
		put(e, "logohasbro.png", png(block(96, 48, 0x5FA83A))); // second logo, on a black screen
		put(e, "cover.png", png(block(128, 160, 0x8CCBF0)));
		put(e, "ending.png", png(block(128, 80, 0xF6A55A)));
		put(e, "island.png", png(block(128, 72, 0x805FA83A))); // sky page, over the sky colour
		// page buttons: 10 columns of 20x20, normal row then highlighted row
		put(e, "ibuttons.png", png(rect(block(200, 40, 0x5D6938), 0xF2C94C, 0, 20, 200, 20)));
		put(e, "idown.png", png(block(128, 24, 0x29301D))); // bottom strip under the coins and the three bars
		put(e, "points.png", png(strip(0x9A9A7A, 0xFFD02D))); // stars: empty, filled
		put(e, "iconBars.png", png(strip(0xFFD02D, 0xFA7B0F, 0xBBDCFF))); // bar icons: food, energy, fun
		put(e, "feather.png", png(block(8, 12, 0xFFFFFF))); // shown above the hero
		BufferedImage im = rect(img(14, 25), 0xFFE070, 0, 0, 14, 11); // arrow cells: left (0,0) and right (7,0), 7x11 ...
		put(e, "arrows.png", png(rect(im, 0xFFE070, 0, 11, 11, 14))); // ... up (0,11) and down (0,18), 11x7; the rest clear
		put(e, "popup.png", png(block(32, 32, 0x2E3A22))); // nine-slice dialog frame (14 px border, 4x4 centre)
		put(e, "sign.png", png(block(32, 32, 0xB07A3A)));
		put(e, "trame.png", png(block(4, 4, 0x80303030))); // half-dark, over a disabled button
		put(e, "menuTitle.png", png(block(100, 28, 0xA8702E)));
		put(e, "menuTreeSmall.png", png(block(64, 40, 0x6E9E48))); // far trees (tiled)
		put(e, "menuTreeBig.png", png(rect(img(128, 48), 0x2E5A1E, 0, 24, 128, 24))); // near trees (tiled, clear top)
		put(e, "menuGrass.png", png(block(128, 12, 0x5FA83A))); // between the trees and the menu list
		put(e, "iconsMenu.png", png(strip(0x7CE05A, 0xF05A4A, 0xFFFFFF, 0xC0C0C0))); // soft key icons: yes, no, back, menu
		for (int p = 1; p <= 5; p++) // loading previews
			put(e, "p" + p + ".png", png(block(96, 64, new int[] { 0x8CCBF0, 0xA8D8A0, 0x6FA8E8, 0x1A2244, 0xF6A55A }[p - 1])));
	}

	// ---------------------------------------------------------------- sprites

	/**
	 * Hero (newborn == false) or newborn pet: flat w x h cells in one colour, the newborn's egg
	 * cells in the egg colour, anchored at the feet centre. Cells: 0 idle, 1 blink, 2..4 facing 3,
	 * 5..7 facing 2, 8..10 facing 0, 11..13 facing 1 (stand, step, step), 14 happy, then 15..16
	 * asleep (hero) or 15..17 the egg (newborn). Sequences: 0 idle, 1..4 walk facing 0..3 (stand,
	 * step, stand, step at 150 ms), 5 happy, 6 sleep for the hero or the hatching loop for the newborn.
	 */
	static byte[] petSprite(int w, int h, int body, boolean newborn) throws IOException {
		List<BufferedImage> cells = new ArrayList<>();
		// The newborn has 18 cells, three of them egg cells (15..17). The hero has 17.
		for (int i = 0; i < (newborn ? 18 : 17); i++) cells.add(block(w, h, newborn && i >= 15 ? 0xF6EBD0 : body));
		int[][] clips = new int[cells.size()][];
		BufferedImage sheet = grid(cells, 9, clips);
		// The anchor sits at the feet centre: a 16x20 hero gives dx -8 and dy -20. The extra
		// frames come right after the per-cell frames: jump is 17 for the hero and 18 for the
		// newborn, and wobble is 19.
		int dx = -w / 2, dy = -h, jump = cells.size(), wobble = jump + 1;
		int[][][] frames = oneEach(cells.size(), dx, dy, newborn ? 2 : 1);
		// The happy cell is lifted 3 px.
		frames[jump] = new int[][] { { 14, dx, dy - 3 } }; // happy, in the air
		if (newborn) frames[wobble] = new int[][] { { 15, dx + 1, dy } }; // egg rocking
		int[][][] seqs = new int[7][][];
		seqs[0] = new int[][] { { 0, 1800 }, { 1, 150 } };
		int[] stand = { 8, 11, 5, 2 }; // first cell of facing 0..3
		for (int f = 0; f < 4; f++)
			seqs[1 + f] = new int[][] { { stand[f], 150 }, { stand[f] + 1, 150 }, { stand[f], 150 }, { stand[f] + 2, 150 } };
		// Happy alternates between standing and lifted.
		seqs[5] = new int[][] { { 14, 200 }, { jump, 200 } };
		seqs[6] = newborn
				? new int[][] { { 15, 300 }, { wobble, 200 }, { 15, 200 }, { 16, 400 }, { 17, 400 }, { jump, 250 }, { 14, 250 }, { jump, 250 }, { 14, 400 } }
				: new int[][] { { 15, 600 }, { 16, 600 } };
		return sprite(clips, frames, seqs, sheet);
	}

	/** 20 item icons (14x14), one flat colour each (0..11 things found, 12..19 things made); sequence i = icon i, anchored at the icon centre. */
	static byte[] itemsSprite() throws IOException {
		int[] rgb = { 0x8A2A8A, 0xE03A2A, 0xB07A3A, 0xF07AB0, 0x4CB03A, 0xFFD02D, 0xF6B8A0, 0x9A9A9A, 0x7A4A20, 0xF0F0F0,
				0xF0A020, 0xD8C08A, 0x6FB0F0, 0x20A0A0, 0xC040F0, 0xF07050, 0x2A6A20, 0x505050, 0xA0E0A0, 0x1E4A7A };
		List<BufferedImage> cells = new ArrayList<>();
		int[][][] seqs = new int[20][][];
		for (int id = 0; id < 20; id++) {
			cells.add(block(14, 14, rgb[id]));
			seqs[id] = new int[][] { { id, 1000 } };
		}
		int[][] clips = new int[20][];
		BufferedImage sheet = grid(cells, 10, clips);
		return sprite(clips, oneEach(20, -7, -7, 0), seqs, sheet);
	}

	/** Dust for resting: one sequence of 4 flat frames (24x12), anchored at the bottom centre. */
	static byte[] dustSprite() throws IOException {
		List<BufferedImage> cells = new ArrayList<>();
		int[][] seq = new int[4][];
		for (int f = 0; f < 4; f++) {
			cells.add(block(24, 12, 0xA0D8CCB0));
			seq[f] = new int[] { f, 120 };
		}
		int[][] clips = new int[4][];
		BufferedImage sheet = grid(cells, 4, clips);
		return sprite(clips, oneEach(4, -12, -12, 0), new int[][][] { seq }, sheet);
	}

	// ---------------------------------------------------------------- tune

	/**
	 * A short cheerful loop (8 bars) as a type-0 MIDI file: vibraphone melody over a finger
	 * bass. Notes are "name octave:eighths"; "r" is a rest.
	 */
	static byte[] tune() throws IOException {
		String melody = "C5:2 E5:2 G5:2 E5:2 F5:2 A5:2 C6:2 A5:2 G5:1 A5:1 G5:1 E5:1 C5:2 E5:2 D5:2 B4:2 D5:2 G5:2 "
				+ "A4:2 C5:2 E5:2 C5:2 F5:2 E5:2 D5:2 C5:2 D5:4 G5:2 F5:2 E5:4 C5:4";
		String bass = "C3:4 G2:4 F2:4 C3:4 C3:4 E3:4 G2:4 D3:4 A2:4 E3:4 F2:4 C3:4 G2:4 B2:4 C3:4 r:4";
		int q = 96, end = 0;
		List<int[]> ev = new ArrayList<>(); // {tick, order (note-offs first), status, data1, data2}
		for (int ch = 0; ch < 2; ch++) {
			int t = 0;
			for (String tok : (ch == 0 ? melody : bass).split(" ")) {
				String[] p = tok.split(":");
				// Lengths are in eighths and q is ticks per quarter, so 2 eighths make 96 ticks.
				int len = Integer.parseInt(p[1]) * q / 2;
				if (!p[0].equals("r")) {
					// MIDI note = 12 * (octave + 1) + semitone. For example, C5 is 72 and A4 is
					// 69.
					int note = 12 * (p[0].charAt(1) - '0' + 1) + new int[] { 9, 11, 0, 2, 4, 5, 7 }[p[0].charAt(0) - 'A'];
					ev.add(new int[] { t, 1, 0x90 | ch, note, ch == 0 ? 96 : 80 });
					// Each note ends 4 ticks early, so repeated notes are heard separately.
					ev.add(new int[] { t + len - 4, 0, 0x80 | ch, note, 0 });
				}
				t += len;
			}
			end = Math.max(end, t);
		}
		// Events are sorted by tick, and at the same tick note-offs (order 0) come before
		// note-ons. A note that ends as the same pitch starts again is then not cut off.
		ev.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);

		ByteArrayOutputStream trk = new ByteArrayOutputStream();
		// Microseconds per quarter note at 140 bpm: 428571.
		int tempo = 60000000 / 140;
		// Delta 0, then the set-tempo meta event with its 3-byte value.
		trk.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo });
		trk.write(new byte[] { 0, (byte) 0xC0, 11, 0, (byte) 0xC1, 33 }); // programs: vibraphone, finger bass
		int last = 0;
		for (int[] e : ev) {
			vlq(trk, e[0] - last);
			last = e[0];
			// Every event carries its full status byte; running status is not used.
			trk.write(new byte[] { (byte) e[2], (byte) e[3], (byte) e[4] });
		}
		// The final delta runs to the end of the longer part, so the loop keeps its whole length,
		// including the closing bass rest.
		vlq(trk, end - last);
		trk.write(new byte[] { (byte) 0xFF, 0x2F, 0 }); // end of track

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeBytes("MThd");
		out.writeInt(6);
		for (int v : new int[] { 0, 1, q }) out.writeShort(v); // type 0, one track, ticks per quarter note
		out.writeBytes("MTrk");
		out.writeInt(trk.size());
		trk.writeTo(out);
		return b.toByteArray();
	}

	/** MIDI variable-length quantity. */
	static void vlq(ByteArrayOutputStream o, int v) {
		// Seven bits go into each byte, lowest group first, with 0x80 set on every byte except the
		// last. The groups are written highest first. For example, 200 becomes 0x81 0x48, and 0
		// becomes the single byte 0.
		int buf = v & 0x7F;
		while ((v >>= 7) > 0) buf = (buf << 8) | 0x80 | (v & 0x7F);
		while (true) {
			o.write(buf & 0xFF);
			if ((buf & 0x80) == 0) break;
			buf >>= 8;
		}
	}
}
