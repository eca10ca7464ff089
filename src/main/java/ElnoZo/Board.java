/*
 * Runs one game of a turn-based board trading game: the human player at index 0 and computer
 * rivals move on a tile map, buy lots and rooms, trade items and stocks, and draw cards and news.
 * tick is called once per frame and drives phase[0]: phase 1 picks a character, phase 3 plays,
 * phase 2 starts the next stage, and phase 4 ends the game. In phase 3 handleState dispatches on
 * actionStep[0]; the human gets blocking list and table pickers, while rivals go through the ai*
 * routines, and each action ends in advanceAction. advanceAction calls nextPlayer once the turn's
 * actions run out, and after the last player nextPlayer calls nextDay, which updates stock prices,
 * events and stage results. The pickers share columnTexts, cellTexts, columnWidths, selectedRow
 * and the box geometry with paint, and closeDialog clears them. saveState and loadGame write and
 * read one record per slot in the RecordStore, and the settings sit in record 1.
 */
package ElnoZo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Central game state: calendar, stage flow, market prices and the computer players' daily trading.
 *
 * Board state, list dialogs and saved-game loading.
 *
 * Holds the turn state of the board and draws its HUD, tables and menus; the fields ending in
 * Index select entries of canvas.texts.
 */
public final class Board {
    /**
     * Each label* value is a line index into canvas.texts[5], the soft-key label text. The
     * constructor numbers them 0 to 14, and the step machines and pickers pass them to setNames in
     * pairs of left and right label.
     */
    private byte labelBack;
    private byte labelBuyStock;
    private byte labelCancel;
    private byte labelChoose;
    private byte labelExit;
    private byte labelDetails;
    private byte labelOk;
    private byte labelBuyItem;
    private byte labelSellItem;
    private byte labelBrowse;
    private byte labelSellStock;
    private byte labelAcquire;
    private byte labelSelectStock;
    private byte labelBuild;
    private byte labelUse;
    // [0] current player, [2] stage, [3] days the stock market stays closed
    public byte[] gameState;
    // indices into the canvas' text table
    public byte textPriceRecordColumns;
    public byte textBankOperations;
    public byte textCards;
    public byte textCardNames;
    public byte textHolidays;
    public byte textItemEvents;
    public byte textItemColumns;
    public byte textItemNames;
    public byte textItemPrices;
    public byte textShopMenu;
    public byte textMessages;
    public byte textTips;
    public byte textRegionEvents;
    public byte textDestinations;
    public byte textStageMessages;
    /**
     * Unlike the other text indexes, the lines of this text are parsed with Integer.parseInt and
     * used as fill colours. paintObjects reads line data[3] - 1 of an owned cell and
     * drawDetailPanel reads line selectedRow, so every line that can be reached must be numeric.
     */
    public byte colorTextIndex;
    public byte textCharacterPages;
    public byte textPlayerDetailRows;
    public byte textPlayerNames;
    public byte textGoodEventQuotes;
    public byte textBadEventQuotes;
    public byte textItemUnits;
    public byte textBadNews;
    public byte textGoodNews;
    public byte textStockColumns;
    public byte textStockNames;
    public byte textStockPrices;
    public byte textRoomEvents;
    public byte textRoomTypes;
    public byte textRoomPrices;
    public byte textSkillCosts;
    public byte textSkillNames;
    public byte textSkillPrices;
    public byte textSkillQuestions;
    public byte textIllness;
    public byte textRegions;
    public byte textRegionPrices;
    public byte textGoalDescriptions;
    public byte textGoalNames;
    public byte textWeekdays;
    public byte textDateUnits;
    /**
     * Positions in softKeyLabels. Every picker loop accepts the confirm keys -5 and -6 only while
     * the left slot's label is non-empty, and the cancel key -7 only while the right slot's label
     * is non-empty, so setNames with an empty string switches that key off.
     */
    private static byte leftLabelSlot;
    private static byte rightLabelSlot;
    /**
     * [0] is added to every measured column or box width, and [1] is added to the font height to
     * give lineHeight. The drawing code also halves or quarters [1] to place text inside
     * highlighted rows.
     */
    private byte[] textPadding;
    /**
     * When false, setCursor centres the view on the full screen height, paintTiles widens its
     * visibility test by panelHeight, and drawBufferedHud draws nothing. toggleHud flips it.
     */
    public boolean hudVisible;
    /**
     * drawDice shows a random face on every frame while this is false. runBankStep also reads it
     * to decide where leaving the bank returns to. nextPlayer and resetUiState clear it.
     */
    public boolean moving;
    /**
     * checkHoliday sets it on its first call and nextPlayer clears it, so holidays are checked at
     * most once per player turn. It is saved with the game.
     */
    private boolean holidayChecked;
    /**
     * Flipped on every drawDetailPanel paint, which makes the arrows beside the character title
     * shift by two pixels every other frame.
     */
    private boolean animationState;
    /**
     * Set while a record store is being read. paint skips drawing while it is set, and tick clears
     * it after playing the transitions.
     */
    private boolean paintDisabled;
    /**
     * Set by layoutMenu for a table wider than the screen with more than one data column, and by
     * showDetails past stage 0. drawNames then draws the left and right arrows in the label
     * column.
     */
    private boolean showSideArrows;
    /**
     * Set by advanceAction, resetUiState and the player switch in showDetails. Step 0 of the bank,
     * skill and player-info machines resets activeIndex and selectionOffset only while it is set,
     * so returning to a list after a sub-step keeps the previous cursor row.
     */
    private boolean pendingRefresh;
    /**
     * While true, tick returns true at once and does nothing else. resetGame and a successful
     * loadGame clear it. Game over, the end of the last stage, a declined character choice,
     * exiting and a bankrupt human player set it.
     */
    private boolean done;
    /**
     * Indexed by character id minus 1. addPlayer marks an entry, nextStage re-rolls until it finds
     * a free one, and the whole array is saved and restored with the game.
     */
    private boolean[] characterTaken;
    /**
     * Set by layoutMenu and cleared by closeDialog. While it is false and actionStep[1] is above
     * 0, paintTiles, paintObjects and drawBufferedHud skip the board and the HUD.
     */
    public boolean menuShown;
    /**
     * Set only by showStockTable and cleared by closeDialog. While set, drawTable colours the
     * first two data columns from stockTrends instead of highlighting the selected row.
     */
    private boolean showingTable;
    /**
     * runCommand 0 sets it. runPlayerInfoStep returns at once until then, and clears it when the
     * screen is cancelled or row 3 is taken.
     */
    private boolean playerInfoOpen;
    /**
     * 0, 1 or 2. nextSoundMode cycles it, playSound filters sounds by it, and saveSettings
     * persists it.
     */
    public byte soundMode = 0;
    /**
     * One goal flag per line of textGoalNames. checkGoals sets the flags, and they are stored in
     * the settings record rather than in a saved game, so they survive across games.
     */
    public boolean[] flags;
    /**
     * Set when a list or table is taller than the screen and had to be cut. drawNames then draws
     * the up and down arrows, but only while some soft-key label is shown.
     */
    private boolean showScrollArrows;
    // [0] stage cleared, [1] game over
    private boolean[] stageFlags;
    /**
     * Height of the HUD strip at the bottom of the screen. It is computed once in the constructor,
     * and setCursor and paintTiles reserve it while hudVisible.
     */
    private byte panelHeight;
    /**
     * Screen x and y of the left soft-key label, set from the current box. When either value is 0,
     * drawNames falls back to the screen margins.
     */
    private short[] softKeyPosition;
    /**
     * Days elapsed since resetGame. nextDay adds one, and checkStageResult compares it with 180 in
     * stage 0. It is saved and restored with the game.
     */
    private int dayCounter;
    public byte stepsLeft;
    /**
     * Per stock, {direction, size} as written by updateTrend. A size of 2 or -2 blocks buying or
     * selling in runStockStep and aiTradeStocks, and drawTable uses both values for colour.
     */
    private byte[][] stockTrends;
    /**
     * Board column and row last passed to setCursor. The cursor keys in tick move it.
     */
    private byte[] cursor;
    // year, month, day
    public short[] date;
    protected short[] imageIds;
    /**
     * Number of entries of directions that chooseDirection and findAdjacent try. turnDirection
     * also wraps modulo this count.
     */
    public byte directionCount;
    protected ShopCanvas canvas;
    /**
     * Pixel size used for the HUD portrait and gauge layout and for spacing in the character
     * screen.
     */
    private byte cellSize;
    /**
     * phase[0] selects what tick and paint do: 0 → 1 at once, 1 character choice, 2 start the next
     * stage, 3 play, 4 end of game. resetGame clears both entries.
     */
    public byte[] phase;
    /**
     * Set by initLevel from the layout type and tile width. projectPoint multiplies by it when
     * flag is false.
     */
    protected byte[] tileSize;
    /**
     * Filled in the constructor by canvas.loadSprites(5, ...). drawOverlay draws it centred on the
     * screen while a list or table is open in phase 3.
     */
    public Vector activeSprites;
    /**
     * Off-screen image of the HUD panel. Code that changes money, stats or the date shown sets it
     * to null, and drawBufferedHud then redraws it once through drawPlayerPanel.
     */
    private Image cachedImage;
    /**
     * Height of one icon row in the skill shop table. pickSkillToLearn sets it from the icon's
     * bounds, layoutMenu and drawTable use it when it is larger than lineHeight, and closeDialog
     * clears it.
     */
    private byte lineSpacing;
    /**
     * Sprite drawn at the top of the label column by drawTable. Only pickSkillToLearn sets it.
     */
    private int[] iconSprite;
    /**
     * resetGame copies this into date, so the value the constructor writes into date only lasts
     * until a game starts.
     */
    private short[] startDate;
    /**
     * Base item prices parsed once by loadTables. itemPrices is a working copy that events scale
     * from this base and reset back to it.
     */
    private int[] baseItemPrices;
    private short[] baseStockPrices;
    private short[] baseRoomPrices;
    private short[] baseRegionPrices;
    /**
     * One Cell per numbered tile. A tile's 1-based cell number n maps to cells[n - 1], which is
     * how releaseAssets, paintObjects and findAdjacent reach a tile's cell.
     */
    public Cell[] cells;
    /**
     * Row chosen in the current action's list. setActiveIndex stores a pick here, the next step
     * reads it, and advanceAction resets it to 0.
     */
    public int activeIndex;
    /**
     * Number of stages. nextStage switches to phase 4 after the last one, and the lines of the
     * stage-message text are grouped in blocks of this size.
     */
    private byte stageCount;
    /**
     * Maps the rows of the current list to item or skill ids, so a chosen row r stands for
     * rowIndexes[r].
     */
    private byte[] rowIndexes;
    /**
     * [0] is the width of the row-label column and [k + 1] the width of data column k, each the
     * widest measured text plus textPadding[0].
     */
    private byte[] columnWidths;
    /**
     * Map layout values: [0] is the layout type (below 2, 2 to 4, or 5), [1] to [4] are the bit
     * shifts of the packed grid fields, [6] to [9] the screen steps per column and row, and [10]
     * and [11] the tile width and height.
     */
    protected byte[] bytes;
    /**
     * Sprite entries for map objects. Object n is drawn from points[2n - 2], so the array holds
     * two entries per object.
     */
    protected short[] points;
    /**
     * Highest skill index pickSkillToLearn offers in each stage. For example, stage 1 offers
     * skills 0 to 7.
     */
    private byte[] lastSkillByStage;
    /**
     * Largest value of actionStep[0] in a turn. advanceAction calls nextPlayer once the value goes
     * above it.
     */
    private byte maxActions;
    /**
     * [0] is the action of the turn that handleState runs (0 to 6), and [1] the step inside that
     * action. A -1 in [1] makes the next handleState call only refresh and restart the action at
     * step 0.
     */
    public byte[] actionStep;
    /**
     * The min and max of the number prompt that is open, kept while inputNumber runs.
     */
    private int[] promptBounds;
    /**
     * {dx, dy} per direction, applied to column and row: 0 is column - 1, 1 is row + 1, 2 is
     * column + 1 and 3 is row - 1. chooseDirection and findAdjacent repeat the same order in their
     * switch statements.
     */
    static byte[][] directions = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    /**
     * Font height plus textPadding[1]. It is the unit for every row of lists, tables and prompts.
     */
    private byte lineHeight;
    /**
     * Size and position of the dialog box that is open. layoutMenu, chooseFromList and inputNumber
     * set them, and drawDetailPanel overwrites boxHeight while painting phase 1.
     */
    private short boxHeight;
    private short boxWidth;
    private short boxX;
    private short boxY;
    /**
     * [0] is the animation frame, advanced once per tick and passed to every sprite draw. [2] is
     * cleared by initLevel.
     */
    protected int[] frameCounters;
    protected int[][] dataTable;
    /**
     * Packed map, indexed [row][column]. Each int holds several fields, each read as (grid >>
     * bytes[k]) & params[k - 1]. It is saved and restored row by row.
     */
    protected int[][] grid;
    /**
     * Field masks for grid, paired with the shifts in bytes. params[0] with bytes[1] is the object
     * field (17 marks cell tiles, 1 to 11 are walkable), params[1] with bytes[2] the kind field
     * that findAdjacent reports, params[2] with bytes[3] the field that blocks movement and row
     * painting, and params[3] with bytes[4] the 1-based cell number.
     */
    protected int[] params;
    /**
     * Two tables of indexes into canvas.animations. [0] is indexed by tile kind minus 1, and [1]
     * by character id + 4 for map sprites, character id + 10 for portraits, 17 for HUD icons and
     * 18 for dice.
     */
    protected byte[][] eventTable;
    /**
     * [0] is the first visible row and [1] the first visible data column of the list or table that
     * is open. scrollIndexFor keeps both in range.
     */
    private int[] scrollPosition;
    /**
     * [1] caps how many of one item a computer player buys in aiBuyItems.
     */
    public byte[] itemLimits;
    /**
     * Record ids of the two save slots, or -1 for a slot never saved. saveState fills them, and
     * saveSettings and readSettings persist them.
     */
    public int[] recordIds;
    /**
     * Highlighted row of the list or table that is open, and the return value of every picker; -1
     * means cancelled. chooseCharacter uses it as the page index.
     */
    private int selectedRow;
    /**
     * Number of items each shop kind sells. Kind k covers item ids itemsPerShop * (k - 1) onwards.
     */
    public byte itemsPerShop;
    /**
     * Screen rectangle {left, top, right, bottom} that the map is clipped to and centred in.
     */
    private short[] bounds;
    // [10] map width, [11] map height
    protected short[] mapInfo;
    /**
     * x position of the scrolling HUD message. Phase 3 moves it left by lineHeight per tick, and
     * setMessage resets it to the screen width.
     */
    private int messageOffset;
    /**
     * All players as Player2. Index 0 is always the one the pickers and confirm dialogs serve, and
     * the rest are driven by the ai* routines.
     */
    protected Vector players;
    /**
     * The dice faces that drawDice shows once moving is true. resetUiState clears them.
     */
    public byte[] diceValues;
    /**
     * [0] is the spacing of the digits in drawNumber, and [1] a gauge height that also enters
     * panelHeight.
     */
    private byte[] gaugeSizes;
    /**
     * Number of playable characters and the size of characterTaken.
     */
    private byte characterCount;
    // event type, event target, days left
    private byte[] activeEvent;
    /**
     * Working item prices. News events and setItemPrice scale them from baseItemPrices, and
     * randomBuyPrice and randomSellPrice start from them.
     */
    public int[] itemPrices;
    /**
     * Buy prices rolled for the rows of the shop that is open. They are kept across re-displays of
     * the same visit and cleared by advanceAction, so each visit rolls new prices.
     */
    private int[] listPrices;
    /**
     * Per item, two numbers shown by showPriceRecords. loadTables zeroes them, and a zero is shown
     * as "-".
     */
    public int[][] priceRecords;
    /**
     * Rolled sell prices per held-item position, stored as decimal strings, with "-1" marking one
     * not yet rolled. advanceAction and aiSellItems set it back to null.
     */
    public Vector sellOffers;
    /**
     * Fare of a teleport station. showTip raises it by 50 now and then, and resetGame sets it back
     * to 400.
     */
    private short teleportCost;
    // per stock: previous price, price, shares available
    public int[][] stockMarket;
    /**
     * Working room prices, indexed by room type minus 1 when a build is offered. Events scale them
     * from baseRoomPrices.
     */
    public short[] roomPrices;
    /**
     * Working price per region. cellValue adds the cell's own value to it, and events scale it
     * from baseRegionPrices.
     */
    public short[] regionPrices;
    private Random random;
    /**
     * Scratch index reused by several steps: the menu choice in runBuyStep and runStockStep, the
     * first visible line in chooseCharacter, and the chosen row in runPlayerInfoStep.
     */
    private int selectionOffset;
    /**
     * Number of decimal places percentChange keeps for stock trends and for the percentage column.
     */
    private byte pricePrecision;
    /**
     * Four MIDI players loaded from /s0.mid to /s3.mid by loadSounds.
     */
    private Player[] sounds;
    /**
     * Left and right soft-key labels, indexed by leftLabelSlot and rightLabelSlot. An empty label
     * disables its key in the pickers.
     */
    private String[] softKeyLabels;
    /**
     * Data cells of the table that is open, [row][column]. drawTable shows them and closeDialog
     * clears them.
     */
    private String[][] cellTexts;
    /**
     * textTable[id][0] holds the text of cell number id. loadTables splits it into the region and
     * number lines.
     */
    protected String[][] textTable;
    /**
     * [0] holds the column headers and [1] the row labels of the table that is open.
     */
    private String[][] columnTexts;
    /**
     * Text scrolled across the HUD by drawSubtitle. Tips and news set it through setMessage.
     */
    private String message;
    /**
     * Digits shown under the title while inputNumber runs. drawTitle draws only while it is
     * non-null and non-empty.
     */
    private String numberText;
    /**
     * Name of the record store that holds both the settings record and the saved games.
     */
    private String recordStoreName = "shr";
    /**
     * Lines of the list that is open. chooseFromList sets them, and in phase 1 they are the
     * wrapped lines of a character page.
     */
    private String[] choices;
    /**
     * Wrapped title lines of the prompt or list that is open. scrollIndexFor subtracts their count
     * from the visible rows.
     */
    private String[] titleLines;
    /**
     * Row r lists the room types that a cell of type r may change to. Types at or beyond the
     * number of rows have no changes.
     */
    private byte[][] roomUpgrades;
    /**
     * Dialog duration passed for computer players' messages. Player 0's dialogs pass 0 instead.
     */
    public byte aiDialogDuration;

    static {
        leftLabelSlot = 0;
        rightLabelSlot = 1;
    }

    /**
     * Builds a board for one canvas. Every text index, label index and default table is set before
     * the canvas is used, because lineHeight and panelHeight read canvas.font and the first tip
     * needs canvas.texts. The board stays idle, with done true, until resetGame or loadGame clears
     * done.
     */
    public Board(ShopCanvas canvas) {
        tileSize = new byte[]{24, 24};
        done = true;
        frameCounters = new int[3];
        random = new Random();
        paintDisabled = false;
        textPlayerNames = 8;
        colorTextIndex = 9;
        textCharacterPages = 10;
        textBadEventQuotes = 11;
        textGoodEventQuotes = 12;
        textRegions = 13;
        textRegionPrices = 14;
        textRoomTypes = 15;
        textRoomPrices = 16;
        textItemNames = 17;
        textItemPrices = 18;
        textStockNames = 19;
        textStockPrices = 20;
        textSkillNames = 21;
        textSkillPrices = 22;
        textSkillCosts = 23;
        textSkillQuestions = 24;
        textGoalNames = 25;
        textGoalDescriptions = 26;
        textGoodNews = 27;
        textBadNews = 28;
        textTips = 29;
        textCards = 31;
        textCardNames = 41;
        textRegionEvents = 44;
        textRoomEvents = 46;
        textItemEvents = 48;
        textDestinations = 108;
        textIllness = 110;
        textPlayerDetailRows = 111;
        textItemColumns = 112;
        textStockColumns = 113;
        textBankOperations = 114;
        textPriceRecordColumns = 115;
        textWeekdays = 116;
        textStageMessages = 117;
        textHolidays = 118;
        textShopMenu = 121;
        textMessages = 122;
        textDateUnits = 123;
        textItemUnits = 124;
        labelOk = 0;
        labelCancel = 1;
        labelBrowse = 2;
        labelChoose = 3;
        labelDetails = 4;
        labelExit = 5;
        labelBack = 6;
        labelSelectStock = 7;
        labelBuyStock = 8;
        labelSellStock = 9;
        labelUse = 10;
        labelBuyItem = 11;
        labelSellItem = 12;
        labelBuild = 13;
        labelAcquire = 14;
        recordIds = new int[]{-1, -1};
        roomUpgrades = new byte[][]{{1}, {2, 3}, {4}, {5}, {6}};
        stageCount = 3;
        characterCount = 6;
        phase = new byte[]{0, 0};
        directionCount = 4;
        itemsPerShop = 5;
        itemLimits = new byte[]{5, 20};
        activeEvent = new byte[]{0, 0, 0};
        baseRegionPrices = null;
        regionPrices = null;
        baseRoomPrices = null;
        roomPrices = null;
        baseItemPrices = null;
        itemPrices = null;
        priceRecords = null;
        baseStockPrices = null;
        stockMarket = null;
        stockTrends = null;
        gameState = new byte[]{0, 0, 0, 0};
        startDate = new short[]{2006, 1, 1};
        date = new short[]{2005, 4, 11};
        teleportCost = 400;
        cells = null;
        titleLines = null;
        numberText = null;
        softKeyLabels = new String[]{"", ""};
        promptBounds = new int[]{0, 0};
        flags = null;
        rowIndexes = null;
        columnTexts = null;
        cellTexts = null;
        choices = null;
        columnWidths = null;
        selectedRow = 0;
        scrollPosition = new int[]{0, 0};
        textPadding = new byte[]{8, 4};
        actionStep = new byte[]{0, 0};
        diceValues = new byte[]{0, 0};
        activeIndex = 0;
        listPrices = null;
        sellOffers = null;
        pricePrecision = 1;
        lastSkillByStage = new byte[]{2, 7, 12};
        maxActions = 6;
        cellSize = 30;
        gaugeSizes = new byte[]{8, 7};
        stageFlags = new boolean[]{false, false};
        characterTaken = new boolean[characterCount];
        iconSprite = null;
        lineSpacing = 0;
        aiDialogDuration = 5;
        activeSprites = new Vector();
        sounds = null;
        holidayChecked = false;
        softKeyPosition = new short[]{0, 0};
        showSideArrows = false;
        showScrollArrows = false;
        cachedImage = null;
        hudVisible = true;
        cursor = new byte[]{0, 0};
        this.canvas = canvas;
        mapInfo = new short[12];
        eventTable = new byte[2][];
        bounds = new short[4];
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = ShopCanvas.screenWidth;
        bounds[3] = ShopCanvas.screenHeight;
        players = new Vector();
        // With a font height of 12 and textPadding[1] of 4, lineHeight is 16. panelHeight is then
        // 30 + 7 * 4 + 16 * 5 / 4 = 78 pixels, the height of the HUD strip that drawBufferedHud
        // caches.
        lineHeight = (byte) (canvas.font.getHeight() + textPadding[1]);
        panelHeight = (byte) (cellSize + gaugeSizes[1] * 4 + lineHeight * 5 / 4);
        canvas.loadSprites(5, activeSprites, true);
        String[] tips = canvas.splitLines(canvas.texts[textTips]);
        setMessage(tips[nextRandom(tips.length - 1)]);
        // The tip above and readSettings()/loadSounds() draw from the unseeded Random. Only draws made after
        // the reseed below use the current time.
        readSettings();
        loadSounds();
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Integer power by repeated multiplication. An exponent of 0 or less returns 1, and
     * percentChange and updateTrend use it with base 10, e.g. power(10, 2) = 100.
     */
    private int power(int base, int exponent) {
        int result = 1;
        for (int n = 0; n < exponent; n++) {
            result *= base;
        }
        return result;
    }

    /**
     * Integer mean of two values by weight. For example, (10, 1, 20, 3) gives (10 + 60) / 4 = 17
     * after truncation.
     */
    public final int weightedAverage(int value1, int weight1, int value2, int weight2) {
        int weightSum;
        // A weight sum of zero or less returns 0 instead of dividing.
        if ((weightSum = weight1 + weight2) <= 0) {
            return 0;
        }
        return (value1 * weight1 + value2 * weight2) / weightSum;
    }

    // total value of the properties held by the given owner
    private int regionValue(byte owner) {
        // Cells match on data[0], the same field cellValue uses to pick a region price, and their
        // cellValue results are summed. awardBonus passes a region index here.
        int total = 0;
        for (byte n = 0; n < cells.length; n++) {
            if (cells[n].data[0] == owner) {
                total += cellValue(n);
            }
        }
        return total;
    }

    // a tenth of the value of all properties of the same owner and group
    private int groupValue(byte index) {
        int total = 0;
        for (byte n = 0; n < cells.length; n++) {
            if (cells[n].data[0] == cells[index].data[0] && cells[n].data[3] == cells[index].data[3]) {
                total += cellValue(n);
            }
        }
        // Total 1234 gives 123, and total 5 gives 1 because the lower bound lifts 0 to 1. With a
        // total of 0, clamp lifts the value to 1 and then lowers it to the max of 0, so 0 is
        // returned.
        return clamp(total / 10, 1, total);
    }

    /**
     * Change from oldValue to newValue in percent, scaled by 10^decimals. With decimals 1, 200 to
     * 210 gives 10 * 100 * 10 / 200 = 50, meaning 5.0%. An oldValue of 0 returns 0.
     */
    private int percentChange(int oldValue, int newValue, int decimals) {
        if (oldValue == 0) {
            return 0;
        }
        return (newValue - oldValue) * 100 * power(10, decimals) / oldValue;
    }

    /**
     * Cycles soundMode through 0, 1 and 2. stopAll then silences whatever plays so the new mode
     * takes effect; in mode 2 playSound only stops sounds.
     */
    public final void nextSoundMode() {
        soundMode++;
        if (soundMode >= 3) {
            soundMode = 0;
        }
        stopAll();
    }

    private void endEvent() {
        // Event type 1 targets a region base value, 2 a room price and 3 an item price. Each gets
        // factor 100 applied when the event ends.
        switch (activeEvent[0]) {
            case 1:
                setRegionPrice(activeEvent[1], 100, 0);
                break;
            case 2:
                setRoomPrice(activeEvent[1], 100, 0);
                break;
            case 3:
                setItemPrice(activeEvent[1], 100, 0);
                break;
            default:
                break;
        }
        // Clears all three bytes, the state runNewsStation needs before it can start another price
        // effect.
        for (byte n = 0; n < activeEvent.length; n++) {
            activeEvent[n] = 0;
        }
        // A random tip, never the last line, replaces the event text in the scrolling message.
        String[] tips = canvas.splitLines(canvas.texts[textTips]);
        setMessage(tips[nextRandom(tips.length - 1)]);
    }

    /**
     * addPlayer has already placed rival n and given it the stage's money, loan and skills, so a
     * new stage keeps nothing else per player.
     */
    private void initPlayer(byte n) {
    }

    /**
     * Moves to the next stage: rebuilds the rival list, opens parts of the map and announces the
     * stage. tick calls it in phase 2 after nextDay has set stageFlags[0], and the '*' key calls
     * it directly.
     */
    private void nextStage() {
        // gameState[2] is the stage index that addPlayer, checkStageResult and the stage-message
        // lines all read.
        gameState[2]++;
        // Past the last stage the game switches to phase 4 and leaves players and the map
        // untouched; the stage stays the last one, which addPlayer can index when a save loads.
        if (gameState[2] >= stageCount) {
            gameState[2]--;
            phase[0] = 4;
            return;
        }
        int size;
        // Rivals are removed from the last index down to 1, so each removal leaves the indexes
        // still to be visited unchanged. Their lots and shares are freed first by releaseAssets.
        if ((size = players.size()) > 1) {
            for (byte n = (byte) (size - 1); n > 0; n--) {
                releaseAssets(n);
                players.removeElementAt(n);
            }
        }
        // Start tiles as {column, row}. Stage 1 adds two rivals at entries 0 and 1, and stage 2
        // adds three at entries 2 to 4, so the five entries are enough for both.
        byte[][] startPositions = {{19, 9}, {10, 6}, {7, 1}, {16, 9}, {0, 19}};
        byte start = 0;
        if (gameState[2] == 2) {
            start = 2;
        }
        for (byte n = 0; n < gameState[2] + 1; n++) {
            int character;
            // Re-rolls until it finds a character not yet marked. Removed rivals stay marked, so a
            // new stage never brings back a character already used.
            for (character = nextRandom(characterCount); characterTaken[character]; character = nextRandom(characterCount)) {}
            addPlayer(character + 1, startPositions[start][0], startPositions[start][1], nextRandom(directionCount));
            start++;
        }
        // Clears the blocking field (values 1 to 5) of the area being opened: in stage 1 rows 0 to
        // 7 from column 13 rightwards, from stage 2 on every row from column 9 rightwards.
        // chooseDirection and findNeighbor reject any tile where this field is non-zero, so the
        // cleared tiles become reachable.
        byte[] area = {13, 7};
        if (gameState[2] > 1) {
            area[0] = 9;
            area[1] = (byte) (mapInfo[11] - 1);
        }
        for (byte y = 0; y <= area[1]; y++) {
            for (byte x = (byte) (mapInfo[10] - 1); x >= area[0]; x--) {
                int cell;
                if ((cell = grid[y][x] >> bytes[3] & params[2]) > 0 && cell <= 5) {
                    setBits(x, y, 2, 0);
                }
            }
        }
        for (byte n = 1; n < players.size(); n++) {
            initPlayer(n);
        }
        // Both stage flags are reset so the previous stage's result does not end the new stage,
        // and the view is centred on player 0 before play resumes in phase 3.
        Player2 player = (Player2) players.elementAt(0);
        stageFlags[0] = false;
        stageFlags[1] = false;
        setCursor(player.animState[0], player.animState[1], true, false);
        phase[0] = 3;
        canvas.resetInput();
        // The announcement joins stage-message lines stageCount * 2 + 2 and + 3 around the 1-based
        // stage number, then line stageCount and the line of the stage itself.
        canvas.openDialog(new StringBuffer().append(canvas.getLine(canvas.texts[textStageMessages], stageCount * 2 + 2)).append(gameState[2] + 1)
                .append(canvas.getLine(canvas.texts[textStageMessages], stageCount * 2 + 3))
                .append(canvas.getLine(canvas.texts[textStageMessages], stageCount))
                .append(canvas.getLine(canvas.texts[textStageMessages], gameState[2])).toString(),
                canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0], 0);
    }

