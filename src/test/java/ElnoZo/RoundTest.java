/*
 * Drives whole game rounds from the test thread while the game thread plays them. Each test starts
 * a game from the main menu and sets Board and Player2 fields, directly or through the reflective
 * get/set. It hands the turn on with endTurn or letRivalAct, then blocks in an await helper until
 * the game thread shows a panel, reaches a date or a day count, or gives the player the turn
 * again. FIRE presses close the panels that hold the game thread. The @After method walks every
 * test back to state 100.
 */
package ElnoZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/**
 * Days, months, rivals, stages and the end of a game. Every test starts a new game from the main
 * menu and ends back in it.
 */
public class RoundTest extends GameTest {

    @After
    public void backToTheMainMenu() throws Exception {
        set(canvas.game, "random", new Random());
        // Only a game still running (state 101) gets done raised; from the menu the wait below is
        // all that is needed.
        if (screenState() == 101) {
            set(canvas.game, "done", Boolean.TRUE);
        }
        await(new Condition() {
            public boolean holds() throws Exception {
                // An open panel holds the game thread, so FIRE is pressed on every check until
                // state 100 returns, within 20 seconds in all.
                if (panelText() != null) {
                    press(FIRE);
                }
                return screenState() == 100;
            }
        }, 20000);
    }

    @Test
    public void theNewYearHolidayComesOnItsDateOnceATurn() throws Exception {
        // The holiday panel is left open here so the money can be read before and after it.
        startGame(false);
        awaitPanel("新年快乐", 30000);
        // Closing the holiday panel adds 2000 to resources[0]: 66666 before, 68666 after.
        assertEquals(66666, player(0).resources[0]);
        press(FIRE);
        awaitOwnTurn();
        // The half second gives the game thread room to open the holiday panel a second time in
        // the same turn; it must stay shut.
        Thread.sleep(500);
        assertNull(panelText());
        assertEquals(68666, player(0).resources[0]);
    }

    @Test
    public void aRoundAdvancesTheDateAcrossTheMonthEndWithTheTax() throws Exception {
        startGame(true);
        Player2 player = player(0);
        int days = dayCounter();
        // Day 31 makes the coming round cross into the next month, the point at which the tax
        // below is charged.
        canvas.game.date[2] = 31;
        endTurn();
        awaitPanel("所得税3433元", 30000);
        press(FIRE);
        // January 31 rolls over to February 1 of 2006, and dayCounter rises by exactly one.
        awaitDate(2006, 2, 1);
        assertEquals(days + 1, dayCounter());
        // The 3433 of tax leaves resources[0] and is recorded in resources[6], while resources[1]
        // gains 33 over its 33334 start.
        assertEquals(68666 - 3433, player.resources[0]);
        assertEquals(3433, player.resources[6]);
        assertEquals(33334 + 33, player.resources[1]);
    }

    @Test
    public void stockPricesMoveOnWeekdaysOnly() throws Exception {
        startGame(true);
        int[][] prices = canvas.game.stockMarket;
        canvas.game.date[2] = 6;  // Friday: the round ends on Saturday
        // The rows are copied because prices is the live table that the game thread rewrites.
        int[][] before = copy(prices);
        endTurn();
        awaitDate(2006, 1, 7);
        for (int i = 0; i < prices.length; i++) {
            assertArrayEquals(before[i], prices[i]);
        }
        canvas.game.date[2] = 8;  // Sunday: the round ends on Monday
        for (int i = 0; i < prices.length; i++) {
            // Column 0 is set to -1 in every row, so a value moved in from column 1 cannot be
            // mistaken for one left in place.
            prices[i][0] = -1;
        }
        before = copy(prices);
        endTurn();
        awaitDate(2006, 1, 9);
        for (int i = 0; i < prices.length; i++) {
            // On the Monday, each row's column 0 holds what its column 1 held before, which shows
            // the prices moved on a weekday.
            assertEquals(before[i][1], prices[i][0]);
        }
    }

