package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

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

    private void paints() {
        Image image = Image.createImage(128, 160);
        canvas.paint(image.getGraphics());
    }

    @Test
    public void startsAndPaintsTheMenu() {
        assertEquals(4, canvas.screen);
        assertEquals(canvas.texts[1], canvas.listItems[0]);
        paints();
    }

    @Test
    public void menuHighlightWrapsAndChoosesInstructions() {
        Emulator.press(Emulator.UP);
        assertEquals(5, canvas.page);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, canvas.screen);
        paints();
        Emulator.press(Emulator.DOWN);
        assertEquals(1, canvas.scrollPos);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, canvas.screen);
    }

    @Test
    public void continueWithoutSaveSaysSo() {
        while (canvas.page != 1) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(3, canvas.screen);
        paints();
        Emulator.press(Emulator.FIRE);
        assertEquals(4, canvas.screen);
    }

    @Test
    public void helpPagesTurnBothWays() {
        while (canvas.page != 3) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(8, canvas.screen);
        Emulator.press(Emulator.LEFT);
        assertEquals(6, canvas.subIndex);
        paints();
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, canvas.subIndex);
    }

    @Test
    public void nameEntryTypesByMultiTapAndRefusesAnEmptyName() {
        while (canvas.page != 0) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(9, canvas.screen);
        Emulator.press(Emulator.FIRE);
        assertEquals(9, canvas.screen);
        canvas.keyPressed('4');
        canvas.keyPressed('4');
        canvas.keyPressed('6');
        Emulator.press('6');
        assertEquals("HN", canvas.infoView.getText());
        Emulator.press(Emulator.CLEAR);
        assertEquals("H", canvas.infoView.getText());
        paints();
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(10);
        paints();
        assertTrue(canvas.texts[147].length() > 0);
    }
}