    /**
     * Clears what the lists, tables and prompts set up, then repaints without them.
     */
    private void closeDialog() {
        menuShown = false;
        showSideArrows = false;
        showScrollArrows = false;
        showingTable = false;
        numberText = null;
        lineSpacing = 0;
        setNames("", "");
        columnWidths = null;
        iconSprite = null;
        columnTexts = null;
        cellTexts = null;
        titleLines = null;
        choices = null;
        softKeyPosition[0] = 0;
        softKeyPosition[1] = 0;
        canvas.resetInput();
        canvas.refresh();
    }

    // 0 = Sunday ... 6 = Saturday
    private byte dayOfWeek(int year, int month, int day) {
        // Years from 2000 to 3999 lose 2000 once, so 2006 becomes 6. Years below 2000 are used as
        // they are.
        for (; year >= 2000; year -= 2000) {}
        byte[] monthOffsets = {6, 2, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4};
        // Worked example for 2006-01-01: 6 + 6 / 4 - 0 (2006 is not divisible by 4) +
        // monthOffsets[0] of 6 + day 1 = 14, and 14 % 7 is 0, a Sunday.
        return (byte) ((year + year / 4 - (month < 3 && year % 4 == 0 ? 1 : 0) + monthOffsets[month - 1] + day) % 7);
    }

