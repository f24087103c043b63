import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the island world for TileMap: tile sheets w0..w6.png, object sheets wo0..wo25.png,
 * animated objects wo0..wo2.lqa, the table file w.fbw and the maps file wmaps.
 * Map sources are the text files world/map0.txt .. map7.txt under the resource folder.
 */
class World {
    static final int MAPS = 8, GROUPS = 7, STATIC = 26, ANIMS = 3;

    // Terrain letters per tile group (sheet), in tile index order.
    static final String[] LETTERS = {"gGf", "sS", "rR", "pP", "wW", "ni", "dmv"};
    // Top colour per tile, same order as LETTERS.
    static final int[][] TOP = {
        {0x6CC24A, 0x55AD3E, 0x66BC46}, {0xEAD28E, 0xD9BC70}, {0xB8B8B0, 0x9C9CA4},
        {0xC8A064, 0xB5AA90}, {0xB7844C, 0x946638}, {0xF2F7FB, 0xBFE4F4},
        {0x7A5C3A, 0x4F8A3A, 0x6A5E5A}};
    // Per group: lip under the top edge, left side, right side.
    static final int[][] SIDE = {
        {0x3E8A2E, 0x7A4E26, 0x9A6634}, {0xC9AA5E, 0xA7834A, 0xC49C5C},
        {0x8A8A8C, 0x56565C, 0x74747A}, {0x9A7646, 0x7A5530, 0x956A3E},
        {0x6E4A26, 0x5A3A1E, 0x72492A}, {0xD6E4EE, 0x8FA3B8, 0xA9BCCF},
        {0x4B3A26, 0x3F2E1E, 0x55402A}};

    static final String[] ITEMS = {"berry", "apple", "nut", "mushroom", "leaf", "flower",
        "shell", "pebble", "twig", "feather", "honey", "seed"};

    /** Object kinds: name, type, variant, width, height. Types 26..28 are animated. */
    static final Object[][] KINDS = {
        {"tree", 0, 0, 24, 36}, {"pine", 0, 1, 20, 36}, {"palm", 0, 2, 26, 36},
        {"rock", 0, 3, 18, 12}, {"bush", 0, 4, 20, 14}, {"bigrock", 0, 5, 26, 22},
        {"bed", 1, 0, 28, 18}, {"drum", 1, 1, 18, 20}, {"stall", 1, 2, 28, 30},
        {"books", 1, 3, 18, 22},
        {"berry", 2, 0, 20, 16}, {"apple", 3, 0, 24, 34}, {"nut", 4, 0, 24, 34},
        {"mushroom", 5, 0, 16, 12}, {"leaf", 6, 0, 20, 16}, {"flower", 7, 0, 18, 12},
        {"shell", 8, 0, 16, 10}, {"pebble", 9, 0, 16, 10},
        {"npc0", 10, 0, 16, 24}, {"npc1", 11, 0, 16, 24}, {"npc2", 12, 0, 16, 24},
        {"npc3", 13, 0, 16, 24}, {"npc4", 14, 0, 16, 24}, {"npc5", 15, 0, 16, 24},
        {"npc6", 16, 0, 16, 24}, {"npc7", 17, 0, 16, 24}, {"npc8", 18, 0, 16, 24},
        {"npc9", 19, 0, 16, 24}, {"npc10", 20, 0, 16, 24}, {"npc11", 21, 0, 16, 24},
        {"twig", 22, 0, 20, 12}, {"feather", 23, 0, 18, 12}, {"honey", 24, 0, 16, 20},
        {"seed", 25, 0, 12, 28},
        {"flag", 26, 0, 16, 28}, {"fountain", 27, 0, 24, 24}, {"fire", 28, 0, 16, 18}};