    @Test
    public void theClosedMarketAndThePriceEventsCountDownByDay() throws Exception {
        startGame(true);
        Board game = canvas.game;
        // gameState[3] drops by one a day: three kinds of two days each take it from 6 to 0, and
        // after the first day of a kind it is 7 - 2*kind, so 5, 3 and 1.
        game.gameState[3] = 6;
        byte[] event = (byte[]) get(game, "activeEvent");
        // kind 1 scales the regions' lot prices, 2 the room prices, 3 the item prices
        String[][] tables = {{"regionPrices", "baseRegionPrices"}, {"roomPrices", "baseRoomPrices"}, {"itemPrices", "baseItemPrices"}};
        for (int kind = 1; kind <= 3; kind++) {
            Object table = get(game, tables[kind - 1][0]);
            Object base = get(game, tables[kind - 1][1]);
            // Index 1 of the table is forced to 1 so that the later return to the base price can
            // be seen.
            Array.setShort(table, 1, (short) 1);
            // event[1] and event[2] at 1 give an event that is over after two rounds; the kind
            // byte is written last.
            event[1] = 1;
            event[2] = 1;
            event[0] = (byte) kind;
            endTurn();
            awaitDays(1);
            assertEquals(7 - 2 * kind, game.gameState[3]);
            // After the first day the forced price is still in place.
            assertEquals(1, Array.getInt(table, 1));
            endTurn();
            awaitDays(1);
            // Once the event ends, all three event bytes are 0 and the entry is back at its base
            // value.
            assertArrayEquals(new byte[3], event);
            assertEquals(Array.getInt(base, 1), Array.getInt(table, 1));
        }
        assertEquals(0, game.gameState[3]);
    }

    @Test
    public void aGoalReachedInPlayIsAnnouncedAtTheEndOfTheDay() throws Exception {
        startGame(true);
        // 500000 in resources[5] meets the goal during play; the panel only comes when the day
        // ends, and flags[1] records it.
        player(0).resources[5] = 500000;
        endTurn();
        awaitPanel("炒股累计获利50万元", 30000);
        assertTrue(canvas.game.flags[1]);
        press(FIRE);
        awaitOwnTurn();
    }

    @Test
    public void anIllPlayerSkipsTurnsUntilWellAndRecovers() throws Exception {
        startGame(true);
        Player2 player = player(0);
        // These status values make the player ill with 2 days left, so the game thread opens the
        // rest panel without endTurn being called.
        player.status[1] = 40;
        player.status[3] = 1;
        player.status[4] = 2;
        awaitPanel("卧床休息，还剩2天", 30000);
        press(FIRE);
        awaitPanel("卧床休息，还剩1天", 30000);
        // The second rest panel comes on January 2, one day after the first.
        assertEquals(2, canvas.game.date[2]);
        press(FIRE);
        awaitDate(2006, 1, 3);
        awaitOwnTurn();
        // Once the player is well, status[3] is 0 and status[1] has risen from 40 to 42.
        assertEquals(0, player.status[3]);
        assertEquals(42, player.status[1]);
    }

    @Test
    public void anIllnessCaughtAtTheMonthEndCountsDownFromTheNextTurn() throws Exception {
        startGame(true);
        Player2 player = player(0);
        // With no money and status[2] at 1, the tax at the month end cannot be paid and the
        // illness follows.
        player.resources[0] = 0;
        player.status[2] = 1;
        canvas.game.date[2] = 31;
        endTurn();
        awaitPanel("连税都交不起", 30000);
        press(FIRE);
        awaitPanel("需在家调养4天", 30000);
        press(FIRE);
        // The countdown is still 4 on the first turn of February (date[1] is 2), so the day of the
        // month change did not count.
        awaitPanel("需在家调养，还剩4天", 30000);
        assertEquals(2, canvas.game.date[1]);
    }

    @Test
    public void aLoanGrowsEachTurnAndFallsDue() throws Exception {
        startGame(true);
        Player2 player = player(0);
        // A loan of 5000 in resources[2], with status[5] at 1.
        player.resources[2] = 5000;
        player.status[5] = 1;
        endTurn();
        awaitDays(1);
        // One round adds 5 to the loan.
        assertEquals(5005, player.resources[2]);
        endTurn();
        awaitPanel("贷款到期", 30000);
        press(FIRE);
        awaitOwnTurn();
        assertEquals(0, player.resources[2]);
        // When it falls due, the grown 5005 is taken from the 68666 in money and the loan is
        // cleared.
        assertEquals(68666 - 5005, player.resources[0]);
    }

