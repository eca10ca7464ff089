package ElnoZo;
import java.util.Vector;

// Picker and menu screens: counts, cells, players, items and sub-options.
public final class Board {
	private byte hintKey;
	private byte equipLabel;
	public byte[] counters2;
	public byte bankIndex;
	public byte columnKeyIndex;
	public byte choiceTextBase;
	public byte cursorX;
	public byte focusX;
	public byte cellKeyIndex;
	public byte attack;
	public byte emptyKeyIndex;
	public byte keyPrompt;
	public byte keyRecord;
	public byte titleIndex;
	public byte dayTextBase;
	public byte countKeyIndex;
	public byte keyTax;
	public byte healAmount;
	public byte groupKeyIndex;
	private static byte alignRightIndex;
	private static byte backButtonIndex;
	private byte[] barSizes;
	private boolean finished;
	private boolean pendingRefresh;
	protected ShopCanvas canvas;
	private byte lineSpacing;
	private int[] iconOffsets;
	private short[] baseLevels;
	public Cell[] cells;
	public int activeIndex;
	private byte[] rowIndexes;
	private byte[] columnWidths;
	private byte[] cardRange;
	public byte[] busy;
	protected byte[][] eventTable;
	private int[] cursorPositions;
	private int selectedIndex2;
	public byte paceOfGame;
	protected Vector players;
	private int[] actionValues;
	public Vector itemNames;
	private String[] labels;
	private String[][] cellTexts;
	private String[][] columnTexts;
	public byte defaultValue;

	private void setCount(int index) {
		if (index >= 0) {
			activeIndex = index;
		} else {
			activeIndex = 0;
		}
	}

