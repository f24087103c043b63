/*
 * Loads quest strings from "quests.dat", four per quest (name, text, hint, reward), with each
 * friendNames pair applied as a text replacement. It also loads per-quest step words from "q.qst".
 * A fixed two-byte-per-entry table is decoded by getType, getValue and getExtra. selectedIndex
 * starts at -1.
 */
package unnamed;

import java.io.DataInputStream;

public final class QuestTable {

    public int selectedIndex;

    private String[] strings;

    private short[][] questData;

    /**
     * Two bytes per entry: getType and getValue read the first byte, getExtra reads the second.
     */
    private byte[] entryData = { -1, -1, 1, 20, -1, -1, -1, -1, -1, -1, -123, 1, 1, 45, -1, -1, -1, -1, -123, 0, 10, 20, -1, -1, -1, -1, -64, 10, -64, 50, -1, -1, 65, 1, 65, 0, -1, -1, -123, 2, -1, -1, -1, -1, 65, 3, -1, -1, -64, 100, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -123, 6, -1, -1, -1, -1, -1, -1, -123, 4, -1, -1, 65, 90, 66, 90, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -123, 3, -1, -1, -1, -1, -64, -56 };
        
    public QuestTable(Actor actor, ResourceIndex resources) {
        load(resources);
        selectedIndex = -1;
    }

    /**
     * Entry i uses bytes 2i and 2i+1. If both are -1 the result is -1; otherwise it is the top two
     * bits of the first byte, 0–3. For example, a first byte of 0x45 gives type 1 and value 5.
     */
    public final int getType(int index) {
        if ((entryData[index << 1] != -1) || (entryData[(index << 1) + 1] != -1)) {
            return (entryData[index << 1] >> 6) & 0x03;
        } else {
            return -1;
        }
    }

    public final int getValue(int index) {
        // Low six bits of the first byte, 0–63.
        return entryData[index << 1] & 0x3f;
    }

    public final int getExtra(int index) {
        // Second byte read unsigned, 0–255.
        return entryData[(index << 1) + 1] & 0xff;
    }

    /**
     * Each step word packs the kind in bits 14–15, the id in bits 8–13 and the count in the low 8
     * bits; for example, 0x4305 gives kind 1, id 3 and count 5.
     */
    public final int getEntryCount(int quest, int step) {
        return questData[quest][step] & 0xff;
    }

    public final int getEntryKind(int quest, int step) {
        return (questData[quest][step] & 0xc000) >> 14;
    }

    public final int getEntryId(int quest, int step) {
        return (questData[quest][step] & 0x3f00) >> 8;
    }

    /**
     * Slot 0 holds the header, so a quest with n steps returns n+1.
     */
    public final int getEntryTotal(int quest) {
        return questData[quest].length;
    }

    public final String getName(int title) {
        return strings[(title * 4) + 0];
    }

    public final String getText(int title) {
        return strings[(title * 4) + 1];
    }

    public final String getHint(int title) {
        return strings[(title * 4) + 2];
    }

    public final String getReward(int title) {
        return strings[(title * 4) + 3];
    }

    private void load(ResourceIndex resources) {
        // LOAD QUEST NAMES
        strings = GameUtils.readStrings(resources.openStream("quests.dat"), 196);

        // DO REPLACES
        for (int i = 0; i < strings.length; i++) {
            // friendNames holds pairs: the text to find at even indexes, its replacement right
            // after.
            for (int j = 0; j < TileMap.friendNames.length; j += 2) {
                // The pairs are applied in order to every string, so a later pair sees the output
                // of earlier ones.
                strings[i] = GameUtils.replaceAll(strings[i], TileMap.friendNames[j], TileMap.friendNames[j + 1]);
            }
        }

        // LOAD QUEST DATA
        loadQuestTable(resources);
    }

    /**
     * Format: a quest count byte, then for each quest a header short, a step count byte and that
     * many step shorts. The header goes in slot 0 and step j in slot j+1. A failure prints and
     * leaves questData as far as it was read.
     */
    private void loadQuestTable(ResourceIndex resources) {
        try {
            DataInputStream dis = resources.openStream("q.qst");
            int questCount = dis.readUnsignedByte();
            questData = new short[questCount][];
            for (int i = 0; i < questCount; i++) {
                short header = dis.readShort();
                int count = dis.readUnsignedByte();
                questData[i] = new short[count + 1];
                for (int j = 0; j < count; j++) {
                    questData[i][j + 1] = dis.readShort();
                }
                questData[i][0] = header;
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Unable Load Quests");
        }
    }
}
