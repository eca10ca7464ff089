/*
 * Base class for the UI tests. It starts the MIDlet without a window once per JVM, then drives the
 * ShopCanvas it shows only through keyPressed/keyReleased and reads its private fields by
 * reflection. Because canvas is static and checked before starting, every test class in the JVM
 * shares one running game and its state, so each test must leave the screen as the next one
 * expects. All waits poll a Condition every 20 ms and fail the test when their time runs out.
 */
package ElnoZo;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator without a window (record store in memory),
 * waits for the main menu, and presses keys as a player would.
 */
public abstract class GameTest {
    /**
     * These key codes go straight to keyPressed; navigation and soft keys are negative values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static ShopCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (canvas != null) {
            return;
        }
        // With the system class loader option, the object on the display is of the same ShopCanvas
        // class the test casts to.
        Headless.main(new String[] {"--appclassloader", "system", "ElnoZo.CatMID"});
        await(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null
                        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof ShopCanvas;
            }
        }, 10000);
        canvas = (ShopCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // Start-up screens are passed by awaitState, which presses fire whenever the state is 0.
        awaitState(100);
    }

    /** The canvas' screen state: 100 main menu, 101 game, 102 exit, 103 entry list, 3 help, 5 about. */
    static int screenState() throws Exception {
        return ((Number) get(canvas, "screenState")).intValue();
    }

    static void awaitState(final int state) throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                // While the state is 0, fire is pressed and released on every poll so that screens
                // waiting for a key move on; any other state is only waited for.
                if (screenState() == 0) {
                    canvas.keyPressed(FIRE);
                    canvas.keyReleased(FIRE);
                }
                return screenState() == state;
            }
        }, 20000);
    }

    static void press(int key) throws Exception {
        // A key is sent only once no panel is still sliding in, because a panel clears the keys
        // once it is up.
        awaitPanelUp();
        canvas.keyPressed(key);
        // The key is held for 100 ms so the game loop sees it, and the 250 ms pause afterwards
        // lets its effect begin.
        Thread.sleep(100);
        canvas.keyReleased(key);
        Thread.sleep(250);
    }

    /** A panel slides up from the bottom and clears the keys once it is up: waits until then. */
    static void awaitPanelUp() throws Exception {
        // The panel counts as up when there is no panel, or when panelY is at or above its rest
        // line. For example, with a 220 px screen, panelHeight 60 and bottom margin 4, the panel
        // is up once panelY ≤ 156.
        Condition up = () -> get(canvas, "panelLines") == null || ((Number) get(canvas, "panelY")).intValue()
                <= ShopCanvas.screenHeight - ((Number) get(canvas, "panelHeight")).intValue() - canvas.margins[1];
        // The condition is checked again 50 ms after each wait, so a key is not sent just as the
        // panel clears input.
        do {
            await(up, 5000);
            Thread.sleep(50);
        } while (!up.holds());
    }

    static void await(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a menu (main or in-game), moves its cursor to item and picks it. */
    static void pickMenuItem(int item) throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                return get(canvas, "menuItems") != null;
            }
        }, 5000);
        // DOWN is pressed until the wanted index is selected; this loop has no timeout of its own.
        while (((Number) get(canvas, "selectedIndex")).intValue() != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits until the panel on screen holds part. */
    static void awaitPanel(final String part, long millis) throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                String text = panelText();
                return text != null && text.indexOf(part) >= 0;
            }
        }, millis);
    }

    /** The text of the panel (dialog, question) now on screen, or null. */
    static String panelText() throws Exception {
        String[] lines = (String[]) get(canvas, "panelLines");
        if (lines == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    /**
     * getDeclaredField sees only fields declared in owner's own runtime class, not inherited ones;
     * setAccessible lets private fields be read and written.
     */
    private static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
