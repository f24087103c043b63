package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run the way MicroEmulator's Headless does, and drives its canvas
 * with key codes as the emulator window sends them.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    private static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    /**
     * The running game's canvas, started anew when there is none or the last one has ended.
     */
    static synchronized GameCanvas canvas() {
        // A test that exits the game leaves running false, so the next caller gets a new game
        // rather than a dead canvas.
        if (canvas == null || !canvas.running) {
            start();
            // Screen 5 follows the logos; from there a key opens the menu.
            waitScreen(5);
        }
        return canvas;
    }

    /**
     * Ends the running game, if any, and starts a new one as Headless does; returns its canvas as
     * soon as it is shown.
     */
    static synchronized GameCanvas start() {
        if (canvas != null && canvas.running) {
            ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).exit();
        }
        // The old canvas may still be current just after Headless starts, so the wait needs it to
        // tell the new canvas apart.
        final GameCanvas old = canvas;
        Headless.main(new String[] { "--usesystemclassloader", "unnamed.GameMIDlet" });
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas
                        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != old;
            }
        });
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return canvas;
    }

    static void waitFor(Condition condition) {
        // A stuck game fails after 20 s instead of hanging the run; the condition is polled every
        // 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            GameCanvas.sleep(20);
        }
    }

    static void waitScreen(final int screen) {
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.screen == screen;
            }
        });
    }

    static void waitMode(final int mode) {
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.mode == mode;
            }
        });
    }

    /**
     * Paints the current screen into an image, as the display would.
     */
    static Image paint() {
        // 128 by 160 is the size the tests read back pixel by pixel.
        Image image = Image.createImage(128, 160);
        canvas.paint(image.getGraphics());
        return image;
    }

    /**
     * Presses and releases a key, then gives the game loop time to take it.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        GameCanvas.sleep(120);
    }

    /**
     * The key stays down for millis, so the game sees it held, not tapped.
     */
    static void hold(int key, int millis) {
        canvas.keyPressed(key);
        GameCanvas.sleep(millis);
        canvas.keyReleased(key);
        GameCanvas.sleep(120);
    }

    /**
     * Goes back to the main menu from wherever the game is.
     */
    static void toMenu() {
        // Gives up after 50 steps. From the world, soft right alone does not lead out, so it goes
        // through quitWorld.
        for (int tries = 0; canvas.screen != 4; tries++) {
            if (tries == 50) {
                throw new AssertionError("the menu is not reached");
            } else if (canvas.screen == 12) {
                quitWorld();
            } else {
                press(SOFT_RIGHT);
            }
            // Screen 2 is passed through, so the loop does not test the screen or press again
            // until it has gone.
            waitFor(new Condition() {
                public boolean holds() {
                    return canvas.screen != 2;
                }
            });
        }
    }

    private static void quitWorld() {
        // Clear until the ring is up (mode 8), turn to page 5 and go into it; the keys after that
        // follow that page's choices.
        while (canvas.mode != 8) {
            press(CLEAR);
        }
        while (canvas.page != 5) {
            press(LEFT);
        }
        press(FIRE);
        waitMode(0);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
    }

    /**
     * Highlights a row of the main menu and chooses it.
     */
    static void chooseMenu(int row) {
        // Moves only down; the highlight wraps, so any row is reached from any start.
        while (canvas.page != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Writes a saved game in the game's record layout and continues it from the menu.
     */
    static void continueGame(int island, int col, int row, int facing, int coins, short[] slots, int quest) throws Exception {
        toMenu();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // Field order and widths must match what the game reads back; the hero name comes back as
        // "TEST".
        data.writeUTF("TEST");
        // writeByte keeps only the low 8 bits, so island, col, row, facing and quest must be 0 to
        // 255.
        data.writeByte(island);
        data.writeByte(col);
        data.writeByte(row);
        data.writeByte(facing);
        data.writeInt(coins);
        // The zero int, three bytes of 50, eight zero bytes and 108 shorts of 10 are fixed values
        // for fields no test sets.
        data.writeInt(0);
        for (int i = 0; i < 3; i++) {
            data.writeByte(50);
        }
        for (int i = 0; i < 8; i++) {
            data.writeByte(0);
        }
        for (int i = 0; i < 108; i++) {
            data.writeShort(10);
        }
        // Exactly 21 slots are written: slots past the given array are 0, and entries past 21 are
        // dropped.
        for (int i = 0; i < 21; i++) {
            data.writeShort(i < slots.length ? slots[i] : 0);
        }
        data.writeByte(quest);
        // The record must exist before Continue, menu row 1, is chosen; without it that row shows
        // screen 3 instead.
        GameUtils.saveRecord("save", out);
        chooseMenu(1);
        waitScreen(12);
        // Screen 12 can appear before the world takes keys; the extra pause keeps the first press
        // from being lost.
        GameCanvas.sleep(200);
    }

    /**
     * Opens page p of the ring from the world and goes into it.
     */
    static void openPage(int p) {
        press(SOFT_RIGHT);
        // Turns only right, until page p comes round.
        while (canvas.page != p) {
            press(RIGHT);
        }
        press(FIRE);
        waitMode(0);
        press(FIRE);
    }

    /**
     * An inventory slot as Inventory packs it.
     */
    static short slot(int type, int id, int count) {
        // Count goes in bits 8 and up, type in bit 7 and id in bits 0 to 6. For example, slot(0,
        // 0, 3) is 0x300 = 768 and slot(1, 3, 2) is 0x200 | 0x80 | 3 = 643. An id from 128 or a
        // type above 1 runs into the next field, and counts from 128 make the short negative.
        return (short) ((count << 8) | (type << 7) | id);
    }
}
