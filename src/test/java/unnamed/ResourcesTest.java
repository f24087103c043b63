/*
 * Opens every resource the game uses through ResourceIndex and reads each with the class that
 * decodes it: images, bitmap fonts, sprite animations and the tune. A truecolor PNG must be
 * rejected by the palette patcher. The second test loads each of the eight island maps, checks
 * every arrival cell, and gathers the friends and the gatherable items found on the maps. Each
 * quest step must then point at one of those friends or items, or at a made item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Every resource the game opens, read back through ResourceIndex and its own reader.
 */
public class ResourcesTest {

    private static final String[] IMAGES = { "lq.png", "logohasbro.png", "cover.png", "ending.png", "island.png", "ibuttons.png", "idown.png",
            "points.png", "iconBars.png", "feather.png", "arrows.png", "popup.png", "sign.png", "trame.png", "menuTitle.png", "menuGrass.png",
            "menuTreeBig.png", "menuTreeSmall.png", "iconsMenu.png", "p1.png", "p2.png", "p3.png", "p4.png", "p5.png" };

    @Test
    public void imagesFontsAndSpritesLoad() throws Exception {
        // A running MIDlet is started before any resource is opened.
        Emulator.canvas();
        ResourceIndex index = new ResourceIndex();
        for (int i = 0; i < IMAGES.length; i++) {
            assertNotNull(IMAGES[i], index.loadImage(IMAGES[i]));
        }
        assertEquals(25, index.loadImage("arrows.png").getHeight());
        BitmapFont font = new BitmapFont(index.openStream("fontGame.ssf"), new int[][] { { 0x00DEFB13 } });
        font.setStyle(1);
        assertTrue(font.lineHeight > 0);
        assertTrue(font.measureText("Hello".toCharArray()) > font.measureText("Hi".toCharArray()));
        assertTrue(new BitmapFont(index.openStream("fontMenu.ssf"), null).measureText("Menu".toCharArray()) > 0);
        String[] sprites = { "furby.lqa", "bebe.lqa", "items.lqa", "polvo.lqa", "wo0.lqa", "wo1.lqa", "wo2.lqa" };
        // Furby and bebe each need seven sequences, items.lqa one per found or made item, and the
        // other sprites one each; every one of those must have a frame wider than 0.
        int[] sequences = { 7, 7, ItemCatalog.FOUND + ItemCatalog.MADE, 1, 1, 1, 1 };
        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite = new Sprite(index.openStream(sprites[i]));
            for (int s = 0; s < sequences[i]; s++) {
                assertTrue(sprites[i], sprite.getFrameWidth(s, 100) > 0);
            }
        }
        assertNotNull(index.readBytes("tune.mid"));
        // A truecolor PNG has no palette to patch, even with a 32 KB data chunk.
        BufferedImage noise = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        // The fixed seed makes the noise repeatable; random pixels hardly compress, so the PNG
        // gets a large data chunk.
        Random random = new Random(1);
        for (int i = 0; i < 128 * 128; i++) {
            noise.setRGB(i % 128, i / 128, random.nextInt());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", png);
        assertFalse(GameUtils.patchPalette(png.toByteArray(), new int[] { 0x00DEFB13 }));
    }

    @Test
    public void mapsHoldTheirArrivalsAndQuestsCanBeDone() {
        GameCanvas canvas = Emulator.canvas();
        boolean[] npcs = new boolean[12];
        boolean[] gathered = new boolean[ItemCatalog.FOUND];
        // Arrivals hold col and row for each island at planet*3 and planet*3+1, and planets holds
        // at planet*3+2 the map to load.
        for (int planet = 0; planet < 8; planet++) {
            TileMap map = new TileMap(canvas.renderer);
            IsoMapView view = new IsoMapView(canvas.renderer);
            view.setMap(map);
            view.loadMap(map.planets[planet * 3 + 2]);
            int col = map.arrivals[planet * 3];
            int row = map.arrivals[planet * 3 + 1];
            assertTrue(map.inBounds(col, row));
            assertTrue(map.isCellSolid(col, row));
            // Friends are marked over all eight maps together, so a quest may send the player to a
            // friend on another island.
            for (int i = 0; i < map.getObjectCount(); i++) {
                if (map.isFriend(i)) {
                    npcs[map.getFriendIndex(i)] = true;
                }
            }
            for (int i = 0; i < map.getEntryCount(); i++) {
                // Entries with field 2 equal to 0 count as gatherable, with their item id in field
                // 3.
                if (map.getEntryField(i, 2) == 0) {
                    gathered[map.getEntryField(i, 3)] = true;
                }
            }
        }
        QuestTable quests = canvas.entryList;
        for (int q = 0; q < 49; q++) {
            int talks = 0;
            // Step 0 is skipped; the later steps are kind 1 (a friend to talk to), kind 2 (a
            // gathered item) or kind 3 (a made item).
            for (int step = 1; step < quests.getEntryTotal(q); step++) {
                int kind = quests.getEntryKind(q, step);
                int id = quests.getEntryId(q, step);
                if (kind == 1) {
                    talks++;
                    assertTrue("quest " + q, npcs[id]);
                } else if (kind == 2) {
                    assertTrue("quest " + q, gathered[id]);
                } else {
                    assertEquals(3, kind);
                    assertTrue("quest " + q, id < ItemCatalog.MADE);
                }
            }
            // Every quest has exactly one step of talking to a friend.
            assertEquals(1, talks);
            assertTrue(quests.getName(q).length() > 0);
        }
    }
}
