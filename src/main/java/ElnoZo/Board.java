package ElnoZo;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Central game state: calendar, stage flow, market prices and the computer players' daily trading.
 */
public final class Board {
    private byte state6;
    private byte state8;
    private byte state1;
    private byte state3;
    private byte state5;
    private byte state4;
    private byte state0;
    private byte state11;
    private byte state12;
    private byte state2;
    private byte state9;
    private byte state14;
    private byte state7;
    private byte state13;
    private byte state10;
    // [0] current player, [2] stage, [3] days the stock market stays closed
    public byte[] gameInfo;
    // indices into the canvas' text table
    public byte textTable115;
    public byte textTable114;
    public byte textTable31;
    public byte textTable41;
    public byte textTable118;
    public byte textTable48;
    public byte textItemColumns;
    public byte textItemNames;
    public byte textTable18;
    public byte textTable121;
    public byte textMessages;
    public byte textTips;
    public byte textTable44;
    public byte textTable108;
    public byte textStageMessages;
    public byte textTable9;
    public byte textTable10;
    public byte textTable111;
    public byte textPlayerNames;
    public byte textTable12;
    public byte textTable11;
    public byte textItemUnits;
    public byte textTable28;
    public byte textTable27;
    public byte textTable113;
    public byte textStockNames;
    public byte textTable20;
    public byte textTable46;
    public byte textTable15;
    public byte textTable16;
    public byte textTable23;
    public byte textTable21;
    public byte textTable22;
    public byte textTable24;
    public byte textTable110;
    public byte textTable13;
    public byte textTable14;
    public byte textTable26;
    public byte textTable25;
    public byte textTable116;
    public byte textTable123;
    private static byte zeroValue;
    private static byte oneValue;
    private byte[] textPadding;
    public boolean activeFlag;
    public boolean pendingFlag;
    private boolean busy;
    private boolean changed;
    private boolean waiting;
    private boolean dialogShown;
    private boolean redraw;
    private boolean refresh;
    private boolean[] characterTaken;
    public boolean menuShown;
    private boolean menuActive;
    private boolean toggled;
    public byte displayMode = 0;
    public boolean[] selectedFlags;
    private boolean menuLocked;
    // [0] stage cleared, [1] game over
    private boolean[] stageFlags;
    private byte panelHeight;
    private short[] scrollOffset;
    private int dayCounter;
    public byte currentChoice;
    private byte[][] stockTrends;
    private byte[] cursor;
    // year, month, day
    public short[] date;
    protected short[] dateBackup;
    public byte directionCount;
    protected ShopCanvas midlet;
    private byte headerHeight;
    public byte[] phase;
    protected byte[] iconSize;
    public Vector messageLines;
    private Image cachedImage;
    private byte menuIndex;
    private int[] menuValues;
    private short[] endDate;
    private int[] priceTable;
    private short[] basePrices;
    private short[] levelTable;
    private short[] costTable;
    public Property[] properties;
    public int scrollPosition;
    private byte stageCount;
    private byte[] optionBytes;
    private byte[] dialogBytes;
    protected byte[] mapShifts;
    protected short[] tileIndices;
    private byte[] speedSteps;
    private byte speedLevel;
    public byte[] riskLevels;
    private int[] counters;
    /**
     * Four unit steps indexed by direction 0 to 3. directionCount must stay equal to the number of
     * rows here, because random directions are drawn with that count.
     */
    static byte[][] directions = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    private byte lineHeight;
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;
    protected int[] totals;
    protected int[][] mapObjects;
    protected int[][] mapCells;
    protected int[] mapMasks;
    protected byte[][] paletteIndices;
    private int[] pointer;
    public byte[] tradeLimits;
    public int[] selectedCell;
    private int focusIndex;
    public byte itemsPerArea;
    private short[] clipRect;
    // [10] map width, [11] map height
    protected short[] mapInfo;
    private int animationTick;
    protected Vector participants;
    public byte[] turnState;
    private byte[] margins;
    private byte characterCount;
    // event type, event target, days left
    private byte[] activeEvent;
    public int[] rates;
    private int[] layoutValues;
    public int[][] rateHistory;
    public Vector sellPrices;
    private short dayLimit;
    // per stock: previous price, price, shares available
    public int[][] stocks;
    public short[] limitTable;
    public short[] rateTable;
    private Random random;
    private int randomValue;
    private byte pricePrecision;
    private Player[] sounds;
    private String[] statusTexts;
    private String[][] dialogTable;
    protected String[][] textTables;
    private String[][] menuTable;
    private String currentText;
    private String dialogTitle;
    private String recordStoreName = "shr";
    private String[] dialogLines;
    private String[] menuLines;
    private byte[][] groups;
    public byte messageDelay;

