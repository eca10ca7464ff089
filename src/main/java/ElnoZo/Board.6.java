package ElnoZo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Board state, list dialogs and saved-game loading.
 */
public final class Board {

    /** Index of the board width (in cells) in boardSize2. */
    private static final byte INDEX_WIDTH = 10;
    /** Index of the board height (in cells) in boardSize2. */
    private static final byte INDEX_HEIGHT = 11;

    public byte[] counters2;
    public byte menuTextId;
    public byte helpTextId;
    public byte aboutTextId;
    public byte settingsTextId;
    public byte dialogTextId;
    public byte promptTextId;
    public byte amountTextId;
    public byte statusTextId;
    public byte resultTextId;
    public byte shopTextId;
    public byte columnTextId;
    public byte rowTextId;
    public byte widthTextId;
    public byte bonusTextId;
    public byte levelTextId;
    public byte flagTextId;
    private static byte alignRightIndex;
    private static byte backButtonIndex;
    private byte[] barSizes;
    private boolean autoSave;
    private boolean paintDisabled;
    private boolean done;
    private boolean[] enabledFlags;
    private boolean showingTable;
    public byte saveVersion = 0;
    public boolean[] flags;
    private boolean ready;
    private short[] balances;
    private int bestScore;
    private byte[][] itemRules;
    public short[] counters;
    public byte directionCount;
    protected ShopCanvas canvas;
    public byte[] phase;
    protected byte[] boardSize;
    private Image background;
    private int[] baseValues2;
    private short[] baseWidth;
    private short[] baseOffsetY;
    private short[] baseLevels;
    public Cell[] cells;
    private byte mapIndex;
    private byte[] columnWidths;
    protected byte[] layoutParams;
    /** Unit steps for the four directions. */
    static byte[][] SCROLL = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    private byte lineHeight;
    private short boxHeight;
    private short boxWidth;
    private short boxX;
    private short boxY;
    protected int[] cellIds;
    protected int[][] bits;
    protected int[] masks;
    protected byte[][] eventTable;
    private int[] cursorPositions;
    public int[] recordIds;
    private int selectedIndex2;
    protected short[] boardSize2;
    private int messageOffset;
    protected Vector players;
    private byte[] cardState;
    public int[] amounts;
    public int[][] pairValues;
    private short bankLimit;
    public int[][] cellGrid;
    public short[] bonusA;
    public short[] baseValues;
    private Random random;
    private byte formatMode;
    private String[] labels;
    private String[][] cellTexts;
    protected String[][] dataTable;
    private String[][] columnTexts;
    private String message;
    private String recordStoreName = "shr";
    private String[] choices;
    private String[] menuItems;
    private byte[][] cardTable;

