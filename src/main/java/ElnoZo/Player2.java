package ElnoZo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Per-player state. Owner ids stored in cells are status[0], so 0 means "no owner" and a player id
 * must be nonzero.
 */
public final class Player2 {
    
    protected Board world;
    public byte[] status; // 00: id
                          // 01: hp
                          // 02: bp
                          // 03: illness status
                          // 04: illness strength
                          // 05: timer
    public int[] resources; // 0: money
                            // 1: reserve
                            // 2: loan
                            // 3: times status 1 ran out
                            // 4: times status 2 ran out
    protected byte[] animState; // 0: cell x
                                // 1: cell y
                                // 2: frame#
                                // 3: frame set
                                // 4: dir
                                // 5: mode (0: idle, 1: walk)
    public boolean[] flags; // 1: roll a second die
    public Vector items;
    public short[][] stock; // average price, amount
    public short[] roomCounts; // owned cells per room type
    protected short[] position; // x, y
    protected int[][] frames; // frame sets
    protected int animTime; // walk step is taken from bits 10-15
    public boolean[] unlocked;
    
    /**
     * stock and unlocked stay null until reset(); reset must run before buyStock, load, save or
     * stockValue. itemLimits[0] is also the limit on distinct item types (see canAdd).
     */
    public Player2(Board board, int id) {
        resources = new int[] {0, 0, 0, 0, 0, 0, 0};
        status = new byte[] {0, 0, 0, 0, 0, 0};
        items = null;
        stock = null;
        roomCounts = new short[] {0, 0, 0, 0, 0, 0, 0};
        unlocked = null;
        flags = new boolean[] {true, false};
        world = board;
        status[0] = (byte)id;
        position = new short[3];
        animState = new byte[6];
        // deactivate animation first
        animState[3] = -1;
        items = new Vector(board.itemLimits[0]);
    }