    // NPC body colours and hat styles (0 none, 1 ears, 2 cap, 3 pointed hat, 4 bow, 5 antenna).
    static final int[] NPC_BODY = {0xE0503C, 0xF0A030, 0xF2DA3C, 0x5CC05C, 0x3CB8B0, 0x4C7CE0,
        0x9A5CD8, 0xF08CC0, 0x9C6A3C, 0x9A9AA4, 0xF4F0E6, 0x4A4A56};
    static final int[] NPC_HAT = {1, 2, 3, 4, 5, 0, 2, 1, 3, 5, 4, 3};
    static final int[] NPC_HAT_COL = {0xB03020, 0x3050C0, 0x7A3AB0, 0xE04080, 0x202020, 0,
        0xE0E040, 0xC05090, 0x30A040, 0xE05030, 0x40A0E0, 0xD0A020};

    /** One parsed map. */
    static class MapData {
        String name;
        int w, h;
        short[] cells;
        List<int[]> entries = new ArrayList<>();   // col, row, kind, a, b
        List<int[]> objects = new ArrayList<>();   // type (0x80 set if animated), variant, col, row
    }

    static void add(Map<String, byte[]> out, File resDir) throws Exception {
        MapData[] maps = new MapData[MAPS];
        for (int m = 0; m < MAPS; m++)
            maps[m] = parse(new File(new File(resDir, "world"), "map" + m + ".txt"));

        for (int g = 0; g < GROUPS; g++)
            out.put("w" + g + ".png", Packer.png(tileSheet(g)));
        for (int t = 0; t < STATIC; t++)
            out.put("wo" + t + ".png", Packer.png(objectSheet(t)));
        for (int a = 0; a < ANIMS; a++)
            out.put("wo" + a + ".lqa", animation(STATIC + a));
        out.put("w.fbw", tables(maps));
        out.put("wmaps", mapsFile(maps));
    }

    // ---------------------------------------------------------------- map sources

    static int kindIndex(String name) {
        for (int i = 0; i < KINDS.length; i++)
            if (KINDS[i][0].equals(name))
                return i;
        throw new IllegalArgumentException("unknown object " + name);
    }

    static int itemIndex(String name) {
        for (int i = 0; i < ITEMS.length; i++)
            if (ITEMS[i].equals(name))
                return i;
        throw new IllegalArgumentException("unknown item " + name);
    }

    /**
     * Lines: "size W H"; "| TERRAIN HEIGHTS" per map row ('.' = water in both);
     * "npc N c r"; "gather ITEM COUNT c r"; "rest c r"; "game c r"; "shop c r"; "dict c r";
     * "obj NAME c r". Spots also place their object (bush, bed, drum, stall, book stand) on the
     * spot cell. '#' starts a comment.
     */
    static MapData parse(File f) throws Exception {
        MapData m = new MapData();
        m.name = f.getName();
        int row = 0;
        for (String line : Files.readAllLines(f.toPath())) {
            int hash = line.indexOf('#');
            String[] t = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (t[0].isEmpty())
                continue;
            try {
                row = line(m, t, row);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(m.name + ": " + e.getMessage() + " in: " + line.trim(), e);
            }
        }
        if (m.cells == null || row != m.h)
            throw new IllegalArgumentException(m.name + ": expected " + m.h + " rows, got " + row);
        // Back to front, so objects in front are drawn over those behind.
        m.objects.sort((a, b) -> a[2] + a[3] != b[2] + b[3] ? (a[2] + a[3]) - (b[2] + b[3]) : a[2] - b[2]);
        if (m.objects.size() > 63)
            throw new IllegalArgumentException(m.name + ": more than 63 objects");
        for (int[] ob : m.objects)
            if (!land(m, ob[2], ob[3]))
                throw new IllegalArgumentException(m.name + ": object off the land at " + ob[2] + "," + ob[3]);
        return m;
    }

