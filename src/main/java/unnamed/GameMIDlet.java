package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one full-screen GameCanvas running its own thread.
 */
public final class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after each resume; creating the canvas only once keeps a single
        // canvas and a single game thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    /**
     * Called by the canvas when the player confirms Exit.
     */
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
