/*
 * Checks the ring pages, quests, shop, words and saving, all through the one shared emulator
 * canvas. Each test first writes a save record with Emulator.continueGame, which goes back to the
 * menu and continues from that record, so every test starts in the world from a known state
 * whatever the previous test left. Key presses then drive the game loop, and the assertions read
 * the canvas's public fields. Some tests set fields directly to meet a condition without playing
 * up to it, then check that the next key press uses the new value.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Pages and progress on the home island: Lulu at (4,6), the shop at (8,4), the words at (4,4).
 */
public class PagesTest {

    private GameCanvas canvas;

    @Before
    public void setUp() {
        // Emulator.canvas only starts a new MIDlet when there is none or the last one ended, so
        // every test normally shares the same canvas.
        canvas = Emulator.canvas();
    }

    @Test
    public void questWaitsForItsThingsThenGrantsItsReward() throws Exception {
        // The hero stands at (4,5), next to Lulu at (4,6), with 30 coins, three of item (0,0) and
        // quest 1 active.
        Emulator.continueGame(0, 4, 5, 2, 30, new short[] { Emulator.slot(0, 0, 3) }, 1);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, canvas.mode);
        assertEquals(1, canvas.entryList.selectedIndex);
        // This FIRE comes before the quest's second thing is owned, so the mode does not move on;
        // two of item (0,1) are added only afterwards, and the next FIRE reaches mode 2 and quest
        // 2.
        Emulator.press(Emulator.FIRE);
        canvas.inventory.addItem(0, 1, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, canvas.mode);
        assertEquals(2, canvas.entryList.selectedIndex);
        // The three of item (0,0) were handed in, and the reward leaves at least 20 of item (0,1),
        // far more than the two that were added.
        assertFalse(canvas.inventory.hasEnough(0, 0, 1));
        assertTrue(canvas.inventory.hasEnough(0, 1, 20));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, canvas.mode);
    }

    @Test
    public void lastQuestLeadsToTheEndingAndBackToTheMenu() throws Exception {
        // The save is at quest 48 with the two type-1 items it needs, so a single FIRE completes
        // it and the index moves to 49, one past the last quest that ResourcesTest checks.
        Emulator.continueGame(0, 4, 3, 0, 30, new short[] { Emulator.slot(1, 3, 2), Emulator.slot(1, 7, 1) }, 48);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, canvas.mode);
        assertEquals(49, canvas.entryList.selectedIndex);
        assertTrue(canvas.scoreBonus > 0);
        // The paint has nothing to assert; it only runs the drawing of the reward and ending
        // screens.
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        assertEquals(13, canvas.screen);
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        // The ending screen (13) returns to the main menu (screen 4) on FIRE, without going back
        // to the world.
        Emulator.waitScreen(4);
    }

    @Test
    public void ringTurnsAroundAndOpensAndClosesThePages() throws Exception {
        // The cell (0,3) with nothing owned is the neutral start that the ring, sky and recipe
        // tests share.
        Emulator.continueGame(0, 0, 3, 3, 30, new short[0], 0);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(8, canvas.mode);
        // The ring turns around: LEFT from page 0 wraps to page 5, and the RIGHT below wraps back
        // to page 0, which FIRE then opens.
        Emulator.press(Emulator.LEFT);
        assertEquals(5, canvas.page);
        assertEquals(canvas.texts[48], canvas.labelText);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(0);
        assertEquals(0, canvas.page);
        Emulator.paint();
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, canvas.page);
        // After CLEAR closes the page, SOFT_LEFT opens the ring again on page 1, the page last
        // turned to, not on page 0.
        Emulator.press(Emulator.CLEAR);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(8, canvas.mode);
        assertEquals(1, canvas.page);
    }

    @Test
    public void eatingTakesOneFoodAndFillsItsBar() throws Exception {
        // Slot 0 holds two of food (0,1) and slot 1 holds one of item (0,4).
        Emulator.continueGame(0, 0, 3, 3, 30, new short[] { Emulator.slot(0, 1, 2), Emulator.slot(0, 4, 1) }, 0);
        Emulator.openPage(1);
        // With the bar at 99, eating still caps it at 100 and takes exactly one item from the
        // stack of two.
        canvas.barValues[0] = 99;
        Emulator.press(Emulator.FIRE);
        assertEquals(1, canvas.inventory.getCount(0));
        assertEquals(100, canvas.barValues[0]);
        canvas.barValues[0] = 50;
        Emulator.press(Emulator.RIGHT);
        // The item in the second slot is neither used nor changes the bar, so its count stays 1
        // and the bar stays at 50.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, canvas.inventory.getCount(1));
        assertEquals(50, canvas.barValues[0]);
    }

    @Test
    public void skyTravelsToTheChosenIsland() throws Exception {
        Emulator.continueGame(0, 0, 3, 3, 30, new short[0], 0);
        Emulator.openPage(2);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.heroSlot == 3 && canvas.screen == 12;
            }
        });
        // Arrivals hold three values per island, with col and row first as ResourcesTest reads
        // them, so indices 3 and 4 are the second triple.
        assertEquals(canvas.map.arrivals[3], canvas.hero.cellCol);
        assertEquals(canvas.map.arrivals[4], canvas.hero.cellRow);
    }

    @Test
    public void recipeIsMadeOnlyFromItsThings() throws Exception {
        Emulator.continueGame(0, 0, 3, 3, 30, new short[] { Emulator.slot(0, 0, 1) }, 0);
        // With only one of item (0,0) the recipe cannot be confirmed, and a second FIRE stays in
        // mode 5 without making item (1,0).
        Emulator.openPage(4);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, canvas.mode);
        assertFalse(canvas.canConfirm);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, canvas.mode);
        assertFalse(canvas.inventory.hasEnough(1, 0, 1));
        Emulator.press(Emulator.CLEAR);
        // This writes a stack of three of item (0,0) straight into slot 1 beside the single one in
        // slot 0, so the test can check which stack the recipe takes from.
        canvas.inventory.setSlot(Emulator.slot(0, 0, 3), 1);
        canvas.inventory.addItem(0, 1, 1);
        Emulator.press(Emulator.FIRE);
        assertTrue(canvas.canConfirm);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, canvas.mode);
        assertTrue(canvas.inventory.hasEnough(1, 0, 1));
        // Two berries from the stack of three; the single berry stays.
        assertEquals(Emulator.slot(0, 0, 1), canvas.inventory.getSlot(0));
        assertEquals(1, canvas.inventory.getCount(1));
    }

    @Test
    public void shopBuysOnlyWithCoinsAndSellsForTheValue() throws Exception {
        // The hero stands at (8,3), above the shop at (8,4), and the save's 3 coins load into
        // scoreBase.
        Emulator.continueGame(0, 8, 3, 2, 3, new short[0], 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, canvas.page);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, canvas.mode);
        assertFalse(canvas.canConfirm);
        // Confirming without enough coins does not charge anything, so scoreBase stays 3.
        Emulator.press(Emulator.FIRE);
        assertEquals(3, canvas.scoreBase);
        Emulator.press(Emulator.CLEAR);
        canvas.scoreBase = 10;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // Buying one of item (0,0) costs 4: 10 - 4 = 6.
        assertEquals(6, canvas.scoreBase);
        assertTrue(canvas.inventory.hasEnough(0, 0, 1));
        Emulator.press(Emulator.RIGHT);
        assertEquals(7, canvas.page);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, canvas.mode);
        Emulator.press(Emulator.FIRE);
        // Selling the only item adds its catalog value to the coins and empties slot 0.
        assertEquals(6 + canvas.itemCatalog.getValue(0, 0), canvas.scoreBase);
        assertTrue(canvas.inventory.isEmptySlot(0));
        // Two buys in a row: both "+1" floats rise and both are drawn.
        Emulator.press(Emulator.CLEAR);
        Emulator.press(Emulator.LEFT);
        assertEquals(6, canvas.page);
        canvas.scoreBase = 8;
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.FIRE);
        }
        // Four presses make two open-and-buy pairs at 4 coins each: 8 - 2 × 4 = 0.
        assertEquals(0, canvas.scoreBase);
        // Reflection returns the renderer's own floatTexts array, so the wait below sees it change
        // live, and writing to it changes what the next paint draws.
        final int[] floats = floats();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Waits until entry 3 has fallen to 20 or less while entry 7 is still between 0
                // and 40, a moment when both floats are shown.
                return floats[3] <= 20;
            }
        });
        assertTrue(floats[7] > 0 && floats[7] < 40);
        Image both = Emulator.paint();
        floats[4] = 1000; // the second float moved off the page
        // If the second float were not drawn, changing entry 4 would leave the pixels the same.
        assertFalse(Arrays.equals(pixels(both), pixels(Emulator.paint())));
    }

    private int[] floats() throws Exception {
        Field field = Game.class.getDeclaredField("floatTexts");
        field.setAccessible(true);
        return (int[]) field.get(canvas.renderer);
    }

    /**
     * Reads the ARGB pixels at the 128 × 160 size that Emulator.paint draws.
     */
    private static int[] pixels(Image image) {
        int[] rgb = new int[128 * 160];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }

    @Test
    public void wordIsLearnedOnlyForItsPrice() throws Exception {
        // The hero stands at (4,3), above the words at (4,4), with 5 coins, which is less than the
        // first word's price of 10.
        Emulator.continueGame(0, 4, 3, 2, 5, new short[0], 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(8, canvas.page);
        Emulator.press(Emulator.FIRE);
        assertFalse(canvas.canConfirm);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, canvas.wordPrices[0]);
        Emulator.press(Emulator.CLEAR);
        canvas.scoreBase = 30;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // A learned word's price drops to 0 and its cost is paid: 30 - 10 = 20.
        assertEquals(0, canvas.wordPrices[0]);
        assertEquals(20, canvas.scoreBase);
    }

    @Test
    public void savedGameContinuesAsItWas() throws Exception {
        Emulator.continueGame(3, 10, 8, 1, 42, new short[] { Emulator.slot(0, 3, 5), Emulator.slot(1, 2, 1) }, 7);
        // Walking left for 800 ms moves the hero off the saved cell, so the saved position differs
        // from the one the record was written with.
        Emulator.hold(Emulator.LEFT, 800);
        canvas.wordPrices[5] = 0;
        canvas.skillStars[2] = 3;
        Emulator.openPage(5);
        Emulator.press(Emulator.DOWN);
        // On page 5 the second row is chosen, and the game is saved from the world, which ends in
        // mode 1.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, canvas.mode);
        int[] saved = { canvas.heroSlot, canvas.hero.cellCol, canvas.hero.cellRow, canvas.hero.slotIndex, canvas.scoreBase,
                canvas.barValues[0], canvas.barValues[2], canvas.skillStars[2], canvas.wordPrices[5], canvas.inventory.getSlot(0),
                canvas.inventory.getSlot(1), canvas.entryList.selectedIndex };
        Emulator.toMenu();
        // Zeroing the coins after the save means the comparison passes only if loading restores
        // them from the record.
        canvas.scoreBase = 0;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(12);
        int[] loaded = { canvas.heroSlot, canvas.hero.cellCol, canvas.hero.cellRow, canvas.hero.slotIndex, canvas.scoreBase,
                canvas.barValues[0], canvas.barValues[2], canvas.skillStars[2], canvas.wordPrices[5], canvas.inventory.getSlot(0),
                canvas.inventory.getSlot(1), canvas.entryList.selectedIndex };
        assertArrayEquals(saved, loaded);
        // The name written by continueGame is kept through the game's own save.
        assertEquals("TEST", canvas.hero.name);
    }
}
