/*
 * Loads an isometric tile map and its graphics from packed binary streams, then answers queries
 * about cells and placed objects and draws those objects. load reads a header once, keeps or frees
 * tile sheets, object sheets and animations by per-configuration bitmasks, then reads the map
 * picked by the configuration index from "wmaps" and stamps each placed object onto a per-cell
 * paint array. cellData packs tile, sheet group, layer, height and a solid bit for each cell,
 * while cellPaint records up to two object indices per cell, tagged by how the object covers it.
 * Drawing goes through the renderer field, which the caller must assign, and through IsoMapView's
 * static view rectangle.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    public final int planets[] = new int[]
    {
        87, 32, 6, 63, 47, 2, 34, 54, 0, 82, 58, 
        4, 39, 79, 5, 64, 81, 7, 97, 74, 
        1, 59, 105, 3
    };
    public final int arrivals[] = new int[]
    {
        0, 3, 3, 6, 0, 2, 7, 4, 1, 10, 8, 1, 7, 
        1, 1, 9, 2, 1, 2, 8, 0, 0, 6, 3
    };
    /**
     * Turns tile coordinates into screen offsets and draws table overlays; it is never assigned
     * here, so it must be set before drawObject or drawClipped run.
     */
    public IsoMapView renderer;
    /**
     * The header value is read, but every load replaces it with twice tileHalfWidth; the same
     * holds for tileHeight with tileHalfHeight.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Subtracted from the tileToScreenX result when an object is positioned, before the variant's
     * anchor is added.
     */
    public int tileHalfWidth;
    public int tileHalfHeight;
    /**
     * Pixels an object is raised per unit of cell height; a height of 3 with a step of 4 lifts it
     * 12 pixels.
     */
    public int heightStep;
    /**
     * Number of tile sheets; the constructor's 7 stands until loadImages reads the real count.
     */
    private int imageCount;
    /**
     * Number of animated object kinds, read from the load header; loadOverlays needs it to split
     * kinds into static sheets and animations.
     */
    private int animCount;
    /**
     * While loadOverlays reads records this holds the total kind count; afterwards it is the
     * number of static kinds, which is also the kind number of the first animation.
     */
    private int firstAnimId;
    /**
     * Count of bitmask triples in the header; load later overwrites it with the map count read
     * from wmaps.
     */
    private int configCount;
    /**
     * Per sheet, how many primary sprite records there are; secondaryCounts gives the records
     * stored ahead of them.
     */
    private byte primaryCounts[];
    private byte secondaryCounts[];
    /**
     * Per configuration, a bitmask of tile sheets to hold: bit j keeps sheet j. overlaySetIds and
     * animSetIds do the same for object sheets and animations.
     */
    private int imageSetIds[];
    private int overlaySetIds[];
    private int animSetIds[];
    /**
     * Per sheet, two bytes per sprite, secondary sprites first and primary sprites starting at 2 *
     * secondaryCounts.
     */
    private byte spriteOffsets[][];
    /**
     * Per sheet, four shorts per sprite in the same order, primary ones starting at 4 *
     * secondaryCounts.
     */
    private short spriteRects[][];
    /**
     * One byte per primary sprite; getCellTileIndex uses a cell's tile index to pick one.
     */
    private byte spriteIndices[][];
    private Image images[];
    public int mapWidth;
    public int mapHeight;
    /**
     * One short per cell, row-major: bits 0-4 tile index, 5-7 sheet group, 8-10 layer, 11-14
     * height, 15 solid.
     */
    private short cellData[];
    /**
     * One short per cell: the low byte holds the first object stamped there and the high byte a
     * second; each byte is a two-bit tag (3 primary mask, 2 secondary mask, 1 anchor cell) above a
     * six-bit object index, with 0 meaning empty.
     */
    private short cellPaint[];
    /**
     * Rows whose first value is a cell index; binarySearch needs the rows in ascending order of
     * that value.
     */
    private short objectTable[][];
    /**
     * Four bytes per placed object: kind with bit 7 marking an animated kind, variant, x, y.
     */
    private byte objectEntries[][];
    /**
     * One sheet per static kind, indexed by kind number.
     */
    public Image overlayImages[];
    /**
     * Per kind, an x, y pair per variant added to the object's screen position.
     */
    private short objectAnchors[][];
    /**
     * Per kind, four shorts per variant: x and y of the variant's region in the sheet, then its
     * width and height.
     */
    private short objectBounds[][];
    /**
     * Per kind, one byte per variant; bit 1 keeps the anchor cell solid in placeObject.
     */
    private byte objectFlags[][];
    /**
     * Per kind and variant, dx, dy byte pairs of cells stamped with the primary tag;
     * secondaryMasks lists cells stamped with the secondary tag, which also lose their solid bit.
     */
    private byte primaryMasks[][][];
    private byte secondaryMasks[][][];
    /**
     * Indexed by kind number minus firstAnimId.
     */
    private Sprite animations[];
    /**
     * Five bytes per map entry, read back through getEntryField.
     */
    private byte mapEntries[];
    /**
     * Pairs of type and variant; getFriendIndex returns the pair number, so (12, 0) gives 1.
     */
    public final int friendTypes[] = 
    {
        10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 0, 16, 0, 17, 0, 18, 0, 
        19, 0, 20, 0, 21, 0
    };
    /**
     * Static, so each new TileMap replaces the array and the latest instance's texts are what
     * every reader sees.
     */
    public static String friendNames[];
    /**
     * Kind and variant pairs tested by isTypeOne; the three arrays below serve isTypeTwo to
     * isTypeFour the same way.
     */
    public final int typeOneCodes[] = 
    {
        24, 0
    };
    public final int typeTwoCodes[] = 
    {
        23, 0
    };
    public final int typeThreeCodes[] = 
    {
        8, 0
    };
    public final int typeFourCodes[] = 
    {
        9, 0
    };
    /**
     * Supplies the text table and the advanceProgress calls made while loading.
     */
    private Game game;

    /**
     * With these defaults getTotalImages returns 7 + 29 = 36 until loading replaces both counts.
     * Even slots of friendNames take fixed marker strings; odd slots take texts 404 to 415 in
     * order.
     */
    public TileMap(Game game)
    {
        imageCount = 7;
        firstAnimId = 29;
        this.game = game;
        friendNames = new String[24];
        friendNames[0] = "$FURBY2$";
        friendNames[1] = game.canvas.texts[404];
        friendNames[2] = "$FURBY51$";
        friendNames[3] = game.canvas.texts[405];
        friendNames[4] = "$FURBY32$";
        friendNames[5] = game.canvas.texts[406];
        friendNames[6] = "$FURBY41$";
        friendNames[7] = game.canvas.texts[407];
        friendNames[8] = "$FURBY12$";
        friendNames[9] = game.canvas.texts[408];
        friendNames[10] = "$FURBY22$";
        friendNames[11] = game.canvas.texts[409];
        friendNames[12] = "$FURBY1$";
        friendNames[13] = game.canvas.texts[410];
        friendNames[14] = "$FURBY42$";
        friendNames[15] = game.canvas.texts[411];
        friendNames[16] = "$FURBY11$";
        friendNames[17] = game.canvas.texts[412];
        friendNames[18] = "$FURBY3$";
        friendNames[19] = game.canvas.texts[413];
        friendNames[20] = "$FURBY31$";
        friendNames[21] = game.canvas.texts[414];
        friendNames[22] = "$FURBY21$";
        friendNames[23] = game.canvas.texts[415];
    }

    /**
     * Drops references to the loaded arrays so they can be collected; it reads their lengths, so a
     * completed load must come first. overlayImages, the per-configuration masks and the tile
     * sizes stay in place, so the next load does not read the header again.
     */
    public final void release()
    {
        primaryCounts = null;
        secondaryCounts = null;
        for(int i = 0; i < spriteIndices.length; i++)
            spriteIndices[i] = null;

        spriteIndices = null;
        for(int i = 0; i < objectTable.length; i++)
            objectTable[i] = null;

        objectTable = null;
        for(int i = 0; i < spriteOffsets.length; i++)
            spriteOffsets[i] = null;

        spriteOffsets = null;
        for(int i = 0; i < spriteRects.length; i++)
            spriteRects[i] = null;

        spriteRects = null;
        for(int i = 0; i < images.length; i++)
            images[i] = null;

        images = null;
        cellData = null;
        cellPaint = null;
        for(int i = 0; i < objectEntries.length; i++)
            objectEntries[i] = null;

        objectEntries = null;
        cellPaint = null;
        for(int i = 0; i < objectAnchors.length; i++)
            objectAnchors[i] = null;

        objectAnchors = null;
        for(int i = 0; i < objectBounds.length; i++)
            objectBounds[i] = null;

        objectBounds = null;
        for(int i = 0; i < objectFlags.length; i++)
            objectFlags[i] = null;

        objectFlags = null;
        for(int i = 0; i < secondaryMasks.length; i++)
        {
            for(int j = 0; j < secondaryMasks[i].length; j++)
                secondaryMasks[i][j] = null;

            secondaryMasks[i] = null;
        }

        secondaryMasks = null;
        for(int i = 0; i < primaryMasks.length; i++)
        {
            for(int j = 0; j < primaryMasks[i].length; j++)
                primaryMasks[i][j] = null;

            primaryMasks[i] = null;
        }

        primaryMasks = null;
        for(int i = 0; i < animations.length; i++)
            animations[i] = null;

        animations = null;
        mapEntries = null;
    }

    /**
     * After loading, this is the sheet count plus the static kind count, because firstAnimId has
     * had animCount subtracted by then.
     */
    public final int getTotalImages()
    {
        return imageCount + firstAnimId;
    }

    /**
     * Parses tile sheet sprite tables on first use, then makes the set of decoded sheets match the
     * bitmask in state.
     */
    private void loadImages(DataInputStream dataInputStream, ResourceIndex resourceIndex, int state)
        throws Exception
    {
        // Records are parsed only the first time; on later calls nothing is read from the stream
        // here and the parsed tables are reused.
        if(images == null)
        {
            // leer cantidad de imagenes
            imageCount = dataInputStream.readUnsignedByte();
            images = new Image[imageCount];
            spriteOffsets = new byte[imageCount][];
            spriteRects = new short[imageCount][];
            spriteIndices = new byte[imageCount][];
            primaryCounts = new byte[imageCount];
            secondaryCounts = new byte[imageCount];

            for(int i = 0; i < imageCount; i++)
            {
                primaryCounts[i] = (byte)dataInputStream.readUnsignedByte();
                secondaryCounts[i] = (byte)dataInputStream.readUnsignedByte();
                spriteOffsets[i] = new byte[2 * (primaryCounts[i] + secondaryCounts[i])];
                spriteRects[i] = new short[4 * (primaryCounts[i] + secondaryCounts[i])];
                spriteIndices[i] = new byte[primaryCounts[i]];

                // Secondary records come first in the stream and fill the start of both arrays.
                for(int j = 0; j < secondaryCounts[i]; j++)
                {
                    spriteOffsets[i][j * 2 + 0] = dataInputStream.readByte();
                    spriteOffsets[i][j * 2 + 1] = dataInputStream.readByte();
                    spriteRects[i][j * 4 + 0] = dataInputStream.readShort();
                    spriteRects[i][j * 4 + 1] = dataInputStream.readShort();
                    spriteRects[i][j * 4 + 2] = dataInputStream.readShort();
                    spriteRects[i][j * 4 + 3] = dataInputStream.readShort();
                }

                // Primary records add a tile index byte and are stored after the secondary block:
                // with secondaryCounts 3, primary record 1 uses offsets 8 and 9 and rectangle
                // slots 16 to 19.
                for(int j = 0; j < primaryCounts[i]; j++)
                {
                    spriteIndices[i][j] = (byte)dataInputStream.readUnsignedByte();
                    spriteOffsets[i][secondaryCounts[i] * 2 + j * 2 + 0] = dataInputStream.readByte();
                    spriteOffsets[i][secondaryCounts[i] * 2 + j * 2 + 1] = dataInputStream.readByte();
                    spriteRects[i][secondaryCounts[i] * 4 + j * 4 + 0] = dataInputStream.readShort();
                    spriteRects[i][secondaryCounts[i] * 4 + j * 4 + 1] = dataInputStream.readShort();
                    spriteRects[i][secondaryCounts[i] * 4 + j * 4 + 2] = dataInputStream.readShort();
                    spriteRects[i][secondaryCounts[i] * 4 + j * 4 + 3] = dataInputStream.readShort();
                }

            }

        }
        // Sheets whose bit is clear are dropped before any decoding; with state 5 (binary 101)
        // sheets 0 and 2 are wanted and sheet 1 is released.
        for(int j = 0; j < imageCount; j++)
        {
            if((state >> j & 1) != 1)
                images[j] = null;
        }

        // Requests a collection and pauses a second so memory from dropped sheets can be reclaimed
        // before new sheets are decoded.
        System.gc();
        try
        {
            Thread.sleep(1000L);
        }
        catch(Exception exception) { }
        
        // Only wanted sheets that are not already held are decoded, so sheets kept from an earlier
        // load are reused; progress advances once per sheet in every case.
        for(int j = 0; j < imageCount; j++)
        {
            if(images[j] == null && (state >> j & 1) == 1)
                images[j] = resourceIndex.loadImage("w" + j + ".png");
            game.advanceProgress();
        }

    }

    /**
     * Parses per-kind object records on first use, then matches the decoded static object sheets
     * to the bitmask in state.
     */
    private void loadOverlays(DataInputStream dataInputStream, ResourceIndex resourceIndex, int state)
        throws Exception
    {
        if(overlayImages == null)
        {
            firstAnimId = dataInputStream.readUnsignedByte();
            // Only static kinds get a sheet; the last animCount kinds use Sprites. With 30 kinds
            // and animCount 4 there are 26 sheets, and kinds 26 to 29 map to animations 0 to 3.
            overlayImages = new Image[firstAnimId - animCount];
            objectAnchors = new short[firstAnimId][];
            objectBounds = new short[firstAnimId][];
            objectFlags = new byte[firstAnimId][];
            primaryMasks = new byte[firstAnimId][][];
            secondaryMasks = new byte[firstAnimId][][];

            for(int i = 0; i < firstAnimId; i++)
            {
                // Variant count for this kind; each variant carries an anchor, bounds, a flag byte
                // and two masks.
                int j = dataInputStream.readUnsignedByte();
                objectAnchors[i] = new short[j << 1];
                objectBounds[i] = new short[j << 2];
                objectFlags[i] = new byte[j];
                primaryMasks[i] = new byte[j << 1][];
                secondaryMasks[i] = new byte[j << 1][];

                for(int k = 0; k < j; k++)
                {
                    objectAnchors[i][(k << 1) + 0] = dataInputStream.readShort();
                    objectAnchors[i][(k << 1) + 1] = dataInputStream.readShort();
                    objectBounds[i][(k << 2) + 0] = dataInputStream.readShort();
                    objectBounds[i][(k << 2) + 1] = dataInputStream.readShort();
                    objectBounds[i][(k << 2) + 2] = dataInputStream.readShort();
                    objectBounds[i][(k << 2) + 3] = dataInputStream.readShort();
                    objectFlags[i][k] = dataInputStream.readByte();
                    // Each mask is a cell count followed by that many dx, dy byte pairs.
                    int l = dataInputStream.readUnsignedByte();
                    primaryMasks[i][k] = new byte[l << 1];
                    for(int i1 = 0; i1 < l * 2; i1++)
                        primaryMasks[i][k][i1] = dataInputStream.readByte();

                    l = dataInputStream.readUnsignedByte();
                    secondaryMasks[i][k] = new byte[l << 1];
                    for(int i1 = 0; i1 < l * 2; i1++)
                        secondaryMasks[i][k][i1] = dataInputStream.readByte();

                }

            }

            // From here on firstAnimId is the static kind count, the value subtracted from
            // animated kind numbers.
            firstAnimId -= animCount;
        }
        for(int j = 0; j < overlayImages.length; j++)
        {
            if((state >> j & 1) == 0)
                overlayImages[j] = null;
        }

        System.gc();
        try
        {
            Thread.sleep(1000L);
        }
        catch(Exception exception1) { }
        
        for(int k = 0; k < overlayImages.length; k++)
        {
            if(overlayImages[k] == null && (state >> k & 1) == 1)
                overlayImages[k] = resourceIndex.loadImage("wo" + k + ".png");
            game.advanceProgress();
        }

    }

    /**
     * Builds animation Sprites by bitmask; files are named by animation index, so wo1.lqa feeds
     * animations[1], which draws kind firstAnimId + 1.
     */
    private void loadAnimations(ResourceIndex resourceIndex, int state)
        throws Exception
    {
        if(animations == null)
            animations = new Sprite[animCount];
        for(int i = 0; i < animCount; i++)
            if((state >> i & 1) == 0)
                animations[i] = null;

        System.gc();
        try
        {
            Thread.sleep(20L);
        }
        catch(Exception exception) { }
        // Every set bit builds a new Sprite, even when one is already held from an earlier load.
        for(int i = 0; i < animCount; i++)
        {
            if((state >> i & 1) == 1)
                animations[i] = new Sprite(resourceIndex.openStream("wo" + i + ".lqa"));
            game.advanceProgress();
        }

    }

    /**
     * Reads the header once, loads graphics for configuration state, then parses map number state
     * from wmaps into cells, table rows and placed objects. state must be below the header's
     * configuration count.
     */
    public final void load(DataInputStream dataInputStream, ResourceIndex resourceIndex, int state)
    {
        try
        {
            // primera carga: ancho/alto todavia sin leer
            if(tileWidth <= 0 && tileHeight <= 0)
            {
                tileWidth = dataInputStream.readUnsignedByte();
                tileHeight = dataInputStream.readUnsignedByte();
                tileHalfWidth = dataInputStream.readUnsignedByte();
                tileHalfHeight = dataInputStream.readUnsignedByte();
                heightStep = dataInputStream.readUnsignedByte();
                animCount = dataInputStream.readUnsignedByte();
                configCount = dataInputStream.readUnsignedByte();
                imageSetIds = new int[configCount];
                overlaySetIds = new int[configCount];
                animSetIds = new int[configCount];
                for(int i = 0; i < configCount; i++)
                {
                    imageSetIds[i] = dataInputStream.readInt();
                    overlaySetIds[i] = dataInputStream.readInt();
                    animSetIds[i] = dataInputStream.readInt();
                }

            }
            tileWidth = tileHalfWidth * 2;
            tileHeight = tileHalfHeight * 2;
            // The order matters: loadOverlays and loadAnimations use animCount from the header,
            // and the two stream readers consume their records in sequence.
            loadImages(dataInputStream, resourceIndex, imageSetIds[state]);
            loadOverlays(dataInputStream, resourceIndex, overlaySetIds[state]);
            loadAnimations(resourceIndex, animSetIds[state]);
            // The caller's stream is closed here when loading succeeds.
            dataInputStream.close();
            DataInputStream dataInputStream1 = resourceIndex.openStream("wmaps");
            configCount = dataInputStream1.readUnsignedByte();
            // Skipping state whole maps makes the map number equal the configuration index.
            skipSection(dataInputStream1, state);
            mapWidth = dataInputStream1.readUnsignedByte();
            mapHeight = dataInputStream1.readUnsignedByte();
            int k = dataInputStream1.readUnsignedByte();
            cellData = new short[mapWidth * mapHeight];
            cellPaint = new short[mapWidth * mapHeight];
            mapEntries = new byte[k * 5];
            for(int j = 0; j < k; j++)
            {
                mapEntries[j * 5 + 0] = (byte)dataInputStream1.readUnsignedByte();
                mapEntries[j * 5 + 1] = (byte)dataInputStream1.readUnsignedByte();
                mapEntries[j * 5 + 2] = (byte)dataInputStream1.readUnsignedByte();
                mapEntries[j * 5 + 3] = (byte)dataInputStream1.readUnsignedByte();
                mapEntries[j * 5 + 4] = (byte)dataInputStream1.readUnsignedByte();
            }

            // Rows are read with y outer and x inner, matching the row-major layout of cellIndex.
            for(int l = 0; l < mapHeight; l++)
            {
                for(int i1 = 0; i1 < mapWidth; i1++)
                    setCell(i1, l, dataInputStream1.readShort());

            }

            int i1 = dataInputStream1.readUnsignedByte();
            objectTable = new short[i1][];
            for(int l1 = 0; l1 < i1; l1++)
            {
                int i2 = dataInputStream1.readUnsignedByte();
                objectTable[l1] = new short[i2];
                for(int j2 = 0; j2 < i2; j2++)
                    objectTable[l1][j2] = (short)dataInputStream1.readUnsignedShort();

            }

            // Objects are stamped in file order, so where two share a cell the earlier one keeps
            // the low byte of cellPaint.
            int j1 = dataInputStream1.readUnsignedByte();
            objectEntries = new byte[j1][4];
            for(int k1 = 0; k1 < j1; k1++)
            {
                objectEntries[k1][0] = dataInputStream1.readByte();
                objectEntries[k1][1] = (byte)dataInputStream1.readUnsignedByte();
                objectEntries[k1][2] = (byte)dataInputStream1.readUnsignedByte();
                objectEntries[k1][3] = (byte)dataInputStream1.readUnsignedByte();
                // placeObject relies on cellPaint being freshly zeroed above and on the masks read
                // by loadOverlays.
                placeObject(objectEntries[k1][2], objectEntries[k1][3], k1);
            }

            dataInputStream1.close();
        }
        catch(Exception exception)
        {
            // Any read failure is printed and swallowed, leaving whatever fields were filled
            // before it.
            exception.printStackTrace();
        }
    }

    /**
     * Reads past count whole maps in the same order load parses one, so any change to the map
     * layout must be made in both places: width times height cell shorts, five bytes per entry,
     * the table rows, and four bytes per object.
     */
    private static void skipSection(DataInputStream dataInputStream, int count)
        throws Exception
    {
        for(int i = 0; i < count; i++)
        {
            int j = dataInputStream.readUnsignedByte() * dataInputStream.readUnsignedByte();
            int k = dataInputStream.readUnsignedByte() * 5;
            for(int l = 0; l < k; l++)
                dataInputStream.readUnsignedByte();

            for(int i1 = 0; i1 < j; i1++)
                dataInputStream.readShort();

            int j1 = dataInputStream.readUnsignedByte();
            for(int k1 = 0; k1 < j1; k1++)
            {
                int l1 = dataInputStream.readUnsignedByte();
                for(int i2 = 0; i2 < l1; i2++)
                    dataInputStream.readUnsignedShort();

            }

            int l2 = dataInputStream.readUnsignedByte() * 4;
            for(int i3 = 0; i3 < l2; i3++)
                dataInputStream.readByte();

        }

    }

    public final int getObjectCount()
    {
        return objectEntries.length;
    }

    public final int getEntryCount()
    {
        return mapEntries.length / 5;
    }

    /**
     * Returns field j, 0 to 4, of entry i; fields are stored as bytes, so a value of 200 comes
     * back as -56.
     */
    public final int getEntryField(int i, int j)
    {
        return mapEntries[i * 5 + j];
    }

    /**
     * Stamps object k, anchored at cell (i, j), into cellPaint: primary mask cells get tag 3,
     * secondary mask cells get tag 2, and the anchor cell tag 1. A free low byte takes the stamp,
     * otherwise the high byte does; a cell already holding two stamps is reported and left as it
     * is, and cells outside the map are skipped.
     */
    private void placeObject(int i, int j, int k)
    {
        // Strips the animation bit so the kind can index the mask and flag tables.
        byte byte0 = (byte)(objectEntries[k][0] & 0x7f);
        byte byte1 = objectEntries[k][1];
        int l;
        for(int i1 = 0; i1 < primaryMasks[byte0][byte1].length; i1 += 2)
        {
            byte byte2 = primaryMasks[byte0][byte1][i1];
            byte byte3 = primaryMasks[byte0][byte1][i1 + 1];
            if((l = getCellState(i + byte2, j + byte3)) == 0)
            {
                cellPaint[cellIndex(i + byte2, j + byte3)] = (short)(192 | k);
                continue;
            }
            if(l == 1)
            {
                // Object 5 alone on a cell leaves 0xC5; object 7 stamped next gives (0xC7 << 8) |
                // 0xC5 = 0xC7C5. Indices are kept in six bits, so only 0 to 63 read back
                // unchanged.
                cellPaint[cellIndex(i + byte2, j + byte3)] = (short)((192 | k) << 8 | cellPaint[cellIndex(i + byte2, j + byte3)]);
                continue;
            }
            if(l == -1)
                System.out.println("COLISION REPAINT EN: " + (i + byte2) + ", " + (j + byte3));
        }

        for(int j1 = 0; j1 < secondaryMasks[byte0][byte1].length; j1 += 2)
        {
            byte byte4 = secondaryMasks[byte0][byte1][j1];
            byte byte5 = secondaryMasks[byte0][byte1][j1 + 1];
            if((l = getCellState(i + byte4, j + byte5)) == 0)
            {
                cellPaint[cellIndex(i + byte4, j + byte5)] = (short)(128 | k);
            } else
            if(l == 1)
            {
                cellPaint[cellIndex(i + byte4, j + byte5)] = (short)((128 | k) << 8 | cellPaint[cellIndex(i + byte4, j + byte5)]);
            } else
            if(l == -1)
                System.out.println("COLISION COLISION EN: " + (i + byte4) + ", " + (j + byte5));
            // Secondary cells lose their solid bit unless they were already doubly stamped.
            if(l != -1)
                setSolid(i + byte4, j + byte5, false);
        }

        // The anchor cell is cleared only when the variant's flag bit 1 is zero.
        if(!isBlocked(byte0, byte1))
            setSolid(i, j, false);
        if((l = getCellState(i, j)) == 0)
        {
            cellPaint[cellIndex(i, j)] = (short)(64 | k);
            return;
        }
        if(l == 1)
        {
            cellPaint[cellIndex(i, j)] = (short)((64 | k) << 8 | cellPaint[cellIndex(i, j)]);
            return;
        }
        if(l == -1)
            System.out.println("COLISION OBJETO EN: " + i + ", " + j);
    }

    private boolean isBlocked(int i, int j)
    {
        if((objectFlags[i][j] >> 1 & 1) == 1)
            return true;
        return false;
    }

    /**
     * Returns 0 when the low byte is empty, 1 when only the low byte is taken, -1 when both are
     * taken, and -2 outside the map; only the low byte decides emptiness.
     */
    private int getCellState(int i, int j)
    {
        if(inBounds(i, j))
        {
            int k = cellIndex(i, j);
            int l = cellPaint[k] & 0xff;
            int i1 = cellPaint[k] >> 8 & 0xff;
            if(l == 0)
                return 0;
            if(i1 == 0)
                return 1;
            return -1;
        } else
        {
            return -2;
        }
    }

    /**
     * Cells whose data is -1 keep their value whatever the flag.
     */
    private void setSolid(int i, int j, boolean flag)
    {
        if(inBounds(i, j) && cellData[cellIndex(i, j)] != -1)
            if(flag)
                cellData[cellIndex(i, j)] |= 0x8000;
            else
                cellData[cellIndex(i, j)] &= 0x7fff;
    }

    /**
     * Reports the object index only when the low byte carries the primary tag 3: 0xC5 gives 5,
     * while 0x85 (secondary) gives -1. Outside the map it also gives -1.
     */
    public final int getCellType(int i, int j)
    {
        if(inBounds(i, j))
        {
            short word0;
            if((word0 = (short)(cellPaint[cellIndex(i, j)] & 0xff)) >> 6 == 3)
                return word0 & 0x3f;
        }
        return -1;
    }

    /**
     * Same test on the high byte, but without a bounds check, so coordinates must lie inside the
     * map.
     */
    public final int getCellSubType(int i, int j)
    {
        short word0;
        if((word0 = (short)(cellPaint[cellIndex(i, j)] >> 8 & 0xff)) >> 6 == 3)
            return word0 & 0x3f;
        else
            return -1;
    }

    /**
     * Draws object i at origin (j, k), limited to the rectangle from (l, i1) to (j1, k1). An entry
     * with kind or variant -1 is skipped; the Graphics clip is left changed for static kinds.
     */
    public final void drawClipped(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1)
    {
        byte byte0 = objectEntries[i][0];
        byte byte1 = objectEntries[i][1];
        if(byte0 == -1 || byte1 == -1)
            return;
        byte byte2 = objectEntries[i][2];
        byte byte3 = objectEntries[i][3];
        // The tile's screen point, moved left by half a tile and up by height times heightStep;
        // the variant anchor is added below.
        int l1 = (j + renderer.tileToScreenX(byte2, byte3)) - tileHalfWidth;
        int i2 = k + renderer.tileToScreenY(byte2, byte3);
        i2 -= getCellHeight(byte2, byte3) * heightStep;
        // Bit 7 of the kind byte selects an animation: kind byte 0x9B has it set, strips to kind
        // 27, and with firstAnimId 26 draws animations[1].
        boolean animated = (byte0 & 0x80) >> 7 == 1;
        int k2;
        int l2;
        int i3;
        int j3;
        if(animated)
        {
            byte0 &= 0x7f;
            k2 = animations[byte0 - firstAnimId].minX;
            l2 = animations[byte0 - firstAnimId].minY;
            i3 = animations[byte0 - firstAnimId].getFrameWidth(byte1, System.currentTimeMillis());
            j3 = animations[byte0 - firstAnimId].getFrameHeight(byte1, System.currentTimeMillis());
        } else
        {
            l2 = 0;
            k2 = 0;
            i3 = objectBounds[byte0][(byte1 << 2) + 2];
            j3 = objectBounds[byte0][(byte1 << 2) + 3];
        }
        l1 += objectAnchors[byte0][(byte1 << 1) + 0];
        i2 += objectAnchors[byte0][(byte1 << 1) + 1];
        // Animated frames are tested with the Sprite's minX and minY offsets; static ones start at
        // the anchor.
        if(!isVisible(l1 + k2, i2 + l2, i3, j3))
            return;
        if(!animated)
        {
            g.setClip(l1, i2, i3, j3);
            // The last four parameters are left, top, right and bottom, turned here into a width
            // and height for clipRect.
            g.clipRect(l, i1, j1 - l, k1 - i1);
            // The clip shows only the variant's region; the whole sheet is shifted back by the
            // region's x and y so that region lands at the clip.
            g.drawImage(overlayImages[byte0], l1 - objectBounds[byte0][(byte1 << 2) + 0], i2 - objectBounds[byte0][(byte1 << 2) + 1], Graphics.TOP | Graphics.LEFT);
        } else
        {
            // Animated kinds are drawn at the current time without the extra clip rectangle.
            animations[byte0 - firstAnimId].drawFrame(g, byte1, System.currentTimeMillis(), l1, i2, true, 0);
        }
    }

    /**
     * Returns the first object whose x, y bytes match, or -1.
     */
    public final int findObject(int i, int j)
    {
        for(int k = 0; k < objectEntries.length; k++)
            if(objectEntries[k][2] == i && objectEntries[k][3] == j)
                return k;

        return -1;
    }

    /**
     * Draws object i like drawClipped but clipped only to the variant's own region, then draws the
     * cell's table overlay when its cell has a row.
     */
    public final void drawObject(Graphics g, int i, int j, int k)
    {
        byte byte0 = objectEntries[i][0];
        byte byte1 = objectEntries[i][1];
        if(byte0 == -1 || byte1 == -1)
            return;
        byte byte2 = objectEntries[i][2];
        byte byte3 = objectEntries[i][3];
        int l = (j + renderer.tileToScreenX(byte2, byte3)) - tileHalfWidth;
        int i1 = k + renderer.tileToScreenY(byte2, byte3);
        i1 -= getCellHeight(byte2, byte3) * heightStep;
        boolean animated = (byte0 & 0x80) >> 7 == 1;
        int k1;
        int l1;
        int i2;
        int j2;
        if(animated)
        {
            byte0 &= 0x7f;
            k1 = animations[byte0 - firstAnimId].minX;
            l1 = animations[byte0 - firstAnimId].minY;
            i2 = animations[byte0 - firstAnimId].getFrameWidth(byte1, System.currentTimeMillis());
            j2 = animations[byte0 - firstAnimId].getFrameHeight(byte1, System.currentTimeMillis());
        } else
        {
            l1 = 0;
            k1 = 0;
            i2 = objectBounds[byte0][(byte1 << 2) + 2];
            j2 = objectBounds[byte0][(byte1 << 2) + 3];
        }
        l += objectAnchors[byte0][(byte1 << 1) + 0];
        i1 += objectAnchors[byte0][(byte1 << 1) + 1];
        if(!isVisible(l + k1, i1 + l1, i2, j2))
            return;
        if(!animated)
        {
            g.setClip(l, i1, objectBounds[byte0][(byte1 << 2) + 2], objectBounds[byte0][(byte1 << 2) + 3]);
            g.drawImage(overlayImages[byte0], l - objectBounds[byte0][(byte1 << 2) + 0], i1 - objectBounds[byte0][(byte1 << 2) + 1], Graphics.TOP | Graphics.LEFT);
        } else
        {
            animations[byte0 - firstAnimId].drawFrame(g, byte1, System.currentTimeMillis(), l, i1, true, 0);
        }
        int k2;
        if((k2 = findTableIndex(byte2, byte3)) != -1)
            renderer.drawOverlay(g, k2, j, k, l, i1, i2, j2);
    }

    /**
     * Compares the object rectangle with IsoMapView's static view rectangle.
     */
    private boolean isVisible(int i, int j, int k, int l)
    {
        return IsoMapView.rectsOverlap(i, j, k, l, IsoMapView.viewX, IsoMapView.viewY, IsoMapView.screenWidth, IsoMapView.screenHeight);
    }

    /**
     * Looks up the row keyed by the cell index: with mapWidth 20, cell (3, 2) has key 43.
     */
    public final int findTableIndex(int i, int j)
    {
        return binarySearch(cellIndex(i, j), 0, objectTable.length - 1);
    }

    public final short[] getTableRow(int i)
    {
        return objectTable[i];
    }

    /**
     * Recursive search over the inclusive row range j to k, returning the row index or -1.
     */
    private int binarySearch(int i, int j, int k)
    {
        if(k < j)
            return -1;
        int l = (j + k) / 2;
        if(objectTable[l][0] == i)
            return l;
        if(i < objectTable[l][0])
            return binarySearch(i, j, l - 1);
        else
            return binarySearch(i, l + 1, k);
    }

    private void setCell(int i, int j, short word0)
    {
        cellData[cellIndex(i, j)] = word0;
    }

    public final Image getImage(int i)
    {
        return images[i];
    }

    /**
     * Field k of primary sprite i in sheet j: 0 to 3 are rectangle values, 4 and 5 the offset
     * pair, and any other k is used as a rectangle slot.
     */
    public final int getSpriteValue(int i, int j, int k)
    {
        switch(k)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        default:
            return spriteRects[j][secondaryCounts[j] * 4 + i * 4 + k];

        case 4:
            return spriteOffsets[j][secondaryCounts[j] * 2 + i * 2];

        case 5:
            return spriteOffsets[j][secondaryCounts[j] * 2 + i * 2 + 1];
        }
    }

    /**
     * Same fields as getSpriteValue, but counted from the start of the arrays, where the secondary
     * records lie.
     */
    public final int getBaseSpriteValue(int i, int j, int k)
    {
        switch(k)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        default:
            return spriteRects[j][i * 4 + k];

        case 4:
            return spriteOffsets[j][i * 2];

        case 5:
            return spriteOffsets[j][i * 2 + 1];
        }
    }

    public final short getTileData(int i, int j)
    {
        return cellData[cellIndex(i, j)];
    }

    private int cellIndex(int i, int j)
    {
        return j * mapWidth + i;
    }

    /**
     * The cell's sheet group picks the sheet and its tile index picks a primary sprite's tile
     * byte.
     */
    public final int getCellTileIndex(int i, int j)
    {
        return spriteIndices[getCellGroup(i, j)][getTileIndex(i, j)];
    }

    /**
     * For cell data 0x1C47 this gives tile 7; the getters below give group 2, layer 4 and height
     * 3, and isCellSolid gives false.
     */
    public final int getTileIndex(int i, int j)
    {
        return cellData[cellIndex(i, j)] >> 0 & 0x1f;
    }

    public final int getCellGroup(int i, int j)
    {
        return cellData[cellIndex(i, j)] >> 5 & 7;
    }

    /**
     * The mask drops bit 15, so the solid flag never affects the height.
     */
    public final int getCellHeight(int i, int j)
    {
        return cellData[cellIndex(i, j)] >> 11 & 0xf;
    }

    public final int getCellLayer(int i, int j)
    {
        return cellData[cellIndex(i, j)] >> 8 & 7;
    }

    public final boolean isCellSolid(int i, int j)
    {
        if((cellData[cellIndex(i, j)] >> 15 & 1) == 1)
            return true;
        return false;
    }

    public final boolean inBounds(int i, int j)
    {
        if(i >= 0 && j >= 0 && i < mapWidth && j < mapHeight)
            return true;
        return false;
    }

    public final boolean isFriend(int i)
    {
        if(getFriendIndex(i) != -1)
            return true;
        return false;
    }

    /**
     * Compares the raw kind byte, so animated kinds, whose bit 7 makes the byte negative, never
     * match.
     */
    public final int getFriendIndex(int i)
    {
        byte byte0 = objectEntries[i][0];
        byte byte1 = objectEntries[i][1];
        for(int j = 0; j < friendTypes.length; j += 2)
            if(byte0 == friendTypes[j] && byte1 == friendTypes[j + 1])
                return j / 2;

        return -1;
    }

    public final boolean isTypeOne(int i)
    {
        byte byte0 = objectEntries[i][0];
        byte byte1 = objectEntries[i][1];
        for(int j = 0; j < typeOneCodes.length; j += 2)
            if(byte0 == typeOneCodes[j] && byte1 == typeOneCodes[j + 1])
                return true;

        return false;
    }

    public final boolean isTypeTwo(int i)
    {
        byte byte0 = objectEntries[i][0];
        byte byte1 = objectEntries[i][1];
        for(int j = 0; j < typeTwoCodes.length; j += 2)
            if(byte0 == typeTwoCodes[j] && byte1 == typeTwoCodes[j + 1])
                return true;

        return false;
    }

    public final boolean isTypeThree(int i)
    {
        byte byte0 = objectEntries[i][0];
        byte byte1 = objectEntries[i][1];
        for(int j = 0; j < typeThreeCodes.length; j += 2)
            if(byte0 == typeThreeCodes[j] && byte1 == typeThreeCodes[j + 1])
                return true;

        return false;
    }

    public final boolean isTypeFour(int i)
    {
        byte byte0 = objectEntries[i][0];
        byte byte1 = objectEntries[i][1];
        for(int j = 0; j < typeFourCodes.length; j += 2)
            if(byte0 == typeFourCodes[j] && byte1 == typeFourCodes[j + 1])
                return true;

        return false;
    }

    /**
     * Tests the fixed pair kind 22, variant 0.
     */
    public final boolean isTypeFive(int i)
    {
        byte byte0 = objectEntries[i][0];
        byte byte1 = objectEntries[i][1];
        if(byte0 == 22 && byte1 == 0)
            return true;
        return false;
    }

    /**
     * Maps codes 20, 28, 23, 24 and 82 to a fixed kind and variant and returns the first object
     * with that pair; any other code, or no match, gives -1.
     */
    public final int findObjectByCode(int i)
    {
        int j = 0;
        int k = 0;
        switch(i)
        {
        case 20:
            j = 26;
            k = 5;
            break;

        case 28:
            j = 26;
            k = 0;
            break;

        case 23:
            j = 25;
            k = 3;
            break;

        case 24:
            j = 25;
            k = 4;
            break;

        case 82:
            j = 25;
            k = 8;
            break;

        default:
            return -1;
        }
        for(int l = 0; l < objectEntries.length; l++)
            if(objectEntries[l][0] == j && objectEntries[l][1] == k)
                return l;

        return -1;
    }

    /**
     * Changes kind and variant without restamping cellPaint or solid bits, so cell tags keep the
     * old shapes; -1 in either field stops the object from being drawn.
     */
    public final void setObjectType(int i, byte byte0, byte byte1)
    {
        objectEntries[i][0] = byte0;
        objectEntries[i][1] = byte1;
    }
}
