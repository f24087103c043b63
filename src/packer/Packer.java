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

	public static void main(String[] args) throws Exception {
		if (args.length != 2) throw new IllegalArgumentException("usage: Packer <resDir> <outDir>");
		File resDir = new File(args[0]), outDir = new File(args[1]);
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
		for (char c = 33; c < 127; c++) chars.add(c);
		for (String[] list : new String[][] { texts, items, quests })
			for (String s : list)
				for (char c : s.toCharArray())
					if (c > 126 && c != '\u00ac') chars.add(c); // U+00AC becomes a line break in the game
		put(entries, "fontMenu.ssf", font(chars, 0xFFF2C8, 9, 8));
		put(entries, "fontGame.ssf", font(chars, 0xFFFFFF, 7, 5));

		images(entries);
		put(entries, "furby.lqa", petSprite(16, 20, 0xE39A3B, 0xF8D9A0, false));
		put(entries, "bebe.lqa", petSprite(16, 16, 0xF2B6C8, 0xFCE6EC, true));
		put(entries, "items.lqa", itemsSprite());
		put(entries, "polvo.lqa", dustSprite());
		put(entries, "tune.mid", tune());

		write(entries, outDir);
		System.out.println("Packer: " + entries.size() + " entries -> " + outDir);
	}

	// ---------------------------------------------------------------- index and archives

	static void put(Map<String, byte[]> entries, String name, byte[] data) {
		if (entries.containsKey(name)) throw new IllegalStateException("duplicate entry " + name);
		entries.put(name, data);
	}

	/**
	 * Writes res0 (ResourceIndex format) and the archives. Sprite and font readers read their PNG
	 * to the end of the stream, so each .lqa/.ssf gets an archive of its own; the rest share res1.
	 */
	static void write(Map<String, byte[]> entries, File outDir) throws IOException {
		if (entries.size() > 255) throw new IllegalStateException("too many entries: " + entries.size());
		outDir.mkdirs();
		for (File f : Objects.requireNonNull(outDir.listFiles()))
			if (f.getName().matches("res[0-9]+")) f.delete();
		ByteArrayOutputStream shared = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
		List<byte[]> archives = new ArrayList<>(Arrays.asList(null, null));
		DataOutputStream out = new DataOutputStream(index);
		out.writeShort(0);
		out.writeByte(entries.size());
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			String name = e.getKey();
			byte[] data = e.getValue();
			if (!name.matches("[\\x21-\\x7e]{1,255}")) throw new IllegalStateException("bad entry name '" + name + "'");
			if (data == null || data.length > 0xFFFF) throw new IllegalStateException(name + ": missing or longer than 65535 bytes");
			int archive = 1, offset = shared.size();
			if (name.endsWith(".lqa") || name.endsWith(".ssf")) {
				archive = archives.size();
				offset = 0;
				archives.add(data);
			} else {
				shared.write(data);
			}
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
		if (list.size() != count) throw new IOException(f + ": " + list.size() + " lines, expected " + count);
		String[] out = new String[count];
		for (int i = 0; i < count; i++) {
			String s = list.get(i);
			if (i == 0 && s.startsWith("\ufeff")) s = s.substring(1);
			if (s.chars().anyMatch(ch -> ch < 32)) throw new IOException(f + " line " + (i + 1) + ": control character");
			out[i] = s;
		}
		return out;
	}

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
				boolean ok = kind == 1 ? code >= 0 && code <= 11 && count == 0  // talk to NPC code
						: kind == 2 ? code >= 0 && code <= 11 && count >= 1 && count <= 255 // group-0 items
						: kind == 3 && code >= 0 && code <= 7 && count >= 1 && count <= 255; // group-1 items
				if (!ok) throw new IOException(where + "bad step '" + step + "'");
				talk |= kind == 1;
				out.writeShort((kind << 14) | (code << 8) | count);
			}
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
		if (chars.size() > 255) throw new IllegalStateException("too many font characters: " + chars.size());
		Font f = dejaVu(Font.PLAIN, size);
		int n = chars.size(), base = 20, i = 0;
		int[][] m = new int[n][]; // sx, sy, w, h, ox, oy
		boolean[][][] ink = new boolean[n][][];
		BufferedImage tmp = new BufferedImage(40, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = tmp.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(f);
		for (char ch : chars) {
			if (f.canDisplayUpTo(String.valueOf(ch)) != -1) throw new IllegalStateException("font cannot draw U+" + Integer.toHexString(ch));
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, 40, 32);
			g.setComposite(AlphaComposite.SrcOver);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(ch), 10, base);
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
			m[i++] = new int[] { 0, 0, x1 - x0 + 1, y1 - y0 + 1, 0, base - y0 };
		}
		int space = g.getFontMetrics().charWidth(' ');
		g.dispose();

		// Pack the cells in rows 128 px wide with a 1 px gap.
		int pageW = 128, x = 0, y = 0, rowH = 0;
		for (int[] e : m) {
			if (x + e[2] > pageW) { x = 0; y += rowH + 1; rowH = 0; }
			e[0] = x; e[1] = y;
			x += e[2] + 1;
			rowH = Math.max(rowH, e[3]);
		}
		int pageH = y + rowH;
		if (pageH > 255) throw new IllegalStateException("font page too tall");
		byte[] r = { (byte) (rgb >> 16), 0 }, gr = { (byte) (rgb >> 8), 0 }, bl = { (byte) rgb, 0 };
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
		for (int v : new int[] { glyphHeight, CHAR_SPACING, LINE_GAP, space, n }) out.writeByte(v);
		i = 0;
		for (char ch : chars) { // TreeSet: ascending codes, as BitmapFont's binary search needs
			out.writeChar(ch);
			out.writeByte(1);
			out.writeByte(i++);
		}
		byte[] data = png(page);
		if (!hasChunk(data, "PLTE")) throw new IllegalStateException("font PNG has no PLTE chunk");
		out.write(data);
		return b.toByteArray();
	}

	static boolean hasChunk(byte[] png, String type) {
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
				check(Math.max(Math.abs(p[1]), Math.abs(p[2])), 0, Short.MAX_VALUE, "piece offset");
				out.writeByte(p[0]);
				out.writeShort(p[1]);
				out.writeShort(p[2]);
			}
		}
		check(seqs.length, 0, 255, "sequence count");
		out.writeByte(seqs.length);
		for (int[][] s : seqs) {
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
		int cw = cells.get(0).getWidth(), ch = cells.get(0).getHeight();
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
		int[][][] frames = new int[count + extra][][];
		for (int i = 0; i < count; i++) frames[i] = new int[][] { { i, dx, dy } };
		return frames;
	}

	// ---------------------------------------------------------------- drawing helpers

	static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

	static Graphics2D gfx(BufferedImage im) {
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		return g;
	}

	/** Colour from 0xRRGGBB (opaque) or 0xAARRGGBB when the top byte is set. */
	static Color c(int rgb) { return (rgb >>> 24) == 0 ? new Color(rgb) : new Color(rgb, true); }
	static void rect(Graphics2D g, int rgb, int x, int y, int w, int h) { g.setColor(c(rgb)); g.fillRect(x, y, w, h); }
	static void round(Graphics2D g, int rgb, int x, int y, int w, int h, int arc) { g.setColor(c(rgb)); g.fillRoundRect(x, y, w, h, arc, arc); }
	static void oval(Graphics2D g, int rgb, int x, int y, int w, int h) { g.setColor(c(rgb)); g.fillOval(x, y, w, h); }
	static void line(Graphics2D g, int rgb, int x1, int y1, int x2, int y2) { g.setColor(c(rgb)); g.drawLine(x1, y1, x2, y2); }

	/** Filled oval with a 1 px outline. */
	static void ball(Graphics2D g, int rgb, int line, int x, int y, int w, int h) {
		oval(g, rgb, x, y, w, h);
		g.setColor(c(line));
		g.drawOval(x, y, w - 1, h - 1);
	}

	static void poly(Graphics2D g, int rgb, int... xy) { polyOut(g, rgb, rgb, xy); }

	/** Filled polygon with an outline of another colour; xy holds x,y pairs. */
	static void polyOut(Graphics2D g, int rgb, int line, int... xy) {
		int n = xy.length / 2;
		int[] xs = new int[n], ys = new int[n];
		for (int i = 0; i < n; i++) { xs[i] = xy[2 * i]; ys[i] = xy[2 * i + 1]; }
		g.setColor(c(rgb));
		g.fillPolygon(xs, ys, n);
		g.setColor(c(line));
		g.drawPolygon(xs, ys, n);
	}

	/** Open polyline; xy holds x,y pairs. */
	static void path(Graphics2D g, int rgb, int... xy) {
		for (int i = 2; i < xy.length; i += 2) line(g, rgb, xy[i - 2], xy[i - 1], xy[i], xy[i + 1]);
	}

	/** Antialiased label centred on cx with its baseline at y (for opaque pictures). */
	static void label(Graphics2D g, int rgb, String s, int cx, int y, int size, boolean bold) {
		Graphics2D t = (Graphics2D) g.create();
		t.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		t.setFont(dejaVu(bold ? Font.BOLD : Font.PLAIN, size));
		t.setColor(c(rgb));
		t.drawString(s, cx - t.getFontMetrics().stringWidth(s) / 2, y);
		t.dispose();
	}

	static BufferedImage flip(BufferedImage src) {
		int w = src.getWidth(), h = src.getHeight();
		BufferedImage out = img(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) out.setRGB(w - 1 - x, y, src.getRGB(x, y));
		return out;
	}

	static void star(Graphics2D g, int rgb, int line, double cx, double cy, double r) {
		int[] xs = new int[10], ys = new int[10];
		for (int i = 0; i < 10; i++) {
			double a = -Math.PI / 2 + i * Math.PI / 5, rr = i % 2 == 0 ? r : r * 0.45;
			xs[i] = (int) Math.round(cx + rr * Math.cos(a));
			ys[i] = (int) Math.round(cy + rr * Math.sin(a));
		}
		if (rgb != 0) {
			g.setColor(c(rgb));
			g.fillPolygon(xs, ys, 10);
		}
		g.setColor(c(line));
		g.drawPolygon(xs, ys, 10);
	}

	static void cloud(Graphics2D g, int rgb, int x, int y, int w) {
		oval(g, rgb, x, y + w / 6, w / 2, w / 4);
		oval(g, rgb, x + w / 4, y, w / 2, w / 3);
		oval(g, rgb, x + w / 2, y + w / 8, w / 2, w / 4);
	}

	/** Small floating island: grass ellipse over a sand rim and a rocky underside. */
	static void isle(Graphics2D g, int x, int y, int w, int h) {
		poly(g, 0x7A5A3A, x + 2, y + h / 2, x + w - 3, y + h / 2, x + w / 2, y + h + h / 2);
		oval(g, 0xE8D38A, x, y, w, h);
		oval(g, 0x5FA83A, x + 1, y, w - 2, h - 2);
	}

	static void palm(Graphics2D g, int x, int y) {
		line(g, 0x7A4A20, x, y, x + 2, y - 14);
		line(g, 0x7A4A20, x + 1, y, x + 3, y - 14);
		poly(g, 0x2F7A2A, x + 2, y - 15, x - 7, y - 11, x - 3, y - 16);
		poly(g, 0x2F7A2A, x + 2, y - 15, x + 11, y - 11, x + 7, y - 17);
		poly(g, 0x3C9A34, x + 2, y - 15, x - 2, y - 21, x + 7, y - 19);
	}

	// ---------------------------------------------------------------- pictures

	static void images(Map<String, byte[]> e) throws IOException {
		BufferedImage im;
		Graphics2D g;

		im = img(96, 48); g = gfx(im); // first logo, on a white screen
		rect(g, 0xFFFFFF, 0, 0, 96, 48); ball(g, 0xF2A93B, 0xB0701A, 8, 10, 26, 26); oval(g, 0x5FA83A, 14, 22, 14, 9);
		label(g, 0x333333, "STUDIO", 62, 28, 12, true); label(g, 0x888888, "placeholder", 62, 40, 8, false);
		put(e, "lq.png", png(im));

		im = img(96, 48); g = gfx(im); // second logo, on a black screen
		rect(g, 0x000000, 0, 0, 96, 48); g.setColor(Color.WHITE); g.drawRoundRect(4, 8, 87, 31, 10, 10);
		label(g, 0xFFFFFF, "PUBLISHER", 48, 29, 11, true);
		put(e, "logohasbro.png", png(im));

		im = img(128, 160); g = gfx(im); // cover: island in the sea, title, prompt
		rect(g, 0x8CCBF0, 0, 0, 128, 100); oval(g, 0xFFE066, 98, 44, 20, 20);
		cloud(g, 0xFFFFFF, 8, 44, 36); cloud(g, 0xFFFFFF, 60, 58, 28);
		rect(g, 0x2F7FC0, 0, 100, 128, 60);
		for (int i = 0; i < 6; i++) line(g, 0x6FB0E0, 10 + i * 19, 118 + (i % 3) * 12, 18 + i * 19, 118 + (i % 3) * 12);
		oval(g, 0xE8D38A, 14, 88, 100, 30); oval(g, 0x5FA83A, 22, 84, 84, 22); palm(g, 46, 92); palm(g, 80, 94);
		label(g, 0x1E3A5A, "ISLANDS", 65, 31, 18, true); label(g, 0xFFFFFF, "ISLANDS", 64, 30, 18, true);
		label(g, 0xFFFFFF, "press a key", 64, 148, 9, false);
		put(e, "cover.png", png(im));

		im = img(128, 80); g = gfx(im); // ending: sunset
		rect(g, 0xF6A55A, 0, 0, 128, 30); rect(g, 0xF07E5A, 0, 30, 128, 20); oval(g, 0xFFE07A, 50, 30, 28, 28);
		rect(g, 0x4A5A9A, 0, 50, 128, 30); line(g, 0xF6C07A, 44, 56, 84, 56); line(g, 0xF6C07A, 52, 62, 76, 62);
		oval(g, 0x2E3A2A, 4, 44, 44, 14); palm(g, 20, 48);
		star(g, 0xFFF2A0, 0xFFF2A0, 104, 14, 5); star(g, 0xFFF2A0, 0xFFF2A0, 18, 10, 3);
		put(e, "ending.png", png(im));

		im = img(128, 72); g = gfx(im); // sky page: clouds and small islands on a clear background
		cloud(g, 0xC0FFFFFF, 4, 4, 30); cloud(g, 0xC0FFFFFF, 94, 44, 30); cloud(g, 0xA0FFFFFF, 40, 58, 24);
		isle(g, 44, 28, 40, 14); palm(g, 62, 34); isle(g, 8, 40, 18, 7); isle(g, 104, 18, 16, 6);
		put(e, "island.png", png(im));

		im = img(200, 40); g = gfx(im); // page buttons: 10 columns, normal row then highlighted row
		for (int row = 0; row < 2; row++)
			for (int col = 0; col < 10; col++) {
				ball(g, row == 0 ? 0x5D6938 : 0xF2C94C, row == 0 ? 0xC8D48A : 0xFFFFFF, col * 20 + 1, row * 20 + 1, 18, 18);
				buttonIcon(g, col, col * 20 + 5, row * 20 + 5, row == 0 ? 0xFFF4D6 : 0x3A2A10);
			}
		put(e, "ibuttons.png", png(im));

		im = img(128, 24); g = gfx(im); // bottom strip: coin beside the number, three bar slots at x 49
		rect(g, 0x29301D, 0, 0, 128, 24); line(g, 0x95A65D, 0, 0, 127, 0); line(g, 0x5D6938, 0, 1, 127, 1);
		ball(g, 0xF2C94C, 0x8A6A10, 28, 9, 9, 9); line(g, 0x8A6A10, 32, 11, 32, 15);
		int[] dots = { 0xFFD02D, 0xFA7B0F, 0xBBDCFF };
		for (int i = 0; i < 3; i++) { oval(g, dots[i], 42, 8 + i * 6, 5, 5); rect(g, 0x151A0E, 48, 8 + i * 6, 14, 5); }
		put(e, "idown.png", png(im));

		im = img(16, 8); g = gfx(im); // stars: empty, filled
		star(g, 0, 0x9A9A7A, 3.5, 4, 4); star(g, 0xFFD02D, 0x7E6816, 11.5, 4, 4);
		put(e, "points.png", png(im));

		im = img(24, 8); g = gfx(im); // bar icons: food (apple), energy (bolt), fun (ball)
		ball(g, 0xE03A2A, 0x7A1A10, 0, 1, 8, 7); line(g, 0x3C9A34, 4, 0, 5, 0);
		poly(g, 0xFFD02D, 13, 0, 10, 4, 12, 4, 11, 7, 14, 3, 12, 3, 14, 0);
		ball(g, 0x6FB0F0, 0x1E4A7A, 16, 0, 8, 8); line(g, 0xFFFFFF, 18, 4, 21, 4); line(g, 0xFFFFFF, 20, 2, 20, 5);
		put(e, "iconBars.png", png(im));

		im = img(8, 12); g = gfx(im); // feather shown above the hero
		ball(g, 0xFFFFFF, 0x8A8A8A, 1, 0, 6, 9); line(g, 0x8A6A40, 4, 2, 2, 11);
		put(e, "feather.png", png(im));

		im = img(14, 25); g = gfx(im); // arrows: left (0,0), right (7,0), up (0,11), down (0,18)
		polyOut(g, 0xFFE070, 0x5A4010, 0, 5, 6, 0, 6, 10); polyOut(g, 0xFFE070, 0x5A4010, 13, 5, 7, 0, 7, 10);
		polyOut(g, 0xFFE070, 0x5A4010, 5, 11, 0, 17, 10, 17); polyOut(g, 0xFFE070, 0x5A4010, 5, 24, 0, 18, 10, 18);
		put(e, "arrows.png", png(im));

		im = img(32, 32); g = gfx(im); // nine-slice dialog frame (14 px border, 4x4 centre)
		round(g, 0x1E2414, 0, 0, 32, 32, 12); round(g, 0xE8DDB0, 1, 1, 30, 30, 10); round(g, 0x2E3A22, 4, 4, 24, 24, 6);
		put(e, "popup.png", png(im));

		im = img(32, 32); g = gfx(im); // sign board on a post
		rect(g, 0x6A4420, 14, 16, 4, 16); round(g, 0x4A2C10, 1, 2, 30, 18, 4); round(g, 0xB07A3A, 2, 3, 28, 16, 4);
		line(g, 0x8A5A28, 4, 8, 27, 8); line(g, 0x8A5A28, 4, 13, 27, 13);
		put(e, "sign.png", png(im));

		im = img(4, 4); // hatch over a disabled button: every other pixel half-dark
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++) im.setRGB(x, y, (x + y) % 2 == 0 ? 0xA0303030 : 0);
		put(e, "trame.png", png(im));

		im = img(100, 28); g = gfx(im); // menu title banner
		poly(g, 0x6A3E18, 0, 8, 12, 8, 12, 26, 0, 26, 5, 17); poly(g, 0x6A3E18, 99, 8, 87, 8, 87, 26, 99, 26, 94, 17);
		round(g, 0x4A2C10, 8, 2, 84, 22, 6); round(g, 0xA8702E, 9, 3, 82, 20, 6);
		label(g, 0x4A2C10, "ISLANDS", 51, 19, 13, true); label(g, 0xFFF2C8, "ISLANDS", 50, 18, 13, true);
		put(e, "menuTitle.png", png(im));

		im = img(64, 40); g = gfx(im); // far trees (tiled, opaque sky)
		rect(g, 0x9CD0E8, 0, 0, 64, 40);
		for (int x = -8; x < 72; x += 14) oval(g, 0x6E9E48, x, 16 + (x & 4), 18, 30);
		rect(g, 0x6E9E48, 0, 32, 64, 8);
		put(e, "menuTreeSmall.png", png(im));

		im = img(128, 48); g = gfx(im); // near trees (tiled, clear top), wrapped so tiles join
		int[] tx = { 6, 40, 70, 104 }, ty = { 4, 12, 2, 10 };
		for (int k = 0; k < 4; k++)
			for (int s = -128; s <= 128; s += 128) {
				rect(g, 0x4A2C10, tx[k] + s + 9, ty[k] + 20, 5, 28);
				ball(g, 0x2E5A1E, 0x1A3A10, tx[k] + s - 2, ty[k], 26, 26);
				oval(g, 0x3E7A2A, tx[k] + s + 3, ty[k] + 4, 10, 8);
			}
		rect(g, 0x29301D, 0, 38, 128, 10);
		put(e, "menuTreeBig.png", png(im));

		im = img(128, 12); g = gfx(im); // grass edge between the trees and the menu list
		rect(g, 0x29301D, 0, 6, 128, 6);
		for (int x = 0; x < 128; x += 3) line(g, (x / 3) % 2 == 0 ? 0x5FA83A : 0x3E7A2A, x, 7, x + 1, 4 - (x * 7) % 5);
		put(e, "menuGrass.png", png(im));

		im = img(32, 8); g = gfx(im); // soft key icons: yes, no, back, menu
		path(g, 0x7CE05A, 0, 4, 2, 7, 7, 1); path(g, 0x7CE05A, 0, 3, 2, 6, 6, 1);
		line(g, 0xF05A4A, 9, 1, 14, 6); line(g, 0xF05A4A, 14, 1, 9, 6); line(g, 0xF05A4A, 9, 2, 13, 6); line(g, 0xF05A4A, 13, 1, 9, 5);
		poly(g, 0xFFFFFF, 16, 3, 19, 0, 19, 6); rect(g, 0xFFFFFF, 19, 2, 4, 3);
		for (int i = 0; i < 3; i++) rect(g, 0xFFFFFF, 25, 1 + i * 3, 7, 1);
		put(e, "iconsMenu.png", png(im));

		for (int p = 1; p <= 5; p++) put(e, "p" + p + ".png", png(preview(p)));
	}

	/** Icons of the page ring buttons in a 10x10 box: 0 stats .. 5 menu, then shop, sell, words, spare. */
	static void buttonIcon(Graphics2D g, int col, int x, int y, int rgb) {
		g.setColor(c(rgb));
		switch (col) {
		case 0: g.fillRect(x + 1, y + 6, 2, 4); g.fillRect(x + 4, y + 3, 2, 7); g.fillRect(x + 7, y, 2, 10); break; // bars
		case 1: g.fillRoundRect(x, y + 3, 10, 7, 3, 3); g.drawArc(x + 2, y, 5, 6, 0, 180); break; // bag
		case 2: star(g, rgb, rgb, x + 5, y + 5, 5); break;
		case 3: g.fillRect(x + 4, y, 3, 7); g.fillRect(x + 4, y + 8, 3, 2); break; // "!"
		case 4: g.fillRect(x, y + 1, 8, 3); g.drawLine(x + 4, y + 4, x + 8, y + 9); g.drawLine(x + 5, y + 4, x + 9, y + 9); break; // hammer
		case 5: g.fillRect(x, y + 1, 10, 2); g.fillRect(x, y + 4, 10, 2); g.fillRect(x, y + 7, 10, 2); break; // menu
		case 6: g.drawOval(x, y, 9, 9); g.drawLine(x + 5, y + 2, x + 5, y + 7); break; // coin
		case 7: g.drawRect(x, y + 4, 7, 5); g.drawLine(x + 4, y + 6, x + 9, y + 1); g.fillRect(x + 6, y, 4, 2); break; // out of a box
		case 8: g.drawRect(x, y + 1, 4, 8); g.drawRect(x + 5, y + 1, 4, 8); break; // book
		default: g.fillOval(x + 3, y + 3, 4, 4);
		}
	}

	/** Loading previews p1..p5 (96x64): beach, forest, sky, night, sunset. */
	static BufferedImage preview(int p) {
		BufferedImage im = img(96, 64);
		Graphics2D g = gfx(im);
		rect(g, new int[] { 0x8CCBF0, 0xA8D8A0, 0x6FA8E8, 0x1A2244, 0xF6A55A }[p - 1], 0, 0, 96, 64);
		switch (p) {
		case 1:
			oval(g, 0xFFE066, 70, 6, 16, 16); rect(g, 0x2F7FC0, 0, 40, 96, 24); oval(g, 0xE8D38A, -10, 44, 70, 30); palm(g, 22, 50);
			break;
		case 2:
			for (int x = -6; x < 96; x += 16) { rect(g, 0x4A2C10, x + 7, 40, 4, 24); ball(g, 0x2E5A1E, 0x1A3A10, x, 14 + (x & 8), 18, 30); }
			rect(g, 0x5FA83A, 0, 56, 96, 8);
			break;
		case 3:
			cloud(g, 0xFFFFFF, 6, 8, 30); cloud(g, 0xFFFFFF, 60, 40, 26); isle(g, 30, 28, 36, 12); isle(g, 72, 14, 16, 6);
			break;
		case 4:
			oval(g, 0xF6F0C0, 66, 8, 14, 14); oval(g, 0x1A2244, 70, 6, 12, 12);
			for (int i = 0; i < 12; i++) rect(g, 0xFFFFFF, (i * 37) % 92 + 2, (i * 23) % 36 + 2, 1, 1);
			rect(g, 0x0E1430, 0, 48, 96, 16); oval(g, 0x1E2A1A, 20, 42, 56, 14);
			break;
		default:
			oval(g, 0xFFE07A, 34, 26, 28, 28); rect(g, 0x4A5A9A, 0, 40, 96, 24); line(g, 0xF6C07A, 30, 46, 66, 46); oval(g, 0x2E3A2A, 60, 36, 40, 12);
		}
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, 95, 63);
		return im;
	}

	// ---------------------------------------------------------------- sprites

	/**
	 * One pet pose in a w x h cell (drawn with its feet at the bottom centre). view: 0 front,
	 * 1 turned right (facing down-right), 2 back turned right (facing up-right); left views are
	 * mirrored copies. step: 0 standing, 1/2 one foot lifted. face: 0 open eyes, 1 blink,
	 * 2 happy, 3 asleep with a "z" at height z.
	 */
	static BufferedImage pet(int w, int h, int body, int belly, int view, int step, int face, int z) {
		BufferedImage im = img(w, h);
		Graphics2D g = gfx(im);
		int dark = 0x3A2414, top = h >= 20 ? 5 : 4, bh = h - top - 2, b = step != 0 ? 1 : 0;
		int es = view == 0 ? 0 : 1, sh = view == 1 ? 1 : 0;
		oval(g, 0xF0A020, 3, h - 3 - (step == 1 ? 1 : 0), 5, 3); // feet
		oval(g, 0xF0A020, w - 8, h - 3 - (step == 2 ? 1 : 0), 5, 3);
		poly(g, body, 2 + es, top + 2 - b, 3 + es, 2 - b, 7 + es, top + 1 - b); // ears
		poly(g, body, w - 4 + es, top + 2 - b, w - 5 + es, 2 - b, w - 9 + es, top + 1 - b);
		line(g, dark, 3 + es, 2 - b, 2 + es, top + 2 - b);
		line(g, dark, w - 5 + es, 2 - b, w - 4 + es, top + 2 - b);
		ball(g, body, dark, 1, top - b, w - 2, bh);
		if (view == 2) { // back: tail tuft low on the left, a stripe on the back
			ball(g, belly, dark, 1, top + bh - 6 - b, 4, 4);
			line(g, dark, w / 2 + 1, top + 2 - b, w / 2 + 2, top + 5 - b);
			g.dispose();
			return im;
		}
		oval(g, belly, 4 + sh, top + bh / 2 - b, w - 8, bh / 2 - 1);
		int ey = top + 2 - b, ex = 3 + sh;
		if (face == 0) {
			ball(g, 0xFFFFFF, dark, ex, ey, 5, 5);
			ball(g, 0xFFFFFF, dark, ex + 5, ey, 5, 5);
			rect(g, 0x101010, ex + 2 + sh, ey + 2, 2, 2);
			rect(g, 0x101010, ex + 7 + sh, ey + 2, 2, 2);
		} else if (face == 2) {
			path(g, dark, ex, ey + 3, ex + 2, ey + 1, ex + 4, ey + 3);
			path(g, dark, ex + 5, ey + 3, ex + 7, ey + 1, ex + 9, ey + 3);
		} else {
			line(g, dark, ex + 1, ey + 3, ex + 3, ey + 3);
			line(g, dark, ex + 6, ey + 3, ex + 8, ey + 3);
		}
		int by = h >= 20 ? ey + 6 : ey + 5;
		poly(g, 0xF0A020, ex + 3, by, ex + 6, by, ex + 4 + sh, by + 2); // beak
		if (face == 3) path(g, 0x2040A0, w - 4, z, w - 1, z, w - 4, z + 3, w - 1, z + 3);
		g.dispose();
		return im;
	}

	/** Egg cell for the hatching loop: 0 whole, 1 cracked, 2 the pet sitting in the lower shell. */
	static BufferedImage egg(int w, int h, int kind, BufferedImage pet) {
		BufferedImage im = img(w, h);
		Graphics2D g = gfx(im);
		if (kind < 2) {
			ball(g, 0xF6EBD0, 0x8A7A5A, 3, 2, 10, h - 2);
			oval(g, 0x9AD0F0, 5, 6, 3, 2);
			oval(g, 0x9AD0F0, 9, 10, 2, 2);
			if (kind == 1) path(g, 0x5A4A2A, 4, h - 7, 6, h - 9, 8, h - 7, 10, h - 9, 12, h - 7);
		} else {
			g.drawImage(pet, 0, -2, null);
			polyOut(g, 0xF6EBD0, 0x8A7A5A, 3, h - 6, 5, h - 8, 7, h - 6, 9, h - 8, 11, h - 6, 13, h - 8, 12, h, 4, h);
		}
		g.dispose();
		return im;
	}

	/**
	 * Hero (newborn == false) or newborn pet, anchored at the feet centre. Sequences: 0 idle,
	 * 1..4 walk facing 0..3 (stand, step, stand, step at 150 ms), 5 happy, 6 sleep for the hero
	 * or the hatching loop for the newborn.
	 */
	static byte[] petSprite(int w, int h, int body, int belly, boolean newborn) throws IOException {
		List<BufferedImage> cells = new ArrayList<>();
		cells.add(pet(w, h, body, belly, 0, 0, 0, 0)); // 0 idle
		cells.add(pet(w, h, body, belly, 0, 0, 1, 0)); // 1 blink
		for (int s = 0; s < 3; s++) cells.add(pet(w, h, body, belly, 1, s, 0, 0)); // 2..4 facing 3 (down-right)
		for (int s = 0; s < 3; s++) cells.add(flip(cells.get(2 + s))); // 5..7 facing 2 (down-left)
		for (int s = 0; s < 3; s++) cells.add(pet(w, h, body, belly, 2, s, 0, 0)); // 8..10 facing 0 (up-right)
		for (int s = 0; s < 3; s++) cells.add(flip(cells.get(8 + s))); // 11..13 facing 1 (up-left)
		cells.add(pet(w, h, body, belly, 0, 0, 2, 0)); // 14 happy
		if (newborn) {
			cells.add(egg(w, h, 0, null)); // 15
			cells.add(egg(w, h, 1, null)); // 16
			cells.add(egg(w, h, 2, cells.get(0))); // 17
		} else {
			cells.add(pet(w, h, body, belly, 0, 0, 3, 4)); // 15 asleep
			cells.add(pet(w, h, body, belly, 0, 0, 3, 1)); // 16 asleep, z higher
		}
		int[][] clips = new int[cells.size()][];
		BufferedImage sheet = grid(cells, 9, clips);
		int dx = -w / 2, dy = -h, jump = cells.size(), wobble = jump + 1;
		int[][][] frames = oneEach(cells.size(), dx, dy, newborn ? 2 : 1);
		frames[jump] = new int[][] { { 14, dx, dy - 3 } }; // happy, in the air
		if (newborn) frames[wobble] = new int[][] { { 15, dx + 1, dy } }; // egg rocking
		int[][][] seqs = new int[7][][];
		seqs[0] = new int[][] { { 0, 1800 }, { 1, 150 } };
		int[] stand = { 8, 11, 5, 2 }; // first cell of facing 0..3
		for (int f = 0; f < 4; f++)
			seqs[1 + f] = new int[][] { { stand[f], 150 }, { stand[f] + 1, 150 }, { stand[f], 150 }, { stand[f] + 2, 150 } };
		seqs[5] = new int[][] { { 14, 200 }, { jump, 200 } };
		seqs[6] = newborn
				? new int[][] { { 15, 300 }, { wobble, 200 }, { 15, 200 }, { 16, 400 }, { 17, 400 }, { jump, 250 }, { 14, 250 }, { jump, 250 }, { 14, 400 } }
				: new int[][] { { 15, 600 }, { 16, 600 } };
		return sprite(clips, frames, seqs, sheet);
	}

	/** 20 item icons (14x14), sequence i = icon i, anchored at the icon centre. */
	static byte[] itemsSprite() throws IOException {
		List<BufferedImage> cells = new ArrayList<>();
		int[][][] seqs = new int[20][][];
		for (int id = 0; id < 20; id++) {
			BufferedImage im = img(14, 14);
			Graphics2D g = gfx(im);
			itemIcon(g, id);
			g.dispose();
			cells.add(im);
			seqs[id] = new int[][] { { id, 1000 } };
		}
		int[][] clips = new int[20][];
		BufferedImage sheet = grid(cells, 10, clips);
		return sprite(clips, oneEach(20, -7, -7, 0), seqs, sheet);
	}

	/** Icons 0..11: group 0 items (things found); 12..19: group 1 items (things made). */
	static void itemIcon(Graphics2D g, int id) {
		int dk = 0x302010;
		switch (id) {
		case 0: // berry
			ball(g, 0x8A2A8A, dk, 2, 6, 6, 6); ball(g, 0xA03AA0, dk, 7, 6, 6, 6); ball(g, 0x8A2A8A, dk, 4, 2, 6, 6);
			line(g, 0x3C9A34, 7, 0, 7, 2); break;
		case 1: // apple
			ball(g, 0xE03A2A, 0x7A1A10, 1, 3, 12, 11); line(g, 0x6A4420, 7, 0, 7, 4);
			oval(g, 0x3C9A34, 8, 1, 5, 3); rect(g, 0xFFB0A0, 4, 6, 2, 2); break;
		case 2: // nut
			ball(g, 0xB07A3A, dk, 3, 5, 8, 9); round(g, 0x6A4420, 2, 2, 10, 5, 4); line(g, 0x6A4420, 7, 0, 7, 2); break;
		case 3: // mushroom
			rect(g, 0xF6EBD0, 5, 7, 4, 7); ball(g, 0xD02A2A, dk, 1, 1, 12, 8);
			rect(g, 0xFFFFFF, 4, 3, 2, 2); rect(g, 0xFFFFFF, 8, 4, 2, 2); break;
		case 4: // leaf
			poly(g, 0x4CB03A, 1, 12, 3, 4, 10, 1, 12, 2, 11, 8, 4, 12); line(g, 0x2A6A20, 1, 13, 10, 3); break;
		case 5: // flower
			for (int k = 0; k < 5; k++)
				oval(g, 0xF07AB0, 5 + (int) Math.round(4 * Math.cos(k * Math.PI * 0.4)), 5 + (int) Math.round(4 * Math.sin(k * Math.PI * 0.4)), 5, 5);
			oval(g, 0xFFD02D, 5, 5, 4, 4); break;
		case 6: // shell
			poly(g, 0xF6B8A0, 1, 6, 7, 1, 13, 6, 10, 12, 4, 12);
			line(g, 0xB0705A, 7, 2, 7, 11); line(g, 0xB0705A, 7, 2, 4, 11); line(g, 0xB0705A, 7, 2, 10, 11); break;
		case 7: // pebble
			ball(g, 0x9A9A9A, 0x505050, 1, 4, 12, 8); rect(g, 0xD0D0D0, 4, 6, 3, 1); break;
		case 8: // twig
			line(g, 0x7A4A20, 1, 12, 12, 1); line(g, 0x7A4A20, 2, 12, 13, 1); line(g, 0x7A4A20, 6, 7, 3, 2);
			oval(g, 0x4CB03A, 2, 1, 3, 3); break;
		case 9: // feather
			poly(g, 0xF0F0F0, 2, 12, 5, 5, 11, 0, 12, 3, 7, 9); line(g, 0x8A8A8A, 1, 13, 11, 1); break;
		case 10: // honey jar
			ball(g, 0xF0A020, 0x8A5A10, 2, 4, 10, 10); rect(g, 0xB07A3A, 3, 1, 8, 3); rect(g, 0xFFE07A, 4, 7, 2, 3); break;
		case 11: // seed
			ball(g, 0xD8C08A, 0x6A5A30, 4, 2, 6, 10); line(g, 0x6A5A30, 7, 4, 7, 9); break;
		case 12: // fruit salad: bowl with fruit
			oval(g, 0xE03A2A, 2, 3, 5, 5); oval(g, 0x8A2A8A, 6, 2, 4, 4); oval(g, 0xFFD02D, 8, 4, 5, 4);
			g.setColor(c(0x6FB0F0)); g.fillArc(0, 0, 14, 13, 180, 180); g.setColor(c(0x1E4A7A)); g.drawArc(0, 0, 13, 12, 180, 180); break;
		case 13: // shell necklace
			g.setColor(c(0x8A6A40)); g.drawArc(1, -5, 12, 14, 180, 180);
			poly(g, 0xF6B8A0, 5, 9, 7, 7, 9, 9, 8, 12, 6, 12); oval(g, 0xF6B8A0, 1, 5, 3, 3); oval(g, 0xF6B8A0, 10, 5, 3, 3); break;
		case 14: // flower crown
			g.setColor(c(0x3C9A34)); g.drawOval(1, 4, 11, 7);
			oval(g, 0xF07AB0, 0, 5, 4, 4); oval(g, 0xFFD02D, 5, 2, 4, 4); oval(g, 0xF07AB0, 10, 5, 4, 4); oval(g, 0xFFFFFF, 5, 9, 4, 4); break;
		case 15: // honey pie
			g.setColor(c(0xC08040)); g.fillArc(0, 0, 14, 14, 20, 300); g.setColor(c(0x6A4420)); g.drawArc(0, 0, 13, 13, 20, 300);
			oval(g, 0xF0A020, 3, 3, 7, 7); break;
		case 16: // leaf hat
			poly(g, 0x4CB03A, 1, 10, 4, 4, 7, 2, 10, 4, 13, 10); rect(g, 0x2A6A20, 0, 10, 14, 2); line(g, 0xA0E080, 7, 3, 7, 9); break;
		case 17: // pebble bracelet
			for (int k = 0; k < 8; k++)
				ball(g, 0x9A9A9A, 0x505050, 5 + (int) Math.round(5 * Math.cos(k * Math.PI / 4)), 5 + (int) Math.round(5 * Math.sin(k * Math.PI / 4)), 4, 4);
			break;
		case 18: // broom
			line(g, 0x7A4A20, 2, 1, 8, 8); line(g, 0x7A4A20, 3, 1, 9, 8); poly(g, 0xE8C050, 8, 7, 11, 6, 13, 13, 6, 13); break;
		default: // kite
			poly(g, 0xE03A2A, 7, 0, 12, 5, 7, 10, 2, 5); line(g, 0xFFFFFF, 7, 0, 7, 10); line(g, 0xFFFFFF, 2, 5, 12, 5);
			line(g, 0x302010, 7, 10, 5, 13); rect(g, 0xFFD02D, 4, 12, 2, 2);
		}
	}

	/** Dust puffs for resting: one sequence of 4 frames (24x12), anchored at the bottom centre. */
	static byte[] dustSprite() throws IOException {
		List<BufferedImage> cells = new ArrayList<>();
		int[][] seq = new int[4][];
		for (int f = 0; f < 4; f++) {
			BufferedImage im = img(24, 12);
			Graphics2D g = gfx(im);
			int r = 3 + f, col = ((0xE0 - f * 0x30) << 24) | 0xD8CCB0; // growing, fading
			oval(g, col, 12 - r - 4 - f * 2, 12 - 2 * r, 2 * r, 2 * r);
			oval(g, col, 12 + 4 + f * 2 - r, 12 - 2 * r, 2 * r, 2 * r);
			oval(g, col, 12 - r, 10 - 2 * r - f, 2 * r, 2 * r);
			g.dispose();
			cells.add(im);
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
				int len = Integer.parseInt(p[1]) * q / 2;
				if (!p[0].equals("r")) {
					int note = 12 * (p[0].charAt(1) - '0' + 1) + new int[] { 9, 11, 0, 2, 4, 5, 7 }[p[0].charAt(0) - 'A'];
					ev.add(new int[] { t, 1, 0x90 | ch, note, ch == 0 ? 96 : 80 });
					ev.add(new int[] { t + len - 4, 0, 0x80 | ch, note, 0 });
				}
				t += len;
			}
			end = Math.max(end, t);
		}
		ev.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);

		ByteArrayOutputStream trk = new ByteArrayOutputStream();
		int tempo = 60000000 / 140;
		trk.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo });
		trk.write(new byte[] { 0, (byte) 0xC0, 11, 0, (byte) 0xC1, 33 }); // programs: vibraphone, finger bass
		int last = 0;
		for (int[] e : ev) {
			vlq(trk, e[0] - last);
			last = e[0];
			trk.write(new byte[] { (byte) e[2], (byte) e[3], (byte) e[4] });
		}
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
		int buf = v & 0x7F;
		while ((v >>= 7) > 0) buf = (buf << 8) | 0x80 | (v & 0x7F);
		while (true) {
			o.write(buf & 0xFF);
			if ((buf & 0x80) == 0) break;
			buf >>= 8;
		}
	}
}
