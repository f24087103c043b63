/*
 * Draws every screen of the game on a 128×160 canvas and owns the images, fonts and sprites those
 * screens use. loadResource and releaseResource map small integer ids to asset fields, and each
 * load advances a counter that drawProgressBar turns into a filled bar, so a loading sequence is
 * setProgressMax(n) followed by n load or advance calls. The draw methods read most of their state
 * from the shared GameCanvas (mode, page, screen, texts, scroll position, inventory, timers) and
 * write some layout figures back to it, such as visibleRows, rowsShown, lineLimit and textLines.
 * Floating "+n X" popups live in a fixed pool of seven slots: addFloat fills it, tickFloats ages
 * it, and drawWorld and drawPage draw it. Assets must be loaded before the methods that draw them,
 * because most draw methods use their image or font fields without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * Source of nearly all state read while drawing, and the target of the repaint and
     * serviceRepaints calls that force a frame during loading and releasing.
     */
    public GameCanvas canvas;
    /**
     * Static and mutable, so its value is shared by all instances; drawTextPanel indents both the
     * speaker title and the wrapped text by this margin plus one line height.
     */
    public static int leftMargin = 32;
    /**
     * Cleared by showLoadingScreen and set by drawProgressBar once it has painted a preview image.
     * While it stays true, later progress repaints draw only the bar and leave the background and
     * preview alone. If no preview was loaded the flag stays false and every repaint clears the
     * screen again.
     */
    public boolean imageLoaded;
    public BitmapFont menuFont = null;
    public BitmapFont gameFont = null;
    /**
     * Never loaded by itself: resource 3 points it at gameFont, so resource 2 must be loaded first
     * or it stays null. Releasing 2 alone leaves this field holding the same font object.
     */
    public BitmapFont currentFont = null;
    private Image coverImage = null;
    private Image islandImage = null;
    /**
     * Non-null only during the forced repaint inside showLoadingScreen; drawProgressBar is its
     * only reader.
     */
    private Image previewImage = null;
    private Image buttonsImage = null;
    private Image downImage = null;
    private Image pointsImage = null;
    private Image iconBarsImage = null;
    private Image arrowsImage = null;
    private Image popupImage = null;
    private Image tileImage = null;
    private Image menuIconsImage = null;
    public Image signImage = null;
    public Image logoImage = null;
    public Image featherImage = null;
    /**
     * Resources 6 and 15 both load into this one field from different files, so whichever was
     * loaded last is the one in use; releasing either id clears it.
     */
    public Sprite characterAnim = null;
    public Sprite itemsAnim = null;
    public Sprite polvoAnim = null;
    /**
     * Built by resource 5; drawSky and drawSkyPlanets read its planets array, so page 2 of
     * drawPage needs it loaded.
     */
    public TileMap skyView;
    /**
     * Frame counter incremented once per call of each menu-style background (menu, name entry,
     * instructions, about, help); it drives the horizontal scroll of the two tree strips.
     */
    private int scrollOffset = 0;
    public Image treeBigImage = null;
    public Image treeSmallImage = null;
    public Image grassImage = null;
    public Image titleImage = null;
    /**
     * Vertical shift added to the timer bar's y in drawTimerBar, on top of the hero's map
     * position.
     */
    public int offsetY;
    /**
     * Counts advanceProgress calls since the last setProgressMax; progressMax is the divisor of
     * the bar fill and must be non-zero before drawProgressBar runs.
     */
    private int loadProgress = 0;
    private int progressMax = 0;
    /**
     * Size of one cell of the button sheet, computed when resource 7 loads; both stay 0 until
     * then, so drawPageRing needs that resource.
     */
    private int buttonWidth;
    private int buttonHeight;
    /**
     * Supplies every image and stream this class loads, by file name.
     */
    public ResourceIndex assetLoader;
    // Seven floating texts, four ints each: x, y, packed value, remaining life.
    private int[] floatTexts;
    /**
     * Clock shared by the page alternation in drawRecipeRows, drawQuestSteps and drawSkillRows; it
     * is compared with canvas.currentTime, and whichever of them runs first in a frame may push it
     * ahead for the others.
     */
    public long nextTickTime = 0L;

    /**
     * Sets up only the canvas link, the empty float pool (28 ints = 7 slots × 4) and the loader;
     * every asset field stays null until loadResource fills it.
     */
    public Game(GameCanvas canvas) {
        this.canvas = canvas;
        floatTexts = new int[28];
        assetLoader = new ResourceIndex();
    }

    /**
     * Zeroing every int also zeroes each slot's life field, which is what marks a slot as free for
     * findFreeSlot and as hidden for drawFloats.
     */
    public final void clearFloats() {
        for (int index = 0;
             index < floatTexts.length;
             index++) {
            floatTexts[index] = 0;
        }
    }

    /**
     * Returns the base offset (0, 4, … 24) of the first slot whose life is 0, scanning in order,
     * or -1 when all seven slots are still live.
     */
    private int findFreeSlot() {
        for (int index = 0;
             index < floatTexts.length;
             index += 4) {
            if (floatTexts[index + 3] == 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * When all seven slots are busy the request is dropped without any signal to the caller.
     */
    public final void addFloat(int x, int y, int group, int index, int amount, int life) {
        int slot;
        // The free slot is looked up and stored in one step; nothing is written when it is -1.
        if ((slot = findFreeSlot()) != -1) {
            floatTexts[slot + 0] = x;
            floatTexts[slot + 1] = y;
            // Bit 31 marks an item entry, bit 30 the sign, then amount, group and index bytes.
            floatTexts[slot + 2] = 0x80000000 | (amount < 0 ? 1 : 0) << 30 | (Math.abs(amount) & 0xff) << 16 | (group & 0xff) << 8
                    | index & 0xff;
            // Life is counted in tickFloats calls; the slot is drawn while life is above 0 and
            // becomes reusable when it reaches 0.
            floatTexts[slot + 3] = life;
        }
    }

    /**
     * Each call ages every live slot by one. While life is still above 20 the text also rises one
     * pixel, so a float added with life 30 climbs for 10 ticks and then stands still for its last
     * 20.
     */
    public final void tickFloats() {
        for (int index = 0;
             index < floatTexts.length;
             index += 4) {
            if (floatTexts[index + 3] > 0) {
                // The rise happens before the decrement, so the tick that takes life from 21 to 20
                // is the last one that moves the text.
                if (floatTexts[index + 3] > 20) {
                    floatTexts[index + 1]--;
                }
                floatTexts[index + 3]--;
            }
        }
    }

    /**
     * The origin turns the stored slot coordinates into screen coordinates: drawWorld passes the
     * map's current offset so popups move with the scrolled map, and drawPage passes 0,0.
     */
    private void drawFloats(Graphics graphics, int originX, int originY) {
        int length = floatTexts.length;
        for (int index = 0;
             index < length;
             index += 4) {
            if (floatTexts[index + 3] > 0) {
                drawFloatText(graphics, originX + floatTexts[index + 0], originY + floatTexts[index + 1], floatTexts[index + 2]);
            }
        }
    }

    /**
     * Decodes one packed value written by addFloat and draws the signed amount followed by the
     * icon of the item it refers to.
     */
    private void drawFloatText(Graphics graphics, int x, int y, int packed) {
        // Shifting right by 31 and masking with 1 isolates the top bit regardless of the sign
        // extension of the arithmetic shift.
        if ((packed >> 31 & 1) > 0) {
            boolean negative = (packed >> 30 & 1) == 1;
            int group = packed >> 8 & 0xff;
            int index = packed & 0xff;
            int amount = packed >> 16 & 0xff;
            // The amount is a magnitude from 0 to 255, so addFloat with amount 300 shows "+44 X"
            // (300 & 0xff = 44). The text is right-aligned 7 px left of x so the icon can sit just
            // to its right.
            String text = negative ? "-" + amount + " X" : "+" + amount + " X";
            currentFont.drawText(graphics, text.toCharArray(), x - 7, y, Graphics.VCENTER | Graphics.RIGHT);
            // Group 2 takes its picture from the three-cell iconBars sheet; every other group
            // takes a frame of the items sprite looked up in the item catalogue.
            if (group != 2) {
                itemsAnim.drawFrame(graphics, canvas.itemCatalog.getFrame(group, index), 0L, x + 3, y, true, 0);
            } else {
                // Subtracting half a cell width and half the sheet height centres the chosen third
                // of the iconBars sheet on x,y.
                drawBarIcon(graphics, x - iconBarsImage.getWidth() / 3 / 2, y - iconBarsImage.getHeight() / 2, index);
            }
        } else {
            StringBuffer buffer = new StringBuffer();
            if (packed > 0) {
                buffer.append("+");
            }
            buffer.append(packed);
            currentFont.drawText(graphics, buffer.toString().toCharArray(), x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Also resets the counter, so the bar starts empty; n following loadResource or
     * advanceProgress calls then fill it completely.
     */
    public final void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
        loadProgress = 0;
    }

    /**
     * Shows one preview picture while loading: the stage picks the file, the forced repaint puts
     * it on screen, and the reference is dropped right after.
     */
    public final void showLoadingScreen(int stage) {
        String imageName;
        // Stage 0 uses p1, 1 uses p2, 4 and 5 share p4, 7 uses p5, and every other stage falls
        // back to p3.
        switch (stage) {
            case 0:
                imageName = "p1.png";
                break;
            case 1:
                imageName = "p2.png";
                break;
            case 4:
            case 5:
                imageName = "p4.png";
                break;
            case 7:
                imageName = "p5.png";
                break;
            default:
                imageName = "p3.png";
                break;
        }
        // Clearing the flag makes the next drawProgressBar clear the screen and paint the new
        // preview.
        imageLoaded = false;
        previewImage = assetLoader.loadImage(imageName);
        canvas.repaint();
        canvas.serviceRepaints();
        // serviceRepaints has already returned, so the paint that used the preview is finished;
        // dropping the reference and requesting garbage collection keeps the picture from
        // occupying memory during the loads that follow.
        previewImage = null;
        System.gc();
        // Holds the freshly painted preview on screen for 150 ms before loading continues.
        GameCanvas.sleep(150);
    }

    /**
     * Loads the asset behind one id into its field and then advances the progress bar. Ids 0 and
     * 24 share logoImage, 4 and 26 share coverImage, 6 and 15 share characterAnim, and id 3 loads
     * nothing but makes currentFont an alias of gameFont. An unknown id loads nothing but still
     * counts as a progress step.
     */
    public final void loadResource(int resourceId) {
        switch (resourceId) {
            case 0:
                logoImage = assetLoader.loadImage("lq.png");
                break;
            case 1:
                // The menu font is built with null as its second argument, while the game font
                // gets an int table that BitmapFont interprets.
                menuFont = new BitmapFont(assetLoader.openStream("fontMenu.ssf"), null);
                break;
            case 2:
                gameFont = new BitmapFont(assetLoader.openStream("fontGame.ssf"), new int[][]{{0x00DEFB13}});
                break;
            case 3:
                // Must come after id 2 in a loading sequence, since it copies whatever gameFont
                // holds at that moment.
                currentFont = gameFont;
                break;
            case 4:
                coverImage = assetLoader.loadImage("cover.png");
                break;
            case 5:
                skyView = new TileMap(this);
                break;
            case 6:
                characterAnim = new Sprite(assetLoader.openStream("furby.lqa"));
                break;
            // The button sheet is a grid of 10 columns by 2 rows. drawRingButton takes the
            // column from the state and the row from the selection.
            case 7:
                buttonsImage = assetLoader.loadImage("ibuttons.png");
                // Integer division drops any leftover pixels, so a 200×40 sheet gives 20×20 cells.
                buttonWidth = buttonsImage.getWidth() / 10;
                buttonHeight = buttonsImage.getHeight() / 2;
                break;
            case 8:
                islandImage = assetLoader.loadImage("island.png");
                break;
            case 9:
                downImage = assetLoader.loadImage("idown.png");
                break;
            case 10:
                pointsImage = assetLoader.loadImage("points.png");
                break;
            case 11:
                iconBarsImage = assetLoader.loadImage("iconBars.png");
                break;
            case 12:
                featherImage = assetLoader.loadImage("feather.png");
                break;
            case 13:
                itemsAnim = new Sprite(assetLoader.openStream("items.lqa"));
                break;
            case 14:
                arrowsImage = assetLoader.loadImage("arrows.png");
                break;
            case 15:
                characterAnim = new Sprite(assetLoader.openStream("bebe.lqa"));
                break;
            case 16:
                popupImage = assetLoader.loadImage("popup.png");
                break;
            case 17:
                signImage = assetLoader.loadImage("sign.png");
                break;
            case 18:
                tileImage = assetLoader.loadImage("trame.png");
                break;
            case 19:
                polvoAnim = new Sprite(assetLoader.openStream("polvo.lqa"));
                break;
            case 20:
                titleImage = assetLoader.loadImage("menuTitle.png");
                break;
            case 21:
                grassImage = assetLoader.loadImage("menuGrass.png");
                break;
            case 22:
                treeBigImage = assetLoader.loadImage("menuTreeBig.png");
                break;
            case 23:
                treeSmallImage = assetLoader.loadImage("menuTreeSmall.png");
                break;
            case 24:
                logoImage = assetLoader.loadImage("logohasbro.png");
                break;
            case 25:
                menuIconsImage = assetLoader.loadImage("iconsMenu.png");
                break;
            case 26:
                coverImage = assetLoader.loadImage("ending.png");
                break;
            default:
                break;
        }
        // Runs for every id, including unknown ones, so the number of loadResource calls must
        // match the value given to setProgressMax.
        advanceProgress();
    }

    /**
     * Also usable on its own for loading steps that are not assets. serviceRepaints blocks until
     * the repaint is painted, so the bar is current before the next step starts.
     */
    public final void advanceProgress() {
        loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Drops the reference for one id so the garbage collector can reclaim it, using the same id
     * pairs as loadResource; it forces a repaint but does not move the progress counter.
     */
    public final void releaseResource(int resourceId) {
        switch (resourceId) {
            case 0:
            case 24:
                logoImage = null;
                break;
            case 1:
                menuFont = null;
                break;
            case 2:
                gameFont = null;
                break;
            // Clearing id 3 nulls only the alias; the font object stays reachable through gameFont
            // until id 2 is released as well.
            case 3:
                currentFont = null;
                break;
            case 4:
            case 26:
                coverImage = null;
                break;
            case 5:
                skyView = null;
                break;
            case 6:
            case 15:
                characterAnim = null;
                break;
            case 7:
                buttonsImage = null;
                break;
            case 8:
                islandImage = null;
                break;
            case 9:
                downImage = null;
                break;
            case 10:
                pointsImage = null;
                break;
            case 11:
                iconBarsImage = null;
                break;
            case 13:
                itemsAnim = null;
                break;
            case 14:
                arrowsImage = null;
                break;
            case 16:
                popupImage = null;
                break;
            case 17:
                signImage = null;
                break;
            case 18:
                tileImage = null;
                break;
            case 19:
                polvoAnim = null;
                break;
            case 20:
                titleImage = null;
                break;
            case 21:
                grassImage = null;
                break;
            case 22:
                treeBigImage = null;
                break;
            case 23:
                treeSmallImage = null;
                break;
            case 25:
                menuIconsImage = null;
                break;
            default:
                break;
        }
        // Collection is requested before the repaint, so the freed asset can be reclaimed before
        // the next frame is painted.
        System.gc();
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Centres the cover at 64,80, the middle of the 128×160 screen, after widening the clip to the
     * whole screen.
     */
    public final void drawCover(Graphics graphics) {
        setFullClip(graphics);
        graphics.drawImage(coverImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Draws a 32-px bar starting 16 px left of the hero's map position, showing how much of the
     * timer has run out.
     */
    private void drawTimerBar(Graphics graphics, IsoMapView view) {
        int x = IsoMapView.viewX + view.mapOffsetX + canvas.hero.x - 16;
        int y = IsoMapView.viewY + view.mapOffsetY + canvas.hero.y + offsetY;
        // The window is 10000 time units in mode 11 and 5000 otherwise; with 2000 units left in a
        // 5000 window the bar shows 100 − 40 = 60 percent.
        int percent = 100 - (int) ((canvas.timerEnd - canvas.currentTime) * 100L / (canvas.mode == 11 ? 10000 : 5000));
        // The first call paints the full-width background bar at 100 percent, and the second
        // paints the elapsed part over it.
        drawBar(graphics, x, y, 32, 6, 100, 0x00E18BA3, 0x00CA265A, 0x0066132E);
        drawBar(graphics, x, y, 32, 6, percent, 0x00FCB584, 0x00FA7B0F, 0x007B4006);
    }

    /**
     * Leaves the clip as it is, so any clip set earlier limits the fill.
     */
    public static void fillBlack(Graphics graphics) {
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Layers the play view back to front: the map, then timer bars and effects, then popups, the
     * bottom counter strip and the continue arrow, each later call drawing over the earlier ones.
     */
    public final void drawWorld(Graphics graphics, IsoMapView view) {
        view.paint(graphics);
        if (canvas.mode == 12) {
            drawTimerBar(graphics, view);
        }
        // Mode 11 adds the polvo sprite on the hero's position on top of the timer bar, animated
        // from the current time.
        if (canvas.mode == 11) {
            drawTimerBar(graphics, view);
            polvoAnim.drawFrame(graphics, 0, System.currentTimeMillis(), IsoMapView.viewX + view.mapOffsetX + canvas.hero.x,
                    IsoMapView.viewY + view.mapOffsetY + canvas.hero.y, true, 0);
        }
        // The popups use the map origin, so they move with the map as it scrolls.
        drawFloats(graphics, IsoMapView.viewX + view.mapOffsetX, IsoMapView.viewY + view.mapOffsetY);
        drawCounter(graphics, canvas.scoreBase, canvas.labelText);
        if (canvas.mode != 8) {
            // Direction 3 takes the default case of drawArrow, so the arrow bobs downward; mode 8
            // hides it.
            drawArrow(graphics, 112, 146, 3, true);
        }
    }

    /**
     * Repeats the tile pattern across the rectangle from its top-left corner, with the clip
     * cutting off tiles that overhang the edge; the clip is left on the rectangle when it returns.
     */
    private void tileArea(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        for (int rowY = y;
             rowY < y + height;
             rowY += tileImage.getHeight()) {
            for (int colX = x;
                 colX < x + width;
                 colX += tileImage.getWidth()) {
                graphics.drawImage(tileImage, colX, rowY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * A fixed-width box 102 px wide, eleven lines tall plus 28 px of border, centred vertically on
     * the screen.
     */
    public final void drawDialog(Graphics graphics, String text) {
        // With a line height of 10 the box is 138 px tall and starts at y 11.
        int height = gameFont.lineHeight * 11 + 28;
        int top = (160 - height) / 2;
        drawBorderFrame(graphics, 13, top, 102, height);
        gameFont.drawTextBox(graphics, text.toCharArray(), 27, top + 14 + gameFont.lineHeight, 74, height - (28 + gameFont.lineHeight),
                Graphics.VCENTER | Graphics.HCENTER);
        drawArrow(graphics, 96, top + height - 14 - 7, 3, true);
    }

    /**
     * Same box as drawDialog, with the hero drawn near its top edge and the text starting three
     * line pitches lower to leave room for it.
     */
    public final void drawDialogWith(Graphics graphics, String text, IsoMapView view) {
        int height = gameFont.lineHeight * 11 + 28;
        int top = (160 - height) / 2;
        drawBorderFrame(graphics, 13, top, 102, height);
        view.drawHero(graphics, 64, top + 2);
        // The text box height removes the top and bottom border plus one line at each end from the
        // box height.
        gameFont.drawTextBox(graphics, text.toCharArray(), 27, top + 14 + (gameFont.lineHeight + gameFont.lineGap) * 3, 74,
                height - (14 + gameFont.lineHeight) * 2, Graphics.TOP | Graphics.HCENTER);
        drawArrow(graphics, 96, top + height - 14 - 7, 3, true);
    }

    // Nine-slice frame from the popup image: 14px corners and edges, tiled centre.
    private void drawBorderFrame(Graphics graphics, int x, int y, int width, int height) {
        // Inner width and height are the box size without the two 14-px borders.
        int innerWidth = width - 28;
        int innerHeight = height - 28;
        // The tile step is the source image size minus its two corners, that is, the width of its
        // repeatable middle band.
        int tileW = popupImage.getWidth() - 28;
        int tileH = popupImage.getHeight() - 28;
        int curX = x + 14;
        int bottomY = y + height - 14;
        // Runs innerWidth / tileW + 1 times. With innerWidth 74 and tileW 20 that is 4 passes:
        // three full 20-px segments and a final one clipped to 14 px. When the width is an exact
        // multiple, the extra last pass gets a zero-width clip and draws nothing.
        for (int col = 0;
             col <= innerWidth / tileW;
             col++) {
            int segW;
            // The last segment is cut so it ends exactly at the start of the right corner instead
            // of running into it.
            if (curX + tileW >= x + width - 14) {
                segW = x + width - 14 - curX;
            } else {
                segW = tileW;
            }
            graphics.setClip(curX, y, segW, 14);
            // Placing the image 14 px left of curX lines its middle band up with the clip, so only
            // the top edge of the source shows through.
            graphics.drawImage(popupImage, curX - 14, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(curX, bottomY, segW, 14);
            // The image is raised by its height minus 14 so that only its bottom 14 rows fall
            // inside the clip.
            graphics.drawImage(popupImage, curX - 14, bottomY - (popupImage.getHeight() - 14), Graphics.TOP | Graphics.LEFT);
            curX += tileW;
        }
        int rightX = x + width - 14;
        int curY = y + 14;
        for (int row = 0;
             row <= innerHeight / tileH;
             row++) {
            int segH;
            if (curY + tileH >= y + height - 14) {
                segH = y + height - 14 - curY;
            } else {
                segH = tileH;
            }
            graphics.setClip(x, curY, 14, segH);
            // Same clipping idea turned vertical: the left 14 columns of the source, moved so its
            // middle band lines up with curY.
            graphics.drawImage(popupImage, x, curY - 14, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(rightX, curY, 14, segH);
            // Shifting left by the image width minus 14 puts the source's right 14 columns into
            // the right-hand clip.
            graphics.drawImage(popupImage, rightX - (popupImage.getWidth() - 14), curY - 14, Graphics.TOP | Graphics.LEFT);
            curY += tileH;
        }
        int bottomEdge = y + height - 14;
        // Each corner gets a 14×14 clip with the source moved so the matching corner of the image
        // lands inside it.
        graphics.setClip(x, y, 14, 14);
        graphics.drawImage(popupImage, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x, bottomEdge, 14, 14);
        graphics.drawImage(popupImage, x, bottomEdge - (popupImage.getWidth() - 14), Graphics.TOP | Graphics.LEFT);
        int rightEdge = x + width - 14;
        graphics.setClip(rightEdge, y, 14, 14);
        graphics.drawImage(popupImage, rightEdge - (popupImage.getWidth() - 14), y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(rightEdge, bottomEdge, 14, 14);
        graphics.drawImage(popupImage, rightEdge - (popupImage.getWidth() - 14), bottomEdge - (popupImage.getWidth() - 14),
                Graphics.TOP | Graphics.LEFT);
        // The centre is filled on the same grid as the edges, each cell clipped to the remaining
        // inner area.
        int curY2 = y + 14;
        for (int row2 = 0;
             row2 <= innerHeight / tileH;
             row2++) {
            int curX2 = x + 14;
            for (int col2 = 0;
                 col2 <= innerWidth / tileW;
                 col2++) {
                int segW2;
                if (curX2 + tileW >= x + width - 14) {
                    segW2 = x + width - 14 - curX2;
                } else {
                    segW2 = tileW;
                }
                int segH2;
                if (curY2 + tileH >= y + height - 14) {
                    segH2 = y + height - 14 - curY2;
                } else {
                    segH2 = tileH;
                }
                graphics.setClip(curX2, curY2, segW2, segH2);
                graphics.drawImage(popupImage, curX2 - 14, curY2 - 14, Graphics.TOP | Graphics.LEFT);
                curX2 += tileW;
            }
            curY2 += tileH;
        }
    }

    /**
     * Draws a speech panel fixed to the bottom of the screen, with the speaker's name in bold on
     * the first line and up to lineLimit wrapped lines of text below it.
     */
    public final void drawTextPanel(Graphics graphics, String text) {
        // Height is two lines and 8 px of margin plus five line pitches, and the top is placed so
        // the panel ends at y 160.
        int height = gameFont.lineHeight * 2 + 8 + (gameFont.lineHeight + gameFont.lineGap) * 5;
        int top = 160 - height;
        setFullClip(graphics);
        graphics.setColor(0x00FFFFFF);
        graphics.fillRoundRect(0, top, 129, height - 1, 15, 15);
        // Squares off the bottom of the rounded outer shape so only the top corners look rounded.
        graphics.fillRect(0, top + height - 15, 128, 15);
        graphics.setColor(0x00888888);
        graphics.fillRoundRect(4, top + 4, 119, height - 9, 15, 15);
        graphics.setColor(0x0066475E);
        graphics.drawRoundRect(4, top + 4, 118, height - 10, 15, 15);
        String title;
        // A selection of 0 or more names a friend (second entry of its pair in friendNames).
        // -2 uses a fixed text; any other value shows the hero's name.
        if (canvas.selectedId >= 0) {
            title = TileMap.friendNames[(canvas.selectedId << 1) + 1].toUpperCase();
        } else if (canvas.selectedId == -2) {
            title = canvas.texts[141];
        } else {
            title = canvas.hero.name;
        }
        // Four text lines are shown at a time; the same value limits drawWrappedText and the test
        // for the more-text arrow.
        canvas.lineLimit = 4;
        // The bold style is switched on for the title only and reset to 0 right after, because the
        // style stays set on the shared font object.
        gameFont.setStyle(1);
        gameFont.drawText(graphics, title.toCharArray(), leftMargin + gameFont.lineHeight, top + 4 + gameFont.lineHeight - gameFont.lineGap + 2,
                Graphics.TOP | Graphics.LEFT);
        gameFont.setStyle(0);
        gameFont.drawWrappedText(graphics, text.toCharArray(), canvas.textLines, leftMargin + gameFont.lineHeight,
                top + 4 + gameFont.lineHeight + (gameFont.lineHeight + gameFont.lineGap), 128 - leftMargin - gameFont.lineHeight * 3,
                Graphics.TOP | Graphics.LEFT, canvas.scrollPos, canvas.lineLimit);
        // The arrow appears only while lines remain below the window, for example scrollPos 2 with
        // visibleRows 8 (2 + 4 < 8).
        if (canvas.scrollPos + canvas.lineLimit < canvas.visibleRows) {
            drawArrow(graphics, 119, top + height - 4 - 7 - 3, 3, true);
        }
    }

    /**
     * Helpers that draw sprite cells narrow the clip, so the full-screen clip is restored before
     * plain fills and text.
     */
    private static void setFullClip(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Draws nothing until a logo is loaded; screen 0 gets one background colour and every other
     * screen the other.
     */
    public final void drawLogo(Graphics graphics) {
        if (logoImage != null) {
            graphics.setColor(canvas.screen == 0 ? 0x00FFFFFF : 0x00000000);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(logoImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Paints the scrolling menu background (two tree strips, title and grass) and then either the
     * selectable list on screen 4 or a text box on screens 3 and 11.
     */
    public final void drawMenuScene(Graphics graphics) {
        scrollOffset++;
        int firstRow = 0;
        graphics.setColor(0x0029301D);
        graphics.fillRect(0, 0, 128, 160);
        // The small strip moves 1 px per frame and wraps every image width. The modulo of a
        // non-negative count is never positive, so the min only changes anything once scrollOffset
        // overflows to a negative value, where it pins the strip at 0.
        int scrollX = Math.min(-(scrollOffset % treeSmallImage.getWidth()), 0);
        // One image more than fit in 128 px, plus one extra, so the strip still covers the screen
        // while it is shifted left.
        for (int i = 0;
             i <= 128 / treeSmallImage.getWidth() + 1;
             i++) {
            graphics.drawImage(treeSmallImage, scrollX + i * treeSmallImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        // The big strip wraps on half its width and is drawn at twice that offset, so it moves 2
        // px per frame with a period of its full width. With a 64-px image and scrollOffset 40 the
        // offset is 40 % 32 = 8, drawn at −16.
        int bigScrollX = Math.min(-(scrollOffset % (treeBigImage.getWidth() / 2)), 0);
        for (int i = 0;
             i <= 128 / treeSmallImage.getWidth() + 1;
             i++) {
            graphics.drawImage(treeBigImage, 2 * bigScrollX + i * treeBigImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(titleImage, 64, treeBigImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(grassImage, 0, treeBigImage.getHeight(), Graphics.VCENTER | Graphics.LEFT);
        // Each list row is two menu lines tall, and rowsFit is how many such rows fit between the
        // grass and the bottom of the screen.
        if (canvas.screen == 4) {
            int listTop = treeBigImage.getHeight() + grassImage.getHeight() / 2;
            // With rowsFit 3 and page 4, the highlight stays on visible row 2 and firstRow becomes
            // 2, so items 2 to 4 are drawn and the selection stays on the last visible row.
            int rowsFit = (160 - listTop) / (2 * menuFont.lineHeight);
            graphics.setColor(0x0027801F);
            graphics.fillRect(0, listTop + Math.min(canvas.page, rowsFit - 1) * 2 * menuFont.lineHeight, 128, 2 * menuFont.lineHeight);
            // Scrolling starts only when the selection would pass the last visible row.
            if (canvas.page >= rowsFit) {
                firstRow = canvas.page - rowsFit + 1;
            }
            int rowY = listTop + menuFont.lineHeight;
            for (int row = 0;
                 row < rowsFit && row < canvas.listItems.length;
                 row++) {
                menuFont.drawText(graphics, canvas.listItems[row + firstRow].toCharArray(), 64, rowY, Graphics.VCENTER | Graphics.HCENTER);
                rowY += 2 * menuFont.lineHeight;
            }
            return;
        }
        // Only screens 3 and 11 get body text (texts 8 and 402); any other screen number ends with
        // the background alone.
        if (canvas.screen == 3 || canvas.screen == 11) {
            String text;
            if (canvas.screen == 3) {
                text = canvas.texts[8];
            } else {
                text = canvas.texts[402];
            }
            menuFont.drawTextBox(graphics, text.toCharArray(), menuFont.lineHeight << 1,
                    treeBigImage.getHeight() + (menuFont.lineHeight << 1), 128 - (menuFont.lineHeight << 1) * 2,
                    160 - treeBigImage.getHeight() - (menuFont.lineHeight << 1) * 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * A value of -1 hides the icon on that side; the two icons sit at the bottom-left and
     * bottom-right corners.
     */
    public final void drawSoftKeyIcons(Graphics graphics) {
        if (canvas.leftIcon != -1) {
            drawSoftKeyIcon(graphics, 2, 150, canvas.leftIcon);
        }
        if (canvas.rightIcon != -1) {
            drawSoftKeyIcon(graphics, 118, 150, canvas.rightIcon);
        }
    }

    /**
     * The icon sheet is a single row of 8×8 cells, and index picks the column through an 8-px
     * clip.
     */
    private void drawSoftKeyIcon(Graphics graphics, int x, int y, int index) {
        graphics.setClip(x, y, 8, 8);
        graphics.drawImage(menuIconsImage, x - index * 8, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the loading screen: on the first paint after showLoadingScreen it fills the
     * background, frames the preview and writes the loading caption, and on every paint it redraws
     * the progress bar at the bottom.
     */
    public final void drawProgressBar(Graphics graphics) {
        // Before the menu font is loaded the bar has no height, so only the background and preview
        // can appear.
        int barHeight = 0;
        if (menuFont != null) {
            barHeight = menuFont.lineHeight;
        }
        int barY = 160 - barHeight - 1;
        int previewY = barY;
        if (!imageLoaded) {
            setFullClip(graphics);
            graphics.setColor(0x005D6938);
            graphics.fillRect(0, 0, 128, 160);
            if (previewImage != null) {
                int previewX = (128 - previewImage.getWidth()) / 2;
                imageLoaded = true;
                // With a preview, the caption moves to just above the picture; without one it sits
                // above the bar.
                previewY = (160 - previewImage.getHeight()) / 2;
                graphics.setColor(0x00000000);
                graphics.drawRect(previewX - 1, (160 - previewImage.getHeight()) / 2 - 1, previewImage.getWidth() + 2,
                        previewImage.getHeight() + 1);
                graphics.drawImage(previewImage, previewX, (160 - previewImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            if (menuFont != null && canvas.texts != null) {
                menuFont.drawText(graphics, canvas.texts[0].toCharArray(), 64, previewY - menuFont.lineHeight - 4, Graphics.TOP | Graphics.HCENTER);
            }
        }
        setFullClip(graphics);
        graphics.setColor(0x00000000);
        graphics.drawRect(0, barY, 127, barHeight - 1);
        graphics.setColor(0x0095A65D);
        // The fill is loadProgress out of progressMax of 126 px, so 5 of 20 steps gives 31 px.
        graphics.fillRect(1, barY + 1, loadProgress * 126 / progressMax, barHeight - 2);
    }

    /**
     * Same scrolling background as the menu, with prompt text 15 and the name entry widget centred
     * horizontally under it.
     */
    public final void drawNameEntry(Graphics graphics) {
        scrollOffset++;
        graphics.setColor(0x0029301D);
        graphics.fillRect(0, 0, 128, 160);
        int scrollX = Math.min(-(scrollOffset % treeSmallImage.getWidth()), 0);
        for (int i = 0;
             i <= 128 / treeSmallImage.getWidth() + 1;
             i++) {
            graphics.drawImage(treeSmallImage, scrollX + i * treeSmallImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        int bigScrollX = Math.min(-(scrollOffset % (treeBigImage.getWidth() / 2)), 0);
        for (int i = 0;
             i <= 128 / treeSmallImage.getWidth() + 1;
             i++) {
            graphics.drawImage(treeBigImage, 2 * bigScrollX + i * treeBigImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(titleImage, 64, treeBigImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(grassImage, 0, treeBigImage.getHeight(), Graphics.VCENTER | Graphics.LEFT);
        int textY = treeBigImage.getHeight() + grassImage.getHeight() / 2 + menuFont.lineHeight;
        menuFont.drawText(graphics, canvas.texts[15].toCharArray(), 64, textY, Graphics.VCENTER | Graphics.HCENTER);
        int infoY = textY + menuFont.lineHeight;
        // Centring uses the widget's own width.
        canvas.nameEntry.draw(graphics, (128 - canvas.nameEntry.width) / 2, infoY);
    }

    /**
     * Same background as the menu, with text 9 in a scrolling window and a scrollbar on the right.
     * This version does not rewrap the text and does not cap visibleRows, so it relies on
     * textLines as the canvas already holds it.
     */
    public final void drawInstructions(Graphics graphics) {
        scrollOffset++;
        graphics.setColor(0x0029301D);
        graphics.fillRect(0, 0, 128, 160);
        int scrollX = Math.min(-(scrollOffset % treeSmallImage.getWidth()), 0);
        for (int i = 0;
             i <= 128 / treeSmallImage.getWidth() + 1;
             i++) {
            graphics.drawImage(treeSmallImage, scrollX + i * treeSmallImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        int bigScrollX = Math.min(-(scrollOffset % (treeBigImage.getWidth() / 2)), 0);
        for (int i = 0;
             i <= 128 / treeSmallImage.getWidth() + 1;
             i++) {
            graphics.drawImage(treeBigImage, 2 * bigScrollX + i * treeBigImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(titleImage, 64, treeBigImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(grassImage, 0, treeBigImage.getHeight(), Graphics.VCENTER | Graphics.LEFT);
        int sectionTop = treeBigImage.getHeight() + grassImage.getHeight() / 2;
        // Ending the area at 152 − 5 leaves the bottom 13 px of the screen uncovered.
        int barAreaH = 152 - sectionTop - 5;
        canvas.visibleRows = barAreaH / (gameFont.lineHeight + gameFont.lineGap);
        // The track is divided by lines − visibleRows + 2. With an 80-px track, 12 lines and 6
        // visible rows the thumb is 80 / 8 = 10 px, and scrollPos 3 puts it 30 px down.
        int thumbH = barAreaH / (canvas.textLines.length - canvas.visibleRows + 2);
        int thumbY = sectionTop + barAreaH * canvas.scrollPos / (canvas.textLines.length - canvas.visibleRows + 2);
        graphics.setColor(0x0027801F);
        graphics.setClip(117, sectionTop, 11, barAreaH);
        graphics.fillRect(119, thumbY, 7, thumbH);
        graphics.drawRect(117, sectionTop, 10, barAreaH - 1);
        // drawScrollText shows visibleRows lines starting at scrollPos, in the 102-px column left
        // of the scrollbar.
        gameFont.drawScrollText(graphics, canvas.texts[9].toCharArray(), 13, sectionTop, 102, barAreaH, Graphics.TOP | Graphics.HCENTER,
                canvas.scrollPos, canvas.visibleRows);
    }

    /**
     * Same window and scrollbar as drawInstructions for text 10, with visibleRows capped at the
     * line count and a thumb of at least 1 px.
     */
    public final void drawAbout(Graphics graphics) {
        scrollOffset++;
        graphics.setColor(0x0029301D);
        graphics.fillRect(0, 0, 128, 160);
        int scrollX = Math.min(-(scrollOffset % treeSmallImage.getWidth()), 0);
        for (int i = 0;
             i <= 128 / treeSmallImage.getWidth() + 1;
             i++) {
            graphics.drawImage(treeSmallImage, scrollX + i * treeSmallImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        int bigScrollX = Math.min(-(scrollOffset % (treeBigImage.getWidth() / 2)), 0);
        for (int i = 0;
             i <= 128 / treeSmallImage.getWidth() + 1;
             i++) {
            graphics.drawImage(treeBigImage, 2 * bigScrollX + i * treeBigImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(titleImage, 64, treeBigImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(grassImage, 0, treeBigImage.getHeight(), Graphics.VCENTER | Graphics.LEFT);
        int sectionTop = treeBigImage.getHeight() + grassImage.getHeight() / 2;
        int barAreaH = 152 - sectionTop - 5;
        canvas.visibleRows = barAreaH / (gameFont.lineHeight + gameFont.lineGap);
        // Same thumb arithmetic as drawInstructions, with visibleRows capped at the line count as in
        // drawHelp.
        if (canvas.textLines.length < canvas.visibleRows) {
            canvas.visibleRows = canvas.textLines.length;
        }
        int thumbH = barAreaH / (canvas.textLines.length - canvas.visibleRows + 2);
        int thumbY = sectionTop + barAreaH * canvas.scrollPos / (canvas.textLines.length - canvas.visibleRows + 2);
        if (thumbH <= 0) {
            thumbH = 1;
        }
        graphics.setColor(0x0027801F);
        graphics.setClip(117, sectionTop, 11, barAreaH);
        graphics.fillRect(119, thumbY, 7, thumbH);
        graphics.drawRect(117, sectionTop, 10, barAreaH - 1);
        gameFont.drawScrollText(graphics, canvas.texts[10].toCharArray(), 13, sectionTop, 102, barAreaH, Graphics.TOP | Graphics.HCENTER,
                canvas.scrollPos, canvas.visibleRows);
    }

    /**
     * Places one button per state around a circle, skipping entries of -1, and writes labelText
     * under the ring. The button for the current page uses the second row of the sheet.
     */
    public final void drawPageRing(Graphics graphics, int centerX, int centerY, int radius, byte[] states, short[] angles,
                                 short[] angleBases) {
        for (int i = 0;
             i < states.length;
             i++) {
            if (states[i] != -1) {
                // GameUtils.cos is divided by 10000 to turn it into pixels, so with radius 40 a
                // cosine of 5000 gives 20 px.
                int cosX = GameUtils.cos(angles[i] - angleBases[i]) * radius / 10000;
                // The sine is negated because screen y grows downward, which makes positive angles
                // point up.
                int sinY = -(GameUtils.sin(angles[i] - angleBases[i]) * radius) / 10000;
                drawRingButton(graphics, centerX + cosX - buttonWidth / 2, centerY + sinY - buttonHeight / 2, states[i], i == canvas.page);
            }
        }
        // The label sits one button height below the bottom of the ring.
        gameFont.drawText(graphics, canvas.labelText.toCharArray(), centerX, centerY + radius + buttonHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The state picks the column of the button sheet and the selection picks the row; the clip
     * shows just that one cell.
     */
    private void drawRingButton(Graphics graphics, int x, int y, int index, boolean selected) {
        graphics.setClip(x, y, buttonWidth, buttonHeight);
        // Leaves the clip on the button cell; callers restore the full clip before drawing
        // anything else.
        graphics.drawImage(buttonsImage, x - index * buttonWidth, y - (selected ? buttonHeight : 0), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * planets holds eight triples; the first two values of each are a planet's centre.
     * Subtracting 6 turns that centre into the top-left of the 12 px planet.
     */
    private void drawSkyPlanets(Graphics graphics, int selectedPlanet, int skyHeight) {
        // Planets 0 to 7 are drawn, and the one whose number matches selectedPlanet is
        // highlighted; any other value highlights none.
        setFullClip(graphics);
        for (int i = 0;
             i < 24;
             i += 3) {
            drawPlanet(graphics, skyView.planets[i + 0] - 6, skyView.planets[i + 1] - 6, i / 3 == selectedPlanet);
        }
    }

    /**
     * Draws a planet as a 12-px disc with a light ring around a smaller inner disc whose colour
     * marks the selection; only the selected planet in subMode 1 pulses.
     */
    private void drawPlanet(Graphics graphics, int x, int y, boolean selected) {
        int pulse = 0;
        if (selected && canvas.subMode == 1) {
            // The pulse is sine × 2 / 10000 px, based on the current time halved. The disc grows
            // by that amount and is moved back by half of it, so it stays centred.
            pulse = GameUtils.sin((int) (System.currentTimeMillis() >> 1)) * 2 / 10000;
        }
        graphics.setColor(0x00FFFFFF);
        graphics.fillArc(x - pulse / 2, y - pulse / 2, 12 + pulse, 12 + pulse, 0, 360);
        if (selected) {
            graphics.setColor(0x00D41412);
        } else {
            graphics.setColor(0x00737373);
        }
        graphics.fillArc(x - pulse / 2 + 2, y - pulse / 2 + 2, 12 + pulse - 4, 12 + pulse - 4, 0, 360);
    }

    /**
     * Fills the sky to the given height, centres the island image vertically on the left, then
     * draws the planets and the hero.
     */
    private void drawSky(Graphics graphics, int height) {
        setFullClip(graphics);
        graphics.setColor(0x004A80D5);
        graphics.fillRect(0, 0, 128, height);
        graphics.drawImage(islandImage, 0, (height - islandImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        drawSkyPlanets(graphics, canvas.selectedSlot, height);
        // heroSlot is used directly as an offset into the planet triples, while selectedSlot is a
        // planet number, so heroSlot must be a multiple of 3 to land on a planet centre.
        canvas.hero.render(graphics, skyView.planets[canvas.heroSlot + 0], skyView.planets[canvas.heroSlot + 1], 0,
                System.currentTimeMillis(), true);
    }

    /**
     * The strip image is anchored bottom-left at y 160. The value sits left and the optional
     * label is centred at the top.
     */
    private void drawCounter(Graphics graphics, int value, String label) {
        setFullClip(graphics);
        graphics.drawImage(downImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
        // The value is centred at x 14, 2 px above the bottom of the screen.
        gameFont.drawText(graphics, String.valueOf(value).toCharArray(), 14, 158, Graphics.BOTTOM | Graphics.HCENTER);
        if (label != null) {
            gameFont.drawText(graphics, label.toCharArray(), 64, 5, Graphics.TOP | Graphics.HCENTER);
        }
        drawTripleBars(graphics);
    }

    /**
     * Three 12×3 bars stacked 6 px apart, placed from the top of the bottom strip, showing
     * barValues 0, 1 and 2 as percentages.
     */
    private void drawTripleBars(Graphics graphics) {
        drawBar(graphics, 49, 169 - downImage.getHeight(), 12, 3, canvas.barValues[0], 0x00FFE48E, 0x00FFD02D, 0x007E6816);
        drawBar(graphics, 49, 169 - downImage.getHeight() + 6, 12, 3, canvas.barValues[1], 0x00FCB584, 0x00FA7B0F, 0x007B4006);
        drawBar(graphics, 49, 169 - downImage.getHeight() + 12, 12, 3, canvas.barValues[2], 0x00D8EBFF, 0x00BBDCFF, 0x005E6D7E);
    }

    /**
     * Draws one page of the in-game menu between a top bar and a footer; the content gets the
     * height left between them, and popups are drawn last, on top. The switch uses the argument,
     * but the helpers and the arrow test read canvas.page.
     */
    public final void drawPage(Graphics graphics, int page) {
        int topHeight = 0;
        // Page 2 (the sky) has no top bar, so topHeight stays 0 and the sky fills everything above
        // the footer.
        if (page != 2) {
            topHeight = drawTopBar(graphics);
        }
        int footerHeight = drawFooter(graphics);
        switch (page) {
            case 0:
                drawStatsPage(graphics, topHeight, 160 - footerHeight - topHeight);
                break;
            case 1:
                drawInventoryPage(graphics, topHeight, 160 - footerHeight - topHeight);
                break;
            case 2:
                drawSky(graphics, 160 - footerHeight);
                break;
            case 3:
                drawQuestPage(graphics, topHeight, 160 - footerHeight - topHeight);
                break;
            case 4:
                drawListPage(graphics, topHeight, 160 - footerHeight - topHeight);
                if (canvas.mode == 5) {
                    // The card height grows with the recipe, with at most 3 rows counted: 2
                    // ingredients give (2 + 5) × 17 = 119 px, and 6 give 136.
                    drawDetailCard(graphics, 128 - (gameFont.lineHeight << 1),
                            (Math.min(3, canvas.itemCatalog.getRecipeSize(canvas.cursorIndex)) + 5) * 17);
                }
                break;
            case 5:
                drawGameMenuPage(graphics, topHeight, 160 - footerHeight - topHeight);
                break;
            case 6:
                drawListPage(graphics, topHeight, 160 - footerHeight - topHeight);
                break;
            case 7:
                drawInventoryPage(graphics, topHeight, 160 - footerHeight - topHeight);
                if (canvas.mode == 4) {
                    drawDetailCard(graphics, 128 - (gameFont.lineHeight << 2), 106);
                }
                break;
            case 8:
                drawWordsPage(graphics, topHeight, 160 - footerHeight - topHeight);
                break;
            default:
                break;
        }
        if (page != 2) {
            drawPageIndicator(graphics, topHeight);
        }
        // Pages 1, 2 and 7 get an arrow above the footer that points up in subMode 0 and down
        // otherwise.
        if (canvas.page == 1 || canvas.page == 2 || canvas.page == 7) {
            drawArrow(graphics, 59, 160 - footerHeight - 3, canvas.subMode == 0 ? 2 : 3, true);
        }
        drawFloats(graphics, 0, 0);
    }

    /**
     * Stacks three rounded boxes under the title: the entry name, a text box taking two thirds of
     * the remaining height, and a box listing its steps. Entries with index 49 or higher show
     * empty boxes, and entry 16 shows no steps.
     */
    private void drawQuestPage(Graphics graphics, int top, int height) {
        setFullClip(graphics);
        graphics.setColor(0x00738049);
        graphics.fillRect(0, top, 128, height);
        int headerHeight = currentFont.lineHeight << 1;
        drawTitleBar(graphics, canvas.texts[40], top, headerHeight);
        int selected = canvas.entryList.selectedIndex;
        int nameY = top + headerHeight + 4;
        int nameH = gameFont.lineHeight * 3;
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRoundRect(4, nameY, 120, nameH, 5, 5);
        if (canvas.entryList.selectedIndex < 49) {
            // Names longer than 22 characters are cut to 22 and followed by "...".
            if (canvas.entryList.getName(selected).length() > 22) {
                gameFont.drawText(graphics,
                        (canvas.entryList.getName(selected).substring(0, 22) + "...").toCharArray(), 4 + gameFont.lineHeight, nameY + nameH / 2,
                        Graphics.VCENTER | Graphics.LEFT);
            } else {
                gameFont.drawText(graphics, canvas.entryList.getName(selected).toCharArray(), 4 + gameFont.lineHeight,
                        nameY + nameH / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        int textBoxY = nameY + nameH + 4;
        // With 100 px of page and the text box starting 40 px down, the box is (100 − 40) × 2 / 3
        // = 40 px tall.
        int textBoxH = (height - (textBoxY - top)) * 2 / 3;
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRoundRect(4, textBoxY, 120, textBoxH, 5, 5);
        if (canvas.entryList.selectedIndex < 49) {
            currentFont.drawTextBox(graphics, canvas.entryList.getText(selected).toCharArray(), 4 + gameFont.lineHeight,
                    textBoxY + gameFont.lineHeight / 2, 120 - gameFont.lineHeight * 2, textBoxH, Graphics.TOP | Graphics.LEFT);
        }
        int descY = textBoxY + textBoxH + 4 + 4;
        int descH = height - (descY - top) - 4;
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRoundRect(4, descY, 120, descH, 5, 5);
        currentFont.drawText(graphics, canvas.texts[41].toCharArray(), 4 + gameFont.lineHeight, descY + currentFont.lineHeight / 2,
                Graphics.BOTTOM | Graphics.LEFT);
        int abilityY = descY + gameFont.lineHeight;
        int abilityH = descH - gameFont.lineHeight * 2;
        // Steps are drawn in the last box below the "steps" caption, text 41.
        if (canvas.entryList.selectedIndex < 49 && canvas.entryList.selectedIndex != 16) {
            drawQuestSteps(graphics, 4, abilityY, 120, abilityH, selected);
        }
    }

    /**
     * Groups with more than four rows alternate: the first four rows, then the rest. When
     * nextTickTime expires, the first page shows for up to 1.5 s. Then nextTickTime is moved 1.5 s
     * ahead and the rest shows until it expires again. This clock is shared with drawQuestSteps
     * and drawSkillRows.
     */
    private void drawRecipeRows(Graphics graphics, int x, int y, int width, int height, int group) {
        // Rows are drawn as "count x ", the item icon, then the item name, each row 17 px below
        // the previous one.
        StringBuffer buffer = new StringBuffer();
        int rowY = y;
        int firstRow;
        int rowEnd;
        // Long lists alternate between their first four rows and the rest every 1.5 seconds.
        if (canvas.itemCatalog.getRecipeSize(group) > 4) {
            // The page flips only at ends of the 1.5-s period: at currentTime 10600 with
            // nextTickTime 10500, the first page shows and nextTickTime moves to 12100, so the
            // later rows show until then.
            if (nextTickTime < canvas.currentTime) {
                firstRow = 0;
                rowEnd = 4;
                // The clock is pushed only once it is more than 1500 behind; until then the first
                // page keeps showing.
                if (nextTickTime + 1500L < canvas.currentTime) {
                    nextTickTime = canvas.currentTime + 1500L;
                }
            } else {
                firstRow = 4;
                rowEnd = canvas.itemCatalog.getRecipeSize(group);
            }
        } else {
            firstRow = 0;
            rowEnd = canvas.itemCatalog.getRecipeSize(group);
        }
        for (int row = firstRow;
             row < rowEnd;
             row++) {
            int textX = x + gameFont.lineHeight;
            int itemIndex = canvas.itemCatalog.getIngredient(group, row);
            buffer.append(canvas.itemCatalog.getQuantity(group, row));
            buffer.append(" x ");
            gameFont.drawTextBox(graphics, buffer.toString().toCharArray(), textX, rowY, width, height, Graphics.TOP | Graphics.LEFT);
            // The icon is centred 7 px past the end of the measured count text, and the name
            // starts after a 14-px icon band and one space.
            int numberEndX = textX + gameFont.measureText(buffer.toString().toCharArray());
            itemsAnim.drawFrame(graphics, canvas.itemCatalog.getFrame(0, itemIndex), 0L, numberEndX + 7,
                    rowY - (gameFont.lineHeight - 14) / 2, true, 0);
            // The name is taken from catalogue group 0, the same group used for the icon.
            int nameX = numberEndX + (14 + gameFont.measureText(" ".toCharArray()));
            gameFont.drawText(graphics, canvas.itemCatalog.getName(0, itemIndex).toCharArray(), nameX, rowY, Graphics.TOP | Graphics.LEFT);
            buffer.delete(0, buffer.length());
            rowY += 17;
        }
    }

    /**
     * Lists the steps of the selected entry: item steps draw inline as "count x icon", and friend
     * steps build text that is drawn in a box at the end. Entry 0 is skipped whenever there is
     * more than one entry.
     */
    private void drawQuestSteps(Graphics graphics, int x, int y, int width, int height, int selected) {
        StringBuffer buffer = new StringBuffer();
        int textX = x + gameFont.lineHeight;
        int rowY = y;
        int start;
        int end;
        // With more than three entries the list alternates on the shared clock: entries 1 and 2
        // first, then 3 to the end; with 5 entries that is 1–2, then 3–4.
        if (canvas.entryList.getEntryTotal(selected) > 3) {
            if (nextTickTime < canvas.currentTime) {
                // The test is always true inside this branch, since the total here is above 3.
                start = canvas.entryList.getEntryTotal(selected) > 1 ? 1 : 0;
                end = 3;
                if (nextTickTime + 1500L < canvas.currentTime) {
                    nextTickTime = canvas.currentTime + 1500L;
                }
            } else {
                start = 3;
                end = canvas.entryList.getEntryTotal(selected);
            }
        } else {
            start = canvas.entryList.getEntryTotal(selected) > 1 ? 1 : 0;
            end = canvas.entryList.getEntryTotal(selected);
        }
        for (int i = start;
             i < end;
             i++) {
            int kind = canvas.entryList.getEntryKind(selected, i);
            int id = canvas.entryList.getEntryId(selected, i);
            // Kind 1 adds text 42, a space and the friend's name to the text buffer; friendNames
            // holds pairs and the name is the second entry.
            if (kind == 1) {
                buffer.append(canvas.texts[42]);
                buffer.append(' ');
                buffer.append(TileMap.friendNames[id * 2 + 1]);
            } else if (kind >= 2) {
                buffer.append(canvas.entryList.getEntryCount(selected, i));
                buffer.append(" x ");
                gameFont.drawTextBox(graphics, buffer.toString().toCharArray(), textX, rowY, width, height, Graphics.TOP | Graphics.LEFT);
                textX += gameFont.measureText(buffer.toString().toCharArray());
                itemsAnim.drawFrame(graphics, canvas.itemCatalog.getFrame(kind - 2, id), 0L, textX + 7,
                        rowY - (gameFont.lineHeight - 14) / 2, true, 0);
                // 21 px is the 7-px offset to the icon centre plus 14 px for the icon itself.
                textX += 21;
                buffer.delete(0, buffer.length());
            }
        }
        // Text longer than 24 characters is cut to 24 and followed by "...".
        if (buffer.length() > 0) {
            if (buffer.length() > 24) {
                gameFont.drawTextBox(graphics,
                        (buffer.toString().substring(0, 24) + "...").toCharArray(), x + gameFont.lineHeight,
                        y, width, height - gameFont.lineHeight * 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            currentFont.drawTextBox(graphics, buffer.toString().toCharArray(), x + gameFont.lineHeight, y, width,
                    height - gameFont.lineHeight * 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a centred modal card: title, item name row, description (or recipe rows in mode 5), a
     * value row outside mode 5, and two buttons. Mode 3 shows a shop entry at the cursor with its
     * price, mode 4 the selected inventory slot with its catalogue value, and any other mode the
     * group-1 entry at the cursor with value 0.
     */
    private void drawDetailCard(Graphics graphics, int width, int height) {
        int x = (128 - width) >> 1;
        int y = (160 - height) >> 1;
        int headerY = y + currentFont.lineHeight * 2;
        int rowH = 14 + currentFont.lineHeight;
        int leftX = x + 4;
        int innerW = width - 8;
        int group;
        int index;
        int value;
        String title;
        String subtitle;
        // Modes 3 and 4 use the same text for the title and the left button; the fallback uses
        // texts 32 and 130.
        if (canvas.mode == 3) {
            group = ItemCatalog.getShopGroup(canvas.cursorIndex);
            index = canvas.itemCatalog.getShopItem(canvas.cursorIndex);
            value = canvas.itemCatalog.getShopPrice(canvas.cursorIndex);
            title = canvas.texts[24];
            subtitle = canvas.texts[24];
        } else if (canvas.mode == 4) {
            group = canvas.inventory.getType(canvas.selectedSlot);
            index = canvas.inventory.getItemId(canvas.selectedSlot);
            value = canvas.itemCatalog.getValue(group, index);
            title = canvas.texts[25];
            subtitle = canvas.texts[25];
        } else {
            group = 1;
            index = canvas.cursorIndex;
            value = 0;
            title = canvas.texts[32];
            subtitle = canvas.texts[130];
        }
        setFullClip(graphics);
        graphics.setColor(0x00738049);
        graphics.fillRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(0x00CCCCCC);
        graphics.drawRoundRect(x, y, width, height, 10, 10);
        currentFont.drawText(graphics, title.toCharArray(), x + (width >> 1), y + currentFont.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRoundRect(leftX, headerY, innerW, rowH, 5, 5);
        gameFont.drawTextWidth(graphics, canvas.itemCatalog.getName(group, index).toCharArray(), leftX + 4,
                headerY + rowH / 2, Graphics.VCENTER | Graphics.LEFT, innerW - 14 - 20);
        int contentY = headerY + rowH + 4;
        int contentH;
        // Mode 5 has no value row, so its content box also takes the rowH + 4 px that the value
        // row would need.
        if (canvas.mode != 5) {
            contentH = height + y - contentY - gameFont.lineHeight * 2 - currentFont.lineHeight * 2 - rowH - 4;
        } else {
            contentH = height + y - contentY - gameFont.lineHeight * 2 - currentFont.lineHeight * 2;
        }
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRoundRect(leftX, contentY, innerW, contentH, 10, 10);
        if (canvas.mode != 5) {
            currentFont.drawTextBox(graphics, canvas.itemCatalog.getDescription(group, index).toCharArray(), leftX + 4,
                    contentY + 4, innerW - 8, contentH - 8, Graphics.TOP | Graphics.LEFT);
        } else {
            drawRecipeRows(graphics, leftX, contentY + gameFont.lineHeight, innerW, contentH, canvas.cursorIndex);
        }
        if (canvas.mode != 5) {
            contentY = contentY + 4 + contentH;
            contentH = 14 + currentFont.lineHeight;
            setFullClip(graphics);
            graphics.setColor(0x005D6938);
            graphics.fillRoundRect(leftX, contentY, innerW, contentH, 10, 10);
            gameFont.drawTextBox(graphics, canvas.texts[129].toCharArray(), leftX + 8, contentY + 4, innerW - 16, contentH - 8,
                    Graphics.VCENTER | Graphics.LEFT);
            gameFont.drawTextBox(graphics, String.valueOf(value).toCharArray(), leftX + 8, contentY + 4, innerW - 16, contentH - 8,
                    Graphics.VCENTER | Graphics.RIGHT);
        }
        int nextY = contentY + 4 + contentH;
        // The two buttons share the width equally, with a gap of two line heights between them.
        int halfW = (innerW - gameFont.lineHeight * 2) / 2;
        // The buttons fill what is left of the card, down to 4 px above its bottom edge.
        int buttonH = height + y - nextY - 4;
        setFullClip(graphics);
        // choice 0 highlights the left button and 1 the right one; any other value highlights
        // neither.
        if (canvas.choice == 0) {
            graphics.setColor(0x0095A65D);
        } else {
            graphics.setColor(0x005D6938);
        }
        graphics.fillRoundRect(leftX, nextY, halfW, buttonH, 10, 10);
        if (canvas.choice == 1) {
            graphics.setColor(0x0095A65D);
        } else {
            graphics.setColor(0x005D6938);
        }
        graphics.fillRoundRect(leftX + halfW + gameFont.lineHeight * 2, nextY, halfW, buttonH, 10, 10);
        gameFont.drawText(graphics, subtitle.toCharArray(), leftX + halfW / 2, nextY + buttonH / 2, Graphics.VCENTER | Graphics.HCENTER);
        gameFont.drawText(graphics, canvas.texts[128].toCharArray(), leftX + halfW + gameFont.lineHeight * 2 + halfW / 2,
                nextY + buttonH / 2, Graphics.VCENTER | Graphics.HCENTER);
        // The tile pattern covers the left button unless canConfirm is set.
        if (!canvas.canConfirm) {
            tileArea(graphics, leftX, nextY, halfW, buttonH);
        }
    }

    /**
     * Draws the page exactly like the list page; drawListPage picks the title from canvas.page.
     */
    private void drawGameMenuPage(Graphics graphics, int top, int height) {
        drawListPage(graphics, top, height);
    }

    /**
     * Puts the score header, a title bar (text 23 on page 5, text 19 otherwise) and the rows in
     * the content area, then a modal card in modes 3 and 4.
     */
    private void drawListPage(Graphics graphics, int top, int height) {
        setFullClip(graphics);
        graphics.setColor(0x00738049);
        graphics.fillRect(0, top, 128, height);
        int headerY = drawHeader(graphics, top);
        int headerH = currentFont.lineHeight << 1;
        if (canvas.page == 5) {
            drawTitleBar(graphics, canvas.texts[23], headerY, headerH);
        } else {
            drawTitleBar(graphics, canvas.texts[19], headerY, headerH);
        }
        drawListRows(graphics, headerY + headerH, top + height - headerY - headerH);
        if (canvas.mode == 3 || canvas.mode == 4) {
            if (canvas.mode == 3) {
                // The mode-3 card is 15 px wider and 14 px taller than the mode-4 card.
                drawDetailCard(graphics, 128 - (gameFont.lineHeight << 2) + 15, 106 + (gameFont.lineHeight + gameFont.lineGap + 15));
                return;
            }
            drawDetailCard(graphics, 128 - (gameFont.lineHeight << 2), 106 + (gameFont.lineHeight + gameFont.lineGap + 1));
        }
    }

    /**
     * Lays out as many rows as fit and spreads the space left over evenly; page 4 lists group-1
     * catalogue entries, page 5 lists plain strings, and other pages list shop entries with a
     * price column.
     */
    private void drawListRows(Graphics graphics, int top, int height) {
        int cellPad = 16;
        int cellH = 14 + currentFont.lineHeight + currentFont.lineHeight * 2 / 3;
        // Written back to the canvas. With a 100-px area and 29-px cells, 100 / 31 gives 3 rows.
        canvas.rowsShown = height / (cellH + 2);
        // The leftover space is shared by rows + 1 gaps: (100 − 87) / 4 = 3 px for the example
        // above.
        int gapY = (height - canvas.rowsShown * cellH) / (canvas.rowsShown + 1);
        int rowY = top + gapY;
        for (int row = canvas.firstRow;
             row < canvas.firstRow + canvas.rowsShown;
             row++) {
            int group;
            int index;
            if (canvas.page == 4) {
                group = 1;
                index = row;
            } else if (canvas.page == 5) {
                index = -1;
                group = -1;
                cellPad = 0;
                // Only the plain-string page checks for rows past the end of its list; those rows
                // are skipped without moving rowY.
                if (row >= canvas.listItems.length) {
                    continue;
                }
            } else {
                group = ItemCatalog.getShopGroup(row);
                index = canvas.itemCatalog.getShopItem(row);
            }
            boolean selected = canvas.cursorIndex == row;
            int boxX = 2 + cellPad + 2;
            int countW;
            // The price column is twice the slot width, 32 px, on shop pages and has zero width
            // elsewhere.
            if (canvas.page != 4 && canvas.page != 5) {
                countW = cellPad * 2;
            } else {
                countW = 0;
            }
            // The name box gets what is left after the slot, the price column and 8 px of gaps: 72
            // px on a shop page and 104 px on page 4.
            int nameW = 128 - cellPad - countW - 8;
            int countX = 2 + cellPad + nameW + 4;
            if (canvas.page != 5) {
                drawSlot(graphics, 2, rowY, cellPad, cellH, selected, group, index, 0);
            }
            setFullClip(graphics);
            if (selected) {
                graphics.setColor(0x0095A65D);
            } else {
                graphics.setColor(0x005D6938);
            }
            graphics.fillRoundRect(boxX, rowY, nameW, cellH, 5, 5);
            graphics.fillRoundRect(countX, rowY, countW, cellH, 5, 5);
            if (canvas.page == 5) {
                gameFont.drawTextBox(graphics, canvas.listItems[row].toCharArray(), boxX + gameFont.lineHeight, rowY, nameW - gameFont.lineHeight * 2,
                        cellH, Graphics.VCENTER | Graphics.HCENTER);
            } else if (canvas.itemCatalog.getName(group, index).length() > 12) {
                gameFont.drawTextBox(graphics,
                        (canvas.itemCatalog.getName(group, index).substring(0, 12) + "...").toCharArray(), boxX + gameFont.lineHeight, rowY,
                        nameW - gameFont.lineHeight * 2, cellH, Graphics.VCENTER | Graphics.LEFT);
            } else {
                gameFont.drawTextBox(graphics, canvas.itemCatalog.getName(group, index).toCharArray(), boxX + gameFont.lineHeight, rowY,
                        nameW - gameFont.lineHeight * 2, cellH, Graphics.VCENTER | Graphics.LEFT);
            }
            if (canvas.page != 4 && canvas.page != 5) {
                gameFont.drawTextBox(graphics, String.valueOf(canvas.itemCatalog.getShopPrice(row)).toCharArray(),
                        countX + gameFont.lineHeight, rowY, countW - gameFont.lineHeight * 2, cellH, Graphics.VCENTER | Graphics.HCENTER);
            }
            rowY += cellH + gapY;
        }
    }

    /**
     * Draws one rounded slot with the item icon and an "xN" count at the bottom; the clip is left
     * on the slot when it returns.
     */
    private void drawSlot(Graphics graphics, int x, int y, int width, int height, boolean selected, int group, int index, int count) {
        graphics.setClip(x, y, width, height);
        if (selected) {
            graphics.setColor(0x0095A65D);
        } else {
            graphics.setColor(0x005D6938);
        }
        graphics.fillRoundRect(x, y, width, height, 5, 5);
        // drawListRows always passes a count of 0, so list icons depend on the page 4 and 6 test,
        // while inventory slots show an icon only when they hold items.
        if (count > 0 || canvas.page == 6 || canvas.page == 4 || (canvas.mode == 4 && count > 0)) {
            if (canvas.page != 6 && canvas.page != 4) {
                itemsAnim.drawFrame(graphics, canvas.itemCatalog.getFrame(group, index), 0L, x + width / 2,
                        y + 7 + currentFont.lineHeight / 2 - 1, true, 0);
            } else {
                itemsAnim.drawFrame(graphics, canvas.itemCatalog.getFrame(group, index), 0L, x + width / 2,
                        y + 7 + currentFont.lineHeight / 2 + 2, true, 0);
            }
        }
        // Counts of 0 show no text.
        if (count > 0) {
            String text = "x" + count;
            currentFont.drawText(graphics, text.toCharArray(), x + width / 2, y + height, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws a strip with the score label (text 38) and scoreBase + scoreBonus, and returns the y
     * where the next element starts.
     */
    private int drawHeader(Graphics graphics, int top) {
        int headerH = gameFont.lineHeight * 2;
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRect(0, top, 128, headerH);
        currentFont.drawText(graphics,
                (canvas.texts[38] + ": " + String.valueOf(canvas.scoreBase + canvas.scoreBonus)).toCharArray(), 64, top + headerH / 2,
                Graphics.VCENTER | Graphics.HCENTER);
        // With both fonts 8 px tall the result is top + 2 + 12 + 4 = top + 18.
        int textOffset = 2 + 3 * gameFont.lineHeight / 2;
        setFullClip(graphics);
        return top + textOffset + currentFont.lineHeight / 2;
    }

    /**
     * The bar is three lines plus 4 px tall, and its bottom 4 px are the separator lines. It
     * returns its height so drawPage can size the content area.
     */
    private int drawTopBar(Graphics graphics) {
        int barH = gameFont.lineHeight * 3 + 4;
        setFullClip(graphics);
        graphics.setColor(0x008C4E6F);
        graphics.fillRect(0, 0, 128, barH);
        drawSeparators(graphics, barH - 4);
        int halfWidth = canvas.hero.getWidth() / 2;
        gameFont.drawText(graphics, canvas.getPageLabel(canvas.page, canvas.pageCount).toCharArray(),
                halfWidth + canvas.hero.getWidth(), (barH - 4) / 2, Graphics.VCENTER | Graphics.LEFT);
        // A "page/total" counter appears only on pages below 6.
        if (canvas.page < 6) {
            String text = (canvas.page + 1) + "/" + canvas.pageCount;
            gameFont.drawText(graphics, text.toCharArray(), 128 - gameFont.lineHeight, (barH - 4) / 2, Graphics.VCENTER | Graphics.RIGHT);
        }
        return barH;
    }

    /**
     * Four 1-px lines in a dark, light, dark, dark pattern, covering y to y + 3.
     */
    private static void drawSeparators(Graphics graphics, int y) {
        graphics.setColor(0x00000000);
        graphics.drawLine(0, y, 128, y);
        graphics.setColor(0x0095A76F);
        graphics.drawLine(0, y + 1, 128, y + 1);
        graphics.setColor(0x002D3F07);
        graphics.drawLine(0, y + 2, 128, y + 2);
        graphics.setColor(0x00000000);
        graphics.drawLine(0, y + 3, 128, y + 3);
    }

    /**
     * Cuts one arrow from the sheet: 0 points left and 1 right (7×11 cells), 2 up, and anything
     * else down (11×7 cells). When animate is set, the arrow bobs 0 to 3 px in its own direction.
     */
    private void drawArrow(Graphics graphics, int x, int y, int direction, boolean animate) {
        int dx = 0;
        int dy = 0;
        // A 600-ms cycle split into four 150-ms phases; at a clock reading ending in 1000 ms, 1000
        // % 600 = 400 gives phase 2.
        int phase = (int) (System.currentTimeMillis() % 600L) / 150;
        int srcX;
        int srcY;
        int clipW;
        int clipH;
        switch (direction) {
            case 0:
                srcX = 0;
                srcY = 0;
                clipW = 7;
                clipH = 11;
                if (animate) {
                    dx = -phase;
                }
                break;
            case 1:
                srcX = 7;
                srcY = 0;
                clipW = 7;
                clipH = 11;
                if (animate) {
                    dx = phase;
                }
                break;
            case 2:
                srcX = 0;
                srcY = 11;
                clipW = 11;
                clipH = 7;
                if (animate) {
                    dy = -phase;
                }
                break;
            default:
                srcX = 0;
                srcY = 18;
                clipW = 11;
                clipH = 7;
                if (animate) {
                    dy = phase;
                }
                break;
        }
        // The clip moves with the offset, so the whole cell moves and no neighbouring cell shows.
        graphics.setClip(x + dx, y + dy, clipW, clipH);
        graphics.drawImage(arrowsImage, x - srcX + dx, y - srcY + dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The skill rows are drawn from the bottom of the content area upward and return their top,
     * and the need rows stack above that.
     */
    private void drawStatsPage(Graphics graphics, int top, int height) {
        setFullClip(graphics);
        graphics.setColor(0x00738049);
        graphics.fillRect(0, top, 128, height);
        drawNeedRows(graphics, drawSkillRows(graphics, top, height));
    }

    /**
     * Like the list page, with title text 157 and word rows; mode 3 adds the word card.
     */
    private void drawWordsPage(Graphics graphics, int top, int height) {
        setFullClip(graphics);
        graphics.setColor(0x00738049);
        graphics.fillRect(0, top, 128, height);
        int headerEnd = drawHeader(graphics, top);
        int titleH = currentFont.lineHeight << 1;
        drawTitleBar(graphics, canvas.texts[157], headerEnd, titleH);
        drawWordRows(graphics, headerEnd + titleH, top + height - headerEnd - titleH);
        if (canvas.mode == 3) {
            drawWordCard(graphics, 128 - (gameFont.lineHeight << 2), 80);
        }
    }

    /**
     * Fixed 14-px rows are counted with 18 px each, so about 4 px per row are left for gaps; row r
     * shows text 266 + r.
     */
    private void drawWordRows(Graphics graphics, int top, int height) {
        canvas.rowsShown = height / 18;
        // With a 90-px area, 5 rows fit and the gap is (90 − 70) / 6 = 3 px.
        int gapY = (height - canvas.rowsShown * 14) / (canvas.rowsShown + 1);
        int rowY = top + gapY;
        for (int row = canvas.firstRow;
             row < canvas.firstRow + canvas.rowsShown;
             row++) {
            boolean selected = canvas.cursorIndex == row;
            setFullClip(graphics);
            if (selected) {
                graphics.setColor(0x0095A65D);
            } else {
                graphics.setColor(0x005D6938);
            }
            graphics.fillRoundRect(4, rowY, 90, 14, 5, 5);
            graphics.fillRoundRect(96, rowY, 32, 14, 5, 5);
            gameFont.drawTextBox(graphics, canvas.texts[266 + row].toCharArray(), 4 + gameFont.lineHeight, rowY, 90 - gameFont.lineHeight * 2, 14,
                    Graphics.VCENTER | Graphics.LEFT);
            // A price of 0 leaves the price box empty.
            if (canvas.wordPrices[row] != 0) {
                gameFont.drawTextBox(graphics, String.valueOf(canvas.wordPrices[row]).toCharArray(), 96 + gameFont.lineHeight, rowY,
                        32 - gameFont.lineHeight * 2, 14, Graphics.VCENTER | Graphics.HCENTER);
            }
            rowY += 14 + gapY;
        }
    }

    /**
     * Centred the same way as drawDetailCard. The header names the entry (texts[266 + cursor],
     * matching drawWordRows). When the entry's count is nonzero, the body shows "?????" and the
     * value row shows the count.
     */
    private void drawWordCard(Graphics graphics, int width, int height) {
        int x = (128 - width) >> 1;
        int y = (160 - height) >> 1;
        int innerX = x + 8;
        int headerY = y + currentFont.lineHeight * 2;
        int value = canvas.wordPrices[canvas.cursorIndex];
        String title = canvas.texts[24];
        String subtitle = canvas.texts[24];
        int innerW = width - 16;
        setFullClip(graphics);
        graphics.setColor(0x00738049);
        graphics.fillRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(0x00CCCCCC);
        graphics.drawRoundRect(x, y, width, height, 10, 10);
        currentFont.drawText(graphics, title.toCharArray(), x + (width >> 1), y + currentFont.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRoundRect(innerX, headerY, innerW, 14, 5, 5);
        gameFont.drawText(graphics, canvas.texts[canvas.cursorIndex + 158 + 108].toCharArray(), innerX + 16 + 4, headerY + 7,
                Graphics.VCENTER | Graphics.LEFT);
        int contentY = headerY + 14 + 4;
        int contentH = height + y - contentY - gameFont.lineHeight * 2 - currentFont.lineHeight * 2 - 14 - 4;
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRoundRect(innerX, contentY, innerW, contentH, 10, 10);
        // Body texts start at 158, 108 entries before the names at 266 that head the card.
        String bodyText = canvas.texts[canvas.cursorIndex + 158];
        if (value != 0) {
            bodyText = "?????";
        }
        gameFont.drawTextBox(graphics, bodyText.toCharArray(), innerX + 4, contentY + 4, innerW - 8, contentH - 8, Graphics.TOP | Graphics.LEFT);
        int valueY = contentY + 4 + contentH;
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRoundRect(innerX, valueY, innerW, 14, 10, 10);
        // The value row stays empty when the entry's price is 0.
        if (value != 0) {
            gameFont.drawTextBox(graphics, canvas.texts[129].toCharArray(), innerX + 8, valueY + 4, innerW - 16, 6, Graphics.VCENTER | Graphics.LEFT);
            gameFont.drawTextBox(graphics, String.valueOf(value).toCharArray(), innerX + 8, valueY + 4, innerW - 16, 6,
                    Graphics.VCENTER | Graphics.RIGHT);
        }
        int buttonY = valueY + 4 + 14;
        int buttonW = (innerW - gameFont.lineHeight * 2) / 2;
        int buttonH = height + y - buttonY - 4;
        setFullClip(graphics);
        if (canvas.choice == 0) {
            graphics.setColor(0x0095A65D);
        } else {
            graphics.setColor(0x005D6938);
        }
        graphics.fillRoundRect(innerX, buttonY, buttonW, buttonH, 10, 10);
        if (canvas.choice == 1) {
            graphics.setColor(0x0095A65D);
        } else {
            graphics.setColor(0x005D6938);
        }
        graphics.fillRoundRect(innerX + buttonW + gameFont.lineHeight * 2, buttonY, buttonW, buttonH, 10, 10);
        gameFont.drawText(graphics, subtitle.toCharArray(), innerX + buttonW / 2, buttonY + buttonH / 2, Graphics.VCENTER | Graphics.HCENTER);
        gameFont.drawText(graphics, canvas.texts[128].toCharArray(), innerX + buttonW + gameFont.lineHeight * 2 + buttonW / 2,
                buttonY + buttonH / 2, Graphics.VCENTER | Graphics.HCENTER);
        if (!canvas.canConfirm) {
            tileArea(graphics, innerX, buttonY, buttonW, buttonH);
        }
    }

    /**
     * Help titles start at text 374 and help bodies at 381, both indexed by subIndex.
     */
    private String helpTitle() {
        return canvas.texts[374 + canvas.subIndex];
    }

    /**
     * Same scrolling background, with a title bar between left and right arrows and a scrolling
     * body. Unlike drawInstructions it rewraps the current topic to 102 px on every frame and
     * stores the result in canvas.textLines, so the scroll range follows the topic.
     */
    public final void drawHelp(Graphics graphics) {
        scrollOffset++;
        graphics.setColor(0x0029301D);
        graphics.fillRect(0, 0, 128, 160);
        int scrollX = Math.min(-(scrollOffset % treeSmallImage.getWidth()), 0);
        for (int i = 0;
             i <= 128 / treeSmallImage.getWidth() + 1;
             i++) {
            graphics.drawImage(treeSmallImage, scrollX + i * treeSmallImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        int bigScrollX = Math.min(-(scrollOffset % (treeBigImage.getWidth() / 2)), 0);
        for (int i = 0;
             i <= 128 / treeSmallImage.getWidth() + 1;
             i++) {
            graphics.drawImage(treeBigImage, 2 * bigScrollX + i * treeBigImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(titleImage, 64, treeBigImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(grassImage, 0, treeBigImage.getHeight(), Graphics.VCENTER | Graphics.LEFT);
        graphics.setColor(0x0027801F);
        int barY = treeBigImage.getHeight() + grassImage.getHeight() / 2;
        graphics.fillRoundRect(0, barY - 1, 128, gameFont.lineHeight + 3, 5, 5);
        gameFont.drawText(graphics, helpTitle().toCharArray(), 64, barY, Graphics.TOP | Graphics.HCENTER);
        drawArrow(graphics, 5, barY - 1, 0, true);
        drawArrow(graphics, 116, barY - 1, 1, true);
        int textTop = barY + (gameFont.lineHeight + gameFont.lineGap);
        int textH = 152 - textTop - 5;
        // Wrapping the same text passed to drawScrollText keeps the line count and the drawn lines
        // in step.
        canvas.textLines = gameFont.wrapText(canvas.texts[381 + canvas.subIndex].toCharArray(), 102);
        canvas.visibleRows = textH / (gameFont.lineHeight + gameFont.lineGap);
        if (canvas.textLines.length < canvas.visibleRows) {
            canvas.visibleRows = canvas.textLines.length;
        }
        // Because visibleRows is capped at the line count, the divisor is at least 2 and the
        // division cannot fail.
        int thumbH = textH / (canvas.textLines.length - canvas.visibleRows + 2);
        int thumbY = textTop + textH * canvas.scrollPos / (canvas.textLines.length - canvas.visibleRows + 2);
        if (thumbH <= 0) {
            thumbH = 1;
        }
        graphics.setClip(117, textTop, 11, textH);
        graphics.fillRect(119, thumbY, 7, thumbH);
        graphics.drawRect(117, textTop, 10, textH - 1);
        gameFont.drawScrollText(graphics, canvas.texts[381 + canvas.subIndex].toCharArray(), 13, textTop, 102, textH, Graphics.TOP | Graphics.HCENTER,
                canvas.scrollPos, canvas.visibleRows);
    }

    /**
     * Draws a title bar and four rows of a label with a five-star meter, sitting on the bottom of
     * the given area; on the alternate phase it shows labels 31–34 with star values 4–7. It
     * returns the title's y so the need rows can go above it.
     */
    private int drawSkillRows(Graphics graphics, int top, int height) {
        int lineH2 = gameFont.lineHeight * 2;
        int titleH = currentFont.lineHeight * 2;
        int titleY = top + height - lineH2 * 4 - titleH;
        drawTitleBar(graphics, canvas.texts[13], titleY, titleH);
        int rowY = titleY + titleH + lineH2 / 2;
        int labelX = gameFont.lineHeight;
        // All eight labels are measured, so both sets line their stars up in the same column.
        int valueX = labelX + measureMaxWidth(27, 8) + gameFont.lineHeight / 2;
        // The phase is read once before the loop, so all four rows come from the same set even if
        // the clock moves during the loop.
        boolean firstSet = nextTickTime < canvas.currentTime;
        for (int row = 0;
             row < 4;
             row++) {
            if (firstSet) {
                drawStarRow(graphics, labelX, rowY, valueX, canvas.texts[27 + row], canvas.skillStars[row]);
                if (nextTickTime + 1500L < canvas.currentTime) {
                    nextTickTime = canvas.currentTime + 1500L;
                }
            } else {
                drawStarRow(graphics, labelX, rowY, valueX, canvas.texts[27 + row + 4], canvas.skillStars[4 + row]);
            }
            rowY += lineH2;
        }
        return titleY;
    }

    /**
     * Draws two bands at the bottom: a navigation band with arrows and labels for the neighbouring
     * pages, and a bar with text 17 at the right. It returns their combined height.
     */
    private int drawFooter(Graphics graphics) {
        int barH = gameFont.lineHeight * 2 + currentFont.lineHeight + 4;
        int infoH = gameFont.lineHeight * 3 + 4;
        setFullClip(graphics);
        if (canvas.subMode == 0) {
            graphics.setColor(0x00738049);
        } else {
            graphics.setColor(0x005D6938);
        }
        graphics.fillRect(0, 160 - barH - infoH, 128, infoH);
        drawSeparators(graphics, 160 - barH - infoH);
        graphics.setColor(0x006F7362);
        graphics.fillRect(0, 160 - barH, 128, barH);
        drawSeparators(graphics, 160 - barH);
        currentFont.drawText(graphics, canvas.texts[17].toCharArray(), 123, 160 - barH / 2, Graphics.VCENTER | Graphics.RIGHT);
        int arrowY = 160 - barH - infoH / 2;
        // Pages 6 and 8 have no left arrow, pages 7 and 8 have no right arrow, and page 5 keeps
        // its left arrow but loses the label; the arrows bob only in subMode 0.
        if (canvas.page != 6 && canvas.page != 8) {
            drawArrow(graphics, 5, 160 - barH - infoH / 2 - 5, 0, canvas.subMode == 0);
            if (canvas.page != 5) {
                gameFont.drawText(graphics, canvas.getPageLabel(canvas.page - 1, canvas.pageCount).toCharArray(), 15, arrowY,
                        Graphics.VCENTER | Graphics.LEFT);
            }
        }
        if (canvas.page != 7 && canvas.page != 8) {
            drawArrow(graphics, 116, 160 - barH - infoH / 2 - 5, 1, canvas.subMode == 0);
            gameFont.drawText(graphics, canvas.getPageLabel(canvas.page + 1, canvas.pageCount).toCharArray(), 113, arrowY,
                    Graphics.VCENTER | Graphics.RIGHT);
        }
        // drawPage subtracts this from 160 to size the content area.
        return barH + infoH;
    }

    /**
     * Writes the page label in the top bar and, on pages below 6, draws the animated hero standing
     * on the bar's separator.
     */
    private void drawPageIndicator(Graphics graphics, int top) {
        int halfWidth = canvas.hero.getWidth() / 2;
        gameFont.drawText(graphics, canvas.getPageLabel(canvas.page, canvas.pageCount).toCharArray(),
                halfWidth + canvas.hero.getWidth(), (top - 4) / 2, Graphics.VCENTER | Graphics.LEFT);
        if (canvas.page < 6) {
            canvas.hero.render(graphics, halfWidth, top - 4, 0, System.currentTimeMillis(), true);
        }
    }

    /**
     * Draws three rows of icon, label (texts 35–37), bar and "n/100" for barValues 0–2, with a
     * title placed above the given y. It returns the title's y.
     */
    private int drawNeedRows(Graphics graphics, int y) {
        int lineH2 = gameFont.lineHeight * 2;
        int iconH = currentFont.lineHeight * 2;
        int titleY = y - gameFont.lineHeight * 7 - iconH;
        drawTitleBar(graphics, canvas.texts[14], titleY, iconH);
        int cellW = iconBarsImage.getWidth() / 3;
        int rowY = titleY + iconH + lineH2 / 2;
        int labelW = gameFont.lineHeight * 2 + cellW;
        int valueWidth = measureMaxWidth(35, 3);
        int suffixW = gameFont.measureText("100/100".toCharArray());
        // The bar gets what is left of 128 px after the icon column, the widest label, the width
        // of "100/100" and four line heights of margin.
        int barW = 128 - labelW - valueWidth - gameFont.lineHeight * 4 - suffixW;
        int barX = labelW + valueWidth + gameFont.lineHeight;
        int numX = barX + barW + suffixW + gameFont.lineHeight;
        drawBarIcon(graphics, labelW - gameFont.lineHeight - cellW, rowY - 1, 0);
        gameFont.drawText(graphics, canvas.texts[35].toCharArray(), labelW, rowY, Graphics.TOP | Graphics.LEFT);
        drawBar(graphics, barX, rowY + 1, barW, gameFont.lineHeight - 2, 100, 0x00E18BA3, 0x00CA265A, 0x0066132E);
        drawBar(graphics, barX, rowY + 1, barW, gameFont.lineHeight - 2, canvas.barValues[0], 0x00FFE48E, 0x00FFD02D, 0x007E6816);
        currentFont.drawText(graphics, (canvas.barValues[0] + "/100").toCharArray(), numX,
                rowY + gameFont.lineHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
        int row2Y = rowY + lineH2;
        drawBarIcon(graphics, labelW - gameFont.lineHeight - cellW, row2Y, 1);
        gameFont.drawText(graphics, canvas.texts[36].toCharArray(), labelW, row2Y, Graphics.TOP | Graphics.LEFT);
        drawBar(graphics, barX, row2Y + 1, barW, gameFont.lineHeight - 2, 100, 0x00E18BA3, 0x00CA265A, 0x0066132E);
        drawBar(graphics, barX, row2Y + 1, barW, gameFont.lineHeight - 2, canvas.barValues[1], 0x00FCB584, 0x00FA7B0F, 0x007B4006);
        currentFont.drawText(graphics, (canvas.barValues[1] + "/100").toCharArray(), numX,
                row2Y + gameFont.lineHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
        int row3Y = row2Y + lineH2;
        drawBarIcon(graphics, labelW - gameFont.lineHeight - cellW, row3Y, 2);
        gameFont.drawText(graphics, canvas.texts[37].toCharArray(), labelW, row3Y, Graphics.TOP | Graphics.LEFT);
        drawBar(graphics, barX, row3Y + 1, barW, gameFont.lineHeight - 2, 100, 0x00E18BA3, 0x00CA265A, 0x0066132E);
        drawBar(graphics, barX, row3Y + 1, barW, gameFont.lineHeight - 2, canvas.barValues[2], 0x00D8EBFF, 0x00BBDCFF, 0x005E6D7E);
        currentFont.drawText(graphics, (canvas.barValues[2] + "/100").toCharArray(), numX,
                row3Y + gameFont.lineHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
        return titleY;
    }

    /**
     * The iconBars sheet is three cells wide; index 0 to 2 picks one through a clip.
     */
    private void drawBarIcon(Graphics graphics, int x, int y, int index) {
        int cellW = iconBarsImage.getWidth() / 3;
        graphics.setClip(x, y, cellW, iconBarsImage.getHeight());
        graphics.drawImage(iconBarsImage, x - cellW * index, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the filled part of a bar with a light top edge, a mid-tone body, a dark bottom edge
     * and a light left cap; the unfilled part is left untouched.
     */
    private void drawBar(Graphics graphics, int x, int y, int width, int height, int percent, int topColor, int midColor, int bottomColor) {
        // Width 32 at 60 percent fills 32 × 60 / 100 = 19 px; nothing is drawn at 0 percent or
        // below.
        int filled = width * percent / 100;
        if (percent > 0) {
            setFullClip(graphics);
            graphics.setColor(topColor);
            graphics.drawLine(x, y, x + filled - 1, y);
            graphics.setColor(midColor);
            graphics.fillRect(x, y + 1, filled, height - 2);
            graphics.setColor(bottomColor);
            graphics.drawLine(x, y + height - 1, x + filled - 1, y + height - 1);
            graphics.setColor(topColor);
            graphics.drawLine(x, y, x, y + height - 1);
            // The dark right cap is added only when the bar is full.
            if (percent >= 100) {
                graphics.setColor(bottomColor);
                graphics.drawLine(x + filled - 1, y, x + filled - 1, y + height - 1);
            }
        }
    }

    /**
     * Widest rendered width of count consecutive texts; with a count of 0 the result is
     * Integer.MIN_VALUE.
     */
    private int measureMaxWidth(int startIndex, int count) {
        int max = Integer.MIN_VALUE;
        for (int i = 0;
             i < count;
             i++) {
            max = Math.max(max, gameFont.measureText(canvas.texts[startIndex + i].toCharArray()));
        }
        return max;
    }

    private void drawStarRow(Graphics graphics, int x, int y, int starX, String label, int starCount) {
        gameFont.drawText(graphics, label.toCharArray(), x, y, Graphics.TOP | Graphics.LEFT);
        drawStars(graphics, starX, y, starCount);
    }

    /**
     * Draws five cells from a two-cell sheet: the first count use the right-hand cell and the rest
     * the left-hand cell.
     */
    private void drawStars(Graphics graphics, int x, int y, int count) {
        int cellW = pointsImage.getWidth() / 2;
        int cellH = pointsImage.getHeight();
        for (int i = 0;
             i < 5;
             i++) {
            // i <= count − 1 is the same as i < count, so a count of 3 marks stars 0 to 2 and a
            // count above 5 marks all five.
            int srcX = i <= count - 1 ? cellW : 0;
            graphics.setClip(x, y, cellW, cellH);
            graphics.drawImage(pointsImage, x - srcX, y, Graphics.TOP | Graphics.LEFT);
            // Each cell starts 1 px before the previous one ends, so neighbouring stars overlap by
            // one column.
            x += cellW - 1;
        }
    }

    /**
     * Full-width strip with the title centred in it, always drawn with currentFont.
     */
    private void drawTitleBar(Graphics graphics, String title, int y, int height) {
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRect(0, y, 128, height);
        currentFont.drawText(graphics, title.toCharArray(), 64, y + height / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Fills one rectangle in each screen quadrant, each growing from its quadrant's top-left
     * corner; at panelScale 100 they cover the screen, and at 50 each is 32×40.
     */
    public final void drawFourBlocks(Graphics graphics) {
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRect(0, 0, 64 * canvas.panelScale / 100, 80 * canvas.panelScale / 100);
        graphics.fillRect(64, 0, 64 * canvas.panelScale / 100, 80 * canvas.panelScale / 100);
        graphics.fillRect(0, 80, 64 * canvas.panelScale / 100, 80 * canvas.panelScale / 100);
        graphics.fillRect(64, 80, 64 * canvas.panelScale / 100, 80 * canvas.panelScale / 100);
    }

    /**
     * Draws 21 slots in 3 rows of 7, reading inventory slots 0 to 20 in order, and below them a
     * box that names the selected item in subMode 1 when its count is above 0.
     */
    private void drawInventoryGrid(Graphics graphics, int top, int height) {
        int rowH = 14 + currentFont.lineHeight / 3;
        int rowY = top + gameFont.lineHeight;
        int slot = 0;
        for (int row = 0;
             row < 3;
             row++) {
            int cellX = 2;
            for (int col = 0;
                 col < 7;
                 col++) {
                int type = canvas.inventory.getType(slot);
                int itemId = canvas.inventory.getItemId(slot);
                int count = canvas.inventory.getCount(slot);
                // Slots are 16 px wide and 18 px apart; row × 7 + col equals the running slot
                // number, so the highlight matches the slot being drawn.
                drawSlot(graphics, cellX, rowY, 16, rowH, canvas.subMode == 1 && canvas.selectedSlot == row * 7 + col, type, itemId, count);
                slot++;
                cellX += 18;
            }
            rowY += rowH + 2;
        }
        setFullClip(graphics);
        graphics.setColor(0x005D6938);
        graphics.fillRoundRect(2, rowY + 2, 124, height - (rowY - top) - 2 - gameFont.lineHeight, 5, 5);
        // The selection box stays empty outside subMode 1 and for empty slots.
        if (canvas.subMode == 1) {
            int type = canvas.inventory.getType(canvas.selectedSlot);
            int itemId = canvas.inventory.getItemId(canvas.selectedSlot);
            if (canvas.inventory.getCount(canvas.selectedSlot) > 0) {
                drawEntryRow(graphics, 2, rowY + 2, type, itemId);
            }
        }
    }

    /**
     * Draws the item's icon one line height in from the left, followed by its name.
     */
    private void drawEntryRow(Graphics graphics, int x, int y, int group, int index) {
        String name = canvas.itemCatalog.getName(group, index);
        itemsAnim.drawFrame(graphics, canvas.itemCatalog.getFrame(group, index), 0L, x + currentFont.lineHeight + 7, y + 7, true, 0);
        int textX = x + currentFont.lineHeight * 2 + 14;
        gameFont.drawText(graphics, name.toCharArray(), textX, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the content area, draws the score header and a title bar (text 19), then gives the
     * rest of the area to the grid.
     */
    private void drawInventoryPage(Graphics graphics, int top, int height) {
        setFullClip(graphics);
        graphics.setColor(0x00738049);
        graphics.fillRect(0, top, 128, height);
        int headerY = drawHeader(graphics, top);
        // This title bar is 2 px shorter than those of the list pages: (lineHeight − 1) × 2.
        int barH = (currentFont.lineHeight - 1) << 1;
        drawTitleBar(graphics, canvas.texts[19], headerY, barH);
        drawInventoryGrid(graphics, headerY + barH, top + height - headerY - barH);
    }

    /**
     * Draws a 102-px track at x 13 with two coloured zones and a moving marker; in mode 6 the
     * marker sweeps on its own from startTime, and in other modes it sits at progressPos.
     */
    public final void drawTimingGame(Graphics graphics) {
        int barH = 10 + gameFont.lineHeight * 3;
        int barY = 4 + (barH - 5) / 2;
        // Zone positions and widths are percentages of the 102-px track: a value of 50 starts a
        // zone at 51 px.
        int bar1W = canvas.bar1Value * 102 / 100;
        int bar2W = canvas.bar2Value * 102 / 100;
        // Zone widths use bar1Base and bar2Base, so each zone spans from its value to value + base
        // percent.
        int bar1Width = 102 * canvas.bar1Base / 100;
        int bar2Width = 102 * canvas.bar2Base / 100;
        setFullClip(graphics);
        graphics.setColor(0x00454234);
        graphics.fillRect(0, 4, 128, barH);
        drawSeparators(graphics, 0);
        drawSeparators(graphics, 4 + barH);
        drawTwoToneBar(graphics, 13, barY, 102, 0x00838383, 0x00666666);
        graphics.setColor(0x00FFFFFF);
        graphics.drawRect(12, barY - 1, 102, 6);
        drawTwoToneBar(graphics, 13 + bar1W, barY, bar1Width, 0x00F1A623, 0x00BC821B);
        drawTwoToneBar(graphics, 13 + bar2W, barY, bar2Width, 0x00F13622, 0x00BC2A1B);
        graphics.setColor(0x00FFFFFF);
        graphics.drawLine(12, barY - 3 - 1, 12, barY + 5 + 2 + 1);
        graphics.drawLine(114, barY - 3 - 1, 114, barY + 5 + 2 + 1);
        graphics.drawLine(13 + bar1W, barY - 3 - 1, 13 + bar1W, barY - 1);
        graphics.drawLine(13 + bar1W + bar1Width - 1, barY - 3 - 1, 13 + bar1W + bar1Width - 1, barY - 1);
        graphics.drawLine(13 + bar2W, barY - 3 - 1, 13 + bar2W, barY - 1);
        graphics.drawLine(13 + bar2W + bar2Width - 1, barY - 3 - 1, 13 + bar2W + bar2Width - 1, barY - 1);
        int cursorPos;
        // The sweep covers the track once every 750 ms and restarts; 300 ms after startTime the
        // marker is at 40 percent, x = 13 + 40 = 53.
        if (canvas.mode == 6) {
            cursorPos = (int) ((System.currentTimeMillis() - canvas.startTime) * 100L / 750L) % 100;
        } else {
            cursorPos = canvas.progressPos;
        }
        // The marker is a 4×11 block centred on markerX that reaches 3 px above the track.
        int markerX = 13 + cursorPos * 102 / 100;
        graphics.setColor(0x00AEC636);
        graphics.fillRect(markerX - 2, barY - 3, 4, 11);
        graphics.setColor(0x00FFFFFF);
        graphics.drawRect(markerX - 2, barY - 3, 4, 11);
    }

    /**
     * A 3-px upper band over a 2-px lower band gives the 5-px track height assumed by the tick
     * marks in drawTimingGame.
     */
    private static void drawTwoToneBar(Graphics graphics, int x, int y, int width, int topColor, int bottomColor) {
        graphics.setColor(topColor);
        graphics.fillRect(x, y, width, 3);
        graphics.setColor(bottomColor);
        graphics.fillRect(x, y + 3, width, 2);
    }

    /**
     * Uses coverImage, which resource 26 fills with the ending picture. The picture is moved down
     * by a tenth of its height, and text 391 fills the area from the top to the picture's centre.
     */
    public final void drawEndingScreen(Graphics graphics) {
        setFullClip(graphics);
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, 128, 160);
        // Centre y is 80 plus a tenth of the image height, for example 88 for an 80-px image.
        graphics.drawImage(coverImage, 64, 80 + coverImage.getHeight() / 10, Graphics.VCENTER | Graphics.HCENTER);
        gameFont.setStyle(0);
        gameFont.drawTextBox(graphics, canvas.texts[391].toCharArray(), 5, 2, 118, 80 + coverImage.getHeight() / 10, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the actor at the screen centre with 6 as its third render argument, and text 391's
     * counterpart, text 147, over the whole screen with a one-line margin on each side.
     */
    public final void drawIntroScreen(Graphics graphics, Actor actor) {
        setFullClip(graphics);
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, 128, 160);
        actor.render(graphics, 64, 80, 6, System.currentTimeMillis(), true);
        gameFont.drawTextBox(graphics, canvas.texts[147].toCharArray(), gameFont.lineHeight, gameFont.lineHeight,
                128 - gameFont.lineHeight * 2, 160, Graphics.TOP | Graphics.HCENTER);
    }
}
