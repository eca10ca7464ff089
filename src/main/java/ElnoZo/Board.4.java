package ElnoZo;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board
{
	private byte attackTextIdx;
	private byte hintKey;
	private byte optionIndexC;
	private byte healTextIdx;
	public byte[] counters2;
	public byte bankTextBase;
	public byte keyPrompt;
	public byte columnKeyIndex;
	public byte choiceTextBase;
	public byte menuKeyIndex;
	public byte titleKeyIndex;
	public byte cellKeyIndex;
	public byte helpKeyIndex;
	public byte eventKeyIndex;
	public byte emptyKeyIndex;
	public byte nameKeyIndex;
	public byte itemKeyIndex;
	public byte keyDate;
	public byte keyRentNotice;
	public byte countKeyIndex;
	public byte keyTax;
	public byte keyStatus;
	private static byte alignRightIndex;
	private static byte backButtonIndex;
	private byte[] barSizes;
	public boolean started;
	private boolean paintDisabled;
	private boolean finished;
	private boolean shuffled;
	public boolean active;
	private boolean ready;
	private byte boardHeight;
	private short[] balances;
	protected ShopCanvas canvas;
	public byte[] phase;
	private Image background;
	private byte lineSpacing;
	private short[] savedValues;
	public Cell[] cells;
	public int activeIndex;
	private byte[] rowIndexes;
	private byte[] columnWidths;
	protected byte[] layoutParams;
	protected short[] cellValues;
	public byte[] busy;
	private int[] promptBounds;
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
	protected Vector players;
	public int[] amounts;
	public int[][] scoreTable;
	public int[][] cellGrid;
	private int eventIndex;
	private String[] labels;
	private String[][] cellTexts;
	private String[][] columnTexts;
	private String banner2;
	private String[] choices;
	private String[] menuItems;
	public byte dialogSide;

	/**
	 * Flips started and moves the cursor to the position of player counters2[0].
	 */
	public final boolean toggleTurn()
	{
		canvas.resetInput();
		started = !started;
		Player2 player2 = (Player2) players.elementAt(counters2[0]);
		setCursor(player2.position[0], player2.position[1], true, false);
		return true;
	}

	/**
	 * Runs as a step machine on busy[1]: 0 resets the indexes when shuffled, 1 picks an item and
	 * checks its cost, 2 asks for confirmation and uses the skill. Setting busy[1] to -1 ends the
	 * sequence.
	 */
	private void applyUnitAction(byte idx)
	{
		Player2 player2 = (Player2) players.elementAt((int) idx);
		switch (busy[1])
		{
		case 0:
			if (shuffled)
			{
				activeIndex = eventIndex = 0;
			}

			busy[1]++;
			return;

		case 1:
			setNames(canvas.getLine(canvas.texts[5], healTextIdx),
					canvas.getLine(canvas.texts[5], hintKey));

			// A negative index means no item can be picked, so the step ends the turn with busy[0]
			// set to 1.
			int itemIndex = pickEnabledItems(player2, activeIndex);
			if (itemIndex >= 0)
			{
				setItemCount(itemIndex);
				// first check if the player can afford the skill
				int skillCost = Integer.parseInt(canvas.getLine(
						canvas.texts[countKeyIndex], rowIndexes[activeIndex]));
				// The cost is checked before step 2 so the player is never asked to confirm a
				// skill they cannot pay for.
				if (player2.stats[1] < skillCost)
				{
					canvas.openDialog(
							canvas.getLine(canvas.texts[emptyKeyIndex], 20),
							null,
							0);
					shuffled = false;
					busy[1] = -1;
					return;
				}
				busy[1]++;
				return;
			}
			busy[0] = 1;
			endTurn(true);
			return;
		case 2:
			if (canvas.confirm(canvas.getLine(canvas.texts[keyStatus], rowIndexes[activeIndex])))
			{
				useSkill(rowIndexes[activeIndex], player2);
			}
			shuffled = false;
			busy[1] = -1;
			break;
		default:
			break;
		}
	}

	/**
	 * Pays out 5% of finances[0] into finances[6] and the transfer call, e.g. 1900 gives 95.
	 * Anything under 20 rounds to 0, which costs one point of stat 2 instead.
	 */
	private void collectIncome(byte idx)
	{
		Player2 player2 = (Player2) players.elementAt((int) idx);
		int income = player2.finances[0] / 20;
		if (income <= 0)
		{
			canvas.openDialog(
					canvas.getLine(canvas.texts[emptyKeyIndex], 23),
					(canvas.animations[eventTable[1][(player2.stats[0] - 1) + 11]][0]),
					idx == 0 ? 0 : dialogSide);
			player2.changeStat(2, -1);

		} else
		{
			player2.finances[6] += income;
			String[] params = { String.valueOf(income) };
			canvas.openDialog(
					canvas.formatText(
							canvas.getLine(canvas.texts[emptyKeyIndex], 24),
							params),
							(canvas.animations[eventTable[1][(player2.stats[0] - 1) + 11]][0]),
					idx == 0 ? 0 : dialogSide);

			player2.transfer(null, 0, income);

		}
		// Growth is 0.1% of finances[1] but at least 1, e.g. 2500 gives 2 and 999 gives 1, so the
		// value always increases.
		int growth = player2.finances[1] / 1000;
		if (growth <= 0)
		{
			growth = 1;
		}
		player2.finances[1] += growth;
	}

	/**
	 * Returns true only when the skill took effect. The cost in stats[1] is deducted only in that
	 * case. Without the skill or without enough points nothing changes, and the notice is shown
	 * only when counters2[0] is 0.
	 */
	private boolean useSkill(int skillIndex, Player2 player2)
	{
		boolean success = false;
		if (player2.skills[skillIndex])
		{
			int skillCost = Integer.parseInt(canvas.getLine(
					canvas.texts[countKeyIndex], skillIndex));
			byte[] location = findAdjacentTarget(player2);
			if (player2.stats[1] >= skillCost)
			{
				canvas.openDialog(new StringBuffer()
						.append(canvas.getLine(canvas.texts[emptyKeyIndex], 57))
						.append("[")
						.append(canvas.getLine(canvas.texts[keyTax], skillIndex))
						.append("]")
						.append(canvas.getLine(canvas.texts[emptyKeyIndex], 58))
						.toString(),
						(canvas.animations[eventTable[1][player2.stats[0] + 11 - 1]][0]),
				counters2[0] == 0 ? 0 : dialogSide);
				switch (skillIndex)
				{
				case 9:
					busy[0] = 4;
					success = true;
					break;
				case 0:
					// grants an amount of money
					short[] incomeBounds =
					{ 500, 2000 };
					// Both bounds are inclusive: 2000 - 500 + 1 = 1501 possible values, offset by
					// 500.
					int incomeAmount = nextRandom(incomeBounds[1]
							- incomeBounds[0] + 1) + incomeBounds[0];
					String[] params = { String.valueOf(incomeAmount) };
					canvas.openDialog(canvas.formatText(
						canvas.getLine(canvas.texts[emptyKeyIndex], 17), params),
						(canvas.animations[eventTable[1][player2.stats[0] + 11 - 1]][0]),
					counters2[0] == 0 ? 0 : dialogSide);
					player2.finances[0] = player2.finances[0]
							+ incomeAmount;
					success = true;
					break;
				case 1:
					// ask for a number from 1 to 6 and move the player
					setNames(canvas.getLine(canvas.texts[5], optionIndexC),
					canvas.getLine(canvas.texts[5], attackTextIdx));
					int speedValue;
					if ((speedValue = inputNumber(
							canvas.getLine(canvas.texts[emptyKeyIndex], 18),
						1, 6, true)) > 0)
					{
						player2.flags[1] = false;
						player2.handleKey(48 + speedValue, false);
						success = true;
					}
					break;

				case 2:
					int cmd = nextRandom(2);
					for (byte i = 0; i < cellGrid.length; i++)
					{
						adjustValues(i, cmd == 0 ? 10 : -10);
						success = true;
					}
					break;
				case 3:
					int duration = 0;
					for (byte i = 0; i < players.size(); i++)
					{
						Player2 player2BlDmg = (Player2) players
								.elementAt(i);
						if (player2.stats[0] != player2BlDmg.stats[0])
						{
							if (player2.position[0] == player2BlDmg.position[0]
									&& player2.position[1] == player2BlDmg.position[1])
							{
								// 3/20 and 15/100 are the same 15% share, so the amount shown
								// matches the amount moved, e.g. 1000 gives 150. Only players on
								// the same cell whose stats[0] differs are affected.
								duration = player2BlDmg.finances[0] * 3 / 20;
								String[] paramsCanon = { String
										.valueOf(duration) };
								canvas.openDialog(
										canvas.formatText(
												canvas.getLine(
														canvas.texts[emptyKeyIndex],
														19), paramsCanon),
														(canvas.animations[eventTable[1][player2.stats[0] + 11 - 1]][0]),
												counters2[0] == 0 ? 0 : dialogSide);
								player2BlDmg.transfer(player2,
										0, player2BlDmg.finances[0] * 15 / 100);
								success = true;
							}
						}
					}

					break;
				case 4:
					for (byte i = 0; i < players.size(); i++)
					{
						Player2 player2Spray = (Player2) players
								.elementAt(i);
						if (player2.stats[0] != player2Spray.stats[0])
						{
							if (player2Spray.stats[3] == 0)
							{
								// Reaches players within 3 cells on both axes whose stats[3] is
								// still 0.
								if (Math.abs(player2.position[0] - player2Spray.position[0]) <= 3
										&& Math.abs(player2.position[1] - player2Spray.position[1]) <= 3)
								{
									player2Spray.changeStat(4, 1);
									player2Spray.changeStat(3, 1);
									success = true;
								}
							}
						}

					}
					break;

				case 5:

					// This skill accepts location[0] from 1 to 6, while skills 10 and 11 also
					// accept 0.
					if (location[0] >= 1
							&& location[0] <= 6)
					{
						byte owner = findRowOf((int) location[0]);
						// A cell with data[3] set is handed over through the player whose stats[0]
						// matches it. Otherwise the owner is written straight into the cell and
						// its bits.
						if (cells[location[3]].data[3]
								> 0)
						{

							for (byte i = 0; i < players.size(); i++)
							{
								Player2 convertPlayer = (Player2) players
										.elementAt(i);
								if (convertPlayer.stats[0] == cells[(int) location[3]].data[3])
								{
									convertPlayer.updateCell(
											location[3], owner, 0);
								}

							}
						} else
						{
							cells[(int) location[3]].data[2] = owner;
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
						int idxValue = nextRandom(2);
						setByteValue(
								location[3], idxValue == 0 ? 150 : 50, 7);
						success = true;
					}
					break;
				case 11:
					if (location[0] >= 0
							&& location[0] <= 6)
					{
						player2.takeCell(location[3], player2);
						success = true;
					}
					break;
				case 12:
					if (location[3] >= 0
							&& location[3] < cells.length)
					{
						for (byte i = 0; i < cells.length; i++)
						{
							// Takes every cell sharing data[0] with the target, the target
							// included.
							if (cells[(int) location[3]].data[0] == cells[i].data[0])
							{
								player2.takeCell(i,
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
					// Only the board-changing skills show the extra notice. The cost is charged
					// for every successful skill.
					if (skillIndex >= 2 && skillIndex <= 5 || skillIndex >= 10 && skillIndex <= 12) canvas.openDialog(
							canvas
									.getLine(
											canvas.texts[keyRentNotice],
											(player2.stats[0] - 1)),
									(canvas.animations[eventTable[1][player2.stats[0] + 11 - 1]][0]),
							counters2[0] == 0 ? 0 : dialogSide);
					player2.changeStat(1, -skillCost);

				} else
					canvas.openDialog(
							canvas.getLine(canvas.texts[emptyKeyIndex], 59),
							(canvas.animations[eventTable[1][player2.stats[0] + 11 - 1]][0]),
					counters2[0] == 0 ? 0 : dialogSide);

			} else if (counters2[0] == 0)
				canvas.openDialog(canvas.getLine(canvas.texts[emptyKeyIndex], 20),
						canvas.animations[eventTable[1][player2.stats[0] + 11 - 1]][0],
						0);
		} else if (counters2[0] == 0)
			canvas.openDialog(
					canvas.getLine(canvas.texts[emptyKeyIndex], 21),
							(canvas.animations[eventTable[1][player2.stats[0] + 11 - 1]][0]),
					0);
		if (success)
			background = null;

		return success;
	}

	final void paint(Graphics graphic)
	{
		// now check what to draw
		if (!paintDisabled)
		{
			// In phase 3 the objects pass clears the view to black first, so the tile, HUD and
			// text layers must come after it.
			switch (phase[0])
			{
			case 1:
				drawHeader(graphic);
				drawNames(graphic);
				break;
			case 3:
				paintObjects(graphic);
				paintTiles(graphic);
				drawDice(graphic);
				drawBufferedHud(graphic);
				if (cellTexts != null || choices != null)
					paint2(graphic);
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
		// Rows run from boardSize2[3] up to boardSize2[5]. Columns run from boardSize2[4] - 1 down
		// to boardSize2[2].
		if (bits == null || (!active && busy[1] > 0))
			return;

		mapToScreen((int) (boardSize2[4] - 1), (int) boardSize2[3],
				boardSize2);
		int y0 = boardSize2[0] + (int) (boardSize2[6]);
		int y1 = boardSize2[1] + (int) (boardSize2[7]);
		int xOff = layoutParams[10] >> 1;
		int yOff = layoutParams[11] >> 1;
		boolean sky = false;
		boolean side = false;
		for (int i = (int) boardSize2[3]; i < (int) boardSize2[5]; i++)
		{
			int x = y0;
			int y = y1;
			// if we're iso-d then stagger
			if (layoutParams[0] == 5 && i % 2 == 0)
				x += layoutParams[10] >> 1;
			for (int k = (int) (boardSize2[4] - 1); k >= (int) boardSize2[2]
					&& !sky; k--)
			{
				boolean offBounds = false;
				// bits packs several indexes per cell. Each is read with its own shift from
				// layoutParams and its own mask. Indexes are 1-based, and 0 means nothing to draw.
				int cellIdx = (int) ((bits[i][k] >> layoutParams[3]) & masks[2]);
				// only paint cells inside the visible region
				if (layoutParams[0] < 2
						|| ((x + xOff > bounds[0]
								&& y + yOff > bounds[1] &&
								x - xOff < bounds[2] &&
								y - yOff < bounds[3] + (started ? 0 : boardHeight))))
				{
					// Despite its name, this flag is set when the cell passed the visibility test.
					// Players are only drawn on such cells.
					offBounds = true;
					int terrainIdx = (bits[i][k] >> layoutParams[2]) & masks[1];

					if (terrainIdx > 0)
						canvas.drawSpriteGroup(graphic,
								canvas.animations[eventTable[0][terrainIdx - 1]][0],
								x, y, cellIds[0], -1, bounds);
					if (cellIdx > 0)
						canvas.drawSpriteGroup(graphic,
								canvas.animations[eventTable[1][cellIdx - 1]][0],
								x, y, cellIds[0], -1, bounds);

				}
				// paint the players standing on a visible cell
				for (byte n = (byte) (players.size() - 1); n >= 0; n--)
				{
					Player2 player2 = (Player2) players.elementAt((int) n);
					if (offBounds && player2.position[1] == i
							&& player2.position[0] == k)
						player2.paint(graphic, bounds);
				}
				// A type 4 or 5 cell in the first column sets side. From then on a type 1 cell
				// sets sky, which stops the column loop for this row and every later row.
				if (k == (int) (boardSize2[4] - 1)) {
					if (cellIdx >= 4 && cellIdx <= 5) side = true; }
				if (side == true) if (cellIdx == 1) sky = true;
				// a solid object hides the rest of the row
				if (cellIdx > 0 && cellIdx <= 3)
					break;
				x -= layoutParams[6];
				y += layoutParams[7];
			}

			y0 += layoutParams[9];
			y1 += layoutParams[8];
		}
	}

	private void paintObjects(Graphics graphic)
	{
		if (bits == null || (!active && busy[1] > 0))
			return;
		// Clears the view so cells outside the visible test leave no old pixels.
		graphic.setColor(0);
		graphic.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0],
				bounds[3] - bounds[1]);

		mapToScreen((int) (boardSize2[4] - 1), (int) boardSize2[3],
				boardSize2);
		int y0 = boardSize2[0] + (int) (boardSize2[6]);
		int y1 = boardSize2[1] + (int) (boardSize2[7]);
		int xOff = layoutParams[10] >> 1;
		int yOff = layoutParams[11] >> 1;
		boolean sky = false;
		boolean side = false;
		for (int i = (int) boardSize2[3]; i < (int) boardSize2[5]; i++)
		{
			int x = y0;
			int y = y1;
			// if we're iso-d then stagger
			if (layoutParams[0] == 5 && i % 2 == 0)
				x += layoutParams[10] >> 1;
			for (int k = (int) (boardSize2[4] - 1); k >= (int) boardSize2[2]
					&& !sky; k--)
			{
				// only paint cells inside the visible region
				if (layoutParams[0] < 2
						|| (x + xOff > bounds[0]
								&& y + yOff > bounds[1] &&
								x - xOff < bounds[2] &&
								y - yOff < bounds[3]))
				{
					int imgIdx = (bits[i][k] >> layoutParams[1])
							& masks[0];
					// if the object isn't null
					if ((imgIdx *= 2) > 0
							&& imgIdx <= cellValues.length)
						if (imgIdx / 2 == 17)
						{
							// Object 17 reads a 1-based cell number. When that cell has data[3]
							// set, a bar from the keyDate line data[3] - 1 replaces the tile.
							int keyIdx = (int) ((bits[i][k] >> layoutParams[4]) & masks[3]);
							if (cells[keyIdx - 1].data[3] > 0)
							{
								int days = cells[keyIdx - 1].data[3] - 1;
								drawFadeBar(graphic, x, y,
									Integer.parseInt(canvas.getLine(canvas.texts[keyDate], days)));
							}
							else canvas.drawTile(graphic,
									(cellValues[imgIdx - 2]), x, y,
									bounds, 0);
						}
						else
						{
							canvas.drawTile(graphic,
									(cellValues[imgIdx - 2]), x, y,
									bounds, 0);
						}

				}

				if (k == (int) (boardSize2[4] - 1)) {
					if (((bits[i][k] >> layoutParams[3]) & masks[2]) >= 4 && ((bits[i][k] >> layoutParams[3]) & masks[2]) <= 5) side = true; }
				if (side == true) if (((bits[i][k] >> layoutParams[3]) & masks[2]) == 1) sky = true;
				// a solid object hides the rest of the row
				if (((bits[i][k] >> layoutParams[3]) & masks[2]) > 0 && ((bits[i][k] >> layoutParams[3]) & masks[2]) <= 3)
				{
					break;
				}
				x -= layoutParams[6];
				y += layoutParams[7];
			}

			y0 += layoutParams[9];
			y1 += layoutParams[8];
		}
	}

	final void paintBar(Graphics graphic, int x0, int y0, int length,
			int barHeight, int count, int capacity, int str, int color,
			int bgcolor)
	{
		int activeColor = graphic.getColor();
		graphic.setColor(color);
		int filled = str - capacity;
		// Returning here keeps the divisor below positive.
		if (str <= capacity - count)
			return;
		int boxHeight = barHeight / (str - (capacity - count));
		// The clip is widened to the full screen and left that way for later drawing.
		graphic.setClip(0, 0, ShopCanvas.screenWidth, ShopCanvas.screenHeight);
		graphic.fillRoundRect(x0, y0, length, barHeight, length, length);
		graphic.setColor(bgcolor);

		// now to fill an optional 'box'
		if (filled == str - (capacity - count))
		{
			graphic.fillRoundRect(x0 - 1, y0, length + 2, length
					+ 2, length, length);
		} else
		{
			graphic.fillRoundRect(x0 - 1, y0 + barHeight - boxHeight * filled
					- 2, length + 2, length + 2, length, length);
		}

		graphic.setColor(activeColor);
	}

	private int runMenu()
	{
		canvas.resetInput();
		cursorPositions[0] = 0;
		cursorPositions[1] = 0;
		selectedIndex2 = 0;
		columnTexts = new String[2][];
		columnTexts[0] = canvas.splitLines(canvas.texts[bankTextBase]);
		columnTexts[1] = canvas.splitLines(canvas.texts[cellKeyIndex]);
		// Column 0 takes the widest row label. Each other column takes the widest of its header
		// and its scores, all padded by barSizes[0]. Zero scores show as "-".
		cellTexts = new String[columnTexts[1].length][columnTexts[0].length];
		columnWidths = new byte[columnTexts[0].length + 1];
		columnWidths[0] = 0;
		byte width;
		for (byte i = 1; i < columnWidths.length; i++)
		{
			columnWidths[i] = (byte) (barSizes[0]
					+ canvas.font.charsWidth(columnTexts[0][i - 1]
							.toCharArray(),
							0, columnTexts[0][i - 1].length()));
		}

		for (byte i = 0; i < columnTexts[1].length; i++)
		{
			width = (byte) (barSizes[0]
					+ canvas.font.charsWidth(columnTexts[1][i].toCharArray(),
							0, columnTexts[1][i].length()));
			if (columnWidths[0] < width)
				columnWidths[0] = width;
			for (byte k = 0; k < cellTexts[i].length; k++)
			{
				if (scoreTable[i][k] == 0)
					cellTexts[i][k] = "-";
				else
					cellTexts[i][k] = String.valueOf(scoreTable[i][k]);
				width = (byte) (barSizes[0]
						+ canvas.font.charsWidth(cellTexts[i][k]
								.toCharArray(), 0,
								cellTexts[i][k].length()));
				if (columnWidths[k + 1] < width)
					columnWidths[k + 1] = width;
			}
		}

		byte[] params = layoutMenu();
		boolean running = true;
		int keycode;
		selectedIndex2 = scrollIndexFor(selectedIndex2, params[0],
				params[1], 0);
		setNames("",
				canvas.getLine(canvas.texts[5], hintKey));
		canvas.refresh();
		// Polls until confirm or back is pressed. Each key only works while its label is
		// non-empty. Back returns -1.
		while (running)
		{
			if ((keycode = canvas.pollKey(0)) != 0)
			{
				switch (keycode)
				{
				// direction keys
				case -4:
				case -3:
				case -2:
				case -1:
					selectedIndex2 = scrollIndexFor(selectedIndex2, params[0],
							params[1], keycode);
					canvas.refresh();
					canvas.sleep(50);
					break;
				// confirm keys
				case -6:
				case -5:
					if (labels[alignRightIndex].length() > 0)
					{
						running = false;
						break;
					}
					break;
				// back key
				case -7:
					if (labels[backButtonIndex].length() > 0)
					{
						running = false;
						selectedIndex2 = -1;
					}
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
	 * Takes a random percentage of amounts[attackIndex], cut to 4/5 when start equals current,
	 * e.g. 200 at 80% gives 160, then 128.
	 */
	private int calcDamage(byte attackIndex, int minVal, int maxVal,
			int start, int current)
	{
		int val = nextRandom(maxVal - minVal + 1) + minVal;
		int damage = (int) (amounts[attackIndex] * val) / 100;
		if (start == current)
			damage = (int) (4 * damage / 5);

		return damage;
	}

	private byte[] layoutMenu()
	{
		active = true;
		finished = ready = false;
		byte[] attr =
		{ 0, (byte) columnTexts[1].length };
		// Box width is at least four line heights. Height fits the header row, all data rows and
		// two more lines.
		boxWidth = (short) barSizes[0];
		// set width and height of box
		for (byte i = 0; i < columnWidths.length; i++)
		{
			boxWidth += columnWidths[i];
		}
		if (boxWidth < lineHeight * 4)
		{
			boxWidth = (short) (lineHeight * 4);
		}
		boxHeight = (short) ((columnTexts[1].length + 1) * lineHeight
				+ barSizes[1]);
		if (lineSpacing > lineHeight)
			boxHeight += (lineSpacing - lineHeight);
		boxHeight += (lineHeight * 2);
		// check if its wider than bounds
		short boundWidth = (short) (ShopCanvas.screenWidth - canvas.margins[0]
				* 2), boundHeight = (short) (ShopCanvas.screenHeight - canvas.margins[1] * 2);
		boxX = (short) ((ShopCanvas.screenWidth - boxWidth) / 2);
		if (boxX < canvas.margins[0])
			boxX = (short) canvas.margins[0];
		boxY = (short) (((ShopCanvas.screenHeight - canvas.margins[1] * 2) - boxHeight) / 2);
		if (boxY < canvas.margins[1])
			boxY = (short) canvas.margins[1];
		// Horizontal scrolling (finished) is used only when the box is too wide and there is more
		// than one data column. Vertical scrolling (ready) is used when it is too tall.
		if (boxWidth > boundWidth)
		{
			// always let small boxes have their size tho
			if (columnWidths.length > 2)
				finished = true;
			boxWidth = boundWidth;

		}
		// check if its taller than bounds
		if (boxHeight > boundHeight)
		{
			ready = true;
			boxHeight = boundHeight;
		}
		balances[0] = (short) (boxX + canvas.margins[0]);
		balances[1] = (short) (boxY + boxHeight - canvas.margins[1]);

		// count how many columns fit when scrolling sideways
		int width = columnWidths[0];
		int endScrollIndex = columnWidths.length;
		if (finished)
		{
			while (width <= boundWidth && endScrollIndex > 1)
			{
				width += columnWidths[--endScrollIndex];
			}
			endScrollIndex++;
		}
		else
			endScrollIndex = 1;

		attr[0] = (byte) (endScrollIndex);
		attr[0] = (byte) clamp(attr[0], 1, columnTexts[0].length);
		return attr;
	}

	private int inputNumber(final String message, int min, int max,
			boolean freshInput)
	{

		canvas.resetInput();
		promptBounds[0] = min;
		promptBounds[1] = max;
		int result = 0;
		final String text = new StringBuffer().append(message)
				.append("(").append(min).append("--").append(max).append(")")
				.toString();
		menuItems = canvas.wrapText(text,
				ShopCanvas.screenWidth - canvas.margins[0] * 2);
		int i;
		int width = 0;
		for (i = 0; i < menuItems.length; i++)
		{
			int lineWidth = canvas.font.charsWidth(
					menuItems[i].toCharArray(), 0, menuItems[i].length());
			if (width < lineWidth)
				width = lineWidth;
		}
		// turn max into a string
		String mx = String.valueOf(max);
		i = canvas.font.charsWidth(mx.toCharArray(), 0, mx.length());
		boxWidth = (short) ((width > i ? width : i) + barSizes[0]);
		boxHeight = (short) (lineHeight
				* (1 + menuItems.length) + lineHeight * 2);
		short x = ShopCanvas.screenWidth, y = ShopCanvas.screenHeight;
		boxX = (short) ((x - boxWidth) / 2);
		boxY = (short) ((y - boxHeight) / 2);
		balances[0] = (short) (boxX + canvas.margins[0]);
		balances[1] = (short) (boxY + boxHeight - canvas.margins[1]);
		StringBuffer buffy = new StringBuffer();
		// The buffer is never empty: deleting the last digit leaves "0".
		this.banner2 = min > 0 ? String.valueOf(min) : "0";
		for (i = 0; i < this.banner2.length(); i++)
			buffy.append(this.banner2.charAt(i));
		boolean running = true;
		int keycode;
		// Counts idle polls and is reset by any key. Values below min are only raised to min after
		// 20 idle polls, so partial entries like "1" on the way to "15" are not overwritten while
		// typing.
		int attempts = 20;
		while (running)
		{
			if ((keycode = canvas.pollKey(-1)) != 0)
			{
				attempts = 20;
				switch (keycode)
				{
				// delete the last digit
				case -8:
				case -3:
					if (buffy.length() > 0)
					{
						buffy.deleteCharAt(buffy
								.length() - 1);
						if (buffy.length() <= 0)
							buffy.append("0");
					}
					break;
				case -7:
					if (labels[backButtonIndex].length() > 0)
					{
						running = false;
						// send contents as empty
						result = 0;
					}
					break;
				case -6:
				case -5:
					if (labels[alignRightIndex].length() > 0)
					{
						running = false;
					}
					break;
				default:
					// digit keys '0' to '9'
					if (keycode >= 48 && keycode <= 57)
					{
						if (freshInput)
						{
							// replace the single digit
							buffy.setCharAt(0, String.valueOf(keycode -
									48).charAt(0));
							break;
						}
						buffy.append(String.valueOf(keycode - 48));
					}
					break;
				}
			} else
				attempts--;
			// attempt to parse and show
			if (running)
			{
				result = Integer.parseInt(buffy.toString());
				if (attempts <= 0 && result < min)
					result = min;
				else if (result > max)
					result = max;
				// turn it into a str!
				this.banner2 = String.valueOf(result);
				buffy.delete(0, buffy.length());
				for (i = 0; i < this.banner2.length(); i++)
					buffy.append(
							this.banner2.charAt(i));
				// and draw!
				canvas.refresh();
			}
			// if the user is no longer running, finish thing
			else
			{
				// Leaving with a value below min returns 0. Otherwise the result is clamped into
				// min to max.
				if (result < min)
					this.banner2 = String.valueOf((result = 0));
				else
					this.banner2 = String.valueOf((result = clamp(result, min, max)));
			}
		}
		resetGame();
		return result;
	}

}
