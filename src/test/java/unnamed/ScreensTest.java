/*
 * JUnit tests that drive the game's opening screens through the Emulator helpers, pressing keys on
 * the canvas and checking its screen number, highlighted page, scroll position and name text after
 * each step. Before each test, setUp fetches the canvas and calls Emulator.toMenu, so most tests
 * begin on screen 4, the menu. The first test calls Emulator.start again to see the logo and cover
 * screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens before the world, driven by keys through the canvas the MIDlet made.
 */
public class ScreensTest {

    private GameCanvas canvas;

    @Before
    public void setUp() {
        canvas = Emulator.canvas();
        Emulator.toMenu();
    }

    @Test
    public void startsWithTheLogosAndTheCoverThenAKeyOpensTheMenu() {
        // Emulator.start replaces the canvas from setUp, so the later asserts read the canvas this
        // start returns.
        canvas = Emulator.start();
        Emulator.waitScreen(1);
        Emulator.paint();
        Emulator.waitScreen(5);
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        assertEquals(4, canvas.screen);
        // The menu's first entry must be the same string as texts[1].
        assertEquals(canvas.texts[1], canvas.listItems[0]);
        Emulator.paint();
    }

    /**
     * The last row of the scroll track's border in column 117: the text block ends above it.
     */
    private static int trackBottom(Image image) {
        // Reads the pixels of column 117 for rows 0 to 159, one pixel per row with scan length 1.
        int[] rgb = new int[160];
        image.getRGB(rgb, 0, 1, 117, 0, 1, 160);
        int y = 159;
        // Scans upward from the bottom row and stops at the first pixel whose colour, with alpha
        // masked off, is 0x27801F.
        while ((rgb[y] & 0xffffff) != 0x27801F) {
            y--;
        }
        return y;
    }

    @Test
    public void menuHighlightWrapsAndChoosesInstructions() {
        // UP from the first entry wraps the highlight to page 5. The three DOWN presses then move
        // it on before FIRE opens screen 6.
        Emulator.press(Emulator.UP);
        assertEquals(5, canvas.page);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, canvas.screen);
        Image image = Emulator.paint();
        int bottom = trackBottom(image);
        // Takes the 100-pixel-wide strip from x 13 that lies below the track's border. If bottom
        // is 150, that is rows 151 to 159, so 9 rows and 900 pixels.
        int[] rgb = new int[100 * (159 - bottom)];
        image.getRGB(rgb, 0, 100, 13, bottom + 1, 100, 159 - bottom);
        // Every pixel in that strip must be the background colour 0x29301D, so no text is drawn
        // below the track.
        for (int i = 0; i < rgb.length; i++) {
            assertEquals(0x29301D, rgb[i] & 0xffffff);
        }
        Emulator.press(Emulator.DOWN);
        assertEquals(1, canvas.scrollPos);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, canvas.screen);
    }

    @Test
    public void aboutFitsItsTextAndGoesBack() {
        Emulator.chooseMenu(4);
        assertEquals(7, canvas.screen);
        Emulator.paint();
        // A scrollPos that stays 0 after DOWN shows the about text has nothing to scroll.
        assertTrue(canvas.visibleRows <= canvas.textLines.length);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, canvas.scrollPos);
        Emulator.press(Emulator.CLEAR);
        assertEquals(4, canvas.screen);
    }

    @Test
    public void exitAsksFirstAndYesEndsTheGame() {
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(11, canvas.screen);
        Emulator.paint();
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, canvas.screen);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        assertFalse(canvas.running);
        // After the second SOFT_LEFT, the current MIDlet must no longer be a GameMIDlet.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }

    @Test
    public void continueWithoutSaveSaysSo() {
        Emulator.chooseMenu(1);
        assertEquals(3, canvas.screen);
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        assertEquals(4, canvas.screen);
    }

    @Test
    public void helpPagesTurnBothWays() {
        Emulator.chooseMenu(3);
        assertEquals(8, canvas.screen);
        // LEFT on the first help page wraps to page 6. Two RIGHT presses then go 6, 0, 1, which
        // shows the pages wrap at both ends.
        Emulator.press(Emulator.LEFT);
        assertEquals(6, canvas.subIndex);
        Emulator.paint();
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, canvas.subIndex);
    }

    @Test
    public void nameEntryTypesByMultiTapAndTheIntroLeadsItIntoTheWorld() {
        Emulator.chooseMenu(0);
        assertEquals(9, canvas.screen);
        // FIRE with an empty name leaves the game on screen 9.
        Emulator.press(Emulator.FIRE);
        assertEquals(9, canvas.screen);
        Emulator.press('2');
        Emulator.press(Emulator.CLEAR);
        Emulator.press('2');
        assertEquals("A", canvas.nameEntry.getText());
        // Raw keyPressed calls tap the same key twice, 4 then 4, to reach H. Then 6 and a pressed
        // 6 give N.
        canvas.keyPressed('4');
        canvas.keyPressed('4');
        canvas.keyPressed('6');
        Emulator.press('6');
        assertEquals("AHN", canvas.nameEntry.getText());
        Emulator.press(Emulator.CLEAR);
        assertEquals("AH", canvas.nameEntry.getText());
        // Each change of key commits the letter before it. Keys 3,2,3,2,3,2,3 add DADADAD, and the
        // two taps of 5 give K, for ten letters.
        String keys = "32323235";
        for (int i = 0; i < keys.length(); i++) {
            canvas.keyPressed(keys.charAt(i));
        }
        Emulator.press('5');
        assertEquals("AHDADADADK", canvas.nameEntry.getText());
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(10);
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(12);
        assertEquals("AHDADADADK", canvas.hero.name);
    }
}
