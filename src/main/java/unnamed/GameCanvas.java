package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the game state that Game draws, and drives it from the player's keys on its own thread.
 * Screens: 0 first logo, 1 second logo, 2 loading, 3 no saved game, 4 menu, 5 cover,
 * 6 instructions, 7 about, 8 help, 9 name entry, 10 intro, 11 quit question, 12 world, 13 ending.
 * World modes: 0 walk, 1 talk panel, 2 quest dialog, 6 timing game, 7 its result, 8 page ring,
 * 9 page opening, 11 rest, 12 gather. Page modes: 0 list, 3 buy or learn card, 4 sell card,
 * 5 recipe card.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, SOFT = 6, BACK = 7;
    private static final int TEXT_COUNT = 416;
    private static final String SAVE_NAME = "save";
    // The menu scene's images, released in the world and loaded again for the menu.
    private static final int[] MENU_SCENE = { 20, 21, 22, 23, 25 };

    public boolean running;
    public String[] texts;
    public int screen;
    public int mode;
    public int subMode;
    public int page;
    public int pageCount = 6;
    public String[] listItems;
    public int leftIcon = -1;
    public int rightIcon = -1;
    public short[][] textLines;
    public int scrollPos;
    public int visibleRows;
    public int lineLimit;
    public int subIndex;
    public TextRenderer nameEntry;
    public Actor hero;
    public int selectedId;
    public int[] barValues = new int[3];
    public int scoreBase;
    public int scoreBonus;
    public String labelText;
    public int heroSlot;
    public int selectedSlot;
    public int cursorIndex;
    public int firstRow;
    public int rowsShown;
    public int[] wordPrices = new int[108];
    public int[] skillStars = new int[8];
    public QuestTable entryList;
    public ItemCatalog itemCatalog;
    public Inventory inventory;
    public int choice;
    public boolean canConfirm;
    public int panelScale;
    public long currentTime;
    public long timerEnd;
    public long startTime;
    public int progressPos;
    public int bar1Value, bar1Base, bar2Value, bar2Base;

    private GameMIDlet midlet;
    Game renderer;
    IsoMapView view;
    TileMap map;
    private SoundPlayer sound;
    private int tune;
    private String[] menuItems;
    private String[] gameMenuItems;
    private Actor pet;
    private boolean inPage;
    private String talkText;
    private int dialogStage;
    private int heldAction;
    private int walkTicks;
    private long nextFall;
    private int ringAngle;
    private byte[] ringStates = { 0, 1, 2, 3, 4, 5 };
    private short[] ringAngles = new short[6];
    private short[] ringBases = new short[6];
    private Random random = new Random();
    private int[] keys = new int[16];
    private int keyCount;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        renderer = new Game(this);
        view = new IsoMapView(renderer);
        sound = new SoundPlayer();
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Pages of the ring wrap around it; pages past the ring (shop, sell, words) are named as they are.
     */
    public final String getPageLabel(int p, int count) {
        if (page < count) {
            p = (p + count) % count;
        }
        return texts[43 + p];
    }

    protected void keyPressed(int keyCode) {
        synchronized (keys) {
            if (keyCount < keys.length) {
                keys[keyCount++] = keyCode;
            }
        }
        heldAction = action(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (heldAction == action(keyCode)) {
            heldAction = 0;
        }
    }

    private int nextKey() {
        synchronized (keys) {
            if (keyCount == 0) {
                return 0;
            }
            int key = keys[0];
            System.arraycopy(keys, 1, keys, 0, --keyCount);
            return key;
        }
    }

    private static int action(int keyCode) {
        switch (keyCode) {
            case -1:
            case '2':
                return UP;
            case -2:
            case '8':
                return DOWN;
            case -3:
            case '4':
                return LEFT;
            case -4:
            case '6':
                return RIGHT;
            case -5:
            case '5':
                return FIRE;
            case -6:
                return SOFT;
            case -7:
            case -8:
                return BACK;
            default:
                return 0;
        }
    }

    public void run() {
        running = true;
        startUp();
        while (running) {
            currentTime = System.currentTimeMillis();
            int key;
            while ((key = nextKey()) != 0) {
                handleKey(key);
            }
            update();
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - currentTime;
            sleep((int) Math.max(10, 50 - spent));
        }
        sound.release(tune);
    }

    private void startUp() {
        texts = GameUtils.readStrings(renderer.assetLoader.openStream("texts.dat"), TEXT_COUNT);
        screen = 0;
        renderer.loadResource(0);
        sleep(1500);
        screen = 1;
        renderer.loadResource(24);
        sleep(1500);
        renderer.releaseResource(24);
        int[] ids = { 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 25 };
        load(ids, 0);
        itemCatalog = new ItemCatalog(renderer.assetLoader);
        inventory = new Inventory(itemCatalog);
        entryList = new QuestTable(null, renderer.assetLoader);
        tune = sound.load(renderer.assetLoader.readBytes("tune.mid"), 0);
        menuItems = new String[] { texts[1], texts[2], texts[3], texts[4], texts[5], texts[6] };
        gameMenuItems = new String[] { texts[20], texts[21], texts[22] };
        listItems = menuItems;
        screen = 5;
        keyCount = 0;
    }

    /**
     * Shows the loading screen while the given resources load.
     */
    private void load(int[] ids, int stage) {
        screen = 2;
        renderer.setProgressMax(ids.length);
        renderer.loadResource(ids[0]);
        renderer.showLoadingScreen(stage);
        for (int i = 1; i < ids.length; i++) {
            renderer.loadResource(ids[i]);
        }
    }

    private void toMenu() {
        listItems = menuItems;
        page = 0;
        leftIcon = -1;
        rightIcon = -1;
        screen = 4;
    }

    private void handleKey(int key) {
        int act = action(key);
        switch (screen) {
            case 3:
                toMenu();
                break;
            case 4:
                if (act == UP || act == DOWN) {
                    page = (page + (act == UP ? listItems.length - 1 : 1)) % listItems.length;
                } else if (act == FIRE) {
                    chooseMenu(page);
                }
                break;
            case 5:
                toMenu();
                renderer.releaseResource(4);
                break;
            case 6:
            case 7:
            case 8:
                if (act == UP && scrollPos > 0) {
                    scrollPos--;
                } else if (act == DOWN && scrollPos < textLines.length - visibleRows) {
                    scrollPos++;
                } else if (screen == 8 && (act == LEFT || act == RIGHT)) {
                    subIndex = (subIndex + (act == LEFT ? 6 : 1)) % 7;
                    scrollPos = 0;
                } else if (act == BACK || act == FIRE) {
                    toMenu();
                }
                break;
            case 9:
                if (key >= '0' && key <= '9') {
                    nameEntry.pressKey((char) key);
                } else if (key == -8) {
                    nameEntry.pressKey('\u0003');
                } else if (act == RIGHT) {
                    nameEntry.pressKey('\u0004');
                } else if (key == -5 && nameEntry.getText().trim().length() > 0) {
                    screen = 2;
                    renderer.setProgressMax(1);
                    renderer.showLoadingScreen(1);
                    renderer.loadResource(15);
                    pet = new Actor(nameEntry.getText().trim(), 0, 0, 0, renderer.characterAnim);
                    screen = 10;
                } else if (act == BACK && key != -8) {
                    toMenu();
                }
                break;
            case 10:
                newGame(pet.name);
                break;
            case 11:
                if (act == SOFT || act == FIRE) {
                    running = false;
                    midlet.exit();
                } else if (act == BACK) {
                    toMenu();
                }
                break;
            case 12:
                if (inPage) {
                    pageKey(act);
                } else {
                    worldKey(act);
                }
                break;
            case 13:
                screen = 2;
                renderer.releaseResource(26);
                quitToMenu();
                break;
            default:
                break;
        }
    }

    private void chooseMenu(int row) {
        scrollPos = 0;
        switch (row) {
            case 0:
                nameEntry = new TextRenderer(renderer.gameFont, 10);
                nameEntry.setColors(0x005D6938, 0x00000000);
                screen = 9;
                break;
            case 1:
                DataInputStream in = GameUtils.loadRecord(SAVE_NAME);
                if (in == null) {
                    screen = 3;
                } else {
                    loadGame(in);
                }
                break;
            case 2:
            case 4:
                textLines = renderer.gameFont.wrapText(texts[row == 2 ? 9 : 10].toCharArray(), 102);
                screen = row == 2 ? 6 : 7;
                break;
            case 3:
                subIndex = 0;
                screen = 8;
                break;
            default:
                leftIcon = 0;
                rightIcon = 1;
                screen = 11;
                break;
        }
    }

    private void newGame(String name) {
        scoreBase = 30;
        scoreBonus = 0;
        for (int i = 0; i < 3; i++) {
            barValues[i] = 80;
        }
        for (int i = 0; i < skillStars.length; i++) {
            skillStars[i] = 0;
        }
        for (int i = 0; i < wordPrices.length; i++) {
            wordPrices[i] = 5 + (i % 5) * 5;
        }
        inventory = new Inventory(itemCatalog);
        entryList.selectedIndex = 0;
        enterWorld(name, 0, -1, -1, -1);
    }

    private boolean saveGame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try {
            data.writeUTF(hero.name);
            data.writeByte(heroSlot / 3);
            data.writeByte(hero.cellCol);
            data.writeByte(hero.cellRow);
            data.writeByte(hero.slotIndex);
            data.writeInt(scoreBase);
            data.writeInt(scoreBonus);
            for (int i = 0; i < 3; i++) {
                data.writeByte(barValues[i]);
            }
            for (int i = 0; i < skillStars.length; i++) {
                data.writeByte(skillStars[i]);
            }
            for (int i = 0; i < wordPrices.length; i++) {
                data.writeShort(wordPrices[i]);
            }
            for (int i = 0; i < 21; i++) {
                data.writeShort(inventory.getSlot(i));
            }
            data.writeByte(entryList.selectedIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GameUtils.saveRecord(SAVE_NAME, out);
    }

    private void loadGame(DataInputStream in) {
        try {
            String name = in.readUTF();
            int island = in.readByte();
            int col = in.readByte();
            int row = in.readByte();
            int facing = in.readByte();
            scoreBase = in.readInt();
            scoreBonus = in.readInt();
            for (int i = 0; i < 3; i++) {
                barValues[i] = in.readByte();
            }
            for (int i = 0; i < skillStars.length; i++) {
                skillStars[i] = in.readByte();
            }
            for (int i = 0; i < wordPrices.length; i++) {
                wordPrices[i] = in.readShort();
            }
            inventory = new Inventory(itemCatalog);
            for (int i = 0; i < 21; i++) {
                inventory.setSlot(in.readShort(), i);
            }
            entryList.selectedIndex = in.readByte();
            in.close();
            enterWorld(name, island, col, row, facing);
        } catch (Exception e) {
            e.printStackTrace();
            screen = 3;
        }
    }

    /**
     * Leaves the menu screens for the world: the pet gives way to the hero's sprite.
     */
    private void enterWorld(String name, int island, int col, int row, int facing) {
        sound.stop(tune);
        screen = 2;
        renderer.releaseResource(15);
        for (int i = 0; i < MENU_SCENE.length; i++) {
            renderer.releaseResource(MENU_SCENE[i]);
        }
        int[] ids = { 6 };
        load(ids, 2);
        page = 0;
        enterIsland(island, col, row, facing);
        hero.name = name;
    }

    /**
     * Loads the map of planet island and places the hero on (col, row), or on the planet's
     * arrival cell when col is -1.
     */
    private void enterIsland(int island, int col, int row, int facing) {
        screen = 2;
        if (map != null) {
            map.release();
        }
        String name = hero == null ? null : hero.name;
        map = new TileMap(renderer);
        if (col < 0) {
            col = map.arrivals[island * 3];
            row = map.arrivals[island * 3 + 1];
            facing = map.arrivals[island * 3 + 2];
        }
        renderer.setProgressMax(map.getTotalImages());
        renderer.showLoadingScreen(island);
        view.setMap(map);
        view.loadMap(map.planets[island * 3 + 2]);
        view.initBuffers();
        view.placeHero(col, row);
        view.render(view.bufferGraphics, col, row);
        view.clearTrail();
        hero = view.getSprite(0);
        hero.name = name;
        for (int i = 0; i < 4; i++) {
            hero.setPacked(i, i + 1, false);
        }
        hero.slotIndex = facing;
        view.scrollDX = 0;
        view.scrollDY = 0;
        view.moveHero(0, 0);
        view.setBobEnabled(false);
        heroSlot = island * 3;
        inPage = false;
        mode = 0;
        labelText = null;
        renderer.clearFloats();
        nextFall = currentTime + 4000;
        keyCount = 0;
        heldAction = 0;
        screen = 12;
    }

    private void quitToMenu() {
        screen = 2;
        map.release();
        map = null;
        inPage = false;
        renderer.releaseResource(6);
        load(MENU_SCENE, 0);
        toMenu();
    }

    /**
     * The NPC standing in the cell the hero faces, or -1 when none does.
     */
    private int npcAhead() {
        int col = hero.cellCol;
        int row = hero.cellRow;
        switch (hero.slotIndex) {
            case 0:
                row--;
                break;
            case 1:
                col--;
                break;
            case 2:
                row++;
                break;
            default:
                col++;
                break;
        }
        int object = map.findObject(col, row);
        return object == -1 ? -1 : map.getFriendIndex(object);
    }

    private void worldKey(int act) {
        switch (mode) {
            case 0:
                if (act == FIRE) {
                    useAhead();
                } else if (act == SOFT || act == BACK) {
                    openRing();
                }
                break;
            case 1:
                if (act == UP && scrollPos > 0) {
                    scrollPos--;
                } else if (act == DOWN && scrollPos + lineLimit < visibleRows) {
                    scrollPos++;
                } else if (act != UP && act != DOWN) {
                    mode = 0;
                }
                break;
            case 2:
                if (dialogStage == 0 && entryList.selectedIndex < 49) {
                    dialogStage = 1;
                } else if (entryList.selectedIndex < 49) {
                    mode = 0;
                } else {
                    renderer.loadResource(26);
                    screen = 13;
                }
                break;
            case 6:
                if (act == FIRE) {
                    stopTimingGame();
                }
                break;
            case 8:
                if (act == LEFT || act == RIGHT) {
                    page = (page + (act == LEFT ? 5 : 1)) % 6;
                    labelText = getPageLabel(page, pageCount);
                } else if (act == FIRE) {
                    panelScale = 0;
                    mode = 9;
                } else if (act == BACK || act == SOFT) {
                    labelText = null;
                    mode = 0;
                }
                break;
            default:
                break;
        }
    }

    private void openRing() {
        heldAction = 0;
        hero.frozen = true;
        labelText = getPageLabel(page, pageCount);
        turnRing();
        mode = 8;
    }

    /**
     * FIRE in the world: an action spot ahead first, else an NPC ahead.
     */
    private void useAhead() {
        if (view.heroHit != -1) {
            int kind = view.getSpotKind();
            switch (kind) {
                case 0:
                    if (inventory.canAdd(0, view.getSpotValue(), view.getSpotAmount())) {
                        timerEnd = currentTime + 5000;
                        mode = 12;
                    } else {
                        note(texts[64]);
                    }
                    break;
                case 1:
                    timerEnd = currentTime + 10000;
                    mode = 11;
                    break;
                case 2:
                    bar1Base = 30;
                    bar1Value = 5 + random.nextInt(60);
                    bar2Base = 10;
                    bar2Value = bar1Value + 10;
                    startTime = currentTime;
                    mode = 6;
                    break;
                default:
                    openPage(kind == 3 ? 6 : 8, 1);
                    break;
            }
            return;
        }
        int npc = npcAhead();
        if (npc != -1) {
            talkTo(npc);
        }
    }

    private void note(String text) {
        selectedId = -2;
        showPanel(text);
    }

    private void showPanel(String text) {
        talkText = text;
        textLines = renderer.gameFont.wrapText(text.toCharArray(), 128 - Game.leftMargin - renderer.gameFont.lineHeight * 3);
        visibleRows = textLines.length;
        lineLimit = 4;
        scrollPos = 0;
        mode = 1;
    }

    /**
     * The NPC of the current quest takes its things and grants its reward; others just talk.
     */
    private void talkTo(int npc) {
        selectedId = npc;
        int quest = entryList.selectedIndex;
        if (quest < 49 && questNpc(quest) == npc) {
            if (questReady(quest)) {
                completeQuest(quest);
            } else {
                showPanel(entryList.getHint(quest));
            }
        } else {
            showPanel(texts[52 + npc]);
        }
    }

    private int questNpc(int quest) {
        for (int i = 1; i < entryList.getEntryTotal(quest); i++) {
            if (entryList.getEntryKind(quest, i) == 1) {
                return entryList.getEntryId(quest, i);
            }
        }
        return -1;
    }

    private boolean questReady(int quest) {
        for (int i = 1; i < entryList.getEntryTotal(quest); i++) {
            int kind = entryList.getEntryKind(quest, i);
            if (kind >= 2 && !inventory.hasEnough(kind - 2, entryList.getEntryId(quest, i), entryList.getEntryCount(quest, i))) {
                return false;
            }
        }
        return true;
    }

    private void completeQuest(int quest) {
        for (int i = 1; i < entryList.getEntryTotal(quest); i++) {
            int kind = entryList.getEntryKind(quest, i);
            if (kind >= 2) {
                inventory.removeItem(kind - 2, entryList.getEntryId(quest, i), entryList.getEntryCount(quest, i));
            }
        }
        int type = entryList.getType(quest);
        int value = entryList.getValue(quest);
        int extra = entryList.getExtra(quest);
        if ((type == 0 || type == 1) && inventory.canAdd(type, value, extra)) {
            inventory.addItem(type, value, extra);
        } else if (type == 2 && skillStars[extra] < value) {
            skillStars[extra]++;
        } else if (type == 3) {
            scoreBonus += extra;
        }
        entryList.selectedIndex = quest + 1;
        dialogStage = 0;
        mode = 2;
    }

    private void stopTimingGame() {
        progressPos = (int) ((currentTime - startTime) * 100L / 750L) % 100;
        int pay = view.getSpotValue();
        if (inZone(bar2Value, bar2Base)) {
            pay *= 2;
        } else if (!inZone(bar1Value, bar1Base)) {
            pay = 0;
        }
        timerEnd = currentTime + 1000;
        mode = 7;
        if (pay > 0) {
            scoreBase += pay;
            barValues[2] = Math.min(100, barValues[2] + 10);
            renderer.addFloat(hero.x, hero.y - 24, 2, 2, pay, 40);
        }
    }

    private boolean inZone(int start, int width) {
        return progressPos >= start && progressPos < start + width;
    }

    private void openPage(int p, int sub) {
        page = p;
        subMode = sub;
        enterSubMode();
        mode = 0;
        inPage = true;
        labelText = null;
        renderer.clearFloats();
    }

    private void enterSubMode() {
        cursorIndex = 0;
        firstRow = 0;
        selectedSlot = page == 2 ? heroSlot / 3 : 0;
        listItems = gameMenuItems;
    }

    private void closePage() {
        inPage = false;
        mode = 0;
        page = Math.min(page, 5);
        renderer.clearFloats();
    }

    private void pageKey(int act) {
        if (mode == 3 || mode == 4 || mode == 5) {
            cardKey(act);
            return;
        }
        if (subMode == 0) {
            if ((act == LEFT || act == RIGHT) && page < 6) {
                page = (page + (act == LEFT ? 5 : 1)) % 6;
                enterSubMode();
            } else if (act == LEFT && page == 7) {
                openPage(6, 1);
            } else if (act == FIRE || act == UP) {
                subMode = 1;
                enterSubMode();
            } else if (act == BACK) {
                closePage();
            }
            return;
        }
        if (act == BACK) {
            if (page == 6 || page == 8) {
                closePage();
            } else {
                subMode = 0;
            }
            return;
        }
        switch (page) {
            case 1:
            case 7:
                if (act == LEFT && selectedSlot % 7 > 0) {
                    selectedSlot--;
                } else if (act == RIGHT && selectedSlot % 7 < 6) {
                    selectedSlot++;
                } else if (act == UP && selectedSlot >= 7) {
                    selectedSlot -= 7;
                } else if (act == DOWN && selectedSlot < 14) {
                    selectedSlot += 7;
                } else if (act == DOWN) {
                    subMode = 0;
                } else if (act == FIRE && !inventory.isEmptySlot(selectedSlot)) {
                    if (page == 7) {
                        openCard(4, true);
                    } else {
                        eat(selectedSlot);
                    }
                }
                break;
            case 2:
                if (act == LEFT || act == UP) {
                    selectedSlot = (selectedSlot + 7) % 8;
                } else if (act == RIGHT || act == DOWN) {
                    selectedSlot = (selectedSlot + 1) % 8;
                } else if (act == FIRE) {
                    enterIsland(selectedSlot, -1, -1, -1);
                }
                break;
            case 4:
                if (moveCursor(act, ItemCatalog.MADE) && act == FIRE) {
                    openCard(5, canMake(cursorIndex));
                }
                break;
            case 5:
                if (moveCursor(act, gameMenuItems.length) && act == FIRE) {
                    if (cursorIndex == 0) {
                        closePage();
                    } else if (cursorIndex == 1) {
                        boolean saved = saveGame();
                        closePage();
                        if (saved) {
                            note(texts[66]);
                        }
                    } else {
                        quitToMenu();
                    }
                }
                break;
            case 6:
                if (act == RIGHT) {
                    openPage(7, 0);
                } else if (moveCursor(act, ItemCatalog.getShopSize()) && act == FIRE) {
                    openCard(3, scoreBase >= itemCatalog.getShopPrice(cursorIndex)
                            && inventory.canAdd(ItemCatalog.getShopGroup(cursorIndex), itemCatalog.getShopItem(cursorIndex), 1));
                }
                break;
            case 8:
                if (moveCursor(act, wordPrices.length) && act == FIRE) {
                    openCard(3, wordPrices[cursorIndex] != 0 && scoreBase >= wordPrices[cursorIndex]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the list cursor with up and down, keeping it among the rows shown. Returns true when
     * the key was not a move.
     */
    private boolean moveCursor(int act, int rows) {
        if (act == UP) {
            cursorIndex = (cursorIndex + rows - 1) % rows;
        } else if (act == DOWN) {
            cursorIndex = (cursorIndex + 1) % rows;
        } else {
            return true;
        }
        int shown = Math.max(1, rowsShown);
        if (cursorIndex < firstRow) {
            firstRow = cursorIndex;
        } else if (cursorIndex >= firstRow + shown) {
            firstRow = cursorIndex - shown + 1;
        }
        return false;
    }

    private void openCard(int cardMode, boolean allowed) {
        canConfirm = allowed;
        choice = 0;
        mode = cardMode;
    }

    private void cardKey(int act) {
        if (act == LEFT || act == RIGHT) {
            choice = act == LEFT ? 0 : 1;
        } else if (act == BACK || (act == FIRE && choice == 1)) {
            mode = 0;
        } else if (act == FIRE && canConfirm) {
            if (page == 4) {
                make(cursorIndex);
            } else if (page == 6) {
                buy(cursorIndex);
            } else if (page == 7) {
                sell(selectedSlot);
            } else {
                scoreBase -= wordPrices[cursorIndex];
                wordPrices[cursorIndex] = 0;
                canConfirm = false;
                return;
            }
            mode = 0;
        }
    }

    private boolean canMake(int made) {
        for (int row = 0; row < itemCatalog.getRecipeSize(made); row++) {
            if (!inventory.hasEnough(0, itemCatalog.getIngredient(made, row), itemCatalog.getQuantity(made, row))) {
                return false;
            }
        }
        return inventory.canAdd(1, made, 1);
    }

    private void make(int made) {
        for (int row = 0; row < itemCatalog.getRecipeSize(made); row++) {
            inventory.removeItem(0, itemCatalog.getIngredient(made, row), itemCatalog.getQuantity(made, row));
        }
        inventory.addItem(1, made, 1);
        renderer.addFloat(64, 80, 1, made, 1, 40);
    }

    private void buy(int row) {
        int group = ItemCatalog.getShopGroup(row);
        int id = itemCatalog.getShopItem(row);
        scoreBase -= itemCatalog.getShopPrice(row);
        inventory.addItem(group, id, 1);
        renderer.addFloat(64, 80, group, id, 1, 40);
    }

    private void sell(int slot) {
        int group = inventory.getType(slot);
        int id = inventory.getItemId(slot);
        scoreBase += itemCatalog.getValue(group, id);
        inventory.decrementSlot(slot);
        renderer.addFloat(64, 80, group, id, -1, 40);
    }

    private void eat(int slot) {
        int food = itemCatalog.getFood(inventory.getType(slot), inventory.getItemId(slot));
        if (food > 0) {
            inventory.decrementSlot(slot);
            barValues[0] = Math.min(100, barValues[0] + food);
            renderer.addFloat(64, 80, 2, 0, food, 40);
        }
    }

    /**
     * One tick of the game: music on the menu screens, and in the world walking, timers and bars.
     */
    private void update() {
        if (screen >= 3 && screen <= 11) {
            if (!sound.isStarted(tune)) {
                sound.play(tune);
            }
            return;
        }
        if (screen != 12) {
            return;
        }
        renderer.tickFloats();
        if (inPage) {
            return;
        }
        if (currentTime > nextFall) {
            nextFall = currentTime + 4000;
            for (int i = 0; i < 3; i++) {
                barValues[i] = Math.max(0, barValues[i] - 1);
            }
        }
        switch (mode) {
            case 0:
                walk();
                break;
            case 7:
                if (currentTime > timerEnd) {
                    mode = 0;
                    if (!inZone(bar1Value, bar1Base)) {
                        note(texts[69]);
                    }
                }
                break;
            case 8:
                turnRing();
                break;
            case 9:
                turnRing();
                panelScale += 20;
                if (panelScale >= 100) {
                    openPage(page, 0);
                }
                break;
            case 11:
            case 12:
                if (currentTime >= timerEnd) {
                    finishTimer();
                }
                break;
            default:
                break;
        }
    }

    private void finishTimer() {
        int a = view.getSpotValue();
        int b = view.getSpotAmount();
        if (mode == 12) {
            inventory.addItem(0, a, b);
            renderer.addFloat(hero.x, hero.y - 24, 0, a, b, 40);
        } else {
            barValues[a] = Math.min(100, barValues[a] + b);
            renderer.addFloat(hero.x, hero.y - 24, 2, a, b, 40);
        }
        mode = 0;
    }

    private void walk() {
        int dir = heldAction - UP;
        if (dir < 0 || dir > 3) {
            hero.frozen = true;
            view.scrollDX = 0;
            view.scrollDY = 0;
        } else {
            // Map facings: 0 row-1 (up key), 1 col-1 (left), 2 row+1 (down), 3 col+1 (right).
            int facing = dir == 0 ? 0 : dir == 1 ? 2 : dir == 2 ? 1 : 3;
            int dx = facing == 0 || facing == 3 ? 2 : -2;
            int dy = facing == 0 || facing == 1 ? -1 : 1;
            hero.slotIndex = facing;
            hero.frozen = false;
            view.scrollDX = -dx;
            view.scrollDY = -dy;
            view.moveHero(dx, dy);
            view.updatePan();
            view.updateSpriteTiles();
            if (!hero.frozen && ++walkTicks % 6 == 0) {
                view.addTrailPoint(hero.x, hero.y, walkTicks / 6);
            }
        }
        if (view.heroHit != -1 || npcAhead() != -1) {
            view.setBobEnabled(true);
            view.shrinkBob();
        } else {
            view.setBobEnabled(false);
        }
    }

    /**
     * Eases the ring towards the selected page, 60 degrees a page.
     */
    private void turnRing() {
        int target = page * 60;
        int diff = ((target - ringAngle) % 360 + 540) % 360 - 180;
        ringAngle = (ringAngle + (Math.abs(diff) <= 15 ? diff : diff > 0 ? 15 : -15) + 360) % 360;
        for (int i = 0; i < 6; i++) {
            ringAngles[i] = (short) (450 + i * 60);
            ringBases[i] = (short) ringAngle;
        }
    }

    protected void paint(Graphics g) {
        switch (screen) {
            case 0:
            case 1:
                renderer.drawLogo(g);
                break;
            case 2:
                renderer.drawProgressBar(g);
                break;
            case 3:
            case 4:
            case 11:
                renderer.drawMenuScene(g);
                renderer.drawSoftKeyIcons(g);
                break;
            case 5:
                renderer.drawCover(g);
                break;
            case 6:
                renderer.drawInstructions(g);
                break;
            case 7:
                renderer.drawAbout(g);
                break;
            case 8:
                renderer.drawHelp(g);
                break;
            case 9:
                renderer.drawNameEntry(g);
                break;
            case 10:
                renderer.drawIntroScreen(g, pet);
                break;
            case 12:
                paintWorld(g);
                break;
            case 13:
                renderer.drawEndingScreen(g);
                break;
            default:
                break;
        }
    }

    private void paintWorld(Graphics g) {
        if (inPage) {
            renderer.drawPage(g, page);
            return;
        }
        renderer.drawWorld(g, view);
        switch (mode) {
            case 1:
                renderer.drawTextPanel(g, talkText);
                break;
            case 2:
                int quest = entryList.selectedIndex - 1;
                if (dialogStage == 0) {
                    // drawDialogWith places the hero in the box; its map place is kept.
                    int x = hero.x;
                    int y = hero.y;
                    renderer.drawDialogWith(g, entryList.getReward(quest), view);
                    hero.x = x;
                    hero.y = y;
                } else {
                    renderer.drawDialog(g, entryList.getName(quest + 1) + "\n" + entryList.getText(quest + 1));
                }
                break;
            case 6:
            case 7:
                renderer.drawTimingGame(g);
                break;
            case 8:
            case 9:
                renderer.drawPageRing(g, IsoMapView.viewX + view.mapOffsetX + hero.x, IsoMapView.viewY + view.mapOffsetY + hero.y - 12,
                        40, ringStates, ringAngles, ringBases);
                if (mode == 9) {
                    renderer.drawFourBlocks(g);
                }
                break;
            default:
                break;
        }
    }
}
