/*
 * Lifecycle entry point: startApp shows a ShopCanvas, destroyApp saves the game settings when a
 * game exists, and the static shutdown lets other code end the app through the stored instance.
 */
package ElnoZo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

    private static CatMID instance;
    private ShopCanvas canvas;

    public CatMID() {
        canvas = new ShopCanvas();
        instance = this;
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas.game != null) {
            canvas.game.saveSettings();
        }
    }

    public final void pauseApp() {
    }

    public static final void shutdown() {
        // Settings are saved before notifyDestroyed ends the app.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public final void startApp() {
        if (canvas == null) {
            canvas = new ShopCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

}
