/*
 * Drives one running game through player 0's landings on the news stand, a card, a station, the
 * secret shop, an item shop and the bank, then checks cash, deposit, loan, skills and items. Each
 * test places the player with standAt, which writes the grid cell, the screen position and
 * actionStep so the game thread handles the landing as if a walk had ended there. The helpers
 * follow dialogs, lists and number prompts by waiting for Board or canvas fields to appear, clear
 * or change identity. The @Before step goes through the main menu only when the screen is not
 * already in state 101, so one game carries over between tests. It then resets money, loan and
 * items and installs a scripted random so the rolls are fixed.
 */
package ElnoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

/**
 * Landing on news, cards, stations and the secret shop, the item shop and the bank (issue 5, second
 * half). Every test starts and ends on player 0's idle turn of one game, started once from the main
 * menu; each places the player next to a tile of level0.txt and sets actionStep as the walk would.
 */
public class LandingTest extends GameTest {

    /** The game thread's nextRandom draws these values in turn, then 0 for ever (painting draws 0). */
    private static Random script(final int... values) throws Exception {
        // The game thread is read once, when the script is built, so only that thread's draws
        // consume the listed values.
        final Thread game = (Thread) get(canvas, "thread");
        // Only the no-argument nextInt is overridden; any other Random method still draws from the
        // real generator.
        return new Random() {
            int next;

            public int nextInt() {
                // Calls from any other thread get 0 and leave the index alone, so the order of
                // values matches the game's own draws. For example, script(1, 1, 0, 0) yields 1,
                // 1, 0, 0 to the game thread and then 0 for every later call.
                return Thread.currentThread() == game && next < values.length ? values[next++] : 0;
            }
        };
    }

    private static Player2 player() {
        return (Player2) canvas.game.players.elementAt(0);
    }

    private static Object field(String name) throws Exception {
        return get(canvas.game, name);
    }

    private static void awaitIdle() throws Exception {
        final Board game = canvas.game;
        await(new Condition() {
            public boolean holds() throws Exception {
                // Idle means both actionStep entries are 0, gameState[0] is 0 and no dialog panel
                // is up; the wait gives up after 10000 ms.
                return game.actionStep[0] == 0 && game.actionStep[1] == 0 && game.gameState[0] == 0 && panelText() == null;
            }
        }, 10000);
    }

    @Before
    public void idleTurnOfAGame() throws Exception {
        // 101 is the in-game screen state, so a game left by an earlier test is reused and the
        // menu is skipped.
        if (screenState() != 101) {
            await(new Condition() {
                public boolean holds() throws Exception {
                    return get(canvas, "menuItems") != null;
                }
            }, 10000);
            Thread.sleep(100); // the menu clears the keys once it is up
            // DOWN then FIRE chooses the second main-menu item, and the later FIRE takes the first
            // character page once its choices are up.
            press(DOWN);
            press(FIRE);
            awaitState(101);
            awaitField("choices", true);
            press(FIRE);
            close(); // the stage goal
            close(); // the first day's holiday gift
        }
        awaitIdle();
        set(canvas.game, "random", script());
        Player2 player = player();
        // The bank test below shows the roles of these slots: resources[0] is cash, [1] the
        // deposit and [2] the loan.
        player.resources[0] = 50000;
        player.resources[1] = 50000;
        player.resources[2] = 0;
        player.status[5] = 0;
        player.items.removeAllElements();
    }

