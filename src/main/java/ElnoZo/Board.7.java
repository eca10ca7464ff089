package ElnoZo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Holds the turn state of the board and draws its HUD, tables and menus; the fields ending in
 * Index select entries of canvas.texts.
 */
public final class Board {

    /**
     * Element 0 is the index in players of the player whose turn it is.
     */
    public byte[] counters2;
    public byte keyRecord;
    public byte keyPrompt;
    public byte keyDate;
    public byte columnKeyIndex;
    public byte iconIndex;
    public byte cellKeyIndex;
    public byte cursorX;
    public byte cursorY;
    public byte cursorY2;
    public byte emptyKeyIndex;
    public byte choiceTextBase;
    public byte actionCount;
    public byte attack;
    public byte footerIndex;
    public byte titleIndex;
    public byte headerIndex;
    public byte bankIndex;
    private static byte alignRightIndex;
    private byte[] barSizes;
    public boolean started;
    public boolean rolled;
    private boolean actionDone;
    private boolean finished;
    private boolean pendingRefresh;
    private boolean done;
    private boolean[] enabledFlags;
    public boolean active;
    private boolean confirming;
    private boolean ready;
    private byte boardHeight;
    private short[] balances;
    private int bestScore;
    private byte[][] itemRules;
    /**
     * Elements 0, 1 and 2 are read as year, month and day by nextPlayer and the date drawing.
     */
    public short[] counters;
    public byte neighborCount;
    protected GameCanvas canvas;
    private byte cellSize;
    public byte[] phase;
    public Vector log;
    /**
     * Cached image of the player panel; it is set to null on each turn change so the next frame
     * rebuilds it.
     */
    private Image background;
    private byte lineSpacing;
    private int[] iconSprite;
    private short[] initialCounters;
    private short[] baseLevels;
    public Cell[] data;
    public int activeIndex;
    private byte[] columnWidths;
    protected byte[] layoutParams;
    private byte maxActions;
    public byte[] busy;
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
    private int selectedIndex2;
    private short[] bounds;
    protected short[] boardSize2;
    private int nextState;
    protected Vector players;
    public byte[] cooldowns;
    private byte[] gaugeSizes;
    private int[] actionValues;
    public Vector itemNames;
    private short bankLimit;
    private int selectionOffset;
    private Player[] audio;
    private String[] labels;
    private String[][] cellTexts;
    private String[][] columnTexts;
    private String message;
    private String banner2;
    private String[] choices;
    private String[] menuItems;