    /**
     * Advances the calendar by one day after the last player's turn. It then runs the daily
     * updates and checks whether the stage is won or lost.
     */
    private void nextDay() {
        // gameState[3] counts the days the stock market stays closed, so each day opens it one
        // step further.
        if (gameState[3] > 0) {
            gameState[3]--;
        }
        date[2]++;
        dayCounter++;
        // Rolls over to the next month after the last day that daysInMonth reports, and to January
        // of the next year after December.
        if (date[2] > daysInMonth(date[0], date[1])) {
            date[2] = 1;
            date[1]++;
            if (date[1] > 12) {
                date[1] = 1;
                date[0]++;
            }
        }
        // The event counter only falls while an event is active. endEvent runs once it drops below
        // zero, so a count of 7 ends the event on the eighth day change.
        if (activeEvent[0] > 0) {
            activeEvent[2]--;
        }
        if (activeEvent[2] < 0) {
            endEvent();
        }
        byte weekday;
        // Stock prices move at random only on weekdays, 1 to 5.
        if ((weekday = dayOfWeek(date[0], date[1], date[2])) != 0 && weekday != 6) {
            adjustStockPrices(-1, 0);
        }
        // Only the first three goals are checked each day. The rest are checked once in phase 4
        // through checkGoals(true).
        checkGoals(false);
        checkStageResult();
        Player2 player = (Player2) players.elementAt(0);
        // Defeat is checked before victory. It plays sound 2 and sets done, so the next tick
        // returns true without entering phase 2.
        if (stageFlags[1]) {
            playSound(2);
            canvas.openDialog(canvas.getLine(canvas.texts[textStageMessages], stageCount * 2 + 1), canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0], 0);
            done = true;
            return;
        }
        // A cleared stage plays sound 3 and sets phase 2, so the next tick calls nextStage.
        if (stageFlags[0]) {
            playSound(3);
            canvas.openDialog(canvas.getLine(canvas.texts[textStageMessages], stageCount + gameState[2] + 1), canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0], 0);
            phase[0] = 2;
        }
    }

    private void checkHolidayForCurrentPlayer() {
        checkHoliday(gameState[0]);
    }

    private void aiManageMoney(byte index) {
        Player2 player = (Player2) players.elementAt(index);
        int asset;
        // A forced sale needs actionStep[0] above 4, nextRandom(5) returning 0, resources[2] and status[5]
        // both at or below zero, and totalWealth returning a positive asset.
        if (actionStep[0] > 4 && nextRandom(5) == 0 && player.resources[2] <= 0 && player.status[5] <= 0 && (asset = player.totalWealth()) > 0) {
            player.takeLoan(asset);
        }
        // split cash and deposit evenly
        int total = player.resources[0] + player.resources[1];
        player.resources[0] = total / 2;
        // Any odd unit goes to resources[1]. For example, a total of 1001 splits into 500 and 501.
        player.resources[1] = total - player.resources[0];
        // Called from handleState at action 4 this steps back to 3, the walk. Called from
        // applyAction at action 5 it steps forward to 6.
        advanceAction(actionStep[0] <= 4);
    }

    /**
     * Lets a computer player buy items from the shop next to it. Returns true when at least one
     * purchase was made, so the caller can drop the cached HUD.
     */
    private boolean aiBuyItems(byte index) {
        boolean bought = false;
        Player2 player;
        // Players with status[3] above 1 never buy items.
        if ((player = (Player2) players.elementAt(index)).status[3] > 1) {
            return false;
        }
        byte[] chances;
        // Chance per character id 1 to 6, read as status[0] - 1. A chance of 0 never trades, and
        // the chance divided by 25 sets the number of attempts: 50 gives 2, 100 gives 4 and 25
        // gives 1.
        if ((chances = new byte[]{50, 100, 25, 50, 0, 0})[player.status[0] - 1] == 0) {
            return false;
        }
        byte[] location;
        // Only area codes 1 to 6 trade items. Area a sells item ids itemsPerShop * (a - 1) to
        // itemsPerShop * a - 1. For example, area 2 sells items 5 to 9.
        if ((location = findAdjacent(player))[0] >= 1 && location[0] <= 6) {
            // First and last item ids of this shop kind. The location's cell index is
            // findAdjacent's result[3], valid for lot tiles.
            byte first = (byte) (itemsPerShop * (location[0] - 1));
            int last = (byte) (itemsPerShop * location[0] - 1);
            byte owner;
            // The shop's owner is the cell's data[3]. Dropping the last id when the owner is
            // someone else matches pickItemToBuy, so a non-owner sees one item fewer.
            if ((owner = cells[location[3]].data[3]) != player.status[0]) {
                last--;
            }
            byte[] itemIds = new byte[last - first + 1];
            String[][] table = new String[2][];
            table[0] = canvas.splitLines(canvas.texts[textItemColumns]);
            table[1] = new String[itemIds.length];
            // Column [0] is the rolled price, [1] the player's averagePrice for that item and [2]
            // the count held, with zeros for an item not held.
            int[][] offers = new int[table[1].length][table[0].length];
            int[] prices = new int[itemIds.length];
            for (byte n = 0; n < prices.length; n++) {
                prices[n] = -1;
            }
            for (byte n = 0; n < table[1].length; n++) {
                itemIds[n] = (byte) (n + first);
                if (prices[n] < 0) {
                    prices[n] = randomBuyPrice(itemIds[n], 80, 120, player.status[0], owner);
                }
                offers[n][0] = prices[n];
                byte held;
                if ((held = player.indexOfItem(itemIds[n])) >= 0) {
                    Item goods = (Item) player.items.elementAt(held);
                    offers[n][1] = goods.averagePrice;
                    offers[n][2] = goods.data[2];
                } else {
                    offers[n][1] = 0;
                    offers[n][2] = 0;
                }
            }
            String name = canvas.getLine(canvas.texts[textPlayerNames], player.status[0]);
            // Each attempt draws a row at random, so the same item can be bought twice in one call
            // at the same rolled price.
            for (byte n = 0; n < chances[player.status[0] - 1] / 25; n++) {
                int choice = nextRandom(table[1].length);
                int affordable;
                int count;
                // The player buys only an item not yet held, or one now cheaper than its paid
                // price. The amount is capped at itemLimits[1] + 1, and a random count of zero
                // means no purchase.
                if ((offers[choice][1] <= 0 || offers[choice][0] < offers[choice][1])
                        && (affordable = clamp(player.resources[0] / prices[choice], 0, itemLimits[1] + 1)) > 0
                        && (count = nextRandom(affordable)) > 0) {
                    // count comes from nextRandom(affordable), so it is at most affordable - 1.
                    // With the cap of itemLimits[1] + 1 = 21 that is at most 20.
                    bought = true;
                    player.addItem(itemIds[choice], prices[choice], count);
                    String itemName = canvas.getLine(canvas.texts[textItemNames], itemIds[choice]);
                    String unit = canvas.getLine(canvas.texts[textItemUnits], itemIds[choice]);
                    String[] args = {name, String.valueOf(count), unit, itemName};
                    canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 33), args), canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0], aiDialogDuration);
                }
            }
            return bought;
        }
        return false;
    }

    /**
     * Lets a computer player sell items at the shop next to it, with the same chance table and
     * attempt count as aiBuyItems. Returns true when anything was sold.
     */
    private boolean aiSellItems(byte index) {
        boolean sold = false;
        Player2 player;
        if ((player = (Player2) players.elementAt(index)).status[3] > 1) {
            return false;
        }
        byte[] chances;
        if ((chances = new byte[]{50, 100, 25, 50, 0, 0})[player.status[0] - 1] == 0) {
            return false;
        }
        int size;
        if ((size = player.items.size()) <= 0) {
            return false;
        }
        byte[] location;
        if ((location = findAdjacent(player))[0] >= 1 && location[0] <= 6) {
            // Each held item gets a price rolled once per call, kept as a string in sellOffers by
            // item position, just as pickListItems does for player 0.
            byte[] itemIds = new byte[size];
            sellOffers = null;
            sellOffers = new Vector(itemIds.length);
            for (byte n = 0; n < itemIds.length; n++) {
                sellOffers.addElement("-1");
            }
            for (byte n = 0; n < size; n++) {
                Item goods = (Item) player.items.elementAt(n);
                itemIds[n] = goods.data[0];
                if (Integer.parseInt((String) sellOffers.elementAt(n)) < 0) {
                    // randomSellPrice gives half the item's working price when goods.data[1]
                    // equals the shop kind, and otherwise 80 to 120 percent of it.
                    String offer = String.valueOf(randomSellPrice(itemIds[n], 80, 120, goods.data[1], location[0]));
                    sellOffers.removeElementAt(n);
                    sellOffers.insertElementAt(offer, n);
                }
                sellOffers.elementAt(n).toString();
            }
            String name = canvas.getLine(canvas.texts[textPlayerNames], player.status[0]);
            for (byte n = 0; n < chances[player.status[0] - 1] / 25; n++) {
                int choice;
                // items may have been sold earlier in this loop
                if ((choice = nextRandom(size)) < player.items.size()) {
                    Item goods = (Item) player.items.elementAt(choice);
                    int price = Integer.parseInt((String) sellOffers.elementAt(choice));
                    // Kind 0 sells only above its paid price. Kind 1 sells when status[2] is above
                    // 50, and kind 2 when it is below 50. The whole held count is always sold.
                    if (goods.data[3] == 0 && price > goods.averagePrice || goods.data[3] == 1 && player.status[2] > 50 || goods.data[3] == 2 && player.status[2] < 50) {
                        sold = true;
                        // After a sale the item may leave player.items, so later attempts that
                        // draw an index at or past the new size skip the row.
                        byte count = goods.data[2];
                        player.sellItem(goods.data[0], price, count);
                        String itemName = canvas.getLine(canvas.texts[textItemNames], goods.data[0]);
                        String unit = canvas.getLine(canvas.texts[textItemUnits], goods.data[0]);
                        String[] args = {name, String.valueOf(count), unit, itemName};
                        canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 34), args), canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0], aiDialogDuration);
                    }
                }
            }
            // sellOffers is public and is reset to null after every call.
            sellOffers.removeAllElements();
            sellOffers = null;
            return sold;
        }
        return false;
    }

    /**
     * Lets a computer player trade stocks once per turn. Returns true when any buy or sell
     * happened, or when a sell was chosen with no shares held.
     */
    private boolean aiTradeStocks(byte index) {
        boolean traded = false;
        // No trading while the market is closed (gameState[3] above 0) or at weekends.
        if (gameState[3] > 0) {
            return false;
        }
        byte weekday;
        if ((weekday = dayOfWeek(date[0], date[1], date[2])) != 0 && weekday != 6) {
            byte[] chances = {50, 100, 25, 50, 0, 0};
            Player2 player = (Player2) players.elementAt(index);
            String name = canvas.getLine(canvas.texts[textPlayerNames], player.status[0]);
            if (chances[player.status[0] - 1] == 0) {
                return false;
            }
            // Cash plus deposit must exceed 10000 before any stock trade is tried.
            if (player.resources[0] + player.resources[1] <= 10000) {
                return false;
            }
            // The number of attempts comes from the same chance table as item trading, with one
            // random stock per attempt.
            for (byte n = 0; n < chances[player.status[0] - 1] / 25; n++) {
                int stock = nextRandom(stockMarket.length);
                String stockName = canvas.getLine(canvas.texts[textStockNames], stock);
                // The trend is recomputed from the previous and current prices before the
                // decision, so a -2 or 2 below reflects the latest move.
                updateTrend(stock, percentChange(stockMarket[stock][0], stockMarket[stock][1], pricePrecision), pricePrecision);
                if (player.stock[stock][0] > 0 && player.stock[stock][1] > 0) {
                    // Adds to a holding only while the current price is at most
                    // player.stock[stock][0] and the trend value is below 2.
                    if (stockMarket[stock][2] > 0 && stockMarket[stock][1] <= player.stock[stock][0]) {
                        if (stockTrends[stock][1] < 2) {
                            if (stockMarket[stock][1] <= 0) {
                                stockMarket[stock][1] = baseStockPrices[stock];
                            }
                            int affordable;
                            int count;
                            // Purchases are paid from resources[1]. The count is limited by both what
                            // the player can afford and the shares still available.
                            if ((affordable = player.resources[1] / stockMarket[stock][1]) > 0 && (count = nextRandom(Math.min(affordable, stockMarket[stock][2]))) > 0) {
                                traded = true;
                                player.buyStock(stock, stockMarket[stock][1], count);
                                String[] args = {name, String.valueOf(count), stockName};
                                canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 25), args), canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0], aiDialogDuration);
                            }
                        }
                    } else if (stockTrends[stock][1] > -2 && percentChange(player.stock[stock][0], stockMarket[stock][1], 0) >= nextRandom(25) + 25 + 1) {
                        // The sell threshold is nextRandom(25) + 26, i.e. 26 to 50 percent above
                        // player.stock[stock][0]. For example, 100 rising to 130 gives 30, which
                        // sells when the roll is 4 or less.
                        traded = true;
                        short count;
                        if ((count = player.stock[stock][1]) > 0) {
                            player.sellStock(stock, stockMarket[stock][1], count);
                            String[] args = {name, String.valueOf(count), stockName};
                            canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 26), args), canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0], aiDialogDuration);
                        }
                    }
                } else if (stockMarket[stock][2] > 0 && stockTrends[stock][1] < 2) {
                    // A stock the player does not hold is bought under the same rules as the
                    // branch above, as long as shares remain and the trend size is below 2.
                    if (stockMarket[stock][1] <= 0) {
                        stockMarket[stock][1] = baseStockPrices[stock];
                    }
                    int affordable;
                    int count;
                    if ((affordable = player.resources[1] / stockMarket[stock][1]) > 0 && (count = nextRandom(Math.min(affordable, stockMarket[stock][2]))) > 0) {
                        traded = true;
                        player.buyStock(stock, stockMarket[stock][1], count);
                        String[] args = {name, String.valueOf(count), stockName};
                        canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 25), args), canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0], aiDialogDuration);
                    }
                }
            }
            // take profits on held stocks
            for (byte n = 0; n < player.stock.length; n++) {
                // The take-profit pass checks every stock with a lower threshold of 11 to 35
                // percent and sells the whole holding, unless the trend size is -2 or below.
                if (stockTrends[n][1] > -2 && player.stock[n][0] > 0 && percentChange(player.stock[n][0], stockMarket[n][1], 0) >= nextRandom(25) + 10 + 1) {
                    traded = true;
                    short count = player.stock[n][1];
                    player.sellStock(n, stockMarket[n][1], count);
                    String stockName = canvas.getLine(canvas.texts[textStockNames], n);
                    String[] args = {name, String.valueOf(count), stockName};
                    canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 26), args), canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0], aiDialogDuration);
                }
            }
            return traded;
        }
        return false;
    }

    /**
     * One turn in five, a computer player may apply an event picked by a random index below
     * player.unlocked.length.
     */
    private void rollEvent(byte playerId) {
        // nextRandom(5) is 0 one time in five. Every other result leaves without an event.
        if (nextRandom(5) > 0) return;
        Player2 player = (Player2) players.elementAt(playerId);
        // The index is reused as an event id. Ids 1 and 6 to 9 do nothing, so among the ids
        // applyEvent handles only 0, 2, 3 and 4 can have an effect from here.
        int eventType = nextRandom(player.unlocked.length);
        switch (eventType) {
        case 1:
        case 6:
        case 7:
        case 8:
        case 9:
            return;
        default:
            applyEvent((byte) eventType, player);
        }
    }

    /**
     * Runs one step of the bank screen for the human player per call: 0 prepares, 1 picks an
     * operation, 2 checks that it is possible, 3 asks for the amount and applies it. Every
     * finished or refused operation sets actionStep[1] to -1, which brings the list back.
     */
    private void runBankStep(byte currentPlayer, int choiceIndex) {
        Player2 player = (Player2) players.elementAt(currentPlayer);
        // After step 3 sets -1, handleState refreshes and puts the step to 0, and step 0 moves
        // straight to 1, so the operation list comes back at the row last used.
        switch (actionStep[1]) {
        case 0:
            // pendingRefresh is cleared at step 1, so this reset of activeIndex and selectionOffset
            // happens once per pending refresh.
            if (pendingRefresh) {
                activeIndex = 0;
                selectionOffset = 0;
            }
            actionStep[1]++;
            break;
        case 1:
            pendingRefresh = false;
            // Called from applyAction at action 5, the list has four lines. That is the only way
            // the fourth operation, which takes a loan against wealth, is offered.
            String context = canvas.getLine(canvas.texts[textMessages], 10);
            String[] list = canvas.splitLines(canvas.texts[textBankOperations]);
            // With actionStep[0] at 4, as it is when handleState calls this, the list offers the first
            // three lines.
            String[] options = new String[actionStep[0] - 1];
            for (byte i = 0; i < options.length; i++) {
                options[i] = list[i];
            }
            setNames(canvas.getLine(canvas.texts[5], labelOk),
                     canvas.getLine(canvas.texts[5], labelExit));
            choiceIndex = chooseFromList(context, options, choiceIndex);
            // A negative choice leaves the bank: one met while walking goes back to the walk, the
            // skill's bank (opened before moving) to the skills list, and one landed on ends the step.
            if (choiceIndex < 0) {
                if (actionStep[0] == 4 && !moving) actionStep[0] = 3;
                // For example, at action 4 while not moving the value becomes 3, and
                // advanceAction(true) lowers it to 2, the skill step.
                advanceAction(actionStep[0] <= 4);
            } else {
                setActiveIndex(choiceIndex);
                actionStep[1]++;
            }
            break;
        case 2:
            // Each operation needs a non-zero source: 0 needs resources[0], 1 resources[1], 2
            // resources[2]. Operation 3 needs resources[2] and status[5] at zero or less and a
            // positive totalWealth; a refusal shows its message and restarts with -1.
            switch (activeIndex) {
            case 0:
                if (player.resources[0] <= 0) {
                    canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 11),
                            canvas.animations[eventTable[0][7]][0], 0);
                    actionStep[1] = -1;
                    return;
                }
                break;
            case 1:
                if (player.resources[1] <= 0) {
                    canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 12),
                            canvas.animations[eventTable[0][7]][0], 0);
                    actionStep[1] = -1;
                    return;
                }
                break;
            case 2:
                if (player.resources[2] <= 0) {
                    canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 13),
                            canvas.animations[eventTable[0][7]][0], 0);
                    actionStep[1] = -1;
                    return;
                }
                break;
            case 3:
                if (player.resources[2] <= 0 && player.status[5] <= 0) {
                    if (player.totalWealth() <= 0) {
                        canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 15),
                                canvas.animations[eventTable[0][7]][0], 0);
                        actionStep[1] = -1;
                        return;
                    }
                    break;
                }
                canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 14),
                        canvas.animations[eventTable[0][7]][0], 0);
                actionStep[1] = -1;
                return;
            }
            actionStep[1]++;
            break;
        // The amount prompt runs from 0 to the operation's limit, and only an amount above 0
        // changes anything.
        case 3:
            int minMoney = 0;
            int maxMoney = 0;
            int balance = 0;
            setNames(canvas.getLine(canvas.texts[textBankOperations], activeIndex),
                     canvas.getLine(canvas.texts[5], labelCancel));
            switch (activeIndex) {
            case 0:
                balance = player.resources[0];
                break;
            case 1:
                balance = player.resources[1];
                break;
            case 2:
                // Operation 2 cannot move more than either resources[2] or resources[0] holds. For
                // example, 5000 against 3000 in hand allows 3000.
                balance = Math.min(player.resources[2], player.resources[0]);
                break;
            case 3:
                // Operation 3 allows up to twice totalWealth, e.g. 80000 for a wealth of 40000.
                balance = player.totalWealth() * 2;
                break;
            }
            int n = inputNumber(canvas.getLine(canvas.texts[textMessages], 16), minMoney, balance, false);
            if (n > 0) {
                cachedImage = null;
                switch (activeIndex) {
                case 0:
                    player.resources[0] -= n;
                    player.resources[1] += n;
                    break;
                case 1:
                    player.resources[0] += n;
                    player.resources[1] -= n;
                    break;
                case 2:
                    player.resources[0] -= n;
                    player.resources[2] -= n;
                    // Once resources[2] is zero or less, adjustNeed(5, 0) is called.
                    if (player.resources[2] <= 0) {
                        player.adjustNeed(5, 0);
                    }
                    break;
                case 3:
                    player.takeLoan(n);
                    break;
                }
            }
            // -1 makes handleState refresh and reopen the operation list rather than ending the
            // action.
            actionStep[1] = -1;
            break;
        }
    }

    private void checkStageResult() {
        // Both stageFlags are cleared first, so a result holds only for this call.
        stageFlags[0] = false;
        stageFlags[1] = false;
        Player2 player = (Player2) players.elementAt(0);
        // Stage targets for player 0's totalWealth are 200000, 1500000 and 50000000. A stage index
        // outside 0 to 2 leaves both flags false.
        switch (gameState[2]) {
        case 0:
            // Passing 180 counts below 200000 sets stageFlags[1], and reaching 200000 within 180 sets
            // stageFlags[0]. Other combinations set neither.
            if (dayCounter > 180 && player.totalWealth() < 200000) {
                stageFlags[1] = true;
            } else if (dayCounter <= 180 && player.totalWealth() >= 200000) {
                stageFlags[0] = true;
            }
            break;
        case 1:
            // Player 0 is checked before the rivals. Player 0 reaching the target, or being the
            // only player, sets stageFlags[0] even if a rival also reached it.
            if (player.totalWealth() >= 1500000 || players.size() == 1) {
                stageFlags[0] = true;
            } else {
                for (byte i = 1; i < players.size(); i++) {
                    if (((Player2) players.elementAt(i)).totalWealth() >= 1500000) {
                        stageFlags[1] = true;
                        return;
                    }
                }
            }
            break;
        case 2:
            if (player.totalWealth() >= 50000000 || players.size() == 1) {
                stageFlags[0] = true;
            } else {
                for (byte i = 1; i < players.size(); i++) {
                    if (((Player2) players.elementAt(i)).totalWealth() >= 50000000) {
                        stageFlags[1] = true;
                        return;
                    }
                }
            }
            break;
        }
    }

    /**
     * Marks goals player 0 has reached and shows each newly reached goal once. nextDay checks the
     * first three, and phase 4 checks all of them.
     */
    private void checkGoals(boolean checkAll) {
        Player2 player = (Player2) players.elementAt(0);
        // The label lets goal 2 skip straight to the next goal as soon as one count is below 10,
        // leaving its flag false.
        goals:
        for (byte i = 0; i < (checkAll ? flags.length : 3); i++) {
            if (!flags[i]) {
                switch (i) {
                case 0:
                    if (player.resources[3] >= 10 && player.resources[4] >= 10) {
                        flags[i] = true;
                    }
                    break;
                case 1:
                    if (player.resources[5] >= 500000) {
                        flags[i] = true;
                    }
                    break;
                case 2:
                    // every item from index 1 on needs at least 10
                    for (byte j = 1; j < player.roomCounts.length; j++) {
                        if (player.roomCounts[j] < 10) continue goals;
                    }
                    flags[i] = true;
                    break;
                case 3:
                    int totalPieces = 0;
                    for (byte j = 0; j < player.roomCounts.length; j++) {
                        totalPieces += player.roomCounts[j];
                    }
                    if (totalPieces >= 100) {
                        flags[i] = true;
                    }
                    break;
                case 4:
                    if (player.resources[6] <= 0) {
                        flags[i] = true;
                    }
                    break;
                }
                // Only flags set in this call open a dialog, because goals already set were
                // skipped by the check above.
                if (flags[i]) {
                    canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 56) + canvas.getLine(canvas.texts[textGoalDescriptions], i),
                            canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0], 0);
                }
            }
        }
    }

    /**
     * Creates a player for a character id, places its map sprite at (x, y) facing frameIndex and
     * gives it the stage's starting money, loan and enabled buildings. loadGame calls it with 0,
     * 0, 0 and then loads the saved state over it.
     */
    private void addPlayer(int playerId, int x, int y, int frameIndex) {
        characterTaken[playerId - 1] = true;
        Player2 player = new Player2(this, playerId);
        // Map sprites sit in eventTable[1] at character id + 4, while portraits sit at id + 10.
        byte animIndex = eventTable[1][playerId + 5 - 1];
        int animFrame = canvas.animationKeys[animIndex];
        player.placeAt(x, y, canvas.animations[animIndex], animFrame);
        player.setAnimation(frameIndex, 0);
        String[] buildings = canvas.splitLines(canvas.texts[textSkillNames]);
        boolean[] enabledBuildings = new boolean[buildings.length];
        int minMoney = 100000;
        int moneyShare = 0;
        int topLevel = 0;
        // Buildings up to and including this index are enabled. That is only building 0 at level
        // 0, buildings 0 to 7 at level 1, and 0 to 12 at level 2. gameState[2] must be 0 to 2 or
        // this indexing fails.
        byte[] maxLevelByDifficulty = {0, 7, 12};
        switch (gameState[2]) {
        case 0:
            minMoney = 100000;
            break;
        case 1:
            minMoney = 300000;
            break;
        case 2:
            minMoney = 6000000;
            break;
        }
        for (byte i = 0; i < enabledBuildings.length; i++) {
            if (i > maxLevelByDifficulty[gameState[2]]) {
                enabledBuildings[i] = false;
            } else {
                enabledBuildings[i] = true;
            }
        }
        // Each character gets a share of minMoney, and the remainder becomes the loan passed to
        // reset. For example, character 3 in stage 1 gets 300000 / 3 = 100000 and a loan of
        // 200000, and character 2 starts with no share and the whole sum as loan.
        switch (playerId) {
        case 1:
            moneyShare = minMoney * 2 / 3;
            break;
        case 2:
            moneyShare = 0;
            break;
        case 3:
            moneyShare = minMoney / 3;
            break;
        case 4:
            moneyShare = minMoney / 2;
            break;
        case 5:
            moneyShare = minMoney;
            break;
        case 6:
            moneyShare = minMoney / 2;
            break;
        }
        int loan = minMoney - moneyShare;
        player.reset(moneyShare, loan, enabledBuildings);
        players.addElement(player);
        // The view follows each new player, so after a whole stage set-up it rests on the last
        // rival added until nextStage moves it back to player 0.
        setCursor(player.animState[0], player.animState[1], true, false);
    }

    /**
     * Resolves a card tile. Codes 9 to 18 map to cards 0 to 9, whose texts sit at textCards +
     * card. The action always ends through advanceAction(false), once.
     */
    private void applyCard(Player2 player, int cardCode) {
        int currentCard;
        // Codes outside 9 to 18 return without ending the action.
        if ((currentCard = cardCode - 9) < 0 || currentCard > 9) return;
        playSound(1);
        // autoLevel is 1 to 4 four times in five, which shows a fixed line and applies the
        // automatic effect of cards 0 and 6 only. It is 0 one time in five, which asks a yes or no
        // question.
        int autoLevel = nextRandom(5);
        int reply = 0;
        boolean choice = false;
        byte textIndex = 0;
        if (autoLevel > 0) {
            if (currentCard == 6) {
                textIndex = (byte) nextRandom(2);
            }
            canvas.openDialog(canvas.getLine(canvas.texts[textCards + currentCard], textIndex),
                    canvas.animations[eventTable[0][cardCode - 1]][0],
                    gameState[0] == 0 ? 0 : aiDialogDuration);
        } else {
            cachedImage = null;
            String msg = canvas.getLine(canvas.texts[textCards + currentCard], currentCard == 6 ? 2 : 1);
            // Cards 0 to 2 fill the question with a random name from their own list at
            // textCardNames + card. Rivals answer by coin flip, player 0 through confirm.
            if (currentCard <= 2) {
                String[] tags = canvas.splitLines(canvas.texts[textCardNames + currentCard]);
                String tag = tags[nextRandom(tags.length)];
                String[] contents = {tag};
                if (gameState[0] > 0) {
                    choice = nextRandom(2) != 0;
                } else {
                    choice = canvas.confirm(canvas.formatText(msg, contents));
                }
            } else {
                if (gameState[0] > 0) {
                    choice = nextRandom(2) != 0;
                } else {
                    choice = canvas.confirm(msg);
                }
            }
        }
        if (autoLevel == 0) {
            byte base = 2;
            if (currentCard == 6) base++;
            reply = base + (choice ? 0 : 1);
            canvas.openDialog(canvas.getLine(canvas.texts[textCards + currentCard], reply),
                    canvas.animations[eventTable[0][cardCode - 1]][0],
                    gameState[0] == 0 ? 0 : aiDialogDuration);
        }
        // The effects below act on the player's money and on adjustNeed stats. For most cards only
        // the question path changes anything.
        switch (currentCard) {
        case 0:
            if (autoLevel > 0) {
                player.transferTo(null, 0, 2000);
            } else if (choice) {
                player.resources[0] += 2000;
                player.adjustNeed(3, 1);
                player.adjustNeed(4, 1);
                player.adjustNeed(1, -8);
            }
            break;
        case 1:
            if (autoLevel == 0) {
                if (choice) {
                    player.transferTo(null, 0, 500);
                    player.adjustNeed(2, 5);
                } else {
                    player.adjustNeed(1, -10);
                }
            }
            break;
        case 2:
            if (autoLevel == 0) {
                if (choice) {
                    player.transferTo(null, 0, 1500);
                    player.adjustNeed(4, 1);
                    player.adjustNeed(3, 1);
                } else {
                    player.resources[0] += 1500;
                }
            }
            break;
        case 3:
            if (autoLevel == 0) {
                if (choice) {
                    player.transferTo(null, 0, 800);
                } else {
                    player.adjustNeed(1, -4);
                }
            }
            break;
        case 4:
            if (autoLevel == 0) {
                if (choice) {
                    player.transferTo(null, 0, 1500);
                } else {
                    player.resources[0] += 1000;
                    player.adjustNeed(2, -3);
                }
            }
            break;
        case 5:
            if (autoLevel == 0) {
                if (choice) {
                    player.transferTo(null, 0, 2500);
                } else {
                    player.transferTo(null, 0, 1000);
                }
            }
            break;
        case 6:
            if (autoLevel > 0) {
                switch (textIndex) {
                case 0:
                    player.adjustNeed(1, -5);
                    break;
                case 1:
                    player.adjustNeed(2, 5);
                    player.adjustNeed(1, -10);
                    break;
                }
                // This path ends the turn itself and returns, so advanceAction runs only once.
                advanceAction(false);
                return;
            } else if (choice) {
                player.transferTo(null, 0, 2000);
                player.adjustNeed(4, 2);
                player.adjustNeed(3, 1);
            } else {
                player.adjustNeed(4, 3);
                player.adjustNeed(3, 2);
            }
            break;
        case 7:
            if (autoLevel == 0) {
                if (choice) {
                    player.transferTo(null, 0, 1000);
                } else {
                    player.transferTo(null, 0, 1500);
                }
            }
            break;
        case 8:
            if (autoLevel == 0) {
                if (choice) {
                    player.transferTo(null, 0, 1000);
                } else {
                    player.adjustNeed(4, 1);
                    player.adjustNeed(3, 1);
                }
            }
            break;
        case 9:
            if (autoLevel == 0) {
                if (choice) {
                    player.adjustNeed(2, 10);
                    player.adjustNeed(1, -15);
                } else {
                    player.adjustNeed(2, -8);
                }
            }
            break;
        }
        // Every path except card 6's automatic one ends the action here.
        advanceAction(false);
    }

    private void applyEvent(byte eventId, Player2 player) {
        // cachedImage is cleared for every id except 3, including ids that have no case below.
        if (eventId != 3) {
            cachedImage = null;
        }
        // Events 0 and 4 add money straight into resources[0]. Event 3 moves every stock up 10
        // percent and leaves cachedImage alone.
        switch (eventId) {
        case 0:
            player.resources[0] += 2000;
            break;
        case 1:
            player.transferTo(null, 0, 1500);
            break;
        case 2:
            player.transferTo(null, 0, 2000);
            break;
        case 3:
            // Each stock passes through adjustStockPrices with +10, which also recomputes its
            // trend.
            for (byte i = 0; i < stockMarket.length; i++) {
                adjustStockPrices(i, 10);
            }
            break;
        case 4:
            player.resources[0] += 1500;
            return;
        default:
            return;
        }
    }

    private void checkHoliday(byte playerId) {
        // holidayChecked latches on the first call and is not reset here, so later calls return at once
        // even when nothing matched.
        if (holidayChecked) return;
        holidayChecked = !holidayChecked;
        // The holiday texts at textHolidays, textHolidays + 1 and textHolidays + 2 are read as
        // parallel lists of names, months and days.
        String[] texts = canvas.splitLines(canvas.texts[textHolidays]);
        for (byte i = 0; i < texts.length; i++) {
            // Each line of texts[textHolidays+1] and texts[textHolidays+2] must parse as an int, or
            // Integer.parseInt throws NumberFormatException. Line i of those lists pairs with line
            // i of texts[textHolidays]. The first entry matching both date[1] and date[2] is
            // applied as event i.
            int rule = Integer.parseInt(canvas.getLine(canvas.texts[textHolidays + 1], i));
            if (date[1] == rule) {
                rule = Integer.parseInt(canvas.getLine(canvas.texts[textHolidays + 2], i));
                if (date[2] == rule) {
                    Player2 player = (Player2) players.elementAt(playerId);
                    canvas.openDialog(texts[i],
                            canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0],
                            playerId == 0 ? 0 : aiDialogDuration);
                    // The holiday's index becomes the event id, so only the first five holidays
                    // (ids 0 to 4) change anything through applyEvent.
                    applyEvent(i, player);
                    return;
                }
            }
        }
    }

    /**
     * Shows a random tip from a station. playerId here is the station's tile kind, used to pick
     * its animation from eventTable[0].
     */
    private void showTip(byte playerId) {
        String[] list = canvas.splitLines(canvas.texts[textTips]);
        int index = nextRandom(list.length);
        // The last tip line is special. When it is drawn, nine times in ten another tip is drawn
        // instead, and one time in ten it stays and the teleport fare rises by 50.
        if (index == list.length - 1) {
            if (nextRandom(10) != 0) {
                index = nextRandom(list.length - 1);
            } else {
                teleportCost += 50;
                // teleportCost is a short, so going past 32767 wraps to a negative value, which is
                // reset to 400. A value that was already non-positive is reset too. Example: 32750
                // + 50 wraps to -32736, then becomes 400.
                if (teleportCost <= 0) teleportCost = 400;
            }
        }
        canvas.openDialog(list[index], canvas.animations[eventTable[0][playerId - 1]][0],
                gameState[0] == 0 && index != list.length - 1 ? 0 : aiDialogDuration);
        // The tip replaces the scrolling message only while no price event is counting down.
        if (activeEvent[2] <= 0) {
            setMessage(list[index]);
        }
    }

    /**
     * Runs a news station: starts a price event when none is active, otherwise may award a region
     * bonus or show a tip or news item. It always ends the action.
     */
    public final void runNewsStation(byte playerId) {
        playSound(1);
        // A new price effect starts only when all three activeEvent bytes are zero.
        if (activeEvent[0] == activeEvent[1] && activeEvent[1] == activeEvent[2] && activeEvent[2] == 0) {
            int roll = nextRandom(3) + 1;
            activeEvent[0] = (byte) roll;
            switch (activeEvent[0]) {
            case 1:
                roll = nextRandom(regionPrices.length);
                break;
            case 2:
                roll = nextRandom(roomPrices.length);
                break;
            case 3:
                roll = nextRandom(itemPrices.length);
                break;
            }
            activeEvent[1] = (byte) roll;
            // activeEvent holds the kind (1 to 3), the target index within the matching array, and a
            // count of 7.
            activeEvent[2] = 7;
            // Roll 0 scales the target to 180 percent of its base price and roll 1 to 20 percent,
            // and the same roll picks the good or bad text block. For example, a base of 500
            // becomes 900 or 100.
            short[] effectScale = {180, 20};
            roll = nextRandom(2);
            String[] lines = null;
            String base = null;
            String[] args = {""};
            switch (activeEvent[0]) {
            case 1:
                lines = canvas.splitLines(canvas.texts[textRegionEvents + roll]);
                args[0] = canvas.getLine(canvas.texts[textRegions], activeEvent[1]);
                break;
            case 2:
                lines = canvas.splitLines(canvas.texts[textRoomEvents + roll]);
                args[0] = canvas.getLine(canvas.texts[textRoomTypes], activeEvent[1] + 1);
                break;
            case 3:
                // Kind 3 has two text blocks per target, selected by activeEvent[1] * 2 plus the
                // roll.
                lines = canvas.splitLines(canvas.texts[textItemEvents + activeEvent[1] * 2 + roll]);
                args[0] = canvas.getLine(canvas.texts[textItemNames], activeEvent[1]);
                break;
            }
            // One random line of the chosen block is formatted with the target's name and shown
            // both as a dialog and as the scrolling message.
            String str = lines[nextRandom(lines.length)];
            canvas.openDialog(canvas.formatText(str, args),
                           canvas.animations[eventTable[0][playerId - 1]][0], gameState[0] == 0 ? 0 : aiDialogDuration);
            setMessage(canvas.formatText(str, args));
            // The price is written directly here rather than through setRegionPrice and its peers,
            // because activeEvent was already filled above.
            switch (activeEvent[0]) {
            case 1:
                regionPrices[activeEvent[1]] = (short) scalePercent(baseRegionPrices[activeEvent[1]], effectScale[roll]);
                break;
            case 2:
                roomPrices[activeEvent[1]] = (short) scalePercent(baseRoomPrices[activeEvent[1]], effectScale[roll]);
                break;
            case 3:
                itemPrices[activeEvent[1]] = (short) scalePercent(baseItemPrices[activeEvent[1]], effectScale[roll]);
                break;
            }
        } else {
            // When no bonus is awarded, one roll in three shows a tip and the rest the
            // news.
            if (!awardBonus()) {
                if (nextRandom(3) == 0) {
                    showTip(playerId);
                } else {
                    showNews(gameState[0], playerId);
                }
            }
        }
        // Every branch ends the action here.
        advanceAction(false);
    }

    /**
     * Shows one random news item for the current player. The argument named playerId is the player
     * index and cardIndex the station's tile kind.
     */
    private void showNews(final byte playerId, byte cardIndex) {
        Player2 player = (Player2) players.elementAt(playerId);
        String str = null;
        int r;
        // Good and bad news are equally likely. The line drawn also selects the effect in
        // applyGoodNews or applyBadNews.
        if ((r = nextRandom(2)) == 0) {
            String[] moneys = canvas.splitLines(canvas.texts[textGoodNews]);
            r = nextRandom(moneys.length);
            applyGoodNews(r, player, moneys[r], cardIndex);
        } else {
            String[] scores = canvas.splitLines(canvas.texts[textBadNews]);
            r = nextRandom(scores.length);
            applyBadNews(r, player, scores[r], cardIndex);
        }
    }

    /**
     * Shows a bad news line, applies effect index, then shows the character's reaction line from
     * textBadEventQuotes.
     */
    private void applyBadNews(int index, Player2 player, String msg, byte cardIndex) {
        canvas.openDialog(msg,
                canvas.animations[eventTable[0][cardIndex - 1]][0],
                gameState[0] == 0 ? 0 : aiDialogDuration);
        switch (index) {
        case 0:
            player.adjustNeed(1, -10);
            break;
        case 1:
            player.adjustNeed(4, 1);
            player.adjustNeed(3, 3);
            break;
        case 2:
            player.adjustNeed(4, 3);
            player.adjustNeed(3, 2);
            break;
        case 3:
            player.adjustNeed(4, 3);
            player.adjustNeed(3, 2);
            break;
        case 4:
            player.adjustNeed(4, 5);
            player.adjustNeed(3, 2);
            break;
        case 5:
            player.adjustNeed(4, 4);
            player.adjustNeed(3, 3);
            break;
        case 6:
            player.adjustNeed(4, 3);
            player.adjustNeed(3, 1);
            break;
        case 7:
            // Bad news 7 closes the stock market for 10 days; runStockStep and aiTradeStocks
            // refuse trades until nextDay has counted it down.
            gameState[3] = 10;
            break;
        }
        // index is reused here as the portrait slot, character id + 10, in eventTable[1].
        index = player.status[0] + 11 - 1;
        canvas.openDialog(canvas.getLine(canvas.texts[textBadEventQuotes], player.status[0] - 1),
                canvas.animations[eventTable[1][index]][0],
                gameState[0] == 0 ? 0 : aiDialogDuration);
    }

    /**
     * Shows a good news line, applies effect index, then shows the character's reaction from
     * textGoodEventQuotes.
     */
    private void applyGoodNews(int index, Player2 player, String msg, byte cardIndex) {
        canvas.openDialog(msg,
                canvas.animations[eventTable[0][cardIndex - 1]][0],
                gameState[0] == 0 ? 0 : aiDialogDuration);
        switch (index) {
        case 0:
            player.resources[0] += 1500;
            break;
        case 1:
            player.resources[0] += 1000;
            break;
        case 2:
            // Good news 2 lifts every stock 15 percent.
            for (byte i = 0; i < stockMarket.length; i++) {
                adjustStockPrices(i, 15);
            }
            break;
        case 3:
            // first cell owned by this player whose type has a level table
            for (byte i = 0; i < cells.length; i++) {
                if (cells[i].data[3] == player.status[0] && cells[i].data[2] < roomUpgrades.length) {
                    // The cell changes to a random entry of its row in roomUpgrades, at a price of
                    // 0.
                    player.changeRoom(i, roomUpgrades[cells[i].data[2]][nextRandom(roomUpgrades[cells[i].data[2]].length)], 0);
                    break;
                }
            }
            break;
        case 4:
            player.resources[0] += 3000;
            break;
        case 5:
            player.adjustNeed(1, 10);
            break;
        case 6:
            player.resources[1] += 2000;
            break;
        case 7:
            player.adjustNeed(2, 10);
            break;
        }
        index = player.status[0] + 11 - 1;
        canvas.openDialog(canvas.getLine(canvas.texts[textGoodEventQuotes], player.status[0] - 1),
                canvas.animations[eventTable[1][index]][0],
                gameState[0] == 0 ? 0 : aiDialogDuration);
    }

    /**
     * Runs the current player's action actionStep[0] once per tick in phase 3. state is the key
     * pressed, passed on to animatePlayer.
     */
    private void handleState(int state) {
        // actionStep[1] of -1 means the previous step asked for a redraw. This call only refreshes and
        // moves the step to 0, so the state's work restarts on the next call.
        if (actionStep[1] == -1) {
            canvas.refresh();
            actionStep[1]++;
            return;
        }
        // Actions in turn order: 0 start of turn and info, 1 stocks, 2 skills or random event, 3
        // walking, 4 bank, 5 the tile reached, 6 shop. Computer players advance through each
        // action in one call, while player 0's step machines move forward over many calls.
        switch (actionStep[0]) {
        case 0:
            checkHolidayForCurrentPlayer();
            Player2 player;
            // A player whose status[4] is positive gets a message, and the turn moves on through
            // nextPlayer instead of the usual phase.
            if ((player = (Player2) players.elementAt(gameState[0])).status[4] > 0) {
                String message = canvas.getLine(canvas.texts[textIllness], player.status[3]) + canvas.getLine(canvas.texts[textIllness], 4) + player.status[4]
                        + canvas.getLine(canvas.texts[textIllness], 0);
                canvas.openDialog(message,
                        canvas.animations[eventTable[1][player.status[0] - 1 + 11]][player.status[3]],
                        gameState[0] == 0 ? 0 : aiDialogDuration);
                nextPlayer();
                return;
            }
            // Player 0's start of turn animates the player with the key and serves the info screen
            // while it is open. Rivals skip straight to action 1.
            if (gameState[0] == 0) {
                animatePlayer(state, gameState[0]);
                runPlayerInfoStep(gameState[1]);
            } else {
                advanceAction(false);
            }
            return;
        // Player 0 gets the stock screen, rivals trade automatically. Either way the HUD is
        // rebuilt only when something changed.
        case 1:
            if (gameState[0] == 0) {
                runStockStep(gameState[0]);
            } else {
                if (aiTradeStocks(gameState[0])) cachedImage = null;
                advanceAction(false);
            }
            return;
        // Player 0 gets the skill list, rivals may get a random event.
        case 2:
            if (gameState[0] == 0) {
                runSkillStep(gameState[0]);
            } else {
                rollEvent(gameState[0]);
                advanceAction(false);
            }
            return;
        case 3:
            // Walking is the same for both kinds of player; animatePlayer is called with the key
            // each tick.
            animatePlayer(state, gameState[0]);
            return;
        case 4:
            if (gameState[0] == 0) {
                runBankStep(gameState[0], activeIndex);
            } else {
                aiManageMoney(gameState[0]);
                cachedImage = null;
            }
            return;
        case 5:
            // applyAction advances the action on every path, so only the accepted case needs more
            // here, namely a HUD rebuild.
            if (applyAction(gameState[0])) {
                cachedImage = null;
                return;
            }
            break;
        // Player 0 shops through runBuyStep. Rivals try buying first and try selling only when
        // nothing was bought.
        case 6:
            if (gameState[0] == 0) {
                runBuyStep(gameState[0]);
            } else {
                if (aiBuyItems(gameState[0])) cachedImage = null;
                else if (aiSellItems(gameState[0])) cachedImage = null;
                advanceAction(false);
            }
        }
    }

	/**
	 * Runs one step of a shop visit per call; actionStep[1] is the step, and -1 or an early advanceAction
	 * leaves the shop.
	 */
	private void runBuyStep(byte playerIndex)
	{
		Player2 player;
		// A player whose status[3] is above 1 cannot shop; the turn ends at once.
		if ((player = (Player2)players.elementAt(playerIndex)).status[3] > 1)
		{
			advanceAction(false);
			return;
		}

		// target[0] is the kind of the tile next to the player, and target[3] its cell index when
		// the tile is a lot.
		byte[] target = findAdjacent(player);
		switch (actionStep[1])
		{
		case 0:
			if (target[0] < 1 || target[0] > 6)
			{
				advanceAction(false);
				return;
			}
			else
			{
				activeIndex = 0;
				selectionOffset = 0;
				actionStep[1]++;
				return;
			}
		case 1:
		{
			// The shop menu title names the lot as region name, cell number and a suffix line,
			// followed by the room type.
			String goods = canvas.getLine(canvas.texts[textRoomTypes], cells[target[3]].data[2]);
			String lot = canvas.getLine(canvas.texts[textRegions], cells[target[3]].data[0]) + cells[target[3]].data[1] + canvas.getLine(canvas.texts[textMessages], 8);
			String msg = canvas.getLine(canvas.texts[textMessages], 35) + "\n" + lot + goods;
			String[] options = canvas.splitLines(canvas.texts[textShopMenu]);
			setNames(canvas.getLine(canvas.texts[5], labelOk), canvas.getLine(canvas.texts[5], labelExit));
			// selectionOffset keeps the menu choice for steps 2 and 3: 0 buys, 1 sells.
			selectionOffset = chooseFromList(msg, options, selectionOffset);
			if (selectionOffset < 0)  // cancel
			{
				advanceAction(false);
				return;
			}
			else
			{
				actionStep[1]++;
				return;
			}
		}
		case 2:
		{
			// picked is the chosen row, or -1 when the list was cancelled or the player holds no
			// items to sell; -1 reopens the shop menu.
			int picked = -1;
			switch (selectionOffset)
			{
			case 0:  // buy
				setNames(canvas.getLine(canvas.texts[5], labelBuyItem), canvas.getLine(canvas.texts[5], labelBack));
				picked = pickItemToBuy(target[0], player, cells[target[3]].data[3], activeIndex);
				break;
			case 1:  // sell
				setNames(canvas.getLine(canvas.texts[5], labelSellItem), canvas.getLine(canvas.texts[5], labelBack));
				// With the shop kind as first argument, the sell list adds a rolled offer column
				// that step 3 reads back from sellOffers.
				picked = pickListItems(target[0], player, 0);
				break;
			}
			if (picked >= 0)  // not cancel
			{
				setActiveIndex(picked);
				actionStep[1]++;
			}
			else
			{
				actionStep[1] = -1;
			}
			return;
		}
		case 3:
		{
			int max = 0;  // largest amount allowed
			switch (selectionOffset)
			{
			case 0:
				// canAdd refuses this item, so the step returns to the item list without a prompt.
				if (!player.canAdd(rowIndexes[activeIndex]))
				{
					actionStep[1] = 2;
					return;
				}
				// The buy limit is what resources[0] pays for, capped so the holding stays at 20.
				// For example, 1000 at a price of 150 affords 6, but holding 17 leaves room for 3,
				// so the prompt allows 3.
				int affordable = player.resources[0] / listPrices[activeIndex];
				byte held = player.indexOfItem(rowIndexes[activeIndex]);
				byte room = 20;  // at most 20 of one item
				if (held >= 0)
				{
					room = (byte)(20 - ((Item)player.items.elementAt(held)).data[2]);
				}
				if ((max = clamp(affordable, 0, room)) <= 0)
				{
					canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 36), null, 0);
					actionStep[1] = 2;
					return;
				}
				break;
			case 1:
				// Selling allows up to the whole count of the chosen held item.
				max = ((Item)player.items.elementAt(activeIndex)).data[2];
				break;
			}

			String prompt = canvas.getLine(canvas.texts[textMessages], 16);

			setNames(canvas.getLine(canvas.texts[5], labelOk), canvas.getLine(canvas.texts[5], labelCancel));
			int amount = inputNumber(prompt, 0, max, false);
			if (amount > 0)
			{
				cachedImage = null;
				switch (selectionOffset)
				{
				case 0:
					player.addItem(rowIndexes[activeIndex], listPrices[activeIndex], amount);
					break;
				case 1:
					// The value parsed here is the rolled offer for this row, and it is passed to
					// sellItem as the price.
					int id = Integer.parseInt(sellOffers.elementAt(activeIndex).toString());
					player.sellItem(rowIndexes[activeIndex], id, amount);
					break;
				}
			}
			// Back to step 2, so the same list opens again after each trade.
			actionStep[1] = 2;
			break;
		}
		}
	}

	/**
	 * Resolves the tile next to the player once movement ends: lots (kinds 0 to 6), the news
	 * station (7), the bank (8), cards (9 to 18), teleports (19 to 23) and the skill shop (24).
	 * Returns true when a purchase, build, rent or skill was taken.
	 */
	public final boolean applyAction(byte playerIndex)
	{
		boolean accepted = false;
		Player2 player = (Player2)players.elementAt(playerIndex);
		// findAdjacent returns -1 in every slot when no tile matches, which falls through to the
		// final else.
		byte[] target = findAdjacent(player);
		if (player.status[3] > 1)
		{
			advanceAction(false);
			return false;
		}
		// Lot tiles are the ones findAdjacent reads through object 17. Their kind 0 to 6 comes
		// with a cell index in target[3].
		if (target[0] >= 0 && target[0] <= 6)
		{
			String ownerName = canvas.getLine(canvas.texts[textPlayerNames], cells[target[3]].data[3]);
			String msg = canvas.getLine(canvas.texts[textRegions], cells[target[3]].data[0]) + cells[target[3]].data[1] + canvas.getLine(canvas.texts[textMessages], 8);
			String goods = canvas.getLine(canvas.texts[textRoomTypes], cells[target[3]].data[2]);

			switch (cells[target[3]].data[3])  // owner
			{
			case 0:  // unowned lot
			{
				// A lot costs its region's base price plus its own value.
				int total = regionPrices[cells[target[3]].data[0]] + cells[target[3]].value;
				String[] params = new String[]{ String.valueOf(total), msg, goods };
				// Rivals buy without a prompt; player 0 is asked with the price, lot and room type
				// filled into message 38.
				if (playerIndex > 0 || (playerIndex == 0 && canvas.confirm(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 38), params))))
				{
					accepted = true;
					player.buyCell(target[3], total);
				}
				break;
			}
			default:
				if (cells[target[3]].data[3] == player.status[0])  // own lot
				{
					// The goods type indexes roomUpgrades; types beyond the table have no prize, so
					// nothing is offered.
					if (cells[target[3]].data[2] >= roomUpgrades.length)
					{
						break;
					}

					String buildPrompt = canvas.getLine(canvas.texts[textMessages], 39);

					// A room type with its own row in roomUpgrades offers those types, each priced
					// from roomPrices at type minus 1.
					byte[] buildTypes = upgradesOf(cells[target[3]].data[2]);
					String[] buildChoices = new String[buildTypes.length];
					for (byte i = 0; i < buildChoices.length; i++)
					{
						buildChoices[i] = (canvas.getLine(canvas.texts[textRoomTypes], buildTypes[i])
								+ canvas.getLine(canvas.texts[textMessages], 40) + roomPrices[buildTypes[i] - 1]);
					}

					setNames(canvas.getLine(canvas.texts[5], labelBuild), canvas.getLine(canvas.texts[5], labelCancel));

					// Rivals pick a random upgrade. Player 0 picks from the list or cancels with
					// -1, which leaves without building.
					int buildChoice = playerIndex == 0 ? chooseFromList(buildPrompt, buildChoices, 0) : nextRandom(buildTypes.length);
					if (buildChoice < 0)  // give up
					{
						break;
					}
					else
					{
						accepted = true;
					}
					// The chosen room type comes from the cell's row in roomUpgrades, and its
					// price from roomPrices at that type minus 1.
					player.changeRoom(target[3], roomUpgrades[cells[target[3]].data[2]][buildChoice], roomPrices[roomUpgrades[cells[target[3]].data[2]][buildChoice] - 1]);
				}
				else
				{
					for (byte i = 0; i < players.size(); i++)
					{
						Player2 otherPlayer;
						// No rent is due when the lot's owner is another player whose status[3] is
						// above 1; the turn ends at once.
						if (i != playerIndex && (otherPlayer = (Player2)players.elementAt(i)).status[0] == cells[target[3]].data[3] && otherPlayer.status[3] > 1)
						{
							canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 41), null, playerIndex == 0 ? 0 : aiDialogDuration);
							advanceAction(false);  // owner is held
							return false;
						}
					}
					accepted = true;  // pay the owner
					// The rent is groupValue: a tenth of the value of every cell sharing this
					// cell's data[0] and owner, and at least 1 when that total is positive.
					int index = groupValue(target[3]);
					String[] params = new String[] { ownerName, String.valueOf(index) };
					canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 42), params), null, playerIndex == 0 ? 0 : aiDialogDuration);
					// Owner portraits start at offset 11 in eventTable[1], so owner id 1 maps to
					// entry 11.
					canvas.openDialog(canvas.getLine(canvas.texts[textBadEventQuotes], player.status[0] - 1), canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0], playerIndex == 0 ? 0 : aiDialogDuration);
					// The rent is passed to transfer together with the owner id from the cell, so
					// the paying player needs no index of the owner.
					player.transfer(cells[target[3]].data[3], 1, index);
				}
				break;
			}
			// Every lot branch except the held-owner case ends the action here.
			advanceAction(false);
		}
		else if (target[0] == 24)
		{
			setNames(canvas.getLine(canvas.texts[5], labelAcquire), canvas.getLine(canvas.texts[5], labelExit));

			int picked;
			// The skill list is drawn with the shop's animation as icon. A cancel, or a player who
			// already owns every skill, ends the action with nothing bought.
			if ((picked = pickSkillToLearn(gameState[0], target, 0, canvas.animations[eventTable[0][target[0] - 1]][0])) >= 0)
			{
				accepted = true;
				// Skill prices are parsed from textSkillPrices by the skill id of the chosen row.
				// A price above the money held only shows a message.
				int cost = Integer.parseInt(canvas.getLine(canvas.texts[textSkillPrices], rowIndexes[picked]));
				if (player.resources[0] < cost)
				{
					canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 43), canvas.animations[eventTable[0][target[0] - 1]][0], 0);
				}
				else
				{
					player.resources[0] -= cost;
					player.unlocked[rowIndexes[picked]] = true;
				}
			}
			advanceAction(false);
		}
		else if (target[0] == 7)
		{
			// runNewsStation ends the action itself.
			runNewsStation(target[0]);
		}
		else if (target[0] == 8)
		{
			// Target 8 lets player 0 act through the UI, while computer players call
			// aiManageMoney.
			if (playerIndex == 0)
			{
				runBankStep(playerIndex, activeIndex);
			}
			else
			{
				aiManageMoney(playerIndex);
			}
		}
		else if (target[0] >= 19 && target[0] <= 23)
		{
			// activeIndex is the last chosen row, so a reopened destination list starts where it
			// was.
			useTeleportStation(player, target[0], activeIndex);
		}
		else if (target[0] >= 9 && target[0] <= 18)
		{
			// applyCard ends the action itself.
			applyCard(player, target[0]);
		}
		else
		{
			// Tiles of any other kind end the action with nothing to do.
			advanceAction(false);
		}
		return accepted;
	}

	/**
	 * Runs a game-menu command for player 0: 0 opens the player info screen, 1 saves to slot 0, 2
	 * jumps to the skill action, 3 shows price records, 4 help, 5 the next sound mode, 6 exit.
	 */
	final void runCommand(int param)
	{
		switch (param)
		{
		case 0:
			// Opening a trade records the current player in gameState[1].
			gameState[1] = gameState[0];
			playerInfoOpen = true;
			break;
		case 1:
			if (!saveState(0))
			{
				canvas.openDialog(canvas.getText(4, 5), null, 0);
			}
			break;
		case 2:
			// Action 2 with step -1 makes handleState refresh and then open the skill list.
			actionStep[0] = 2;
			actionStep[1] = -1;
			break;
		case 3:
			showPriceRecords();
			break;
		case 4:
			canvas.showHelp();
			break;
		case 5:
			nextSoundMode();
			break;
		case 6:
			// On a confirmed exit done stops the game loop; a failed save leaves the game running.
			if (confirmExit(true))
			{
				done = true;
			}
			break;
		}
	}

	/**
	 * Runs a teleport station of kind 19 to 23 for the current player, letting it pay the fare to
	 * move beside another station. It always ends the action.
	 */
	public final void useTeleportStation(Player2 player, byte stationKind, int initialChoice)  // cells 19 - 23
	{
		byte[] target = findAdjacent(player);
		if (target[0] >= 19 && target[0] <= 23)
		{
			// Indexed by gameState[2], this gives the last destination that may be chosen; 0 means
			// no travel. For example, gameState[2] = 1 allows destinations 0 to 2.
			byte[] lastDestinationByStage = new byte[] { 0, 2, 4 };  // last selectable option per gameState[2]
			int destination;

			if (lastDestinationByStage[gameState[2]] <= 0)
			{
				canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 44), canvas.animations[eventTable[0][stationKind - 1]][0], 0);
				advanceAction(false);
				return;
			}
			String stationName = (canvas.getLine(canvas.texts[textDestinations], stationKind - 19)
					+ canvas.getLine(canvas.texts[textDestinations + 1], 0)
					+ canvas.getLine(canvas.texts[textDestinations + 1], 1));
			String[] fareArgs = new String[] {String.valueOf(teleportCost) };
			String text = (stationName + "\n"
					+ canvas.getLine(canvas.texts[textMessages], 45) + "\n"
					+ canvas.formatText(canvas.getLine(canvas.texts[textMessages], 46), fareArgs));
			String[] stationNames = canvas.splitLines(canvas.texts[textDestinations]);
			String[] destinations = new String[lastDestinationByStage[gameState[2]] + 1];
			for (byte i = 0; i <= lastDestinationByStage[gameState[2]]; i++)
			{
				destinations[i] = stationNames[i];
			}

			setNames(canvas.getLine(canvas.texts[5], labelOk), canvas.getLine(canvas.texts[5], labelExit));
			// Rivals draw from -1 to the stage's last destination, where -1 means they stay. In
			// stage 1 that is -1 to 2.
			destination = gameState[0] == 0 ? chooseFromList(text, destinations, initialChoice) : nextRandom(lastDestinationByStage[gameState[2]] + 2) - 1;
			if (destination >= 0)  // not cancel
			{
				cachedImage = null;
				if (player.resources[0] >= teleportCost)  // can pay
				{
					// Choosing the station the player is at costs the fare but does not move the
					// player.
					if (stationKind - 19 == destination)  // already here
					{
						String[] param = new String[] { stationName };
						text = canvas.formatText(canvas.getLine(canvas.texts[textMessages], 47), param);
						canvas.openDialog(text, canvas.animations[eventTable[0][stationKind - 1]][0], gameState[0] == 0 ? 0 : aiDialogDuration);
					}
					else
					{
						String[] msg = new String[] { canvas.getLine(canvas.texts[textDestinations], destination),
								canvas.getLine(canvas.texts[textDestinations + 1], 1)
						};
						canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 48), msg), canvas.animations[eventTable[0][stationKind - 1]][0], gameState[0] == 0 ? 0 : aiDialogDuration);
						// findNeighbor looks for the first tile whose kind field equals the
						// destination's tile kind and returns a random free tile beside it, or -1
						// when none is free.
						byte[] stationTile = findNeighbor(new byte[] { 2, (byte)(19 + destination) }, null);
						player.animState[0] = stationTile[0];
						player.animState[1] = stationTile[1];
						mapToScreen(player.animState[0], player.animState[1], player.position);
						setCursor(player.animState[0], player.animState[1], true, false);
					}
					// The fare is charged on both the move and the stay paths, and only when
					// resources[0] covers it.
					player.transferTo(null, 0, teleportCost);
				}
				else
				{
					canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 36), null, gameState[0] == 0 ? 0 : aiDialogDuration);  // not enough money
				}
			}
		}
		// Reached on every path, including cancel and a lack of money.
		advanceAction(false);
	}

	/**
	 * One call in five looks for regions held by a single owner and, if any exist, pays one owner
	 * a bonus and returns all of that region's cells. Returns true only when a bonus was paid.
	 */
	private boolean awardBonus()  // bonus for a region owned wholly by one player
	{
		// Four calls in five return at once, which lets runNewsStation fall back to a tip or news.
		if ((nextRandom(5)) > 0)
		{
			return false;
		}

		Vector accounts = new Vector();
		for (byte i = 0; i < regionPrices.length; i++)  // for all regions
		{
			byte owner;
			// soleOwner returns the owner only when every cell of the region is owned by it and
			// built, so each entry is {region, owner}.
			if ((owner = soleOwner(i)) > 0)
			{
				accounts.addElement(new byte[] { i, owner });  // region, owner
			}
		}

		int accountCount;

		if ((accountCount = accounts.size()) > 0)
		{
			byte[] monopoly = (byte[])accounts.elementAt(nextRandom(accountCount));

			for (byte i = 0; i < players.size(); i++)
			{
				Player2 player;
				if ((player = (Player2)players.elementAt(i)).status[0] == monopoly[1])  // find the owner
				{
					int value;
					// The bonus is ten times the region's total cell value, and at least 1. For
					// example, cells worth 800 and 1200 pay 20000 into resources[1].
					if ((value = 10 * regionValue(monopoly[0])) <= 0)
					{
						value = 1;
					}
					String[] param ={ canvas.getLine(canvas.texts[textRegions], monopoly[0]), canvas.getLine(canvas.texts[textPlayerNames], player.status[0]), String.valueOf(value) };
					canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 22), param), canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0], gameState[0] == 0 ? 0 : aiDialogDuration);
					player.resources[1] += value;

					// After the payout every cell of the region goes back to room type 0 and loses
					// its owner.
					for (byte b = 0; b < cells.length; b++)
					{
						if (cells[b].data[0] == monopoly[0])
						{
							player.changeRoom(b, 0, 0);
							player.setOwner(b, null);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	// frees the player's lots and returns the player's shares to the market
	private void releaseAssets(byte playerIndex)
	{
		Player2 player = (Player2)players.elementAt(playerIndex);
		// Ownership is cleared by scanning the grid rather than the cells, so only cells that
		// appear on a tile are freed.
		for (byte row = 0; row < mapInfo[11]; row++)
		{
			for (byte column = (byte)(mapInfo[10] - 1); column >= 0; column--)
			{
				int cellNumber;
				// Scans the mapInfo[11] by mapInfo[10] tile grid; the cell number sits in each
				// tile's bits, 1-based, with 0 meaning no cell.
				if ((cellNumber = (grid[row][column] >> bytes[4]) & params[3]) > 0  // cell number of the tile
						&& cells[cellNumber - 1].data[3] > 0 && cells[cellNumber - 1].data[3] == player.status[0])
				{
					cells[cellNumber - 1].data[3] = 0;
				}
			}
		}
		for (byte b = 0; b < player.stock.length; b++)
		{
			if (player.stock[b][1] > 0)
			{
				// Shares the player held go back into the market's available count stockMarket[b][2].
				stockMarket[b][2] += player.stock[b][1];
			}
		}
	}

	/**
	 * Runs the player info screen as steps. playerIndex is gameState[1], the player being viewed,
	 * which the left and right keys in showDetails change.
	 */
	private void runPlayerInfoStep(byte playerIndex)
	{
		if (!playerInfoOpen)
		{
			return;
		}
		Player2 player;
		// Other players' trade menus follow player 0's unlocked[7]; on player 0's own turn the full
		// menu is always shown.
		boolean isPlayerTurn = (player = (Player2)players.elementAt(0)).unlocked[7];

		if (playerIndex == 0)
		{
			isPlayerTurn = true;
		}

		Player2 otherPlayer = (Player2) players.elementAt(playerIndex);
		// Step 0 prepares, step 1 shows the details, and step 2 acts on rows 3 to 6 that only
		// player 0's own page offers. Step 3 shows the lots of the chosen room type.
		switch (actionStep[1])
		{
		case 0:
			if (pendingRefresh)
			{
				activeIndex = 0;
				selectionOffset = 0;
			}
			actionStep[1]++;
			return;
		case 1:
			pendingRefresh = false;
			selectionOffset = showDetails(playerIndex, selectionOffset, isPlayerTurn);
			if (selectionOffset >= 0)
			{
				// Rows 3 and up lead on only on player 0's page. Other choices, including a player
				// switch that returns row 0 with -1, redisplay the page.
				if (playerIndex == 0 && selectionOffset >= 3)
				{
					actionStep[1]++;
				}
				else
				{
					actionStep[1] = -1;
				}
			}
			else // cancelled
			{
				// A cancel closes the info screen, and the next start-of-turn call returns at
				// once.
				playerInfoOpen = false;
				actionStep[1] = -1;
			}
			return;
		case 2:
			// Row 3 closes the screen and ends the start-of-turn action.
			if (selectionOffset == 3)
			{
				playerInfoOpen = false;
				advanceAction(false);
			}
			else if (selectionOffset == 4)
			{
				setNames("", canvas.getLine(canvas.texts[5], labelBack));
				// Row 4 lists the player's items without an offer column, and the result is only
				// viewed.
				pickListItems(0, otherPlayer, 0);
				actionStep[1] = -1;
				return;
			}
			else if (selectionOffset == 5)
			{
				setNames(canvas.getLine(canvas.texts[5], labelChoose), canvas.getLine(canvas.texts[5], labelBack));
				// Row 5 picks a room type, and step 3 lists the player's lots of that type.
				int picked = pickRoomType(otherPlayer, activeIndex);
				if (picked >= 0)
				{
					setActiveIndex(picked);
					actionStep[1]++;
				}
				else
				{
					actionStep[1] = -1;
				}
			}
			else if (selectionOffset == 6)
			{
				// Row 6 reports status[5], or a fixed message when it is zero or less.
				if (otherPlayer.status[5] <= 0)
				{
					canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 4), canvas.animations[eventTable[1][otherPlayer.status[0] - 1 + 11]][0], 0);
				}
				else
				{
					String[] param = new String[] {String.valueOf(otherPlayer.status[5]) };
					canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 5), param), canvas.animations[eventTable[1][otherPlayer.status[0] - 1 + 11]][0], 0);
				}
				actionStep[1] = -1;
				return;
			}
			return;
		case 3:
			if (selectionOffset == 5)
			{
				setNames("", canvas.getLine(canvas.texts[5], labelBack));
				showOwnedLots(otherPlayer, activeIndex);
				actionStep[1] = -1;
				return;
			}
			return;
		default:
			return;
		}
	}

	// browses the help pages; returns the page, or -1 when closed with the right soft key
	private int chooseCharacter()
	{
		// Blocks until a page is chosen or the screen is cancelled. Each page is a character's
		// text, wrapped to the screen width less four margins.
		selectedRow = 0;
		selectionOffset = 0;

		choices = canvas.splitLines(canvas.getLine(canvas.texts[textCharacterPages], selectedRow), ShopCanvas.screenWidth - canvas.margins[0] * 4);

		boolean waiting = true;

		setNames(canvas.getLine(canvas.texts[5], labelBrowse), canvas.getLine(canvas.texts[5], labelBack));
		canvas.refresh();

		while (waiting)
		{
			int key;

			// pollKey(-1) returns 0 while no key is pressed, and the screen is redrawn after every
			// poll.
			if ((key = canvas.pollKey(-1)) != 0)
			{
				switch (key)
				{
				case -7:
					if (softKeyLabels[rightLabelSlot].length() > 0)
					{
						waiting = false;
						selectedRow = -1;
					}
					break;
				case -5:
				case -6:
					if (softKeyLabels[leftLabelSlot].length() > 0)
					{
						waiting = false;
					}
					break;
				case -2:
					selectionOffset++;
					// The scroll wraps to the top once the window would pass the end. The window
					// height in lines is boxHeight / canvas.lineHeight, where boxHeight is the
					// value drawDetailPanel stores while painting this screen.
					if (selectionOffset +  boxHeight / canvas.lineHeight > choices.length)
					{
						selectionOffset = 0;
					}
					break;
				case -1:
					selectionOffset--;
					if (selectionOffset < 0)
					{
						// Scrolling up from the top jumps to the last full window, or to 0 for a
						// page that fits.
						selectionOffset = Math.max(0, choices.length - boxHeight / canvas.lineHeight);
					}
					break;
				case -4:  // right
					// Changing page wraps round characterCount and resets the scroll.
					selectedRow++;
					if (selectedRow >= characterCount)
					{
						selectedRow = 0;
					}
					selectionOffset = 0;

					choices = canvas.splitLines(canvas.getLine(canvas.texts[textCharacterPages], selectedRow), ShopCanvas.screenWidth - canvas.margins[0] * 4);
					break;
				case -3:
					selectedRow--;
					if (selectedRow < 0)
					{
						selectedRow = (byte)(characterCount - 1);
					}
					selectionOffset = 0;

					choices = canvas.splitLines(canvas.getLine(canvas.texts[textCharacterPages], selectedRow), ShopCanvas.screenWidth - canvas.margins[0] * 4);
					break;
				}
			}
			canvas.refresh();
		}
		// The page index is returned after the dialog state is cleared; tick adds 1 to turn it
		// into a character id.
		choices = null;
		setNames("", "");
		canvas.refresh();
		return selectedRow;
	}

	/**
	 * Runs one step of stock trading per call; actionStep[1] is the step.
	 */
	private void runStockStep(byte playerIndex)
	{
		// While gameState[3] is above 0, trading is closed and the count is shown.
		if (gameState[3] > 0)
		{
			String[] params = { String.valueOf(gameState[3]) };
			canvas.openDialog(canvas.formatText(canvas.getLine(canvas.texts[textMessages], 27), params), null, 0);
			advanceAction(true);
			return;
		}

		byte weekday;

		if ((weekday = dayOfWeek(date[0], date[1], date[2])) == 0
				|| weekday == 6)  // no trading on day 0 or 6
		{
			canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 28), null, 0);
			advanceAction(true);
			return;
		}
		// Steps: 0 reset, 1 stock table, 2 buy or sell, 3 amount. Step 1 cancels the action, and
		// every later step returns to 1 or 2.
		switch (actionStep[1])  // step index
		{
		case 0:
			activeIndex = 0;
			selectionOffset = 0;
			actionStep[1]++;
			return ;
		case 1:
		{
			setNames(canvas.getLine(canvas.texts[5], labelSelectStock), canvas.getLine(canvas.texts[5], labelExit));
			int picked;
			if ((picked = showStockTable(playerIndex, activeIndex)) >= 0)
			{
				setActiveIndex(picked);
				actionStep[1]++;
			}
			else
			{
				advanceAction(true);
			}
			return;
		}
		case 2:
		{
			String options = canvas.getLine(canvas.texts[textMessages], 10);
			String[] choices = new String[] { canvas.getLine(canvas.texts[5], labelBuyStock), canvas.getLine(canvas.texts[5], labelSellStock) };

			setNames(canvas.getLine(canvas.texts[5], labelOk), canvas.getLine(canvas.texts[5], labelBack));
			selectionOffset = chooseFromList(options, choices, 0);  // buy or sell

			// Buying a stock with no shares left, selling when the trend is -2 or buying when it
			// is 2 are refused, with a message and a return to the table.
			if (selectionOffset == 0 && stockMarket[activeIndex][2] <= 0)  // nothing left to buy
			{
				canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 60), null, 0);
				actionStep[1]--;
				return;
			}
			else if (selectionOffset >= 0)  // not cancelled
			{
				switch (stockTrends[activeIndex][1])  // -2 blocks selling, 2 blocks buying
				{
				case -2:
					if (selectionOffset == 1)
					{
						canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 30), null, 0);
						actionStep[1]--;
						return;
					}
					break;
				case 2:
					if (selectionOffset == 0)
					{
						canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 29), null, 0);
						actionStep[1]--;
						return;
					}
					break;
				}
				actionStep[1]++;
			}
			else  // cancelled
			{
				actionStep[1]--;
			}
			return;
		}
		case 3:
		{
			Player2 player = (Player2)players.elementAt(playerIndex);
			int maxAmount = 0;  // max quantity
			switch (selectionOffset)
			{
			case 0:  // buy
				if (stockMarket[activeIndex][1] <= 0)  // base price if not set
				{
					stockMarket[activeIndex][1] = baseStockPrices[activeIndex];
				}
				int affordable;
				if ((affordable = (player.resources[1]) / stockMarket[activeIndex][1]) <= 0)
				{
					canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 31), null, 0);
					// Not enough deposit for one share returns to the table with a message.
					actionStep[1] = 1;
					return;
				}
				// The buy limit is the smaller of what resources[1] covers and the shares still
				// available.
				maxAmount = Math.min(affordable, stockMarket[activeIndex][2]);
				break;
			case 1:  // sell
				if ((maxAmount = player.stock[activeIndex][1]) <= 0)
				{
					canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 32), null, 0);
					actionStep[1] = 1;
					return;
				}
				break;
			}
			String prompt;
			prompt = canvas.getLine(canvas.texts[textMessages], 16);
			switch (selectionOffset)
			{
			case 0:
				setNames(canvas.getLine(canvas.texts[5], labelBuyStock), canvas.getLine(canvas.texts[5], labelCancel));
				break;
			case 1:  // sell
				setNames(canvas.getLine(canvas.texts[5], labelSellStock), canvas.getLine(canvas.texts[5], labelCancel));
				break;
			}
			int amount = inputNumber(prompt, 0, maxAmount, false);
			if (amount > 0)
			{
				switch (selectionOffset)
				{
				case 0:
					player.buyStock(activeIndex, stockMarket[activeIndex][1], amount);
					break;
				case 1:
					// The gain is taken before sellStock runs, from the current price and
					// stock[activeIndex][0]. For example, selling 10 at 15 with a recorded 12 adds 30
					// to resources[5].
					int gain = (stockMarket[activeIndex][1] - player.stock[activeIndex][0]) * amount;  // gain over the buying price
					player.resources[5] += gain;
					player.sellStock(activeIndex, stockMarket[activeIndex][1], amount);
					break;
				}
				cachedImage = null;
			}
			// After any amount, including 0, the table opens again with the same row.
			actionStep[1] = 1;
			break;
		}
		}
	}

	/**
	 * Flips hudVisible and moves the cursor to the position of player gameState[0].
	 */
	public final boolean toggleHud()
	{
		canvas.resetInput();
		hudVisible = !hudVisible;
		Player2 player = (Player2) players.elementAt(gameState[0]);
		setCursor(player.animState[0], player.animState[1], true, false);
		return true;
	}

	/**
	 * Runs as a step machine on actionStep[1]: 0 resets the indexes when pendingRefresh, 1 picks an item and
	 * checks its cost, 2 asks for confirmation and uses the skill. Setting actionStep[1] to -1 ends the
	 * sequence.
	 */
	private void runSkillStep(byte playerIndex)
	{
		Player2 player = (Player2) players.elementAt(playerIndex);
		switch (actionStep[1])
		{
		case 0:
			if (pendingRefresh)
			{
				activeIndex = selectionOffset = 0;
			}

			actionStep[1]++;
			return;

		case 1:
			setNames(canvas.getLine(canvas.texts[5], labelUse),
					canvas.getLine(canvas.texts[5], labelExit));

			// A negative index means no item can be picked, so the step ends the turn with actionStep[0]
			// set to 1.
			int itemIndex = pickUsableSkill(player, activeIndex);
			if (itemIndex >= 0)
			{
				setActiveIndex(itemIndex);
				// first check if the player can afford the skill
				int skillCost = Integer.parseInt(canvas.getLine(
						canvas.texts[textSkillCosts], rowIndexes[activeIndex]));
				if (player.status[1] < skillCost)
				{
					canvas.openDialog(
							canvas.getLine(canvas.texts[textMessages], 20),
							null,
							0);
					pendingRefresh = false;
					actionStep[1] = -1;
					return;
				}
				actionStep[1]++;
				return;
			}
			// With no usable skill, the action drops to 1 and advanceAction(true) lowers it to 0,
			// back to the start of the turn.
			actionStep[0] = 1;
			advanceAction(true);
			return;
		case 2:
			// The confirmation text for the skill comes from textSkillQuestions, and refusing
			// costs nothing.
			if (canvas.confirm(canvas.getLine(canvas.texts[textSkillQuestions], rowIndexes[activeIndex])))
			{
				useSkill(rowIndexes[activeIndex], player);
			}
			pendingRefresh = false;
			actionStep[1] = -1;
			break;
		default:
			break;
		}
	}

	/**
	 * Pays out 5% of resources[0] into resources[6] and the transferTo call, e.g. 1900 gives 95.
	 * Anything under 20 rounds to 0, which costs one point of stat 2 instead.
	 */
	private void settleMonthEnd(byte playerIndex)
	{
		Player2 player = (Player2) players.elementAt(playerIndex);
		// Income is a twentieth of resources[0], e.g. 2000 gives 100.
		int income = player.resources[0] / 20;
		if (income <= 0)
		{
			canvas.openDialog(
					canvas.getLine(canvas.texts[textMessages], 23),
					(canvas.animations[eventTable[1][(player.status[0] - 1) + 11]][0]),
					playerIndex == 0 ? 0 : aiDialogDuration);
			player.adjustNeed(2, -1);

		} else
		{
			// The income is added to resources[6] and the same amount is passed to transferTo.
			player.resources[6] += income;
			String[] params = { String.valueOf(income) };
			canvas.openDialog(
					canvas.formatText(
							canvas.getLine(canvas.texts[textMessages], 24),
							params),
							(canvas.animations[eventTable[1][(player.status[0] - 1) + 11]][0]),
					playerIndex == 0 ? 0 : aiDialogDuration);

			player.transferTo(null, 0, income);

		}
		// Growth is 0.1% of resources[1] but at least 1, e.g. 2500 gives 2 and 999 gives 1, so the
		// value always increases.
		int growth = player.resources[1] / 1000;
		if (growth <= 0)
		{
			growth = 1;
		}
		player.resources[1] += growth;
	}

	/**
	 * Returns true only when the skill took effect. The cost in status[1] is deducted only in that
	 * case. Without the skill or without enough points nothing changes, and the notice is shown
	 * only when gameState[0] is 0.
	 */
	private boolean useSkill(int skillIndex, Player2 player)
	{
		boolean success = false;
		// Skills that are not unlocked, or too expensive for status[1], change nothing. The
		// notices for those cases are shown only to player 0.
		if (player.unlocked[skillIndex])
		{
			int skillCost = Integer.parseInt(canvas.getLine(
					canvas.texts[textSkillCosts], skillIndex));
			byte[] location = findAdjacent(player);
			// The skill's cost in status[1] is read from textSkillCosts by the skill id, before
			// anything is applied.
			if (player.status[1] >= skillCost)
			{
				canvas.openDialog(new StringBuffer()
						.append(canvas.getLine(canvas.texts[textMessages], 57))
						.append("[")
						.append(canvas.getLine(canvas.texts[textSkillNames], skillIndex))
						.append("]")
						.append(canvas.getLine(canvas.texts[textMessages], 58))
						.toString(),
						(canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0]),
				gameState[0] == 0 ? 0 : aiDialogDuration);
				switch (skillIndex)
				{
				// Skill 9 sets action 4, the bank. runSkillStep sets the step to -1 afterwards, so
				// the next handleState call opens runBankStep.
				case 9:
					actionStep[0] = 4;
					success = true;
					break;
				case 0:
					// grants an amount of money
					short[] incomeBounds =
					{ 500, 2000 };
					// nextRandom(1501) + 500 gives an amount from 500 to 2000 inclusive.
					int incomeAmount = nextRandom(incomeBounds[1]
							- incomeBounds[0] + 1) + incomeBounds[0];
					String[] params = { String.valueOf(incomeAmount) };
					canvas.openDialog(canvas.formatText(
						canvas.getLine(canvas.texts[textMessages], 17), params),
						(canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0]),
					gameState[0] == 0 ? 0 : aiDialogDuration);
					player.resources[0] = player.resources[0]
							+ incomeAmount;
					success = true;
					break;
				case 1:
					// ask for a number from 1 to 6 and move the player
					setNames(canvas.getLine(canvas.texts[5], labelOk),
					canvas.getLine(canvas.texts[5], labelCancel));
					int speedValue;
					// The prompt takes one digit from 1 to 6. A cancel returns 0 and the skill
					// fails, so no points are spent.
					if ((speedValue = inputNumber(
							canvas.getLine(canvas.texts[textMessages], 18),
						1, 6, true)) > 0)
					{
						player.flags[1] = false;
						// The number is sent to the player as the matching number key; KEY_NUM0 +
						// 3 is the '3' key.
						player.handleKey(Canvas.KEY_NUM0 + speedValue, false);
						success = true;
					}
					break;

				case 2:
					// A coin flip moves every stock 10 percent up or down. success is only set
					// inside the loop, so a market with no stocks counts as a failure.
					int cmd = nextRandom(2);
					for (byte i = 0; i < stockMarket.length; i++)
					{
						adjustStockPrices(i, cmd == 0 ? 10 : -10);
						success = true;
					}
					break;
				case 3:
					// stolen holds the last amount shown when several players share the cell.
					int stolen = 0;
					for (byte i = 0; i < players.size(); i++)
					{
						Player2 victim = (Player2) players
								.elementAt(i);
						if (player.status[0] != victim.status[0])
						{
							if (player.animState[0] == victim.animState[0]
									&& player.animState[1] == victim.animState[1])
							{
								// 3/20 and 15/100 are the same 15% share, so the amount shown
								// matches the amount moved, e.g. 1000 gives 150. Only players on
								// the same cell whose status[0] differs are affected.
								stolen = victim.resources[0] * 3 / 20;
								String[] amountArgs = { String
										.valueOf(stolen) };
								canvas.openDialog(
										canvas.formatText(
												canvas.getLine(
														canvas.texts[textMessages],
														19), amountArgs),
														(canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0]),
												gameState[0] == 0 ? 0 : aiDialogDuration);
								// Each player on the same cell gives 15 percent of its
								// resources[0] to this player.
								victim.transferTo(player,
										0, victim.resources[0] * 15 / 100);
								success = true;
							}
						}
					}

					break;
				case 4:
					for (byte i = 0; i < players.size(); i++)
					{
						Player2 target = (Player2) players
								.elementAt(i);
						if (player.status[0] != target.status[0])
						{
							if (target.status[3] == 0)
							{
								// Reaches players within 3 cells on both axes whose status[3] is
								// still 0.
								if (Math.abs(player.animState[0] - target.animState[0]) <= 3
										&& Math.abs(player.animState[1] - target.animState[1]) <= 3)
								{
									target.adjustNeed(4, 1);
									target.adjustNeed(3, 1);
									success = true;
								}
							}
						}

					}
					break;

				case 5:

					if (location[0] >= 1
							&& location[0] <= 6)
					{
						// The new type is the row of roomUpgrades that lists the tile's kind. For
						// example, kind 3 sits in row {2, 3} and gives type 1, and a kind listed
						// nowhere gives 0.
						byte owner = previousRoomType(location[0]);
						// A cell with data[3] set is handed over through the player whose status[0]
						// matches it. Otherwise the owner is written straight into the cell and
						// its bits.
						if (cells[location[3]].data[3]
								> 0)
						{

							for (byte i = 0; i < players.size(); i++)
							{
								Player2 convertPlayer = (Player2) players
										.elementAt(i);
								if (convertPlayer.status[0] == cells[location[3]].data[3])
								{
									convertPlayer.changeRoom(
											location[3], owner, 0);
								}

							}
						} else
						{
							// An unowned cell's type is written into the cell and into grid field
							// 1 at the tile's column and row.
							cells[location[3]].data[2] = owner;
							setBits(location[1], location[2], 1,
									owner);
						}
						success = true;
					}
					break;
				case 6:
					success = true;
					break;

				case 10:
					if (location[0] >= 0
							&& location[0] <= 6)
					{
						// A coin flip sets the region of the adjacent cell to 150 or 50 percent of
						// its base for 7 days, through activeEvent.
						int idxValue = nextRandom(2);
						setRegionPrice(
								cells[location[3]].data[0], idxValue == 0 ? 150 : 50, 7);
						success = true;
					}
					break;
				case 11:
					if (location[0] >= 0
							&& location[0] <= 6)
					{
						// The adjacent lot passes to this player through setOwner.
						player.setOwner(location[3], player);
						success = true;
					}
					break;
				case 12:
					// location[3] is -1 beside anything that is not a lot, which this bound check
					// turns into a failure.
					if (location[3] >= 0
							&& location[3] < cells.length)
					{
						for (byte i = 0; i < cells.length; i++)
						{
							if (cells[location[3]].data[0] == cells[i].data[0])
							{
								player.setOwner(i,
										null);
								success = true;
							}
						}

					}
					break;
				default:
					success = false;
					break;
				}

				// pay only if the skill took effect
				if (success)
				{
					// Only skills 2 to 5 and 10 to 12 show the character's good quote on success.
					if (skillIndex >= 2 && skillIndex <= 5 || skillIndex >= 10 && skillIndex <= 12) canvas.openDialog(
							canvas
									.getLine(
											canvas.texts[textGoodEventQuotes],
											(player.status[0] - 1)),
									(canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0]),
							gameState[0] == 0 ? 0 : aiDialogDuration);
					// The cost is taken from stat 1 only after a success.
					player.adjustNeed(1, -skillCost);

				} else
					canvas.openDialog(
							canvas.getLine(canvas.texts[textMessages], 59),
							(canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0]),
					gameState[0] == 0 ? 0 : aiDialogDuration);

			} else if (gameState[0] == 0)
				canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 20),
						canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0],
						0);
		} else if (gameState[0] == 0)
			canvas.openDialog(
					canvas.getLine(canvas.texts[textMessages], 21),
							(canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0]),
					0);
		// A successful skill may have changed money or stats, so the HUD image is rebuilt.
		if (success)
			cachedImage = null;

		return success;
	}

	/**
	 * Draws the frame for phase[0]: phase 1 shows the character page, phase 3 the map with HUD,
	 * dice, overlays and any open dialog, and other phases draw nothing.
	 */
	final void paint(Graphics graphic)
	{
		// now check what to draw
		if (!paintDisabled)
		{
			// Nothing is drawn while paintDisabled is set during record loading.
			switch (phase[0])
			{
			case 1:
				drawDetailPanel(graphic);
				drawNames(graphic);
				break;
			case 3:
				paintObjects(graphic);
				paintTiles(graphic);
				drawDice(graphic);
				drawBufferedHud(graphic);
				// The overlay sprites only show while a table or a list is open, beneath the
				// dialog box.
				if (cellTexts != null || choices != null)
					drawOverlay(graphic);
				drawTitle(graphic);
				drawList(graphic);
				drawTable(graphic);
				drawNames(graphic);
				break;
			default:
				break;
			}
		}
	}

	private void paintTiles(Graphics graphic)
	{
		// Rows run from mapInfo[3] up to mapInfo[5]. Columns run from mapInfo[4] - 1 down
		// to mapInfo[2].
		if (grid == null || (!menuShown && actionStep[1] > 0))
			return;

		mapToScreen(mapInfo[4] - 1, mapInfo[3],
				mapInfo);
		int rowX = mapInfo[0] + mapInfo[6];
		int rowY = mapInfo[1] + mapInfo[7];
		// Half the tile size, used to test whether any part of a tile overlaps bounds.
		int xOff = bytes[10] >> 1;
		int yOff = bytes[11] >> 1;
		boolean sky = false;
		boolean side = false;
		// Rows run top to bottom, and within a row columns run from the right end of the visible
		// range leftwards. Each column steps x by -bytes[6] and y by +bytes[7], and each row steps
		// x by bytes[9] and y by bytes[8].
		for (int i = mapInfo[3]; i < mapInfo[5]; i++)
		{
			int x = rowX;
			int y = rowY;
			// if we're iso-d then stagger
			if (bytes[0] == 5 && i % 2 == 0)
				x += bytes[10] >> 1;
			// The inner loop also stops once sky is set, and sky is never cleared inside this
			// method, so every later row draws nothing.
			for (int k = mapInfo[4] - 1; k >= mapInfo[2]
					&& !sky; k--)
			{
				boolean visible = false;
				// grid packs several indexes per cell. Each is read with its own shift from
				// bytes and its own mask. Indexes are 1-based, and 0 means nothing to draw.
				int cellIdx = (grid[i][k] >> bytes[3]) & params[2];
				// only paint cells inside the visible region
				if (bytes[0] < 2
						|| ((x + xOff > bounds[0]
								&& y + yOff > bounds[1] &&
								x - xOff < bounds[2] &&
								y - yOff < bounds[3] + (hudVisible ? 0 : panelHeight))))
				{
					// This flag is set when the cell passed the visibility test.
					// Players are only drawn on such cells.
					visible = true;
					int terrainIdx = (grid[i][k] >> bytes[2]) & params[1];

					if (terrainIdx > 0)
						canvas.drawSpriteGroup(graphic,
								canvas.animations[eventTable[0][terrainIdx - 1]][0],
								x, y, frameCounters[0], -1, bounds);
					if (cellIdx > 0)
						canvas.drawSpriteGroup(graphic,
								canvas.animations[eventTable[1][cellIdx - 1]][0],
								x, y, frameCounters[0], -1, bounds);

				}
				// paint the players standing on a visible cell
				for (byte n = (byte) (players.size() - 1); n >= 0; n--)
				{
					Player2 player = (Player2) players.elementAt(n);
					if (visible && player.animState[1] == i
							&& player.animState[0] == k)
						player.draw(graphic, bounds);
				}
				// side is set when the rightmost visible column of a row holds value 4 or 5.
				// Afterwards any tile with value 1 sets sky, which stops the column loop for all
				// remaining rows.
				if (k == mapInfo[4] - 1) {
					if (cellIdx >= 4 && cellIdx <= 5) side = true; }
				if (side == true) if (cellIdx == 1) sky = true;
				// a solid object hides the rest of the row
				if (cellIdx > 0 && cellIdx <= 3)
					break;
				// Step to the next column to the left on screen.
				x -= bytes[6];
				y += bytes[7];
			}

			// Step to the start of the next row.
			rowX += bytes[9];
			rowY += bytes[8];
		}
	}

	private void paintObjects(Graphics graphic)
	{
		if (grid == null || (!menuShown && actionStep[1] > 0))
			return;
		// Clears the map area to black before the object layer is drawn; paintTiles then draws
		// over it without clearing.
		graphic.setColor(0);
		graphic.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0],
				bounds[3] - bounds[1]);

		mapToScreen(mapInfo[4] - 1, mapInfo[3],
				mapInfo);
		int rowX = mapInfo[0] + mapInfo[6];
		int rowY = mapInfo[1] + mapInfo[7];
		int xOff = bytes[10] >> 1;
		int yOff = bytes[11] >> 1;
		boolean sky = false;
		boolean side = false;
		for (int i = mapInfo[3]; i < mapInfo[5]; i++)
		{
			int x = rowX;
			int y = rowY;
			// if we're iso-d then stagger
			if (bytes[0] == 5 && i % 2 == 0)
				x += bytes[10] >> 1;
			for (int k = mapInfo[4] - 1; k >= mapInfo[2]
					&& !sky; k--)
			{
				// only paint cells inside the visible region
				if (bytes[0] < 2
						|| (x + xOff > bounds[0]
								&& y + yOff > bounds[1] &&
								x - xOff < bounds[2] &&
								y - yOff < bounds[3]))
				{
					// The object field counts from 1, and 0 means empty. Doubling it gives 2n, so
					// object n reads points[2n - 2], and objects whose 2n passes points.length are
					// skipped.
					int imgIdx = (grid[i][k] >> bytes[1])
							& params[0];
					// if the object isn't null
					if ((imgIdx *= 2) > 0
							&& imgIdx <= points.length)
						if (imgIdx / 2 == 17)
						{
							// Object 17 reads a 1-based cell number. When that cell has data[3]
							// set, a bar from the colorTextIndex line data[3] - 1 replaces the tile.
							int keyIdx = (grid[i][k] >> bytes[4]) & params[3];
							if (cells[keyIdx - 1].data[3] > 0)
							{
								int days = cells[keyIdx - 1].data[3] - 1;
								drawFadeBar(graphic, x, y,
									Integer.parseInt(canvas.getLine(canvas.texts[colorTextIndex], days)));
							}
							else canvas.drawSprite(graphic,
									(points[imgIdx - 2]), x, y,
									bounds, 0);
						}
						else
						{
							// Every object except an owned object 17 is drawn from its sprite
							// entry.
							canvas.drawSprite(graphic,
									(points[imgIdx - 2]), x, y,
									bounds, 0);
						}

				}

				// The side and sky stop follows the same rule as in paintTiles, so both layers
				// stop at the same tiles.
				if (k == mapInfo[4] - 1) {
					if (((grid[i][k] >> bytes[3]) & params[2]) >= 4 && ((grid[i][k] >> bytes[3]) & params[2]) <= 5) side = true; }
				if (side == true) if (((grid[i][k] >> bytes[3]) & params[2]) == 1) sky = true;
				// a solid object hides the rest of the row
				if (((grid[i][k] >> bytes[3]) & params[2]) > 0 && ((grid[i][k] >> bytes[3]) & params[2]) <= 3)
				{
					break;
				}
				x -= bytes[6];
				y += bytes[7];
			}

			rowX += bytes[9];
			rowY += bytes[8];
		}
	}

	final void paintBar(Graphics graphic, int x0, int y0, int barWidth,
			int barHeight, int firstLine, int endLine, int lineCount, int color,
			int bgcolor)
	{
		// Draws a scroll bar of barWidth by barHeight with a knob showing how far the view has
		// scrolled. It returns without drawing when all lines fit.
		int savedColor = graphic.getColor();
		int linesBelow = lineCount - endLine;
		// lineCount is the total number of lines and endLine - firstLine the number visible, so
		// nothing is drawn when everything is visible.
		if (lineCount <= endLine - firstLine)
			return;
		graphic.setColor(color);
		// step is the height per hidden line. For example, 10 lines with 4 visible leave 6 hidden,
		// so a 60-pixel bar moves 10 pixels per line.
		int step = barHeight / (lineCount - (endLine - firstLine));
		// The clip is widened to the whole screen and left that way; only the colour is restored
		// at the end.
		graphic.setClip(0, 0, ShopCanvas.screenWidth, ShopCanvas.screenHeight);
		graphic.fillRoundRect(x0, y0, barWidth, barHeight, barWidth, barWidth);
		graphic.setColor(bgcolor);

		// now to fill an optional 'box'
		if (linesBelow == lineCount - (endLine - firstLine))
		{
			// linesBelow equal to the number of hidden lines means the view is at the top, and the
			// knob is drawn at y0.
			graphic.fillRoundRect(x0 - 1, y0, barWidth + 2, barWidth
					+ 2, barWidth, barWidth);
		} else
		{
			// Otherwise the knob sits linesBelow steps above the bottom. For example, 2 lines
			// below with a step of 10 and a bar of 60 put it at y0 + 38.
			graphic.fillRoundRect(x0 - 1, y0 + barHeight - step * linesBelow
					- 2, barWidth + 2, barWidth + 2, barWidth, barWidth);
		}

		graphic.setColor(savedColor);
	}

	private int showPriceRecords()
	{
		canvas.resetInput();
		scrollPosition[0] = 0;
		scrollPosition[1] = 0;
		selectedRow = 0;
		columnTexts = new String[2][];
		columnTexts[0] = canvas.splitLines(canvas.texts[textPriceRecordColumns]);
		columnTexts[1] = canvas.splitLines(canvas.texts[textItemNames]);
		// Column 0 takes the widest row label. Each other column takes the widest of its header
		// and its scores, all padded by textPadding[0]. Zero scores show as "-".
		cellTexts = new String[columnTexts[1].length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;
		byte width;
		for (byte i = 1; i < columnWidths.length; i++)
		{
			columnWidths[i] = (byte) (textPadding[0]
					+ canvas.font.charsWidth(columnTexts[0][i - 1]
							.toCharArray(),
							0, columnTexts[0][i - 1].length()));
		}

		for (byte i = 0; i < columnTexts[1].length; i++)
		{
			width = (byte) (textPadding[0]
					+ canvas.font.charsWidth(columnTexts[1][i].toCharArray(),
							0, columnTexts[1][i].length()));
			if (columnWidths[0] < width)
				columnWidths[0] = width;
			for (byte k = 0; k < cellTexts[i].length; k++)
			{
				if (priceRecords[i][k] == 0)
					cellTexts[i][k] = "-";
				else
					cellTexts[i][k] = String.valueOf(priceRecords[i][k]);
				width = (byte) (textPadding[0]
						+ canvas.font.charsWidth(cellTexts[i][k]
								.toCharArray(), 0,
								cellTexts[i][k].length()));
				if (columnWidths[k + 1] < width)
					columnWidths[k + 1] = width;
			}
		}

		// range[0] is the number of horizontal start columns and range[1] the number of rows, both
		// passed to scrollIndexFor.
		byte[] range = layoutMenu();
		boolean running = true;
		int keycode;
		selectedRow = scrollIndexFor(selectedRow, range[0],
				range[1], 0);
		// The left label is empty, so the confirm keys do nothing here and only the right key (-7)
		// leaves, with -1.
		setNames("",
				canvas.getLine(canvas.texts[5], labelExit));
		canvas.refresh();
		while (running)
		{
			if ((keycode = canvas.pollKey(-1)) != 0)
			{
				switch (keycode)
				{
				// direction keys
				case -4:
				case -3:
				case -2:
				case -1:
					selectedRow = scrollIndexFor(selectedRow, range[0],
							range[1], keycode);
					canvas.refresh();
					canvas.sleep(50);
					break;
				// confirm keys
				case -6:
				case -5:
					if (softKeyLabels[leftLabelSlot].length() > 0)
					{
						running = false;
						break;
					}
					break;
				// back key
				case -7:
					if (softKeyLabels[rightLabelSlot].length() > 0)
					{
						running = false;
						selectedRow = -1;
					}
					break;
				default:
					break;
				}
			}
		}
		// Clearing the table fields stops drawTable before the next paint.
		closeDialog();
		return selectedRow;
	}

	/**
	 * Takes a random percentage of itemPrices[itemId], cut to 4/5 when buyerId equals shopOwnerId,
	 * e.g. 200 at 80% gives 160, then 128.
	 */
	private int randomBuyPrice(byte itemId, int minVal, int maxVal,
			int buyerId, int shopOwnerId)
	{
		// The percentage is drawn from minVal to maxVal inclusive; 80 to 120 uses nextRandom(41) +
		// 80.
		int percent = nextRandom(maxVal - minVal + 1) + minVal;
		int price = itemPrices[itemId] * percent / 100;
		if (buyerId == shopOwnerId)
			price = 4 * price / 5;

		return price;
	}

	private byte[] layoutMenu()
	{
		// Sizes and centres the table box from columnWidths and the row count, and decides whether
		// it needs arrows. Returns {horizontal start columns, rows}.
		menuShown = true;
		showSideArrows = showScrollArrows = false;
		byte[] range =
		{ 0, (byte) columnTexts[1].length };
		boxWidth = (short) textPadding[0];
		// set width and height of box
		for (byte i = 0; i < columnWidths.length; i++)
		{
			boxWidth += columnWidths[i];
		}
		if (boxWidth < lineHeight * 4)
		{
			boxWidth = (short) (lineHeight * 4);
		}
		// One line per row plus the header, textPadding[1], any extra icon row height and two
		// lines for the soft keys. For example, 5 rows at lineHeight 16 give 6 * 16 + 4 + 32 =
		// 132.
		boxHeight = (short) ((columnTexts[1].length + 1) * lineHeight
				+ textPadding[1]);
		if (lineSpacing > lineHeight)
			boxHeight += (lineSpacing - lineHeight);
		boxHeight += (lineHeight * 2);
		// check if its wider than bounds
		short boundWidth = (short) (ShopCanvas.screenWidth - canvas.margins[0]
				* 2), boundHeight = (short) (ShopCanvas.screenHeight - canvas.margins[1] * 2);
		// The box is centred and kept inside the margins. Its height is capped below, but its top
		// is computed from the uncapped height.
		boxX = (short) ((ShopCanvas.screenWidth - boxWidth) / 2);
		if (boxX < canvas.margins[0])
			boxX = (short) canvas.margins[0];
		boxY = (short) (((ShopCanvas.screenHeight - canvas.margins[1] * 2) - boxHeight) / 2);
		if (boxY < canvas.margins[1])
			boxY = (short) canvas.margins[1];
		// Horizontal scrolling (showSideArrows) is used only when the box is too wide and there is more
		// than one data column. Vertical scrolling (showScrollArrows) is used when it is too tall.
		if (boxWidth > boundWidth)
		{
			// always let small boxes have their size tho
			if (columnWidths.length > 2)
				showSideArrows = true;
			boxWidth = boundWidth;

		}
		// check if its taller than bounds
		if (boxHeight > boundHeight)
		{
			showScrollArrows = true;
			boxHeight = boundHeight;
		}
		// The soft-key labels are placed at the box's bottom-left corner inside the margins.
		softKeyPosition[0] = (short) (boxX + canvas.margins[0]);
		softKeyPosition[1] = (short) (boxY + boxHeight - canvas.margins[1]);

		// count how many columns fit when scrolling sideways
		int width = columnWidths[0];
		int endScrollIndex = columnWidths.length;
		if (showSideArrows)
		{
			// Starting from the label column, data columns are added from the last one backwards
			// until the width passes boundWidth. For example, widths 40 and 30, 30, 30, 30 with
			// boundWidth 100 stop at index 2, and the ++ below gives 3 start columns (0 to 2), the
			// last of which shows the final two columns.
			while (width <= boundWidth && endScrollIndex > 1)
			{
				width += columnWidths[--endScrollIndex];
			}
			endScrollIndex++;
		}
		else
			endScrollIndex = 1;

		// Without side scrolling only start column 0 exists. The clamp keeps the count between 1
		// and the number of headers.
		range[0] = (byte) (endScrollIndex);
		range[0] = (byte) clamp(range[0], 1, columnTexts[0].length);
		return range;
	}

	private int inputNumber(final String message, int min, int max,
			boolean singleDigit)
	{

		// Opens a number prompt and blocks until confirm or cancel. Returns the value within min
		// to max, or 0 on cancel or when the value ends below min.
		canvas.resetInput();
		promptBounds[0] = min;
		promptBounds[1] = max;
		int result = 0;
		// The title shows the allowed range, e.g. "Amount(0--50)", wrapped to the screen width
		// less two margins.
		final String text = new StringBuffer().append(message)
				.append("(").append(min).append("--").append(max).append(")")
				.toString();
		titleLines = canvas.splitLines(text,
				ShopCanvas.screenWidth - canvas.margins[0] * 2);
		int i;
		int width = 0;
		for (i = 0; i < titleLines.length; i++)
		{
			int lineWidth = canvas.font.charsWidth(
					titleLines[i].toCharArray(), 0, titleLines[i].length());
			if (width < lineWidth)
				width = lineWidth;
		}
		// turn max into a string
		String maxText = String.valueOf(max);
		i = canvas.font.charsWidth(maxText.toCharArray(), 0, maxText.length());
		// The box is as wide as the widest title line or the digits of max, plus padding, and is
		// centred on the screen.
		boxWidth = (short) ((width > i ? width : i) + textPadding[0]);
		boxHeight = (short) (lineHeight
				* (1 + titleLines.length) + lineHeight * 2);
		short x = ShopCanvas.screenWidth, y = ShopCanvas.screenHeight;
		boxX = (short) ((x - boxWidth) / 2);
		boxY = (short) ((y - boxHeight) / 2);
		softKeyPosition[0] = (short) (boxX + canvas.margins[0]);
		softKeyPosition[1] = (short) (boxY + boxHeight - canvas.margins[1]);
		StringBuffer buffer = new StringBuffer();
		// The entry starts at min, or at "0" when min is 0 or less.
		this.numberText = min > 0 ? String.valueOf(min) : "0";
		for (i = 0; i < this.numberText.length(); i++)
			buffer.append(this.numberText.charAt(i));
		boolean running = true;
		int keycode;
		// attempts counts polls with no key, and any key resets it to 20. After 20 idle polls a
		// value below min is raised to min, so a prompt with min 1 fills in 1 when left alone.
		int attempts = 20;
		while (running)
		{
			if ((keycode = canvas.pollKey(-1)) != 0)
			{
				// Both delete keys drop the last digit, and an emptied entry becomes "0".
				attempts = 20;
				switch (keycode)
				{
				// delete the last digit
				case -8:
				case -3:
					if (buffer.length() > 0)
					{
						buffer.deleteCharAt(buffer
								.length() - 1);
						if (buffer.length() <= 0)
							buffer.append("0");
					}
					break;
				case -7:
					// A cancel returns 0 whatever was typed.
					if (softKeyLabels[rightLabelSlot].length() > 0)
					{
						running = false;
						// send contents as empty
						result = 0;
					}
					break;
				case -6:
				case -5:
					// A confirm returns the value parsed on the previous pass, clamped below.
					if (softKeyLabels[leftLabelSlot].length() > 0)
					{
						running = false;
					}
					break;
				default:
					// digit keys '0' to '9'
					if (keycode >= Canvas.KEY_NUM0 && keycode <= Canvas.KEY_NUM9)
					{
						// In single-digit mode the key replaces the one digit. keycode - 48 is the
						// digit because KEY_NUM0 is 48 in MIDP.
						if (singleDigit)
						{
							// replace the single digit
							buffer.setCharAt(0, String.valueOf(keycode -
									48).charAt(0));
							break;
						}
						// Each new digit is appended and the result clamped right away. With max
						// 50, typing 7 and then 3 gives "73", which shows as 50.
						buffer.append(String.valueOf(keycode - Canvas.KEY_NUM0));
					}
					break;
				}
			} else
				attempts--;
			// attempt to parse and show
			if (running)
			{
				// Parsing and printing again drops leading zeros, so "0" followed by 5 shows as
				// "5".
				result = Integer.parseInt(buffer.toString());
				if (attempts <= 0 && result < min)
					result = min;
				else if (result > max)
					result = max;
				// turn it into a str!
				this.numberText = String.valueOf(result);
				buffer.delete(0, buffer.length());
				for (i = 0; i < this.numberText.length(); i++)
					buffer.append(
							this.numberText.charAt(i));
				// and draw!
				canvas.refresh();
			}
			// if the user is no longer running, finish thing
			else
			{
				// On exit a value below min is reported as 0, and anything else is clamped into
				// range.
				if (result < min)
					this.numberText = String.valueOf((result = 0));
				else
					this.numberText = String.valueOf((result = clamp(result, min, max)));
			}
		}
		// closeDialog clears numberText and titleLines, which ends drawTitle's drawing.
		closeDialog();
		return result;
	}

	/**
	 * A negative pick stores 0, so the next step always has a row in range.
	 */
	private void setActiveIndex(int index) {
		if (index >= 0) {
			activeIndex = index;
		} else {
			activeIndex = 0;
		}
	}

	/**
	 * Shows one value column (the player's count per room type) beside the lines of the textRoomTypes
	 * text. Returns the chosen row, or -1 when cancelled while a back label is set.
	 */
	private int pickRoomType(Player2 player, int selected) {
		canvas.resetInput();

		scrollPosition[0] = 0;
		scrollPosition[1] = 0;
		selectedRow = selected;

		columnTexts = new String[2][];


		columnTexts[0] = new String[1];
		columnTexts[0][0] = canvas.getLine(canvas.texts[textMessages], 6);
		// The row count comes from this split, and player.roomCounts must have at least that many
		// entries.
		columnTexts[1] = canvas.splitLines(canvas.texts[textRoomTypes]);

		cellTexts = new String[columnTexts[1].length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;
		// Column 0 holds the row labels and is widened in the loop below. Columns from 1 up start
		// at their header width plus the textPadding[0] padding. The byte cast wraps any width over
		// 127 to a negative value.
		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}
		for (byte i = 0; i < columnTexts[1].length; ++i) {

			// Row i shows roomCounts[i], so the count array and the room type lines share one
			// index.
			cellTexts[i][0] = String.valueOf(player.roomCounts[i]);

			byte w = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
			for (byte j = 0; j < cellTexts[i].length; ++j) {
				w = (byte) (textPadding[0] + canvas.font.charsWidth(
						cellTexts[i][j].toCharArray(), 0, cellTexts[i][j].length()));
				if (columnWidths[j + 1] < w) {
					columnWidths[j + 1] = w;
				}
			}
		}
		byte[] range = layoutMenu();

		boolean run = true;
		// Called once with key 0 before any key is read, so the first refresh shows the selection
		// as scrollIndexFor places it.
		selectedRow = scrollIndexFor(selectedRow, range[0], range[1], 0);
		canvas.refresh();
		// pollKey(-1) pauses 50 ms a poll, and the loop only ends on cancel or confirm.
		while (run) {
			int key;
			if ((key = canvas.pollKey(-1)) != 0) {
				switch (key) {
				case -7: // cancel
					if (softKeyLabels[rightLabelSlot].length() > 0) {
						run = false;
						selectedRow = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (softKeyLabels[leftLabelSlot].length() > 0) {
						run = false;
					}
					break;
				case -4: // cursor keys
				case -3:
				case -2:
				case -1:
					selectedRow = scrollIndexFor(selectedRow, range[0], range[1], key);
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}


		// Like every picker, the dialog is cleared before returning, and selectedRow keeps the
		// result.
		closeDialog();
		return selectedRow;
	}

	/**
	 * Shows the items of shop kind shopKind with a rolled price, the player's averagePrice and the
	 * count held, and returns the chosen row or -1. rowIndexes maps rows to item ids for the next
	 * step.
	 */
	public final int pickItemToBuy(byte shopKind, Player2 player, byte shopOwnerId, int selected) {
		canvas.resetInput();

		scrollPosition[0] = 0;
		scrollPosition[1] = 0;
		selectedRow = selected;

		// Shop kind k covers rows itemsPerShop*(k-1) to itemsPerShop*k-1. For example, itemsPerShop 5
		// and shop kind 2 give rows 5..9. If shopOwnerId differs from the player's status[0], the
		// last row is dropped, giving 5..8. Both values are bytes, so products over 127 wrap.
		byte itemsFrom = (byte) (itemsPerShop * (shopKind - 1));
		byte itemsTill = (byte) (itemsPerShop * shopKind - 1);
		if (shopOwnerId != player.status[0]) {
			--itemsTill;
		}
		rowIndexes = new byte[itemsTill - itemsFrom + 1];

		columnTexts = new String[2][];
		columnTexts[0] = canvas.splitLines(canvas.texts[textItemColumns]);
		columnTexts[1] = new String[rowIndexes.length];

		// The writes to cellTexts[i][1] and [i][2] below need the textItemColumns text to split into at
		// least three header lines.
		cellTexts = new String[columnTexts[1].length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;

		// Allocated and filled with -1 only on the first call, and then cached. It is sized by
		// that call's row count, so later calls must not have more rows. A -1 entry means
		// randomBuyPrice has not run for that row yet.
		if (listPrices == null) {
			listPrices = new int[rowIndexes.length];
			for (byte k = 0; k < listPrices.length; ++k) {
				listPrices[k] = -1;
			}
		}

		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}

		byte itemIdx;
		for (byte i = 0; i < columnTexts[1].length; ++i) {
			rowIndexes[i] = (byte) (i + itemsFrom);
			columnTexts[1][i] = canvas.getLine(
					canvas.texts[textItemNames], rowIndexes[i]);
			if (listPrices[i] < 0) {
				listPrices[i] = randomBuyPrice(rowIndexes[i], 80, 120, player.status[0], shopOwnerId);
			}
			// Column 0 is the rolled price, which runBuyStep reads back from listPrices for the
			// purchase.
			cellTexts[i][0] = String.valueOf(listPrices[i]);
			// Rows for items the player does not hold show averagePrice and data[2] as "0".
			if ((itemIdx = player.indexOfItem(rowIndexes[i])) >= 0) {
				Item item = (Item) player.items.elementAt(itemIdx);
				cellTexts[i][1] = String.valueOf(item.averagePrice);
				cellTexts[i][2] = String.valueOf(item.data[2]);
			} else {
				cellTexts[i][1] = "0";
				cellTexts[i][2] = "0";
			}

			byte w = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
			for (byte j = 0; j < cellTexts[i].length; ++j) {
				w = (byte) (textPadding[0] + canvas.font.charsWidth(
						cellTexts[i][j].toCharArray(), 0, cellTexts[i][j].length()));
				if (columnWidths[j + 1] < w) {
					columnWidths[j + 1] = w;
				}
			}
		}
		// All pickers share this loop: up and down move the row, left and right move the start
		// column, confirm and cancel end it as the labels allow.
		byte[] range = layoutMenu();

		boolean run = true;
		selectedRow = scrollIndexFor(selectedRow, range[0], range[1], 0);
		canvas.refresh();
		while (run) {
			int key;
			if ((key = canvas.pollKey(-1)) != 0) {
				switch (key) {
				case -7: // cancel
					if (softKeyLabels[rightLabelSlot].length() > 0) {
						run = false;
						selectedRow = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (softKeyLabels[leftLabelSlot].length() > 0) {
						run = false;
					}
					break;
				case -4: // cursor keys
				case -3:
				case -2:
				case -1:
					selectedRow = scrollIndexFor(selectedRow, range[0], range[1], key);
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}

		// The return is a row of this list; the caller maps it to an item id through rowIndexes.
		closeDialog();
		return selectedRow;
	}

	/**
	 * Lists the cells owned by the player (data[3] equals status[0]) whose data[2] is roomType.
	 * choices is sized from roomCounts[roomType], so the number of matching cells must equal that
	 * count. More matches overflow the array, and fewer leave null entries.
	 */
	private int showOwnedLots(Player2 player, int roomType) {
		canvas.resetInput();

		scrollPosition[0] = 0;
		scrollPosition[1] = 0;
		selectedRow = 0;

		// A player with none of this room type sees a message and gets -1 without a list.
		if (player.roomCounts[roomType] <= 0) {
			canvas.openDialog(canvas.getLine(canvas.texts[textMessages],
							7), null, 0);
			return -1;
		}

		String title = canvas.getLine(canvas.texts[textRoomTypes], roomType);

		String[] choices = new String[player.roomCounts[roomType]];
		rowIndexes = new byte[choices.length];

		// The labels are region name, cell number and suffix, in cell order.
		int index = 0;
		for (byte i = 0; i < cells.length; ++i) {
			if (cells[i].data[3] == player.status[0]
					&& cells[i].data[2] == roomType) {
				choices[index] = new StringBuffer().append(
						canvas.getLine(canvas.texts[textRegions],
								cells[i].data[0])).append(cells[i].data[1]).append(
						canvas.getLine(canvas.texts[textMessages], 8)).toString();
				++index;
			}
		}

		// chooseFromList stores its result in selectedRow, so returning the field gives the same
		// value.
		chooseFromList(title, choices, 0);
		return selectedRow;
	}

	/**
	 * Shows seven fixed rows of a player's totals, so the textPlayerDetailRows text must split into at least
	 * seven lines. Left and right leave the screen to switch player instead of moving the cursor.
	 */
	private int showDetails(byte playerIndex, int selected, boolean showValues) {
		canvas.resetInput();

		Player2 player = (Player2) players.elementAt(playerIndex);

		scrollPosition[0] = 0;
		scrollPosition[1] = 0;
		selectedRow = selected;

		columnTexts = new String[2][];


		columnTexts[0] = new String[1];
		columnTexts[0][0] = canvas.getLine(canvas.texts[textPlayerNames], player.status[0]);
		columnTexts[1] = canvas.splitLines(canvas.texts[textPlayerDetailRows]);

		cellTexts = new String[columnTexts[1].length][columnTexts[0].length];

		// The seven rows are totalWealth, resources[0], resources[1], stockValue, itemValue,
		// buildingValue and resources[2].
		cellTexts[0][0] = String.valueOf(player.totalWealth());
		cellTexts[1][0] = String.valueOf(player.resources[0]);
		cellTexts[2][0] = String.valueOf(player.resources[1]);
		cellTexts[3][0] = String.valueOf(player.stockValue());
		cellTexts[4][0] = String.valueOf(player.itemValue());
		cellTexts[5][0] = String.valueOf(player.buildingValue());
		cellTexts[6][0] = String.valueOf(player.resources[2]);

		// Without showValues every row shows the same placeholder, so the sums stay hidden.
		if (!showValues) {
			for (byte i = 0; i < cellTexts.length; ++i) {
				cellTexts[i][0] = "??????";
			}
		}

		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;
		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}
		for (byte i = 0; i < columnTexts[1].length; ++i) {
			byte w = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
			for (byte j = 0; j < cellTexts[i].length; ++j) {
				w = (byte) (textPadding[0] + canvas.font.charsWidth(
						cellTexts[i][j].toCharArray(), 0, cellTexts[i][j].length()));
				if (columnWidths[j + 1] < w) {
					columnWidths[j + 1] = w;
				}
			}
		}
		byte[] range = layoutMenu();

		boolean run = true;
		selectedRow = scrollIndexFor(selectedRow, range[0], range[1], 0);
		// For player 0, rows 3 and up also get the labelDetails soft key. All other rows and players
		// get only the hint label.
		if (playerIndex == 0 && selectedRow >= 3) {
			setNames(canvas.getLine(canvas.texts[5], labelDetails), canvas.getLine(canvas.texts[5], labelExit));
		} else {
			setNames("", canvas.getLine(canvas.texts[5], labelExit));
		}

		// Side arrows only appear past stage 0, although the left and right keys switch players in
		// every stage.
		if (gameState[2] > 0) {
			showSideArrows = true;
		} else {
			showSideArrows = false;
		}

		canvas.refresh();
		while (run) {
			int key;
			if ((key = canvas.pollKey(-1)) != 0) {
				switch (key) {
				case -7: // cancel
					if (softKeyLabels[rightLabelSlot].length() > 0) {
						run = false;
						selectedRow = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (softKeyLabels[leftLabelSlot].length() > 0) {
						run = false;
					}
					break;
				// Moves to the next player and wraps to 0 after the last one. It returns 0 with
				// actionStep[1] set to -1 and pendingRefresh set, so the caller can tell a player switch
				// from a confirm on row 0.
				case -4: // next player
					++gameState[1];
					if (gameState[1] >= players.size()) {
						gameState[1] = 0;
					}
					selectedRow = 0;
					run = false;
					actionStep[1] = -1;
					pendingRefresh = true;
					break;
				case -3: // previous player
					--gameState[1];
					if (gameState[1] < 0) {
						gameState[1] = (byte) (players.size() - 1);
					}
					selectedRow = 0;
					run = false;
					actionStep[1] = -1;
					pendingRefresh = true;
					break;
				case -2: // cursor keys
				case -1:
					selectedRow = scrollIndexFor(selectedRow, range[0], range[1], key);
					if (playerIndex == 0 && selectedRow >= 3) {
						setNames(canvas.getLine(canvas.texts[5], labelDetails), canvas.getLine(canvas.texts[5], labelExit));
					} else {
						setNames("", canvas.getLine(canvas.texts[5], labelExit));
					}
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}

		// Returns the row for a confirm, -1 for a cancel, or 0 after a player switch with
		// actionStep[1] set to -1.
		closeDialog();
		return selectedRow;
	}

	/**
	 * Lists the unlocked skills with a positive cost and returns the chosen row, or -1. rowIndexes
	 * maps rows to skill ids, which runSkillStep and useSkill read.
	 */
	public final int pickUsableSkill(Player2 player, int selected) {
		canvas.resetInput();

		scrollPosition[0] = 0;
		scrollPosition[1] = 0;
		selectedRow = selected;

		int possibleCount = 0;
		int count;
		// The count pass and the fill pass below must use the same condition, or rowIndexes will
		// be the wrong size. parseInt throws NumberFormatException if a textSkillCosts line is not
		// numeric.
		for (byte i = 0; i < player.unlocked.length; ++i) {
			if (player.unlocked[i]
					&& (count = Integer.parseInt(canvas.getLine(
							canvas.texts[textSkillCosts], i))) > 0) {
				++possibleCount;
			}
		}
		// With no such skill a message is shown and -1 returned, which runSkillStep turns into
		// going back to the start of the turn.
		if (possibleCount <= 0) {
			canvas.openDialog(canvas.getLine(canvas.texts[textMessages],
							2), null, 0);
			return -1;
		}

		rowIndexes = new byte[possibleCount];

		int index = 0;
		for (byte i = 0; i < player.unlocked.length; ++i) {
			if (player.unlocked[i]
					&& (count = Integer.parseInt(canvas.getLine(
							canvas.texts[textSkillCosts], i))) > 0) {
				rowIndexes[index] = i;
				++index;
			}
		}

		columnTexts = new String[2][];


		columnTexts[0] = new String[1];
		// The single data column shows the skill's cost from textSkillCosts.
		columnTexts[0][0] = canvas.getLine(canvas.texts[textMessages], 3);
		columnTexts[1] = new String[rowIndexes.length];

		cellTexts = new String[rowIndexes.length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;
		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}
		for (byte i = 0; i < columnTexts[1].length; ++i) {
			columnTexts[1][i] = canvas.getLine(canvas.texts[textSkillNames],
					rowIndexes[i]);
			// The cell is the raw cost line, so it shows exactly the number that was parsed above.
			cellTexts[i][0] = canvas.getLine(
					canvas.texts[textSkillCosts], rowIndexes[i]);

			byte w = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
			for (byte j = 0; j < cellTexts[i].length; ++j) {
				w = (byte) (textPadding[0] + canvas.font.charsWidth(
						cellTexts[i][j].toCharArray(), 0, cellTexts[i][j].length()));
				if (columnWidths[j + 1] < w) {
					columnWidths[j + 1] = w;
				}
			}
		}
		byte[] range = layoutMenu();

		boolean run = true;
		selectedRow = scrollIndexFor(selectedRow, range[0], range[1], 0);
		canvas.refresh();
		while (run) {
			int key;
			if ((key = canvas.pollKey(-1)) != 0) {
				switch (key) {
				case -7: // cancel
					if (softKeyLabels[rightLabelSlot].length() > 0) {
						run = false;
						selectedRow = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (softKeyLabels[leftLabelSlot].length() > 0) {
						run = false;
					}
					break;
				case -4: // cursor keys
				case -3:
				case -2:
				case -1:
					selectedRow = scrollIndexFor(selectedRow, range[0], range[1], key);
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}


		closeDialog();
		return selectedRow;
	}

	/**
	 * With shopKind of zero or less, the item table has two columns: averagePrice and data[2]. With a
	 * positive shopKind, a rolled value is added as the first column and cached in sellOffers by item
	 * position.
	 */
	public final int pickListItems(int shopKind, Player2 player, int selected) {
		canvas.resetInput();

		int itemCount;
		// A player with no items sees a message and gets -1, with both labels cleared.
		if ((itemCount = player.items.size()) <= 0) {
			setNames("", "");
			canvas.openDialog(canvas.getLine(canvas.texts[textMessages],
							9), null, 0);
			return -1;
		}

		scrollPosition[0] = 0;
		scrollPosition[1] = 0;
		selectedRow = selected;

		rowIndexes = new byte[itemCount];

		columnTexts = new String[2][];
		if (shopKind <= 0) {
			columnTexts[0] = new String[2];
			for (byte i = 0; i < columnTexts[0].length; ++i) {
				columnTexts[0][i] = canvas.getLine(canvas.texts[textItemColumns],
						i + 1);
			}
		} else {
			columnTexts[0] = canvas.splitLines(canvas.texts[textItemColumns]);
			// Offers are rolled once per shop visit: the Vector survives repeated calls until
			// advanceAction sets it to null, so reopening the sell list shows the same prices.
			if (sellOffers == null || sellOffers.size() <= 0) {
				sellOffers = new Vector(rowIndexes.length);
				for (byte i = 0; i < rowIndexes.length; ++i) {
					sellOffers.addElement("-1");
				}
			}
		}

		columnTexts[1] = new String[rowIndexes.length];

		cellTexts = new String[rowIndexes.length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;
		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}

		String entry;
		int val;
		// Unlike the other pickers, only the label column is measured here; the data column widths
		// stay at their header widths.
		for (byte i = 0; i < itemCount; ++i) {
			Item item = (Item) player.items.elementAt(i);
			rowIndexes[i] = item.data[0];
			columnTexts[1][i] = canvas.getLine(canvas.texts[textItemNames], rowIndexes[i]);
			if (shopKind > 0) {
				// "-1" marks a value that has not been rolled yet
				if ((val = Integer.parseInt(entry = (String) sellOffers.elementAt(i))) < 0) {
					entry = String.valueOf(randomSellPrice(rowIndexes[i], 80, 120, item.data[1], shopKind));
					sellOffers.removeElementAt(i);
					sellOffers.insertElementAt(entry, i);
				}
				// The offer column shows the cached string as it is.
				entry = sellOffers.elementAt(i).toString();
				cellTexts[i][0] = String.valueOf(entry);
				cellTexts[i][1] = String.valueOf(item.averagePrice);
				cellTexts[i][2] = String.valueOf(item.data[2]);
			} else {
				// Without a shop kind the two columns shift left, so averagePrice is column 0.
				cellTexts[i][0] = String.valueOf(item.averagePrice);
				cellTexts[i][1] = String.valueOf(item.data[2]);
			}

			byte w = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
		}
		byte[] range = layoutMenu();

		boolean run = true;
		selectedRow = scrollIndexFor(selectedRow, range[0], range[1], 0);
		canvas.refresh();
		while (run) {
			int key;
			if ((key = canvas.pollKey(-1)) != 0) {
				switch (key) {
				case -7: // cancel
					if (softKeyLabels[rightLabelSlot].length() > 0) {
						run = false;
						selectedRow = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (softKeyLabels[leftLabelSlot].length() > 0) {
						run = false;
					}
					break;
				case -4: // cursor keys
				case -3:
				case -2:
				case -1:
					selectedRow = scrollIndexFor(selectedRow, range[0], range[1], key);
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}

		closeDialog();
		return selectedRow;
	}

	/**
	 * Lists entries 0..lastSkillByStage[gameState[2]] (inclusive) that the player has not unlocked yet.
	 * When placeIcon is given, its first value sets the icon that sizes the label column and the line
	 * spacing.
	 */
	public final int pickSkillToLearn(byte playerIndex, byte[] place, int selected,
			int[] placeIcon) {
		canvas.resetInput();

		scrollPosition[0] = 0;
		scrollPosition[1] = 0;
		selectedRow = selected;

		int possibleCount = 0;

		Player2 player = (Player2) players.elementAt(playerIndex);
		// Counts the skills from 0 to this stage's limit that the player has not unlocked; the
		// fill loop below repeats the same test.
		for (byte i = 0; i <= lastSkillByStage[gameState[2]]; ++i) {
			if (!player.unlocked[i]) {
				++possibleCount;
			}
		}
		// When there is nothing to offer, a message is shown under the heading picked by
		// place[0]. place[0] must be at least 1. Player 0 passes 0 as the third argument,
		// and the others pass aiDialogDuration.
		if (possibleCount <= 0) {
			canvas.openDialog(canvas.getLine(canvas.texts[textMessages],
							0),
					canvas.animations[eventTable[0][place[0] - 1]][0],
					playerIndex == 0 ? 0 : aiDialogDuration);
			return -1;
		}

		rowIndexes = new byte[possibleCount];

		int index = 0;
		for (byte i = 0; i <= lastSkillByStage[gameState[2]]; ++i) {
			if (!player.unlocked[i]) {
				rowIndexes[index] = i;
				++index;
			}
		}

		columnTexts = new String[2][];
		columnTexts[0] = new String[1];
		// The single data column shows the skill's price from textSkillPrices.
		columnTexts[0][0] = canvas.getLine(canvas.texts[textMessages], 1);
		columnTexts[1] = new String[rowIndexes.length];

		cellTexts = new String[rowIndexes.length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;

		// With an icon, the label column is as wide as the icon and each row as tall as the icon
		// plus a margin. The text widths measured below can still widen the column.
		iconSprite = placeIcon;
		if (iconSprite != null) {
			short[] corners = new short[]{0, 0, 0, 0};
			canvas.computeBounds(0, 0, iconSprite[0], corners,
					-1);
			// computeBounds fills corners as {left, top, right, bottom}, so the differences give
			// width and height.
			columnWidths[0] = (byte) (corners[2] - corners[0]);
			lineSpacing = (byte) (corners[3] - corners[1] + canvas.margins[1]);
		} else {
			lineSpacing = 0;
		}

		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}
		for (byte i = 0; i < columnTexts[1].length; ++i) {
			columnTexts[1][i] = canvas.getLine(canvas.texts[textSkillNames], rowIndexes[i]);
			// The price shown here is the same line applyAction parses when the skill is bought.
			cellTexts[i][0] = canvas.getLine(canvas.texts[textSkillPrices], rowIndexes[i]);

			byte w = (byte) (textPadding[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
			for (byte j = 0; j < cellTexts[i].length; ++j) {
				w = (byte) (textPadding[0] + canvas.font.charsWidth(
						cellTexts[i][j].toCharArray(), 0, cellTexts[i][j].length()));
				if (columnWidths[j + 1] < w) {
					columnWidths[j + 1] = w;
				}
			}
		}
		byte[] range = layoutMenu();

		boolean run = true;
		selectedRow = scrollIndexFor(selectedRow, range[0], range[1], 0);
		canvas.refresh();
		while (run) {
			int key;
			if ((key = canvas.pollKey(-1)) != 0) {
				switch (key) {
				case -7: // cancel
					if (softKeyLabels[rightLabelSlot].length() > 0) {
						run = false;
						selectedRow = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (softKeyLabels[leftLabelSlot].length() > 0) {
						run = false;
					}
					break;
				case -4: // cursor keys
				case -3:
				case -2:
				case -1:
					selectedRow = scrollIndexFor(selectedRow, range[0], range[1], key);
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}

		closeDialog();
		return selectedRow;
	}

    /** Index of the board width (in cells) in mapInfo. */
    private static final byte INDEX_WIDTH = 10;
    /** Index of the board height (in cells) in mapInfo. */
    private static final byte INDEX_HEIGHT = 11;

    /**
     * Shows the table of a player and lets the user pick a row.
     *
     * @return the chosen row, or -1 when cancelled.
     */
    public final int showStockTable(final byte playerIndex, final int selected) {
        canvas.resetInput();
        Player2 player = (Player2) players.elementAt(playerIndex);
        scrollPosition[0] = 0;
        scrollPosition[1] = 0;
        selectedRow = selected;
        columnTexts = new String[2][];
        // textStockColumns must split into at least five headers, one per column filled below.
        columnTexts[0] = canvas.splitLines(canvas.texts[textStockColumns]);
        columnTexts[1] = new String[stockMarket.length];
        cellTexts = new String[columnTexts[1].length][columnTexts[0].length];
        columnWidths = new byte[columnTexts[0].length + 1];
        columnWidths[0] = 0;
        for (byte col = 1; col < columnWidths.length; col++) {
            columnWidths[col] = (byte) (textPadding[0] + canvas.font.charsWidth(
                    columnTexts[0][col - 1].toCharArray(), 0, columnTexts[0][col - 1].length()));
        }
        for (byte row = 0; row < columnTexts[1].length; row++) {
            columnTexts[1][row] = canvas.getLine(canvas.texts[textStockNames], row);
            // A zero or negative price falls back to the base price for that row.
            if (stockMarket[row][1] <= 0) {
                stockMarket[row][1] = baseStockPrices[row];
            }
            // Columns are the change in percent, the current price, player.stock[row][0], the
            // shares still available and player.stock[row][1].
            cellTexts[row][0] = formatPercent(stockMarket[row][0], stockMarket[row][1], pricePrecision);
            cellTexts[row][1] = String.valueOf(stockMarket[row][1]);
            cellTexts[row][2] = String.valueOf(player.stock[row][0]);
            cellTexts[row][3] = String.valueOf(stockMarket[row][2]);
            cellTexts[row][4] = String.valueOf(player.stock[row][1]);
            // widest row label
            byte w = (byte) (textPadding[0] + canvas.font.charsWidth(
                    columnTexts[1][row].toCharArray(), 0, columnTexts[1][row].length()));
            if (columnWidths[0] < w) {
                columnWidths[0] = w;
            }
            // widest value of each column
            for (byte col = 0; col < cellTexts[row].length; col++) {
                byte cw = (byte) (textPadding[0] + canvas.font.charsWidth(
                        cellTexts[row][col].toCharArray(), 0, cellTexts[row][col].length()));
                if (columnWidths[col + 1] < cw) {
                    columnWidths[col + 1] = cw;
                }
            }
        }
        byte[] range = layoutMenu();
        boolean act = true;
        selectedRow = this.scrollIndexFor(selectedRow, range[0], range[1], 0);
        // showingTable makes drawTable colour the first two columns from stockTrends; closeDialog
        // clears it.
        showingTable = true;
        canvas.refresh();
        while (act) {
            int key = 0;
            if ((key = canvas.pollKey(-1)) != 0) {
                switch (key) {
                    case -7:
                        if (softKeyLabels[rightLabelSlot].length() > 0) {
                            act = false;
                            selectedRow = -1;
                        }
                        break;
                    case -6:
                    case -5:
                        if (softKeyLabels[leftLabelSlot].length() > 0) {
                            act = false;
                        }
                        break;
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        selectedRow = this.scrollIndexFor(selectedRow, range[0], range[1], key);
                        canvas.refresh();
                        canvas.sleep(50);
                        break;
                    default:
                        break;
                }
            }
        }
        // closeDialog also clears showingTable, so later tables are drawn without trend colours.
        closeDialog();
        return selectedRow;
    }

    /**
     * Picks a random direction to move on from (x, y), never turning back
     * unless no other way is free.
     */
    public final byte chooseDirection(final byte dir, final byte x, final byte y) {
        // Candidate directions are kept as strings in a Vector and parsed back after the random
        // pick.
        Vector options = new Vector();
        for (byte turn = 0; turn < directionCount; turn++) {
            // Turn offset 2 would reverse the current direction, so it is tried only as the
            // fallback when no other way is free.
            if (turn != 2) {
                byte[] next = {x, y};
                byte nextDir;
                // turnDirection adds the offset modulo directionCount; for example, direction 3
                // turned by 1 is 0.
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
                // bytes[1] is between 1 and 11, and its field at bytes[3] is zero;
                // findNeighbor applies the same test.
                if (next[0] >= 0 && next[0] < mapInfo[INDEX_WIDTH] && next[1] >= 0
                        && next[1] < mapInfo[INDEX_HEIGHT]
                        && (kind = (grid[next[1]][next[0]] >> bytes[1]) & params[0]) >= 1 && kind <= 11
                        && ((grid[next[1]][next[0]] >> bytes[3]) & params[2]) <= 0) {
                    options.addElement(String.valueOf(nextDir));
                }
            }
        }
        int size;
        byte result;
        // With no free neighbour the player turns back; otherwise each free direction is equally
        // likely.
        if ((size = options.size()) <= 0) {
            result = turnDirection(dir, 2);
        } else {
            result = (byte) Integer.parseInt(options.elementAt(nextRandom(size)).toString());
        }
        return result;
    }

    /** Screen position reached from (x, y) after the given number of steps in a direction. */
    final short[] stepToScreen(final int x, final int y, final int steps, final int dir) {
        int dx = steps * directions[dir][0];
        int dy = steps * directions[dir][1];
        // These are the coefficients of mapToScreen divided by bytes[11], so it must not be
        // zero; each term is truncated on its own. For 2 steps in direction 2, x moves by 2 *
        // lp[6] / lp[11] and y by -2 * lp[7] / lp[11].
        int offsetX = dx * bytes[6] / bytes[11] + dy * bytes[9] / bytes[11];
        int offsetY = dy * bytes[8] / bytes[11] + -dx * bytes[7] / bytes[11];
        // The result is written into mapInfo and shared with mapToScreen.
        mapInfo[0] = (short) (x + offsetX);
        mapInfo[1] = (short) (y + offsetY);
        return mapInfo;
    }

    private void setMessage(final String message) {
        // Resetting the offset to the screen width starts the new text scrolling in from the right
        // edge.
        this.message = message;
        messageOffset = ShopCanvas.screenWidth;
    }

    private int cellValue(final byte index) {
        // The value is the price of the cell's region plus the cell's own value.
        return regionPrices[cells[index].data[0]] + cells[index].value;
    }

    /** Non-negative random number, below bound when bound is positive. */
    protected final int nextRandom(final int bound) {
        // A bound of 0 or less returns the full non-negative value, with no modulo.
        int value = Math.abs(random.nextInt());
        if (bound > 0) {
            value %= bound;
        }
        return value;
    }

    private byte turnDirection(final byte dir, final int offset) {
        // Offsets wrap modulo directionCount, e.g. direction 3 plus 2 gives 1.
        return (byte) ((dir + offset) % directionCount);
    }

    /** A random percentage (min..max) of the item's price, or half of it when itemShopKind equals shopKind. */
    private int randomSellPrice(final byte itemId, final int min, final int max, final int itemShopKind, final int shopKind) {
        // The percentage is drawn from min to max inclusive; 80 to 120 over a price of 200 gives
        // 160 to 240.
        int percent = nextRandom(max - min + 1) + min;
        int amount = itemPrices[itemId] * percent / 100;
        // When the item's kind matches the shop, the rolled amount is replaced by half the working
        // price.
        if (itemShopKind == shopKind) {
            amount = itemPrices[itemId] / 2;
        }
        return amount;
    }

    /**
     * Selection box with a title and a list of choices.
     *
     * @param title     The title of the selection box.
     * @param list      The choices.
     * @param selected The initially selected index.
     * @return the chosen index, or -1 when cancelled.
     */
    public final int chooseFromList(final String title,
                                    final String list[], final int selected) {
        // Every caller sets the soft-key labels first, since the loop below only ends on keys
        // whose label is non-empty.
        canvas.resetInput();
        showScrollArrows = false;
        // init
        titleLines = canvas.splitLines(
                title, ShopCanvas.screenWidth - canvas.margins[0] * 2);
        // set choices
        choices = list;
        // set paint positon
        scrollPosition[0] = 0;
        scrollPosition[1] = 0;
        // set initial choice
        selectedRow = selected;
        // save size
        {
            // calc optimal width
            short ow = 0;
            for (byte inx = 0; inx < titleLines.length; inx++) {
                int w = canvas.font.charsWidth(
                        titleLines[inx].toCharArray(), 0, titleLines[inx].length());
                if (ow < w) {
                    ow = (short) w;
                }
            }
            if (ow < lineHeight * 4) {
                ow = (short) (lineHeight * 4);
            }
            for (byte inx = 0; inx < choices.length; inx++) {
                short w = (short) canvas.font.charsWidth(
                        choices[inx].toCharArray(), 0, choices[inx].length());
                if (ow < w) {
                    ow = w;
                }
            }
            // The box fits the widest title line or choice, at least four lines wide, plus padding
            // on both sides.
            ow += textPadding[0] * 2;
            // calc optimal height
            short oh = (short) (lineHeight * (choices.length + titleLines.length)
                    + lineHeight * 2);
            // calc bounds
            short cw = (short) ShopCanvas.screenWidth;
            short ch = (short) (ShopCanvas.screenHeight - canvas.margins[1] * 2);
            // The box is centred in the area above the bottom margins and kept inside the left and
            // top margins.
            boxX = (short) ((cw - ow) / 2);
            boxY = (short) ((ch - oh) / 2);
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
            // showScrollArrows marks that the list is taller than the screen space and was cut.
            if (oh > ch) {
                showScrollArrows = true;
                oh = (short) ch;
            }
            // The final size is stored for drawList and for scrollIndexFor, which derives the
            // visible row count from boxHeight.
            boxWidth = ow;
            boxHeight = oh;
            softKeyPosition[0] = (short) (boxX + canvas.margins[0]);
            softKeyPosition[1] = (short) (boxY + boxHeight - canvas.margins[1]);
        }
        // do choose
        boolean act = true;
        // adjust view point
        selectedRow = this.scrollIndexFor(
                selectedRow, 1, choices.length, 0);
        // scrollIndexFor is called with 1 as the start-column count, so lists never scroll
        // sideways, and only up and down are handled below.
        canvas.refresh();
        while (act) {
            int key = 0;
            if ((key = canvas.pollKey(-1)) != 0) {
                switch (key) {
                    case -7:
                        if (softKeyLabels[rightLabelSlot].length() > 0) {
                            act = false;
                            selectedRow = -1;
                        }
                        break;
                    case -6:
                    case -5:
                        if (softKeyLabels[leftLabelSlot].length() > 0) {
                            act = false;
                        }
                        break;
                    case -2:
                    case -1:
                        selectedRow = this.scrollIndexFor(selectedRow,
                                1, choices.length, key);
                        canvas.refresh();
                        canvas.sleep(50);
                        break;
                    default:
                        break;
                }
            }

        }
        closeDialog();
        return selectedRow;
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
        // The rule scan goes top to bottom and right to left and stops at the first tile whose
        // field matches. If none matches, p stays {0, 0}.
        if (rule != null) {
            p = new byte[2];
            boolean jump = false;
            for (byte i = 0; i < mapInfo[INDEX_HEIGHT] && !jump; i++) {
                for (byte j = (byte) (mapInfo[INDEX_WIDTH] - 1); j >= 0; j--) {
                    int id;
                    // Each field's shift at bytes[k] pairs with params[k - 1], as with
                    // bytes[1] and params[0] below.
                    if ((id = (grid[i][j] >> bytes[rule[0]])
                            & params[rule[0] - 1]) == rule[1]) {
                        p[0] = j;
                        p[1] = i;
                        jump = true;
                        break;
                    }
                }
            }
        }
        // The same test as chooseDirection: on the board, object field 1 to 11, and a zero
        // blocking field.
        Vector v = new Vector();
        // Unlike chooseDirection, no direction is excluded here, and neighbours are collected in
        // directions order.
        for (byte i = 0; i < directions.length; i++) {
            byte temp[] = {(byte) (p[0] + directions[i][0]),
                    (byte) (p[1] + directions[i][1])};
            if (temp[0] < 0 || temp[0] >= mapInfo[INDEX_WIDTH] || temp[1] < 0
                    || temp[1] >= mapInfo[INDEX_HEIGHT]) {
                continue;
            }
            int id = 0;
            if ((id = (grid[temp[1]][temp[0]] >> bytes[1])
                    & params[0]) < 1
                    || id > 11) {
                continue;
            }
            if ((id = (grid[temp[1]][temp[0]] >> bytes[3])
                    & params[2]) > 0) {
                continue;
            }
            v.addElement(temp);
        }
        int size = 0;
        // A random free neighbour is returned as a new {column, row} array.
        if ((size = v.size()) > 0) {
            int index = nextRandom(size);
            pos = (byte[]) v.elementAt(index);
        }
        return pos;
    }

    /** Screen position of the centre of board cell (x, y). */
    final short[] mapToScreen(final int x, final int y, short temp[]) {
        // Without a buffer the result goes into mapInfo[0..1], which the next such call
        // overwrites.
        if (temp == null) {
            temp = mapInfo;
        }
        // Screen x grows with both column and row. Screen y grows with row and with the distance
        // from the right edge of the map.
        temp[0] = (short) (bytes[6] * x + bytes[9] * y);
        // x runs backwards on screen
        temp[1] = (short) (bytes[8] * y
                + bytes[7] * (mapInfo[INDEX_WIDTH] - x - 1));
        // Layout type 5 gets a second half-cell shift to the right. With bytes[10] = 24
        // that is 24 instead of 12.
        if (bytes[0] == 5) {
            temp[0] += bytes[10] >> 1;
        }
        temp[0] += bytes[10] >> 1;
        temp[1] += bytes[11] >> 1;
        return temp;
    }

    /** Loads the value tables from the text resources and resets the working copies. */
    private void loadTables() {
        String temp[] = null;
        // Each price table is parsed once and its source text then set to null, so later calls
        // only copy base prices into the working arrays.
        if (baseRegionPrices == null || regionPrices == null) {
            temp = canvas.splitLines(canvas.texts[textRegionPrices]);
            // gc
            canvas.texts[textRegionPrices] = null;
            baseRegionPrices = new short[temp.length];
            regionPrices = new short[temp.length];
            for (byte i = 0; i < temp.length; i++) {
                baseRegionPrices[i] = (short) Integer.parseInt(temp[i]);
            }
        }
        // Region prices are reset to their bases on every call, which ends any price event left
        // over.
        for (byte i = 0; i < baseRegionPrices.length; i++) {
            regionPrices[i] = baseRegionPrices[i];
        }
        if (baseRoomPrices == null || roomPrices == null) {
            temp = canvas.splitLines(canvas.texts[textRoomPrices]);
            canvas.texts[textRoomPrices] = null;
            baseRoomPrices = new short[temp.length];
            roomPrices = new short[temp.length];
            for (byte i = 0; i < temp.length; i++) {
                baseRoomPrices[i] = (short) Integer.parseInt(temp[i]);
            }
        }
        for (byte i = 0; i < baseRoomPrices.length; i++) {
            roomPrices[i] = baseRoomPrices[i];
        }
        // Item prices and both price-record columns go back to the base and to zero.
        if (baseItemPrices == null || itemPrices == null
                || priceRecords == null) {
            temp = canvas.splitLines(canvas.texts[textItemPrices]);
            canvas.texts[textItemPrices] = null;
            baseItemPrices = new int[
                    temp.length];
            itemPrices = new int[temp.length];
            priceRecords = new int[temp.length][2];
            for (byte i = 0; i < temp.length; i++) {
                baseItemPrices[i] = Integer
                        .parseInt(temp[i]);

            }
        }
        // priceRecords has two columns per item, the ones showPriceRecords displays.
        for (byte i = 0; i < baseItemPrices.length; i++) {
            itemPrices[i] = baseItemPrices[i];
            priceRecords[i][0] = 0;
            priceRecords[i][1] = 0;
        }
        if (baseStockPrices == null || stockMarket == null
                || stockTrends == null) {
            temp = canvas.splitLines(canvas.texts[textStockPrices]);
            canvas.texts[textStockPrices] = null;
            baseStockPrices = new short[
                    temp.length];
            stockMarket = new int[temp.length][3];
            stockTrends = new byte[temp.length][2];
            for (byte i = 0; i < temp.length; i++) {
                baseStockPrices[i] = (short) Integer
                        .parseInt(temp[i]);
                // Each stock starts with 15000 * (101 to 150) / 100, i.e. 15150 to 22500 shares
                // available.
                stockMarket[i][2] = (short) (15000
                        * (100 + (nextRandom(50) + 1))
                        / 100);
                // The price is raised by 1 to 20 percent; base 200 gives 202 to 240.
                stockMarket[i][1] = (short) (baseStockPrices[i]
                        * (100 + (nextRandom(20) + 1))
                        / 100);
            }
            // The first adjustStockPrices call sets a previous price and a trend for every stock,
            // so the table has a change to show from the start.
            adjustStockPrices(-1, 0);
        }
        // flags stays as readSettings left it when a settings record exists; otherwise one false
        // flag is made per goal name.
        if (flags == null) {
            flags = new boolean[canvas.splitLines(canvas.texts[textGoalNames]).length];
            for (byte i = 0; i < flags.length; i++) {
                flags[i] = false;
            }
        }
        if (cells == null) {
            // count the cells on the board first
            int size = 0;
            for (byte i = 0; i < mapInfo[INDEX_HEIGHT]; i++) {
                for (byte j = (byte) (mapInfo[INDEX_WIDTH] - 1); j >= 0; j--) {
                    int id;
                    if ((id = (grid[i][j] >> bytes[4]) & params[3]) > 0) {
                        size++;
                    }
                }
            }
            // The cells array is sized by the number of numbered tiles, so cell numbers must run
            // from 1 to that count without gaps for cells[id - 1] to stay in range.
            cells = new Cell[size];
            for (byte i = 0; i < mapInfo[INDEX_HEIGHT]; i++) {
                for (byte j = (byte) (mapInfo[INDEX_WIDTH] - 1); j >= 0; j--) {
                    int id;
                    if ((id = (grid[i][j] >> bytes[4]) & params[3]) > 0) {
                        // textTable[id][0] must hold at least two lines: the region and the number
                        // in the region.
                        temp = canvas.splitLines(textTable[id][0]);
                        int region = Integer.parseInt(temp[0]);
                        int number = Integer.parseInt(temp[1]);
                        int startValue = 0;
                        // Every cell starts with a value of 0; the loaded region and number label
                        // it.
                        cells[id - 1] = new Cell(this,
                                region, number, startValue, j, i);
                    }
                }
            }
        }
    }

    public final byte[] upgradesOf(final int roomType) {
        // Returns the row itself, not a copy.
        return roomUpgrades[roomType];
    }

    /** Index of the first row that contains the room type, or 0. */
    public final byte previousRoomType(final int roomType) {
        // Searches the rows in order and returns the first that lists roomType. With the default
        // table, type 3 gives 1 and type 6 gives 4.
        for (byte i = 0; i < roomUpgrades.length; i++) {
            for (byte j = 0; j < roomUpgrades[i].length; j++) {
                if (roomUpgrades[i][j] == roomType) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** Moves each channel of fromColor towards toColor by stepSize * steps. */
    private int fadeColor(final int fromColor, final int toColor, final int stepSize,
                          final int steps) {
        // Colours are 0xRRGGBB and alpha is dropped. Each channel is clamped at its target, so
        // going from 0x80 towards 0x00 with stepSize 16 and steps 2 gives 0x60, and the final steps
        // never overshoots.
        int r = (fromColor >> 16) & 0xff;
        int g = (fromColor >> 8) & 0xff;
        int b = fromColor & 0xff;
        int dr = (toColor >> 16) & 0xff;
        int dg = (toColor >> 8) & 0xff;
        int db = toColor & 0xff;
        if (dr < r) {
            r -= (stepSize * steps);
            r = r <= dr ? dr : r;
        } else if (dr > r) {
            r += (stepSize * steps);
            r = r >= dr ? dr : r;
        }
        if (dg < g) {
            g -= (stepSize * steps);
            g = g <= dg ? dg : g;
        } else if (dg > g) {
            g += (stepSize * steps);
            g = g >= dg ? dg : g;
        }
        if (db < b) {
            b -= (stepSize * steps);
            b = b <= db ? db : b;
        } else if (db > b) {
            b += (stepSize * steps);
            b = b >= db ? db : b;
        }
        return (r << 16) + (g << 8) + b;
    }

    /** Loads the saved game in the given slot. */
    public final boolean loadGame(final boolean confirmFirst, int slot) {
        // Declining the confirmation returns true without loading, so the caller treats it like a
        // handled request.
        if (confirmFirst) {
            if (!canvas.confirm(canvas.getText(6, 0))) {
                return true;
            }
        }
        // initLevel reloads the map and clears players, and loadTables makes sure every table
        // exists before the saved values replace them.
        initLevel(0);
        loadTables();
        boolean ret = false;
        try {
            // paintDisabled keeps paint away from the half-built state. The next tick clears it
            // after the transition.
            paintDisabled = true;
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // A slot never saved, or a missing record, returns false with the store closed.
            if (recordIds[slot] < 0) {
                rs.closeRecordStore();
                return ret;
            }
            byte[] record = rs.getRecord(recordIds[slot]);
            if (record == null) {
                rs.closeRecordStore();
                return ret;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
            try {

                // Fields are read in exactly saveState's write order. The last argument of
                // readArray pairs with the element type in this file: 1 for int, 2 for short, 3
                // for byte.
                byte size = dis.readByte();
                for (byte i = 0; i < size; i++) {
                    // addPlayer marks the character, places the player and sets starting money;
                    // Player2.load then overwrites that from the stream.
                    addPlayer(dis.readByte(), 0,
                            0, 0);
                    Player2 cp;
                    (cp = (Player2) players.elementAt(players.size() - 1)).load(dis);
                }

                holidayChecked = dis.readBoolean();
                dayCounter = dis.readInt();

                // phase, gameState and date replace the arrays themselves, so any caller holding
                // the old arrays no longer sees changes.
                phase = (byte[]) canvas.readArray(dis, 0, 3);
                gameState = (byte[]) canvas.readArray(dis, 0, 3);
                date = (short[]) canvas.readArray(dis, 0, 2);

                baseRegionPrices = (short[]) canvas.readArray(dis, 0, 2);
                regionPrices = (short[]) canvas.readArray(dis, 0, 2);
                baseRoomPrices = (short[]) canvas.readArray(dis, 0, 2);
                roomPrices = (short[]) canvas.readArray(dis, 0, 2);
                baseItemPrices = (int[]) canvas.readArray(dis, 0, 1);
                itemPrices = (int[]) canvas.readArray(dis, 0, 1);
                baseStockPrices = (short[]) canvas.readArray(dis, 0, 2);

                // The row count is stored before the rows, so a save with a different number of
                // stocks reads back at its own size.
                stockMarket = new int[dis.readByte()][];
                for (byte i = 0; i < stockMarket.length; i++) {
                    stockMarket[i] = (int[]) canvas.readArray(dis, 0, 1);
                    // stockTrends is filled row by row but never reallocated here, so it must
                    // already hold at least as many rows as the saved stockMarket count; loadTables
                    // creates it only while it is still null.
                    stockTrends[i] = (byte[]) canvas.readArray(dis, 0, 3);
                }
                activeEvent = (byte[]) canvas.readArray(dis, 0, 3);
                teleportCost = dis.readShort();

                priceRecords = new int[dis.readByte()][];
                for (byte i = 0; i < priceRecords.length; i++) {
                    priceRecords[i] = (int[]) canvas.readArray(dis, 0, 1);
                }

                // characterTaken is overwritten after addPlayer set it, so the saved marks win.
                for (byte i = 0; i < characterTaken.length; i++) {
                    characterTaken[i] = dis.readBoolean();
                }
                // grid rows are replaced one by one, so grid must already have as many rows as
                // were saved; initLevel provides them.
                for (byte j = 0; j < grid.length; j++) {
                    grid[j] = (int[]) canvas.readArray(dis, 0, 1);
                }

                // Cells are rebuilt empty and each restores its own fields, replacing the cells
                // loadTables made from the map.
                byte cellCount = dis.readByte();
                cells = new Cell[cellCount];

                for (byte i = 0; i < cellCount; i++) {
                    cells[i] = new Cell(this, 0, 0,
                            0, 0, 0);
                    cells[i].load(dis);
                }

                // gameState[0] indexes the current player, so it must be below the number of
                // players read above.
                Player2 currentPlayer = (Player2) players.elementAt(gameState[0]);
                setCursor(currentPlayer.animState[0],
                        currentPlayer.animState[1], true, false);
                canvas.openDialog(canvas.getLine(
                        canvas.texts[textStageMessages], stageCount * 2 + 2)
                        + (gameState[2] + 1)
                        + canvas.getLine(
                        canvas.texts[textStageMessages], stageCount * 2 + 3)
                        + canvas.getLine(
                        canvas.texts[textStageMessages], stageCount)
                        + canvas.getLine(
                        canvas.texts[textStageMessages], gameState[2]),
                        canvas.animations[eventTable[1][currentPlayer.status[0] - 1 + 11]][0],
                        0);
                // Only a complete read clears done, which lets tick run the loaded game.
                ret = true;
                done = false;
            } catch (Exception ex) {
                // Any failure while reading closes the stream and store and returns false; players
                // added before the failure stay in the list.
                dis.close();
                rs.closeRecordStore();
                return ret;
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
        cachedImage = null;
        // A level that fails to load shows texts[9] with the level number and stops the game
        // through done.
        if (!canvas.loadState(guide, this, true)) {
            canvas.openDialog(
                    canvas.formatText(canvas.texts[9], new String[]{""
                            + guide}),
                    null, 0);
            done = true;
            return false;
        }
        // calculate some size data from map data
        switch (bytes[0]) {
            case 2:
                // Square layouts scale the cell size by 24 over a per-type divisor. Type 2 with
                // bytes[10] = 44 gives 24.
                tileSize[0] =
                        tileSize[1] = (byte) (
                                bytes[10]
                                        * 24 / 44);
                break;
            case 3:
                tileSize[0] =
                        tileSize[1] = (byte) (
                                bytes[10]
                                        * 24 / 42);
                break;
            case 4:
                tileSize[0] =
                        tileSize[1] = (byte) (
                                bytes[10]
                                        * 24 / 33);
                break;
            case 5:
                tileSize[0] = tileSize[1] = bytes[10];
                break;
            default:
                tileSize[0] = bytes[10];
                tileSize[1] = bytes[11];
                break;
        }

        // Frame counter 2 and the player list restart, so callers must add the players afterwards.
        frameCounters[2] = 0;
        players.removeAllElements();
        return true;
    }

    /** Reads the settings record; writes the defaults when none is saved yet. */
    final void readSettings() {
        try {
            // Called from the constructor, so the first tick always plays the transition that
            // clearing paintDisabled triggers.
            paintDisabled = true;
            RecordStore rs;
            // An empty store gets the default settings written at once, creating record 1.
            if ((rs = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() <= 0) {
                rs.closeRecordStore();
                saveSettings();
                return;
            }
            // Record 1 holds the settings; save slots are other records whose ids are kept in
            // recordIds.
            byte[] record = rs.getRecord(1);
            rs.closeRecordStore();
            if (record != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                try {
                    soundMode = dis.readByte();

                    // The number of goal flags comes from the record, replacing any array
                    // loadTables would make.
                    flags = new boolean[dis.readByte()];
                    for (byte i = 0; i < flags.length; i++) {
                        flags[i] = dis.readBoolean();
                    }

                    for (byte i = 0; i < recordIds.length; i++) {
                        recordIds[i] = dis.readInt();
                    }
                } catch (Exception ex) {
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    // Checks the tiles next to the player in up to four directions and returns
    // {kind, column, row, level} of the first matching one, or all -1.
    public final byte[] findAdjacent(Player2 player) {
        byte[] result = { -1, -1, -1, -1 };
        if (player == null) {
            return result;
        }
        byte column = player.animState[0];
        byte row = player.animState[1];
        // Directions run left, down (row + 1), right, up; a directionCount above 4 makes the extra
        // passes test the player's own tile.
        for (byte direction = 0; direction < directionCount; direction++) {
            byte[] cell = { column, row };
            switch (direction) {
            case 0:
                cell[0]--;
                break;
            case 1:
                cell[1]++;
                break;
            case 2:
                cell[0]++;
                break;
            case 3:
                cell[1]--;
                break;
            default:
                break;
            }
            // Tiles outside the mapInfo[10] by mapInfo[11] grid are skipped, so edge players
            // check fewer neighbours.
            if (cell[0] >= 0 && cell[0] < mapInfo[10] && cell[1] >= 0 && cell[1] < mapInfo[11]) {
                int tile = grid[cell[1]][cell[0]];
                // A lot tile reports its kind field, its column and row, and its cell number minus
                // 1 as the cell index.
                if ((tile >> bytes[1] & params[0]) == 17) {
                    result[0] = (byte) (tile >> bytes[2] & params[1]);
                    result[1] = cell[0];
                    result[2] = cell[1];
                    result[3] = (byte) ((tile >> bytes[4] & params[3]) - 1);
                    return result;
                }
                // Other tiles report only a kind from 7 to 24, and result[3] stays -1. The first
                // direction that matches wins.
                int kind = tile >> bytes[2] & params[1];
                if (kind >= 7 && kind <= 24) {
                    result[0] = (byte) kind;
                    result[1] = cell[0];
                    result[2] = cell[1];
                    return result;
                }
            }
        }
        return result;
    }

    final int clamp(int value, int min, int max) {
        // The lower bound is applied first, so when min is above max the result is max; clamp(5,
        // 10, 3) gives 3.
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    private byte daysInMonth(int year, int month) {
        byte days = 0;
        switch (month) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            days = 31;
            break;
        case 2:
            // Leap years follow the Gregorian rule, so 2004 gives 29 and 2100 gives 28.
            days = (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) ? (byte)29 : 28;
            break;
        case 4:
        case 6:
        case 9:
        case 11:
            days = 30;
            break;
        }
        // A month outside 1 to 12 gives 0 days.
        return days;
    }

    final boolean resetGame() {
        // initLevel loads the map and loadTables needs it to build cells, so the order matters.
        // Each existing cell is then reset.
        initLevel(0);
        loadTables();
        // Reached only after loadTables, which builds cells when none exist.
        for (byte i = 0; i < cells.length; i++) {
            cells[i].reset();
        }
        for (int i = 0; i < frameCounters.length; i++) {
            frameCounters[i] = 0;
        }
        for (byte i = 0; i < gameState.length; i++) {
            gameState[i] = 0;
        }
        for (byte i = 0; i < characterTaken.length; i++) {
            characterTaken[i] = false;
        }
        holidayChecked = false;
        activeIndex = 0;
        phase[0] = 0;
        phase[1] = 0;
        dayCounter = 0;
        // Copies only startDate.length entries, so date must be at least that long.
        for (byte i = 0; i < startDate.length; i++) {
            date[i] = startDate[i];
        }
        // The fare returns to its start value for the new game.
        teleportCost = 400;
        players.removeAllElements();
        done = false;
        return true;
    }

    private void loadSounds() {
        try {
            // Four players are created from /s0.mid to /s3.mid; playSound uses the index.
            sounds = new Player[4];
            for (byte i = 0; i < sounds.length; i++) {
                // The stream comes from the application's own resources.
                InputStream stream = getClass()
                        .getResourceAsStream(new StringBuffer().append("/s").append(i).append(".mid").toString());
                sounds[i] = Manager.createPlayer(stream, "audio/midi");
            }
        } catch (IOException e) {
            // sounds stay unavailable
        } catch (MediaException e) {
            // sounds stay unavailable
        }
    }

    public final void nextPlayer() {
        Player2 player = (Player2)players.elementAt(gameState[0]);
        holidayChecked = false;
        // End-of-turn upkeep for the player who just moved, in order: tickLoan, a stat 1 gain of
        // 10 with skill 6 or 1 without, and the month-end settlement on the last day of the month.
        player.tickLoan();
        if (player.unlocked[6]) {
            player.adjustNeed(1, 10);
        } else {
            player.adjustNeed(1, 1);
        }
        // date[2] is still the current day here; nextDay only runs below, after the last player.
        if (date[2] == daysInMonth(date[0], date[1])) {
            settleMonthEnd(gameState[0]);
        }
        // Restarts the action steps for the incoming player, after an illness caught above set them.
        actionStep[0] = 0;
        actionStep[1] = -1;
        // status[3] above 0 counts down through status[4]; when the count reaches 0 both return to
        // 0.
        if (player.status[3] > 0) {
            player.status[4]--;
            if (player.status[4] <= 0) {
                player.status[4] = 0;
                player.status[3] = 0;
            }
        }
        // A bankrupt rival is removed after its lots and shares are freed, and the index is not
        // advanced, because the next player has moved into this slot.
        if (player.isBankrupt()) {
            canvas.openDialog(canvas.getLine(canvas.texts[textMessages], 37),
                    canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0], 0);
            // When the bankrupt player sits at index 0, the game ends here and its assets are not
            // released. Phase 4 keeps paint off the board until tick returns to the main menu.
            if (gameState[0] == 0) {
                players.removeElementAt(gameState[0]);
                phase[0] = 4;
                done = true;
                return;
            }
            // Removing the last rival can leave gameState[0] equal to the size, which the wrap
            // below catches.
            releaseAssets(gameState[0]);
            players.removeElementAt(gameState[0]);
        } else {
            gameState[0]++;
        }
        // Wrapping past the last player starts a new day with player 0.
        if (gameState[0] >= players.size()) {
            gameState[0] = 0;
            nextDay();
        }
        // The view moves to the incoming player and the HUD is rebuilt for its values.
        Player2 next = (Player2)players.elementAt(gameState[0]);
        moving = false;
        cachedImage = null;
        setCursor(next.animState[0], next.animState[1], true, false);
    }

    public final void advanceAction(boolean back) {
        // Clears the per-action caches, so the next action reopens lists at row 0 and rolls fresh
        // shop prices.
        setNames("", "");
        listPrices = null;
        sellOffers = null;
        activeIndex = 0;
        selectionOffset = 0;
        pendingRefresh = true;
        // back lowers the action by one and otherwise raises it by one. Only this method and a few
        // direct writes change actionStep[0].
        if (back) {
            actionStep[0]--;
        } else {
            actionStep[0]++;
        }
        // Stepping past maxActions hands the turn over, which resets actionStep[0] to 0.
        if (actionStep[0] > maxActions) {
            nextPlayer();
        }
        // -1 makes the next handleState call refresh before the new action's first step.
        actionStep[1] = -1;
    }

    // Returns the level shared by all built cells of the owner, or 0 if they differ.
    private byte soleOwner(int region) {
        // Returns 0 if the region has no cells or any of its cells has data[2] of 0 or data[3] of
        // 0 or less; owners 2, 2, 2 give 2, while 2, 3 give 0.
        byte owner = 0;
        // The first built cell of the region sets the owner. Every later cell must be built and
        // have the same owner.
        for (byte i = 0; i < cells.length; i++) {
            if (cells[i].data[0] == region) {
                if (cells[i].data[3] <= 0) {
                    return 0;
                }
                if (owner == 0 && cells[i].data[2] > 0) {
                    owner = cells[i].data[3];
                } else if (cells[i].data[3] != owner || cells[i].data[2] == 0) {
                    return 0;
                }
            }
        }
        return owner;
    }

    public final void drawOverlay(Graphics graphics) {
        canvas.drawVectorSprite(graphics, activeSprites, ShopCanvas.screenWidth / 2, ShopCanvas.screenHeight / 2, frameCounters[0], -1);
    }

    private void drawPlayerPanel(Graphics graphics, int x, int y, int width, int height) {
        // The panel is painted once into cachedImage, with a gradient header line and a row of
        // decorations below it.
        canvas.drawPanel(graphics, x, y, width, height, 16248790);
        drawGradientRect(graphics, x, y, width, lineHeight, 1, 0, 25, 10490);
        y += lineHeight * 5 / 4;
        byte[] panelDeco = { 8, 6 };
        // A decoration every 8 pixels across the panel width less the margin.
        for (int i = 0; i < ShopCanvas.screenWidth - canvas.margins[0] - panelDeco[0]; i += panelDeco[0]) {
            canvas.drawVectorSprite(graphics, canvas.uiSprites, i + x, y - panelDeco[1] / 2, 0, 4);
        }
        graphics.setClip(x, y, width, height);
        int iconX = x + cellSize / 4 + cellSize;
        int textX = width - (x + cellSize / 3);
        y += 1;

        graphics.setColor(16777215);
        Player2 data = (Player2)players.elementAt(gameState[0]);

        // Portrait of the current character in pose status[3], with the two gauges beside it.
        canvas.drawSpriteGroup(graphics,
            canvas.animations[eventTable[1][data.status[0] + 11 - 1]][data.status[3]],
            iconX, y + cellSize / 2,
            frameCounters[0], -1, bounds);

        canvas.drawSpriteGroup(graphics,
            canvas.animations[eventTable[1][17]][2],
            iconX - cellSize * 3 / 4, y + cellSize / 2,
            frameCounters[0], -1, bounds);

        graphics.setColor(5768453);
        // The gauge bar is (100 - status[1]) * 29 / 100 pixels tall, e.g. 17 pixels for a status
        // of 40; the second gauge uses status[2] the same way.
        graphics.fillRect(iconX - cellSize * 3 / 4 - 2, (y + cellSize / 2) - 14,
                          5, (100 - data.status[1]) * 29 / 100);

        canvas.drawSpriteGroup(graphics,
            canvas.animations[eventTable[1][17]][3],
            iconX + cellSize * 3 / 4, y + cellSize / 2,
            frameCounters[0], -1, bounds);

        graphics.setColor(3101699);
        graphics.fillRect(iconX + cellSize * 3 / 4 - 2, (y + cellSize / 2) - 14,
                          5, (100 - data.status[2]) * 29 / 100);

        graphics.setColor(7033104);
        // Month and day with their unit lines, right-aligned near the right edge, followed by the
        // character name on the next line.
        graphics.drawString(date[1] + canvas.getLine(canvas.texts[textDateUnits], 1) + date[2] + canvas.getLine(canvas.texts[textDateUnits], 2),
            textX, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(canvas.getLine(canvas.texts[textPlayerNames], data.status[0]),
            textX, y + (lineHeight - textPadding[1] / 2), Graphics.TOP | Graphics.RIGHT);

        // resources[0] is drawn left-aligned after its icon.
        drawNumber(graphics, data.resources[0],
            x + cellSize / 3, y + cellSize + gaugeSizes[1] * 2,
            gaugeSizes[0],
            canvas.animations[eventTable[1][17]][0],
            true);

        // resources[1] is drawn right-aligned ending at textX, with its icon to the left of the
        // digits.
        drawNumber(graphics, data.resources[1],
            textX, y + cellSize + gaugeSizes[1] * 2,
            gaugeSizes[0],
            canvas.animations[eventTable[1][17]][1],
            false);
    }

    private void drawBufferedHud(Graphics graphics) {
        if (!hudVisible) {
            return;
        }
        // The panel is drawn only while menuShown or while actionStep[1] is 0 or less.
        if (menuShown || actionStep[1] <= 0) {
            byte margin = canvas.margins[0];
            // The panel sits at the bottom of the screen inside the margins.
            int barY = ShopCanvas.screenHeight - panelHeight - canvas.margins[1];
            int barWidth = ShopCanvas.screenWidth - canvas.margins[0] * 2;
            byte barHeight = panelHeight;
            if (cachedImage == null) {
                // Image.createImage needs a non-zero width and height, so panelHeight must be
                // positive.
                cachedImage = Image.createImage(barWidth, barHeight);
                drawPlayerPanel(cachedImage.getGraphics(), 0, 0, barWidth, barHeight);
            }
            if (cachedImage != null) {
                graphics.drawImage(cachedImage, margin, barY, Graphics.LEFT | Graphics.TOP);
                drawSubtitle(graphics, margin, barY, barWidth, barHeight);
            }
        }
    }

    public final void drawNames(Graphics graphics) {
        // Without a box position the labels go to the bottom corners of the screen.
        if (softKeyPosition[0] == 0 || softKeyPosition[1] == 0) {
            softKeyPosition[0] = (short) canvas.margins[0];
            softKeyPosition[1] = (short) (ShopCanvas.screenHeight - canvas.margins[1] * 4 / 3);
        }
        boolean hasNamed = false;
        for (byte i = 0; i < softKeyLabels.length; i++) {
            if (softKeyLabels[i].length() > 0) {
                hasNamed = true;
                // The label at leftLabelSlot goes at the left margin; all others go at the same
                // distance from the right edge.
                canvas.drawLabel(i == leftLabelSlot ? softKeyPosition[0] : ShopCanvas.screenWidth - softKeyPosition[0], softKeyPosition[1], graphics,
                                                    softKeyLabels[i], i != leftLabelSlot, 15200222, 5470862);
            }
        }
        // The arrows sit 6 pixels either side of the centre of the label column, on the header
        // line.
        if (showSideArrows) {
            canvas.drawVectorSprite(graphics, canvas.uiSprites, boxX + columnWidths[0] / 2 - 6, boxY + lineHeight / 2, 2, 0);
            canvas.drawVectorSprite(graphics, canvas.uiSprites, boxX + columnWidths[0] / 2 + 6, boxY + lineHeight / 2, 2, 1);
        }
        // The scroll arrows are drawn at the screen centre on the label line, and only while a
        // label is visible.
        if (showScrollArrows && hasNamed) {
            canvas.drawVectorSprite(graphics, canvas.uiSprites, ShopCanvas.screenWidth / 2 + 1, softKeyPosition[1] - 1, 1, 0);
            canvas.drawVectorSprite(graphics, canvas.uiSprites, ShopCanvas.screenWidth / 2 - 1, softKeyPosition[1] - 1, 1, 3);
        }
    }

    private void drawFadeBar(Graphics graphics, int x, int y, int color) {
        // The bar covers the tile centred at (x, y) and is clipped to it.
        int left = x - bytes[10] / 2;
        int top = y - bytes[11] / 2;
        // steps is the last digit of bytes[10] and divides the loop bound, so that width
        // must not be a multiple of 10. A width of 23 gives steps 3 and 7 slices.
        int steps = bytes[10] % 10;
        graphics.setClip(left, top, bytes[10] + 1, bytes[11] + 1);
        graphics.setColor(color);
        int barX = x - steps / 2;
        int barY = top;
        int barWidth = steps;
        int barHeight = bytes[11];
        // Each slice starts steps / 2 further left, is steps wider, one pixel lower and two pixels
        // shorter, making a widening shape.
        for (byte i = 0; i < bytes[10] / steps; i++) {
            graphics.fillRect(barX, barY, barWidth, barHeight);
            barX -= steps / 2;
            barY++;
            barWidth += steps;
            barHeight -= 2;
        }
    }

    private void drawDice(Graphics graphics) {
        // Dice and the weekday are hidden during the later steps of an action.
        if (actionStep[1] > 0) {
            return;
        }
        Player2 data = (Player2)players.elementAt(gameState[0]);
        // One die per set flag of the current player, at x = 11 and 33 for flags 0 and 1.
        for (byte i = 0; i < data.flags.length; i++) {
            if (data.flags[i]) {
                int diceValue = diceValues[i];
                // Until the roll is settled, each frame shows a random face; afterwards diceValues
                // holds the result.
                if (!moving) {
                    diceValue = nextRandom(6) + 1;
                }
                // The die face is picked by frame index: face minus 1.
                canvas.drawSpriteGroup(graphics,
                    canvas.animations[eventTable[1][18]][0],
                    22 * (2 * i + 1) / 2, 10,
                    diceValue - 1, -1, bounds);
            }
        }

        // The weekday label is right-aligned at the screen edge, and a weekend day gets the other
        // colour.
        byte weekday = dayOfWeek(date[0], date[1], date[2]);
        String dateString = new StringBuffer().append(canvas.getLine(canvas.texts[textWeekdays], 7)).append(canvas.getLine(canvas.texts[textWeekdays], weekday)).toString();
        canvas.drawLabel(ShopCanvas.screenWidth, lineHeight + textPadding[1] / 2, graphics, dateString,
                         true, 15200222,
                         weekday != 6 && weekday != 0 ? 5470862 : 16711680);
    }

    private void drawTitle(Graphics graphics) {
        // Draws only while a number prompt is open, since numberText is set only by inputNumber.
        if (titleLines == null || numberText == null || numberText.length() <= 0) {
            return;
        }

        canvas.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight, 16248790);
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        int y = boxY + textPadding[1] / 2;
        for (byte i = 0; i < titleLines.length; i++) {
            ShopCanvas.drawOutlinedText(titleLines[i], ShopCanvas.screenWidth / 2, y + 1, graphics, 16252928, 4144959,
                                        16, 1);
            y += lineHeight;
        }
        graphics.setColor(7033104);
        // The current number is centred under the last title line.
        graphics.drawString(numberText, ShopCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int step, int direction, int fromColor, int toColor) {
        graphics.setClip(x, y, width, height);
        int fromRed = (fromColor >> 16) & 255;
        int fromGreen = (fromColor >> 8) & 255;
        int fromBlue = fromColor & 255;
        int toRed = (toColor >> 16) & 255;
        int toGreen = (toColor >> 8) & 255;
        int toBlue = toColor & 255;
        int redRange = Math.abs(toRed - fromRed);
        int greenRange = Math.abs(toGreen - fromGreen);
        int blueRange = Math.abs(toBlue - fromBlue);
        int maxRange = Math.max(Math.max(redRange, greenRange), blueRange);
        // colorStep is the largest channel difference divided by the extent in pixels. For
        // example, a difference of 160 over a height of 16 gives 10 per band.
        int colorStep = maxRange / (direction == 0 ? height : width);
        // With step 1 there is one band per pixel, and band i is fadeColor moved i steps from the
        // start colour.
        for (int i = 0; i < (direction == 0 ? height : width) / step; i += step) {
            graphics.setColor(fadeColor(fromColor, toColor, colorStep, i));
            graphics.fillRect(x, y, direction == 0 ? width : step, direction == 0 ? step : height);
            if (direction == 0) {
                y += step;
            } else {
                x += step;
            }
        }
    }

    private void drawTable(Graphics graphics) {
        if (columnTexts == null || cellTexts == null || columnWidths == null) {
            return;
        }

        canvas.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight, 16248790);
        if (iconSprite != null) {
            canvas.drawSpriteGroup(graphics, iconSprite,
                    boxX + columnWidths[0] / 2, boxY + canvas.margins[1] + lineSpacing / 2,
                    frameCounters[0], -1, null);
        }
        // The clip leaves room at the bottom for the soft-key labels.
        graphics.setClip(boxX, boxY, boxWidth, boxHeight - lineHeight * 3 / 2);
        int boxLeft = boxX + columnWidths[0] / 2;
        int boxTop = boxY + textPadding[1] / 2;
        // Column centres are half the label width plus half each column's width along; each next
        // centre moves by half of two neighbouring widths.
        int headerX = boxLeft + (columnWidths[0] + columnWidths[scrollPosition[1] + 1]) / 2;
        // Headers start at the horizontal scroll column scrollPosition[1]; rows start at the
        // vertical scroll row scrollPosition[0].
        for (byte i = (byte)scrollPosition[1]; i < columnTexts[0].length; i++) {
            ShopCanvas.drawOutlinedText(columnTexts[0][i], headerX, boxTop, graphics, 16252928, 4144959,
                                        16, 1);
            if (i < columnTexts[0].length - 1) {
                headerX += (columnWidths[i + 1] + columnWidths[i + 1 + 1]) / 2;
            }
        }

        int labelX = boxLeft;
        // Rows start one line below the headers, or one icon row below when lineSpacing is larger.
        int rowY = boxTop + (lineHeight > lineSpacing ? lineHeight : lineSpacing);
        for (byte i = (byte)scrollPosition[0]; i < columnTexts[1].length; i++) {
            // The selected row gets a highlight bar across the whole box.
            if (i == selectedRow) {
                graphics.setColor(11394014);
                graphics.fillRect(boxX, rowY - textPadding[1] / 4, boxWidth, lineHeight - textPadding[1] + 1);
                graphics.setColor(5471882);
            } else {
                graphics.setColor(7033104);
            }
            graphics.drawString(columnTexts[1][i], labelX, rowY, Graphics.TOP | Graphics.HCENTER);
            // Data columns start at the horizontal scroll position, right after the label column.
            int cellX = labelX + (columnWidths[0] + columnWidths[scrollPosition[1] + 1]) / 2;
            for (byte column = (byte)scrollPosition[1]; column < columnTexts[0].length; column++) {
                int textColor = 9208435;
                if (showingTable) {
                    // While showingTable, only columns 0 and 1 are coloured from
                    // stockTrends[row][column]. -2 and 2 draw black text on a green or red fill; -1
                    // and 1 change the text colour; 0 keeps the default.
                    switch (column) {
                    case 0:
                    case 1: {
                        int strWidth = canvas.font.charsWidth(cellTexts[i][column].toCharArray(), 0, cellTexts[i][column].length());
                        switch (stockTrends[i][column]) {
                        case -2:
                            graphics.setColor(65280);
                            graphics.fillRect(cellX - strWidth / 2, rowY - textPadding[1] / 4, strWidth, lineHeight - textPadding[1]);
                            textColor = 0;
                            break;
                        case -1:
                            textColor = 1287432;
                            break;
                        case 0:
                            textColor = 9208435;
                            break;
                        case 1:
                            textColor = 16711680;
                            break;
                        case 2:
                            graphics.setColor(16711680);
                            graphics.fillRect(cellX - strWidth / 2, rowY - textPadding[1] / 4, strWidth, lineHeight - textPadding[1]);
                            textColor = 0;
                            break;
                        default:
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                    }
                } else if (i == selectedRow) {
                    textColor = 0;
                }
                graphics.setColor(textColor);
                ShopCanvas.drawOutlinedText(cellTexts[i][column], cellX, rowY, graphics, textColor, 13421772,
                                            16, 1);
                if (column < columnTexts[0].length - 1) {
                    // The next column's centre is half this width plus half the next width further
                    // right.
                    cellX += (columnWidths[column + 1] + columnWidths[column + 1 + 1]) / 2;
                }
            }
            labelX = boxLeft;
            rowY += lineHeight;
        }
    }

    private void drawSubtitle(Graphics graphics, int x, int y, int width, int height) {
        // Nothing is drawn without a message.
        if (message != null) {
            graphics.setColor(16248790);
            graphics.setClip(canvas.margins[0], y + textPadding[1] / 2, ShopCanvas.screenWidth
                             - canvas.margins[0] * 2, lineHeight);
            // messageOffset is the x position of the text, and the clip keeps it to one line within
            // the margins.
            graphics.drawString(message, messageOffset, y + textPadding[1] / 2, Graphics.TOP | Graphics.LEFT);
            // The text is clipped to one line inside the margins, then the panel border is drawn
            // over the HUD area.
            canvas.drawPanel(graphics, x, y, width, height, 1414250);
        }
    }

    private void drawNumber(Graphics graphics, int number, int x, int y, byte spacing, int[] digitsImage, boolean drawLeft) {
        // The number is drawn digit by digit with sprite group 3 of uiSprites, one frame per
        // digit.
        String numStr = String.valueOf(number);
        char[] digits = new char[numStr.length()];
        for (byte i = 0; i < digits.length; i++) {
            digits[i] = numStr.charAt(i);
        }
        // Left-aligned numbers draw the icon first and then the digits from left to right.
        if (drawLeft) {
            if (digitsImage != null) {
                canvas.drawSpriteGroup(graphics, digitsImage, x, y, frameCounters[0], -1, bounds);
                x += spacing * 2;
            }
            for (byte i = 0; i < digits.length; i++) {
                canvas.drawVectorSprite(graphics, canvas.uiSprites, x, y, 3, Integer.parseInt(String.valueOf(digits[i])));
                x += spacing;
            }
        } else {
            // Right-aligned numbers draw from the last digit leftwards and put the icon after the
            // first digit.
            for (byte i = (byte)(digits.length - 1); i >= 0; i--) {
                canvas.drawVectorSprite(graphics, canvas.uiSprites, x, y, 3, Integer.parseInt(String.valueOf(digits[i])));
                x -= spacing;
            }
            if (digitsImage != null) {
                canvas.drawSpriteGroup(graphics, digitsImage, x - spacing, y, frameCounters[0], -1, bounds);
            }
        }
    }

    public final void drawList(Graphics graphics) {
        if (titleLines == null || choices == null) {
            return;
        }

        canvas.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight, 16248790);
        // The clip leaves two lines at the bottom for the soft-key labels.
        graphics.setClip(boxX, boxY, boxWidth, boxHeight - lineHeight * 2);
        int y = boxY;
        for (byte i = 0; i < titleLines.length; i++) {
            ShopCanvas.drawOutlinedText(titleLines[i], ShopCanvas.screenWidth / 2, y + 1, graphics, 16252928, 4144959,
                                        16, 1);
            y += lineHeight;
        }
        // Choices start at the scroll row scrollPosition[0], directly below the menu headers.
        for (byte i = (byte)scrollPosition[0]; i < choices.length; i++) {
            // The highlight is as wide as the choice's text and centred on the screen.
            if (i == selectedRow) {
                graphics.setColor(11394014);
                int width = canvas.font.charsWidth(choices[i].toCharArray(), 0, choices[i].length());
                graphics.fillRect((ShopCanvas.screenWidth - width) / 2 - 1, y - textPadding[1] / 4, width + 2, lineHeight - textPadding[1]
                                  + 1);
                graphics.setColor(5471882);
            } else {
                graphics.setColor(7033104);
            }
            graphics.drawString(choices[i], ShopCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }

	private void drawDetailPanel(Graphics graphics)
	{
		// Draws the character page for phase 1 only while chooseCharacter has a page open.
		if(this.selectedRow >= 0 && this.choices != null)
		{
			graphics.setColor(11394014);
			graphics.setClip(0, 0, ShopCanvas.screenWidth, ShopCanvas.screenHeight);
			graphics.fillRect(0, 0, ShopCanvas.screenWidth, ShopCanvas.screenHeight);
			graphics.setColor(12642024);
			
			// vertical stripes placed symmetrically around the screen center
			byte stripeWidth = (byte)(ShopCanvas.screenWidth / 9);
			// For a 180-pixel screen the stripes are 20 pixels wide: the first pair sits at 60 to
			// 80 and 100 to 120, both 10 pixels from the centre at 90.
			for(int index = 0; index < ShopCanvas.screenWidth / (2 * stripeWidth); index++)
			{
				int x = (ShopCanvas.screenWidth - stripeWidth * (4 * index + 3)) / 2;
				graphics.fillRect(x, 0, stripeWidth, ShopCanvas.screenHeight);
				graphics.fillRect(x + (4 * index + 2) * stripeWidth, 0, stripeWidth, ShopCanvas.screenHeight);
			}
			
			// The title uses line selectedRow + 1 while the color comes from line selectedRow.
			String title = this.canvas.getLine(this.canvas.texts[this.textPlayerNames], this.selectedRow + 1);
			int titleWidth = this.canvas.font.charsWidth(title.toCharArray(), 0, title.length());
			int left = ShopCanvas.screenWidth / 2 - titleWidth;
			byte top = this.canvas.margins[1];
			int color = Integer.parseInt(this.canvas.getLine(this.canvas.texts[this.colorTextIndex], this.selectedRow));
			this.canvas.drawPanel(graphics, left, top, titleWidth * 2, this.lineHeight, color);
			
			int y = top + this.textPadding[1] / 2;
			ShopCanvas.drawOutlinedText(title, ShopCanvas.screenWidth / 2, y, graphics, 0, 11395055, 16, 1);
			
			// arrows on both sides of the title, shifted every other frame
			this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites, left + 6 + (this.animationState ? 0 : 2), y + this.canvas.font.getHeight() / 2, 2, 0);
			this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites, left + titleWidth * 2 - 6 - (this.animationState ? 0 : 2), y + this.canvas.font.getHeight() / 2, 2, 1);
			
			// The character's portrait sits one line and one cell below the title, from portrait
			// slot selectedRow + 11.
			int imageY = y + (this.lineHeight + this.cellSize);
			this.canvas.drawSpriteGroup(graphics, this.canvas.animations[this.eventTable[1][this.selectedRow + 11]][0], ShopCanvas.screenWidth / 2, imageY - this.lineHeight / 4, this.frameCounters[0], -1, this.bounds);
			
			int textY = imageY + this.cellSize * 3 / 4;
			// The page text fills the rest of the screen down to two lines from the bottom, and
			// this height is what chooseCharacter scrolls by.
			this.boxHeight = (short)(ShopCanvas.screenHeight - textY - this.lineHeight * 2);
			this.canvas.drawTextPanel(graphics, this.canvas.margins[0], textY, ShopCanvas.screenWidth - this.canvas.margins[0] * 2, this.boxHeight, this.choices, this.selectionOffset, null);
			// Flipping on each paint makes the title arrows move every other frame.
			this.animationState = !this.animationState;
		}
	}

	public final void playSound(int index)
	{
		// Modes 0 and 1 may play a sound, and mode 2 or more only stops sounds.
		if(this.soundMode < 2)
		{
			if(index >= 0 && index < this.sounds.length)
			{
				// soundMode acts as the sound mode. In mode 0 only player 0 may play, in mode 1
				// only the others, and 2 or more stops everything.
				if((this.soundMode == 0 && index != 0)
					|| (this.soundMode == 1 && index == 0))return;
				
				// Only a player that is unrealized or realized is hudVisible, so one that is
				// prefetched or already playing is not restarted. stopAll first keeps a single
				// player sounding.
				if(this.sounds[index].getState() == Player.REALIZED || this.sounds[index].getState() == Player.UNREALIZED)
				try
				{
					this.stopAll();
					this.sounds[index].start();
				}
				catch(MediaException exception)
				{
				}
			}
		}else stopAll();
	}

	final short[] projectPoint(int x, int y, short[] result, boolean flag) {
		if(result == null)result = this.mapInfo;
		// This maps screen to grid using bytes[6..9] as axis weights. With flag set, a
		// negative result marks the point as off the grid with -1. Without flag, the result is
		// scaled by tileSize. When result is null, mapInfo[0] and [1] are overwritten.
		int value = x * this.bytes[7] + y * this.bytes[6] - this.mapInfo[10] * this.bytes[7] * this.bytes[6];
		if(!flag)value *= this.tileSize[1];
		if(value < 0 && flag) result[1] = -1;
		else result[1] = (short)(value / (this.bytes[7] * this.bytes[9] + this.bytes[6] * this.bytes[8]));
		// Layout type 5 removes the half-tile shift that mapToScreen adds before the column is
		// computed.
		if(this.bytes[0] == 5)x -= this.bytes[10] >> 1;
		// The column formula uses the other pair of axis weights, with the map width added so
		// columns count from the right edge as in mapToScreen.
		value = x * this.bytes[8] - y * this.bytes[9] + this.bytes[9] * this.bytes[7] * this.mapInfo[10];
		if(!flag)value *= this.tileSize[0];
		if(value < 0 && flag) result[0] = -1;
		else result[0] = (short)(value / (this.bytes[6] * this.bytes[8] + this.bytes[9] * this.bytes[7]));
		return result;
	}
	
	final boolean confirmExit(boolean confirm)
	{
		// With confirm, a yes answer saves to slot 0 first and a failed save keeps the game open.
		// A no answer exits without saving.
		if(confirm)
		{
			if(this.canvas.confirm(this.canvas.getText(7, 0)))
			{
				if(!this.saveState(0))
				{
					this.canvas.openDialog(this.canvas.getText(4, 5), null, 0);
					return false;
				}
			}
		}
		// clearState hands the board back to the canvas; the caller then sets done.
		this.canvas.clearState(this);
		return true;
	}

	private void resetUiState() {
		// Resets the dialog, selection and dice state for a fresh start of play after a character
		// is chosen.
		this.showSideArrows = false;
		this.cachedImage = null;
		this.iconSprite = null;
		this.lineSpacing = 0;
		this.titleLines = null;
		this.numberText = null;
		this.menuShown = false;
		this.setNames("", "");
		this.activeIndex = 0;
		this.selectionOffset = 0;
		this.moving = false;
		this.diceValues[0] = 0;
		this.diceValues[1] = 0;
		this.stepsLeft = 0;
		this.pendingRefresh = true;
		this.playerInfoOpen = false;
		this.showingTable = false;
		this.messageOffset = ShopCanvas.screenWidth;
	}
	
	final boolean tick(int key)
	{
		// A finished board only reports true so the caller can leave it.
		if(this.done)return true;
		
		// Sound 0 is requested on every tick; playSound only restarts it when it is not already
		// prefetched or playing.
		this.playSound(0);
		// Cursor keys and shortcuts are taken only while gameState[0], actionStep[0] and actionStep[1] are all
		// zero.
		if(this.gameState[0] == 0 && this.actionStep[0] == 0 && this.actionStep[1] == 0)
		{
			switch(key)
			{
				// Keys -4 and -3 move the cursor row, and -2 and -1 the column, within the visible
				// range mapInfo[2] to mapInfo[5].
				case -4:
					if(this.cursor[1] < this.mapInfo[5] - 1)
					{
						this.cursor[1]++;
						this.setCursor(this.cursor[0], this.cursor[1], true, false);
						this.canvas.refresh();
					}
					break;
				case -3:
					if(this.cursor[1] > 0)
					{
						this.cursor[1]--;
						this.setCursor(this.cursor[0], this.cursor[1], true, false);
						this.canvas.refresh();
					}
					break;
				case -2:
					if(this.cursor[0] > 0)
					{
						this.cursor[0]--;
						this.setCursor(this.cursor[0], this.cursor[1], true, false);
						this.canvas.refresh();
					}
					break;
				case -1:
					if(this.cursor[0] < this.mapInfo[4] - 1)
					{
						this.cursor[0]++;
						this.setCursor(this.cursor[0], this.cursor[1], true, false);
						this.canvas.refresh();
					}
					break;
				// The '*' key jumps straight to the next stage.
				case 42: // '*'
					this.nextStage();
					break;
				// The '0' key toggles the HUD and returns done without running the phase.
				case 48: // '0'
					this.toggleHud();
					return this.done;
			}
		}
		
		// The frame counter drives every sprite animation and advances once per tick.
		this.frameCounters[0]++;

		switch(this.phase[0])
		{
			// Phase 0 only moves on to the character choice.
			case 0:
				this.phase[0]++;
				break;

			case 1:
				{
					int count;
					// chooseCharacter blocks until a page is confirmed or the screen is cancelled.
					if((count = this.chooseCharacter()) >= 0)
					{
						this.resetUiState();
						// The new player is character page + 1, placed at column 18 and row 2
						// facing direction 1.
						this.addPlayer(count + 1, 18, 2, 1);
						this.phase[0] = 3;
						this.canvas.openDialog(this.canvas.getLine(this.canvas.texts[this.textStageMessages], this.stageCount * 2 + 2) + (this.gameState[2] + 1) + this.canvas.getLine(this.canvas.texts[this.textStageMessages], this.stageCount * 2 + 3) + this.canvas.getLine(this.canvas.texts[this.textStageMessages], this.stageCount) + "\n" + this.canvas.getLine(this.canvas.texts[this.textStageMessages], this.gameState[2]), this.canvas.animations[this.eventTable[1][count + 11]][0], 0);
						break;
					}
					// When chooseCharacter returns a negative value, done is set. tick still returns
					// false on this call and returns true from the next one.
					this.done = true;
					break;
				}

			// Phase 2 is entered when a stage is cleared, and nextStage moves on to phase 3, or to
			// 4 after the last stage.
			case 2:
				this.nextStage();
				break;
				
			case 3:
				// scroll the message to the left and wrap it around
				this.messageOffset -= this.lineHeight;
				if(this.messageOffset + this.canvas.font.charsWidth(this.message.toCharArray(), 0, this.message.length()) < 0)
				{
					this.messageOffset = ShopCanvas.screenWidth;
				}
				this.handleState(key);
				break;
			// Phase 4 checks every goal once more and then ends the game.
			case 4:
				this.checkGoals(true);
				this.done = true;
				break;
		}
		
		// After a record load, the transitions play and input is reset once paint is allowed
		// again.
		if(this.paintDisabled)
		{
			this.canvas.playTransition(-1);
			this.paintDisabled = false;
			this.canvas.playTransition(1);
			this.canvas.resetInput();
		}
		return false;
	}
	
	private int scrollIndexFor(int index, int first, int count, int key)
	{
		// An index past the end is reset to 0 before any key moves it. Keys -3 and -4 cycle
		// scrollPosition[1] through 0..first-1, and keys -1 and -2 wrap the index through
		// 0..count-1.
		if(index >= count)index = 0;

		switch(key)
		{
			case -4:
				this.scrollPosition[1]++;
				if(this.scrollPosition[1] >= first)this.scrollPosition[1] = 0;
				break;
			case -3:
				this.scrollPosition[1]--;
				if(this.scrollPosition[1] < 0)this.scrollPosition[1] = first - 1;
				break;
			case -2:
				if(++index >= count)index = 0;
				break;
			case -1:
				if(--index < 0) index = count - 1;
				break;
		}
		
		// The first visible row follows the index so the selection stays on screen.
		if(this.scrollPosition[0] > index)this.scrollPosition[0] = index;
		else
		{
			// Visible rows are (boxHeight - 3 lines) / lineHeight less the title lines, or less 1
			// without a title. For example, boxHeight 132 at lineHeight 16 gives 5 - 1 = 4 rows.
			int end = (this.boxHeight - this.lineHeight * 3) / this.lineHeight - ((this.titleLines == null) ? 1 : this.titleLines.length);
			if(this.scrollPosition[0] + end < index)this.scrollPosition[0] = (short)(index - end);
		}
		
		// A negative scroll start is clamped to 0, and the index is moved to it.
		if(this.scrollPosition[0] < 0)
		{
			this.scrollPosition[0] = this.clamp(this.scrollPosition[0], 0, count);
			index = this.scrollPosition[0];
		}
		
		return index;
	}
	
	private boolean animatePlayer(int key, byte playerIndex)
	{
		return ((Player2)this.players.elementAt(playerIndex)).advanceAnimation(key);
	}
	
	private boolean saveState(int slotIndex)
	{
		boolean flag = false;
		byte[] buffer = null;
		// The whole game is written into memory first and then stored as one record.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
        RecordStore store;
		
		try
		{
			try
			{
				/*================== players ========================*/
				{
					byte playerCount;
					
					// Each player is written as its character id followed by its own data;
					// loadGame recreates it with addPlayer from that id.
					playerCount = (byte)this.players.size();
					output.writeByte(playerCount);
					for(byte index = 0; index < playerCount; index++)
					{
						Player2 player = (Player2)this.players.elementAt(index);
						output.writeByte(player.status[0]);
						player.save(output);
					}
				}
				
				/*================== holidayChecked ========================*/
				{
					output.writeBoolean(this.holidayChecked);
				}
				
				output.writeInt(this.dayCounter);			
				// The last argument of writeArray pairs with the element type, as in loadGame: 3
				// for byte, 2 for short, 1 for int.
				this.canvas.writeArray(output, this.phase, 3);
				this.canvas.writeArray(output, this.gameState, 3);
				this.canvas.writeArray(output, this.date, 2);
				this.canvas.writeArray(output, this.baseRegionPrices, 2);
				this.canvas.writeArray(output, this.regionPrices, 2);
				this.canvas.writeArray(output, this.baseRoomPrices, 2);
				this.canvas.writeArray(output, this.roomPrices, 2);
				this.canvas.writeArray(output, this.baseItemPrices, 1);
				this.canvas.writeArray(output, this.itemPrices, 1);
				this.canvas.writeArray(output, this.baseStockPrices, 2);
				
				/*================== arrays ========================*/
				output.writeByte(this.stockMarket.length);
				for(byte index = 0; index < this.stockMarket.length; index++)
				{
					this.canvas.writeArray(output, this.stockMarket[index], 1);
					this.canvas.writeArray(output, this.stockTrends[index], 3);
				}
				this.canvas.writeArray(output, this.activeEvent, 3);
				output.writeShort(this.teleportCost);

				/*=============== matrix =========================*/
				output.writeByte(this.priceRecords.length);
				for(byte index = 0; index < this.priceRecords.length; index++)
				{
					this.canvas.writeArray(output, this.priceRecords[index], 1);
				}

				/*=================== flags =======================*/
				for(byte index = 0; index < this.characterTaken.length; index++)
				{
					output.writeBoolean(this.characterTaken[index]);
				}
				
				/*=================== grid =======================*/
				for(byte index = 0; index < this.grid.length; index++)
				{
					this.canvas.writeArray(output, this.grid[index], 1);
				}

				/*=================== cells =======================*/
				{
					byte size = (byte) this.cells.length;
					output.writeByte(size);
					for (byte index = 0; index < size; index++) {
						this.cells[index].save(output);
					}
				}
				// The record layout is the exact write order above: player count and each player's
				// status byte plus data, holidayChecked, dayCounter, the fixed arrays, then per row a
				// stockMarket entry and its stockTrends, then activeEvent, teleportCost, priceRecords,
				// characterTaken, grid and cells. Any loader must read fields in this same order.
			}
			catch(Exception ex)
			{
			}
			
			// The bytes are stored even when writing stopped early inside the block above.
			output.close();
			buffer = stream.toByteArray();
			store = RecordStore.openRecordStore(this.recordStoreName, true);
			
			// A slot's first save adds a record and keeps its id in recordIds; later saves replace
			// that record.
			if(this.recordIds[slotIndex] < 0)
			{
				this.recordIds[slotIndex] = store.addRecord(buffer, 0, buffer.length);
			}
			else store.setRecord(this.recordIds[slotIndex], buffer, 0, buffer.length);
			
        	store.closeRecordStore();
			flag = true;
			// The success dialog only shows once the record is stored and the store closed.
			this.canvas.openDialog(this.canvas.getLine(this.canvas.texts[4], 4), null, 0);
		}
		catch(Exception ex)
		{
		}
		
		return flag;
	}
	
	final boolean saveSettings()
	{
		boolean flag = false;
		byte[] buffer = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
        RecordStore store;
		int recordCount;
		
		try
		{
			try
			{
				// Settings layout: soundMode, the flag count, each flag, then the two record ids,
				// the order readSettings reads.
				output.writeByte(this.soundMode);
				
				output.writeByte(this.flags.length);
				for(byte index = 0; index < this.flags.length; index++)
				{
					output.writeBoolean(this.flags[index]);
				}
				
				for(byte index = 0; index < this.recordIds.length; index++)
				{
					output.writeInt(this.recordIds[index]);
				}
			}
			catch(Exception ex)
			{
				output.close();
			}
			
			output.close();
			
			buffer = stream.toByteArray();
			
			store = RecordStore.openRecordStore(this.recordStoreName, true);
			
			// An empty store gets the settings as its first record, which readSettings then reads
			// as record 1.
			if((recordCount = store.getNumRecords()) <= 0)
			{
				store.addRecord(buffer, 0, buffer.length);
			}
			else
			{
				store.setRecord(1, buffer, 0, buffer.length);
			}
			
        	store.closeRecordStore();
			flag = true;
		}
		catch(Exception ex)
		{
		}
		
		return flag;
	}
	
	public final void setNames(String leftLabel, String rightLabel)
	{
		this.softKeyLabels[leftLabelSlot] = leftLabel;
		this.softKeyLabels[rightLabelSlot] = rightLabel;
	}
	
	final boolean setCursor(int indexX, int indexY, boolean mapCoords, boolean skipBounds)
	{
		// cursor keeps the board coordinates even when the rest of the method works in screen
		// pixels.
		this.cursor[0] = (byte)indexX;
		this.cursor[1] = (byte)indexY;
		
		// With mapCoords the board cell is first turned into screen pixels through mapToScreen.
		if(mapCoords)
		{
			this.mapToScreen(indexX, indexY, this.mapInfo);
			indexX = this.mapInfo[0];
			indexY = this.mapInfo[1];
		}
		
		short clipWidth = this.mapInfo[6];
		short clipHeight = this.mapInfo[7];

		// This centers the view on the cursor, then clamps the offset so the board edge never
		// passes bounds[0] or bounds[1] and the far side never passes the board extent. When
		// hudVisible, panelHeight is reserved at the bottom.
		this.mapInfo[6] = (short)((this.bounds[2] + this.bounds[0] >> 1) - indexX);

		// The horizontal offset centres the point and is then kept between the left bound and the
		// board's right end, mapInfo[8].
		if(this.mapInfo[6] > this.bounds[0])this.mapInfo[6] = this.bounds[0];

		// When the map is narrower than the view the offset is pulled so its far edge meets
		// bounds[2].
		if(this.bounds[2] - this.mapInfo[6] > this.mapInfo[8])
		this.mapInfo[6] = (short)(this.bounds[2] - this.mapInfo[8]);

		this.mapInfo[7] = (short)((this.bounds[3] - (this.hudVisible ? this.panelHeight : 0) + this.bounds[1] >> 1) - indexY);

		// The vertical offset works the same way against mapInfo[9], with the HUD height left out
		// while it is shown.
		if(this.mapInfo[7] > this.bounds[1])this.mapInfo[7] = this.bounds[1];

		if(this.bounds[3] - this.panelHeight - this.mapInfo[7] > this.mapInfo[9])
		this.mapInfo[7] = (short)(this.bounds[3] - (this.hudVisible ? this.panelHeight : 0) - this.mapInfo[9]);

		// When the view did not move and skipBounds is false, the visible ranges and the screen
		// stay as they were.
		if(!skipBounds && clipWidth == this.mapInfo[6] && clipHeight == this.mapInfo[7])return false;
		
		// Layout types below 2 compute the visible column and row range from the offset. For
		// example, bounds[0] of 0, an offset of -50 and a tile 24 wide start at column 2.
		if(this.bytes[0] < 2)
		{
			this.mapInfo[2] = (short)((this.bounds[0] - this.mapInfo[6]) / this.bytes[10]); 
			this.mapInfo[4] = (short)((this.bounds[2] - this.mapInfo[6] + this.bytes[10] - 1) / this.bytes[10]);
			this.mapInfo[3] = (short)((this.bounds[1] - this.mapInfo[7]) / this.bytes[11]); 
			this.mapInfo[5] = (short)((this.bounds[3] - (this.hudVisible ? this.panelHeight : 0) - this.mapInfo[7] + this.bytes[11] - 1) / this.bytes[11]);
			
			if(this.mapInfo[2] < 0)this.mapInfo[2] = 0;
			
			if(this.mapInfo[3] < 0)this.mapInfo[3] = 0;
			
			if(this.mapInfo[5] > this.mapInfo[11])this.mapInfo[5] = this.mapInfo[11];

			if(this.mapInfo[4] > this.mapInfo[10])this.mapInfo[4] = this.mapInfo[10];
		}
		else
		{
			// Other layouts always draw the whole map.
			this.mapInfo[2] = this.mapInfo[3] = 0; 
			this.mapInfo[4] = this.mapInfo[10]; 
			this.mapInfo[5] = this.mapInfo[11];
		}
		
		this.canvas.refresh();
		return true;
	}
	
	private void updateTrend(int index, int percent, int digits) {
		// With one decimal place the limit is 100, i.e. 10.0 percent; a move of 57 (5.7 percent)
		// is size 1 and 150 (15 percent) is size 2.
		int limit = this.power(10, digits + 1);
		if(percent == 0)
		{
			// stockTrends[index] holds {direction, size}: 0/0 for no change, otherwise ±1 with size
			// ±1 or ±2, both negated for a fall.
			this.stockTrends[index][0] = this.stockTrends[index][1] = 0;
			return;
		}
		
		// Rises store {1, 1} or {1, 2}; falls are negated below to {-1, -1} or {-1, -2}.
		this.stockTrends[index][0] = 1;
		
		if(Math.abs(percent) < limit)this.stockTrends[index][1] = 1;
		else this.stockTrends[index][1] = 2;
		
		if(percent < 0)
		{
			this.stockTrends[index][0] *= -1;
			this.stockTrends[index][1] *= -1;
		}
	}
	
	final boolean setBits(int indexX, int indexY, int shift, int flagValue)
	{
		// Writes flagValue into one packed field of a grid tile. shift selects the field, and
		// returns true when the tile was changed.
		if(shift < 0 || shift > 4)
		{
			return false;
		}
		
		int length;
		// A field whose mask is 0 cannot be written.
		if((length = this.params[shift]) == 0)return false;

		byte bitShift = this.bytes[shift + 1];
		
		// grid is indexed [indexY][indexX]. Out-of-range indices, a shift outside 0..4 or a zero
		// mask leave the grid unchanged and return false.
		if(indexX < 0 || indexY < 0 || indexY >= this.grid.length || indexX >= this.grid[indexY].length)return false;
		
		int data = flagValue & length;
		
		// params[shift] is the field mask and bytes[shift + 1] its bit offset, and the old
		// field is cleared before the new value is set. Example: mask 3, offset 4, flagValue 6
		// gives data 2, so bits 4 and 5 become binary 10, which is 32.
		this.grid[indexY][indexX] &= ~(length << bitShift);
		
		this.grid[indexY][indexX] |= data << bitShift;
		
		return true;
	}
	
	private void setItemPrice(int index, int percent, int param)
	{
		if(index < 0 || index >= this.baseItemPrices.length)return;

		// At 100% the base is restored without touching activeEvent. A negative percent changes
		// nothing. Any other percent records {kind, index, param} in activeEvent, with kinds 3 int,
		// 2 short and 1 byte.
		if(percent == 100)
		{
			this.itemPrices[index] = this.baseItemPrices[index];
		}
		else if(percent >= 0)
		{
			this.itemPrices[index] = (short)this.scalePercent(this.baseItemPrices[index], percent);
			
			this.activeEvent[0] = 3;
			this.activeEvent[1] = (byte)index;
			this.activeEvent[2] = (byte)param;
		}
	}
	
	private void setRoomPrice(int index, int percent, int param)
	{
		// Same rules as setItemPrice, for room prices and event kind 2.
		if(index < 0 || index >= this.baseRoomPrices.length)return;
		
		if(percent == 100)
		{
			this.roomPrices[index] = this.baseRoomPrices[index];
		}
		else if(percent >= 0)
		{
			this.roomPrices[index] = (short)this.scalePercent(this.baseRoomPrices[index], percent);
				
			this.activeEvent[0] = 2;
			this.activeEvent[1] = (byte)index;
			this.activeEvent[2] = (byte)param;
		}
	}
	
	private void setRegionPrice(int index, int percent, int param)
	{
		if(index < 0 || index >= this.baseRegionPrices.length)return;
		
		if(percent == 100)
		{
			this.regionPrices[index] = this.baseRegionPrices[index];
		}
		else if(percent >= 0)
		{
			this.regionPrices[index] = (short)this.scalePercent(this.baseRegionPrices[index], percent);
				
			this.activeEvent[0] = 1;
			this.activeEvent[1] = (byte)index;
			this.activeEvent[2] = (byte)param;
		}
	}

	private int scalePercent(int totalValue, int percent) {
		// Scales by percent and never returns less than 1; for example, 3 at 20 percent gives 0,
		// which becomes 1.
		int nextValue = totalValue * percent / 100;
		if(nextValue <= 0) nextValue = 1;
		return nextValue;
	}
	
	private void adjustStockPrices(int indexX, int percent)
	{
		if(indexX < 0)
		{
			// A negative index moves every stock by a random -10 to +10 percent, and a valid index
			// moves that one stock by the given percent.
			byte[] range = {-10, 10};
			for(byte index = 0; index < this.stockMarket.length; index++)
			{
				// The current price becomes the previous price before it changes, so percentChange
				// compares the two.
				this.stockMarket[index][0] = this.stockMarket[index][1];
				
				int randomPercent = this.nextRandom(range[1] - range[0] + 1) + range[0];
				// Integer division truncates. Example: 5 at -10% becomes 4, and 200 at +5% becomes
				// 210. A result of 0 or less falls back to baseStockPrices.
				this.stockMarket[index][1] = this.stockMarket[index][1] * (100 + randomPercent) / 100;
				
				if(this.stockMarket[index][1] <= 0)
				{
					this.stockMarket[index][1] = this.baseStockPrices[index];
				}
				
				// The trend is recomputed from the stored change for every stock.
				this.updateTrend(index, this.percentChange(this.stockMarket[index][0], this.stockMarket[index][1], this.pricePrecision), this.pricePrecision);
			}
		}
		else if(indexX >= 0 && indexX < this.stockMarket.length)
		{
			// A single stock moves by exactly the given percent, e.g. 200 at +15 becomes 230.
			this.stockMarket[indexX][0] = this.stockMarket[indexX][1];
			this.stockMarket[indexX][1] = this.stockMarket[indexX][1] * (100 + percent) / 100;
		
			if(this.stockMarket[indexX][1] <= 0)
			{
				this.stockMarket[indexX][1] = this.baseStockPrices[indexX];
			}

			this.updateTrend(indexX, this.percentChange(this.stockMarket[indexX][0], this.stockMarket[indexX][1], this.pricePrecision), this.pricePrecision);
		}
	}
	
	public final void stopAll()
	{
		for(byte index = 0; index < this.sounds.length; index++)
		{
			try
			{
				this.sounds[index].stop();
			}
			catch(MediaException exception)
			{
			}
		}			
	}
	
	private String formatPercent(int startValue, int endValue, int digits)
	{
		// With one decimal place, 200 to 210 gives the digits 50 and 200 to 201 gives 5.
		String text = String.valueOf(this.percentChange(startValue, endValue, digits));
		StringBuffer str = new StringBuffer();
		for(byte i = 0; i < text.length(); i++)str.append(text.charAt(i));
		// The point goes before the last digits digits, so "50" becomes "5.0".
		str.insert(str.length() - digits, ".");
		// A leading point gets a zero, so ".5" becomes "0.5" and "-.5" becomes "-0.5", before "%"
		// is appended.
		if (str.charAt(0) == '.') {
			str.insert(0, '0');
		} else if (str.charAt(0) == '-' && str.charAt(1) == '.') {
			str.insert(1, '0');
		}
		return str.toString() + "%";
	}
}