	/**
	 * Shows one value column (the player's count per day) beside the lines of the dayTextBase
	 * text. Returns the chosen row, or -1 when cancelled while a back label is set.
	 */
	private int showCountPicker(Player2 player, int selected) {
		canvas.resetInput();

		cursorPositions[0] = 0;
		cursorPositions[1] = 0;
		selectedIndex2 = selected;

		columnTexts = new String[2][];


		columnTexts[0] = new String[1];
		columnTexts[0][0] = canvas.getLine(canvas.texts[emptyKeyIndex], 6);
		// The row count comes from this split, and player.itemCounts must have at least that many
		// entries.
		columnTexts[1] = canvas.splitLines(canvas.texts[dayTextBase]);

		cellTexts = new String[columnTexts[1].length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;
		// Column 0 holds the row labels and is widened in the loop below. Columns from 1 up start
		// at their header width plus the barSizes[0] padding. The byte cast wraps any width over
		// 127 to a negative value.
		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}
		for (byte i = 0; i < columnTexts[1].length; ++i) {

			cellTexts[i][0] = String.valueOf(player.itemCounts[i]);

			byte w = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
			for (byte j = 0; j < cellTexts[i].length; ++j) {
				w = (byte) (barSizes[0] + canvas.font.charsWidth(
						cellTexts[i][j].toCharArray(), 0, cellTexts[i][j].length()));
				if (columnWidths[j + 1] < w) {
					columnWidths[j + 1] = w;
				}
			}
		}
		byte[] rc = layoutMenu();

		boolean run = true;
		// Called once with key 0 before any key is read, so the first refresh shows the selection
		// as moveCursor places it.
		selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], 0);
		canvas.refresh();
		// pollKey(0) is polled without a pause, and the loop only ends on cancel or confirm.
		while (run) {
			int key;
			if ((key = canvas.pollKey(0)) != 0) {
				switch (key) {
				// Cancel and confirm work only while their soft-key label is non-empty. An empty
				// label disables that key.
				case -7: // cancel
					if (labels[backButtonIndex].length() > 0) {
						run = false;
						selectedIndex2 = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (labels[alignRightIndex].length() > 0) {
						run = false;
					}
					break;
				case -4: // cursor keys
				case -3:
				case -2:
				case -1:
					selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], key);
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}


		// Runs on every exit from the key loop. The early -1 returns in other pickers skip it.
		resetGame();
		return selectedIndex2;
	}

	public final int pickRange(byte p, Player2 player, byte stepZ, int selected) {
		canvas.resetInput();

		cursorPositions[0] = 0;
		cursorPositions[1] = 0;
		selectedIndex2 = selected;

		// Page p covers rows paceOfGame*(p-1) to paceOfGame*p-1. For example, paceOfGame 5 and p 2
		// give rows 5..9. If stepZ differs from the player's status[0], the last row is dropped,
		// giving 5..8. Both values are bytes, so products over 127 wrap.
		byte itemsFrom = (byte) (paceOfGame * (p - 1));
		byte itemsTill = (byte) (paceOfGame * p - 1);
		if (stepZ != player.status[0]) {
			--itemsTill;
		}
		rowIndexes = new byte[itemsTill - itemsFrom + 1];

		columnTexts = new String[2][];
		columnTexts[0] = canvas.splitLines(canvas.texts[focusX]);
		columnTexts[1] = new String[rowIndexes.length];

		// The writes to cellTexts[i][1] and [i][2] below need the focusX text to split into at
		// least three header lines.
		cellTexts = new String[columnTexts[1].length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;

		// Allocated and filled with -1 only on the first call, and then cached. It is sized by
		// that call's row count, so later calls must not have more rows. A -1 entry means
		// calcDamage has not run for that row yet.
		if (actionValues == null) {
			actionValues = new int[rowIndexes.length];
			for (byte k = 0; k < actionValues.length; ++k) {
				actionValues[k] = -1;
			}
		}

		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}

		byte itemIdx;
		for (byte i = 0; i < columnTexts[1].length; ++i) {
			rowIndexes[i] = (byte) (i + itemsFrom);
			columnTexts[1][i] = canvas.getLine(
					canvas.texts[cellKeyIndex], rowIndexes[i]);
			if (actionValues[i] < 0) {
				actionValues[i] = calcDamage(rowIndexes[i], 80, 120, player.status[0], stepZ);
			}
			cellTexts[i][0] = String.valueOf(actionValues[i]);
			// Rows for items the player does not hold show quality and data[2] as "0".
			if ((itemIdx = player.indexOfItem(rowIndexes[i])) >= 0) {
				Item item = (Item) player.items.elementAt(itemIdx);
				cellTexts[i][1] = String.valueOf(item.quality);
				cellTexts[i][2] = String.valueOf(item.data[2]);
			} else {
				cellTexts[i][1] = "0";
				cellTexts[i][2] = "0";
			}

			byte w = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
			for (byte j = 0; j < cellTexts[i].length; ++j) {
				w = (byte) (barSizes[0] + canvas.font.charsWidth(
						cellTexts[i][j].toCharArray(), 0, cellTexts[i][j].length()));
				if (columnWidths[j + 1] < w) {
					columnWidths[j + 1] = w;
				}
			}
		}
		byte[] rc = layoutMenu();

		boolean run = true;
		selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], 0);
		canvas.refresh();
		while (run) {
			int key;
			if ((key = canvas.pollKey(0)) != 0) {
				switch (key) {
				case -7: // cancel
					if (labels[backButtonIndex].length() > 0) {
						run = false;
						selectedIndex2 = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (labels[alignRightIndex].length() > 0) {
						run = false;
					}
					break;
				case -4: // cursor keys
				case -3:
				case -2:
				case -1:
					selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], key);
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}

		resetGame();
		return selectedIndex2;
	}

	/**
	 * Lists the cells owned by the player (data[3] equals status[0]) whose data[2] is the given
	 * day. choices is sized from itemCounts[day], so the number of matching cells must equal that
	 * count. More matches overflow the array, and fewer leave null entries.
	 */
	private int pickGroupItems(Player2 player, int day) {
		canvas.resetInput();

		cursorPositions[0] = 0;
		cursorPositions[1] = 0;
		selectedIndex2 = 0;

		if (player.itemCounts[day] <= 0) {
			canvas.showMessage(canvas.getLine(canvas.texts[emptyKeyIndex],
							7), null, 0);
			return -1;
		}

		String title = canvas.getLine(canvas.texts[dayTextBase], day);

		String[] choices = new String[player.itemCounts[day]];
		rowIndexes = new byte[choices.length];

		int index = 0;
		for (byte i = 0; i < cells.length; ++i) {
			if (cells[i].data[3] == player.status[0]
					&& cells[i].data[2] == day) {
				choices[index] = new StringBuffer().append(
						canvas.getLine(canvas.texts[groupKeyIndex],
								cells[i].data[0])).append(cells[i].data[1]).append(
						canvas.getLine(canvas.texts[emptyKeyIndex], 8)).toString();
				++index;
			}
		}

		chooseFromList(title, choices, 0);
		return selectedIndex2;
	}

	/**
	 * Shows seven fixed rows of a player's totals, so the keyRecord text must split into at least
	 * seven lines. Left and right leave the screen to switch player instead of moving the cursor.
	 */
	private int showDetails(byte playerIndex, int selected, boolean expand) {
		canvas.resetInput();

		Player2 player = (Player2) players.elementAt(playerIndex);

		cursorPositions[0] = 0;
		cursorPositions[1] = 0;
		selectedIndex2 = selected;

		columnTexts = new String[2][];


		columnTexts[0] = new String[1];
		columnTexts[0][0] = canvas.getLine(canvas.texts[titleIndex], player.status[0]);
		columnTexts[1] = canvas.splitLines(canvas.texts[keyRecord]);

		cellTexts = new String[columnTexts[1].length][columnTexts[0].length];

		cellTexts[0][0] = String.valueOf(player.totalWealth());
		cellTexts[1][0] = String.valueOf(player.resources[0]);
		cellTexts[2][0] = String.valueOf(player.resources[1]);
		cellTexts[3][0] = String.valueOf(player.stockValue());
		cellTexts[4][0] = String.valueOf(player.itemValue());
		cellTexts[5][0] = String.valueOf(player.buildingValue());
		cellTexts[6][0] = String.valueOf(player.resources[2]);

		// Masking happens before the widths are measured, so the layout fits the "??????" text
		// rather than the hidden numbers.
		if (!expand) {
			for (byte i = 0; i < cellTexts.length; ++i) {
				cellTexts[i][0] = "??????";
			}
		}

		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;
		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}
		for (byte i = 0; i < columnTexts[1].length; ++i) {
			byte w = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
			for (byte j = 0; j < cellTexts[i].length; ++j) {
				w = (byte) (barSizes[0] + canvas.font.charsWidth(
						cellTexts[i][j].toCharArray(), 0, cellTexts[i][j].length()));
				if (columnWidths[j + 1] < w) {
					columnWidths[j + 1] = w;
				}
			}
		}
		byte[] rc = layoutMenu();

		boolean run = true;
		selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], 0);
		// For player 0, rows 3 and up also get the equipLabel soft key. All other rows and players
		// get only the hint label.
		if (playerIndex == 0 && selectedIndex2 >= 3) {
			setNames(canvas.getLine(canvas.texts[5], equipLabel), canvas.getLine(canvas.texts[5], hintKey));
		} else {
			setNames("", canvas.getLine(canvas.texts[5], hintKey));
		}

		if (counters2[2] > 0) {
			finished = true;
		} else {
			finished = false;
		}

		canvas.refresh();
		while (run) {
			int key;
			if ((key = canvas.pollKey(0)) != 0) {
				switch (key) {
				case -7: // cancel
					if (labels[backButtonIndex].length() > 0) {
						run = false;
						selectedIndex2 = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (labels[alignRightIndex].length() > 0) {
						run = false;
					}
					break;
				// Moves to the next player and wraps to 0 after the last one. It returns 0 with
				// busy[1] set to -1 and pendingRefresh set, so the caller can tell a player switch
				// from a confirm on row 0.
				case -4: // next player
					++counters2[1];
					if (counters2[1] >= players.size()) {
						counters2[1] = 0;
					}
					selectedIndex2 = 0;
					run = false;
					busy[1] = (byte) -1;
					pendingRefresh = true;
					break;
				case -3: // previous player
					--counters2[1];
					// Going back from player 0 wraps to the last player.
					if (counters2[1] < 0) {
						counters2[1] = (byte) (players.size() - 1);
					}
					selectedIndex2 = 0;
					run = false;
					busy[1] = (byte) -1;
					pendingRefresh = true;
					break;
				// Only up and down move the cursor here, because left and right switch players.
				case -2: // cursor keys
				case -1:
					selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], key);
					if (playerIndex == 0 && selectedIndex2 >= 3) {
						setNames(canvas.getLine(canvas.texts[5], equipLabel), canvas.getLine(canvas.texts[5], hintKey));
					} else {
						setNames("", canvas.getLine(canvas.texts[5], hintKey));
					}
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}

		resetGame();
		return selectedIndex2;
	}

	public final int pickEnabledItems(Player2 player, int selected) {
		canvas.resetInput();

		cursorPositions[0] = 0;
		cursorPositions[1] = 0;
		selectedIndex2 = selected;

		int possibleCount = 0;
		int count;
		// The count pass and the fill pass below must use the same condition, or rowIndexes will
		// be the wrong size. parseInt throws NumberFormatException if a countKeyIndex line is not
		// numeric.
		for (byte i = 0; i < player.unlocked.length; ++i) {
			if (player.unlocked[i]
					&& (count = Integer.parseInt(canvas.getLine(
							canvas.texts[countKeyIndex], i))) > 0) {
				++possibleCount;
			}
		}
		if (possibleCount <= 0) {
			canvas.showMessage(canvas.getLine(canvas.texts[emptyKeyIndex],
							2), null, 0);
			return -1;
		}

		rowIndexes = new byte[possibleCount];

		int index = 0;
		for (byte i = 0; i < player.unlocked.length; ++i) {
			if (player.unlocked[i]
					&& (count = Integer.parseInt(canvas.getLine(
							canvas.texts[countKeyIndex], i))) > 0) {
				rowIndexes[index] = i;
				++index;
			}
		}

		columnTexts = new String[2][];


		columnTexts[0] = new String[1];
		columnTexts[0][0] = canvas.getLine(canvas.texts[emptyKeyIndex], 3);
		columnTexts[1] = new String[rowIndexes.length];

		cellTexts = new String[rowIndexes.length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;
		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}
		for (byte i = 0; i < columnTexts[1].length; ++i) {
			columnTexts[1][i] = canvas.getLine(canvas.texts[keyTax],
					rowIndexes[i]);
			cellTexts[i][0] = canvas.getLine(
					canvas.texts[countKeyIndex], rowIndexes[i]);

			byte w = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
			for (byte j = 0; j < cellTexts[i].length; ++j) {
				w = (byte) (barSizes[0] + canvas.font.charsWidth(
						cellTexts[i][j].toCharArray(), 0, cellTexts[i][j].length()));
				if (columnWidths[j + 1] < w) {
					columnWidths[j + 1] = w;
				}
			}
		}
		byte[] rc = layoutMenu();

		boolean run = true;
		selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], 0);
		canvas.refresh();
		while (run) {
			int key;
			if ((key = canvas.pollKey(0)) != 0) {
				switch (key) {
				case -7: // cancel
					if (labels[backButtonIndex].length() > 0) {
						run = false;
						selectedIndex2 = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (labels[alignRightIndex].length() > 0) {
						run = false;
					}
					break;
				case -4: // cursor keys
				case -3:
				case -2:
				case -1:
					selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], key);
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}


		resetGame();
		return selectedIndex2;
	}

	/**
	 * With stepZ of zero or less, the item table has two columns: quality and data[2]. With a
	 * positive stepZ, a rolled value is added as the first column and cached in itemNames by item
	 * position.
	 */
	public final int pickListItems(int stepZ, Player2 player, int selected) {
		canvas.resetInput();

		int itemCount;
		if ((itemCount = player.items.size()) <= 0) {
			setNames("", "");
			canvas.showMessage(canvas.getLine(canvas.texts[emptyKeyIndex],
							9), null, 0);
			return -1;
		}

		cursorPositions[0] = 0;
		cursorPositions[1] = 0;
		selectedIndex2 = selected;

		rowIndexes = new byte[itemCount];

		columnTexts = new String[2][];
		if (stepZ <= 0) {
			columnTexts[0] = new String[2];
			for (byte i = 0; i < columnTexts[0].length; ++i) {
				columnTexts[0][i] = canvas.getLine(canvas.texts[focusX],
						i + 1);
			}
		} else {
			columnTexts[0] = canvas.splitLines(canvas.texts[focusX]);
			// The cache is rebuilt only when it is null or empty, so it must still hold at least
			// one entry per held item on later calls.
			if (itemNames == null || itemNames.size() <= 0) {
				itemNames = new Vector(rowIndexes.length);
				for (byte i = 0; i < rowIndexes.length; ++i) {
					itemNames.addElement("-1");
				}
			}
		}

		columnTexts[1] = new String[rowIndexes.length];

		cellTexts = new String[rowIndexes.length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;
		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}

		String entry;
		int val;
		for (byte i = 0; i < itemCount; ++i) {
			Item item = (Item) player.items.elementAt(i);
			rowIndexes[i] = item.data[0];
			columnTexts[1][i] = canvas.getLine(canvas.texts[cellKeyIndex], rowIndexes[i]);
			if (stepZ > 0) {
				// "-1" marks a value that has not been rolled yet
				if ((val = Integer.parseInt(entry = (String) itemNames.elementAt(i))) < 0) {
					entry = String.valueOf(rollValue(rowIndexes[i], 80, 120, item.data[1], stepZ));
					// Replaces the entry in place, keeping every other position aligned with
					// player.items.
					itemNames.removeElementAt(i);
					itemNames.insertElementAt(entry, i);
				}
				entry = itemNames.elementAt(i).toString();
				cellTexts[i][0] = String.valueOf(entry);
				cellTexts[i][1] = String.valueOf(item.quality);
				cellTexts[i][2] = String.valueOf(item.data[2]);
			} else {
				cellTexts[i][0] = String.valueOf(item.quality);
				cellTexts[i][1] = String.valueOf(item.data[2]);
			}

			// Only the label column grows here. Value columns keep their header widths.
			byte w = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
		}
		byte[] rc = layoutMenu();

		boolean run = true;
		selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], 0);
		canvas.refresh();
		while (run) {
			int key;
			if ((key = canvas.pollKey(0)) != 0) {
				switch (key) {
				case -7: // cancel
					if (labels[backButtonIndex].length() > 0) {
						run = false;
						selectedIndex2 = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (labels[alignRightIndex].length() > 0) {
						run = false;
					}
					break;
				case -4: // cursor keys
				case -3:
				case -2:
				case -1:
					selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], key);
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}

		resetGame();
		return selectedIndex2;
	}

	/**
	 * Lists entries 0..cardRange[counters2[2]] (inclusive) that the player has not unlocked yet.
	 * When iconRC is given, its first value sets the icon that sizes the label column and the line
	 * spacing.
	 */
	public final int pickSubOption(byte playerIndex, byte[] sideItem, int selected,
			int[] iconRC) {
		canvas.resetInput();

		cursorPositions[0] = 0;
		cursorPositions[1] = 0;
		selectedIndex2 = selected;

		int possibleCount = 0;

		Player2 player = (Player2) players.elementAt(playerIndex);
		for (byte i = 0; i <= cardRange[counters2[2]]; ++i) {
			if (!player.unlocked[i]) {
				++possibleCount;
			}
		}
		// When there is nothing to offer, a message is shown under the heading picked by
		// sideItem[0]. sideItem[0] must be at least 1. Player 0 passes 0 as the third argument,
		// and the others pass defaultValue.
		if (possibleCount <= 0) {
			canvas.showMessage(canvas.getLine(canvas.texts[emptyKeyIndex],
							0),
					canvas.headings[eventTable[0][sideItem[0] - 1]][0],
					playerIndex == 0 ? 0 : (int) defaultValue);
			return -1;
		}

		rowIndexes = new byte[possibleCount];

		int index = 0;
		for (byte i = 0; i <= cardRange[counters2[2]]; ++i) {
			if (!player.unlocked[i]) {
				rowIndexes[index] = i;
				++index;
			}
		}

		columnTexts = new String[2][];
		columnTexts[0] = new String[1];
		columnTexts[0][0] = canvas.getLine(canvas.texts[emptyKeyIndex], 1);
		columnTexts[1] = new String[rowIndexes.length];

		cellTexts = new String[rowIndexes.length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;

		iconOffsets = iconRC;
		if (iconOffsets != null) {
			// computeBounds fills corners as left, top, right, bottom. For example, {2,3,34,27}
			// with margins[1] of 4 gives a width of 32 and a spacing of 28.
			short[] corners = new short[]{0, 0, 0, 0};
			canvas.computeBounds(0, 0, iconOffsets[0], corners,
					-1);
			columnWidths[0] = (byte) (corners[2] - corners[0]);
			lineSpacing = (byte) (corners[3] - corners[1] + canvas.margins[1]);
		} else {
			// Without an icon, label widths start from 0 and no extra line spacing is added.
			lineSpacing = 0;
		}

		for (byte i = 1; i < columnWidths.length; ++i) {
			columnWidths[i] = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[0][i - 1].toCharArray(), 0, columnTexts[0][i - 1].length()));
		}
		for (byte i = 0; i < columnTexts[1].length; ++i) {
			columnTexts[1][i] = canvas.getLine(canvas.texts[keyTax], rowIndexes[i]);
			cellTexts[i][0] = canvas.getLine(canvas.texts[healAmount], rowIndexes[i]);

			byte w = (byte) (barSizes[0] + canvas.font.charsWidth(
					columnTexts[1][i].toCharArray(), 0, columnTexts[1][i].length()));
			if (columnWidths[0] < w) {
				columnWidths[0] = w;
			}
			for (byte j = 0; j < cellTexts[i].length; ++j) {
				w = (byte) (barSizes[0] + canvas.font.charsWidth(
						cellTexts[i][j].toCharArray(), 0, cellTexts[i][j].length()));
				if (columnWidths[j + 1] < w) {
					columnWidths[j + 1] = w;
				}
			}
		}
		byte[] rc = layoutMenu();

		boolean run = true;
		selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], 0);
		canvas.refresh();
		while (run) {
			int key;
			if ((key = canvas.pollKey(0)) != 0) {
				switch (key) {
				case -7: // cancel
					if (labels[backButtonIndex].length() > 0) {
						run = false;
						selectedIndex2 = -1;
					}
					break;
				case -6: // confirm
				case -5:
					if (labels[alignRightIndex].length() > 0) {
						run = false;
					}
					break;
				case -4: // cursor keys
				case -3:
				case -2:
				case -1:
					selectedIndex2 = moveCursor(selectedIndex2, rc[0], rc[1], key);
					canvas.refresh();
					canvas.sleep(50);
					break;
				}
			}
		}

		resetGame();
		return selectedIndex2;
	}

}