    @Test
    public void clearingTheFirstStageBringsTheRivalsAndOpensTheBoard() throws Exception {
        startGame(true);
        // overlay(13, 0) is 4 before the stage is cleared; afterwards it is 0, and (9,0) reads 4.
        assertEquals(4, overlay(13, 0));
        // 200000 more in resources[1] reaches the first stage's goal at the end of the round.
        player(0).resources[1] += 200000;
        endTurn();
        awaitPanel("恭喜你通过第一关", 30000);
        press(FIRE);
        awaitPanel("第2关", 30000);
        assertEquals(1, canvas.game.gameState[2]);
        // Two rivals join the player, making three entries in players.
        assertEquals(3, players().size());
        assertEquals(0, overlay(13, 0));
        assertEquals(4, overlay(9, 0));
        press(FIRE);
        awaitOwnTurn();
        // Once the player has the turn in stage 2, phase[0] is 3.
        assertEquals(3, canvas.game.phase[0]);
    }

    @Test
    public void rivalsPlayByThemselvesAndOneFirstToTheGoalEndsTheGame() throws Exception {
        startSecondStage();
        Player2 rival = player(1);
        // The rival's animState pair before its turn; if it differs after the round, the rival
        // moved on its own.
        int[] start = {rival.animState[0], rival.animState[1]};
        endTurn();
        awaitDate(2006, 1, 2);
        awaitOwnTurn();
        assertFalse(start[0] == rival.animState[0] && start[1] == rival.animState[1]);
        // 1500000 more in the rival's resources[1] puts it at the goal first, so the round ends in
        // the lost panel.
        rival.resources[1] += 1500000;
        endTurn();
        awaitPanel("你失败了", 30000);
        press(FIRE);
        awaitState(100);
    }

    @Test
    public void aRivalLandingOnTheNewsStandReadsTheNewsWithoutAKey() throws Exception {
        startGame(true);
        // phase[0] 2 makes the game thread open the stage 2 dialog, which then holds it.
        canvas.game.phase[0] = 2;
        awaitPanel("第2关", 30000);
        // While the stage dialog holds the game thread, the first rival stands above the news
        // stand at (18,1) and lands there.
        Player2 rival = player(1);
        rival.animState[0] = 18;
        rival.animState[1] = 0;
        byte[] event = (byte[]) get(canvas.game, "activeEvent");
        // The event is cleared so that event[2] can only be set by the landing.
        event[0] = event[1] = event[2] = 0;
        // These are the values letRivalAct writes, set field by field into the existing actionStep
        // array.
        canvas.game.gameState[0] = 1;
        canvas.game.actionStep[0] = 5;
        canvas.game.actionStep[1] = -1;
        press(FIRE);
        awaitDate(2006, 1, 2);
        awaitOwnTurn();
        // The landing leaves 6 in event[2].
        assertEquals(6, event[2]);
    }

    @Test
    public void aRivalTradesTheStockItPicksByThatStocksOwnTrendAndPrice() throws Exception {
        startSecondStage();
        Board game = canvas.game;
        Player2 rival = player(1);
        rival.status[0] = 4; // two tries a day
        rival.resources[1] = 100000;
        game.date[2] = 2; // a Monday
        // stock 1 stands where it stood yesterday, after a big rise; stock 2 has fallen to 0
        game.stockMarket[1][0] = game.stockMarket[1][1];
        ((byte[][]) get(game, "stockTrends"))[1] = new byte[] {1, 2};
        game.stockMarket[2][1] = 0;
        set(game, "random", rivalDraws(1, 1, 5, 2, 7)); // stock 1, 5 shares, stock 2, 7 shares
        // Step 1 of the first rival's turn is where rivalDraws hands out the scripted values.
        letRivalAct(1);
        awaitOwnTurn();
        assertEquals(5, rival.stock[1][1]);
        assertEquals(7, rival.stock[2][1]);
        // Stock 2, whose price was set to 0, is held at its base price.
        assertEquals(((short[]) get(game, "baseStockPrices"))[2], rival.stock[2][0]);
    }