    static {
        zeroValue = 0;
        oneValue = 1;
    }

    public Board(ShopCanvas canvas) {
        iconSize = new byte[]{24, 24};
        refresh = true;
        totals = new int[3];
        random = new Random();
        waiting = false;
        textPlayerNames = 8;
        textTable9 = 9;
        textTable10 = 10;
        textTable11 = 11;
        textTable12 = 12;
        textTable13 = 13;
        textTable14 = 14;
        textTable15 = 15;
        textTable16 = 16;
        textItemNames = 17;
        textTable18 = 18;
        textStockNames = 19;
        textTable20 = 20;
        textTable21 = 21;
        textTable22 = 22;
        textTable23 = 23;
        textTable24 = 24;
        textTable25 = 25;
        textTable26 = 26;
        textTable27 = 27;
        textTable28 = 28;
        textTips = 29;
        textTable31 = 31;
        textTable41 = 41;
        textTable44 = 44;
        textTable46 = 46;
        textTable48 = 48;
        textTable108 = 108;
        textTable110 = 110;
        textTable111 = 111;
        textItemColumns = 112;
        textTable113 = 113;
        textTable114 = 114;
        textTable115 = 115;
        textTable116 = 116;
        textStageMessages = 117;
        textTable118 = 118;
        textTable121 = 121;
        textMessages = 122;
        textTable123 = 123;
        textItemUnits = 124;
        state0 = 0;
        state1 = 1;
        state2 = 2;
        state3 = 3;
        state4 = 4;
        state5 = 5;
        state6 = 6;
        state7 = 7;
        state8 = 8;
        state9 = 9;
        state10 = 10;
        state11 = 11;
        state12 = 12;
        state13 = 13;
        state14 = 14;
        selectedCell = new int[]{-1, -1};
        groups = new byte[][]{{1}, {2, 3}, {4}, {5}, {6}};
        stageCount = 3;
        // Must be set before characterTaken is allocated below, which takes its length from this
        // count.
        characterCount = 6;
        phase = new byte[]{0, 0};
        directionCount = 4;
        itemsPerArea = 5;
        tradeLimits = new byte[]{5, 20};
        activeEvent = new byte[]{0, 0, 0};
        costTable = null;
        rateTable = null;
        levelTable = null;
        limitTable = null;
        priceTable = null;
        rates = null;
        rateHistory = null;
        basePrices = null;
        stocks = null;
        stockTrends = null;
        gameInfo = new byte[]{0, 0, 0, 0};
        endDate = new short[]{2006, 1, 1};
        date = new short[]{2005, 4, 11};
        dayLimit = 400;
        properties = null;
        menuLines = null;
        dialogTitle = null;
        statusTexts = new String[]{"", ""};
        counters = new int[]{0, 0};
        selectedFlags = null;
        optionBytes = null;
        menuTable = null;
        dialogTable = null;
        dialogLines = null;
        dialogBytes = null;
        focusIndex = 0;
        pointer = new int[]{0, 0};
        textPadding = new byte[]{8, 4};
        riskLevels = new byte[]{0, 0};
        turnState = new byte[]{0, 0};
        scrollPosition = 0;
        layoutValues = null;
        sellPrices = null;
        pricePrecision = 1;
        speedSteps = new byte[]{2, 7, 12};
        speedLevel = 6;
        headerHeight = 30;
        margins = new byte[]{8, 7};
        stageFlags = new boolean[]{false, false};
        // One flag per character. Character ids passed on to players are this index plus one.
        characterTaken = new boolean[characterCount];
        menuValues = null;
        menuIndex = 0;
        messageDelay = 5;
        messageLines = new Vector();
        sounds = null;
        busy = false;
        scrollOffset = new short[]{0, 0};
        dialogShown = false;
        menuLocked = false;
        cachedImage = null;
        activeFlag = true;
        cursor = new byte[]{0, 0};
        midlet = canvas;
        mapInfo = new short[12];
        paletteIndices = new byte[2][];
        clipRect = new short[4];
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = ShopCanvas.screenWidth;
        clipRect[3] = ShopCanvas.screenHeight;
        participants = new Vector();
        lineHeight = (byte) (midlet.font.getHeight() + textPadding[1]);
        // The cast to byte keeps only the low 8 bits. For example, with lineHeight 16 this gives
        // 30 + 7 * 4 + 16 * 5 / 4 = 78.
        panelHeight = (byte) (headerHeight + margins[1] * 4 + lineHeight * 5 / 4);
        midlet.readTextBlock(5, messageLines, true);
        String[] tips = midlet.split(midlet.texts[textTips]);
        setTip(tips[randomInt(tips.length - 1)]);
        // The tip above and setup()/prepare() draw from the unseeded Random. Only draws made after
        // the reseed below use the current time.
        setup();
        prepare();
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Integer power by repeated multiplication. An exponent of zero or less yields 1, and large
     * results overflow silently.
     */
    private int power(int base, int exponent) {
        int result = 1;
        for (int n = 0; n < exponent; n++) {
            result *= base;
        }
        return result;
    }

    /**
     * Integer weighted mean that truncates toward zero. For example, (100, 3) and (200, 1) give
     * 700 / 4 = 175. A weight sum of zero or less returns 0 instead of dividing.
     */
    public final int weightedAverage(int value1, int weight1, int value2, int weight2) {
        int weightSum;
        if ((weightSum = weight1 + weight2) <= 0) {
            return 0;
        }
        return (value1 * weight1 + value2 * weight2) / weightSum;
    }

    // total value of the properties held by the given owner
    private int ownerAssets(byte owner) {
        int total = 0;
        for (byte n = 0; n < properties.length; n++) {
            if (properties[n].info[0] == owner) {
                total += propertyValue(n);
            }
        }
        return total;
    }

    // a tenth of the value of all properties of the same owner and group
    private int groupValue(byte index) {
        int total = 0;
        for (byte n = 0; n < properties.length; n++) {
            if (properties[n].info[0] == properties[index].info[0] && properties[n].info[3] == properties[index].info[3]) {
                total += propertyValue(n);
            }
        }
        // Integer division truncates, so a group total of 1234 gives 123.
        return clamp(total / 10, 1, total);
    }

    /**
     * The result is scaled by 10^decimals. Old 200, new 230, decimals 1 gives 30 * 100 * 10 / 200
     * = 150, read as 15.0 percent. A zero old value returns 0. (newValue - oldValue) * 100 *
     * 10^decimals must fit in an int.
     */
    private int percentChange(int oldValue, int newValue, int decimals) {
        if (oldValue == 0) {
            return 0;
        }
        return (newValue - oldValue) * 100 * power(10, decimals) / oldValue;
    }

    public final void nextDisplayMode() {
        // Cycles through modes 0, 1, 2 and back to 0.
        displayMode++;
        if (displayMode >= 3) {
            displayMode = 0;
        }
        refreshView();
    }

    private void endEvent() {
        // Event type 1 targets an item, 2 a stock and 3 a property. Each gets factor 100 applied
        // when the event ends.
        switch (activeEvent[0]) {
            case 1:
                adjustItemPrice(activeEvent[1], 100, 0);
                break;
            case 2:
                adjustStockPrice(activeEvent[1], 100, 0);
                break;
            case 3:
                adjustPropertyPrice(activeEvent[1], 100, 0);
                break;
            default:
                break;
        }
        // A zero type in activeEvent[0] means no event. nextDay relies on this to stop counting
        // down.
        for (byte n = 0; n < activeEvent.length; n++) {
            activeEvent[n] = 0;
        }
        String[] tips = midlet.split(midlet.texts[textTips]);
        setTip(tips[randomInt(tips.length - 1)]);
    }

    private void nextStage() {
        gameInfo[2]++;
        // Past the last stage the game switches to phase 4 and leaves participants and the map
        // untouched.
        if (gameInfo[2] >= stageCount) {
            phase[0] = 4;
            return;
        }
        int size;
        if ((size = participants.size()) > 1) {
            // Only participant 0 survives into the next stage. Removing from the end keeps the
            // remaining indices valid.
            for (byte n = (byte) (size - 1); n > 0; n--) {
                participants.removeElementAt(n);
            }
        }
        byte[][] startPositions = {{19, 9}, {10, 6}, {7, 1}, {16, 9}, {0, 19}};
        byte start = 0;
        if (gameInfo[2] == 2) {
            start = 2;
        }
        // Stage s adds s + 1 opponents. Stage 1 uses start positions 0 and 1, and stage 2 uses
        // positions 2 to 4.
        for (byte n = 0; n < gameInfo[2] + 1; n++) {
            int character;
            // Redraws until an untaken character comes up. If every entry of characterTaken is
            // set, this loop never ends.
            for (character = randomInt((int) characterCount); characterTaken[character]; character = randomInt((int) characterCount)) {}
            addPlayer(character + 1, startPositions[start][0], startPositions[start][1], randomInt((int) directionCount));
            start++;
        }
        // Stage 1 resets columns 13 to the right edge, rows 0 to 7. Later stages reset columns 9
        // to the right edge across every row.
        byte[] area = {13, 7};
        if (gameInfo[2] > 1) {
            area[0] = 9;
            area[1] = (byte) (mapInfo[11] - 1);
        }
        for (byte y = 0; y <= area[1]; y++) {
            for (byte x = (byte) (mapInfo[10] - 1); x >= area[0]; x--) {
                int cell;
                // Only cells whose extracted field is 1 to 5 are reset. The byte loop counters
                // require the map to stay within byte range.
                if ((cell = mapCells[y][x] >> mapShifts[3] & mapMasks[2]) > 0 && cell <= 5) {
                    setCell(x, y, 2, 0);
                }
            }
        }
        // Starts at 1 because participant 0 keeps its state from the previous stage.
        for (byte n = 1; n < participants.size(); n++) {
            initPlayer(n);
        }
        Participant player = (Participant) participants.elementAt(0);
        stageFlags[0] = false;
        stageFlags[1] = false;
        focusOn(player.position[0], player.position[1], true, false);
        phase[0] = 3;
        midlet.resetInput();
        midlet.showMessage(new StringBuffer().append(midlet.pick(midlet.texts[textStageMessages], stageCount * 2 + 2)).append(gameInfo[2] + 1)
                .append(midlet.pick(midlet.texts[textStageMessages], stageCount * 2 + 3))
                .append(midlet.pick(midlet.texts[textStageMessages], stageCount))
                .append(midlet.pick(midlet.texts[textStageMessages], gameInfo[2])).toString(),
                midlet.colors[paletteIndices[1][player.info[0] - 1 + 11]][0], 0);
    }

    private void closeDialog() {
        midlet.hideMenu();
        menuShown = false;
        dialogShown = false;
        menuLocked = false;
        menuActive = false;
        dialogTitle = null;
        menuIndex = 0;
        setStatus("", "");
        dialogBytes = null;
        menuValues = null;
        menuTable = null;
        dialogTable = null;
        menuLines = null;
        dialogLines = null;
        scrollOffset[0] = 0;
        scrollOffset[1] = 0;
        midlet.resetInput();
    }

    // 0 = Sunday ... 6 = Saturday
    private byte dayOfWeek(int year, int month, int day) {
        // Reduces years from 2000 up to 3999 to an offset from 2000, which the month table below
        // is built for. For example, 2005 becomes 5.
        for (; year >= 2000; year -= 2000) {}
        byte[] monthOffsets = {6, 2, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4};
        // In a leap year, January and February subtract one. For example, 2005-04-11 gives (5 + 1
        // - 0 + 5 + 11) % 7 = 1, which is Monday.
        return (byte) ((year + year / 4 - (month < 3 && year % 4 == 0 ? 1 : 0) + monthOffsets[month - 1] + day) % 7);
    }

    private void nextDay() {
        // The closed-market counter counts down once per day and stops at zero.
        if (gameInfo[3] > 0) {
            gameInfo[3]--;
        }
        date[2]++;
        dayCounter++;
        if (date[2] > daysInMonth(date[0], date[1])) {
            date[2] = 1;
            date[1]++;
            if (date[1] > 12) {
                date[1] = 1;
                date[0]++;
            }
        }
        // The count is decremented before the check, so an event with 3 days left ends on the
        // fourth call, when the count reaches -1.
        if (activeEvent[0] > 0) {
            activeEvent[2]--;
        }
        if (activeEvent[2] < 0) {
            endEvent();
        }
        byte weekday;
        // Stock prices move only on weekdays (1 to 5).
        if ((weekday = dayOfWeek(date[0], date[1], date[2])) != 0 && weekday != 6) {
            updateStocks(-1, 0);
        }
        updateMarket(false);
        updatePlayers();
        Participant player = (Participant) participants.elementAt(0);
        // Game over is checked before stage clear and returns early, so both screens never open on
        // the same day.
        if (stageFlags[1]) {
            openScreen(2);
            midlet.showMessage(midlet.pick(midlet.texts[textStageMessages], stageCount * 2 + 1), midlet.colors[paletteIndices[1][player.info[0] + 11 - 1]][0], 0);
            refresh = true;
            return;
        }
        if (stageFlags[0]) {
            openScreen(3);
            midlet.showMessage(midlet.pick(midlet.texts[textStageMessages], stageCount + gameInfo[2] + 1), midlet.colors[paletteIndices[1][player.info[0] + 11 - 1]][0], 0);
            phase[0] = 2;
        }
    }

    private void playCurrentTurn() {
        playTurn(gameInfo[0]);
    }

    private void aiManageMoney(byte index) {
        Participant player = (Participant) participants.elementAt(index);
        int asset;
        // A forced sale needs a risk level above 4, randomInt(5) returning 0, money[2] and info[5]
        // both at or below zero, and pickAsset returning a positive asset.
        if (riskLevels[0] > 4 && randomInt(5) == 0 && player.money[2] <= 0 && player.info[5] <= 0 && (asset = player.pickAsset()) > 0) {
            player.sellAsset(asset);
        }
        // split cash and deposit evenly
        int total = player.money[0] + player.money[1];
        player.money[0] = total / 2;
        // Any odd unit goes to money[1]. For example, a total of 1001 splits into 500 and 501.
        player.money[1] = total - player.money[0];
        finishAiTurn(riskLevels[0] <= 4);
    }

    private boolean aiBuyItems(byte index) {
        boolean bought = false;
        Participant player;
        // Players with info[3] above 1 never buy items.
        if ((player = (Participant) participants.elementAt(index)).info[3] > 1) {
            return false;
        }
        byte[] chances;
        // Chances are indexed by character id 1 to 6. Dividing by 25 gives 2, 4, 1, 2, 0 and 0
        // attempts, so characters 5 and 6 never trade.
        if ((chances = new byte[]{50, 100, 25, 50, 0, 0})[player.info[0] - 1] == 0) {
            return false;
        }
        byte[] location;
        // Only area codes 1 to 6 trade items. Area a sells item ids itemsPerArea * (a - 1) to
        // itemsPerArea * a - 1. For example, area 2 sells items 5 to 9.
        if ((location = currentLocation(player))[0] >= 1 && location[0] <= 6) {
            byte first = (byte) (itemsPerArea * (location[0] - 1));
            int last = (byte) (itemsPerArea * location[0] - 1);
            byte owner;
            // When the property at this location belongs to someone else, the last item of the
            // area is not offered. For example, area 2 then offers only items 5 to 8.
            if ((owner = properties[location[3]].info[3]) != player.info[0]) {
                last--;
            }
            byte[] itemIds = new byte[last - first + 1];
            String[][] table = new String[2][];
            table[0] = midlet.split(midlet.texts[textItemColumns]);
            table[1] = new String[itemIds.length];
            // Columns 0 to 2 hold the offered price, the price paid and the count held. The item
            // column text must therefore split into at least three entries.
            int[][] offers = new int[table[1].length][table[0].length];
            int[] prices = new int[itemIds.length];
            for (byte n = 0; n < prices.length; n++) {
                prices[n] = -1;
            }
            for (byte n = 0; n < table[1].length; n++) {
                itemIds[n] = (byte) (n + first);
                if (prices[n] < 0) {
                    prices[n] = buyPrice(itemIds[n], 80, 120, player.info[0], owner);
                }
                offers[n][0] = prices[n];
                byte held;
                if ((held = player.findItem(itemIds[n])) >= 0) {
                    Goods goods = (Goods) player.items.elementAt(held);
                    offers[n][1] = goods.price;
                    offers[n][2] = goods.info[2];
                } else {
                    offers[n][1] = 0;
                    offers[n][2] = 0;
                }
            }
            String name = midlet.pick(midlet.texts[textPlayerNames], player.info[0]);
            for (byte n = 0; n < chances[player.info[0] - 1] / 25; n++) {
                int choice = randomInt(table[1].length);
                int affordable;
                int count;
                // The player buys only an item not yet held, or one now cheaper than its paid
                // price. The amount is capped at tradeLimits[1] + 1, and a random count of zero
                // means no purchase.
                if ((offers[choice][1] <= 0 || offers[choice][0] < offers[choice][1])
                        && (affordable = clamp(player.money[0] / prices[choice], 0, tradeLimits[1] + 1)) > 0
                        && (count = randomInt(affordable)) > 0) {
                    bought = true;
                    player.buyItem(itemIds[choice], prices[choice], count);
                    String itemName = midlet.pick(midlet.texts[textItemNames], itemIds[choice]);
                    String unit = midlet.pick(midlet.texts[textItemUnits], itemIds[choice]);
                    String[] args = {name, String.valueOf(count), unit, itemName};
                    midlet.showMessage(midlet.format(midlet.pick(midlet.texts[textMessages], 33), args), midlet.colors[paletteIndices[1][player.info[0] - 1 + 11]][0], messageDelay);
                }
            }
            return bought;
        }
        return false;
    }

    private boolean aiSellItems(byte index) {
        boolean sold = false;
        Participant player;
        if ((player = (Participant) participants.elementAt(index)).info[3] > 1) {
            return false;
        }
        byte[] chances;
        if ((chances = new byte[]{50, 100, 25, 50, 0, 0})[player.info[0] - 1] == 0) {
            return false;
        }
        int size;
        if ((size = player.items.size()) <= 0) {
            return false;
        }
        byte[] location;
        if ((location = currentLocation(player))[0] >= 1 && location[0] <= 6) {
            byte[] itemIds = new byte[size];
            sellPrices = null;
            // Entries are strings parsed back with Integer.parseInt. "-1" marks an entry whose
            // price has not been filled in yet.
            sellPrices = new Vector(itemIds.length);
            for (byte n = 0; n < itemIds.length; n++) {
                sellPrices.addElement("-1");
            }
            for (byte n = 0; n < size; n++) {
                Goods goods = (Goods) player.items.elementAt(n);
                itemIds[n] = goods.info[0];
                if (Integer.parseInt((String) sellPrices.elementAt(n)) < 0) {
                    String offer = String.valueOf(sellPrice(itemIds[n], 80, 120, goods.info[1], location[0]));
                    sellPrices.removeElementAt(n);
                    sellPrices.insertElementAt(offer, n);
                }
                sellPrices.elementAt(n).toString();
            }
            String name = midlet.pick(midlet.texts[textPlayerNames], player.info[0]);
            for (byte n = 0; n < chances[player.info[0] - 1] / 25; n++) {
                int choice;
                // items may have been sold earlier in this loop
                if ((choice = randomInt(size)) < player.items.size()) {
                    Goods goods = (Goods) player.items.elementAt(choice);
                    int price = Integer.parseInt((String) sellPrices.elementAt(choice));
                    // Kind 0 sells only above its paid price. Kind 1 sells when info[2] is above
                    // 50, and kind 2 when it is below 50. The whole held count is always sold.
                    if (goods.info[3] == 0 && price > goods.price || goods.info[3] == 1 && player.info[2] > 50 || goods.info[3] == 2 && player.info[2] < 50) {
                        sold = true;
                        byte count = goods.info[2];
                        player.sellItem(goods.info[0], price, count);
                        String itemName = midlet.pick(midlet.texts[textItemNames], itemIds[choice]);
                        String unit = midlet.pick(midlet.texts[textItemUnits], itemIds[choice]);
                        String[] args = {name, String.valueOf(count), unit, itemName};
                        midlet.showMessage(midlet.format(midlet.pick(midlet.texts[textMessages], 34), args), midlet.colors[paletteIndices[1][player.info[0] - 1 + 11]][0], messageDelay);
                    }
                }
            }
            // sellPrices is public and is reset to null after every call.
            sellPrices.removeAllElements();
            sellPrices = null;
            return sold;
        }
        return false;
    }

    private boolean aiTradeStocks(byte index) {
        boolean traded = false;
        // Nothing trades while the market is closed or on a weekend.
        if (gameInfo[3] > 0) {
            return false;
        }
        byte weekday;
        if ((weekday = dayOfWeek(date[0], date[1], date[2])) != 0 && weekday != 6) {
            byte[] chances = {50, 100, 25, 50, 0, 0};
            Participant player = (Participant) participants.elementAt(index);
            String name = midlet.pick(midlet.texts[textPlayerNames], player.info[0]);
            if (chances[player.info[0] - 1] == 0) {
                return false;
            }
            // Cash plus deposit must exceed 10000 before any stock trade is attempted.
            if (player.money[0] + player.money[1] <= 10000) {
                return false;
            }
            for (byte n = 0; n < chances[player.info[0] - 1] / 25; n++) {
                int stock = randomInt(stocks.length);
                String stockName = midlet.pick(midlet.texts[textStockNames], stock);
                updateStockTrend(n, percentChange(stocks[n][0], stocks[n][1], pricePrecision), pricePrecision);
                if (player.stocks[stock][0] > 0 && player.stocks[stock][1] > 0) {
                    // Adds to a holding only while the current price is at most
                    // player.stocks[stock][0] and the trend value is below 2.
                    if (stocks[stock][2] > 0 && stocks[stock][1] <= player.stocks[stock][0]) {
                        if (stockTrends[stock][1] < 2) {
                            // A non-positive price is replaced by the base price before it is used
                            // as a divisor below.
                            if (stocks[stock][1] <= 0) {
                                stocks[stock][1] = basePrices[stock];
                            }
                            int affordable;
                            int count;
                            // Purchases are paid from money[1]. The count is limited by both what
                            // the player can afford and the shares still available.
                            if ((affordable = player.money[1] / stocks[stock][1]) > 0 && (count = randomInt(Math.min(affordable, stocks[stock][2]))) > 0) {
                                traded = true;
                                player.buyStock(stock, stocks[stock][1], count);
                                String[] args = {name, String.valueOf(count), stockName};
                                midlet.showMessage(midlet.format(midlet.pick(midlet.texts[textMessages], 25), args), midlet.colors[paletteIndices[1][player.info[0] - 1 + 11]][0], messageDelay);
                            }
                        }
                    } else if (stockTrends[stock][1] > -2 && percentChange(player.stocks[stock][0], stocks[stock][1], 0) >= randomInt(25) + 25 + 1) {
                        traded = true;
                        short count;
                        if ((count = player.stocks[stock][1]) > 0) {
                            player.sellStock(stock, stocks[stock][1], count);
                            String[] args = {name, String.valueOf(count), stockName};
                            midlet.showMessage(midlet.format(midlet.pick(midlet.texts[textMessages], 26), args), midlet.colors[paletteIndices[1][player.info[0] - 1 + 11]][0], messageDelay);
                        }
                    }
                } else if (stocks[stock][2] > 0 && stockTrends[stock][1] < 2) {
                    if (stocks[n][1] <= 0) {
                        stocks[n][1] = basePrices[n];
                    }
                    int affordable;
                    int count;
                    if ((affordable = player.money[1] / stocks[stock][1]) > 0 && (count = randomInt(Math.min(affordable, stocks[stock][2]))) > 0) {
                        traded = true;
                        player.buyStock(stock, stocks[stock][1], count);
                        String[] args = {name, String.valueOf(count), stockName};
                        midlet.showMessage(midlet.format(midlet.pick(midlet.texts[textMessages], 25), args), midlet.colors[paletteIndices[1][player.info[0] - 1 + 11]][0], messageDelay);
                    }
                }
            }
            // take profits on held stocks
            for (byte n = 0; n < player.stocks.length; n++) {
                if (stockTrends[n][1] > -2 && player.stocks[n][0] > 0 && percentChange(player.stocks[n][0], stocks[n][1], 0) >= randomInt(25) + 10 + 1) {
                    traded = true;
                    short count = player.stocks[n][1];
                    player.sellStock(n, stocks[n][1], count);
                    String stockName = midlet.pick(midlet.texts[textStockNames], n);
                    String[] args = {name, String.valueOf(count), stockName};
                    midlet.showMessage(midlet.format(midlet.pick(midlet.texts[textMessages], 26), args), midlet.colors[paletteIndices[1][player.info[0] - 1 + 11]][0], messageDelay);
                }
            }
            return traded;
        }
        return false;
    }
}
