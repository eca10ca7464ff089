package ElnoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, dice and walking, the turn steps and landing on lots (issue 5, first half).
 * The tests run in name order: the first starts the game that the others play on, and each
 * leaves it on the player's own turn at actionStep {0, 0}. The start area of stage 1 (x 14..19,
 * y 0..6) is used: (14,0) has nothing next to it, (16,0) stands above a lot of region 0 and
 * (15,0) above the bank.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameTest {

    @Test
    public void a_newGameBacksOutThenAddsTheChosenCharacterWithTheStageGoal() throws Exception {
        // The first pass backs out of the character pages with the right soft key and must return
        // to state 100.
        awaitMenu();
        press(DOWN);
        press(FIRE);
        awaitPhase(1);
        awaitList(); // the character pages
        press(SOFT_RIGHT);
        awaitState(100);

        awaitMenu();
        // The second pass relies on the reopened menu already being on new game, so FIRE alone
        // starts it.
        press(FIRE); // the menu reopens on "new game"
        awaitPhase(1);
        awaitList();
        // Four RIGHT presses move to character page 4, which status[0] shows as character 5.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        press(FIRE);
        awaitPhase(3);
        Board game = canvas.game;
        assertEquals(1, game.players.size());
        Player2 me = me();
        assertEquals(5, me.status[0]); // page 4 is character 5, who starts with all in cash
        assertEquals(18, me.animState[0]);
        assertEquals(2, me.animState[1]);
        assertEquals(100000, me.resources[0]);
        assertEquals(0, me.resources[1]);
        String goal = canvas.getLine(canvas.texts[117], 0);
        awaitPanel(goal, 5000);
        awaitOwnTurn();
    }

    @Test
    public void b_theFiveKeyRollsAndThePlayerWalksTheRoadCellByCellToTheLanding() throws Exception {
        awaitOwnTurn();
        final Board game = canvas.game;
        final Player2 me = me();
        // From (18,2) the bank is 7 road cells away and one die gives at most 6, so the walk
        // cannot stop at the bank.
        place(18, 2); // a bank is 7 road cells away, one die gives at most 6
        int day = dayCount();
        // The key is sent straight to the canvas; the test waits for actionStep 3 to read the
        // roll, then releases the key.
        canvas.keyPressed('5');
        await(new Condition() {
            public boolean holds() {
                return game.actionStep[0] == 3;
            }
        }, 3000);
        int dice = game.diceValues[0];
        assertEquals(dice, game.stepsLeft);
        canvas.keyReleased('5');
        assertTrue(dice >= 1 && dice <= 6);
        // diceValues[1] stays 0, so only one die was rolled.
        assertEquals(0, game.diceValues[1]);
        int x = 18, y = 2, steps = 0;
        long end = System.currentTimeMillis() + 5000;
        boolean walking;
        do {
            // walking is read before the position, so a last cell reached just before the landing
            // is still counted in that pass.
            walking = game.actionStep[0] == 3; // a cell reached is set before the landing (actionStep 5)
            if (me.animState[0] != x || me.animState[1] != y) {
                // Each change of cell must be exactly one step in Manhattan distance.
                assertEquals("one cell at a time", 1, Math.abs(me.animState[0] - x) + Math.abs(me.animState[1] - y));
                x = me.animState[0];
                y = me.animState[1];
                steps++;
            }
            Thread.sleep(5);
        } while (walking && System.currentTimeMillis() < end);
        assertEquals(5, game.actionStep[0]);
        // The number of cells walked must equal the die, leaving stepsLeft at 0 and actionStep at
        // 5.
        assertEquals(dice, steps);
        assertEquals(0, game.stepsLeft);
        finishTurn(day);
    }

    @Test
    public void c_pastTheLastActionStepTheTurnPassesAndANewDayBegins() throws Exception {
        awaitOwnTurn();
        final Board game = canvas.game;
        int day = dayCount();
        // (14,0) has nothing next to it, so the landing passes straight on to step 6.
        land(14, 0);
        await(new Condition() {
            public boolean holds() {
                return game.actionStep[0] == 6; // the landing (5) handed on to the shop step
            }
        }, 3000);
        awaitOwnTurn();
        // With one player, passing the turn starts a new day.
        assertEquals(day + 1, dayCount());
        assertEquals(0, game.gameState[0]);
    }

    @Test
    public void d_walkingPastTheBankOpensItAndLeavingItWalksOn() throws Exception {
        awaitOwnTurn();
        final Board game = canvas.game;
        final Player2 me = me();
        int day = dayCount();
        place(17, 0); // facing left: (16,0), (15,0) by the bank, then (14,0)
        // stepsLeft and moving are set first and actionStep[0] last, so the walk starts only once
        // the other fields are in place.
        game.stepsLeft = 3;
        game.moving = true;
        game.actionStep[1] = 0;
        game.actionStep[0] = 3;
        await(new Condition() {
            public boolean holds() throws Exception {
                return game.actionStep[0] == 4 && get(game, "choices") != null;
            }
        }, 5000);
        assertEquals(15, me.animState[0]);
        assertEquals(0, me.animState[1]);
        // Two of the three steps are used to reach (15,0), which leaves 3 - 2 = 1.
        assertEquals(1, game.stepsLeft);
        // Leaving the bank lets the remaining step carry on to (14,0).
        press(SOFT_RIGHT);
        await(new Condition() {
            public boolean holds() {
                return me.animState[0] == 14;
            }
        }, 5000);
        assertEquals(0, game.stepsLeft);
        awaitOwnTurn();
        assertEquals(day + 1, dayCount());
    }

    @Test
    public void e_anUnownedLotIsBoughtOnlyWithTheMoneyForIt() throws Exception {
        awaitOwnTurn();
        Board game = canvas.game;
        Player2 me = me();
        place(16, 0);
        int lot = game.findAdjacent(me)[3];
        // The purchase price is the region's lot price plus the lot's own value.
        int price = game.regionPrices[game.cells[lot].data[0]] + game.cells[lot].value;
        int money = me.resources[0];

        me.resources[0] = price - 1;
        buyAt(16, 0);
        awaitPanel(canvas.getLine(canvas.texts[122], 36), 5000); // not enough money
        awaitOwnTurn();
        assertEquals(0, game.cells[lot].data[3]);
        assertEquals(price - 1, me.resources[0]);

        me.resources[0] = money;
        buyAt(16, 0);
        awaitOwnTurn();
        // After the purchase the lot's owner is the buyer's character number, and roomCounts[0]
        // counts it.
        assertEquals(me.status[0], game.cells[lot].data[3]);
        assertEquals(money - price, me.resources[0]);
        assertEquals(1, me.roomCounts[0]);
    }

    @Test
    public void f_anOwnLotGetsTheChosenRoomTypeForItsPriceUpToTheStagesLimit() throws Exception {
        awaitOwnTurn();
        Board game = canvas.game;
        Player2 me = me();
        place(16, 0);
        int lot = game.findAdjacent(me)[3];
        assertEquals(me.status[0], game.cells[lot].data[3]);
        int money = me.resources[0];
        int value = game.cells[lot].value;

        game.cells[lot].data[2] = 2; // offers room type 4, above stage 1's limit of 3
        land(16, 0);
        awaitList();
        press(FIRE);
        awaitPanel(canvas.getLine(canvas.texts[122], 49), 5000);
        awaitOwnTurn();
        assertEquals(2, game.cells[lot].data[2]);
        assertEquals(value, game.cells[lot].value);
        assertEquals(money, me.resources[0]);
        game.cells[lot].data[2] = 0;

        // roomPrices[0] is the price of room type 1, the only type that an empty lot offers.
        int price = game.roomPrices[0]; // an empty lot offers room type 1 only
        land(16, 0);
        awaitList(); // the room types
        press(FIRE);
        awaitShop(); // the lot, now of room type 1, is an item shop
        assertEquals(1, game.cells[lot].data[2]);
        // findAdjacent(...)[0] reports the tile, which now shows room type 1.
        assertEquals(1, game.findAdjacent(me)[0]); // the tile shows the room type
        assertEquals(value + price, game.cells[lot].value);
        assertEquals(money - price, me.resources[0]);
        // Building moves the lot from roomCounts[0] to roomCounts[1].
        assertEquals(1, me.roomCounts[1]);
        assertEquals(0, me.roomCounts[0]);
        press(SOFT_RIGHT);
        awaitOwnTurn();
    }

    @Test
    public void g_anotherPlayersLotCostsATenthOfHisRegionsLotsPaidToHisDepositUnlessHeIsIll() throws Exception {
        awaitOwnTurn();
        Board game = canvas.game;
        Player2 me = me();
        place(16, 0);
        int lot = game.findAdjacent(me)[3];
        // A second Player2 with index 3 is made, and the lot's data[3] is set to 3 so that he owns
        // it.
        Player2 owner = new Player2(game, 3);
        owner.reset(0, 0, new boolean[me.unlocked.length]);
        game.cells[lot].data[3] = 3;
        int money = me.resources[0];

        owner.status[3] = 2;
        // The owner is added to players here so that the landing can find him, and leaveShopAlone
        // takes him out again.
        game.players.addElement(owner);
        land(16, 0);
        awaitPanel(canvas.getLine(canvas.texts[122], 41), 5000); // the owner is in hospital
        press(FIRE);
        awaitShop();
        assertEquals(money, me.resources[0]);
        assertEquals(0, owner.resources[1]);
        leaveShopAlone(owner);

        owner.status[3] = 0;
        game.players.addElement(owner);
        // The rent is a tenth of the region price plus the lot value; for example, (3000 + 500) /
        // 10 = 350.
        int rent = (game.regionPrices[game.cells[lot].data[0]] + game.cells[lot].value) / 10;
        land(16, 0);
        awaitPanel(String.valueOf(rent), 5000);
        press(FIRE);
        awaitPanel(canvas.getLine(canvas.texts[11], me.status[0] - 1), 5000); // the payer's sigh
        press(FIRE);
        awaitShop();
        assertEquals(money - rent, me.resources[0]);
        // The rent goes into the owner's deposit, resources[1], not into his cash.
        assertEquals(rent, owner.resources[1]);
        leaveShopAlone(owner);
    }

    /** The item shop holds the turn while the owner is taken out, so the turn comes back. */
    private static void leaveShopAlone(Player2 owner) throws Exception {
        // The owner is removed before the shop is left, so the turn comes back to player 0 and
        // does not pass to him.
        canvas.game.players.removeElement(owner);
        press(SOFT_RIGHT);
        awaitOwnTurn();
    }

    private static Player2 me() {
        return (Player2) canvas.game.players.elementAt(0);
    }

    private static int dayCount() throws Exception {
        return ((Integer) get(canvas.game, "dayCounter")).intValue();
    }

    private static void place(int x, int y) {
        me().placeAt(x, y, null, 0);
        me().setAnimation(0, 0);
    }

    private static void land(int x, int y) {
        place(x, y);
        // actionStep[1] is written before actionStep[0] = 5, so the game thread sees the landing
        // only after both are set.
        canvas.game.actionStep[1] = -1;
        canvas.game.actionStep[0] = 5;
    }

    private static void buyAt(int x, int y) throws Exception {
        land(x, y);
        awaitPanel("", 5000); // the question
        press(FIRE);
    }

    private static void awaitPhase(final int phase) throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                return screenState() == 101 && ((byte[]) get(canvas.game, "phase"))[0] == phase;
            }
        }, 5000);
    }

    private static void awaitMenu() throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                return get(canvas, "menuItems") != null;
            }
        }, 5000);
    }

    private static void awaitList() throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                return get(canvas.game, "choices") != null;
            }
        }, 5000);
    }

    private static void awaitShop() throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                return canvas.game.actionStep[0] == 6 && get(canvas.game, "choices") != null;
            }
        }, 5000);
    }

    /** Waits for the player's own turn at actionStep {0, 0} with nothing on screen; fire closes dialogs. */
    private static void awaitOwnTurn() throws Exception {
        // A one-element array holds the start of the idle period, because the anonymous Condition
        // cannot assign to a local variable.
        final long[] since = {0};
        await(new Condition() {
            public boolean holds() throws Exception {
                Board game = canvas.game;
                if (panelText() != null) {
                    press(FIRE);
                } else if (game.gameState[0] == 0 && game.actionStep[0] == 0 && game.actionStep[1] == 0
                        && get(game, "choices") == null) {
                    if (since[0] == 0) {
                        since[0] = System.currentTimeMillis();
                    }
                    // The turn must stay idle for more than 300 ms in a row; any dialog or busy
                    // state resets since to 0.
                    return System.currentTimeMillis() - since[0] > 300;
                }
                since[0] = 0;
                return false;
            }
        }, 10000);
    }

    /** Declines whatever the landing offers (right soft key) until the next day's turn. */
    private static void finishTurn(final int day) throws Exception {
        await(new Condition() {
            public boolean holds() throws Exception {
                // Every panel or list is declined with the right soft key until dayCounter passes
                // the given day.
                if (panelText() != null || get(canvas.game, "choices") != null) {
                    press(SOFT_RIGHT);
                }
                return dayCount() > day;
            }
        }, 10000);
        awaitOwnTurn();
    }
}
