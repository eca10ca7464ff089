package ElnoZo;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Board
{
	public byte[] counters2;
	public byte bankIndex;
	public byte columnKeyIndex;
	public byte choiceTextBase;
	public byte cellKeyIndex;
	public byte emptyKeyIndex;
	public byte keyWarning;
	public byte keyRecord;
	public byte keyDate;
	public byte cursorX;
	public byte cursorY;
	public byte cursorY2;
	public byte bankTextBase;
	public byte colorTextIndex;
	public byte infoTextIndex;
	public byte titleIndex;
	private static byte alignRightIndex;
	private static byte backButtonIndex;
	private byte[] barSizes;
	public boolean started;
	public boolean infoVisible;
	private boolean normalMode;
	private boolean animationState;
	private boolean paintDisabled;
	private boolean finished;
	private boolean pendingRefresh;
	private boolean done;
	private boolean[] enabledFlags;
	public boolean active;
	private boolean confirming;
	private boolean active2;
	public byte saveVersion = 0;
	public boolean[] flags;
	private byte boardHeight;
	private int bestScore;
	public byte selectedIndex;
	private byte[][] itemRules;
	private byte[] ranks;
	public short[] counters;
	protected ShopCanvas canvas;
	private byte cellSize;
	public byte[] phase;
	protected byte[] boardSize;
	private Image background;
	private byte lineSpacing;
	private int[] iconOffsets;
	private int[] baseValues2;
	private short[] baseWidth;
	private short[] baseOffsetY;
	private short[] baseLevels;
	public Cell[] cells;
	public int activeCardIndex;
	private byte labelBase;
	protected byte[] layoutParams;
	public byte[] busy;
	private byte lineHeight;
	private short boxHeight;
	protected int[] cellIds;
	protected int[][] bits;
	protected int[] masks;
	protected byte[][] gridState;
	private int[] cursorPositions;
	public int[] recordIds;
	private int detailIndex;
	private short[] bounds;
	protected short[] boardSize2;
	private int nextState;
	protected Vector players;
	public byte[] cooldowns;
	private byte[] cardState;
	public int[] amounts;
	public int[][] pairValues;
	private short bankLimit;
	public int[][] cellGrid;
	public short[] bonusA;
	public short[] baseValues;
	private int activeIndex;
	private byte opponentMode;
	private Player[] audio;
	private String[] labels;
	private String message;
	private String banner2;
	private String recordStoreName = "shr";
	private String[] choices;
	private String[] menuItems;

	private void drawDetailPanel(Graphics graphics)
	{
		if(this.detailIndex >= 0 && this.choices != null)
		{
			graphics.setColor(11394014);
			graphics.setClip(0, 0, ShopCanvas.GEVX_RIGHT, ShopCanvas.GEVY_BOTTOM);
			graphics.fillRect(0, 0, ShopCanvas.GEVX_RIGHT, ShopCanvas.GEVY_BOTTOM);
			graphics.setColor(12642024);
			
			// vertical stripes placed symmetrically around the screen center
			byte stripeWidth = (byte)(ShopCanvas.GEVX_RIGHT / 9);
			// Example: width 180 gives stripes 20 wide and 4 iterations. Iteration 0 fills 60..80
			// and 100..120, and iteration 1 fills 20..40 and 140..160, mirrored about 90.
			for(int index = 0; index < ShopCanvas.GEVX_RIGHT / (2 * stripeWidth); index++)
			{
				int x = (ShopCanvas.GEVX_RIGHT - stripeWidth * (4 * index + 3)) / 2;
				graphics.fillRect(x, 0, stripeWidth, ShopCanvas.GEVY_BOTTOM);
				graphics.fillRect(x + (4 * index + 2) * stripeWidth, 0, stripeWidth, ShopCanvas.GEVY_BOTTOM);
			}
			
			// The title uses line detailIndex + 1 while the color comes from line detailIndex.
			String title = this.canvas.getLine(this.canvas.texts[this.titleIndex], this.detailIndex + 1);
			int titleWidth = this.canvas.font.charsWidth(title.toCharArray(), 0, title.length());
			int left = ShopCanvas.GEVX_RIGHT / 2 - titleWidth;
			byte top = this.canvas.margins[1];
			int color = Integer.parseInt(this.canvas.getLine(this.canvas.texts[this.colorTextIndex], this.detailIndex));
			this.canvas.drawBox(graphics, left, top, titleWidth * 2, this.lineHeight, color);
			
			int y = top + this.barSizes[1] / 2;
			ShopCanvas.drawText(title, ShopCanvas.GEVX_RIGHT / 2, y, graphics, 0, 11395055, 16, 1);
			
			// arrows on both sides of the title, shifted every other frame
			this.canvas.drawImage(graphics, this.canvas.arrowImage, left + 6 + (this.animationState ? 0 : 2), y + this.canvas.font.getHeight() / 2, 2, 0);
			this.canvas.drawImage(graphics, this.canvas.arrowImage, left + titleWidth * 2 - 6 - (this.animationState ? 0 : 2), y + this.canvas.font.getHeight() / 2, 2, 1);
			
			int imageY = y + (this.lineHeight + this.cellSize);
			this.canvas.drawAnimation(graphics, this.canvas.animations[this.gridState[1][this.detailIndex + 11]][0], ShopCanvas.GEVX_RIGHT / 2, imageY - this.lineHeight / 4, this.cellIds[0], -1, this.bounds);
			
			int textY = imageY + this.cellSize * 3 / 4;
			this.boxHeight = (short)(ShopCanvas.GEVY_BOTTOM - textY - this.lineHeight * 2);
			this.canvas.drawTextBox(graphics, this.canvas.margins[0], textY, ShopCanvas.GEVX_RIGHT - this.canvas.margins[0] * 2, this.boxHeight, this.choices, this.activeIndex, null);
			// Toggling here makes the arrows move by 2 pixels on alternate frames.
			this.animationState = !this.animationState;
		}
	}

	public final void playPlayer(int index)
	{
		if(this.saveVersion < 2)
		{
			if(index >= 0 && index < this.audio.length)
			{
				// saveVersion acts as the sound mode. In mode 0 only player 0 may play, in mode 1
				// only the others, and 2 or more stops everything.
				if((this.saveVersion == 0 && index != 0)
					|| (this.saveVersion == 1 && index == 0))return;
				
				// Only a player that is unrealized or realized is started, so one that is
				// prefetched or already playing is not restarted. stopAll first keeps a single
				// player sounding.
				if(this.audio[index].getState() == Player.REALIZED || this.audio[index].getState() == Player.UNREALIZED)
				try
				{
					this.stopAll();
					this.audio[index].start();
				}
				catch(MediaException exception)
				{
				}
			}
		}else stopAll();
	}

	final short[] projectPoint(int x, int y, short[] result, boolean flag) {
		if(result == null)result = this.boardSize2;
		// This maps screen to grid using layoutParams[6..9] as axis weights. With flag set, a
		// negative result marks the point as off the grid with -1. Without flag, the result is
		// scaled by boardSize. When result is null, boardSize2[0] and [1] are overwritten.
		int value = x * this.layoutParams[7] + y * this.layoutParams[6] - this.boardSize2[10] * this.layoutParams[7] * this.layoutParams[6];
		if(!flag)value *= this.boardSize[1];
		if(value < 0 && flag) result[1] = -1;
		else result[1] = (short)(value / (this.layoutParams[7] * this.layoutParams[9] + this.layoutParams[6] * this.layoutParams[8]));
		// Layout 5 shifts x by half a tile width before the second axis is computed.
		if(this.layoutParams[0] == 5)x -= this.layoutParams[10] >> 1;
		value = x * this.layoutParams[8] - y * this.layoutParams[9] + this.layoutParams[9] * this.layoutParams[7] * this.boardSize2[10];
		if(!flag)value *= this.boardSize[0];
		if(value < 0 && flag) result[0] = -1;
		else result[0] = (short)(value / (this.layoutParams[6] * this.layoutParams[8] + this.layoutParams[9] * this.layoutParams[7]));
		return result;
	}
	
	final boolean confirmExit(boolean confirm)
	{
		if(confirm)
		{
			if(this.canvas.confirm(this.canvas.getText(7, 0)))
			{
				// A failed save shows a dialog and returns false, leaving the state intact.
				// Declining the save, or passing confirm false, still clears the state.
				if(!this.saveState(0))
				{
					this.canvas.openDialog(this.canvas.getText(4, 5), null, 0);
					return false;
				}
			}
		}
		this.canvas.clearState(this);
		return true;
	}

	private void reset2() {
		this.finished = false;
		this.background = null;
		this.iconOffsets = null;
		this.lineSpacing = 0;
		this.menuItems = null;
		this.banner2 = null;
		this.active = false;
		this.setNames("", "");
		this.activeCardIndex = 0;
		this.activeIndex = 0;
		this.infoVisible = false;
		this.cooldowns[0] = 0;
		this.cooldowns[1] = 0;
		this.selectedIndex = 0;
		this.pendingRefresh = true;
		this.active2 = false;
		this.confirming = false;
		// Starting at the right edge lets the message scroll in from off screen.
		this.nextState = ShopCanvas.GEVX_RIGHT;
	}
	
	final boolean tick(int key)
	{
		if(this.done)return true;
		
		this.playPlayer(0);
		// Cursor keys and shortcuts are taken only while counters2[0], busy[0] and busy[1] are all
		// zero.
		if(this.counters2[0] == 0 && this.busy[0] == 0 && this.busy[1] == 0)
		{
			switch(key)
			{
				case -4:
					if(this.ranks[1] < this.boardSize2[5] - 1)
					{
						this.ranks[1]++;
						this.setCursor(this.ranks[0], this.ranks[1], true, false);
						this.canvas.refresh();
					}
					break;
				case -3:
					if(this.ranks[1] > 0)
					{
						this.ranks[1]--;
						this.setCursor(this.ranks[0], this.ranks[1], true, false);
						this.canvas.refresh();
					}
					break;
				case -2:
					if(this.ranks[0] > 0)
					{
						this.ranks[0]--;
						this.setCursor(this.ranks[0], this.ranks[1], true, false);
						this.canvas.refresh();
					}
					break;
				case -1:
					if(this.ranks[0] < this.boardSize2[4] - 1)
					{
						this.ranks[0]++;
						this.setCursor(this.ranks[0], this.ranks[1], true, false);
						this.canvas.refresh();
					}
					break;
				case 42: // '*'
					this.advanceRound();
					break;
				case 48: // '0'
					this.toggleTurn();
					// The '0' key returns at once, so this tick skips the frame counter and the
					// phase step.
					return this.done;
			}
		}
		
		this.cellIds[0]++;

		switch(this.phase[0])
		{
			case 0:
				this.phase[0]++;
				break;

			case 1:
				{
					int count;
					if((count = this.selectEntry()) >= 0)
					{
						this.reset2();
						this.addPlayer(count + 1, 18, 2, 1);
						this.phase[0] = 3;
						this.canvas.openDialog(this.canvas.getLine(this.canvas.texts[this.bankTextBase], this.labelBase * 2 + 2) + (this.counters2[2] + 1) + this.canvas.getLine(this.canvas.texts[this.bankTextBase], this.labelBase * 2 + 3) + this.canvas.getLine(this.canvas.texts[this.bankTextBase], this.labelBase) + "\n" + this.canvas.getLine(this.canvas.texts[this.bankTextBase], this.counters2[2]), this.canvas.animations[this.gridState[1][count + 11]][0], 0);
						break;
					}
					// When selectEntry returns a negative value, done is set. tick still returns
					// false on this call and returns true from the next one.
					this.done = true;
					break;
				}

			case 2:
				this.advanceRound();
				break;
				
			case 3:
				// scroll the message to the left and wrap it around
				this.nextState -= this.lineHeight;
				if(this.nextState + this.canvas.font.charsWidth(this.message.toCharArray(), 0, this.message.length()) < 0)
				{
					this.nextState = ShopCanvas.GEVX_RIGHT;
				}
				this.handleState(key);
				break;
			case 4:
				this.checkGoals(true);
				this.done = true;
				break;
		}
		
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
		// cursorPositions[1] through 0..first-1, and keys -1 and -2 wrap the index through
		// 0..count-1.
		if(index >= count)index = 0;

		switch(key)
		{
			case -4:
				this.cursorPositions[1]++;
				if(this.cursorPositions[1] >= first)this.cursorPositions[1] = 0;
				break;
			case -3:
				this.cursorPositions[1]--;
				if(this.cursorPositions[1] < 0)this.cursorPositions[1] = first - 1;
				break;
			case -2:
				if(++index >= count)index = 0;
				break;
			case -1:
				if(--index < 0) index = count - 1;
				break;
		}
		
		if(this.cursorPositions[0] > index)this.cursorPositions[0] = index;
		else
		{
			// This is the number of rows visible below the header and menu lines. Example:
			// boxHeight 200 and lineHeight 20 give (200-60)/20 = 7, minus 1 with no menu, so 6.
			// Index 10 with a top of 2 then moves the top to 4.
			int end = (this.boxHeight - this.lineHeight * 3) / this.lineHeight - ((this.menuItems == null) ? 1 : this.menuItems.length);
			if(this.cursorPositions[0] + end < index)this.cursorPositions[0] = (short)(index - end);
		}
		
		if(this.cursorPositions[0] < 0)
		{
			this.cursorPositions[0] = this.clamp(this.cursorPositions[0], 0, count);
			index = this.cursorPositions[0];
		}
		
		return index;
	}
	
	private boolean checkElement(int index, byte element)
	{
		boolean result = false;
		result = ((Player2)this.players.elementAt(element)).advanceAnimation(index);
		return result;
	}
	
	private boolean saveState(int slotIndex)
	{
		boolean flag = false;
		byte[] buffer = null;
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
					
					playerCount = (byte)this.players.size();
					output.writeByte(playerCount);
					for(byte index = 0; index < playerCount; index++)
					{
						Player2 player = (Player2)this.players.elementAt(index);
						output.writeByte(player.status[0]);
						player.save(output);
					}
				}
				
				/*================== normal mode ========================*/
				{
					output.writeBoolean(this.normalMode);
				}
				
				output.writeInt(this.bestScore);			
				this.canvas.writeArray(output, this.phase, 3);
				this.canvas.writeArray(output, this.counters2, 3);
				this.canvas.writeArray(output, this.counters, 2);
				this.canvas.writeArray(output, this.baseLevels, 2);
				this.canvas.writeArray(output, this.baseValues, 2);
				this.canvas.writeArray(output, this.baseOffsetY, 2);
				this.canvas.writeArray(output, this.bonusA, 2);
				this.canvas.writeArray(output, this.baseValues2, 1);
				this.canvas.writeArray(output, this.amounts, 1);
				this.canvas.writeArray(output, this.baseWidth, 2);
				
				/*================== arrays ========================*/
				output.writeByte(this.cellGrid.length);
				for(byte index = 0; index < this.cellGrid.length; index++)
				{
					this.canvas.writeArray(output, this.cellGrid[index], 1);
					this.canvas.writeArray(output, this.itemRules[index], 3);
				}
				this.canvas.writeArray(output, this.cardState, 3);
				output.writeShort(this.bankLimit);

				/*=============== matrix =========================*/
				output.writeByte(this.pairValues.length);
				for(byte index = 0; index < this.pairValues.length; index++)
				{
					this.canvas.writeArray(output, this.pairValues[index], 1);
				}

				/*=================== flags =======================*/
				for(byte index = 0; index < this.enabledFlags.length; index++)
				{
					output.writeBoolean(this.enabledFlags[index]);
				}
				
				/*=================== bits =======================*/
				for(byte index = 0; index < this.bits.length; index++)
				{
					this.canvas.writeArray(output, this.bits[index], 1);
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
				// status byte plus data, normal mode, best score, the fixed arrays, then per row a
				// cellGrid entry and its itemRules, then cardState, bankLimit, pairValues,
				// enabledFlags, bits and cells. Any loader must read fields in this same order.
				RecordStore.deleteRecordStore(this.recordStoreName);
			}
			catch(Exception ex)
			{
			}
			
			output.close();
			buffer = stream.toByteArray();
			store = RecordStore.openRecordStore(this.recordStoreName, true);
			
			if(this.recordIds[slotIndex] < 0)
			{
				this.recordIds[slotIndex] = store.addRecord(buffer, 0, buffer.length);
			}
			else store.setRecord(this.recordIds[slotIndex], buffer, 0, buffer.length);
			
        	store.closeRecordStore();
			flag = true;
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
				output.writeByte(this.saveVersion);
				
				// Settings layout is the version byte, the flag count, one boolean per flag, then
				// one int per recordIds slot. Only the recordIds count is not stored, so changing
				// its length changes how these bytes are read.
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
			
			if((recordCount = store.getNumRecords()) <= 0)
			{
				store.addRecord(buffer, 0, buffer.length);
			}
			else
			{
				// When the store already has records, the settings are always written to record id
				// 1.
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
	
	public final void setNames(String name1, String name2)
	{
		this.labels[alignRightIndex] = name1;
		this.labels[backButtonIndex] = name2;
	}
	
	final boolean setCursor(int indexX, int indexY, boolean mapCoords, boolean skipBounds)
	{
		this.ranks[0] = (byte)indexX;
		this.ranks[1] = (byte)indexY;
		
		if(mapCoords)
		{
			this.mapToScreen(indexX, indexY, this.boardSize2);
			indexX = this.boardSize2[0];
			indexY = this.boardSize2[1];
		}
		
		short clipWidth = this.boardSize2[6];
		short clipHeight = this.boardSize2[7];

		// This centers the view on the cursor, then clamps the offset so the board edge never
		// passes bounds[0] or bounds[1] and the far side never passes the board extent. When
		// started, boardHeight is reserved at the bottom.
		this.boardSize2[6] = (short)((this.bounds[2] + this.bounds[0] >> 1) - indexX);

		if(this.boardSize2[6] > this.bounds[0])this.boardSize2[6] = this.bounds[0];

		if(this.bounds[2] - this.boardSize2[6] > this.boardSize2[8])
		this.boardSize2[6] = (short)(this.bounds[2] - this.boardSize2[8]);

		this.boardSize2[7] = (short)((this.bounds[3] - (this.started ? this.boardHeight : 0) + this.bounds[1] >> 1) - indexY);

		if(this.boardSize2[7] > this.bounds[1])this.boardSize2[7] = this.bounds[1];

		if(this.bounds[3] - this.boardHeight - this.boardSize2[7] > this.boardSize2[9])
		this.boardSize2[7] = (short)(this.bounds[3] - (this.started ? this.boardHeight : 0) - this.boardSize2[9]);

		// An unchanged offset skips the range update and the refresh unless skipBounds forces
		// them.
		if(!skipBounds && clipWidth == this.boardSize2[6] && clipHeight == this.boardSize2[7])return false;
		
		if(this.layoutParams[0] < 2)
		{
			this.boardSize2[2] = (short)((this.bounds[0] - this.boardSize2[6]) / this.layoutParams[10]); 
			// The tile range rounds up, so a partly visible tile counts. Example: bounds[2] 100,
			// offset -30 and tile 16 give (130+15)/16 = 9.
			this.boardSize2[4] = (short)((this.bounds[2] - this.boardSize2[6] + this.layoutParams[10] - 1) / this.layoutParams[10]);
			this.boardSize2[3] = (short)((this.bounds[1] - this.boardSize2[7]) / this.layoutParams[11]); 
			this.boardSize2[5] = (short)((this.bounds[3] - (this.started ? this.boardHeight : 0) - this.boardSize2[7] + this.layoutParams[11] - 1) / this.layoutParams[11]);
			
			if(this.boardSize2[2] < 0)this.boardSize2[2] = 0;
			
			if(this.boardSize2[3] < 0)this.boardSize2[3] = 0;
			
			if(this.boardSize2[5] > this.boardSize2[11])this.boardSize2[5] = this.boardSize2[11];

			if(this.boardSize2[4] > this.boardSize2[10])this.boardSize2[4] = this.boardSize2[10];
		}
		else
		{
			// Other layouts always cover the whole board.
			this.boardSize2[2] = this.boardSize2[3] = 0; 
			this.boardSize2[4] = this.boardSize2[10]; 
			this.boardSize2[5] = this.boardSize2[11];
		}
		
		this.canvas.refresh();
		return true;
	}
	
	private void updateTrend(int index, int percent, int digits) {
		int limit = this.power(10, digits + 1);
		if(percent == 0)
		{
			// itemRules[index] holds {direction, size}: 0/0 for no change, otherwise ±1 with size
			// ±1 or ±2, both negated for a fall.
			this.itemRules[index][0] = this.itemRules[index][1] = 0;
			return;
		}
		
		this.itemRules[index][0] = 1;
		
		// With digits 2 a change of 1234 reads as 12.34% in formatPercent, so a limit of 1000
		// splits small from large moves at 10%.
		if(Math.abs(percent) < limit)this.itemRules[index][1] = 1;
		else this.itemRules[index][1] = 2;
		
		if(percent < 0)
		{
			this.itemRules[index][0] *= -1;
			this.itemRules[index][1] *= -1;
		}
	}
	
	final boolean setBits(int indexX, int indexY, int shift, int flagValue)
	{
		if(shift < 0 || shift > 4)
		{
			return false;
		}
		
		int length;
		if((length = this.masks[shift]) == 0)return false;

		byte bitShift = this.layoutParams[shift + 1];
		
		// bits is indexed [indexY][indexX]. Out-of-range indices, a shift outside 0..4 or a zero
		// mask leave the bits unchanged and return false.
		if(indexX < 0 || indexY < 0 || indexY >= this.bits.length || indexX >= this.bits[indexY].length)return false;
		
		int data = flagValue & length;
		
		// masks[shift] is the field mask and layoutParams[shift + 1] its bit offset, and the old
		// field is cleared before the new value is set. Example: mask 3, offset 4, flagValue 6
		// gives data 2, so bits 4 and 5 become binary 10, which is 32.
		this.bits[indexY][indexX] &= ~(length << bitShift);
		
		this.bits[indexY][indexX] |= data << bitShift;
		
		return true;
	}
	
	private void setIntValue(int index, int percent, int param)
	{
		if(index < 0 || index >= this.baseValues2.length)return;

		// At 100% the base is restored without touching cardState. A negative percent changes
		// nothing. Any other percent records {kind, index, param} in cardState, with kinds 3 int,
		// 2 short and 1 byte.
		if(percent == 100)
		{
			this.amounts[index] = this.baseValues2[index];
		}
		else if(percent >= 0)
		{
			int nextValue = this.scalePercent(this.baseValues2[index], percent);
				
			this.amounts[index] = (short)nextValue;
			
			this.cardState[0] = 3;
			this.cardState[1] = (byte)index;
			this.cardState[2] = (byte)param;
		}
	}
	
	private void setShortValue(int index, int percent, int param)
	{
		if(index < 0 || index >= this.baseOffsetY.length)return;
		
		if(percent == 100)
		{
			this.bonusA[index] = this.baseOffsetY[index];
		}
		else if(percent >= 0)
		{
			int nextValue = this.scalePercent(this.baseOffsetY[index], percent);
				
			this.bonusA[index] = (short)nextValue;
				
			this.cardState[0] = 2;
			this.cardState[1] = (byte)index;
			this.cardState[2] = (byte)param;
		}
	}
	
	private void setByteValue(int index, int percent, int param)
	{
		if(index < 0 || index >= this.baseLevels.length)return;
		
		if(percent == 100)
		{
			this.baseValues[index] = this.baseLevels[index];
		}
		else if(percent >= 0)
		{
			int nextValue = this.scalePercent(this.baseLevels[index], percent);
				
			this.baseValues[index] = (short)nextValue;
				
			this.cardState[0] = 1;
			this.cardState[1] = (byte)index;
			this.cardState[2] = (byte)param;
		}
	}

	private int scalePercent(int totalValue, int percent) {
		int nextValue = totalValue * percent / 100;
		// The result never drops below 1. Example: base 7 at 10% gives 0, which becomes 1.
		if(nextValue <= 0) nextValue = 1;
		return nextValue;
	}
	
	private void adjustValues(int indexX, int percent)
	{
		if(indexX < 0)
		{
			// A negative indexX applies a random change of -10% to +10% (21 possible values) to
			// every row. [0] keeps the previous value and [1] the new one.
			byte[] range = {-10, 10};
			for(byte index = 0; index < this.cellGrid.length; index++)
			{
				this.cellGrid[index][0] = this.cellGrid[index][1];
				
				int randomPercent = this.nextRandom(range[1] - range[0] + 1) + range[0];
				// Integer division truncates. Example: 5 at -10% becomes 4, and 200 at +5% becomes
				// 210. A result of 0 or less falls back to baseWidth.
				this.cellGrid[index][1] = this.cellGrid[index][1] * (100 + randomPercent) / 100;
				
				if(this.cellGrid[index][1] <= 0)
				{
					this.cellGrid[index][1] = this.baseWidth[index];
				}
				
				this.updateTrend(index, this.percentChange(this.cellGrid[index][0], this.cellGrid[index][1], this.opponentMode), this.opponentMode);
			}
		}
		else if(indexX >= 0 && indexX < this.cellGrid.length)
		{
			this.cellGrid[indexX][0] = this.cellGrid[indexX][1];
			this.cellGrid[indexX][1] = this.cellGrid[indexX][1] * (100 + percent) / 100;
		
			if(this.cellGrid[indexX][1] <= 0)
			{
				this.cellGrid[indexX][1] = this.baseWidth[indexX];
			}

			this.updateTrend(indexX, this.percentChange(this.cellGrid[indexX][0], this.cellGrid[indexX][1], this.opponentMode), this.opponentMode);
		}
	}
	
	public final void stopAll()
	{
		for(byte index = 0; index < this.audio.length; index++)
		{
			try
			{
				this.audio[index].stop();
			}
			catch(MediaException exception)
			{
			}
		}			
	}
	
	private String formatPercent(int startValue, int endValue, int digits)
	{
		int value;
		String text = String.valueOf(value = this.percentChange(startValue, endValue, digits));
		StringBuffer str = new StringBuffer();
		for(byte i = 0; i < text.length(); i++)str.append(text.charAt(i));
		// The number carries digits implied fractional places. Example with digits 2: 1234 gives
		// "12.34%", 50 gives ".50" and then "0.50%", and -50 gives "-0.50%". The text must have at
		// least digits characters.
		str.insert(str.length() - digits, ".");
		if (str.charAt(0) == '.') {
			str.insert(0, '0');
		} else if (str.charAt(0) == '-' && str.charAt(1) == '.') {
			str.insert(1, '0');
		}
		return str.toString() + "%";
	}
}
