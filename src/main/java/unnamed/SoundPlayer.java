/*
 * Keeps up to sixteen Player slots made from byte arrays by type: 0 MIDI, 1 AMR, 2 MP3. load
 * returns the slot number; play stops the slot currently playing before starting another; stop and
 * release act on one slot. currentIndex records which slot is playing, and -1 means none, so at
 * most one slot is tracked as playing at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    private Player[] players;

    private byte[] types;

    private int count;

    /**
     * -1 means nothing is playing; stop then does nothing.
     */
    private int currentIndex = -1;

    public SoundPlayer() {
        int max = 0x10;
        players = new Player[max];
        types = new byte[max];
        count = 0;
    }

    /**
     * count goes up before storing, so slot 0 is never filled and the first load returns 1. The
     * Player is not realized here; starting it does that implicitly.
     */
    public final int load(byte[] data, int type) {
        ByteArrayInputStream is = null;
        Player player = null;

        is = new ByteArrayInputStream(data);

        try {
            // A load that would use index 16 throws from the array store and takes the failure
            // path.
            count++;

            switch (type) {
                case 0: {
                    player = Manager.createPlayer(is, "audio/midi");
                    players[count] = player;
                    types[count] = 0;
                }
                break;
                case 1: {
                    player = Manager.createPlayer(is, "audio/amr");
                    players[count] = player;
                    types[count] = 1;
                }
                break;
                case 2: {
                    player = Manager.createPlayer(is, "audio/mp3");
                    players[count] = player;
                    types[count] = 2;
                }
                break;
            }

            return count;
        } catch (Exception ex) {
            // The slot is given back, so a failed load takes none.
            count--;
            return -1;
        }
    }

    /**
     * Stops the current slot first, so only one tracked slot plays at a time; exceptions from
     * start are swallowed.
     */
    public final void play(int index) {
        if (index <= count) {
            stop(currentIndex);
            try {
                switch (types[index]) {
                    case 0:
                    case 1:
                    case 2: {
                        players[index].start();
                        currentIndex = index;
                    }
                }
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * currentIndex is cleared only when the stopped slot is the current one.
     */
    public final void stop(int index) {
        if ((index <= count) && (currentIndex != -1)) {
            try {
                switch (types[index]) {
                    case 0:
                    case 1:
                    case 2: {
                        players[index].stop();
                        if (index == currentIndex) {
                            currentIndex = -1;
                        }
                    }
                }
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Any exception, such as an empty slot, gives false.
     */
    public final boolean isStarted(int index) {
        try {
            if (players[index].getState() == Player.STARTED) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Stops the slot and then closes it; count does not go down, so the closed slot keeps its
     * number and is not reused.
     */
    public final void release(int index) {
        if (index <= count) {
            try {
                switch (types[index]) {
                    case 0:
                    case 1:
                    case 2: {
                        stop(index);
                        players[index].close();
                    }
                }
            } catch (Exception ex) {
                return;
            }
        }
    }
}