    /**
     * Shows the table of a player and lets the user pick a row.
     *
     * @return the chosen row, or -1 when cancelled.
     */
    public final int showStockTable(final byte playerIndex, final int selected) {
        canvas.resetInput();
        Player2 player = (Player2) players.elementAt(playerIndex);
        cursorPositions[0] = 0;
        cursorPositions[1] = 0;
        selectedIndex2 = selected;
        columnTexts = new String[2][];
        columnTexts[0] = canvas.splitLines(canvas.texts[columnTextId]);
        columnTexts[1] = new String[cellGrid.length];
        cellTexts = new String[columnTexts[1].length][columnTexts[0].length];
        // Slot 0 is the row-label column, so value column c uses slot c + 1. The header text needs
        // at least five entries because five values are written per row.
        columnWidths = new byte[columnTexts[0].length + 1];
        columnWidths[0] = 0;
        for (byte col = 1; col < columnWidths.length; col++) {
            columnWidths[col] = (byte) (barSizes[0] + canvas.font.charsWidth(
                    columnTexts[0][col - 1].toCharArray(), 0, columnTexts[0][col - 1].length()));
        }
        for (byte row = 0; row < columnTexts[1].length; row++) {
            columnTexts[1][row] = canvas.getLine(canvas.texts[rowTextId], row);
            // A zero or negative width falls back to the base width for that row.
            if (cellGrid[row][1] <= 0) {
                cellGrid[row][1] = baseWidth[row];
            }
            cellTexts[row][0] = formatPrice(cellGrid[row][0], cellGrid[row][1], formatMode);
            cellTexts[row][1] = String.valueOf(cellGrid[row][1]);
            cellTexts[row][2] = String.valueOf(player.holdings[row][0]);
            cellTexts[row][3] = String.valueOf(cellGrid[row][2]);
            cellTexts[row][4] = String.valueOf(player.holdings[row][1]);
            // widest row label
            byte w = (byte) (barSizes[0] + canvas.font.charsWidth(
                    columnTexts[1][row].toCharArray(), 0, columnTexts[1][row].length()));
            if (columnWidths[0] < w) {
                columnWidths[0] = w;
            }
            // widest value of each column
            for (byte col = 0; col < cellTexts[row].length; col++) {
                byte cw = (byte) (barSizes[0] + canvas.font.charsWidth(
                        cellTexts[row][col].toCharArray(), 0, cellTexts[row][col].length()));
                if (columnWidths[col + 1] < cw) {
                    columnWidths[col + 1] = cw;
                }
            }
        }
        byte[] range = tableRange();
        boolean act = true;
        // Key 0 only fits the initial selection into the range without moving it.
        selectedIndex2 = this.scrollIndexFor(selectedIndex2, range[0], range[1], 0);
        showingTable = true;
        canvas.refresh();
        while (act) {
            int key = 0;
            if ((key = canvas.pollKey(0)) != 0) {
                switch (key) {
                    case -7:
                        // Back and confirm work only while their soft-key labels are non-empty.
                        if (labels[backButtonIndex].length() > 0) {
                            act = false;
                            selectedIndex2 = -1;
                        }
                        break;
                    case -6:
                    case -5:
                        if (labels[alignRightIndex].length() > 0) {
                            act = false;
                        }
                        break;
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        selectedIndex2 = this.scrollIndexFor(selectedIndex2, range[0], range[1], key);
                        canvas.refresh();
                        canvas.sleep(50);
                        break;
                    default:
                        break;
                }
            }
        }
        // Called on both cancel and confirm before the selection is returned.
        resetGame();
        return selectedIndex2;
    }

    /**
     * Picks a random direction to move on from (x, y), never turning back
     * unless no other way is free.
     */
    public final byte chooseDirection(final byte dir, final byte x, final byte y) {
        Vector options = new Vector();
        for (byte turn = 0; turn < directionCount; turn++) {
            if (turn != 2) {
                byte[] next = {x, y};
                byte nextDir;
                // Turn 2 is skipped because (dir + 2) % 4 is the reverse of dir with four
                // directions. With dir 1 the candidates are 1, 2 and 0, and 3 is never offered.
                switch (nextDir = turnDirection(dir, turn)) {
                    case 0:
                        next[0]--;
                        break;
                    case 1:
                        next[1]++;
                        break;
                    case 2:
                        next[0]++;
                        break;
                    case 3:
                        next[1]--;
                        break;
                    default:
                        break;
                }
                int kind;
                // A neighbour is accepted only when it is on the board, its field at
                // layoutParams[1] is between 1 and 11, and its field at layoutParams[3] is zero;
                // findNeighbor applies the same test.
                if (next[0] >= 0 && next[0] < boardSize2[INDEX_WIDTH] && next[1] >= 0
                        && next[1] < boardSize2[INDEX_HEIGHT]
                        && (kind = (bits[next[1]][next[0]] >> layoutParams[1]) & masks[0]) >= 1 && kind <= 11
                        && ((bits[next[1]][next[0]] >> layoutParams[3]) & masks[2]) <= 0) {
                    options.addElement(String.valueOf(nextDir));
                }
            }
        }
        int size;
        byte result;
        if ((size = options.size()) <= 0) {
            // With no free way left, turning back is the only move.
            result = turnDirection(dir, 2);
        } else {
            // Options are kept as strings in the Vector and parsed back to a byte here.
            result = (byte) Integer.parseInt(options.elementAt(nextRandom(size)).toString());
        }
        return result;
    }