    @Test
    public void aRivalSellingOutOneItemNamesTheNextOneItSells() throws Exception {
        startSecondStage();
        Player2 rival = player(1);
        rival.status[0] = 4; // two tries a day
        rival.resources[0] = 6;
        rival.addItem(0, 1, 3);
        rival.addItem(1, 1, 3);
        // the lot (17,1) made a shop of items 0..4, the rival above it
        rival.animState[0] = 17;
        rival.animState[1] = 0;
        // The cell from findAdjacent index 3 of the rival gets data[2] 1, and setBits marks
        // (17,1).
        canvas.game.cells[canvas.game.findAdjacent(rival)[3]].data[2] = 1;
        canvas.game.setBits(17, 1, 1, 1);
        set(canvas.game, "random", rivalDraws(6)); // buys nothing, sells item 0, then what stands first
        letRivalAct(6);
        // Both sales are announced, the second naming the next item sold, and the rival is left
        // with no items.
        awaitPanel("3个包子", 30000);
        awaitPanel("3只烤鸭", 30000);
        assertEquals(0, rival.items.size());
    }

    @Test
    public void aBankruptRivalLeavesAndReleasesItsLotsAndShares() throws Exception {
        startSecondStage();
        Player2 rival = player(1);
        int lot = 0;
        // Lot 0 takes the rival's status[0] as its owner in data[3].
        canvas.game.cells[lot].data[3] = rival.status[0];
        rival.stock[0][1] = 10;
        // Column 2 of row 0 before the bankruptcy; the rival's 10 shares must return to it.
        int shares = canvas.game.stockMarket[0][2];
        rival.resources[0] = 0;
        rival.resources[1] = 0;
        // status[3] and status[4] at 1, as in the illness test, with no money left at all.
        rival.status[3] = 1;
        rival.status[4] = 1;
        canvas.game.date[2] = 7;  // a Saturday: no stock trades
        endTurn();
        awaitPanel("破产了", 30000);
        press(FIRE);
        awaitOwnTurn();
        assertEquals(2, players().size());
        assertFalse(players().contains(rival));
        assertEquals(0, canvas.game.cells[lot].data[3]);
        assertEquals(shares + 10, canvas.game.stockMarket[0][2]);
    }

    @Test
    public void aBankruptPlayerEndsTheGameWithoutAnError() throws Exception {
        startGame(true);
        player(0).resources[0] = 0;
        player(0).resources[1] = 0;
        endTurn();
        awaitPanel("破产了", 30000);
        // System.err is captured while the game winds down, and any output fails the test; finally
        // restores it even if the wait times out.
        PrintStream err = System.err;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setErr(new PrintStream(output, true));
        try {
            press(FIRE);
            awaitState(100);
        } finally {
            System.setErr(err);
        }
        assertEquals("", output.toString());
    }

    @Test
    public void theFirstStageIsLostAfter180Days() throws Exception {
        startGame(true);
        set(canvas.game, "dayCounter", 180);
        endTurn();
        awaitPanel("你失败了", 30000);
        press(FIRE);
        awaitState(100);
    }

    @Test
    public void clearingTheLastStageAwardsTheEndGoalsAndReturnsToTheMenuWhereTheSaveContinues() throws Exception {
        startGame(true);
        // gameState[2] 2 places the game in the last stage before it is saved, so the continue
        // below resumes there.
        canvas.game.gameState[2] = 2;
        press(SOFT_LEFT);
        pickMenuItem(1); // save
        awaitPanel(canvas.getText(4, 4), 5000);
        press(FIRE);
        endTurn();
        awaitPanel("恭喜你通过全部关卡", 30000);
        press(FIRE);
        awaitPanel("通关时从未缴过所得税", 30000);
        // phase[0] is 4 while the end goals are shown.
        assertEquals(4, canvas.game.phase[0]);
        press(FIRE);
        awaitState(100);
        // flags[4] is set once every stage has been cleared.
        assertTrue(canvas.game.flags[4]);
        // Continue loads the save made before the end, at stage 3, and one more round clears it
        // again.
        pickMenuItem(0); // continue
        awaitPanel("第3关", 30000);
        press(FIRE);
        awaitOwnTurn();
        endTurn();
        awaitPanel("恭喜你通过全部关卡", 30000);
        press(FIRE);
        awaitState(100);
    }

