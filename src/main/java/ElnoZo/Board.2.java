package ElnoZo;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Board {
    private byte attackTextIdx;
    private byte backLabel;
    private byte optionIndexC;
    public byte[] counters2;
    public byte bankIndex;
    public byte shopTextBase;
    public byte cardKeyIndex;
    public byte choiceTextBase;
    public byte attack;
    public byte cursorY;
    public byte pondKeyIndex;
    public byte cellKeyIndex;
    public byte cursorX;
    public byte cursorY2;
    public byte emptyKeyIndex;
    public byte iconIndex;
    public byte cardTextBase;
    public byte btnX;
    public byte keyEnding;
    public byte cardKeyIndex2;
    public byte keyMoney;
    public byte keyNeeds;
    public byte fineTextBase;
    public byte keyNews;
    public byte keyTitle;
    public byte bonusTextBase;
    public byte rightInfoBase;
    public byte keyTax;
    public byte keyRecord;
    public byte keyKeyIndexPlaceholder;
    public byte keyHint;
    private boolean autoSave;
    private boolean pendingRefresh;
    private boolean[] enabledFlags;
    public boolean[] flags;
    private boolean[] alerts;
    private int attackTimerCount;
    public short[] calendar;
    protected ShopCanvas canvas;
    private Image cells2;
    private int[] amounts2;
    private short[] baseValueB;
    private short[] baseValueA;
    public Cell[] cells;
    public int activeIndex;
    // [0] current state, [1] step within that state (-1 means refresh first)
    public byte[] busy;
    protected byte[][] eventTable;
    protected Vector players;
    private byte[] cardState;
    public int[] amounts;
    private short bankLimit;
    public int[][] cellGrid;
    public short[] bonusA;
    public short[] baseValues;
    private int eventIndex;
    private byte[][] cellLevelTable;
    public byte defaultValue;

    private void rollEvent(byte playerId) {
        // An event is rolled only when nextRandom(5) returns 0.
        if (nextRandom(5) > 0) return;
        Player2 player = (Player2) players.elementAt(playerId);
        int eventType = nextRandom(player.unlocked.length);
        // Types 1 and 6 to 9 are dropped here, so of applyEvent's cases only 0, 2, 3 and 4 can
        // come from this path.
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

    private void handleStep(byte currentPlayer, int choiceIndex) {
        Player2 player = (Player2) players.elementAt(currentPlayer);
        switch (busy[1]) {
        case 0:
            // pendingRefresh is cleared at step 1, so this reset of activeIndex and eventIndex
            // happens once per pending refresh.
            if (pendingRefresh) {
                activeIndex = 0;
                eventIndex = 0;
            }
            busy[1]++;
            break;
        case 1:
            pendingRefresh = false;
            String context = canvas.getLine(canvas.texts[emptyKeyIndex], 10);
            String[] list = canvas.splitLines(canvas.texts[shopTextBase]);
            // With busy[0] at 4, as it is when handleState calls this, the list offers the first
            // three lines.
            String[] options = new String[busy[0] - 1];
            for (byte i = 0; i < options.length; i++) {
                options[i] = list[i];
            }
            setNames(canvas.getLine(canvas.texts[5], optionIndexC),
                     canvas.getLine(canvas.texts[5], backLabel));
            choiceIndex = chooseFromList(context, options, choiceIndex);
            // A negative choice cancels the flow and ends the turn.
            if (choiceIndex < 0) {
                endTurn(busy[0] <= 4);
            } else {
                setItemCount(choiceIndex);
                busy[1]++;
            }
            break;
        case 2:
            switch (activeIndex) {
            case 0:
                if (player.resources[0] <= 0) {
                    canvas.openDialog(canvas.getLine(canvas.texts[emptyKeyIndex], 11),
                            canvas.animations[eventTable[0][7]][0], 0);
                    // Setting -1 makes handleState refresh and restart this flow at step 0, so the
                    // choice list is shown again.
                    busy[1] = -1;
                    return;
                }
                break;
            case 1:
                if (player.resources[1] <= 0) {
                    canvas.openDialog(canvas.getLine(canvas.texts[emptyKeyIndex], 12),
                            canvas.animations[eventTable[0][7]][0], 0);
                    busy[1] = -1;
                    return;
                }
                break;
            case 2:
                if (player.resources[2] <= 0) {
                    canvas.openDialog(canvas.getLine(canvas.texts[emptyKeyIndex], 13),
                            canvas.animations[eventTable[0][7]][0], 0);
                    busy[1] = -1;
                    return;
                }
                break;
            case 3:
                // Operation 3 proceeds only when resources[2] and status[5] are both zero or less
                // and total wealth is positive. Otherwise message 14 or 15 is shown.
                if (player.resources[2] <= 0 && player.status[5] <= 0) {
                    if (player.totalWealth() <= 0) {
                        canvas.openDialog(canvas.getLine(canvas.texts[emptyKeyIndex], 15),
                                canvas.animations[eventTable[0][7]][0], 0);
                        busy[1] = -1;
                        return;
                    }
                    break;
                }
                canvas.openDialog(canvas.getLine(canvas.texts[emptyKeyIndex], 14),
                        canvas.animations[eventTable[0][7]][0], 0);
                busy[1] = -1;
                return;
            }
            busy[1]++;
            break;
        case 3:
            int minMoney = 0;
            int maxMoney = 0;
            int balance = 0;
            setNames(canvas.getLine(canvas.texts[shopTextBase], activeIndex),
                     canvas.getLine(canvas.texts[5], attackTextIdx));
            switch (activeIndex) {
            case 0:
                balance = player.resources[0];
                break;
            case 1:
                balance = player.resources[1];
                break;
            case 2:
                // Operation 2 takes n from both resources[0] and resources[2], so the upper bound
                // is the smaller of the two.
                balance = Math.min(player.resources[2], player.resources[0]);
                break;
            case 3:
                // Example: a total wealth of 5000 allows up to 10000.
                balance = player.totalWealth() * 2;
                break;
            }
            int n = inputNumber(canvas.getLine(canvas.texts[emptyKeyIndex], 16), minMoney, balance, false);
            if (n > 0) {
                cells2 = null;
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
                    if (player.resources[2] <= 0) {
                        player.adjustNeed(5, 0);
                    }
                    break;
                case 3:
                    player.startWork(n);
                    break;
                }
            }
            // Every path, including a zero or cancelled amount, ends with a refresh and a return
            // to step 0 rather than ending the turn.
            busy[1] = -1;
            break;
        }
    }

    private void updateAlerts() {
        // Both alerts are cleared first, so a result holds only for this call.
        alerts[0] = false;
        alerts[1] = false;
        Player2 player = (Player2) players.elementAt(0);
        switch (counters2[2]) {
        case 0:
            // Passing 180 counts below 200000 sets alerts[1], and reaching 200000 within 180 sets
            // alerts[0]. Other combinations set neither.
            if (attackTimerCount > 180 && player.totalWealth() < 200000) {
                alerts[1] = true;
            } else if (attackTimerCount <= 180 && player.totalWealth() >= 200000) {
                alerts[0] = true;
            }
            break;
        case 1:
            // Player 0 is checked before the rivals. Player 0 reaching the target, or being the
            // only player, sets alerts[0] even if a rival also reached it.
            if (player.totalWealth() >= 1500000 || players.size() == 1) {
                alerts[0] = true;
            } else {
                for (byte i = 1; i < players.size(); i++) {
                    if (((Player2) players.elementAt(i)).totalWealth() >= 1500000) {
                        alerts[1] = true;
                        return;
                    }
                }
            }
            break;
        case 2:
            if (player.totalWealth() >= 50000000 || players.size() == 1) {
                alerts[0] = true;
            } else {
                for (byte i = 1; i < players.size(); i++) {
                    if (((Player2) players.elementAt(i)).totalWealth() >= 50000000) {
                        alerts[1] = true;
                        return;
                    }
                }
            }
            break;
        }
    }

    private void checkGoals(boolean checkAll) {
        Player2 player = (Player2) players.elementAt(0);
        // Without checkAll only goals 0 to 2 are tested.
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
                    for (byte j = 1; j < player.itemCounts.length; j++) {
                        // Returning rather than breaking ends the whole pass. While goal 2 is
                        // unmet, goals 3 and 4 are not checked at all, even with checkAll.
                        if (player.itemCounts[j] < 10) return;
                    }
                    flags[i] = true;
                    break;
                case 3:
                    int totalPieces = 0;
                    // This total includes index 0, which goal 2 leaves out.
                    for (byte j = 0; j < player.itemCounts.length; j++) {
                        totalPieces += player.itemCounts[j];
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
                // Goals already set are skipped above, so each dialog appears only on the pass
                // that first sets its flag.
                if (flags[i]) {
                    canvas.openDialog(canvas.getLine(canvas.texts[emptyKeyIndex], 56) + canvas.getLine(canvas.texts[keyHint], i),
                            canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0], 0);
                }
            }
        }
    }

    private void addPlayer(int playerId, int x, int y, int frameIndex) {
        // playerId is 1-based here. Per-player animations in eventTable[1] start at entry 5, so
        // player 1 uses entry 5.
        enabledFlags[playerId - 1] = true;
        Player2 player = new Player2(this, playerId);
        byte animIndex = eventTable[1][playerId + 5 - 1];
        int animFrame = canvas.animationKeys[animIndex];
        player.placeAt(x, y, canvas.animations[animIndex], animFrame);
        player.setAnimation(frameIndex, 0);
        String[] buildings = canvas.splitLines(canvas.texts[keyTax]);
        boolean[] enabledBuildings = new boolean[buildings.length];
        int minMoney = 100000;
        int moneyShare = 0;
        int topLevel = 0;
        // Buildings up to and including this index are enabled. That is only building 0 at level
        // 0, buildings 0 to 7 at level 1, and 0 to 12 at level 2. counters2[2] must be 0 to 2 or
        // this indexing fails.
        byte[] maxLevelByDifficulty = {0, 7, 12};
        switch (counters2[2]) {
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
            if (i > maxLevelByDifficulty[counters2[2]]) {
                enabledBuildings[i] = false;
            } else {
                enabledBuildings[i] = true;
            }
        }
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
        // Own money plus loan always equals minMoney. Example at level 1: player 1 gets 200000 and
        // a 100000 loan, while player 2 gets nothing and borrows all 300000. Ids outside 1 to 6
        // also start with a share of 0.
        int loan = minMoney - moneyShare;
        player.reset(moneyShare, loan, enabledBuildings);
        players.addElement(player);
        setCursor(player.position[0], player.position[1], true, false);
    }

    private void applyCard(Player2 player, int cardCode) {
        int currentCard;
        // Only card codes 9 to 18 are handled, mapping to cards 0 to 9.
        if ((currentCard = cardCode - 9) < 0 || currentCard > 9) return;
        playPlayer(1);
        int autoLevel = nextRandom(5);
        int reply = 0;
        boolean choice = false;
        byte textIndex = 0;
        // A nonzero autoLevel shows a fixed outcome with no question; zero asks a yes/no question.
        if (autoLevel > 0) {
            if (currentCard == 6) {
                textIndex = (byte) nextRandom(2);
            }
            String str = canvas.getLine(canvas.texts[cardKeyIndex + currentCard], textIndex);
            canvas.openDialog(str,
                    canvas.animations[eventTable[0][cardCode - 1]][0],
                    counters2[0] == 0 ? 0 : defaultValue);
        } else {
            cells2 = null;
            String msg = canvas.getLine(canvas.texts[cardKeyIndex + currentCard], currentCard == 6 ? 2 : 1);
            if (currentCard <= 2) {
                String[] tags = canvas.splitLines(canvas.texts[choiceTextBase + currentCard]);
                String tag = tags[nextRandom(tags.length)];
                String[] contents = {tag};
                // Only player 0 is asked; other players choose at random.
                if (counters2[0] > 0) {
                    choice = nextRandom(2) != 0;
                } else {
                    choice = canvas.confirm(canvas.formatText(msg, contents));
                }
            } else {
                if (counters2[0] > 0) {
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
            String str2 = canvas.getLine(canvas.texts[cardKeyIndex + currentCard], reply);
            canvas.openDialog(str2,
                    canvas.animations[eventTable[0][cardCode - 1]][0],
                    counters2[0] == 0 ? 0 : defaultValue);
        }
        switch (currentCard) {
        case 0:
            // In the fixed-outcome path only cards 0 and 6 have any effect.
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
                // This path ends the turn itself and returns, so endTurn runs only once.
                endTurn(false);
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
        endTurn(false);
    }

    private void applyEvent(byte eventId, Player2 player) {
        // cells2 is cleared for every id except 3, including ids that have no case below.
        if (eventId != 3) {
            cells2 = null;
        }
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
            for (byte i = 0; i < cellGrid.length; i++) {
                adjustValues(i, 10);
            }
            break;
        case 4:
            player.resources[0] += 1500;
            return;
        default:
            return;
        }
    }

    private void showLottery(byte playerId) {
        // autoSave latches on the first call and is not reset here, so later calls return at once
        // even when nothing matched.
        if (autoSave) return;
        autoSave = !autoSave;
        String[] texts = canvas.splitLines(canvas.texts[attack]);
        for (byte i = 0; i < texts.length; i++) {
            // Each line of texts[attack+1] and texts[attack+2] must parse as an int, or
            // Integer.parseInt throws NumberFormatException. Line i of those lists pairs with line
            // i of texts[attack]. The first entry matching both calendar[1] and calendar[2] is
            // applied as event i.
            int rule = Integer.parseInt(canvas.getLine(canvas.texts[attack + 1], i));
            if (calendar[1] == rule) {
                rule = Integer.parseInt(canvas.getLine(canvas.texts[attack + 2], i));
                if (calendar[2] == rule) {
                    Player2 player = (Player2) players.elementAt(playerId);
                    canvas.openDialog(texts[i],
                            canvas.animations[eventTable[1][player.status[0] - 1 + 11]][0],
                            playerId == 0 ? 0 : defaultValue);
                    applyEvent(i, player);
                    return;
                }
            }
        }
    }

    private void showShop(byte playerId) {
        String[] list = canvas.splitLines(canvas.texts[iconIndex]);
        int index = nextRandom(list.length);
        // The last entry is kept only when a second roll of nextRandom(10) gives 0. Otherwise the
        // pick is redrawn among the other entries.
        if (index == list.length - 1) {
            if (nextRandom(10) != 0) {
                index = nextRandom(list.length - 1);
            } else {
                bankLimit += 50;
                // bankLimit is a short, so going past 32767 wraps to a negative value, which is
                // reset to 400. A value that was already non-positive is reset too. Example: 32750
                // + 50 wraps to -32736, then becomes 400.
                if (bankLimit <= 0) bankLimit = 400;
            }
        }
        canvas.openDialog(list[index], canvas.animations[eventTable[0][playerId - 1]][0],
                counters2[0] == 0 && index != list.length - 1 ? 0 : defaultValue);
        // The message is posted only when no price effect is running.
        if (cardState[2] <= 0) {
            setMessage(list[index]);
        }
    }

    public final void processTurn(byte playerId) {
        playPlayer(1);
        // A new price effect starts only when all three cardState bytes are zero.
        if (cardState[0] == cardState[1] && cardState[1] == cardState[2] && cardState[2] == 0) {
            int inflation = nextRandom(3) + 1;
            cardState[0] = (byte) inflation;
            switch (cardState[0]) {
            case 1:
                inflation = nextRandom(baseValues.length);
                break;
            case 2:
                inflation = nextRandom(bonusA.length);
                break;
            case 3:
                inflation = nextRandom(amounts.length);
                break;
            }
            cardState[1] = (byte) inflation;
            // cardState holds the kind (1 to 3), the target index within the matching array, and a
            // count of 7.
            cardState[2] = 7;
            short[] effectScale = {180, 20};
            // One roll picks both the text block and the scale, so the wording matches whether 180
            // or 20 is applied.
            inflation = nextRandom(2);
            String[] lines = null;
            String base = null;
            String[] args = {""};
            switch (cardState[0]) {
            case 1:
                lines = canvas.splitLines(canvas.texts[cardTextBase + inflation]);
                args[0] = canvas.getLine(canvas.texts[keyKeyIndexPlaceholder], cardState[1]);
                break;
            case 2:
                lines = canvas.splitLines(canvas.texts[bonusTextBase + inflation]);
                args[0] = canvas.getLine(canvas.texts[rightInfoBase], cardState[1] + 1);
                break;
            case 3:
                // Kind 3 has two text blocks per target, selected by cardState[1] * 2 plus the
                // roll.
                lines = canvas.splitLines(canvas.texts[cursorY + cardState[1] * 2 + inflation]);
                args[0] = canvas.getLine(canvas.texts[cellKeyIndex], cardState[1]);
                break;
            }
            String str = lines[nextRandom(lines.length)];
            canvas.openDialog(canvas.formatText(str, args),
                           canvas.animations[eventTable[0][playerId - 1]][0], 0);
            setMessage(canvas.formatText(str, args));
            switch (cardState[0]) {
            case 1:
                // Each effect scales the stored base value, not the current one, so repeated
                // effects on the same entry do not compound.
                baseValues[cardState[1]] = (short) scalePercent(baseValueA[cardState[1]], effectScale[inflation]);
                break;
            case 2:
                bonusA[cardState[1]] = (short) scalePercent(baseValueB[cardState[1]], effectScale[inflation]);
                break;
            case 3:
                amounts[cardState[1]] = (short) scalePercent(amounts2[cardState[1]], effectScale[inflation]);
                break;
            }
        } else {
            // When no bonus is awarded, one roll in three goes to the shop and the rest to a
            // choice.
            if (!awardBonus()) {
                if (nextRandom(3) == 0) {
                    showShop(playerId);
                } else {
                    // The current player index is passed as the player, and this method's playerId
                    // as the animation index.
                    showChoice(counters2[0], playerId);
                }
            }
        }
        endTurn(false);
    }

    private void showChoice(final byte playerId, byte cardIndex) {
        Player2 player = (Player2) players.elementAt(playerId);
        String str = null;
        int r;
        if ((r = nextRandom(2)) == 0) {
            String[] moneys = canvas.splitLines(canvas.texts[keyNews]);
            r = nextRandom(moneys.length);
            applyPurchase(r, player, moneys[r], cardIndex);
        } else {
            String[] scores = canvas.splitLines(canvas.texts[fineTextBase]);
            r = nextRandom(scores.length);
            applyChoice(r, player, scores[r], cardIndex);
        }
    }

    private void applyChoice(int index, Player2 player, String msg, byte cardIndex) {
        // cardIndex is 1-based into eventTable[0].
        canvas.openDialog(msg,
                canvas.animations[eventTable[0][cardIndex - 1]][0],
                counters2[0] == 0 ? 0 : defaultValue);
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
            counters2[3] = 10;
            break;
        }
        index = player.status[0] + 11 - 1;
        canvas.openDialog(canvas.getLine(canvas.texts[keyNeeds], player.status[0] - 1),
                canvas.animations[eventTable[1][index]][0],
                counters2[0] == 0 ? 0 : defaultValue);
    }

    private void applyPurchase(int index, Player2 player, String msg, byte cardIndex) {
        canvas.openDialog(msg,
                canvas.animations[eventTable[0][cardIndex - 1]][0],
                counters2[0] == 0 ? 0 : defaultValue);
        switch (index) {
        case 0:
            player.resources[0] += 1500;
            break;
        case 1:
            player.resources[0] += 1000;
            break;
        case 2:
            for (byte i = 0; i < cellGrid.length; i++) {
                adjustValues(i, 15);
            }
            break;
        case 3:
            // first cell owned by this player whose type has a level table
            for (byte i = 0; i < cells.length; i++) {
                // Only the first cell owned by this player whose type has a level table is
                // changed. If no cell matches, nothing happens.
                if (cells[i].status[3] == player.status[0] && cells[i].status[2] < cellLevelTable.length) {
                    player.changeRoom(i, cellLevelTable[cells[i].status[2]][nextRandom(cellLevelTable[cells[i].status[2]].length)], 0);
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
        canvas.openDialog(canvas.getLine(canvas.texts[keyMoney], player.status[0] - 1),
                canvas.animations[eventTable[1][index]][0],
                counters2[0] == 0 ? 0 : defaultValue);
    }

    private void handleState(int state) {
        // busy[1] of -1 means the previous step asked for a redraw. This call only refreshes and
        // moves the step to 0, so the state's work restarts on the next call.
        if (busy[1] == -1) {
            canvas.refresh();
            busy[1]++;
            return;
        }
        switch (busy[0]) {
        case 0:
            redrawCurrentPlayer();
            Player2 player;
            // A player whose status[4] is positive gets a message, and the turn moves on through
            // advanceTurn2 instead of the usual phase.
            if ((player = (Player2) players.elementAt(counters2[0])).status[4] > 0) {
                String message = canvas.getLine(canvas.texts[keyRecord], player.status[3]) + canvas.getLine(canvas.texts[keyRecord], 4) + player.status[4]
                        + canvas.getLine(canvas.texts[keyRecord], 0);
                canvas.openDialog(message,
                        canvas.animations[eventTable[1][player.status[0] - 1 + 11]][player.status[3]],
                        counters2[0] == 0 ? 0 : defaultValue);
                advanceTurn2();
                return;
            }
            // Player 0 plays each phase interactively. Other players run the automatic variant,
            // and in most phases end their turn straight away.
            if (counters2[0] == 0) {
                useSkill(state, counters2[0]);
                runTradeStep(counters2[1]);
            } else {
                endTurn(false);
            }
            return;
        case 1:
            if (counters2[0] == 0) {
                runUpgradeStep(counters2[0]);
            } else {
                if (autoInvest(counters2[0])) cells2 = null;
                endTurn(false);
            }
            return;
        case 2:
            if (counters2[0] == 0) {
                applyUnitAction(counters2[0]);
            } else {
                rollEvent(counters2[0]);
                endTurn(false);
            }
            return;
        case 3:
            useSkill(state, counters2[0]);
            return;
        case 4:
            if (counters2[0] == 0) {
                handleStep(counters2[0], activeIndex);
            } else {
                equalizeAssets(counters2[0]);
                cells2 = null;
            }
            return;
        case 5:
            if (applyAction(counters2[0])) {
                cells2 = null;
                return;
            }
            // When applyAction returns false, nothing else happens in this call.
            break;
        case 6:
            if (counters2[0] == 0) {
                runBuyStep(counters2[0]);
            } else {
                if (autoBuy(counters2[0])) cells2 = null;
                else if (autoSellAssets(counters2[0])) cells2 = null;
                endTurn(false);
            }
        }
    }
}
