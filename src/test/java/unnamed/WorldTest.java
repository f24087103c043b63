/*
 * JUnit tests of walking, gathering, resting and the timing game on planet 0. Each test loads a
 * saved state with Emulator.continueGame and then holds or presses keys, reading the hero,
 * inventory, mode and bar values from the canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The home island (planet 0): arrival on the pier at (0,3), berries at (6,2), the drum at (7,7).
 */
public class WorldTest {

    private GameCanvas canvas;

    @Before
    public void setUp() {
        canvas = Emulator.canvas();
    }

    @Test
    public void walkingStopsAtTheMapEdgeAndGoesOnLand() throws Exception {
        Emulator.continueGame(0, 0, 3, 3, 30, new short[0], 0);
        // After the first hold the hero stands at the edge. A second hold must not move x, and it
        // must leave the hero in column 0 and frozen.
        Emulator.hold(Emulator.LEFT, 600);
        int x = canvas.hero.x;
        Emulator.hold(Emulator.LEFT, 600);
        assertEquals(x, canvas.hero.x);
        assertEquals(0, canvas.hero.cellCol);
        assertTrue(canvas.hero.frozen);
        Emulator.hold(Emulator.RIGHT, 1500);
        assertTrue(canvas.hero.cellCol >= 1);
        assertEquals(3, canvas.hero.cellRow);
    }

    @Test
    public void gatheringNeedsRoomAndFillsTheBag() throws Exception {
        // Fills all 21 bag slots with Emulator.slot(1, 7, 99), so the bag has no room.
        short[] full = new short[21];
        for (int i = 0; i < full.length; i++) {
            full[i] = Emulator.slot(1, 7, 99);
        }
        Emulator.continueGame(0, 6, 3, 0, 30, full, 0);
        Emulator.press(Emulator.FIRE);
        // Gathering with a full bag gives mode 1 with selectedId -2, not the gathering mode.
        assertEquals(1, canvas.mode);
        assertEquals(-2, canvas.selectedId);
        Emulator.press(Emulator.FIRE);
        // Writing 0 into slot 20 frees room, so the next FIRE starts gathering (mode 12). It ends
        // with two of item 0 in that slot.
        canvas.inventory.setSlot((short) 0, 20);
        Emulator.press(Emulator.FIRE);
        assertEquals(12, canvas.mode);
        Emulator.waitMode(0);
        assertEquals(2, canvas.inventory.getCount(20));
        assertEquals(0, canvas.inventory.getItemId(20));
    }

    @Test
    public void restingOnTheBedRaisesItsBar() throws Exception {
        Emulator.continueGame(0, 3, 6, 2, 30, new short[0], 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(11, canvas.mode);
        // Reads which bar the bed raises, and by how much, before the rest ends.
        int bar = canvas.view.getSpotValue();
        int amount = canvas.view.getSpotAmount();
        Emulator.waitMode(0);
        // 50 from the save, less at most three falls in the ten seconds.
        assertTrue(canvas.barValues[bar] >= 47 + amount);
    }

    private void stopMarkerAt(final int position) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The marker runs from 0 to 99 once every 750 ms of elapsed time. For example, 375
                // ms gives 37500 / 750 = 50.
                return (System.currentTimeMillis() - canvas.startTime) * 100L / 750L % 100 == position;
            }
        });
        canvas.keyPressed(Emulator.FIRE);
        canvas.keyReleased(Emulator.FIRE);
        // Sleeps 200 ms so the game can react to the key before the test asserts.
        GameCanvas.sleep(200);
    }

    @Test
    public void timingGamePaysAHitAndNothingForAMiss() throws Exception {
        Emulator.continueGame(0, 6, 7, 3, 30, new short[0], 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, canvas.mode);
        // Stopping 8 past bar1Value counts as a hit: mode 7, and a scoreBase above 30.
        stopMarkerAt(canvas.bar1Value + 8);
        assertEquals(7, canvas.mode);
        assertTrue(canvas.scoreBase > 30);
        int coins = canvas.scoreBase;
        Emulator.waitMode(0);
        Emulator.press(Emulator.FIRE);
        // Stopping 60 past bar1Value, wrapped into 0 to 99, is a miss. The score stays the same,
        // and the game returns to mode 1 with selectedId -2.
        stopMarkerAt((canvas.bar1Value + 60) % 100);
        assertEquals(coins, canvas.scoreBase);
        Emulator.waitMode(1);
        assertEquals(-2, canvas.selectedId);
    }
}
