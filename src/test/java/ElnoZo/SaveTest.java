/*
 * Checks that a game written to the record store comes back exactly on continue. A text snapshot
 * of everything saveState writes is taken while the saved dialog is up and compared with one taken
 * after loading. The tests rely on name order and on the store they share: a) finds no save, b)
 * saves and then changes memory, c) loads b's save, saves on quitting and rebuilds Board so that
 * only the store remains. freshTexts holds the text table before any parsing, for panelIs and for
 * the rebuild.
 */
package ElnoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving (in-game menu 1, quit with save), continuing (main menu 0) and the settings record, in the
 * record store "shr". The tests run in name order: a) finds no save, b) saves and continues,
 * c) saves on quitting and continues after a restart; each ends in the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameTest {

    /** The text table as a fresh start reads it (loadTables nulls the tables it parses). */
    private static String[] freshTexts;

    @BeforeClass
    public static void keepTexts() {
        // A shallow clone is enough: nulling entries of canvas.texts later leaves this array's own
        // references in place.
        freshTexts = (String[]) canvas.texts.clone();
    }

    @Test
    public void a_continueWithNoSaveStartsANewGame() throws Exception {
        choose(0);
        await(panelIs(4, 2), 5000);
        press(FIRE);
        awaitState(101);
        startCharacter();
        assertEquals(1, players().size());
        quit(false);
    }

    @Test
    public void b_savedGameContinuesWhereItWasSaved() throws Exception {
        choose(1);
        awaitState(101);
        startCharacter();
        press(42); // '*': the next stage, which brings rivals
        // The next stage opens a panel, and closePanels clears it and whatever follows.
        await(panelNotNull(), 5000);
        closePanels();
        assertTrue(players().size() > 1);
        Board game = canvas.game;
        Player2 me = (Player2) players().elementAt(0);
        // Distinct values in money, items, shares, a lot and the date make a wrong load show up in
        // the snapshot.
        me.resources[0] = 123456;
        Item item = new Item(game);
        item.setType(7);
        item.data[2] = 3;
        item.averagePrice = 321;
        me.items.addElement(item);
        me.stock[1][0] = 50;
        me.stock[1][1] = 10;
        Cell[] cells = (Cell[]) get(game, "cells");
        cells[2].data[3] = me.status[0];
        cells[2].value = 777;
        ((short[]) get(game, "date"))[2] = 20;

        // In-game menu 1 saves; the snapshot is taken while the confirmation is up, before FIRE
        // lets the game go on.
        openMenu(1);
        await(panelIs(4, 4), 5000);
        String saved = snapshot();
        press(FIRE);
        quit(false);

        // Whatever is in memory after leaving without a save must give way to the saved game.
        me.resources[0] = 1;
        me.items.removeAllElements();
        // Each saved field is changed in its first element; boxed values come back as new objects,
        // and set writes them back.
        for (int i = 0; i < FIELDS.length; i++) {
            set(game, FIELDS[i], disturb(get(game, FIELDS[i])));
        }
        cells[2].value = 0;
        // The snapshots must differ here, so the equality after continue proves that the load
        // replaced memory.
        assertNotEquals(saved, snapshot());

        choose(0);
        // Continue opens the stage dialog, which panelIs matches with line -1.
        await(panelIs(117, -1), 5000);
        assertEquals(saved, snapshot());
        closePanels();
        assertEquals(101, screenState());
        assertEquals(3, ((byte[]) get(game, "phase"))[0]);
        quit(false);
    }

    @Test
    public void c_quitWithSaveSurvivesARestart() throws Exception {
        choose(0);
        await(panelIs(117, -1), 5000);
        closePanels();
        ((Player2) players().elementAt(0)).resources[0] = 654321;
        // Quitting with save returns the snapshot from the confirmation, which must contain the
        // changed money.
        String saved = quit(true);
        assertTrue(saved.indexOf("654321") > 0);

        choose(4); // sound mode 0 -> 1
        canvas.game.flags[3] = true;
        // recordIds[0] must be above 1 and must be read back the same by the new Board.
        int recordId = canvas.game.recordIds[0];
        assertTrue(recordId > 1);
        canvas.game.saveSettings(); // as the exit screen and destroyApp do

        // Fresh texts and a new Board leave nothing in memory, so the settings and ids checked
        // next, and the game continued after them, come from the store.
        canvas.texts = (String[]) freshTexts.clone();
        canvas.game = new Board(canvas);
        assertEquals(recordId, canvas.game.recordIds[0]);
        assertEquals(1, canvas.game.soundMode);
        assertTrue(canvas.game.flags[3]);

        choose(0);
        await(panelIs(117, -1), 5000);
        assertEquals(saved, snapshot());
        closePanels();
        quit(false);
    }

    // --- helpers ---

    /** Picks item index of the main menu. */
    private static void choose(int index) throws Exception {
        awaitState(100);
        pickMenuItem(index);
    }

    /** Opens the in-game menu and picks item index. */
    private static void openMenu(int index) throws Exception {
        press(SOFT_LEFT);
        pickMenuItem(index);
    }

    /** Chooses the first character and closes the stage dialog. */
    private static void startCharacter() throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                return get(canvas.game, "choices") != null;
            }
        }, 5000);
        press(FIRE);
        await(panelIs(117, -1), 5000);
        closePanels();
    }

    /** Closes the stage dialog and what the turn opens after it (the new-year gift). */
    private static void closePanels() throws Exception {
        // The loop returns after three checks in a row, 100 ms apart, find no panel; a FIRE press
        // sets quiet to -1, and the increment brings it back to 0. After 5 seconds it fails.
        long end = System.currentTimeMillis() + 5000;
        for (int quiet = 0; quiet < 3; quiet++) {
            if (panelText() != null) {
                press(FIRE);
                quiet = -1;
            } else {
                Thread.sleep(100);
            }
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    /**
     * In-game menu 6; answers the save question, back to the main menu. Returns the snapshot taken
     * while the "saved" dialog is up, or null.
     */
    private static String quit(boolean save) throws Exception {
        openMenu(6);
        await(panelIs(7, 0), 5000);
        // FIRE answers yes to saving and SOFT_RIGHT answers no.
        press(save ? FIRE : SOFT_RIGHT);
        String saved = null;
        if (save) {
            await(panelIs(4, 4), 5000);
            saved = snapshot();
            press(FIRE);
        }
        awaitState(100);
        return saved;
    }

    /** The panel shows line (or, for -1, the start of line stageCount * 2 + 2) of texts[text]. */
    private static Condition panelIs(final int text, final int line) {
        return new Condition() {
            public boolean holds() throws Exception {
                String panel = panelText();
                if (panel == null) {
                    return false;
                }
                // freshTexts is used because the entries of canvas.texts may have been parsed and
                // nulled.
                String t = freshTexts[text];
                if (line >= 0) {
                    return panel.equals(canvas.getLine(t, line));
                }
                int stages = ((Number) get(canvas.game, "stageCount")).intValue();
                return panel.startsWith(canvas.getLine(t, stages * 2 + 2));
            }
        };
    }

    private static Condition panelNotNull() {
        return new Condition() {
            public boolean holds() throws Exception {
                return panelText() != null;
            }
        };
    }

    private static Vector players() throws Exception {
        return (Vector) get(canvas.game, "players");
    }

    /** The Board fields saveState writes, besides the players and the cells. */
    private static final String[] FIELDS = {"holidayChecked", "dayCounter", "phase", "gameState", "date", "baseRegionPrices",
            "regionPrices", "baseRoomPrices", "roomPrices", "baseItemPrices", "itemPrices", "baseStockPrices", "stockMarket", "stockTrends",
            "activeEvent", "teleportCost", "priceRecords", "characterTaken", "grid"};

    /** The value changed in its first element (null stays null). */
    private static Object disturb(Object v) {
        if (v instanceof Boolean) {
            return Boolean.valueOf(!((Boolean) v).booleanValue());
        } else if (v instanceof Integer) {
            return Integer.valueOf(((Integer) v).intValue() + 1);
        } else if (v instanceof Short) {
            return Short.valueOf((short) (((Short) v).shortValue() + 1));
        } else if (v instanceof Object[]) {
            // For an array of arrays such as int[][], the first row is changed in place; a boxed
            // first element is left as it is.
            disturb(((Object[]) v)[0]);
        } else if (v instanceof byte[]) {
            ((byte[]) v)[0]++;
        } else if (v instanceof short[]) {
            ((short[]) v)[0]++;
        } else if (v instanceof int[]) {
            ((int[]) v)[0]++;
        } else if (v instanceof boolean[]) {
            ((boolean[]) v)[0] = !((boolean[]) v)[0];
        }
        // Arrays come back changed in place, boxed values as a new object, and any other value
        // unchanged.
        return v;
    }

    /** Everything saveState writes, as text. */
    private static String snapshot() throws Exception {
        Board game = canvas.game;
        StringBuffer s = new StringBuffer();
        Vector players = players();
        for (int i = 0; i < players.size(); i++) {
            Player2 p = (Player2) players.elementAt(i);
            // deepToString prints nested arrays by content, so two snapshots are equal exactly
            // when the written values are.
            s.append(Arrays.deepToString(new Object[] {p.status, p.resources, get(p, "animState"),
                    get(p, "position"), p.stock, p.unlocked, p.flags, p.roomCounts}));
            for (int j = 0; j < p.items.size(); j++) {
                Item item = (Item) p.items.elementAt(j);
                s.append(Arrays.toString(item.data)).append(item.averagePrice);
            }
            s.append('\n');
        }
        for (int i = 0; i < FIELDS.length; i++) {
            // Each field is wrapped in an Object[] so that deepToString prints primitive arrays,
            // arrays of arrays and boxed values alike.
            s.append(FIELDS[i]).append(Arrays.deepToString(new Object[] {get(game, FIELDS[i])})).append('\n');
        }
        Cell[] cells = (Cell[]) get(game, "cells");
        for (int i = 0; i < cells.length; i++) {
            // Each cell's data is printed followed by its value.
            s.append(Arrays.toString(cells[i].data)).append(cells[i].value);
        }
        return s.toString();
    }
}