    /** Reads one source line into the map; returns the next grid row. */
    static int line(MapData m, String[] t, int row) {
        switch (t[0]) {
            case "size":
                m.w = Integer.parseInt(t[1]);
                m.h = Integer.parseInt(t[2]);
                m.cells = new short[m.w * m.h];
                return row;
            case "|":
                if (t.length != 3 || t[1].length() != m.w || t[2].length() != m.w || row >= m.h)
                    throw new IllegalArgumentException("bad grid row");
                for (int c = 0; c < m.w; c++)
                    m.cells[row * m.w + c] = cell(t[1].charAt(c), t[2].charAt(c));
                return row + 1;
            case "npc":
                object(m, "npc" + t[1], t[2], t[3]);
                return row;
            case "obj":
                object(m, t[1], t[2], t[3]);
                return row;
            case "gather":
                spot(m, t[3], t[4], 0, itemIndex(t[1]), Integer.parseInt(t[2]), t[1]);
                return row;
            case "rest":      // bar 1 (energy) +40
                spot(m, t[1], t[2], 1, 1, 40, "bed");
                return row;
            case "game":      // 5 coins a hit
                spot(m, t[1], t[2], 2, 5, 0, "drum");
                return row;
            case "shop":
                spot(m, t[1], t[2], 3, 0, 0, "stall");
                return row;
            case "dict":
                spot(m, t[1], t[2], 4, 0, 0, "books");
                return row;
            default:
                throw new IllegalArgumentException("unknown line");
        }
    }

    /** Cell word: bits 0-4 tile, 5-7 group, 8-10 layer (0), 11-14 height, 15 walkable. */
    static short cell(char terrain, char height) {
        if (terrain == '.' || height == '.') {
            if (terrain != height)
                throw new IllegalArgumentException("water must be '.' in both grids");
            return (short) 0xFFFF;
        }
        for (int g = 0; g < GROUPS; g++) {
            int t = LETTERS[g].indexOf(terrain);
            if (t >= 0) {
                int h = height - '0';
                if (h < 0 || h > 2)
                    throw new IllegalArgumentException("height 0..2 only");
                return (short) (0x8000 | h << 11 | g << 5 | t);
            }
        }
        throw new IllegalArgumentException("unknown terrain " + terrain);
    }

    static void object(MapData m, String name, String c, String r) {
        Object[] k = KINDS[kindIndex(name)];
        int type = (Integer) k[1];
        if (type >= STATIC)
            type |= 0x80;
        m.objects.add(new int[] {type, (Integer) k[2], Integer.parseInt(c), Integer.parseInt(r)});
    }

    static void spot(MapData m, String c, String r, int kind, int a, int b, String objName) {
        m.entries.add(new int[] {Integer.parseInt(c), Integer.parseInt(r), kind, a, b});
        object(m, objName, c, r);
    }

    // ---------------------------------------------------------------- w.fbw and wmaps

    /** Cells that an object at (0,0) of this height draws over when the hero stands there. */
    static int[] behindMask(int height) {
        if (height <= 16)
            return new int[0];
        if (height <= 30)
            return new int[] {-1, 0, 0, -1, -1, -1};
        return new int[] {-1, 0, 0, -1, -1, -1, -2, -1, -1, -2, -2, -2};
    }

