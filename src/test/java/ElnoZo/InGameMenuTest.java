/*
 * Drives the in-game menu with real key presses on the shared canvas and checks both the screens
 * it opens and the game state they change. Helpers bring the game to the player's own turn
 * (inGame), open the menu and move its cursor (choose), pick rows of the player sheet, and confirm
 * each panel against its expected text (closePanel). Tests set up cases by writing Board and
 * Player2 fields directly, such as cash, dates or unlocked skills, and reset shared values
 * afterwards, because later tests run on the same game.
 */
package ElnoZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game menu (left soft key on the player's own turn) and what each of its items opens.
 * Every test starts in a running game on the player's own turn with nothing open (a new game is
 * started from the main menu when needed) and leaves it so, or back in the main menu.
 */
public class InGameMenuTest extends GameTest {
    /**
     * Year, month and day values that openMarket copies into the game's date: one weekday and one
     * weekend day.
     */
    private static final short[] MONDAY = {2006, 1, 2}, SATURDAY = {2006, 1, 7};

    /** A key press held until the game has read it, then released and waited out. */
    private static void key(int code) throws Exception {
        // Unlike press, this waits on the game's own input state: repeatCounter reaching 4, or
        // heldKey returning to 0, shows the press was read. The release is then waited on the same
        // way.
        awaitPanelUp();
        canvas.keyPressed(code);
        await(() -> ((Number) get(canvas, "repeatCounter")).intValue() == 4 || (Integer) get(canvas, "heldKey") == 0, 3000);
        canvas.keyReleased(code);
        await(() -> (Integer) get(canvas, "heldKey") == 0, 3000);
        Thread.sleep(100); // the loop that read it may still clear the input on its way out
    }

    private static Board game() {
        return canvas.game;
    }

    private static Player2 player(int index) {
        return (Player2) game().players.elementAt(index);
    }

    private static String line(int text, int line) {
        // Returns line number line of text entry text, using the same lookup the canvas uses.
        return canvas.getLine(canvas.texts[text], line);
    }

    private static String[][] cells() throws Exception {
        return (String[][]) get(game(), "cellTexts");
    }

    private static int selected() throws Exception {
        return ((Number) get(game(), "selectedRow")).intValue();
    }

    /** From the main menu: item 1 (new game), then the character pages. */
    private static void characterPages() throws Exception {
        // Main menu item 1 starts a new game; choices becomes non-null once the character pages
        // are up.
        while (((Number) get(canvas, "selectedIndex")).intValue() != 1) {
            key(DOWN);
        }
        key(FIRE);
        await(() -> get(game(), "choices") != null, 5000);
    }

    /** Fire for the first character, fire on the stage (and any other) dialog: the player's own turn. */
    private static void inGame() throws Exception {
        if (screenState() == 100) {
            characterPages();
        }
        // In phase 1, the character choice, fire takes the first character and a panel follows.
        if (((byte[]) get(game(), "phase"))[0] == 1) {
            key(FIRE);
            await(() -> panelText() != null, 5000);
        }
        // Each panel is closed with the text it shows, so any number of opening dialogs is passed.
        while (panelText() != null) {
            closePanel(panelText());
        }
        // The player's own turn with nothing open means both action steps and gameState[0] are 0.
        await(() -> game().actionStep[0] == 0 && game().actionStep[1] == 0 && game().gameState[0] == 0, 5000);
    }

    private static void openMenu() throws Exception {
        key(SOFT_LEFT);
        await(() -> get(canvas, "menuItems") != null, 3000);
    }