    /** Screen position reached from (x, y) after the given number of steps in a direction. */
    final short[] stepToScreen(final int x, final int y, final int steps, final int dir) {
        int dx = steps * SCROLL[dir][0];
        int dy = steps * SCROLL[dir][1];
        // These are the coefficients of mapToScreen divided by layoutParams[11], so it must not be
        // zero; each term is truncated on its own. For 2 steps in direction 2, x moves by 2 *
        // lp[6] / lp[11] and y by -2 * lp[7] / lp[11].
        int offsetX = dx * layoutParams[6] / layoutParams[11] + dy * layoutParams[9] / layoutParams[11];
        int offsetY = dy * layoutParams[8] / layoutParams[11] + -dx * layoutParams[7] / layoutParams[11];
        // The result is written into boardSize2 and shared with mapToScreen.
        boardSize2[0] = (short) (x + offsetX);
        boardSize2[1] = (short) (y + offsetY);
        return boardSize2;
    }

    private void setMessage(final String message) {
        this.message = message;
        messageOffset = ShopCanvas.screenWidth;
    }

    private int cellValue(final byte index) {
        // The value is the base value of the cell's first id plus its own bonus.
        return baseValues[cells[index].ids[0]] + cells[index].bonus;
    }

    /** Non-negative random number, below bound when bound is positive. */
    protected final int nextRandom(final int bound) {
        int value = Math.abs(random.nextInt());
        // A bound of zero or less returns the full range.
        if (bound > 0) {
            value %= bound;
        }
        return value;
    }

    private byte turnDirection(final byte dir, final int offset) {
        return (byte) ((dir + offset) % directionCount);
    }

    /** A random percentage (min..max) of the amount, or half of it when first equals second. */
    private int randomAmount(final byte index, final int min, final int max, final int first, final int second) {
        // The percentage is inclusive of both ends. Amount 200 at 25 percent gives 50.
        int percent = nextRandom(max - min + 1) + min;
        int amount = amounts[index] * percent / 100;
        // The random draw above still happens, so the generator advances even when the half is
        // used.
        if (first == second) {
            amount = amounts[index] / 2;
        }
        return amount;
    }

    /**
     * Selection box with a title and a list of choices.
     *
     * @param title     The title of the selection box.
     * @param list      The choices.
     * @param chooseNum The initially selected index.
     * @return the chosen index, or -1 when cancelled.
     */
    public final int chooseFromList(final String title,
                                    final String list[], final int chooseNum) {
        canvas.resetInput();
        ready = false;
        // init
        menuItems = canvas.wrapText(
                title, ShopCanvas.screenWidth - canvas.margins[0] * 2);
        // set choices
        choices = list;
        // set paint positon
        cursorPositions[0] = 0;
        cursorPositions[1] = 0;
        // set initial choice
        selectedIndex2 = chooseNum;
        // save size
        {
            // calc optimal width
            short ow = (short) 0;
            for (byte inx = (byte) 0; inx < menuItems.length; inx++) {
                int w = canvas.font.charsWidth(
                        menuItems[inx].toCharArray(), 0, menuItems[inx].length());
                if (ow < w) {
                    ow = (short) w;
                }
            }
            // The box is never narrower than four line heights.
            if (ow < lineHeight * 4) {
                ow = (short) (lineHeight * 4);
            }
            for (byte inx = (byte) 0; inx < choices.length; inx++) {
                short w = (short) canvas.font.charsWidth(
                        choices[inx].toCharArray(), 0, choices[inx].length());
                if (ow < w) {
                    ow = w;
                }
            }
            ow += barSizes[0] * 2;
            // calc optimal height
            short oh = (short) (lineHeight * (choices.length + menuItems.length)
                    + lineHeight * 2);
            // calc bounds
            short cw = (short) ShopCanvas.screenWidth;
            short ch = (short) (ShopCanvas.screenHeight - canvas.margins[1] * 2);
            boxX = (short) ((cw - ow) / 2);
            boxY = (short) ((ch - oh) / 2);
            // Centring is done on the unclamped size, and then the position is clamped to the
            // margins. An oversized box therefore starts at the margin, and its width is cut to
            // fit below.
            if (boxX < canvas.margins[0]) {
                boxX = (short) canvas.margins[0];
            }
            if (boxY < canvas.margins[1]) {
                boxY = (short) canvas.margins[1];
            }
            // resize too large choice
            if (ow > cw - canvas.margins[0] * 2) {
                ow = (short) (cw - canvas.margins[0] * 2);
            }
            // ready marks that the list is taller than the screen space and was cut.
            if (oh > ch) {
                ready = true;
                oh = (short) ch;
            }
            boxWidth = ow;
            boxHeight = oh;
            balances[0] = (short) (boxX + canvas.margins[0]);
            balances[1] = (short) (boxY + boxHeight - canvas.margins[1]);
        }
        // do choose
        boolean act = true;
        // adjust view point
        selectedIndex2 = this.scrollIndexFor(
                selectedIndex2, 1, choices.length, (int) 0);
        canvas.refresh();
        while (act) {
            int key = 0;
            if ((key = canvas.pollKey(-1)) != 0) {
                switch (key) {
                    case -7:
                        if (labels[backButtonIndex].length() > 0) {
                            act = false;
                            selectedIndex2 = -1;
                        }
                        break;
                    case -6:
                    case -5:
                        if (labels[alignRightIndex].length() > 0) {
                            act = false;
                        }
                        break;
                    // Only the two vertical keys move the selection in this list.
                    case -2:
                    case -1:
                        selectedIndex2 = this.scrollIndexFor(selectedIndex2,
                                (int) 1, choices.length, key);
                        canvas.refresh();
                        canvas.sleep(50);
                        break;
                    default:
                        break;
                }
            }

        }
        resetGame();
        return selectedIndex2;
    }