    static byte[] tables(MapData[] maps) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        // tile width, height, half width, half height, height step, animation count, configs
        bytes(o, 32, 16, 16, 8, 8, ANIMS, MAPS);
        for (MapData m : maps) {
            int groups = 0, statics = 0, anims = 0;
            for (short s : m.cells)
                if (s != (short) 0xFFFF)
                    groups |= 1 << (s >> 5 & 7);
            for (int[] ob : m.objects) {
                int type = ob[0] & 0x7f;
                if (type >= STATIC)
                    anims |= 1 << (type - STATIC);
                else
                    statics |= 1 << type;
            }
            // bitmasks of the tile sheets, static object sheets and animations this map uses
            o.writeInt(groups);
            o.writeInt(statics);
            o.writeInt(anims);
        }
        // Tile sets: one side (stack) sprite, then the top sprites which all use it.
        o.writeByte(GROUPS);
        for (int g = 0; g < GROUPS; g++) {
            int n = LETTERS[g].length();
            bytes(o, n, 1, 0, 0);                     // counts; side sprite offset (0,0)
            shorts(o, 0, 24, 32, 24);
            for (int t = 0; t < n; t++) {
                bytes(o, 0, 0, 0);                    // side sprite 0, offset (0,0)
                shorts(o, 32 * t, 0, 32, 24);
            }
        }
        // Object types, static and animated: per variant anchor, sheet rect, flags, masks.
        o.writeByte(STATIC + ANIMS);
        for (int type = 0; type < STATIC + ANIMS; type++) {
            List<Object[]> vs = variants(type);
            o.writeByte(vs.size());
            int x = 0;
            for (Object[] k : vs) {
                int w = (Integer) k[3], h = (Integer) k[4];
                // anchor: bottom centre near the cell centre; the rect in the sheet
                shorts(o, 16 - w / 2, 11 - h, type >= STATIC ? 0 : x, 0, w, h);
                o.writeByte(0);   // flag bit 1 clear: the anchor cell blocks the hero
                int[] mask = behindMask(h);
                o.writeByte(mask.length / 2);
                bytes(o, mask);
                o.writeByte(0);   // no secondary (footprint) cells
                x += w;
            }
        }
        o.flush();
        return buf.toByteArray();
    }

    static void bytes(DataOutputStream o, int... v) throws Exception {
        for (int b : v)
            o.writeByte(b);
    }

    static void shorts(DataOutputStream o, int... v) throws Exception {
        for (int b : v)
            o.writeShort(b);
    }

    static List<Object[]> variants(int type) {
        List<Object[]> vs = new ArrayList<>();
        for (Object[] k : KINDS)
            if ((Integer) k[1] == type)
                vs.add(k);
        vs.sort((a, b) -> (Integer) a[2] - (Integer) b[2]);
        return vs;
    }

    static int height(MapData m, int c, int r) {
        return m.cells[r * m.w + c] >> 11 & 0xF;
    }

    static boolean land(MapData m, int c, int r) {
        return c >= 0 && r >= 0 && c < m.w && r < m.h && m.cells[r * m.w + c] != (short) 0xFFFF;
    }

    static byte[] mapsFile(MapData[] maps) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeByte(maps.length);
        for (MapData m : maps) {
            bytes(o, m.w, m.h, m.entries.size());
            for (int[] e : m.entries)
                bytes(o, e);
            for (short s : m.cells)
                o.writeShort(s);
            // Overlay rows: for each land cell, the higher cells in front of it that must be
            // drawn again over a hero or object standing there. Sorted by cell index.
            List<int[]> rows = new ArrayList<>();
            for (int r = 0; r < m.h; r++)
                for (int c = 0; c < m.w; c++) {
                    if (!land(m, c, r))
                        continue;
                    List<Integer> row = new ArrayList<>();
                    row.add(r * m.w + c);
                    int[][] front = {{1, 0}, {0, 1}, {1, 1}};
                    for (int[] d : front)
                        if (land(m, c + d[0], r + d[1]) && height(m, c + d[0], r + d[1]) > height(m, c, r))
                            row.add((r + d[1]) * m.w + c + d[0]);
                    if (row.size() > 1)
                        rows.add(row.stream().mapToInt(Integer::intValue).toArray());
                }
            if (rows.size() > 255)
                throw new IllegalArgumentException(m.name + ": too many overlay rows");
            o.writeByte(rows.size());
            for (int[] row : rows) {
                o.writeByte(row.length);
                shorts(o, row);
            }
            o.writeByte(m.objects.size());
            for (int[] ob : m.objects)
                bytes(o, ob);
        }
        o.flush();
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- tile sheets

    /**
     * Sheet of group g: top sprites 32x24 side by side (diamond plus one level of side), and
     * below them at (0,24) the 32x24 side sprite that raised cells repeat every 8 pixels.
     */
    static BufferedImage tileSheet(int g) {
        String letters = LETTERS[g];
        BufferedImage im = new BufferedImage(32 * letters.length(), 48, BufferedImage.TYPE_INT_ARGB);
        int lip = SIDE[g][0], left = SIDE[g][1], right = SIDE[g][2];
        for (int t = 0; t < letters.length(); t++) {
            int top = TOP[g][t], ox = 32 * t;
            for (int px = 0; px < 32; px++) {
                int d = px < 16 ? px : 31 - px, yt = 7 - d / 2, yb = 8 + d / 2;
                for (int y = yt; y <= yb; y++)
                    put(im, ox + px, y, y == yb ? shade(top, -14) : top);
                for (int y = yb + 1; y <= yb + 8; y++)
                    put(im, ox + px, y, y <= yb + 2 ? lip : px < 16 ? left : right);
            }
            detail(im, ox, letters.charAt(t), top);
        }
        for (int px = 0; px < 32; px++) {
            int d = px < 16 ? px : 31 - px, yt = 7 - d / 2, yb = 8 + d / 2;
            for (int y = yt; y <= yb + 8; y++)
                put(im, px, 24 + y, y == yb + 8 ? shade(left, -30) : px < 16 ? left : right);
        }
        return im;
    }

    static final int[][] DOTS = {{10, 6}, {20, 5}, {15, 9}, {7, 8}, {24, 8}, {16, 3}, {12, 11}, {19, 11}};

    /** Small marks on some top tiles (flowers, planks, cobbles, moss). */
    static void detail(BufferedImage im, int ox, char t, int top) {
        int[] flowers = {0xF4E04A, 0xF070A0, 0xFFFFFF};
        for (int i = 0; i < DOTS.length; i++) {
            int x = ox + DOTS[i][0], y = DOTS[i][1];
            switch (t) {
                case 'f': put(im, x, y, flowers[i % 3]); put(im, x + 1, y, flowers[i % 3]); break;
                case 'G': case 'm': put(im, x, y, shade(top, 22)); break;
                case 'P': case 'R': case 'v': case 'S': put(im, x, y, shade(top, -22)); put(im, x + 1, y, shade(top, -22)); break;
                case 'i': put(im, x, y, 0xFFFFFF); break;
                default: break;
            }
        }
        if (t == 'w' || t == 'W') {
            // plank seams running along the row axis
            for (int k = 1; k < 4; k++)
                for (int px = 0; px < 32; px++) {
                    int y = 8 - 4 * k + px / 2, d = px < 16 ? px : 31 - px;
                    if (y > 7 - d / 2 && y < 8 + d / 2)
                        put(im, ox + px, y, shade(top, -28));
                }
        }
    }

    static void put(BufferedImage im, int x, int y, int rgb) {
        if (x >= 0 && y >= 0 && x < im.getWidth() && y < im.getHeight())
            im.setRGB(x, y, 0xFF000000 | rgb);
    }

    static int shade(int rgb, int d) {
        int r = Math.max(0, Math.min(255, (rgb >> 16 & 255) + d));
        int g = Math.max(0, Math.min(255, (rgb >> 8 & 255) + d));
        int b = Math.max(0, Math.min(255, (rgb & 255) + d));
        return r << 16 | g << 8 | b;
    }

    // ---------------------------------------------------------------- object images

    /** Sheet of a static type: its variants side by side, top aligned. */
    static BufferedImage objectSheet(int type) {
        List<Object[]> vs = variants(type);
        int w = 0, h = 0;
        for (Object[] k : vs) {
            w += (Integer) k[3];
            h = Math.max(h, (Integer) k[4]);
        }
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        for (Object[] k : vs) {
            Graphics2D g = im.createGraphics();
            g.translate(x, 0);
            g.setClip(0, 0, (Integer) k[3], (Integer) k[4]);
            draw(g, (String) k[0], (Integer) k[3], (Integer) k[4], 0);
            g.dispose();
            x += (Integer) k[3];
        }
        return im;
    }

    /** Animated type: two frames side by side, one sequence of both; pieces at the anchor. */
    static byte[] animation(int type) throws Exception {
        Object[] k = variants(type).get(0);
        int w = (Integer) k[3], h = (Integer) k[4];
        BufferedImage im = new BufferedImage(2 * w, h, BufferedImage.TYPE_INT_ARGB);
        for (int f = 0; f < 2; f++) {
            Graphics2D g = im.createGraphics();
            g.translate(f * w, 0);
            g.setClip(0, 0, w, h);
            draw(g, (String) k[0], w, h, f);
            g.dispose();
        }
        // Two clips, two frames of one piece at the anchor, one sequence of both at 300 ms each.
        return Packer.sprite(new int[][] { { 0, 0, w, h }, { w, 0, w, h } },
                new int[][][] { { { 0, 0, 0 } }, { { 1, 0, 0 } } }, new int[][][] { { { 0, 300 }, { 1, 300 } } }, im);
    }

    static void fill(Graphics2D g, int rgb) {
        g.setColor(new Color(rgb));
    }

    static void oval(Graphics2D g, int rgb, int x, int y, int w, int h) {
        fill(g, rgb);
        g.fillOval(x, y, w, h);
    }

    static void rect(Graphics2D g, int rgb, int x, int y, int w, int h) {
        fill(g, rgb);
        g.fillRect(x, y, w, h);
    }

    static void poly(Graphics2D g, int rgb, int... xy) {
        int n = xy.length / 2;
        int[] xs = new int[n], ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = xy[2 * i];
            ys[i] = xy[2 * i + 1];
        }
        fill(g, rgb);
        g.fillPolygon(xs, ys, n);
    }

    /** Dots of one colour at fixed spots inside a w x h box. */
    static void dots(Graphics2D g, int rgb, int x, int y, int w, int h, int n) {
        for (int i = 0; i < n; i++)
            rect(g, rgb, x + (i * 7 + 3) % w, y + (i * 5 + 2) % h, 2, 2);
    }

    static void draw(Graphics2D g, String name, int w, int h, int frame) {
        if (name.startsWith("npc")) {
            npc(g, Integer.parseInt(name.substring(3)));
            return;
        }
        switch (name) {
            case "tree": case "apple": case "nut":
                oval(g, 0x2A4A20, 4, h - 5, 16, 5); rect(g, 0x7A4E26, 10, h - 16, 4, 14);
                oval(g, name.equals("nut") ? 0x3E7A30 : 0x3FA040, 0, 0, 24, 24);
                oval(g, name.equals("nut") ? 0x4E9040 : 0x58B84E, 4, 3, 12, 10);
                if (name.equals("apple")) dots(g, 0xE02828, 3, 4, 18, 16, 7);
                if (name.equals("nut")) dots(g, 0x9A6A34, 3, 4, 18, 16, 7);
                break;
            case "pine":
                rect(g, 0x6A4222, 8, h - 8, 4, 7); poly(g, 0x2E7A3A, 10, 0, 18, 12, 2, 12);
                poly(g, 0x2E7A3A, 10, 6, 20, 20, 0, 20); poly(g, 0x28703A, 10, 12, 20, 29, 0, 29);
                break;
            case "palm":
                rect(g, 0x9A7040, 12, 8, 3, h - 9); rect(g, 0x7A5530, 12, 14, 3, 1);
                rect(g, 0x7A5530, 12, 22, 3, 1); poly(g, 0x4CA83C, 13, 6, 0, 12, 2, 6);
                poly(g, 0x4CA83C, 13, 6, 26, 12, 24, 6); poly(g, 0x3E9432, 13, 6, 4, 0, 12, 2);
                poly(g, 0x3E9432, 13, 6, 22, 0, 16, 3); oval(g, 0x7A5530, 11, 5, 5, 5);
                break;
            case "rock": case "pebble":
                if (name.equals("rock")) {
                    oval(g, 0x6E6E72, 0, 2, 18, 10); oval(g, 0x9A9AA0, 3, 2, 10, 6);
                } else {
                    oval(g, 0x8A8A90, 1, 4, 7, 5); oval(g, 0xB4B0A8, 7, 2, 6, 5);
                    oval(g, 0x6E6A66, 9, 6, 6, 4);
                }
                break;
            case "bigrock":
                poly(g, 0x6A6A70, 2, 21, 5, 6, 13, 0, 22, 5, 25, 21);
                poly(g, 0x8E8E96, 5, 6, 13, 0, 22, 5, 13, 9);
                break;
            case "bush": case "berry": case "leaf":
                oval(g, name.equals("leaf") ? 0x78C83C : 0x3A9A3A, 0, 3, 20, 13);
                oval(g, name.equals("leaf") ? 0x96E050 : 0x4CB048, 4, 0, 12, 9);
                if (name.equals("berry")) {
                    dots(g, 0xC0203C, 2, 3, 16, 10, 5);
                    dots(g, 0x4040C0, 5, 5, 12, 8, 3);
                }
                if (name.equals("leaf")) {
                    poly(g, 0x5AA82E, 10, 15, 2, 2, 7, 9); poly(g, 0x5AA82E, 10, 15, 18, 2, 13, 9);
                }
                break;
            case "bed":
                poly(g, 0x7A4E26, 0, 10, 14, 3, 28, 10, 14, 17);
                poly(g, 0x8A5A2E, 0, 10, 14, 17, 14, 18, 0, 12);
                poly(g, 0xD04848, 4, 10, 14, 5, 24, 10, 14, 15); oval(g, 0xF4F4F0, 16, 5, 9, 5);
                break;
            case "drum":
                rect(g, 0xC03A30, 2, 7, 14, 10); rect(g, 0xF0D060, 2, 10, 14, 2);
                oval(g, 0xC03A30, 2, 12, 14, 6); oval(g, 0xF2E6C8, 2, 4, 14, 6); fill(g, 0x6A4222);
                g.setStroke(new BasicStroke(2)); g.drawLine(5, 0, 8, 6); g.drawLine(14, 0, 11, 6);
                break;
            case "stall":
                rect(g, 0x8A5A2E, 3, 10, 2, 20); rect(g, 0x8A5A2E, 23, 10, 2, 20);
                rect(g, 0xA8703A, 1, 18, 26, 10); rect(g, 0xF0C040, 4, 15, 5, 3);
                rect(g, 0xE05050, 11, 15, 5, 3); rect(g, 0x60B050, 18, 15, 5, 3);
                for (int i = 0; i < 7; i++)
                    rect(g, i % 2 == 0 ? 0xE04040 : 0xF8F0E0, i * 4, 2, 4, 8);
                break;
            case "books":
                rect(g, 0x6A4222, 8, 10, 3, 12); rect(g, 0x6A4222, 4, 19, 11, 3);
                poly(g, 0x8A5A2E, 1, 10, 17, 6, 17, 9, 1, 13);
                poly(g, 0xF8F4E8, 2, 4, 9, 6, 9, 11, 2, 9);
                poly(g, 0xECE4D0, 9, 6, 16, 2, 16, 7, 9, 11);
                break;
            case "mushroom":
                rect(g, 0xF0E8D8, 3, 6, 3, 6); rect(g, 0xF0E8D8, 10, 5, 3, 7);
                oval(g, 0xD83030, 0, 2, 9, 6); oval(g, 0xD83030, 7, 0, 9, 7);
                rect(g, 0xFFFFFF, 3, 3, 1, 1); rect(g, 0xFFFFFF, 11, 2, 1, 1);
                break;
            case "flower":
                rect(g, 0x3A9A3A, 2, 6, 14, 6); oval(g, 0xF070A0, 1, 2, 5, 5);
                oval(g, 0xF4E04A, 7, 0, 5, 5); oval(g, 0xA070F0, 12, 3, 5, 5);
                break;
            case "shell":
                oval(g, 0xF4C8B8, 0, 2, 8, 7); oval(g, 0xF8E8D0, 7, 4, 8, 6); fill(g, 0xC08070);
                g.drawArc(1, 3, 5, 4, 0, 270); g.drawLine(11, 4, 11, 9);
                break;
            case "twig":
                fill(g, 0x7A4E26); g.setStroke(new BasicStroke(2)); g.drawLine(1, 10, 18, 3);
                g.drawLine(2, 4, 17, 10); g.drawLine(5, 11, 14, 1);
                break;
            case "feather":
                oval(g, 0x8A5A2E, 0, 4, 18, 8); oval(g, 0x5A3A1E, 3, 5, 12, 5);
                poly(g, 0xFFFFFF, 5, 6, 9, 0, 10, 7); poly(g, 0x80C8F0, 10, 6, 15, 1, 14, 7);
                break;
            case "honey":
                rect(g, 0x6A4222, 7, 15, 2, 5); oval(g, 0xE8B030, 1, 2, 14, 15);
                rect(g, 0xB07820, 2, 6, 12, 1); rect(g, 0xB07820, 2, 10, 12, 1);
                rect(g, 0x3A2810, 6, 11, 4, 3);
                break;
            case "seed":
                rect(g, 0x3A9A3A, 5, 10, 2, 18); poly(g, 0x4CB048, 6, 18, 0, 14, 2, 20);
                oval(g, 0xF4D020, 0, 0, 12, 12); oval(g, 0x6A4222, 3, 3, 6, 6);
                break;
            case "flag":
                rect(g, 0xC8C8C8, 1, 0, 2, h);
                if (frame == 0)
                    poly(g, 0xE04040, 3, 1, 15, 3, 14, 7, 3, 10);
                else
                    poly(g, 0xE04040, 3, 1, 14, 5, 15, 9, 3, 10);
                break;
            case "fountain":
                oval(g, 0x8E8E96, 0, 14, 24, 10); oval(g, 0x58A8E8, 3, 15, 18, 6);
                rect(g, 0x8E8E96, 10, 8, 4, 10);
                oval(g, 0x9AD4F8, frame == 0 ? 7 : 8, frame == 0 ? 0 : 2, frame == 0 ? 10 : 8, 9);
                rect(g, 0xFFFFFF, frame == 0 ? 9 : 13, 3, 2, 2);
                break;
            case "fire":
                rect(g, 0x6A4222, 1, 14, 14, 3); rect(g, 0x7A4E26, 3, 12, 10, 3);
                poly(g, 0xF06020, 2, 13, 8, frame == 0 ? 0 : 2, 14, 13);
                poly(g, 0xF8D040, 5, 13, frame == 0 ? 8 : 7, 5, 11, 13);
                break;
            default:
                throw new IllegalArgumentException("no drawing for " + name);
        }
    }

    /** A round little figure 16x24: body colour, belly, eyes, feet and one headwear. */
    static void npc(Graphics2D g, int i) {
        int body = NPC_BODY[i], hat = NPC_HAT_COL[i];
        switch (NPC_HAT[i]) {
            case 1:   // ears
                poly(g, body, 2, 10, 3, 2, 7, 8); poly(g, body, 14, 10, 13, 2, 9, 8);
                poly(g, hat, 3, 9, 4, 5, 6, 8); poly(g, hat, 13, 9, 12, 5, 10, 8);
                break;
            case 5:   // antenna
                rect(g, 0x303030, 7, 1, 2, 6); oval(g, hat, 5, 0, 6, 4);
                break;
            default:
                break;
        }
        oval(g, shade(body, -50), 2, 21, 5, 3); oval(g, shade(body, -50), 9, 21, 5, 3);
        oval(g, body, 1, 6, 14, 16); oval(g, shade(body, 50), 4, 13, 8, 7);
        rect(g, 0xFFFFFF, 4, 10, 3, 3); rect(g, 0xFFFFFF, 9, 10, 3, 3);
        rect(g, 0x101010, 5, 11, 2, 2); rect(g, 0x101010, 10, 11, 2, 2);
        rect(g, shade(body, -80), 7, 15, 2, 1);
        switch (NPC_HAT[i]) {
            case 2:   // cap
                oval(g, hat, 3, 4, 10, 6); rect(g, hat, 8, 7, 7, 2);
                break;
            case 3:   // pointed hat
                poly(g, hat, 3, 8, 8, 0, 13, 8); rect(g, shade(hat, 60), 3, 7, 10, 2);
                break;
            case 4:   // bow
                poly(g, hat, 8, 6, 3, 3, 3, 9); poly(g, hat, 8, 6, 13, 3, 13, 9);
                break;
            default:
                break;
        }
    }
}