    private static void choose(int item) throws Exception {
        openMenu();
        while (((Number) get(canvas, "selectedIndex")).intValue() != item) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Opens the player sheet and waits until it shows player index. */
    private static void openSheet(final int index) throws Exception {
        choose(0);
        awaitSheet(index);
    }

    private static void awaitSheet(final int index) throws Exception {
        // The sheet is up when actionStep[1] is 1, its cells are filled, and gameState[1] is the
        // player shown.
        await(() -> game().actionStep[1] == 1 && cells() != null && game().gameState[1] == index, 3000);
    }

    private static void sheetRow(int row) throws Exception {
        // The cursor only moves down, so row must be reachable by pressing DOWN from the current
        // selection.
        while (selected() != row) {
            key(DOWN);
        }
        key(FIRE);
    }

    private static void closePanel(String expected) throws Exception {
        await(() -> panelText() != null, 3000);
        assertEquals(expected, panelText());
        // The panel array in place now is kept; the wait ends when panelLines is another array or
        // null, so a next panel with equal text still counts as a change.
        final Object shown = get(canvas, "panelLines");
        key(FIRE);
        await(() -> get(canvas, "panelLines") != shown, 3000);
    }

    private static void quitWithoutSaving() throws Exception {
        // Item 6 asks whether to save; the right soft key answers no, and the main menu follows.
        choose(6);
        await(() -> panelText() != null, 3000);
        key(SOFT_RIGHT);
        awaitState(100);
    }

    @Test
    public void menuOpensOnOwnTurnAndCancelKeysCloseItWithNothingDone() throws Exception {
        inGame();
        int cash = player(0).resources[0];
        // Both cancel keys are tried; each must close the menu without changing the screen, action
        // steps, sheet, panel or cash.
        for (int cancel : new int[] {SOFT_RIGHT, -8}) {
            openMenu();
            String[] items = (String[]) get(canvas, "menuItems");
            assertEquals(7, items.length);
            assertEquals(line(1, 0), items[0]);
            // Item 5 is the sound item, whose label carries the current mode in brackets.
            assertTrue(items[5].startsWith(line(1, 5) + "["));
            key(cancel);
            await(() -> get(canvas, "menuItems") == null, 3000);
            Thread.sleep(200);
            assertEquals(101, screenState());
            assertArrayEquals(new byte[] {0, 0}, game().actionStep);
            assertFalse((Boolean) get(game(), "playerInfoOpen"));
            assertNull(panelText());
            assertEquals(cash, player(0).resources[0]);
        }
    }

    @Test
    public void assetsSheetSwitchesPlayersAndShowsRivalsFiguresOnlyWithSkill7() throws Exception {
        inGame();
        key(42); // '*' adds the next stage's rivals
        // After '*' there are three players: the player and two rivals.
        await(() -> game().players.size() == 3 && panelText() != null, 3000);
        inGame();
        openSheet(0);
        assertEquals(String.valueOf(player(0).totalWealth()), cells()[0][0]);
        assertEquals(String.valueOf(player(0).resources[0]), cells()[1][0]);
        assertEquals(String.valueOf(player(0).resources[1]), cells()[2][0]);
        key(RIGHT);
        awaitSheet(1);
        assertEquals(line(8, player(1).status[0]), ((String[][]) get(game(), "columnTexts"))[0][0]);
        // A rival's cash shows as '??????' until the player has skill 7. RIGHT goes 0 → 1 → 2 → 0,
        // and LEFT wraps from 0 to 2.
        assertEquals("??????", cells()[1][0]);
        player(0).unlocked[7] = true;
        key(RIGHT);
        awaitSheet(2);
        assertEquals(String.valueOf(player(2).resources[0]), cells()[1][0]);
        key(RIGHT);
        awaitSheet(0);
        key(LEFT);
        awaitSheet(2);
        key(SOFT_RIGHT);
        await(() -> !(Boolean) get(game(), "playerInfoOpen") && cells() == null, 3000);
        quitWithoutSaving();
    }

    @Test
    public void assetsRowsShowItemsRoomsByTypeWithTheirLotsAndTheLoan() throws Exception {
        inGame();
        final Board g = game();
        openSheet(0);
        sheetRow(4);
        // Sheet rows 4, 5 and 6 are items, rooms by type, and loan. Each empty case shows one
        // panel and then returns to the sheet.
        closePanel(line(122, 9)); // no items
        awaitSheet(0);
        sheetRow(5);
        await(() -> g.actionStep[1] == 2 && cells() != null, 3000);
        assertEquals("0", cells()[1][0]);
        key(FIRE); // the first type, which the player has none of
        closePanel(line(122, 7));
        awaitSheet(0);
        sheetRow(6);
        closePanel(line(122, 4)); // no loan
        awaitSheet(0);
        key(SOFT_RIGHT);
        await(() -> !(Boolean) get(g, "playerInfoOpen"), 3000);

        // The player gets one item, lot 0 with a room on it, and a loan of 12 in status[5]; the
        // same rows then open lists or a formatted line instead of the empty panels.
        player(0).addItem(3, 50, 2);
        player(0).buyCell(0, 0);
        player(0).changeRoom(0, 1, 0);
        player(0).status[5] = 12;
        openSheet(0);
        sheetRow(4);
        await(() -> g.actionStep[1] == 2 && cells() != null, 3000);
        assertEquals(1, cells().length);
        key(SOFT_RIGHT);
        awaitSheet(0);
        sheetRow(5);
        await(() -> g.actionStep[1] == 2 && cells() != null, 3000);
        assertEquals("1", cells()[1][0]);
        key(DOWN);
        key(FIRE);
        await(() -> g.actionStep[1] == 3 && get(g, "choices") != null, 3000);
        String[] lots = (String[]) get(g, "choices");
        assertEquals(1, lots.length);
        assertEquals(line(13, g.cells[0].data[0]) + g.cells[0].data[1] + line(122, 8), lots[0]);
        key(SOFT_RIGHT);
        awaitSheet(0);
        sheetRow(6);
        closePanel(canvas.formatText(line(122, 5), new String[] {"12"}));
        awaitSheet(0);
        key(SOFT_RIGHT);
        await(() -> !(Boolean) get(g, "playerInfoOpen"), 3000);
        quitWithoutSaving();
    }

    /** Player sheet row 3: the stock list (actionStep 1), with the market open on a weekday. */
    private static void openMarket(short[] day) throws Exception {
        // The date is set before the sheet opens, so the market sees the chosen day.
        System.arraycopy(day, 0, game().date, 0, 3);
        openSheet(0);
        sheetRow(3);
    }

    private static void trade(int choice, int digit) throws Exception {
        final Board g = game();
        await(() -> g.actionStep[0] == 1 && (Boolean) get(g, "showingTable"), 3000);
        key(FIRE); // the first stock
        await(() -> get(g, "choices") != null, 3000);
        // Choice 0 is the first option; choice 1 is the second, reached with one DOWN. The test
        // uses 0 to buy and 1 to sell.
        if (choice == 1) {
            key(DOWN);
        }
        key(FIRE);
        await(() -> get(g, "choices") == null && get(g, "numberText") != null, 3000);
        // A digit's key code is its character code: 48 + 5 types '5'.
        key(digit);
        key(FIRE);
        await(() -> (Boolean) get(g, "showingTable"), 3000);
    }

    @Test
    public void stockMarketBuysWithTheDepositAndSellsBackIntoIt() throws Exception {
        inGame();
        final Board g = game();
        Player2 p = player(0);
        ((byte[][]) get(g, "stockTrends"))[0][1] = 0;
        int cash = p.resources[0], deposit = p.resources[1];
        openMarket(MONDAY);
        await(() -> g.actionStep[0] == 1 && (Boolean) get(g, "showingTable"), 3000);
        // Worked trade: buying 5 at price p lowers the deposit by 5p while cash stays the same.
        // After the price is raised to p + 7, selling 2 adds 2(p + 7) to the deposit and 2 × 7 =
        // 14 to resources[5]. That leaves 3 shares, and the market's stock ends at available − 3.
        int price = g.stockMarket[0][1], available = g.stockMarket[0][2];
        assertEquals(String.valueOf(price), cells()[0][1]);
        trade(0, 48 + 5);
        assertEquals(5, p.stock[0][1]);
        assertEquals(price, p.stock[0][0]);
        assertEquals(deposit - 5 * price, p.resources[1]);
        assertEquals(cash, p.resources[0]);
        assertEquals(available - 5, g.stockMarket[0][2]);
        assertEquals("5", cells()[0][4]);
        g.stockMarket[0][1] = price + 7;
        int profit = p.resources[5];
        trade(1, 48 + 2);
        assertEquals(3, p.stock[0][1]);
        assertEquals(deposit - 5 * price + 2 * (price + 7), p.resources[1]);
        assertEquals(profit + 2 * 7, p.resources[5]);
        assertEquals(available - 3, g.stockMarket[0][2]);
        key(SOFT_RIGHT);
        await(() -> g.actionStep[0] == 0 && g.actionStep[1] == 0 && cells() == null, 3000);
    }

    @Test
    public void stockMarketIsClosedOnWeekendsAndWhileSuspended() throws Exception {
        inGame();
        final Board g = game();
        openMarket(SATURDAY);
        closePanel(line(122, 28));
        await(() -> g.actionStep[0] == 0 && g.actionStep[1] == 0, 3000);
        // gameState[3] = 4 suspends the market and puts 4 into the message; it is reset to 0 for
        // later tests.
        g.gameState[3] = 4;
        openMarket(MONDAY);
        closePanel(canvas.formatText(line(122, 27), new String[] {"4"}));
        await(() -> g.actionStep[0] == 0 && g.actionStep[1] == 0, 3000);
        g.gameState[3] = 0;
    }

    @Test
    public void saveShowsTheSavedLineOrTheFailedLine() throws Exception {
        inGame();
        choose(1);
        closePanel(line(4, 4));
        int saved = game().recordIds[0];
        assertTrue(saved > 0);
        // A record id 100 above the saved one makes the save fail; the real id is restored
        // afterwards.
        game().recordIds[0] = saved + 100; // no such record: setRecord fails
        choose(1);
        closePanel(line(4, 5));
        game().recordIds[0] = saved;
        assertArrayEquals(new byte[] {0, 0}, game().actionStep);
    }

    @Test
    public void skillsListUsesTheChosenSkillForItsHpCost() throws Exception {
        inGame();
        final Board g = game();
        Player2 p = player(0);
        // With 60 HP, skill 0 succeeds, costs 10 (60 → 50) and pays between 500 and 2000. With 9
        // HP it is refused and HP stays at 9.
        p.status[1] = 60;
        int cash = p.resources[0];
        choose(2);
        await(() -> g.actionStep[0] == 2 && cells() != null, 3000);
        assertEquals(line(21, 0), ((String[][]) get(g, "columnTexts"))[1][0]);
        key(FIRE);
        closePanel(line(24, 0)); // confirmed
        closePanel(line(122, 57) + "[" + line(21, 0) + "]" + line(122, 58));
        await(() -> panelText() != null, 3000);
        String income = panelText();
        closePanel(income);
        await(() -> g.actionStep[0] == 2 && cells() != null, 3000);
        int gain = p.resources[0] - cash;
        assertTrue(gain >= 500 && gain <= 2000);
        assertEquals(canvas.formatText(line(122, 17), new String[] {String.valueOf(gain)}), income);
        assertEquals(60 - 10, p.status[1]);

        p.status[1] = 9;
        key(FIRE);
        closePanel(line(122, 20)); // too tired
        await(() -> g.actionStep[0] == 2 && cells() != null, 3000);
        assertEquals(9, p.status[1]);
        key(SOFT_RIGHT);
        await(() -> g.actionStep[0] == 0 && g.actionStep[1] == 0 && cells() == null, 3000);
    }

    @Test
    public void bankSkillsBankGoesBackToTheSkillsListAndTheTurnGoesOn() throws Exception {
        inGame();
        final Board g = game();
        // Skill 9 shows up as the second row. After its confirmation the bank choice list opens
        // (actionStep[0] is 4), and each right soft key press goes back one level.
        player(0).unlocked[9] = true;
        player(0).status[1] = 100;
        choose(2);
        await(() -> g.actionStep[0] == 2 && cells() != null, 3000);
        key(DOWN);
        key(FIRE);
        closePanel(line(24, 9)); // confirmed
        closePanel(line(122, 57) + "[" + line(21, 9) + "]" + line(122, 58));
        await(() -> g.actionStep[0] == 4 && get(g, "choices") != null, 3000);
        key(SOFT_RIGHT);
        await(() -> g.actionStep[0] == 2 && cells() != null, 3000);
        key(SOFT_RIGHT);
        await(() -> g.actionStep[0] == 0 && g.actionStep[1] == 0 && cells() == null, 3000);
        openSheet(0);
        key(SOFT_RIGHT);
        await(() -> !(Boolean) get(g, "playerInfoOpen"), 3000);
    }

    @Test
    public void priceRecordsShowTheBestBuyAndSellPrices() throws Exception {
        inGame();
        final Board g = game();
        // A record of 0 shows as '-'. The values set here are cleared afterwards because the game
        // is shared.
        g.priceRecords[3][0] = 50;
        g.priceRecords[5][1] = 80;
        choose(3);
        await(() -> cells() != null, 3000);
        assertEquals("50", cells()[3][0]);
        assertEquals("-", cells()[3][1]);
        assertEquals("80", cells()[5][1]);
        key(SOFT_RIGHT);
        await(() -> cells() == null, 3000);
        g.priceRecords[3][0] = 0;
        g.priceRecords[5][1] = 0;
        assertArrayEquals(new byte[] {0, 0}, g.actionStep);
    }

    @Test
    public void helpOpensAndReturnsToTheGame() throws Exception {
        inGame();
        choose(4);
        awaitState(3);
        key(FIRE);
        awaitState(101);
    }

    @Test
    public void soundStepsToTheNextModeShownInTheMenu() throws Exception {
        inGame();
        int mode = game().soundMode;
        choose(5);
        // Modes cycle modulo 3, so from mode 2 the next mode is 0.
        await(() -> game().soundMode == (mode + 1) % 3, 3000);
        openMenu();
        // These are the menu labels for modes 0, 1 and 2, in that order.
        String label = new String[] {"\u97f3\u4e50", "\u97f3\u6548", "\u5173"}[(mode + 1) % 3];
        assertEquals(line(1, 5) + "[" + label + "]", ((String[]) get(canvas, "menuItems"))[5]);
        key(SOFT_RIGHT);
        await(() -> get(canvas, "menuItems") == null, 3000);
    }

    @Test
    public void quitAsksToSaveSavesAndANewGameStartsCleanly() throws Exception {
        inGame();
        final Board g = game();
        openSheet(0);
        key(SOFT_RIGHT); // a closed list leaves its selection at -1
        await(() -> !(Boolean) get(g, "playerInfoOpen"), 3000);
        // Values changed before saving must be gone once a new game is started.
        player(0).resources[0] = 12345;
        g.gameState[3] = 2;
        choose(6);
        closePanel(line(7, 0)); // yes, save
        closePanel(line(4, 4));
        awaitState(100);
        assertTrue(g.recordIds[0] > 0);
        characterPages();
        assertEquals(0, ((Number) get(g, "selectionOffset")).intValue()); // the page's first line
        inGame();
        // A fresh game has one player, every gameState entry at 0, phase 3, a grid, and no cash
        // carried over.
        assertEquals(1, g.players.size());
        assertArrayEquals(new byte[] {0, 0, 0, 0}, g.gameState);
        assertEquals(3, ((byte[]) get(g, "phase"))[0]);
        assertTrue(player(0).resources[0] != 12345);
        assertTrue(get(g, "grid") != null);
    }
}