    // Checks the tiles next to the player in up to four directions and returns
    // {kind, column, row, level} of the first matching one, or all -1.
    public final byte[] findAdjacent(Player2 player) {
        byte[] result = { -1, -1, -1, -1 };
        if (player == null) {
            return result;
        }
        byte column = player.position[0];
        byte row = player.position[1];
        // Directions run left, down (row + 1), right, up; a neighborCount above 4 makes the extra
        // passes test the player's own tile.
        for (byte direction = 0; direction < neighborCount; direction++) {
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
            // Tiles outside the boardSize2[10] by boardSize2[11] grid are skipped, so edge players
            // check fewer neighbours.
            if (cell[0] >= 0 && cell[0] < boardSize2[10] && cell[1] >= 0 && cell[1] < boardSize2[11]) {
                int tile = bits[cell[1]][cell[0]];
                // A kind-17 tile wins over all others and also reports its level, stored one
                // higher in the tile, so a stored 1 gives level 0.
                if ((tile >> layoutParams[1] & masks[0]) == 17) {
                    result[0] = (byte) (tile >> layoutParams[2] & masks[1]);
                    result[1] = cell[0];
                    result[2] = cell[1];
                    result[3] = (byte) ((tile >> layoutParams[4] & masks[3]) - 1);
                    return result;
                }
                int kind = tile >> layoutParams[2] & masks[1];
                // Kinds 7 to 24 inclusive match too, but their level stays -1.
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

    /**
     * If min is greater than max, the result is max.
     */
    final int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Months outside 1 to 12 give 0. Leap years follow the Gregorian rule: a year divisible by 100
     * but not by 400 gets 28 days.
     */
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
            days = (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) ? (byte)29 : 28;
            break;
        case 4:
        case 6:
        case 9:
        case 11:
            days = 30;
            break;
        }
        return days;
    }

    final boolean resetGame() {
        // Runs before the per-cell resets below.
        prepare(0);
        resetBoard();
        for (byte i = 0; i < data.length; i++) {
            data[i].reset();
        }
        for (int i = 0; i < cellIds.length; i++) {
            cellIds[i] = 0;
        }
        for (byte i = 0; i < counters2.length; i++) {
            counters2[i] = 0;
        }
        for (byte i = 0; i < enabledFlags.length; i++) {
            enabledFlags[i] = false;
        }
        actionDone = false;
        activeIndex = 0;
        phase[0] = 0;
        phase[1] = 0;
        bestScore = 0;
        // Copies only initialCounters.length entries, so counters must be at least that long.
        for (byte i = 0; i < initialCounters.length; i++) {
            counters[i] = initialCounters[i];
        }
        bankLimit = 400;
        players.removeAllElements();
        done = false;
        return true;
    }

    private void loadSounds() {
        try {
            audio = new Player[4];
            for (byte i = 0; i < audio.length; i++) {
                // Loads /s0.mid to /s3.mid; if one fails, it and the later entries stay null.
                InputStream stream = getClass()
                        .getResourceAsStream(new StringBuffer().append("/s").append(i).append(".mid").toString());
                audio[i] = Manager.createPlayer(stream, "audio/midi");
            }
        } catch (IOException e) {
            // sounds stay unavailable
        } catch (MediaException e) {
            // sounds stay unavailable
        }
    }

    public final void nextPlayer() {
        // Restarts the action steps for the incoming player.
        busy[0] = 0;
        busy[1] = -1;
        Player2 player = (Player2)players.elementAt(counters2[0]);
        actionDone = false;
        player.beginTurn();
        if (player.conditions[6]) {
            player.adjustStat(1, 10);
        } else {
            player.adjustStat(1, 1);
        }
        // The month-end step runs only on the turn where the day equals the month's last day.
        if (counters[2] == daysInMonth(counters[0], counters[1])) {
            endOfMonth(counters2[0]);
        }
        // status[4] counts down status[3]; both are cleared together when the count reaches 0.
        if (player.status[3] > 0) {
            player.status[4]--;
            if (player.status[4] <= 0) {
                player.status[4] = 0;
                player.status[3] = 0;
            }
        }
        if (player.isBankrupt()) {
            canvas.openDialog(canvas.getLine(canvas.texts[emptyKeyIndex], 37),
                    canvas.animations[eventTable[1][player.status[0] + 11 - 1]][0], 0);
            // When the bankrupt player sits at index 0, the game ends here and its assets are not
            // released.
            if (counters2[0] == 0) {
                players.removeElementAt(counters2[0]);
                done = true;
                return;
            }
            releaseAssets(counters2[0]);
            // The index is not advanced because removal moves the next player into this slot.
            players.removeElementAt(counters2[0]);
        } else {
            counters2[0]++;
        }
        // Wrapping past the last player closes the round.
        if (counters2[0] >= players.size()) {
            counters2[0] = 0;
            endRound();
        }
        Player2 next = (Player2)players.elementAt(counters2[0]);
        rolled = false;
        // Forces drawBufferedHud to rebuild the panel for the new player.
        background = null;
        focusOn(next.position[0], next.position[1], true, false);
    }

    public final void advanceAction(boolean back) {
        setLabels("", "");
        actionValues = null;
        itemNames = null;
        activeIndex = 0;
        selectionOffset = 0;
        pendingRefresh = true;
        if (back) {
            busy[0]--;
        } else {
            busy[0]++;
        }
        // Stepping past maxActions hands the turn over, which resets busy[0] to 0.
        if (busy[0] > maxActions) {
            nextPlayer();
        }
        busy[1] = -1;
    }

    // Returns the level shared by all built cells of the owner, or 0 if they differ.
    private byte uniformLevel(int owner) {
        // Returns 0 if the owner has no cells or any owned cell has values[2] of 0 or values[3] of
        // 0 or less; levels 2, 2, 2 give 2, while 2, 3 give 0.
        byte level = 0;
        for (byte i = 0; i < data.length; i++) {
            if (data[i].values[0] == owner) {
                if (data[i].values[3] <= 0) {
                    return 0;
                }
                if (level == 0 && data[i].values[2] > 0) {
                    level = data[i].values[3];
                } else if (data[i].values[3] != level || data[i].values[2] == 0) {
                    return 0;
                }
            }
        }
        return level;
    }

    public final void drawOverlay(Graphics graphics) {
        canvas.drawVectorSprite(graphics, log, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, cellIds[0], -1);
    }

    private void drawPlayerPanel(Graphics graphics, int x, int y, int width, int height) {
        canvas.drawPanel(graphics, x, y, width, height, 16248790);
        drawGradientRect(graphics, x, y, width, lineHeight, 1, 0, 25, 10490);
        y += lineHeight * 5 / 4;
        // The sprites are spaced every 8 pixels and raised by half of 6.
        byte[] panelDeco = { 8, 6 };
        for (int i = 0; i < GameCanvas.screenWidth - canvas.margins[0] - panelDeco[0]; i += panelDeco[0]) {
            canvas.drawVectorSprite(graphics, canvas.cornerSprites, i + x, y - panelDeco[1] / 2, 0, 4);
        }
        graphics.setClip(x, y, width, height);
        int iconX = x + cellSize / 4 + cellSize;
        int textX = width - (x + cellSize / 3);
        y += 1;

        graphics.setColor(16777215);
        // This local shadows the Cell array field of the same name.
        Player2 data = (Player2)players.elementAt(counters2[0]);

        canvas.drawSpriteGroup(graphics,
            canvas.animations[eventTable[1][data.status[0] + 11 - 1]][data.status[3]],
            iconX, y + cellSize / 2,
            cellIds[0], -1, bounds);

        canvas.drawSpriteGroup(graphics,
            canvas.animations[eventTable[1][17]][2],
            iconX - cellSize * 3 / 4, y + cellSize / 2,
            cellIds[0], -1, bounds);

        graphics.setColor(5768453);
        // A status of 100 gives an empty bar and 0 gives the full 29 pixels, both hanging from 14
        // pixels above the icon centre.
        graphics.fillRect(iconX - cellSize * 3 / 4 - 2, (y + cellSize / 2) - 14,
                          5, (100 - data.status[1]) * 29 / 100);

        canvas.drawSpriteGroup(graphics,
            canvas.animations[eventTable[1][17]][3],
            iconX + cellSize * 3 / 4, y + cellSize / 2,
            cellIds[0], -1, bounds);

        graphics.setColor(3101699);
        graphics.fillRect(iconX + cellSize * 3 / 4 - 2, (y + cellSize / 2) - 14,
                          5, (100 - data.status[2]) * 29 / 100);

        graphics.setColor(7033104);
        graphics.drawString(counters[1] + canvas.getLine(canvas.texts[bankIndex], 1) + counters[2] + canvas.getLine(canvas.texts[bankIndex], 2),
            textX, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(canvas.getLine(canvas.texts[titleIndex], data.status[0]),
            textX, y + (lineHeight - barSizes[1] / 2), Graphics.TOP | Graphics.RIGHT);

        drawNumber(graphics, data.resources[0],
            x + cellSize / 3, y + cellSize + gaugeSizes[1] * 2,
            gaugeSizes[0],
            canvas.animations[eventTable[1][17]][0],
            true);

        // Drawn right-aligned: textX is the right edge of the last digit.
        drawNumber(graphics, data.resources[1],
            textX, y + cellSize + gaugeSizes[1] * 2,
            gaugeSizes[0],
            canvas.animations[eventTable[1][17]][1],
            false);
    }

    private void drawBufferedHud(Graphics graphics) {
        if (!started) {
            return;
        }
        // The panel is drawn only while active or while busy[1] is 0 or less.
        if (active || busy[1] <= 0) {
            byte margin = canvas.margins[0];
            int barY = GameCanvas.screenHeight - boardHeight - canvas.margins[1];
            int barWidth = GameCanvas.screenWidth - canvas.margins[0] * 2;
            byte barHeight = boardHeight;
            if (background == null) {
                // Image.createImage needs a non-zero width and height, so boardHeight must be
                // positive.
                background = Image.createImage(barWidth, barHeight);
                drawPlayerPanel(background.getGraphics(), 0, 0, barWidth, barHeight);
            }
            if (background != null) {
                graphics.drawImage(background, margin, barY, Graphics.LEFT | Graphics.TOP);
                drawSubtitle(graphics, margin, barY, barWidth, barHeight);
            }
        }
    }

    public final void drawNames(Graphics graphics) {
        // Positions are set on the first draw, or again whenever either one is 0.
        if (balances[0] == 0 || balances[1] == 0) {
            balances[0] = (short) canvas.margins[0];
            balances[1] = (short) (GameCanvas.screenHeight - canvas.margins[1] * 4 / 3);
        }
        boolean hasNamed = false;
        for (byte i = 0; i < labels.length; i++) {
            if (labels[i].length() > 0) {
                hasNamed = true;
                // The label at alignRightIndex goes at the left margin; all others go at the same
                // distance from the right edge.
                canvas.drawLabel(i == alignRightIndex ? (int) balances[0] : GameCanvas.screenWidth - balances[0], balances[1], graphics,
                                                    labels[i], i != alignRightIndex, 15200222, 5470862);
            }
        }
        if (finished) {
            canvas.drawVectorSprite(graphics, canvas.cornerSprites, boxX + columnWidths[0] / 2 - 6, boxY + lineHeight / 2, 2, 0);
            canvas.drawVectorSprite(graphics, canvas.cornerSprites, boxX + columnWidths[0] / 2 + 6, boxY + lineHeight / 2, 2, 1);
        }
        // The arrows are shown only if at least one label is non-empty.
        if (ready && hasNamed) {
            canvas.drawVectorSprite(graphics, canvas.cornerSprites, GameCanvas.screenWidth / 2 + 1, balances[1] - 1, 1, 0);
            canvas.drawVectorSprite(graphics, canvas.cornerSprites, GameCanvas.screenWidth / 2 - 1, balances[1] - 1, 1, 3);
        }
    }

    private void drawFadeBar(Graphics graphics, int x, int y, int color) {
        int left = x - layoutParams[10] / 2;
        int top = y - layoutParams[11] / 2;
        // steps is the last digit of layoutParams[10] and divides the loop bound, so that width
        // must not be a multiple of 10. A width of 23 gives steps 3 and 7 slices.
        int steps = layoutParams[10] % 10;
        graphics.setClip(left, top, layoutParams[10] + 1, layoutParams[11] + 1);
        graphics.setColor(color);
        int barX = x - steps / 2;
        int barY = top;
        int barWidth = steps;
        int barHeight = layoutParams[11];
        for (byte i = 0; i < layoutParams[10] / steps; i++) {
            graphics.fillRect(barX, barY, barWidth, barHeight);
            barX -= steps / 2;
            barY++;
            barWidth += steps;
            // Each slice is one row lower and two pixels shorter, so the bar tapers.
            barHeight -= 2;
        }
    }

    private void drawDice(Graphics graphics) {
        if (busy[1] > 0) {
            return;
        }
        Player2 data = (Player2)players.elementAt(counters2[0]);
        for (byte i = 0; i < data.flags.length; i++) {
            if (data.flags[i]) {
                int diceValue = cooldowns[i];
                // Until the roll is settled, each frame shows a random face; afterwards cooldowns
                // holds the result.
                if (!rolled) {
                    diceValue = nextRandom(6) + 1;
                }
                // Dice are 22 pixels apart and centred in their slots: i = 0 gives x 11, i = 1
                // gives x 33.
                canvas.drawSpriteGroup(graphics,
                    canvas.animations[eventTable[1][18]][0],
                    22 * (2 * i + 1) / 2, 10,
                    diceValue - 1, -1, bounds);
            }
        }

        byte weekday = computeWeekday(counters[0], counters[1], counters[2]);
        String dateString = new StringBuffer().append(canvas.getLine(canvas.texts[headerIndex], 7)).append(canvas.getLine(canvas.texts[headerIndex], weekday)).toString();
        canvas.drawLabel(GameCanvas.screenWidth, lineHeight + barSizes[1] / 2, graphics, dateString,
                         true, 15200222,
                         weekday != 6 && weekday != 0 ? 5470862 : 16711680);
    }

    private void drawTitle(Graphics graphics) {
        if (menuItems == null || banner2 == null || banner2.length() <= 0) {
            return;
        }

        canvas.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight, 16248790);
        graphics.setClip(boxX, boxY, boxWidth, boxWidth);
        int y = boxY + barSizes[1] / 2;
        for (byte i = 0; i < menuItems.length; i++) {
            GameCanvas.drawOutlinedText(menuItems[i], GameCanvas.screenWidth / 2, y + 1, graphics, 16252928, 4144959,
                                        16, 1);
            y += lineHeight;
        }
        graphics.setColor(7033104);
        graphics.drawString(banner2, GameCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int step, int direction, int fromColor, int toColor) {
        graphics.setClip(x, y, width, height);
        // Colours are packed as 0xRRGGBB.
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
        // The step is the widest channel difference over the gradient length, which must be
        // non-zero. From 25 to 10490 the blue range 225 wins, so over 15 rows the step is 15.
        int colorStep = maxRange / (direction == 0 ? height : width);
        // Direction 0 draws horizontal stripes top to bottom; any other value draws vertical
        // stripes left to right.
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
                    cellIds[0], -1, null);
        }
        // The bottom one and a half lines stay outside the clip.
        graphics.setClip(boxX, boxY, boxWidth, boxHeight - lineHeight * 3 / 2);
        int boxLeft = boxX + columnWidths[0] / 2;
        int boxTop = boxY + barSizes[1] / 2;
        // columnWidths[0] is the row-label column and data column c uses columnWidths[c + 1].
        // Columns are spaced by the mean of neighbouring widths, so widths 40 and 30 put centres
        // 35 apart.
        int x2 = boxLeft + (columnWidths[0] + columnWidths[cursorPositions[1] + 1]) / 2;
        // Headers start at the horizontal scroll column cursorPositions[1]; rows start at the
        // vertical scroll row cursorPositions[0].
        for (byte i = (byte)cursorPositions[1]; i < columnTexts[0].length; i++) {
            GameCanvas.drawOutlinedText(columnTexts[0][i], x2, boxTop, graphics, 16252928, 4144959,
                                        16, 1);
            if (i < columnTexts[0].length - 1) {
                x2 += (columnWidths[i + 1] + columnWidths[i + 1 + 1]) / 2;
            }
        }

        int x3 = boxLeft;
        // The first row sits below the header by the larger of lineHeight and lineSpacing.
        int rowY = boxTop + (lineHeight > lineSpacing ? lineHeight : lineSpacing);
        for (byte i = (byte)cursorPositions[0]; i < columnTexts[1].length; i++) {
            if (i == selectedIndex2) {
                graphics.setColor(11394014);
                graphics.fillRect(boxX, rowY - barSizes[1] / 4, boxWidth, lineHeight - barSizes[1] + 1);
                graphics.setColor(5471882);
            } else {
                graphics.setColor(7033104);
            }
            graphics.drawString(columnTexts[1][i], x3, rowY, Graphics.TOP | Graphics.HCENTER);
            int x4 = x3 + (columnWidths[0] + columnWidths[cursorPositions[1] + 1]) / 2;
            for (byte i2 = (byte)cursorPositions[1]; i2 < columnTexts[0].length; i2++) {
                int textColor = 9208435;
                if (confirming) {
                    // While confirming, only columns 0 and 1 are coloured from
                    // itemRules[row][column]. -2 and 2 draw black text on a green or red fill; -1
                    // and 1 change the text colour; 0 keeps the default.
                    switch (i2) {
                    case 0:
                    case 1: {
                        int strWidth = canvas.font.charsWidth(cellTexts[i][i2].toCharArray(), 0, cellTexts[i][i2].length());
                        switch (itemRules[i][i2]) {
                        case -2:
                            graphics.setColor(65280);
                            graphics.fillRect(x4 - strWidth / 2, rowY - barSizes[1] / 4, strWidth, lineHeight - barSizes[1]);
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
                            graphics.fillRect(x4 - strWidth / 2, rowY - barSizes[1] / 4, strWidth, lineHeight - barSizes[1]);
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
                } else if (i == selectedIndex2) {
                    textColor = 0;
                }
                graphics.setColor(textColor);
                GameCanvas.drawOutlinedText(cellTexts[i][i2], x4, rowY, graphics, textColor, 13421772,
                                            16, 1);
                if (i2 < columnTexts[0].length - 1) {
                    x4 += (columnWidths[i2 + 1] + columnWidths[i2 + 1 + 1]) / 2;
                }
            }
            x3 = boxLeft;
            rowY += lineHeight;
        }
    }

    private void drawSubtitle(Graphics graphics, int x, int y, int width, int height) {
        if (message != null) {
            graphics.setColor(16248790);
            graphics.setClip(canvas.margins[0], y + barSizes[1] / 2, GameCanvas.screenWidth
                             - canvas.margins[0] * 2, lineHeight);
            // nextState is the x position of the text, and the clip keeps it to one line within
            // the margins.
            graphics.drawString(message, nextState, y + barSizes[1] / 2, Graphics.TOP | Graphics.LEFT);
            canvas.drawPanel(graphics, x, y, width, height, 1414250);
        }
    }

    /**
     * number must be non-negative; a minus sign would reach Integer.parseInt on its own and throw.
     */
    private void drawNumber(Graphics graphics, int number, int x, int y, byte spacing, int[] digitsImage, boolean drawLeft) {
        String numStr = String.valueOf(number);
        char[] digits = new char[numStr.length()];
        for (byte i = 0; i < digits.length; i++) {
            digits[i] = numStr.charAt(i);
        }
        if (drawLeft) {
            if (digitsImage != null) {
                canvas.drawSpriteGroup(graphics, digitsImage, x, y, cellIds[0], -1, bounds);
                x += spacing * 2;
            }
            for (byte i2 = 0; i2 < digits.length; i2++) {
                canvas.drawVectorSprite(graphics, canvas.cornerSprites, x, y, 3, Integer.parseInt(String.valueOf(digits[i2])));
                x += spacing;
            }
        } else {
            // Digits go from last to first moving left. For 305 at x 100 with spacing 6, they land
            // at 100, 94 and 88 and the icon at 76.
            for (byte i3 = (byte)(digits.length - 1); i3 >= 0; i3--) {
                canvas.drawVectorSprite(graphics, canvas.cornerSprites, x, y, 3, Integer.parseInt(String.valueOf(digits[i3])));
                x -= spacing;
            }
            if (digitsImage != null) {
                canvas.drawSpriteGroup(graphics, digitsImage, x - spacing, y, cellIds[0], -1, bounds);
            }
        }
    }

    public final void drawList(Graphics graphics) {
        if (menuItems == null || choices == null) {
            return;
        }

        canvas.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight, 16248790);
        // The bottom two lines stay outside the clip.
        graphics.setClip(boxX, boxY, boxWidth, boxHeight - lineHeight * 2);
        int y = boxY;
        for (byte i = 0; i < menuItems.length; i++) {
            GameCanvas.drawOutlinedText(menuItems[i], GameCanvas.screenWidth / 2, y + 1, graphics, 16252928, 4144959,
                                        16, 1);
            y += lineHeight;
        }
        // Choices start at the scroll row cursorPositions[0], directly below the menu headers.
        for (byte i = (byte)cursorPositions[0]; i < choices.length; i++) {
            if (i == selectedIndex2) {
                graphics.setColor(11394014);
                int width = canvas.font.charsWidth(choices[i].toCharArray(), 0, choices[i].length());
                // The highlight is the text width plus one pixel on each side.
                graphics.fillRect((GameCanvas.screenWidth - width) / 2 - 1, y - barSizes[1] / 4, width + 2, lineHeight - barSizes[1]
                                  + 1);
                graphics.setColor(5471882);
            } else {
                graphics.setColor(7033104);
            }
            graphics.drawString(choices[i], GameCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }
}