    /** New game from the main menu with the first character; closes the New Year holiday if asked. */
    private static void startGame(boolean closeHoliday) throws Exception {
        awaitState(100);
        pickMenuItem(1);
        // phase[0] 1 is the character choice; FIRE takes the first character.
        await(new Condition() {
            public boolean holds() {
                return canvas.game.phase[0] == 1;
            }
        }, 5000);
        press(FIRE);
        awaitPanel("第1关", 30000);
        press(FIRE);
        if (closeHoliday) {
            awaitPanel("新年快乐", 30000);
            press(FIRE);
            awaitOwnTurn();
        }
    }

    /** New game moved on to stage 2 with its rivals, up to the player's first turn there. */
    private static void startSecondStage() throws Exception {
        startGame(true);
        canvas.game.phase[0] = 2;
        awaitPanel("第2关", 30000);
        press(FIRE);
        awaitOwnTurn();
    }

    /** Draws of the game thread in the given step of the first rival's turn: the values in turn, then 0. */
    private static Random rivalDraws(final int step, final int... values) throws Exception {
        // Only nextInt() is overridden, so other Random methods keep the real sequence.
        final Thread game = (Thread) get(canvas, "thread");
        return new Random() {
            int next;

            public int nextInt() {
                // Scripted values go only to draws from the game thread during the first rival's
                // turn (gameState[0] 1) at the given step; every other draw is random.
                if (Thread.currentThread() != game || canvas.game.gameState[0] != 1 || canvas.game.actionStep[0] != step) {
                    return super.nextInt();
                }
                return next < values.length ? values[next++] : 0;
            }
        };
    }

    /** Hands the idle turn to the first rival at the given step. */
    private static void letRivalAct(int step) {
        // A new array is assigned, with -1 as the second entry.
        canvas.game.gameState[0] = 1;
        canvas.game.actionStep = new byte[] {(byte) step, -1};
    }

    /** Ends the player's turn as the code does when no shop is next to him (the start cell). */
    private static void endTurn() {
        // actionStep[1] is cleared before step 6 is written, so the game thread never finds step 6
        // alongside an older second entry.
        canvas.game.actionStep[1] = 0;
        canvas.game.actionStep[0] = 6;
    }

    private static void awaitOwnTurn() throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                Board game = canvas.game;
                // It is the player's turn when gameState[0] and both actionStep entries are 0 and
                // no panel is open.
                return game.gameState[0] == 0 && game.actionStep[0] == 0 && game.actionStep[1] == 0 && panelText() == null;
            }
        }, 30000);
    }

    private static void awaitDate(final int year, final int month, final int day) throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                short[] date = canvas.game.date;
                return date[0] == year && date[1] == month && date[2] == day;
            }
        }, 30000);
    }

    private static void awaitDays(int days) throws Exception {
        // The target is fixed from the counter now; the own-turn wait after it lets the round
        // finish.
        final int until = dayCounter() + days;
        await(new Condition() {
            public boolean holds() throws Exception {
                return dayCounter() == until;
            }
        }, 30000);
        awaitOwnTurn();
    }

    private static int dayCounter() throws Exception {
        return ((Number) get(canvas.game, "dayCounter")).intValue();
    }

    private static Vector players() throws Exception {
        return (Vector) get(canvas.game, "players");
    }

    private static Player2 player(int index) throws Exception {
        return (Player2) players().elementAt(index);
    }

    private static int overlay(int x, int y) throws Exception {
        int[][] grid = (int[][]) get(canvas.game, "grid");
        // >> binds tighter than &, so the cell is shifted right by bytes[3] first and then masked
        // with params[2].
        return grid[y][x] >> ((byte[]) get(canvas.game, "bytes"))[3] & ((int[]) get(canvas.game, "params"))[2];
    }

    private static int[][] copy(int[][] table) {
        int[][] copy = new int[table.length][];
        for (int i = 0; i < table.length; i++) {
            // Rows are cloned so the copy stays fixed while the game thread rewrites the live
            // rows.
            copy[i] = (int[]) table[i].clone();
        }
        return copy;
    }
}
