/*
 * Runs the main-menu commands one after another on a single MIDlet; JUnit name order keeps the
 * sequence fixed. Every test but the last leaves the canvas in state 100, and the last one exits
 * and destroys the MIDlet. choose waits for the menu and for selectedIndex to agree with command
 * before it picks, so the choice is never made while an earlier command is still pending. Together
 * the tests cover start-up, continuing with no save, the entry list, help, the three sound modes,
 * about, and an exit that stores the sound mode for the next Board.
 */
package ElnoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main-menu jobs, in name order: each test ends back in the main menu, except the last
 * (exit), which destroys the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameTest {

    /** In the main menu, moves to item and chooses it, as a player would. */
    private static void choose(final int item) throws Exception {
        awaitState(100);
        await(new Condition() {
            public boolean holds() throws Exception {
                // equals compares the two boxed values; the wait gives up after 2000 ms.
                return get(canvas, "selectedIndex").equals(get(canvas, "command"));
            }
        }, 2000);
        pickMenuItem(item);
    }

    private static String text(int index, int line) {
        // texts[index] holds text of several lines, and getLine returns one of them.
        return canvas.getLine(canvas.texts[index], line);
    }

    private static String soundItem() throws Exception {
        // Menu item 4 is the sound entry; its bracketed suffix shows the current mode.
        return ((String[]) get(canvas, "menuItems"))[4];
    }

    private static Player music() throws Exception {
        // sounds[0] is the player that the tests start and check as the music.
        return ((Player[]) get(canvas.game, "sounds"))[0];
    }

    @Test
    public void a_startShowsTheMainMenuWithSoundAndSettingsReady() throws Exception {
        assertEquals(100, screenState());
        for (int i = 0; i < 4; i++) {
            assertNotNull(((Object[]) get(canvas.game, "sounds"))[i]);
        }
        assertEquals(-1, canvas.game.recordIds[0]);
        Thread.sleep(200);
        // the menu's tick does not start a game (character select) behind the menu
        assertEquals(0, ((byte[]) get(canvas.game, "phase"))[0]);
        assertTrue(soundItem().endsWith("[\u97f3\u4e50]"));
    }

    @Test
    public void b_continueWithoutSaveStartsANewGame() throws Exception {
        choose(0);
        await(new Condition() {
            public boolean holds() throws Exception {
                return text(4, 2).equals(panelText());
            }
        }, 5000);
        press(FIRE);
        awaitState(101);
        // the character select: the right soft key leaves it for the main menu
        await(new Condition() {
            public boolean holds() throws Exception {
                // SOFT_RIGHT is pressed again on every poll until the menu is back, since early
                // presses may come before the select reacts.
                press(SOFT_RIGHT);
                return screenState() == 100;
            }
        }, 10000);
    }

    @Test
    public void c_entryListShowsReachedEntriesAndTheirDescriptions() throws Exception {
        // Only flag 1 is set, so entry 0 shows the mask and entry 1 shows its name.
        canvas.game.flags = new boolean[] {false, true, false, false, false};
        choose(2);
        awaitState(103);
        await(new Condition() {
            public boolean holds() throws Exception {
                return get(canvas.game, "choices") != null;
            }
        }, 2000);
        String[] entries = (String[]) get(canvas.game, "choices");
        assertEquals("????", entries[0]);
        assertEquals(text(canvas.game.textGoalNames, 1), entries[1]);
        press(DOWN);
        press(FIRE);
        await(new Condition() {
            public boolean holds() throws Exception {
                return text(canvas.game.textGoalDescriptions, 1).equals(panelText());
            }
        }, 2000);
        press(FIRE);
        assertEquals(103, screenState());
        press(SOFT_RIGHT);
        awaitState(100);
    }

    @Test
    public void d_helpScrollsAndReturns() throws Exception {
        choose(3);
        awaitState(3);
        press(DOWN);
        assertEquals(4, get(canvas, "selectedIndex"));
        press(SOFT_RIGHT);
        awaitState(100);
    }

    @Test
    public void e_soundCyclesMusicEffectsOffAndStopsTheMusic() throws Exception {
        music().start();
        String[] labels = {"[\u97f3\u6548]", "[\u5173]", "[\u97f3\u4e50]"};
        for (int mode = 1; mode <= 3; mode++) {
            choose(4);
            // Three choices take soundMode through 1, 2 and then 0 (mode % 3). The music must not
            // be playing after any of them.
            final int expected = mode % 3;
            final String label = labels[mode - 1];
            await(new Condition() {
                public boolean holds() throws Exception {
                    return canvas.game.soundMode == expected && soundItem().endsWith(label);
                }
            }, 2000);
            assertTrue(music().getState() != Player.STARTED);
        }
    }

    @Test
    public void f_aboutScrollsAndReturns() throws Exception {
        choose(5);
        awaitState(5);
        press(SOFT_RIGHT);
        awaitState(100);
    }

    @Test
    public void g_exitStopsMusicSavesTheSoundModeAndDestroysTheMidlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        canvas.game.soundMode = 1;
        music().start();
        choose(6);
        awaitState(102);
        press(FIRE);
        await(new Condition() {
            public boolean holds() throws Exception {
                // Exit is confirmed once MIDletBridge reports a different current MIDlet than
                // before.
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 10000);
        assertTrue(music().getState() != Player.STARTED);
        // the next start reads the sound mode back from the settings record
        assertEquals(1, new Board(canvas).soundMode);
    }
}