    /** Waits until the named Board field is set (or cleared). */
    private static void awaitField(final String name, final boolean present) throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                // Comparing the null test with present lets one wait cover both a field appearing
                // and a field being cleared.
                return (field(name) != null) == present;
            }
        }, 10000);
    }

    /** The dialog now up, closed with fire; returns its text. */
    private static String close() throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                return panelText() != null;
            }
        }, 10000);
        String text = panelText();
        // The current panelLines object is kept so that awaitChange can notice the panel closing,
        // or a fresh dialog replacing it, by identity.
        Object lines = get(canvas, "panelLines");
        Thread.sleep(100); // the panel clears the keys once it is up
        press(FIRE);
        awaitChange(canvas, "panelLines", lines);
        return text;
    }

    /** Waits until the owner's field no longer holds the object it holds now (another dialog may follow at once). */
    private static void awaitChange(final Object owner, final String name, final Object before) throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                // The check is != on references, not equals, so a new object with equal contents
                // still ends the wait.
                return get(owner, name) != before;
            }
        }, 10000);
    }

    /** In the list or picker now up (its marker field), moves down and presses the key. */
    private static void pick(String marker, int downs, int key) throws Exception {
        awaitField(marker, true);
        // The list object is captured before the keys are pressed, so the wait after the key ends
        // once the game clears or replaces that list.
        Object list = field(marker);
        for (int i = 0; i < downs; i++) {
            press(DOWN);
        }
        press(key);
        awaitChange(canvas.game, marker, list);
    }

    /** Types the amount into the number prompt now up and confirms it. */
    private static void enter(int amount) throws Exception {
        awaitField("numberText", true);
        // Each digit is pressed as its own character key; for example, 4000 becomes '4', '0', '0',
        // '0' followed by FIRE.
        String digits = String.valueOf(amount);
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
        press(FIRE);
        awaitField("numberText", false);
    }

    /** Puts player 0 on the road cell (x, y) and lets the game thread act in state busyState. */
    private static void standAt(int x, int y, int busyState) throws Exception {
        Player2 player = player();
        // animState[0] and [1] hold the grid cell as bytes, so x and y must stay within byte
        // range.
        player.animState[0] = (byte) x;
        player.animState[1] = (byte) y;
        // mapToScreen writes the screen coordinates for the cell into player.position, so the
        // drawn position agrees with the grid cell.
        canvas.game.mapToScreen(x, y, player.position);
        // A fresh array is assigned, not written in place. The tests pass 5 for a landing, 6 for
        // the shop step and 4 for passing the bank.
        canvas.game.actionStep = new byte[] {(byte) busyState, -1};
    }

    @Test
    public void newsStartsAPriceEventAndWhileItRunsGivesAChoice() throws Exception {
        standAt(18, 0, 5); // the news stand (18,1) below
        String news = close();
        assertTrue(news, news.indexOf("新村") >= 0); // region 0's lots, raised to 180 %
        awaitIdle();
        // The region's lot price is raised from 3000 to 3000 * 180 / 100 = 5400.
        assertEquals(3000 * 180 / 100, canvas.game.regionPrices[0]);
        byte[] event = (byte[]) field("activeEvent");
        assertEquals(1, event[0]);
        assertEquals(6, event[2]); // 7 days, one gone with the turn

        // no bonus (1 of 5), no headline (1 of 3): the choice, cash gain 0 (+1500)
        set(canvas.game, "random", script(1, 1, 0, 0));
        int cash = player().resources[0];
        standAt(18, 0, 5);
        close();
        close(); // the character's reaction
        awaitIdle();
        // The region price stays at 5400, which shows that the second visit did not start a new
        // event while the first one runs.
        assertEquals(cash + 1500, player().resources[0]);
        assertEquals(3000 * 180 / 100, canvas.game.regionPrices[0]);
    }

    @Test
    public void cardQuestionAnsweredYesCostsCashAndRaisesBp() throws Exception {
        Player2 player = player();
        int cash = player.resources[0];
        int bp = player.status[2];
        standAt(18, 4, 5); // card 1 at (18,5): a concert for 500
        String question = close(); // fire = yes
        // The question must mention the 500 amount and contain no percent sign.
        assertTrue(question, question.indexOf("500") >= 0 && question.indexOf('%') < 0);
        close();
        awaitIdle();
        assertEquals(cash - 500, player.resources[0]);
        assertEquals(bp + 5, player.status[2]);
    }

    @Test
    public void stationTakesThePlayerToTheChosenStationForTheFare() throws Exception {
        Player2 player = player();
        int cash = player.resources[0];
        // Stage 2 opens three stations; it is put back to 0 in the finally block so that a failed
        // assertion cannot leave later tests in stage 2.
        canvas.game.gameState[2] = 1; // stage 2: stations 0..2 open
        try {
            standAt(16, 4, 5); // station 0 at (16,5)
            awaitField("choices", true);
            assertEquals(3, ((String[]) field("choices")).length);
            // One DOWN moves from station 0 to station 1.
            pick("choices", 1, FIRE); // station 1 (13,9)
            canvas.game.gameState[2] = 0; // the day must not end in stage 2 played alone
            assertTrue(close().indexOf("北湖") >= 0);
        } finally {
            canvas.game.gameState[2] = 0;
        }
        awaitIdle();
        // The player ends on a road cell next to station 1 at (13,9): the Manhattan distance is 1.
        assertEquals(1, Math.abs(player.animState[0] - 13) + Math.abs(player.animState[1] - 9));
        assertEquals(cash - 400, player.resources[0]);
    }

    @Test
    public void secretShopSellsASkillForItsPriceAndRefusesWhenCashIsShort() throws Exception {
        Player2 player = player();
        // Cash is set one below the 5000 price of skill 1, so the purchase must be refused and
        // nothing changes.
        player.resources[0] = 4999;
        standAt(18, 2, 5); // the secret shop (18,3): skills 1 (5000) and 2 not yet learnt
        pick("columnTexts", 0, FIRE);
        assertEquals("你的钱不够学这个技能。", close());
        awaitIdle();
        assertFalse(player.unlocked[1]);
        assertEquals(4999, player.resources[0]);

        player.resources[0] = 5000;
        standAt(18, 2, 5);
        pick("columnTexts", 0, FIRE);
        awaitIdle();
        assertTrue(player.unlocked[1]);
        // With exactly 5000 the skill is bought and the cash drops to 5000 - 5000 = 0.
        assertEquals(0, player.resources[0]);
    }

    /** Makes the lot (17,1) a shop of room type 1 (items 0..4) and stands above it, in the shop. */
    private static void enterShopAbove171() throws Exception {
        // The player is first set at (17,0), so findAdjacent(...)[3] gives the lot below at
        // (17,1).
        player().animState[0] = 17;
        player().animState[1] = 0;
        Cell lot = canvas.game.cells[canvas.game.findAdjacent(player())[3]];
        lot.data[2] = 1;
        canvas.game.setBits(17, 1, 1, 1);
        // State 6 makes the game thread open the shop step for the lot that was just prepared.
        standAt(17, 0, 6);
    }

    @Test
    public void itemShopBuysAtTheShownPriceAndSellsBack() throws Exception {
        Player2 player = player();
        int cash = player.resources[0];
        enterShopAbove171();
        pick("choices", 0, FIRE); // buy
        awaitField("columnTexts", true);
        // The unit price is read from the first cell of cellTexts while the buy list is up, before
        // item 0 is picked.
        int price = Integer.parseInt(((String[][]) field("cellTexts"))[0][0]);
        pick("columnTexts", 0, FIRE); // item 0
        enter(3);
        // After a purchase the item list comes back; the right soft key returns to the buy/sell
        // choices.
        pick("columnTexts", 0, SOFT_RIGHT); // the list again; back
        assertEquals(cash - 3 * price, player.resources[0]);
        Item item = (Item) player.items.elementAt(0);
        // data[0] holds the item id and data[2] the count carried.
        assertEquals(0, item.data[0]);
        assertEquals(3, item.data[2]);

        pick("choices", 1, FIRE); // sell
        awaitField("columnTexts", true);
        int offer = Integer.parseInt(((String[][]) field("cellTexts"))[0][0]);
        pick("columnTexts", 0, FIRE);
        enter(2);
        pick("columnTexts", 0, SOFT_RIGHT);
        pick("choices", 0, SOFT_RIGHT); // leave the shop
        awaitIdle();
        // The offer for item 0 in a shop of its own kind is half of 20, that is 10.
        assertEquals(20 / 2, offer); // sold in its own kind of shop: half the base price
        // The final cash is cash - 3 * price + 2 * 10, and the count is left at 3 - 2 = 1.
        assertEquals(cash - 3 * price + 2 * offer, player.resources[0]);
        assertEquals(1, item.data[2]);
    }

    @Test
    public void itemShopHoldsFiveKindsAndTwentyOfEach() throws Exception {
        Player2 player = player();
        // Items 5 to 8 plus item 1 give five kinds, which fills the bag. Item 1, added last at
        // index 4, holds 17 of the 20 allowed.
        for (int id = 5; id < 9; id++) {
            player.addItem(id, 1, 1);
        }
        player.addItem(1, 1, 17);
        enterShopAbove171();
        pick("choices", 0, FIRE);
        pick("columnTexts", 0, FIRE); // item 0: a sixth kind
        assertEquals("你的背包满了，带不下更多种物品。", close());
        pick("columnTexts", 1, FIRE); // item 1: room for 3 more
        // 9 is asked for, but only 3 fit, so the count is clamped at 17 + 3 = 20.
        enter(9);
        assertEquals(20, ((Item) player.items.elementAt(4)).data[2]);
        pick("columnTexts", 0, FIRE);
        assertEquals("这种物品你已经带满了。", close());
        pick("columnTexts", 0, SOFT_RIGHT);
        pick("choices", 0, SOFT_RIGHT);
        awaitIdle();
        // The refused buys leave the bag at five kinds.
        assertEquals(5, player.items.size());
    }

    @Test
    public void bankDepositsWithdrawsLendsAndTakesRepayment() throws Exception {
        Player2 player = player();
        player.resources[0] = 10000;
        player.resources[1] = 0;
        standAt(15, 0, 5); // the bank (15,1): landing offers all four
        awaitField("choices", true);
        assertEquals(4, ((String[]) field("choices")).length);
        // The cursor stays on the last chosen row and wraps, so the downs count from there. The
        // rows are deposit 0, withdraw 1, repay 2 and loan 3.
        pick("choices", 0, FIRE);
        enter(4000);
        pick("choices", 1, FIRE);
        enter(1500);
        // Depositing 4000 and then withdrawing 1500: cash 10000 - 4000 + 1500 = 7500, deposit 4000
        // - 1500 = 2500.
        assertEquals(7500, player.resources[0]);
        assertEquals(2500, player.resources[1]);
        pick("choices", 2, FIRE); // to the loan
        enter(3000);
        // A loan of 3000 adds to the cash (7500 + 3000 = 10500) and sets the loan to 3000.
        assertEquals(10500, player.resources[0]);
        assertEquals(3000, player.resources[2]);
        // From row 3, three downs wrap 3 → 0 → 1 → 2, which lands on repay. Repaying 1000 gives
        // cash 9500 and a loan of 2000.
        pick("choices", 3, FIRE); // back to the repayment: wraps up from 0
        enter(1000);
        assertEquals(9500, player.resources[0]);
        assertEquals(2000, player.resources[2]);
        // One down from repay reaches the loan row, which is refused while a loan is still open.
        pick("choices", 1, FIRE); // a second loan is refused
        assertEquals("你还有贷款没还清，不能再贷。", close());
        pick("choices", 0, SOFT_RIGHT);
        awaitIdle();
    }

    @Test
    public void bankPassedRefusesEmptyAccountsAndClampsAmountsThenTheWalkGoesOn() throws Exception {
        Player2 player = player();
        player.resources[0] = 0;
        player.resources[1] = 700;
        // The walk is set to one step left, with animState[4] = 0, before the bank is passed in
        // state 4.
        canvas.game.moving = true; // one step left, walking left
        canvas.game.stepsLeft = 1;
        player.animState[4] = 0;
        standAt(15, 0, 4);
        awaitField("choices", true);
        // Passing offers three rows, deposit, withdraw and repay, without the loan row that a
        // landing offers.
        assertEquals(3, ((String[]) field("choices")).length);
        pick("choices", 0, FIRE);
        assertEquals("你没有现金可以存。", close());
        // From deposit, two downs reach repay; two more wrap 2 → 0 → 1 to withdraw, and 0 downs
        // picks withdraw again.
        pick("choices", 2, FIRE);
        assertEquals("你没有需要偿还的贷款。", close());
        pick("choices", 2, FIRE); // withdraw more than there is
        // 900 is more than the 700 deposited, so the whole 700 is withdrawn and the deposit drops
        // to 0.
        enter(900);
        assertEquals(700, player.resources[0]);
        assertEquals(0, player.resources[1]);
        pick("choices", 0, FIRE);
        assertEquals("你没有存款可以取。", close());
        pick("choices", 0, SOFT_RIGHT);
        awaitIdle();
        // After the bank is left, the last step goes on from x 15 to 14.
        assertEquals(14, player.animState[0]);
    }
}