    /**
     * Picks a random free neighbour cell. When rule is given, the start cell is the
     * first cell whose field rule[0] equals rule[1]; otherwise last is used.
     *
     * @return the neighbour's coordinates, or {-1, -1} when none is free.
     */
    private byte[] findNeighbor(final byte rule[], final byte last[]) {
        byte pos[] = {-1, -1};
        byte p[] = last;
        if (rule != null) {
            p = new byte[2];
            boolean jump = false;
            // Rows are scanned from the top and columns from the right; jump stops the outer loop
            // because break only leaves the inner one.
            for (byte i = (byte) 0; i < boardSize2[INDEX_HEIGHT] && !jump; i++) {
                for (byte j = (byte) (boardSize2[INDEX_WIDTH] - 1); j >= 0; j--) {
                    int id;
                    // Each field's shift at layoutParams[k] pairs with masks[k - 1], as with
                    // layoutParams[1] and masks[0] below.
                    if ((id = (bits[i][j] >> layoutParams[rule[0]])
                            & masks[rule[0] - 1]) == rule[1]) {
                        p[0] = j;
                        p[1] = i;
                        jump = true;
                        break;
                    }
                }
            }
        }
        // When rule matches no cell, p stays at {0, 0}.
        Vector v = new Vector();
        // Unlike chooseDirection, no direction is excluded here, and neighbours are collected in
        // SCROLL order.
        for (byte i = 0; i < SCROLL.length; i++) {
            byte temp[] = {(byte) (p[0] + SCROLL[i][0]),
                    (byte) (p[1] + SCROLL[i][1])};
            if (temp[0] < 0 || temp[0] >= boardSize2[INDEX_WIDTH] || temp[1] < 0
                    || temp[1] >= boardSize2[INDEX_HEIGHT]) {
                continue;
            }
            int id = 0;
            if ((id = (bits[temp[1]][temp[0]] >> layoutParams[1])
                    & masks[0]) < 1
                    || id > 11) {
                continue;
            }
            if ((id = (bits[temp[1]][temp[0]] >> layoutParams[3])
                    & masks[2]) > 0) {
                continue;
            }
            v.addElement(temp);
        }
        int size = 0;
        if ((size = v.size()) > 0) {
            int index = nextRandom(size);
            pos = (byte[]) v.elementAt(index);
        }
        return pos;
    }

    /** Screen position of the centre of board cell (x, y). */
    final short[] mapToScreen(final int x, final int y, short temp[]) {
        // Without a buffer the result goes into boardSize2[0..1], which the next such call
        // overwrites.
        if (temp == null) {
            temp = boardSize2;
        }
        temp[0] = (short) (layoutParams[6] * x + layoutParams[9] * y);
        // x runs backwards on screen
        temp[1] = (short) (layoutParams[8] * y
                + layoutParams[7] * (boardSize2[INDEX_WIDTH] - x - 1));
        // Layout type 5 gets a second half-cell shift to the right. With layoutParams[10] = 24
        // that is 24 instead of 12.
        if (layoutParams[0] == 5) {
            temp[0] += layoutParams[10] >> 1;
        }
        temp[0] += layoutParams[10] >> 1;
        temp[1] += layoutParams[11] >> 1;
        return temp;
    }

