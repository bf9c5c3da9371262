/*
 * Starts the MIDlet. The constructor stores itself and one GameCanvas in static fields. startApp
 * shows the canvas and starts the game.
 */
package new_project;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static GameCanvas canvas;
    public static volatile boolean running = true;
    public static Display display;

    public GameMidlet() {
        instance = this;
        canvas = new GameCanvas();
    }

    /**
     * MIDP may call startApp again after pauseApp, so startGame runs on each resume as well.
     */
    public final void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        if (canvas != null) {
            canvas.startGame();
        }
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        notifyDestroyed();
    }
}
