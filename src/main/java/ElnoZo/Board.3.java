package ElnoZo;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Board {
	public byte[] turnInfo;
	public byte textGroupB;
	private byte labelBack;
	private byte labelBuyStock;
	private byte labelCancel;
	private byte labelChoose;
	private byte labelExit;
	private byte labelOk;
	private byte labelBuyItem;
	private byte labelSellItem;
	private byte labelBrowse;
	private byte labelSellStock;
	private byte labelAcquire;
	private byte labelSelectStock;
	private byte labelTake;
	public byte textGroupD;
	public byte textGroupE;
	public byte textGroupH;
	public byte textGroupI;
	public byte textGroupJ;
	public byte textShopMenu;
	public byte textMessages;
	public byte textGroupM;
	public byte textGroupN;
	public byte textDestinations;
	public byte textGroupP;
	public byte textHelpPages;
	public byte textGroupS;
	public byte textOwnerNames;
	public byte textOwnerLines;
	public byte textGoods;
	public byte textPrices;
	public byte textRegions;
	private static byte leftLabelSlot;
	private static byte rightLabelSlot;
	private boolean resetTradeMenu;
	private boolean quitConfirmed;
	private boolean tradeOpen;
	private byte[][] stockTrends;
	public short[] date;
	protected ShopCanvas canvas;
	private Image cachedImage;
	private short[] basePrices;
	private short[] valueTable;
	public Cell[] cells;
	public int cursor;
	private byte[] listIds;
	protected byte[] shifts;
	public byte[] phase;
	private short viewHeight;
	protected int[][] tiles;
	protected int[] masks;
	protected byte[][] imageIndex;
	private int page;
	protected short[] mapConfig;
	protected Vector players;
	private byte pageCount;
	private int[] listPrices;
	public Vector listValues;
	private short teleportCost;
	public int[][] stocks;
	public short[] itemPrices;
	public short[] regionPrices;
	private int selection;
	private String[] softKeyLabels;
	private String[] pageLines;
	private byte[][] prizeTable;
	public byte autoDelay;

	/**
	 * Runs one step of a shop visit per call; phase[1] is the step, and -1 or an early endTurn
	 * leaves the shop.
	 */
	private void runBuyStep(byte playerIndex)
	{
		Player player;
		// A player whose state[3] is above 1 cannot shop; the turn ends at once.
		if ((player = (Player)players.elementAt(playerIndex)).state[3] > 1)
		{
			endTurn(false);
			return;
		}

		byte[] target = findAdjacentTarget(player);
		switch (phase[1])
		{
		case 0:
			// Only targets 1 to 6 are shops; anything else ends the turn without a menu.
			if (target[0] < 1 || target[0] > 6)
			{
				endTurn(false);
				return;
			}
			else
			{
				cursor = 0;
				selection = 0;
				phase[1]++;
				return;
			}
		case 1:
		{
			String goods = canvas.getText(canvas.texts[textGoods], cells[target[3]].data[2]);
			String lot = canvas.getText(canvas.texts[textRegions], cells[target[3]].data[0]) + cells[target[3]].data[1] + canvas.getText(canvas.texts[textMessages], 8);
			String msg = canvas.getText(canvas.texts[textMessages], 35) + "\n" + lot + goods;
			String[] options = canvas.getTextList(canvas.texts[textShopMenu]);
			setNames(canvas.getText(canvas.texts[5], labelOk), canvas.getText(canvas.texts[5], labelExit));
			selection = chooseFromList(msg, options, selection);
			if (selection < 0)  // cancel
			{
				endTurn(false);
				return;
			}
			else
			{
				phase[1]++;
				return;
			}
		}
		case 2:
		{
			int picked = -1;
			switch (selection)
			{
			case 0:  // buy
				setNames(canvas.getText(canvas.texts[5], labelBuyItem), canvas.getText(canvas.texts[5], labelBack));
				picked = pickShopItem(target[0], player, cells[target[3]].data[3], cursor);
				break;
			case 1:  // sell
				setNames(canvas.getText(canvas.texts[5], labelSellItem), canvas.getText(canvas.texts[5], labelBack));
				picked = pickListItems(target[0], player, 0);
				break;
			}
			if (picked >= 0)  // not cancel
			{
				setItemCount(picked);
				phase[1]++;
			}
			else
			{
				// Cancelling the item list sets -1 instead of going back to the buy/sell menu.
				phase[1] = -1;
			}
			return;
		}
		case 3:
		{
			int max = 0;  // largest amount allowed
			switch (selection)
			{
			case 0:
				if (!player.canHold(listIds[cursor]))
				{
					phase[1] = 2;
					return;
				}
				// The buy limit is the smaller of what the funds cover and the room left under the
				// cap of 20 per item. For example, funds 130 at price 20 allow 6, but holding 17
				// leaves room for 3, so max is 3.
				int affordable = player.funds[0] / listPrices[cursor];
				byte held = player.findItem(listIds[cursor]);
				byte room = 20;  // at most 20 of one item
				if (held >= 0)
				{
					room = (byte)(20 - ((Item)player.items.elementAt(held)).data[2]);
				}
				// clamp keeps max between 0 and room; zero or less means nothing can be bought and
				// shows the not-enough-money message.
				if ((max = clamp(affordable, 0, room)) <= 0)
				{
					canvas.showMessage(canvas.getText(canvas.texts[textMessages], 36), null, 0);
					phase[1] = 2;
					return;
				}
				break;
			case 1:
				max = ((Item)player.items.elementAt(cursor)).data[2];
				break;
			}

			String text2 = canvas.getText(canvas.texts[textMessages], 16);

			setNames(canvas.getText(canvas.texts[5], labelOk), canvas.getText(canvas.texts[5], labelCancel));
			int amount = inputNumber(text2, 0, max, false);
			if (amount > 0)
			{
				// Dropped whenever holdings change.
				cachedImage = null;
				switch (selection)
				{
				case 0:
					player.buyItem(listIds[cursor], listPrices[cursor], amount);
					break;
				case 1:
					int id = Integer.parseInt(listValues.elementAt(cursor).toString());
					player.sellItem(listIds[cursor], id, amount);
					break;
				}
			}
			// After a purchase, a sale or a cancel, the flow returns to the item list, not to the
			// buy/sell menu.
			phase[1] = 2;
			break;
		}
		}
	}

	/**
	 * Resolves the cell the player stands next to and returns true only when something was bought,
	 * taken or paid.
	 */
	public final boolean applyAction(byte playerIndex)
	{
		boolean accepted = false;
		Player player = (Player)players.elementAt(playerIndex);
		byte[] target = findAdjacentTarget(player);
		if (player.state[3] > 1)
		{
			endTurn(false);
			return false;
		}
		// Targets 0 to 6 are lots; data[3] holds the owner id, 0 for unowned.
		if (target[0] >= 0 && target[0] <= 6)
		{
			String ownerName = canvas.getText(canvas.texts[textOwnerNames], cells[target[3]].data[3]);
			String msg = canvas.getText(canvas.texts[textRegions], cells[target[3]].data[0]) + cells[target[3]].data[1] + canvas.getText(canvas.texts[textMessages], 8);
			String goods = canvas.getText(canvas.texts[textGoods], cells[target[3]].data[2]);

			switch (cells[target[3]].data[3])  // owner
			{
			case 0:  // unowned lot
			{
				// A lot costs its region's base price plus its own priceOffset.
				int total = regionPrices[cells[target[3]].data[0]] + cells[target[3]].priceOffset;
				String[] params = new String[]{ String.valueOf(total), msg, goods };
				// Computer players (index above 0) always buy; only player 0 is asked to confirm.
				if (playerIndex > 0 || (playerIndex == 0 && canvas.confirm(canvas.format(canvas.getText(canvas.texts[textMessages], 38), params))))
				{
					accepted = true;
					player.buyLot(target[3], total);
				}
				break;
			}
			default:
				if (cells[target[3]].data[3] == player.state[0])  // own lot
				{
					// The goods type indexes prizeTable; types beyond the table have no prize, so
					// nothing is offered.
					if (cells[target[3]].data[2] >= prizeTable.length)
					{
						break;
					}

					String randomMsg = canvas.getText(canvas.texts[textMessages], 39);

					byte[] randomLst = getRow((int)cells[target[3]].data[2]);
					String[] randomLstFormat = new String[randomLst.length];
					for (byte i = 0; i < randomLstFormat.length; i++)
					{
						randomLstFormat[i] = (canvas.getText(canvas.texts[textGoods], randomLst[i])
								+ canvas.getText(canvas.texts[textMessages], 40) + itemPrices[randomLst[i] - 1]);
					}

					setNames(canvas.getText(canvas.texts[5], labelTake), canvas.getText(canvas.texts[5], labelCancel));

					// The computer picks a random row entry; the human may cancel with a negative
					// result.
					int bonusId = playerIndex == 0 ? chooseFromList(randomMsg, randomLstFormat, 0) : nextRandom(randomLst.length);
					if (bonusId < 0)  // give up
					{
						break;
					}
					else
					{
						accepted = true;
					}
					player.setLotItem(target[3], prizeTable[cells[target[3]].data[2]][bonusId], itemPrices[prizeTable[cells[target[3]].data[2]][bonusId] - 1]);
				}
				else
				{
					for (byte i = 0; i < players.size(); i++)
					{
						Player otherPlayer;
						// No rent is due when the lot's owner is another player whose state[3] is
						// above 1; the turn ends at once.
						if (i != playerIndex && (otherPlayer = (Player)players.elementAt(i)).state[0] == cells[target[3]].data[3] && otherPlayer.state[3] > 1)
						{
							canvas.showMessage(canvas.getText(canvas.texts[textMessages], 41), null, playerIndex == 0 ? 0 : autoDelay);
							endTurn(false);  // owner is held
							return false;
						}
					}
					accepted = true;  // pay the owner
					int index = findRowOf(target[3]);
					String[] params = new String[] { ownerName, String.valueOf(index) };
					canvas.showMessage(canvas.format(canvas.getText(canvas.texts[textMessages], 42), params), null, playerIndex == 0 ? 0 : autoDelay);
					// Owner portraits start at offset 11 in imageIndex[1], so owner id 1 maps to
					// entry 11.
					canvas.showMessage(canvas.getText(canvas.texts[textOwnerLines], player.state[0] - 1), canvas.animations[imageIndex[1][player.state[0] + 11 - 1]][0], playerIndex == 0 ? 0 : autoDelay);
					player.payRent(cells[target[3]].data[3], 1, index);
				}
				break;
			}
			endTurn(false);
		}
		else if (target[0] == 24)
		{
			setNames(canvas.getText(canvas.texts[5], labelAcquire), canvas.getText(canvas.texts[5], labelExit));

			int picked;
			if ((picked = pickSecretItem(turnInfo[0], target, 0, canvas.animations[imageIndex[0][target[0] - 1]][0])) >= 0)
			{
				accepted = true;
				int cost = Integer.parseInt(canvas.getText(canvas.texts[textPrices], listIds[picked]));
				if (player.funds[0] < cost)
				{
					canvas.showMessage(canvas.getText(canvas.texts[textMessages], 43), canvas.animations[imageIndex[0][target[0] - 1]][0], 0);
				}
				else
				{
					player.funds[0] -= cost;
					player.flags[listIds[picked]] = true;
				}
			}
			endTurn(false);
		}
		else if (target[0] == 7)
		{
			processTurn(target[0]);
		}
		else if (target[0] == 8)
		{
			// Target 8 lets player 0 act through the UI, while computer players call
			// equalizeAssets.
			if (playerIndex == 0)
			{
				handleStep(playerIndex, cursor);
			}
			else
			{
				equalizeAssets(playerIndex);
			}
		}
		else if (target[0] >= 19 && target[0] <= 23)
		{
			learnSkill(player, target[0], cursor);
		}
		else if (target[0] >= 9 && target[0] <= 18)
		{
			applyCard(player, target[0]);
		}
		else
		{
			endTurn(false);
		}
		return accepted;
	}

	/**
	 * Dispatches menu commands by number.
	 */
	final void runCommand(int param)
	{
		switch (param)
		{
		case 0:
			// Opening a trade records the current player in turnInfo[1].
			turnInfo[1] = turnInfo[0];
			tradeOpen = true;
			break;
		case 1:
			if (!hasRoom(0))
			{
				canvas.showMessage(canvas.getText(4, 5), null, 0);
			}
			break;
		case 2:
			phase[0] = 2;
			phase[1] = -1;
			break;
		case 3:
			runMenu();
			break;
		case 4:
			canvas.returnToPrevious();
			break;
		case 5:
			advanceTurn();
			break;
		case 6:
			if (confirmExit(true))
			{
				quitConfirmed = true;
			}
			break;
		}
	}

	/**
	 * Charges teleportCost to move between destination cells 19 to 23.
	 */
	public final void learnSkill(Player player, byte terrain, int ndx)  // cells 19 - 23
	{
		byte[] target = findAdjacentTarget(player);
		if (target[0] >= 19 && target[0] <= 23)
		{
			// Indexed by turnInfo[2], this gives the last destination that may be chosen; 0 means
			// no travel. For example, turnInfo[2] = 1 allows destinations 0 to 2.
			byte[] sStoneTransCosts = new byte[] { 0, 2, 4 };  // last selectable option per turnInfo[2]
			int selIndex;

			if (sStoneTransCosts[turnInfo[2]] <= 0)
			{
				canvas.showMessage(canvas.getText(canvas.texts[textMessages], 44), canvas.animations[imageIndex[0][terrain - 1]][0], 0);
				endTurn(false);
				return;
			}
			String menuName = (canvas.getText(canvas.texts[textDestinations], terrain - 19)
					+ canvas.getText(canvas.texts[textDestinations + 1], 0)
					+ canvas.getText(canvas.texts[textDestinations + 1], 1));
			String[] message = new String[] {String.valueOf(teleportCost) };
			String text = (menuName + "\n"
					+ canvas.getText(canvas.texts[textMessages], 45) + "\n"
					+ canvas.format(canvas.getText(canvas.texts[textMessages], 46), message));
			String[] menu = canvas.getTextList(canvas.texts[textDestinations]);
			String[] alternative = new String[sStoneTransCosts[turnInfo[2]] + 1];
			for (byte i = 0; i <= sStoneTransCosts[turnInfo[2]]; i++)
			{
				alternative[i] = menu[i];
			}

			setNames(canvas.getText(canvas.texts[5], labelOk), canvas.getText(canvas.texts[5], labelExit));
			// Subtracting one lets the computer's pick be -1, which is handled as a cancel.
			selIndex = turnInfo[0] == 0 ? chooseFromList(text, alternative, ndx) : nextRandom(sStoneTransCosts[turnInfo[2]] + 2) - 1;
			if (selIndex >= 0)  // not cancel
			{
				cachedImage = null;
				if (player.funds[0] >= teleportCost)  // can pay
				{
					if (terrain - 19 == selIndex)  // already here
					{
						String[] param = new String[] { menuName };
						text = canvas.format(canvas.getText(canvas.texts[textMessages], 47), param);
						canvas.showMessage(text, canvas.animations[imageIndex[0][terrain - 1]][0], turnInfo[0] == 0 ? 0 : autoDelay);
					}
					else
					{
						String[] msg = new String[] { canvas.getText(canvas.texts[textDestinations], selIndex),
								canvas.getText(canvas.texts[textDestinations + 1], 1)
						};
						canvas.showMessage(canvas.format(canvas.getText(canvas.texts[textMessages], 48), msg), canvas.animations[imageIndex[0][terrain - 1]][0], turnInfo[0] == 0 ? 0 : autoDelay);
						// Finds the tile of the chosen destination, then moves the player, the
						// screen location and the cursor there.
						byte[] opt = findTile(new byte[] { 2, (byte)(19 + selIndex) }, null);
						player.position[0] = opt[0];
						player.position[1] = opt[1];
						mapToScreen(player.position[0], player.position[1], player.location);
						setCursor(player.position[0], player.position[1], true, false);
					}
					// The fee is charged even when the chosen destination is the current one.
					player.pay(null, 0, teleportCost);
				}
				else
				{
					canvas.showMessage(canvas.getText(canvas.texts[textMessages], 36), null, turnInfo[0] == 0 ? 0 : autoDelay);  // not enough money
				}
			}
		}
		endTurn(false);
	}

	/**
	 * Runs only when nextRandom(5) returns 0; then one region owned by a single player is picked
	 * at random.
	 */
	private boolean awardBonus()  // bonus for a region owned wholly by one player
	{
		if ((nextRandom(5)) > 0)
		{
			return false;
		}

		Vector accounts = new Vector();
		for (byte i = 0; i < regionPrices.length; i++)  // for all regions
		{
			byte owner;
			if ((owner = groupSize((int)i)) > 0)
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
				Player player;
				if ((player = (Player)players.elementAt(i)).state[0] == monopoly[1])  // find the owner
				{
					int value;
					// Pays ten times the region's total rent, and at least 1 when that is zero or
					// less.
					if ((value = 10 * totalRentForType(monopoly[0])) <= 0)
					{
						value = 1;
					}
					String[] param ={ canvas.getText(canvas.texts[textRegions], monopoly[0]), canvas.getText(canvas.texts[textOwnerNames], player.state[0]), String.valueOf(value) };
					canvas.showMessage(canvas.format(canvas.getText(canvas.texts[textMessages], 22), param), canvas.animations[imageIndex[1][player.state[0] + 11 - 1]][0], 0);
					player.funds[1] += value;

					// Every lot in the paid region loses its item.
					for (byte b = 0; b < cells.length; b++)
					{
						if (cells[b].data[0] == monopoly[0])
						{
							player.setLotItem(b, 0, 0);
							player.clearLot(b, null);
						}
					}
					// Only the first player matching the owner id is paid.
					return true;
				}
			}
		}
		return false;
	}

	// frees the player's lots and returns the player's shares to the market
	private void removeEffects(byte playerIndex)
	{
		Player player = (Player)players.elementAt(playerIndex);
		for (byte b2 = 0; b2 < mapConfig[11]; b2++)
		{
			for (byte b1 = (byte)(mapConfig[10] - 1); b1 >= 0; b1--)
			{
				int region;
				// Scans the mapConfig[11] by mapConfig[10] tile grid; the cell number sits in each
				// tile's bits, 1-based, with 0 meaning no cell.
				if ((region = (tiles[b2][b1] >> shifts[4]) & masks[3]) > 0  // cell number of the tile
						&& cells[region - 1].data[3] > 0 && cells[region - 1].data[3] == player.state[0])
				{
					cells[region - 1].data[3] = 0;
				}
			}
		}
		for (byte b = 0; b < player.shares.length; b++)
		{
			if (player.shares[b][1] > 0)
			{
				// Shares the player held go back into the market's available count stocks[b][2].
				stocks[b][2] += player.shares[b][1];
			}
		}
	}

	private void runTradeStep(byte playerIndex)
	{
		if (!tradeOpen)
		{
			return;
		}
		Player player;
		// Other players' trade menus follow player 0's flags[7]; on player 0's own turn the full
		// menu is always shown.
		boolean isPlayerTurn = (player = (Player)players.elementAt(0)).flags[7];

		if (playerIndex == 0)
		{
			isPlayerTurn = true;
		}

		Player otherPlayer = (Player) players.elementAt(playerIndex);
		switch (phase[1])
		{
		case 0:
			if (resetTradeMenu)
			{
				cursor = 0;
				selection = 0;
			}
			phase[1]++;
			return;
		case 1:
			resetTradeMenu = false;
			selection = showTradeMenu(playerIndex, selection, isPlayerTurn);
			if (selection >= 0)
			{
				// Options 3 and above need a second step only for player 0; any other choice ends
				// this step with -1.
				if (playerIndex == 0 && selection >= 3)
				{
					phase[1]++;
				}
				else
				{
					phase[1] = -1;
				}
			}
			else // cancelled
			{
				tradeOpen = false;
				phase[1] = -1;
			}
			return;
		case 2:
			if (selection == 3)
			{
				// Option 3 closes trading and ends the turn.
				tradeOpen = false;
				endTurn(false);
			}
			else if (selection == 4)
			{
				setNames("", canvas.getText(canvas.texts[5], labelBack));
				pickListItems(0, otherPlayer, 0);
				phase[1] = -1;
				return;
			}
			else if (selection == 5)
			{
				setNames(canvas.getText(canvas.texts[5], labelChoose), canvas.getText(canvas.texts[5], labelBack));
				int picked = showCountPicker(otherPlayer, cursor);
				if (picked >= 0)
				{
					setItemCount(picked);
					phase[1]++;
				}
				else
				{
					phase[1] = -1;
				}
			}
			else if (selection == 6)
			{
				if (otherPlayer.state[5] <= 0)
				{
					canvas.showMessage(canvas.getText(canvas.texts[textMessages], 4), canvas.animations[imageIndex[1][otherPlayer.state[0] - 1 + 11]][0], 0);
				}
				else
				{
					String[] param = new String[] {String.valueOf(otherPlayer.state[5]) };
					canvas.showMessage(canvas.format(canvas.getText(canvas.texts[textMessages], 5), param), canvas.animations[imageIndex[1][otherPlayer.state[0] - 1 + 11]][0], 0);
				}
				phase[1] = -1;
				return;
			}
			return;
		case 3:
			if (selection == 5)
			{
				setNames("", canvas.getText(canvas.texts[5], labelBack));
				pickGroupItems(otherPlayer, cursor);
				phase[1] = -1;
				return;
			}
			return;
		default:
			return;
		}
	}

	// browses the help pages; returns the page, or -1 when closed with the right soft key
	private int selectEntry()
	{
		page = 0;

		pageLines = canvas.wrapText(canvas.getText(canvas.texts[textHelpPages], page), ShopCanvas.screenWidth - canvas.insets[0] * 4);

		boolean waiting = true;

		setNames(canvas.getText(canvas.texts[5], labelBrowse), canvas.getText(canvas.texts[5], labelBack));
		canvas.refresh();

		while (waiting)
		{
			int key;

			if ((key = canvas.pollKey(0)) != 0)
			{
				switch (key)
				{
				case -7:
					// Soft keys act only while their label is not empty.
					if (softKeyLabels[rightLabelSlot].length() > 0)
					{
						waiting = false;
						page = -1;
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
					selection++;
					// Scrolling wraps. For example, with 30 lines and room for 10, the top line
					// runs 0 to 20, and one more step down goes back to 0.
					if (selection +  viewHeight / canvas.lineHeight > pageLines.length)
					{
						selection = 0;
					}
					break;
				case -1:
					selection--;
					if (selection < 0)
					{
						selection = pageLines.length - viewHeight / canvas.lineHeight;
					}
					break;
				case -4:  // right
					// Changing page wraps round pageCount and resets the scroll.
					page++;
					if (page >= pageCount)
					{
						page = 0;
					}
					selection = 0;

					pageLines = canvas.wrapText(canvas.getText(canvas.texts[textHelpPages], page), ShopCanvas.screenWidth - canvas.insets[0] * 4);
					break;
				case -3:
					page--;
					if (page < 0)
					{
						page = (byte)(pageCount - 1);
					}
					selection = 0;

					pageLines = canvas.wrapText(canvas.getText(canvas.texts[textHelpPages], page), ShopCanvas.screenWidth - canvas.insets[0] * 4);
					break;
				}
			}
			canvas.refresh();
		}
		pageLines = null;
		setNames("", "");
		canvas.refresh();
		return page;
	}

	/**
	 * Runs one step of stock trading per call; phase[1] is the step.
	 */
	private void runUpgradeStep(byte playerIndex)
	{
		// While turnInfo[3] is above 0, trading is closed and the count is shown.
		if (turnInfo[3] > 0)
		{
			String[] params = { String.valueOf(turnInfo[3]) };
			canvas.showMessage(canvas.format(canvas.getText(canvas.texts[textMessages], 27), params), null, 0);
			endTurn(true);
			return;
		}

		byte weekday;

		if ((weekday = computeWeekday(date[0], date[1], date[2])) == 0
				|| weekday == 6)  // no trading on day 0 or 6
		{
			canvas.showMessage(canvas.getText(canvas.texts[textMessages], 28), null, 0);
			endTurn(true);
			return;
		}
		switch (phase[1])  // step index
		{
		case 0:
			cursor = 0;
			selection = 0;
			phase[1]++;
			return ;
		case 1:
		{
			setNames(canvas.getText(canvas.texts[5], labelSelectStock), canvas.getText(canvas.texts[5], labelExit));
			int picked;
			if ((picked = pickStock(playerIndex, cursor)) >= 0)
			{
				setItemCount(picked);
				phase[1]++;
			}
			else
			{
				endTurn(true);
			}
			return;
		}
		case 2:
		{
			String options = canvas.getText(canvas.texts[textMessages], 10);
			String[] choices = new String[] { canvas.getText(canvas.texts[5], labelBuyStock), canvas.getText(canvas.texts[5], labelSellStock) };

			setNames(canvas.getText(canvas.texts[5], labelOk), canvas.getText(canvas.texts[5], labelBack));
			selection = chooseFromList(options, choices, 0);  // buy or sell

			if (selection == 0 && stocks[cursor][2] <= 0)  // nothing left to buy
			{
				canvas.showMessage(canvas.getText(canvas.texts[textMessages], 60), null, 0);
				phase[1]--;
				return;
			}
			else if (selection >= 0)  // not cancelled
			{
				// A trend of -2 blocks selling and 2 blocks buying; both send the player back to
				// stock choice.
				switch (stockTrends[cursor][1])  // -2 blocks selling, 2 blocks buying
				{
				case -2:
					if (selection == 1)
					{
						canvas.showMessage(canvas.getText(canvas.texts[textMessages], 30), null, 0);
						phase[1]--;
						return;
					}
					break;
				case 2:
					if (selection == 0)
					{
						canvas.showMessage(canvas.getText(canvas.texts[textMessages], 29), null, 0);
						phase[1]--;
						return;
					}
					break;
				}
				phase[1]++;
			}
			else  // cancelled
			{
				phase[1]--;
			}
			return;
		}
		case 3:
		{
			Player player = (Player)players.elementAt(playerIndex);
			int qunits = 0;  // max quantity
			switch (selection)
			{
			case 0:  // buy
				// A stock with no price yet starts at its base price.
				if (stocks[cursor][1] <= 0)  // base price if not set
				{
					stocks[cursor][1] = basePrices[cursor];
				}
				int affordable;
				if ((affordable = (player.funds[1]) / stocks[cursor][1]) <= 0)
				{
					canvas.showMessage(canvas.getText(canvas.texts[textMessages], 31), null, 0);
					phase[1] = 1;
					return;
				}
				// The buy limit is the smaller of what funds[1] covers and the shares still
				// available.
				qunits = Math.min(affordable, stocks[cursor][2]);
				break;
			case 1:  // sell
				if ((qunits = player.shares[cursor][1]) <= 0)
				{
					canvas.showMessage(canvas.getText(canvas.texts[textMessages], 32), null, 0);
					phase[1] = 1;
					return;
				}
				break;
			}
			String text2;
			text2 = canvas.getText(canvas.texts[textMessages], 16);
			switch (selection)
			{
			case 0:
				setNames(canvas.getText(canvas.texts[5], labelBuyStock), canvas.getText(canvas.texts[5], labelCancel));
				break;
			case 1:  // sell
				setNames(canvas.getText(canvas.texts[5], labelSellStock), canvas.getText(canvas.texts[5], labelCancel));
				break;
			}
			int amount = inputNumber(text2, 0, qunits, false);
			if (amount > 0)
			{
				switch (selection)
				{
				case 0:
					player.buyShares(cursor, stocks[cursor][1], amount);
					break;
				case 1:
					// The gain is taken before sellShares runs, from the current price and
					// shares[cursor][0]. For example, selling 10 at 15 with a recorded 12 adds 30
					// to funds[5].
					int b2 = (stocks[cursor][1] - player.shares[cursor][0]) * amount;  // gain over the buying price
					player.funds[5] += b2;
					player.sellShares(cursor, stocks[cursor][1], amount);
					break;
				}
				cachedImage = null;
			}
			phase[1] = 1;
			break;
		}
		}
	}
}