    /** Loads the value tables from the text resources and resets the working copies. */
    private void loadTables() {
        String temp[] = null;
        // Base tables are parsed only once and their source texts are nulled, so the text cannot
        // be parsed again; only the working copies are reset on every call.
        if (baseLevels == null || baseValues == null) {
            temp = canvas.splitLines(canvas.texts[levelTextId]);
            // gc
            canvas.texts[levelTextId] = null;
            baseLevels = new short[temp.length];
            baseValues = new short[temp.length];
            for (byte i = 0; i < temp.length; i++) {
                baseLevels[i] = (short) Integer.parseInt(temp[i]);
            }
        }
        for (byte i = 0; i < baseLevels.length; i++) {
            baseValues[i] = baseLevels[i];
        }
        if (baseOffsetY == null || bonusA == null) {
            temp = canvas.splitLines(canvas.texts[bonusTextId]);
            canvas.texts[bonusTextId] = null;
            baseOffsetY = new short[temp.length];
            bonusA = new short[temp.length];
            for (byte i = 0; i < temp.length; i++) {
                baseOffsetY[i] = (short) Integer.parseInt(temp[i]);
            }
        }
        for (byte i = 0; i < baseOffsetY.length; i++) {
            bonusA[i] = baseOffsetY[i];
        }
        if (baseValues2 == null || amounts == null
                || pairValues == null) {
            temp = canvas.splitLines(canvas.texts[amountTextId]);
            canvas.texts[amountTextId] = null;
            baseValues2 = new int[
                    temp.length];
            amounts = new int[temp.length];
            pairValues = new int[temp.length][2];
            for (byte i = 0; i < temp.length; i++) {
                baseValues2[i] = Integer
                        .parseInt(temp[i]);

            }
        }
        for (byte i = 0; i < baseValues2.length; i++) {
            amounts[i] = baseValues2[i];
            pairValues[i][0] = 0;
            pairValues[i][1] = 0;
        }
        if (baseWidth == null || cellGrid == null
                || itemRules == null) {
            temp = canvas.splitLines(canvas.texts[widthTextId]);
            canvas.texts[widthTextId] = null;
            baseWidth = new short[
                    temp.length];
            cellGrid = new int[temp.length][3];
            itemRules = new byte[temp.length][2];
            for (byte i = 0; i < temp.length; i++) {
                baseWidth[i] = (short) Integer
                        .parseInt(temp[i]);
                // The third column becomes 15000 raised by 1 to 50 percent, which gives 15150 to
                // 22500.
                cellGrid[i][2] = (short) (15000
                        * (100 + (nextRandom(50) + 1))
                        / 100);
                // The width is raised by 1 to 20 percent; base 200 gives 202 to 240.
                cellGrid[i][1] = (short) (baseWidth[i]
                        * (100 + (nextRandom(20) + 1))
                        / 100);
            }
            adjustValues((int) -1, (int) 0);
        }
        if (flags == null) {
            // There is one flag per line of the flag text, and all start unset.
            flags = new boolean[canvas.splitLines(canvas.texts[flagTextId]).length];
            for (byte i = 0; i < flags.length; i++) {
                flags[i] = false;
            }
        }
        if (cells == null) {
            // count the cells on the board first
            int size = 0;
            for (byte i = 0; i < boardSize2[INDEX_HEIGHT]; i++) {
                for (byte j = (byte) (boardSize2[INDEX_WIDTH] - 1); j >= 0; j--) {
                    int id;
                    if ((id = (bits[i][j] >> layoutParams[4]) & masks[3]) > 0) {
                        size++;
                    }
                }
            }
            cells = new Cell[size];
            for (byte i = 0; i < boardSize2[INDEX_HEIGHT]; i++) {
                for (byte j = (byte) (boardSize2[INDEX_WIDTH] - 1); j >= 0; j--) {
                    int id;
                    if ((id = (bits[i][j] >> layoutParams[4]) & masks[3]) > 0) {
                        // dataTable[id][0] must hold at least two lines: the base id and the point
                        // value.
                        temp = canvas.splitLines(dataTable[id][0]);
                        int baseId = Integer.parseInt(temp[0]);
                        int point = Integer.parseInt(temp[1]);
                        int hpMax = 0;
                        cells[id - 1] = new Cell(this,
                                baseId, point, hpMax, j, i);
                    }
                }
            }
        }
    }

