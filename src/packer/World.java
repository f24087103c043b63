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
    /**
     * Object types 0..25 are static sheets and types 26..28 are animations.
     */
    static final int MAPS = 8, GROUPS = 7, STATIC = 26, ANIMS = 3;

    // Terrain letters per tile group (sheet), in tile index order.
    static final String[] LETTERS = {"gGf", "sS", "rR", "pP", "wW", "ni", "dmv"};
    // Top colour per tile, same order as LETTERS.
    static final int[][] TOP = {
        {0x6CC24A, 0x55AD3E, 0x66BC46}, {0xEAD28E, 0xD9BC70}, {0xB8B8B0, 0x9C9CA4},
        {0xC8A064, 0xB5AA90}, {0xB7844C, 0x946638}, {0xF2F7FB, 0xBFE4F4},
        {0x7A5C3A, 0x4F8A3A, 0x6A5E5A}};
    // Per group: left side, right side.
    static final int[][] SIDE = {
        {0x7A4E26, 0x9A6634}, {0xA7834A, 0xC49C5C}, {0x56565C, 0x74747A}, {0x7A5530, 0x956A3E},
        {0x5A3A1E, 0x72492A}, {0x8FA3B8, 0xA9BCCF}, {0x3F2E1E, 0x55402A}};

    /**
     * An item's index here is the code that a gather spot stores in field a.
     */
    static final String[] ITEMS = {"berry", "apple", "nut", "mushroom", "leaf", "flower",
        "shell", "pebble", "twig", "feather", "honey", "seed"};

    /** Object kinds: name, type, variant, width, height, colour. Types 26..28 are animated. */
    static final Object[][] KINDS = {
        {"tree", 0, 0, 24, 36, 0x3FA040}, {"pine", 0, 1, 20, 36, 0x1E5A2E}, {"palm", 0, 2, 26, 36, 0xA0C850},
        {"rock", 0, 3, 18, 12, 0x8E8E96}, {"bush", 0, 4, 20, 14, 0x207A5A}, {"bigrock", 0, 5, 26, 22, 0x5A5A62},
        {"bed", 1, 0, 28, 18, 0x202080}, {"drum", 1, 1, 18, 20, 0xF0D060}, {"stall", 1, 2, 28, 30, 0xB0B0FF},
        {"books", 1, 3, 18, 22, 0xF8F4E8},
        {"berry", 2, 0, 20, 16, 0x8A2A8A}, {"apple", 3, 0, 24, 34, 0xB01818}, {"nut", 4, 0, 24, 34, 0x9A6A34},
        {"mushroom", 5, 0, 16, 12, 0xF07AB0}, {"leaf", 6, 0, 20, 16, 0x96E050}, {"flower", 7, 0, 18, 12, 0xA070F0},
        {"shell", 8, 0, 16, 10, 0xF6B8A0}, {"pebble", 9, 0, 16, 10, 0xB4B0A8},
        {"npc0", 10, 0, 16, 24, 0xE0503C}, {"npc1", 11, 0, 16, 24, 0xF08CC0}, {"npc2", 12, 0, 16, 24, 0xF2DA3C},
        {"npc3", 13, 0, 16, 24, 0x5CC05C}, {"npc4", 14, 0, 16, 24, 0x3CB8B0}, {"npc5", 15, 0, 16, 24, 0x4C7CE0},
        {"npc6", 16, 0, 16, 24, 0x9A5CD8}, {"npc7", 17, 0, 16, 24, 0x802040}, {"npc8", 18, 0, 16, 24, 0x9C6A3C},
        {"npc9", 19, 0, 16, 24, 0x9A9AA4}, {"npc10", 20, 0, 16, 24, 0xF4F0E6}, {"npc11", 21, 0, 16, 24, 0x4A4A56},
        {"twig", 22, 0, 20, 12, 0x6A4222}, {"feather", 23, 0, 18, 12, 0xFFFFFF}, {"honey", 24, 0, 16, 20, 0xE8B030},
        {"seed", 25, 0, 12, 28, 0xD8C08A},
        {"flag", 26, 0, 16, 28, 0xFFFF80}, {"fountain", 27, 0, 24, 24, 0x80E0FF}, {"fire", 28, 0, 16, 18, 0xFF3000}};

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
        // Animation files are numbered from 0, not by type: type 26 is wo0.lqa.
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
            // An empty or comment-only line splits to [""] and is skipped.
            String[] t = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (t[0].isEmpty())
                continue;
            try {
                // Any parse error is re-thrown with the file name and the source line.
                row = line(m, t, row);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(m.name + ": " + e.getMessage() + " in: " + line.trim(), e);
            }
        }
        // A map needs a size line and exactly h grid rows.
        if (m.cells == null || row != m.h)
            throw new IllegalArgumentException(m.name + ": expected " + m.h + " rows, got " + row);
        // Back to front, so objects in front are drawn over those behind.
        m.objects.sort((a, b) -> a[2] + a[3] != b[2] + b[3] ? (a[2] + a[3]) - (b[2] + b[3]) : a[2] - b[2]);
        // Spots count here as well, because each spot also places an object.
        if (m.objects.size() > 63)
            throw new IllegalArgumentException(m.name + ": more than 63 objects");
        // This check runs after all rows are read, so obj lines may come before the grid.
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
                // The size line must come before the grid rows. A second size line starts a new
                // empty grid.
                m.cells = new short[m.w * m.h];
                return row;
            case "|":
                // Both strings must be exactly w characters long, and rows beyond h are rejected.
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
                // Entry kind 0: a is the item index and b is the count.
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
            // Water is 0xFFFF. land() compares against the whole word.
            return (short) 0xFFFF;
        }
        for (int g = 0; g < GROUPS; g++) {
            int t = LETTERS[g].indexOf(terrain);
            if (t >= 0) {
                int h = height - '0';
                // Only 0..2 is accepted, although the field has 4 bits.
                if (h < 0 || h > 2)
                    throw new IllegalArgumentException("height 0..2 only");
                // Example: 'G' (group 0, tile 1) at height 2 gives 0x8000 | 0x1000 | 1 = 0x9001.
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
        // Each spot also places its object on the same cell.
        m.entries.add(new int[] {Integer.parseInt(c), Integer.parseInt(r), kind, a, b});
        object(m, objName, c, r);
    }

    // ---------------------------------------------------------------- w.fbw and wmaps

    /** Cells that an object at (0,0) of this height draws over when the hero stands there. */
    static int[] behindMask(int height) {
        // The result is pairs of (column, row) offsets. Taller objects cover more cells.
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
                // Bit 7 is the animated flag and is dropped before the type is used as a bit
                // number.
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
            // The side sprite's rect is the 32x24 area at (0,24), as tileSheet draws it.
            shorts(o, 0, 24, 32, 24);
            for (int t = 0; t < n; t++) {
                bytes(o, 0, 0, 0);                    // side sprite 0, offset (0,0)
                // Top sprite t sits at x = 32t.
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
                // x runs in the same order and with the same widths as objectSheet lays out the
                // variants.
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
        // Sorting by variant keeps the sheet order and the table order the same.
        vs.sort((a, b) -> (Integer) a[2] - (Integer) b[2]);
        return vs;
    }

    static int height(MapData m, int c, int r) {
        // Height is in bits 11-14. Water would read as 15, so callers test land() first.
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
            // Width, height and entry count are each written in one byte.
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
                    // The cells in front are the ones to the right, below, and diagonally
                    // below-right.
                    int[][] front = {{1, 0}, {0, 1}, {1, 1}};
                    for (int[] d : front)
                        if (land(m, c + d[0], r + d[1]) && height(m, c + d[0], r + d[1]) > height(m, c, r))
                            row.add((r + d[1]) * m.w + c + d[0]);
                    // A row is kept only when at least one cell in front is higher. Its first
                    // index is the cell itself.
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
        int left = SIDE[g][0], right = SIDE[g][1];
        for (int t = 0; t < letters.length(); t++) {
            int top = TOP[g][t], ox = 32 * t;
            for (int px = 0; px < 32; px++) {
                // d is the distance from the nearer side edge. At px 0 the diamond covers y 7..8
                // and at px 15 it covers 0..15; the 8 px below it are side colour.
                int d = px < 16 ? px : 31 - px, yt = 7 - d / 2, yb = 8 + d / 2;
                for (int y = yt; y <= yb + 8; y++)
                    put(im, ox + px, y, y <= yb ? top : px < 16 ? left : right);
            }
        }
        // The side sprite has the same shape, but every pixel uses the side colours. It is drawn
        // 24 px lower.
        for (int px = 0; px < 32; px++) {
            int d = px < 16 ? px : 31 - px, yt = 7 - d / 2, yb = 8 + d / 2;
            for (int y = yt; y <= yb + 8; y++)
                put(im, px, 24 + y, px < 16 ? left : right);
        }
        return im;
    }

    /**
     * Pixels outside the image are ignored, and every pixel written is made opaque.
     */
    static void put(BufferedImage im, int x, int y, int rgb) {
        if (x >= 0 && y >= 0 && x < im.getWidth() && y < im.getHeight())
            im.setRGB(x, y, 0xFF000000 | rgb);
    }

    // ---------------------------------------------------------------- object images

    /** Sheet of a static type: its variants side by side, top aligned, each a flat block. */
    static BufferedImage objectSheet(int type) {
        List<Object[]> vs = variants(type);
        int w = 0, h = 0;
        for (Object[] k : vs) {
            w += (Integer) k[3];
            h = Math.max(h, (Integer) k[4]);
        }
        BufferedImage im = Packer.img(w, h);
        int x = 0;
        for (Object[] k : vs) {
            Packer.rect(im, (Integer) k[5], x, 0, (Integer) k[3], (Integer) k[4]);
            x += (Integer) k[3];
        }
        return im;
    }

    /** Animated type: two flat frames side by side (the second a darker shade), one sequence of both; pieces at the anchor. */
    static byte[] animation(int type) throws Exception {
        Object[] k = variants(type).get(0);
        int w = (Integer) k[3], h = (Integer) k[4], rgb = (Integer) k[5];
        BufferedImage im = Packer.img(2 * w, h);
        Packer.rect(im, rgb, 0, 0, w, h);
        // Each channel is halved: 0xFF3000 becomes 0x7F1800.
        Packer.rect(im, rgb >> 1 & 0x7F7F7F, w, 0, w, h);
        // Two clips, two frames of one piece at the anchor, one sequence of both at 300 ms each.
        return Packer.sprite(new int[][] { { 0, 0, w, h }, { w, 0, w, h } },
                new int[][][] { { { 0, 0, 0 } }, { { 1, 0, 0 } } }, new int[][][] { { { 0, 300 }, { 1, 300 } } }, im);
    }
}