    /**
     * itemLimits[0] caps distinct item types and itemLimits[1] caps the count of one type. On
     * refusal a message is shown and false returned.
     */
    public final boolean canAdd(int i) {
        byte index;
        if ((index = indexOfItem(i)) >= 0) {
            Item item = (Item)items.elementAt(index);
            if (item.data[2] >= world.itemLimits[1]) {
                // Stack is full
                world.canvas.openDialog(world.canvas.getLine(world.canvas.texts[world.textMessages], 50), null, world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
                return false;
            }
            return true;
        }
        if (items.size() < world.itemLimits[0]) {
            return true;
        }
        // No free slot for another type
        world.canvas.openDialog(world.canvas.getLine(world.canvas.texts[world.textMessages], 51), null, world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
        return false;
    }

    /**
     * Does not check canAdd; callers do. Returns silently when count <= 0 or money is short.
     */
    public final void addItem(int type, int price, int count) {
        if (count <= 0) {
            return;
        }
        if (resources[0] < price * count) {
            return;
        }
        byte index;
        Item item;
        if ((index = indexOfItem(type)) >= 0 && index < items.size()) {
            item = (Item)items.elementAt(index);
            // Count before the purchase is used as the weight of the old price.
            item.averagePrice = world.weightedAverage(item.averagePrice, item.data[2], price, count);
            item.data[2] += count;
        } else {
            item = new Item(world);
            item.setType(type);
            item.averagePrice = price;
            item.data[2] = (byte)count;
            items.addElement(item);
            // sellOffers runs parallel to items; sellItem removes the same index from both.
            if (world.sellOffers != null) {
                world.sellOffers.addElement("-1");
            }
        }
        // Keep stats
        Player2 firstPlayer = (Player2)world.players.elementAt(0);
        if (status[0] == firstPlayer.status[0]) {
            if (world.priceRecords[type][0] == 0 ||
                world.priceRecords[type][0] > price) {
                    world.priceRecords[type][0] = price;
            }
        }
        // Subtract total price
        resources[0] -= price * count;
    }

    /**
     * Moving a cell between owners moves one count of its room type from the old owner's
     * roomCounts to the new one's, so roomCounts stays equal to owned cells per room type.
     */
    public final void buyCell(int propIndex, int price) {
        if (resources[0] < price) {
            // Not enough money
            world.canvas.openDialog(world.canvas.getLine(world.canvas.texts[world.textMessages], 36), null, world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
            return;
        }
        // Avoids a scan if there is no owner
        if (world.cells[propIndex].data[3] > 0) {
            Player2 owner;
            for (byte i = 0; i < world.players.size(); i++) {
                owner = (Player2)world.players.elementAt(i);
                if (owner.status[0] == world.cells[propIndex].data[3]) {
                    // Numbers to calculate rent
                    owner.roomCounts[world.cells[propIndex].data[2]]--;
                    break;
                }
            }
        }
        world.cells[propIndex].data[3] = status[0];
        // Subtract total price
        resources[0] -= price;
        // Numbers to calculate rent
        roomCounts[world.cells[propIndex].data[2]]++;
    }

    /**
     * Paid from reserve (resources[1]), not money. Available amount in stockMarket[stockIndex][2] is
     * floored at 0.
     */
    public final void buyStock(int stockIndex, int price, int count) {
        if (count <= 0) {
            return;
        }
        if (resources[1] < price * count) {
            return;
        }
        resources[1] -= price * count;
        // Add the bought count to the owner's previous goods
        stock[stockIndex][0] = (short)world.weightedAverage(stock[stockIndex][0], stock[stockIndex][1], price, count);
        stock[stockIndex][1] += count;
        world.stockMarket[stockIndex][2] -= count;
        if (world.stockMarket[stockIndex][2] < 0) {
            world.stockMarket[stockIndex][2] = 0;
        }
    }

    /**
     * With price <= 0 no level check or payment is done; only the room type changes. The counts
     * move on this player, so the caller is expected to own the cell.
     */
    public final void changeRoom(int propIndex, int type, int price) {
        if (price > 0) {
            // Highest room type allowed per level
            byte[] allowedRooms = new byte[]{3, 5};
            // Levels beyond allowedRooms have no limit. Level 0 allows types up to 3, level 1 up
            // to 5.
            if (world.gameState[2] < allowedRooms.length && type > allowedRooms[world.gameState[2]]) {
                // Room type not allowed
                world.canvas.openDialog(world.canvas.getLine(world.canvas.texts[world.textMessages], 49), null, world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
                return;
            }
            if (resources[0] < price) {
                // Not enough money
                world.canvas.openDialog(world.canvas.getLine(world.canvas.texts[world.textMessages], 36), null, world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
                return;
            }
            // Subtract total price
            resources[0] -= price;
            // Add value of the new room to the total value
            world.cells[propIndex].value += price;
        }
        // Numbers to calculate rent
        roomCounts[world.cells[propIndex].data[2]]--;
        // Set the new room type
        world.cells[propIndex].data[2] = (byte)type;
        // Numbers to calculate rent
        roomCounts[world.cells[propIndex].data[2]]++;
        // data[4] and data[5] are the cell's tile coordinates for the board.
        world.setBits(world.cells[propIndex].data[4], world.cells[propIndex].data[5], 1, type);
    }

    /**
     * Index 0 (id) is never changed. 1 and 2 add amount, other indices set it; index 4 stores amount +
     * 1. Result is clamped to 0..100.
     */
    public final void adjustNeed(int statusIndex, int amount) {
        if (statusIndex <= 0) {
            return;
        }

        if (statusIndex >= 1 && statusIndex <= 2) {
            // Add
            status[statusIndex] += amount;
        } else {
            // Set to
            status[statusIndex] = (byte)amount;
            if (statusIndex == 4) {
                status[statusIndex]++;
            }
        }
        status[statusIndex] = (byte)world.clamp(status[statusIndex], 0, 100);
        // When hp or bp reaches 0: illness 2 or 3 is set, strength becomes 4 or 5, the value
        // refills to 50 or 25 and the ran-out counter goes up. The message shows strength - 1, so
        // 3 or 4.
        if (statusIndex >= 1 && statusIndex <= 2 && status[statusIndex] <= 0) {
            status[3] = (byte)(statusIndex + 1);
            switch (statusIndex) {
                case 1: status[4] = 3; status[statusIndex] = 50; resources[3]++; break;
                case 2: status[4] = 4; status[statusIndex] = 25; resources[4]++; break;
            }
            status[4]++;
            world.actionStep[0] = 5;
            world.actionStep[1] = -1;
            String msg = new StringBuffer().append(world.canvas.getLine(world.canvas.texts[world.textIllness], status[3])).append(status[4] - 1).append(world.canvas.getLine(world.canvas.texts[world.textIllness], 0)).toString();
            // Animation row is chosen by player id: id 1 uses eventTable[1][11].
            world.canvas.openDialog(msg, world.canvas.animations[world.eventTable[1][status[0] + 11 - 1]][status[3]], world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
            return;
        }
        if (statusIndex <= 2) {
            return;
        }
        else {
            // Show current state
            if (status[3] > 0 && status[4] > 1) {
                world.actionStep[0] = 5;
                world.actionStep[1] = -1;
                String msg = new StringBuffer().append(world.canvas.getLine(world.canvas.texts[world.textIllness], status[3])).append(status[4] - 1).append(world.canvas.getLine(world.canvas.texts[world.textIllness], 0)).toString();
                world.canvas.openDialog(msg, world.canvas.animations[world.eventTable[1][status[0] + 11 - 1]][status[3]], world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
            }
        }
    }

    /**
     * Out-of-range indices are ignored. A null player clears ownership.
     */
    public final void setOwner(int propIndex, Player2 player) {
        if (propIndex < 0 || propIndex >= world.cells.length) {
            return;
        }
        Player2 owner;
        if (world.cells[propIndex].data[3] > 0) {
            // Avoids a scan if there is no owner
            for (byte i = 0; i < world.players.size(); i++) {
                owner = (Player2)world.players.elementAt(i);
                if (owner.status[0] == world.cells[propIndex].data[3]) {
                    // Numbers to calculate rent
                    owner.roomCounts[world.cells[propIndex].data[2]]--;
                    break;
                }
            }
        }
        // Set ownership to new owner
        world.cells[propIndex].data[3] = player == null ? 0 : player.status[0];
        // Numbers to calculate rent
        if (player != null) {
            player.roomCounts[world.cells[propIndex].data[2]]++;
        }
    }

    /* Game logic (basics) */
    public final void handleKey(int key, boolean anim) {
        // With unlocked[8], keys -4 and -3 turn the second die on and off.
        if (unlocked[8]) {
            switch (key) {
                case -4: flags[1] = true; break;
                case -3: flags[1] = false; break;
            }
        }
        // When gameState[0] is 0, animated mode accepts -5 or '5' (53) and non-animated mode
        // accepts digits '1'..'9' (49..57). Otherwise any key rolls.
        if (world.gameState[0] > 0 || world.gameState[0] == 0 && (anim && (key == -5 || key == Canvas.KEY_NUM5) || !anim && key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9)) {
            world.moving = true;
            world.actionStep[0] = 2;
            // Random roll, or the number key that was pressed
            world.diceValues[0] = (byte)(world.nextRandom(6) + 1);
            if (world.gameState[0] == 0 && !anim) {
                // The digit pressed is the roll: '4' (52) gives 4.
                world.diceValues[0] = (byte)(key - Canvas.KEY_NUM0);
            }
            world.diceValues[1] = (byte)(flags[1] ? world.nextRandom(6) + 1 : 0);
            // Steps to walk are both dice together: 3 and 5 give 8.
            world.stepsLeft = (byte)(world.diceValues[0] + world.diceValues[1]);
            world.advanceAction(false);
        }
        world.canvas.refresh();
    }

    /**
     * The loan is credited now and recorded in resources[2] to be taken back after 60 ticks.
     */
    public final void takeLoan(int amount) {
        resources[2] = amount;
        resources[0] += amount;
        status[5] = 60;
    }

    /**
     * Takes back resources[2], which tickLoan has grown, so more is removed than was credited.
     * Shortfall comes from reserve: money 300 owing 500 leaves money 0 and reserve 200 lower.
     * Neither goes below 0.
     */
    public final void repayLoan() {
        world.canvas.openDialog(world.canvas.getLine(world.canvas.texts[world.textMessages], 55), world.canvas.animations[world.eventTable[1][status[0] + 11 - 1]][status[3]], world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
        resources[0] -= resources[2];
        resources[2] = 0;
        // Finished
        status[5] = 0;
        if (resources[0] < 0) {
            resources[1] += resources[0];
            // Reset
            resources[0] = 0;
            if (resources[1] < 0) {
                resources[1] = 0;
            }
        }
    }

    /**
     * status[5] counts down from 60; the payback runs on the tick after it reaches 0.
     */
    public final void tickLoan() {
        // Anything more to take?
        if (resources[2] > 0) {
            status[5]--;
            if (status[5] < 0) {
                repayLoan();
                return;
            }

            if (resources[2] > 0) {
                // Growth per tick is 1/1000 of the loan, at least 1: 2500 adds 2, 400 adds 1.
                int growth = resources[2] / 1000;
                // 0.10 % of the loan (minimum 1)
                growth = world.clamp(growth, 1, resources[2]);
                resources[2] += growth;
            }
        }
    }

    /**
     * A shortfall in money is taken from reserve; both floor at 0. Money 100, reserve 50, spending
     * 200 leaves both at 0.
     */
    private void spend(int amount) {
        resources[0] -= amount;
        if (resources[0] < 0) {
            resources[1] += resources[0];
            resources[0] = 0;
            if (resources[1] < 0) {
                resources[1] = 0;
            }
        }
    }

    /**
     * place indexes resources. Money is spent even when id is 0 or matches no player.
     */
    public final void transfer(int id, int place, int amount) {
        spend(amount);

        if (id > 0) {
            Player2 player;
            for (byte i = 0; i < world.players.size(); i++) {
                player = (Player2)world.players.elementAt(i);
                if (player.status[0] == id) {
                    player.resources[place] += amount;
                    return;
                }
            }
        }
    }

    public final void transferTo(Player2 player, int place, int amount) {
        spend(amount);

        if (player != null) {
            player.resources[place] += amount;
        }
    }

    /**
     * Nothing happens for an item type not held. Category data[3] comes from Item.setType.
     */
    public final void sellItem(int id, int price, int count) {
        if (count <= 0) {
            return;
        }
        byte index;
        Item item;
        if ((index = indexOfItem(id)) >= 0 && index < items.size()) {
            item = (Item)items.elementAt(index);
            switch (item.data[3]) {
                case 1:
                    world.canvas.openDialog(world.canvas.getLine(world.canvas.texts[world.textMessages], 52), null, world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
                    // Category 1 always lowers bp. Selling a full stack costs itemLimits[1];
                    // otherwise (count / 10 + 1) * (itemLimits[1] / 4). With a limit of 40, selling
                    // 15 costs 2 * 10 = 20.
                    adjustNeed(2, -(count == world.itemLimits[1] ? world.itemLimits[1] : (count / 10 + 1) * (world.itemLimits[1] / 4)));
                    break;
                case 2:
                    // Category 2 compares with the average buy price: below raises bp by count / 10,
                    // above lowers it as for category 1, equal leaves it.
                    if (price < item.averagePrice) {
                        world.canvas.openDialog(world.canvas.getLine(world.canvas.texts[world.textMessages], 53), null, world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
                        adjustNeed(2, count / 10);
                        break;
                    }
                    if (price > item.averagePrice) {
                        world.canvas.openDialog(world.canvas.getLine(world.canvas.texts[world.textMessages], 54), null, world.gameState[0] == 0 ? 0 : world.aiDialogDuration);
                        adjustNeed(2, -(count == world.itemLimits[1] ? world.itemLimits[1] : (count / 10 + 1) * (world.itemLimits[1] / 4)));
                        break;
                    }
            }
            status[2] = (byte)world.clamp(status[2], 0, 100);
            item.data[2] -= count;
            // Keep stats
            Player2 firstPlayer = (Player2)world.players.elementAt(0);
            // Only player index 0 records the highest sell price per type, 0 meaning none yet.
            if (status[0] == firstPlayer.status[0]) {
                if (world.priceRecords[id][1] == 0 ||
                    world.priceRecords[id][1] < price) {
                        world.priceRecords[id][1] = price;
                }
            }
            resources[0] += price * count;
            if (item.data[2] <= 0) {
                items.removeElementAt(index);
                // world.sellOffers must be set here, unlike in addItem.
                world.sellOffers.removeElementAt(index);
            }
        }
    }

    /**
     * Refund goes to reserve. An emptied stock also clears its average price, so the next buyStock
     * starts a fresh average.
     */
    public final void sellStock(int stockIndex, int price, int count) {
        if (count <= 0) {
            return;
        }
        resources[1] += price * count;
        stock[stockIndex][1] -= count;
        if (stock[stockIndex][1] <= 0) {
            stock[stockIndex][1] = 0;
            stock[stockIndex][0] = 0;
        }
        world.stockMarket[stockIndex][2] += count;
    }
    
    final void draw(Graphics g, short[] offsets) {
        // A negative frame set means the player is hidden.
        if (animState[3] < 0) {
            return;
        }
        int x = position[0] + world.mapInfo[6];
        int y = position[1] + world.mapInfo[7];
        // Draw the player frame
        world.canvas.drawSpriteGroup(g, frames[animState[3]], x, y, Math.min(animState[2], frames[animState[3]].length - 1), -1, offsets);
    }

    /**
     * The pending loan is subtracted because repayLoan takes it back.
     */
    public final int totalWealth() {
        // Money + reserve - pending loan + stock value + property value + item value
        return resources[0] + resources[1] - resources[2] + stockValue() + buildingValue() + itemValue();
    }

    /**
     * Valued at the base price per type from world.itemPrices, not at the price paid.
     */
    public final int itemValue() {
        int total = 0;
        byte i, itemMax;
        Item item;
        if ((itemMax = (byte)items.size()) > 0) {
            for (i = 0; i < itemMax; i++) {
                item = (Item)items.elementAt(i);
                // Base price of each type * count in inventory
                total += world.itemPrices[item.data[0]] * item.data[2];
            }
        }
        return total;
    }

    public final int buildingValue() {
        int total = 0;
        short limit, i;
        if ((limit = (short)world.cells.length) > 0) {
            for (i = 0; i < limit; i++) {
                if (world.cells[i].data[3] == status[0]) {
                    // Base value + added room value
                    total += (world.regionPrices[world.cells[i].data[0]] + world.cells[i].value);
                }
            }
        }
        return total;
    }

    /**
     * Iterates stockMarket rows, so stock needs at least as many rows. Uses the current price in
     * stockMarket[i][1], not the average paid.
     */
    public final int stockValue() {
        int total = 0;
        // Add the value of all current stock
        for (byte i = 0; i < world.stockMarket.length; i++) {
            if (stock[i][0] > 0 && stock[i][1] > 0) {
                // Stock size * current price
                total += world.stockMarket[i][1] * stock[i][1];
            }
        }
        return total;
    }

    /**
     * hp starts at 100 and bp at 50. stock rows equal the lines of the textStockNames text. unlocked
     * has one entry per line of the textSkillNames text, copied from salesData, which must be at least
     * that long.
     */
    public final void reset(int money, int debt, boolean[] salesData) {
        resources[0] = money;
        resources[1] = debt;
        resources[2] = 0;
        resources[3] = 0;
        resources[4] = 0;
        resources[5] = 0;
        resources[6] = 0;
        status[1] = 100;
        status[2] = 50;
        status[3] = 0;
        status[4] = 0;
        status[5] = 0;
        items.removeAllElements();
        stock = new short[world.canvas.splitLines(world.canvas.texts[world.textStockNames]).length][2];
        for (byte i = 0; i < stock.length; i++) {
            for (byte j = 0; j < stock[i].length; j++) {
                stock[i][j] = 0;
            }
        }
        for (byte i = 0; i < roomCounts.length; i++) {
            roomCounts[i] = 0;
        }
        unlocked = new boolean[world.canvas.splitLines(world.canvas.texts[world.textSkillNames]).length];
        for (byte i = 0; i < unlocked.length; i++) {
            unlocked[i] = salesData[i];
        }
        flags[0] = true;
        flags[1] = false;
    }

    public final boolean isBankrupt() {
        if (resources[0] <= 0 && resources[1] <= 0) {
            return true;
        }
        return false;
    }

    /* Loading & Saving */

    final void load(DataInputStream in) throws Exception {
        // Reads in exactly the order save writes. stock and unlocked keep their current lengths,
        // so reset must have run with the same texts first.
        position = (short[])world.canvas.readArray(in, 0, 2);
        in.read(animState);
        in.read(status);
        resources = (int[])world.canvas.readArray(in, 0, 1);
        for (byte i = 0; i < stock.length; i++) {
            stock[i] = (short[])world.canvas.readArray(in, 0, 2);
        }
        // Item count is one byte. sellOffers is not rebuilt here.
        byte itemCount = in.readByte();
        items.removeAllElements();
        if (itemCount > 0) {
            Item item;
            for (byte i = 0; i < itemCount; i++) {
                item = new Item(world);
                item.load(in);
                items.addElement(item);
            }
        }
        for (byte i = 0; i < unlocked.length; i++) {
            unlocked[i] = in.readBoolean();
        }
        for (byte i = 0; i < flags.length; i++) {
            flags[i] = in.readBoolean();
        }
        roomCounts = (short[])world.canvas.readArray(in, 0, 2);
    }

    /**
     * Returns true only on the call that finishes a walk step.
     */
    final boolean advanceAnimation(int key) {
        boolean stepFinished = false;
        if (animState[3] >= 0 && animState[3] < frames.length) {
            int frameCount;
            switch (animState[5]) {
                // Idle
                case 0:
                    // An ill player (status[3] != 0) does not start walking.
                    if (status[3] == 0 && world.moving && world.stepsLeft > 0) {
                        // Pick the direction for the next step and start walking
                        animState[4] = world.chooseDirection(animState[4], animState[0], animState[1]);
                        setAnimation(animState[4], 1);
                        break;
                    }
                    frameCount = frames[animState[3]].length;
                    if (animState[2] + 1 < frameCount) {
                        animState[2]++;
                    } else {
                        animState[2] = 0;
                    }
                    handleKey(key, true);
                    break;
                // Walk
                case 1:
                    // Step size is bits 10-15 of animTime, 0..63: 3072 gives 3.
                    int stepSize = ((animTime >> 10) & 63);
                    short[] point = null;
                    // Move (and resync)
                    point = world.stepToScreen(position[0], position[1], stepSize, animState[4]);
                    position[0] = point[0];
                    position[1] = point[1];
                    frameCount = frames[animState[3]].length;
                    // Continue walking?
                    if (animState[2] + 1 < frameCount) {
                        animState[2]++;
                        world.setCursor(position[0], position[1], false, false);
                    } else {
                        // Finished
                        animState[2] = 0;
                        stepFinished = true;
                    }
                    if (stepFinished) {
                        // Snap to the reached cell
                        point = world.projectPoint(position[0], position[1], null, true);
                        animState[0] = (byte)point[0];
                        animState[1] = (byte)point[1];
                        // Resync
                        world.mapToScreen(animState[0], animState[1], position);
                        world.setCursor(animState[0], animState[1], true, false);
                        // continue moving?
                        if (--world.stepsLeft <= 0) {
                            // No, end walking by switching to idle
                            world.actionStep[0] = 5;
                            world.actionStep[1] = -1;
                            world.moving = false;
                            setAnimation(animState[4], 0);
                            break;
                        }
                        // Target type 8 interrupts the walk
                        byte[] info;
                        if ((info = world.findAdjacent(this))[0] == 8) {
                            world.actionStep[0] = 4;
                            world.actionStep[1] = -1;
                        }

                        // Pick the direction for the next step
                        animState[4] = world.chooseDirection(animState[4], animState[0], animState[1]);
                        setAnimation(animState[4], 1);
                    }
                    break;
            }
        }
        return stepFinished;
    }

    /**
     * Field order must match load. The item count is written as a byte, so at most 127 items can
     * be saved.
     */
    final void save(DataOutputStream out) throws Exception {
        world.canvas.writeArray(out, position, 2);
        out.write(animState);
        out.write(status);
        world.canvas.writeArray(out, resources, 1);
        for (byte i = 0; i < stock.length; i++) {
            world.canvas.writeArray(out, stock[i], 2);
        }
        byte length = (byte)items.size();
        out.writeByte(length);
        if (length > 0) {
            Item item;
            for (byte i = 0; i < length; i++) {
                item = (Item)items.elementAt(i);
                item.save(out);
            }
        }
        for (byte i = 0; i < unlocked.length; i++) {
            out.writeBoolean(unlocked[i]);
        }
        for (byte i = 0; i < flags.length; i++) {
            out.writeBoolean(flags[i]);
        }
        world.canvas.writeArray(out, roomCounts, 2);
    }

    // Animations
    final void setAnimation(int dir, int groupID) {
        // Pick a random direction
        dir = dir > 3 ? world.nextRandom(4) : dir;
        // Direction above 3 was replaced by a random 0..3.
        animState[4] = (byte)dir;
        animState[5] = (byte)groupID;
        if (frames == null) {
            // Deactivate animation
            animState[3] = -1;
            return;
        }
        // Frame set = direction + mode * 4
        animState[2] = 0;
        // Walking in direction 2 uses set 6, so walking needs 8 frame sets.
        animState[3] = (byte)(dir + animState[5] * 4);
    }

    /**
     * A null framesAll keeps the previous frames and speed. The player stays hidden until
     * setAnimation is called.
     */
    final void placeAt(int x, int y, int[][] framesAll, int animSpeed) {
        // Set to new cell
        animState[0] = (byte)x;
        animState[1] = (byte)y;
        // Sync with the board
        world.mapToScreen(animState[0], animState[1], position);
        // deactivate animation first
        animState[3] = -1;
        if (framesAll != null) {
            animTime = animSpeed;
            frames = framesAll;
        }
        position[2] = 0;
    }

    /**
     * Returns the last matching index, or -1 if none.
     */
    public final byte indexOfItem(int itemID) {
        byte itemMax;
        byte index = -1;
        if ((itemMax = (byte)items.size()) > 0) {
            for (byte i = 0; i < itemMax; i++) {
                if (itemID == ((Item)items.elementAt(i)).data[0]) {
                    index = i;
                }
            }
        }
        return index;
    }
}