    public final byte[] getRow(final int y) {
        return cardTable[y];
    }

    /** Index of the first row that contains the card, or 0. */
    public final byte findRowOf(final int cardId) {
        for (byte i = 0; i < cardTable.length; i++) {
            for (byte j = 0; j < cardTable[i].length; j++) {
                if (cardTable[i][j] == cardId) {
                    return i;
                }
            }
        }
        // Not found also returns 0, so it looks the same as a match in row 0.
        return 0;
    }

    /** Moves each channel of c1 towards c2 by total * step. */
    private int fadeColor(final int c1, final int c2, final int total,
                          final int step) {
        // Colours are 0xRRGGBB and alpha is dropped. Each channel is clamped at its target, so
        // going from 0x80 towards 0x00 with total 16 and step 2 gives 0x60, and the final step
        // never overshoots.
        int r = (c1 >> 16) & 0xff;
        int g = (c1 >> 8) & 0xff;
        int b = c1 & 0xff;
        int dr = (c2 >> 16) & 0xff;
        int dg = (c2 >> 8) & 0xff;
        int db = c2 & 0xff;
        if (dr < r) {
            r -= (total * step);
            r = r <= dr ? dr : r;
        } else if (dr > r) {
            r += (total * step);
            r = r >= dr ? dr : r;
        }
        if (dg < g) {
            g -= (total * step);
            g = g <= dg ? dg : g;
        } else if (dg > g) {
            g += (total * step);
            g = g >= dg ? dg : g;
        }
        if (db < b) {
            b -= (total * step);
            b = b <= db ? db : b;
        } else if (db > b) {
            b += (total * step);
            b = b >= db ? db : b;
        }
        return (r << 16) + (g << 8) + b;
    }

    /** Loads the saved game in the given slot. */
    public final boolean loadGame(final boolean withWaiting, int slot) {
        if (withWaiting) {
            if (!canvas.confirm(canvas.getText(6, 0))) {
                // Declining the prompt leaves the current game untouched and still returns true.
                return true;
            }
        }
        // Clears the player list before the saved players are added back, and loadTables makes
        // sure the arrays that are filled in place below exist; the tables it resets are then
        // overwritten by the saved copies.
        initLevel(0);
        loadTables();
        boolean ret = false;
        try {
            paintDisabled = true;
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // A negative record id marks an empty slot.
            if (recordIds[slot] < 0) {
                return ret;
            }
            byte[] bytes = rs.getRecord(recordIds[slot]);
            if (bytes == null) {
                return ret;
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(
                    bytes, (int) 0, bytes.length);
            DataInputStream dis = new DataInputStream(
                    bis);
            try {

                // The reads below define the save layout and must stay in step with the writer:
                // player count, then per player a type byte and its own data, autosave flag, best
                // score, then the arrays in this exact order.
                byte size = dis.readByte();
                for (byte i = 0; i < size; i++) {
                    addPlayer(dis.readByte(), (int) 0,
                            (int) 0, (int) 0);
                    Player2 cp;
                    (cp = (Player2) players.elementAt(players.size() - 1)).load(dis);
                }

                autoSave = dis.readBoolean();
                bestScore = dis.readInt();

                // The last argument tracks the element type of the returned array: 3 for byte[], 2
                // for short[], 1 for int[].
                phase = (byte[]) canvas.readArray(dis, (int) 0, 3);
                counters2 = (byte[]) canvas.readArray(dis, (int) 0, 3);
                counters = (short[]) canvas.readArray(dis, (int) 0, 2);

                baseLevels = (short[]) canvas.readArray(dis, (int) 0, 2);
                baseValues = (short[]) canvas.readArray(dis, (int) 0, 2);
                baseOffsetY = (short[]) canvas.readArray(dis, (int) 0, 2);
                bonusA = (short[]) canvas.readArray(dis, (int) 0, 2);
                baseValues2 = (int[]) canvas.readArray(dis, (int) 0, 1);
                amounts = (int[]) canvas.readArray(dis, (int) 0, 1);
                baseWidth = (short[]) canvas.readArray(dis, (int) 0, 2);

                cellGrid = new int[dis.readByte()][];
                for (byte i = 0; i < cellGrid.length; i++) {
                    cellGrid[i] = (int[]) canvas.readArray(dis, (int) 0, 1);
                    // itemRules is filled row by row but never reallocated here, so it must
                    // already hold at least as many rows as the saved cellGrid count; loadTables
                    // creates it only while it is still null.
                    itemRules[i] = (byte[]) canvas.readArray(dis, (int) 0, 3);
                }
                cardState = (byte[]) canvas.readArray(dis, (int) 0, 3);
                bankLimit = dis.readShort();

                pairValues = new int[dis.readByte()][];
                for (byte i = 0; i < pairValues.length; i++) {
                    pairValues[i] = (int[]) canvas.readArray(dis, (int) 0, 1);
                }

                for (byte i = 0; i < enabledFlags.length; i++) {
                    enabledFlags[i] = dis.readBoolean();
                }
                for (byte j = 0; j < bits.length; j++) {
                    bits[j] = (int[]) canvas.readArray(dis, (int) 0, 1);
                }

                byte size2 = dis.readByte();
                cells = new Cell[size2];

                for (byte i = 0; i < size2; i++) {
                    cells[i] = new Cell(this, (int) 0, (int) 0,
                            (int) 0, (int) 0, (int) 0);
                    cells[i].load(dis);
                }

                // counters2[0] indexes the current player, so it must be below the number of
                // players read above.
                Player2 currentPlayer = (Player2) players.elementAt(counters2[0]);
                setCursor(currentPlayer.position[0],
                        currentPlayer.position[1], true, false);
                canvas.showMessage(canvas.getLine(
                        canvas.texts[statusTextId], mapIndex * 2 + 2)
                        + (counters2[2] + 1)
                        + canvas.getLine(
                        canvas.texts[statusTextId], mapIndex * 2 + 3)
                        + canvas.getLine(
                        canvas.texts[statusTextId], mapIndex)
                        + canvas.getLine(
                        canvas.texts[statusTextId], counters2[2]),
                        canvas.animations[eventTable[1][currentPlayer.status[0] - 1 + 11]][0],
                        0);
                ret = true;
                done = false;
            } catch (Exception ex) {
                dis.close();
                rs.closeRecordStore();
            }

            dis.close();
            rs.closeRecordStore();

        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Loads the given level.
     *
     * @return false when the level could not be loaded.
     */
    private boolean initLevel(final int guide) {
        background = null;
        if (!canvas.loadState(guide, this, true)) {
            canvas.showMessage(
                    canvas.formatText(canvas.texts[9], new String[]{""
                            + guide}),
                    null, 0);
            done = true;
            return false;
        }
        // calculate some size data from map data
        switch (layoutParams[0]) {
            case 2:
                // Square layouts scale the cell size by 24 over a per-type divisor. Type 2 with
                // layoutParams[10] = 44 gives 24.
                boardSize[0] =
                        boardSize[1] = (byte) (
                                layoutParams[10]
                                        * 24 / 44);
                break;
            case 3:
                boardSize[0] =
                        boardSize[1] = (byte) (
                                layoutParams[10]
                                        * 24 / 42);
                break;
            case 4:
                boardSize[0] =
                        boardSize[1] = (byte) (
                                layoutParams[10]
                                        * 24 / 33);
                break;
            case 5:
                boardSize[0] = boardSize[1] = layoutParams[10];
                break;
            default:
                boardSize[0] = layoutParams[10];
                boardSize[1] = layoutParams[11];
                break;
        }

        cellIds[2] = (int) 0;
        players.removeAllElements();
        return true;
    }

    /** Reads the settings record; writes the defaults when none is saved yet. */
    final void readSettings() {
        try {
            paintDisabled = true;
            RecordStore rs;
            // An empty store gets the defaults written instead of being read.
            if ((rs = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() <= 0) {
                saveSettings();
                return;
            }
            // Record 1 holds the settings: version byte, flag count, the flags, then one record id
            // per save slot.
            byte[] bytes = rs.getRecord(1);
            if (bytes != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(
                        bytes, (int) 0, bytes.length);
                DataInputStream dis2 = new DataInputStream(
                        bis);
                try {
                    saveVersion = dis2.readByte();

                    flags = new boolean[dis2.readByte()];
                    for (byte my = 0; my < flags.length; my++) {
                        flags[my] = dis2.readBoolean();
                    }

                    for (byte my = 0; my < recordIds.length; my++) {
                        recordIds[my] = dis2.readInt();
                    }
                } catch (Exception ex) {
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }
}
