/*
 * Runs a full-screen MIDP canvas that owns a game thread and a packed resource blob and moves
 * through a splash, a main menu, the game, help, about, a goal list and an exit screen. The
 * constructor reads the data file into resourceData and builds offset tables, texts and sprite
 * tables from it. loadSprites and loadState later seek into that blob, and updateImageRefs loads
 * or frees images from the sprite file by reference count. run() drives everything by switching on
 * screenState, and it calls blocking helpers (showMenu, showPanel, scrollPages) that poll keys and
 * call refresh. paint() draws whatever screenState and the panel, progress and transition fields
 * say, and the key callbacks feed heldKey and keyState, which pollKey consumes.
 */
package ElnoZo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ShopCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Defaults to 128 in the static block, and the header extension can replace it. Every
     * off-screen cull and clip reset uses these two values.
     */
    static short          screenHeight;
    static short          screenWidth;
    /**
     * Holds two ints per sprite. The first packs the image index in bits 24-31 and source x and y
     * in 12-bit fields biased by 2048. The second packs the transform in bits 24-31 and the width
     * and height in 12-bit fields.
     */
    private int[]         spriteTable;
    /**
     * Holds one reference count per image. The constructor sets each count to 1, updateImageRefs
     * raises and lowers them, and an image whose count is at or below zero is dropped on the next
     * load pass.
     */
    private byte[]        imageRefs;
    /**
     * Each entry is a list of packed parts. A part holds a sprite index in bits 20-30, an x offset
     * in bits 10-19 and a y offset in bits 0-9, and both offsets are biased by 512.
     */
    protected int[][]     spriteGroups;
    /**
     * Read in the constructor as one int per animation, matched by position to the frame arrays in
     * animations.
     */
    protected int[]       animationKeys;
    protected int[][][]   animations;
    protected Image[]     images;
    protected Font        font;
    protected byte        lineHeight;
    protected String[]    texts;
    /**
     * Set up by loadSprites(2), like the other sprite vectors. Element 0 is the short[] of image
     * ids it references, and element 1 is the int[] of frames that drawSpriteGroup indexes.
     */
    public Vector         uiSprites;
    protected Vector      aboutSprites;
    private Vector        backgroundLayers;
    /**
     * Holds the whole data file. The first four bytes stay zero because the header was read from
     * the stream before the copy, so the offsets in resourceTable count from the start of the
     * file.
     */
    private byte[]        resourceData;
    /**
     * Table 3 holds image offsets in the sprite file, table 4 holds offsets of sprite sets for
     * loadSprites, and table 5 holds offsets of state records for loadState.
     */
    private int[][]       resourceTable;
    private boolean       finished;
    private Thread        thread;
    private boolean       hidden;
    /**
     * Shared by several modes. It is the menu cursor in showMenu, the first visible line in panels
     * and help, and the scroll line on the about page.
     */
    private int selectedIndex;
    private byte visibleItems;
    private int menuX;
    private int menuY;
    public int pageCount;
    private byte selectedOption;
    /**
     * Bits 0-2 choose which soft-key labels a panel shows and how keys close it. Bit 3 asks for a
     * repaint after the panel closes.
     */
    private byte panelFlags;
    /**
     * A value of -1 means no transition. Values 0 to 3 pick the stripe direction that paint draws,
     * and transitionStep gives the stripe thickness.
     */
    private byte transition;
    private byte transitionStep;
    private short panelWidth;
    private short panelHeight;
    private short panelY;
    /**
     * Holds the last main-menu choice. It is passed back as the initial selection so the menu
     * reopens on the same item, and it is reset to 0 after an in-game command.
     */
    private int command;
    /**
     * The values used here are 0 (splash countdown), 1 (loading background), 3 (help), 5 (about),
     * 100 (main menu), 101 (game), 102 (exit screen) and 103 (goal list).
     */
    private byte screenState;
    /**
     * A positive value is a percentage drawn as a bar by paint. updateImageRefs sets it to -1 when
     * loading ends, which hides the bar.
     */
    private byte loadProgress;
    private boolean softRightEnabled;
    /**
     * Holds pairs of raw and mapped key codes read from the header extension. It stays null when
     * the extension is absent or its size byte is zero.
     */
    private byte[] keyMap;
    /**
     * These four fields record the held key, how many polls are left until it repeats, the pause
     * after a release, and a pending release. keyPressed and keyReleased write them from the UI
     * thread, and pollKey reads them from the game thread.
     */
    private int heldKey;
    private byte repeatCounter;
    private byte repeatDelay;
    private int keyState;
    /**
     * Serves as the splash countdown, the current animation frame and a general tick counter. The
     * meaning depends on which loop last reset it.
     */
    private int frameTick;
    private String[] helpLines;
    private String[] panelLines;
    private String[] panelOptions;
    private String[] menuItems;
    private int[] spriteInfo;
    /**
     * Holds the horizontal and vertical margins in pixels, used for panel insets and label
     * positions.
     */
    public byte[] margins;
    private String dataPath;
    private String spritePath;
    private boolean showBar;
    public Board                  game;
    
    public ShopCanvas() {
        this.dataPath = "/shr.png";
        this.spritePath = "/shrimg.png";
        this.showBar = true;
        this.keyMap = null;
        this.heldKey = 0;
        this.repeatCounter = 0;
        this.repeatDelay = 0;
        this.keyState = 0;
        this.frameTick = 0;
        this.margins = new byte[] { 5, 6 };
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.lineHeight = (byte)(this.font.getHeight() + 2);
        this.uiSprites = new Vector();
        this.backgroundLayers = new Vector();
        this.aboutSprites = new Vector();
        this.finished = false;
        this.hidden = false;
        this.softRightEnabled = true;
        this.menuItems = null;
        this.command = 0;
        this.panelLines = null;
        this.panelOptions = null;
        this.spriteInfo = null;
        this.transition = -1;
        try {
            this.setFullScreenMode(true);
            // The header is read from the resource stream itself, and then the rest of the file is
            // copied into memory so later readers can seek freely.
            final DataInputStream headerStream = new DataInputStream(this.getClass().getResourceAsStream(this.dataPath));
            // Header: bits 24-31 table count, bit 23 extension flag, bits 0-22 data size
            final int header = headerStream.readInt();
            // For example, a header of 0x06800400 gives 6 tables, the extension flag set, and a
            // data size of 1024 bytes.
            final boolean hasHeaderExtension = (header >> 23 & 0x1) != 0x0;
            this.resourceTable = new int[header >> 24][];
            final int dataSize = header & 0x7FFFFF;
            this.resourceData = new byte[dataSize];
            // Fills bytes 4 onward, so the buffer lines up with file positions and the offsets
            // stored in the tables can be skipped to directly.
            headerStream.readFully(this.resourceData, 4, dataSize - 4);
            headerStream.close();
            final DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(this.resourceData));
            // Steps over the four zero bytes that stand where the header was, so the in-memory
            // stream starts at the same position the file stream had reached.
            dataStream.skip(4L);
            for (int i = 0; i < this.resourceTable.length; ++i) {
                this.resourceTable[i] = (int[])this.readArray(dataStream, 0, 1);
            }
            // One offset per image in the sprite file, so the length of table 3 fixes how many
            // image slots exist.
            this.images = new Image[this.resourceTable[3].length];
            this.imageRefs = new byte[this.images.length];
            for (int j = 0; j < this.imageRefs.length; ++j) {
                // Because every count starts at 1, the first load pass, triggered by
                // loadSprites(0) below, finds every image missing and reads the whole sprite file.
                this.imageRefs[j] = 1;
            }
            // A string and then an int array are read and discarded here only to advance the
            // stream to the next field.
            dataStream.readUTF();
            this.texts = (String[])this.readArray(dataStream, 0, 0);
            this.readArray(dataStream, 0, 1);
            // The stored count is per sprite and each sprite takes two ints, so the count is
            // doubled and readArray is told the exact length instead of reading a prefix.
            this.spriteTable = new int[dataStream.readShort() << 1];
            this.spriteTable = (int[])this.readArray(dataStream, this.spriteTable.length, 1);
            final short groupCount = dataStream.readShort();
            this.spriteGroups = new int[groupCount][];
            for (int k = 0; k < groupCount; ++k) {
                this.spriteGroups[k] = (int[])this.readArray(dataStream, 0, 1);
            }
            final byte animationCount = dataStream.readByte();
            this.animationKeys = new int[animationCount];
            this.animations = new int[animationCount][][];
            for (int animationIndex = 0; animationIndex < animationCount; animationIndex++) {
                this.animationKeys[animationIndex] = dataStream.readInt();
                // The frame count is stored as a single byte.
                final short frameCount = dataStream.readByte();
                this.animations[animationIndex] = new int[frameCount][];
                for (int f = 0; f < frameCount; f++) {
                    this.animations[animationIndex][f] = (int[])this.readArray(dataStream, 0, 1);
                }
            }
            if (hasHeaderExtension) {
                // Skips one byte, then reads the screen size and an optional key map of keyMapSize
                // pairs, which is 2 * keyMapSize raw bytes.
                dataStream.readByte();
                ShopCanvas.screenWidth = dataStream.readShort();
                ShopCanvas.screenHeight = dataStream.readShort();
                final byte keyMapSize = dataStream.readByte();
                if (keyMapSize > 0) {
                    this.keyMap = (byte[])this.readArray(dataStream, keyMapSize << 1, 3);
                }
            }
            dataStream.close();
            // Loads the splash background, sprite set 0, with a load pass. The game thread starts
            // only after this, so run() sees complete tables. If anything above throws, the empty
            // catch ends construction and the thread is never started.
            this.loadSprites(0, this.backgroundLayers, true);
            (this.thread = new Thread(this)).start();
        } catch (Exception ex) {}
    }
    
    /**
     * Flags 8 show no labels, so any of keys -5 to -8 closes it. duration is in ticks of at
     * least 50 ms, and 0 waits for a key.
     */
    final void openDialog(final String message, final int[] icons, final int duration) {
        // The panel's bit-3 flag makes showPanel repaint once after closing, so the dialog
        // vanishes at once. The result code is discarded.
        this.showPanel(message, 8, duration, null, icons);
    }
    
    /**
     * Flags 11 show labels 0 and 1, so only keys -6 and -5 give true. Keys -7 and -8 return 2.
     */
    final boolean confirm(final String message) {
        // Bit 3 is clear here, so nothing is repainted after the panel closes. The next frame of
        // the caller removes it.
        return this.showPanel(message, 11, 0, null, null) == 1;
    }
    
    /**
     * Clears every key-tracking field so that a press from one blocking loop does not leak into
     * the next. It is called on entry to and exit from showMenu and showPanel.
     */
    protected final void resetInput() {
        this.keyState = 0;
        this.heldKey = 0;
        this.repeatCounter = 0;
        this.repeatDelay = 0;
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
    }
    
    /**
     * Saves the current screenState, shows help until a closing key, and then restores that state.
     * Each key press moves the view by 4 lines.
     */
    public final void showHelp() {
        final byte returnState = this.screenState;
        this.screenState = 3;
        // The count is the number of lines that do not fit on screen, plus 5 spare rows, and it
        // never goes below zero. For example, 30 lines with a screen height of 128 and a line
        // height of 15 give 30 + 5 - 8 = 27 scroll positions.
        int pageSize = this.helpLines.length + 5 - ShopCanvas.screenHeight / this.lineHeight;
        if (pageSize < 0) {
            pageSize = 0;
        }
        this.scrollPages(pageSize, returnState, 4);
    }
    
    /**
     * Acts on a menu result. During the game every choice goes to game.runCommand. Otherwise the
     * choice is remembered in command and mapped to a screen change, a help or about page, a sound
     * mode switch, or starting a game.
     */
    private void handleCommand(final int command) {
        if (this.screenState == 101) {
            this.game.runCommand(command);
            // Resets the remembered choice so the in-game menu next opens on its first item.
            this.command = 0;
            return;
        }
        this.command = command;
        switch (command) {
            // Choice 2 opens the goal list, and run() handles that state.
            case 2: {
                this.screenState = 103;
                break;
            }
            case 3: {
                this.showHelp();
                break;
            }
            case 4: {
                this.game.nextSoundMode();
                break;
            }
            case 6: {
                this.screenState = 102;
                break;
            }
            case 0: {
                this.refresh();
                // Releases the menu background's images before the game loads its own.
                this.clearVector(this.backgroundLayers);
                if (!this.game.loadGame(this.screenState == 101, 0)) {
                    this.loadSprites(1, this.backgroundLayers, true);
                    this.openDialog(this.getLine(this.texts[4], 2), null, 0);
                    if (this.game.resetGame()) {
                        this.screenState = 101;
                        break;
                    }
                    this.loadSprites(1, this.backgroundLayers, true);
                    break;
                }
                else {
                    this.screenState = 101;
                    break;
                }
            }
            // New game choice. If resetGame returns false, the menu background is reloaded and the
            // menu stays up.
            case 1: {
                if (this.game.resetGame()) {
                    this.screenState = 101;
                    break;
                }
                this.loadSprites(1, this.backgroundLayers, true);
                break;
            }
            case 5: {
                final byte returnState = this.screenState;
                this.screenState = 5;
                this.loadSprites(4, this.aboutSprites, true);
                final short[] bounds = { 0, 0, 0, 0 };
                this.computeVectorBounds(0, 0, this.aboutSprites, 0, bounds);
                // The about page needs the logo height plus all text lines. For example, a
                // 40-pixel logo, a line height of 15, 6 text lines and a screen height of 128 give
                // 44 / 15 + 6 - 8 + 1 = 1. That value is raised to 2 because it is not negative.
                int pageSize = (4 + bounds[3] - bounds[1]) / this.lineHeight + this.splitLines(this.texts[2]).length - ShopCanvas.screenHeight / this.lineHeight + 1;
                if (pageSize < 0) {
                    pageSize = 0;
                }
                else {
                    ++pageSize;
                }
                this.scrollPages(pageSize, returnState, 1);
                // Releases the about sprites as soon as the page closes.
                this.clearVector(this.aboutSprites);
                break;
            }
        }
    }
    
    /**
     * Draws the shadow one pixel down and to the right first, so the main colour lands on top.
     * Null or empty text draws nothing.
     */
    static final void drawOutlinedText(final String text, final int x, final int y, final Graphics g, final int color, final int shadowColor, final int vertical, final int horizontal) {
        if (text == null || text.length() <= 0) {
            return;
        }
        g.setColor(shadowColor);
        g.drawString(text, x + 1, y + 1, vertical | horizontal);
        g.setColor(color);
        g.drawString(text, x, y, vertical | horizontal);
    }
    
    /**
     * Fills the rectangle unless bgColor is 1414250, then places the four corner sprites of
     * uiSprites frame 0 and tiles the edge sprites every 8 pixels across and every 6 pixels down.
     * The clip is left set to the panel rectangle, and callers reset it afterwards.
     */
    protected final void drawPanel(final Graphics graphics, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int bgColor) {
        final byte[] step = { 8, 6 };
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (bgColor != 1414250) {
            graphics.setColor(bgColor);
            graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        }
        this.drawVectorSprite(graphics, this.uiSprites, clipX, clipY, 0, 0);
        this.drawVectorSprite(graphics, this.uiSprites, clipX + clipWidth, clipY, 0, 1);
        this.drawVectorSprite(graphics, this.uiSprites, clipX + clipWidth, clipY + clipHeight, 0, 2);
        this.drawVectorSprite(graphics, this.uiSprites, clipX, clipY + clipHeight, 0, 3);
        for (int i = step[0]; i < clipWidth - step[0]; i += step[0]) {
            this.drawVectorSprite(graphics, this.uiSprites, i + clipX, clipY, 0, 4);
            this.drawVectorSprite(graphics,this.uiSprites, i + clipX, clipY + clipHeight + 4, 0, 6);
        }
        for (int j = step[1]; j < clipHeight - step[1]; j += step[1]) {
            this.drawVectorSprite(graphics, this.uiSprites, clipX, j + clipY, 0, 5);
            this.drawVectorSprite(graphics, this.uiSprites, clipWidth + clipX + 4, j + clipY, 0, 7);
        }
    }
    
    final void drawSpriteGroup(final Graphics g, final int[] groupData, final int centerX, final int centerY, final int frame, final int spriteIndex, final short[] clip) {
        // Taking the frame modulo the frame count lets callers pass an ever-growing tick and still
        // loop the animation.
        final int[] indices = { groupData[frame % groupData.length] };
        final int[] parts;
        // A set top bit refers to a group of sprites instead of a single one
        if (indices[0] >> 31 != 0) {
            parts = spriteGroups[indices[0] & Integer.MAX_VALUE];
        }
        else {
            parts = indices;
        }
        // A negative spriteIndex draws every part. For example, a part of (5 << 20) | (520 << 10)
        // | 500 draws sprite 5 at 8 pixels right of and 12 pixels above the given centre.
        for (int i = 0; i < parts.length; ++i) {
            if (spriteIndex < 0 || i == spriteIndex) {
                this.drawSprite(g, parts[i] >> 20 & 0x7FF, centerX + ((parts[i] >> 10 & 0x3FF) - 512), centerY + ((parts[i] & 0x3FF) - 512), clip, 0);
            }
        }
    }
    
    /**
     * Draws one sprite from the sprite table centred on the given point. Sprites whose image is
     * not loaded, or that lie fully outside the clip or the screen, are skipped.
     */
    final void drawSprite(final Graphics g, final int spriteIndex, final int centerX, final int centerY, final short[] clip, final int xOffset) {
        final int entry = spriteIndex << 1;
        // First word: image index, source x and y; second word: transform, width and height
        final Image image = this.images[this.spriteTable[entry] >> 24 & 0xFF];
        final int sourceX = (this.spriteTable[entry] >> 12 & 0xFFF) - 2048 + xOffset;
        final int sourceY = (this.spriteTable[entry] & 0xFFF) - 2048;
        final int transform = this.spriteTable[entry + 1] >> 24 & 0xFF;
        final int width = this.spriteTable[entry + 1] >> 12 & 0xFFF;
        final int height = this.spriteTable[entry + 1] & 0xFFF;
        // A null image means its reference count was dropped or its load failed. The sprite is
        // silently skipped.
        if (image == null) {
            return;
        }
        final int left = centerX - (width >> 1);
        final int top = centerY - (height >> 1);
        int clipLeft = left;
        int clipTop = top;
        int clipRight = clipLeft + width;
        int clipBottom = clipTop + height;
        // The clip array is ordered left, top, right, bottom, and it narrows only the visible
        // rectangle.
        if (clip != null) {
            if (clipLeft < clip[0]) {
                clipLeft = clip[0];
            }
            if (clipTop < clip[1]) {
                clipTop = clip[1];
            }
            if (clipRight > clip[2]) {
                clipRight = clip[2];
            }
            if (clipBottom > clip[3]) {
                clipBottom = clip[3];
            }
        }
        if (clipRight <= clipLeft || clipBottom <= clipTop || clipLeft >= ShopCanvas.screenWidth || clipTop >= ShopCanvas.screenHeight || clipRight <= 0 || clipBottom <= 0) {
            return;
        }
        // Without a transform the whole source image is drawn, shifted so the sprite's source
        // rectangle falls on the clipped area, and the full-screen clip is restored afterwards.
        // The other cases cut the region out into a new image and do not use the clip.
        switch (transform) {
            case 0: {
                g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                g.drawImage(image, left - sourceX, top - sourceY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, ShopCanvas.screenWidth, ShopCanvas.screenHeight);
                break;
            }
            case 1: {
                // A quarter turn swaps width and height, so the corner is moved by half the
                // difference to keep the centre. For example, a 20 by 10 sprite centred at (50,
                // 50) is drawn as 10 by 20 at (45, 40).
                g.drawImage(Image.createImage(image, sourceX, sourceY, width, height, Sprite.TRANS_ROT270), left + (width - height) / 2, top + (height - width) / 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                g.drawImage(Image.createImage(image, sourceX, sourceY, width, height, Sprite.TRANS_ROT180), left, top, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3: {
                g.drawImage(Image.createImage(image, sourceX, sourceY, width, height, Sprite.TRANS_ROT90), left + (width - height) / 2, top + (height - width) / 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4: {
                g.drawImage(Image.createImage(image, sourceX, sourceY, width, height, Sprite.TRANS_MIRROR), left + (width - width) / 2, top + (width - width) / 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 5: {
                g.drawImage(Image.createImage(image, sourceX, sourceY, width, height, Sprite.TRANS_MIRROR_ROT180), left, top, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }
    
    /**
     * Flag bit 0 draws a filled, raised button with light top and left edges and dark bottom and
     * right edges. Bit 1 adds a darker one-pixel outline. Without bit 0 the button is drawn
     * sunken, with a fixed fill and the shading reversed. The edge strips stop a sixth of the
     * height from each corner so they clear the rounded ends.
     */
    final void drawButton(final int x, final int y, final int width, final int height, final Graphics g, final int flags, final int color) {
        g.setClip(0, 0, ShopCanvas.screenWidth, ShopCanvas.screenHeight);
        if ((flags & 0x1) != 0x0) {
            if ((flags & 0x2) != 0x0) {
                this.setShadedColor(g, color, -120);
                g.fillRoundRect(x - 1, y - 1, width + 2, height + 2, height / 2, height / 2);
            }
            g.setColor(color);
            g.fillRoundRect(x, y, width, height, height / 2, height / 2);
            this.setShadedColor(g, color, 40);
            g.fillRect(x, y + height / 6, 1, height - height / 3);
            g.fillRect(x + height / 6, y, width - height / 3, 1);
            this.setShadedColor(g, color, -60);
            g.fillRect(x + height / 6, y + height - 1, width - height / 3, 1);
            g.fillRect(x + width - 1, y + height / 6, 1, height - height / 3);
        }
        else {
            g.setColor(12079);
            g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, height / 2, height / 2);
            this.setShadedColor(g, color, -60);
            g.fillRect(x, y + height / 6, 1, height - height / 3);
            g.fillRect(x + height / 6, y, width - height / 3, 1);
            this.setShadedColor(g, color, 40);
            g.fillRect(x + height / 6, y + height - 1, width - height / 3, 1);
            g.fillRect(x + width - 1, y + height / 6, 1, height - height / 3);
        }
    }

    /**
     * Sizes the label to its text plus 8 pixels and to the line height plus 4, and draws it as a
     * raised, outlined button. centerY is used as the bottom edge. With alignLeft, positionX is
     * the right edge and the label extends leftward from it.
     */
    final void drawLabel(int positionX, final int centerY, final Graphics g, final String label, final boolean alignLeft, final int buttonColor, final int textColor) {
        final int labelWidth = this.font.stringWidth(label) + 6 + 2;
        final int labelHeight = this.lineHeight + 4;
        if (alignLeft) {
            positionX -= labelWidth;
        }
        final int top = centerY - labelHeight;
        this.drawButton(positionX, top, labelWidth, labelHeight, g, 1 | 2, buttonColor);
        drawOutlinedText(label, positionX + 4, top + 3, g, textColor, 16777215, 16, 4);
    }
    
    /**
     * A height of zero or less shows every item, and a negative left or top centres the menu on
     * that axis. The width is the widest item plus 16 pixels.
     */
    protected final void drawMenu(final Graphics g, final String[] items, int left, int top, int height, final int tick) {
        final int[] widths = new int[items.length];
        final int width = this.maxWidth(items, widths) + 16;
        if (height <= 0) {
            height = items.length;
        }
        final int pixelHeight = this.lineHeight * height;
        if (left < 0) {
            left = ShopCanvas.screenWidth - width >> 1;
        }
        if (top < 0) {
            top = ShopCanvas.screenHeight - pixelHeight >> 1;
        }
        this.drawPanel(g, left, top, width, pixelHeight, 16248790);
        // Keeps the selection on the last visible row once it passes the window. For example, with
        // 7 items, 3 rows and item 5 selected, rows show items 3, 4 and 5.
        int firstItem = this.selectedIndex - height + 1;
        if (firstItem < 0) {
            firstItem = 0;
        }
        int y = top + 1;
        final int centerX = left + width / 2;
        for (int i = 0; i < height; ++i) {
            final int item = (i + firstItem) % items.length;
            drawOutlinedText(items[item], centerX - widths[item] / 2, y, g, (item == this.selectedIndex) ? 5471882 : 7033104, 13619151, 16, 4);
            if (i > 0) {
                g.setColor(9208435);
                g.drawLine(left, y - 2, left + width - 1, y - 2);
            }
            if (item == this.selectedIndex) {
                // The arrows bounce outward by 1 to 3 pixels, changing every second tick, just
                // beyond each side of the selected text.
                final int arrowOffset = tick / 2 % 3 + 1 + widths[item] / 2;
                this.drawVectorSprite(g, this.uiSprites, centerX - arrowOffset, y + this.lineHeight / 2, 2, 0);
                this.drawVectorSprite(g, this.uiSprites, centerX + arrowOffset, y + this.lineHeight / 2, 2, 1);
            }
            y += this.lineHeight;
        }
    }
    
    /**
     * Requires game to exist because the background colour depends on game.phase[0]. An icon
     * shifts the text right by the icon's width, and a labelled panel loses one text row to make
     * room for the buttons.
     */
    final void drawTextPanel(final Graphics g, final int x, final int y, final int width, final int height, final String[] lines, final int firstLine, final int[] icon) {
        this.drawPanel(g, x, y, width, height, (this.game.phase[0] > 1) ? 11394014 : 16248790);
        int textX = this.margins[0];
        if (icon != null) {
            final short[] bounds = { 0, 0, 0, 0 };
            // Bounds are taken around the origin, and subtracting their top-left corner places the
            // icon so its corner touches the panel's corner.
            this.computeBounds(0, 0, icon[0], bounds, -1);
            this.drawSpriteGroup(g, icon, x - bounds[0], y - bounds[1], this.frameTick, -1, null);
            textX += bounds[2] - bounds[0];
        }
        g.setClip(x, y, width, height);
        int lineY = y + 1;
        int rows = height / this.lineHeight;
        if (this.panelLines != null && (this.panelFlags & 0x7) != 0x0) {
            --rows;
        }
        for (int i = 0; i < rows; ++i) {
            final int line = i + firstLine;
            if (line >= lines.length) {
                break;
            }
            // Lines starting with '#' are drawn highlighted
            if (lines[line].length() > 0 && lines[line].charAt(0) == '#') {
                // Highlighted lines get one extra pixel above and below, so each such line pushes
                // later lines down by 2 pixels.
                ++lineY;
                drawOutlinedText(lines[line].substring(1), x + textX + 1, lineY, g, 127, 13619151, 16, 4);
                ++lineY;
            }
            else {
                drawOutlinedText(lines[line], textX + x + 1, lineY, g, 7033104, 13619151, 16, 4);
            }
            lineY += this.lineHeight;
        }
        g.setClip(0, 0, ShopCanvas.screenWidth, ShopCanvas.screenHeight);
        if (this.screenState == 101) {
            // In the game the game's scroll bar shows the visible range. Elsewhere up and down
            // arrow sprites appear only when more lines exist in that direction.
            this.game.paintBar(g, ShopCanvas.screenWidth - this.margins[0] - 4, y + 2, 3, height - 6, firstLine, firstLine + rows, lines.length, 6347256, 940794);
        }
        else {
            if (this.selectedIndex > 0) {
                this.drawVectorSprite(g, this.uiSprites, ShopCanvas.screenWidth / 2 + 1, ShopCanvas.screenHeight - 1, 1, 0);
            }
            if (this.selectedIndex + 1 < this.pageCount) {
                this.drawVectorSprite(g, this.uiSprites, ShopCanvas.screenWidth / 2 - 1, ShopCanvas.screenHeight - 1, 1, 0 + 3);
            }
        }
    }
    
    /**
     * Without a menu only a soft-key hint is drawn, when phase[0] is above 1 and actionStep[1] is not
     * positive.
     */
    private void drawFrame(final Graphics g) {
        if (this.menuItems == null) {
            if (this.game.phase[0] > 1 && this.game.actionStep[1] <= 0) {
                this.drawVectorSprite(g, this.uiSprites, 1, ShopCanvas.screenHeight - 1, 1, 0);
            }
            return;
        }
        if (this.screenState == 101) {
            this.game.drawOverlay(g);
        }
        // Draws the left soft-key hint always and the right one only when the menu allows
        // cancelling, then the menu itself.
        this.drawVectorSprite(g, this.uiSprites, 1, ShopCanvas.screenHeight - 1, 1, 0 + 1);
        if (this.softRightEnabled) {
            this.drawVectorSprite(g, this.uiSprites, ShopCanvas.screenWidth - 1, ShopCanvas.screenHeight - 1, 1, 0 + 2);
        }
        this.drawMenu(g, this.menuItems, this.menuX, this.menuY, this.visibleItems, this.frameTick);
    }
    
    /**
     * Needs both elements that loadSprites adds. A vector that is empty or failed to load draws
     * nothing.
     */
    final void drawVectorSprite(final Graphics graphics, final Vector vector, final int x, final int y, final int frame, final int spriteIndex) {
        if (vector.size() < 2) {
            return;
        }
        this.drawSpriteGroup(graphics, (int[])vector.elementAt(1), x, y, frame, spriteIndex, null);
    }
    
    /**
     * Copies characters through and replaces %0 to %9 with the matching argument. For example,
     * "Level %0" with {"3"} gives "Level 3". A % before any other character keeps only that
     * character, so "%%" gives "%". An index past args or pointing at a null argument drops the
     * placeholder.
     */
    final String formatText(final String s, final String[] args) {
        String string = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '%') {
                string += String.valueOf(c);
            }
            else {
                // "%n" is replaced by the n-th argument
                if ((c = s.charAt(++i)) < '0' || c > '9') {
                    string += String.valueOf(c);
                }
                else {
                    final int index = c - '0';
                    if (index >= args.length || args[index] == null) {
                        continue;
                    }
                    string += args[index];
                }
            }
        }
        return string;
    }
    
    /**
     * Releases the state's images with mode 0, which lowers the counts without a load pass, and
     * drops every loaded table. The images are actually freed on the next load pass.
     */
    final void clearState(final Board state) {
        state.activeSprites.removeAllElements();
        this.updateImageRefs(state.imageIds, 0);
        state.imageIds = null;
        state.bytes = null;
        state.params = null;
        state.points = null;
        state.textTable = null;
        state.dataTable = null;
        state.grid = null;
    }
    
    /**
     * Releases the image ids stored as element 0 before emptying the vector, so counts stay
     * balanced with the increment in loadSprites.
     */
    final void clearVector(final Vector vector) {
        if (vector.size() > 0) {
            this.updateImageRefs((short[])vector.elementAt(0), 0);
        }
        vector.removeAllElements();
    }
    
    /**
     * Fills bounds (left, top, right, bottom) with the union of the rectangles of the selected
     * parts. The first part overwrites bounds, so whatever was there before does not affect the
     * result. An empty group leaves bounds untouched.
     */
    final void computeBounds(final int x, final int y, int sprite, final short[] bounds, final int spriteIndex) {
        final short[] partBounds = { 0, 0, 0, 0 };
        final int[] single = { sprite };
        final int[] parts;
        if (sprite >> 31 != 0) {
            parts = this.spriteGroups[sprite & Integer.MAX_VALUE];
        }
        else {
            parts = single;
        }
        // The parameter is reused here to hold the part count.
        sprite = parts.length;
        boolean initialized = false;
        if (sprite <= 0) {
            return;
        }
        for (int i = 0; i < parts.length; ++i) {
            if (spriteIndex < 0 || i == spriteIndex) {
                final int partSprite = parts[i] >> 20 & 0x7FF;
                final int offsetX = (parts[i] >> 10 & 0x3FF) - 512;
                final int offsetY = (parts[i] & 0x3FF) - 512;
                if (!initialized) {
                    this.computeSpriteBounds(x + offsetX, y + offsetY, partSprite, bounds);
                    initialized = true;
                }
                else {
                    this.computeSpriteBounds(x + offsetX, y + offsetY, partSprite, partBounds);
                    if (bounds[0] > partBounds[0]) {
                        bounds[0] = partBounds[0];
                    }
                    if (bounds[1] > partBounds[1]) {
                        bounds[1] = partBounds[1];
                    }
                    if (bounds[2] < partBounds[2]) {
                        bounds[2] = partBounds[2];
                    }
                    if (bounds[3] < partBounds[3]) {
                        bounds[3] = partBounds[3];
                    }
                }
            }
        }
    }
    
    /**
     * For example, a 20 by 10 sprite at (0, 0) gives bounds of -10, -5, 10, 5. The shift halves
     * the size, so an odd width puts the extra pixel on the right.
     */
    final void computeSpriteBounds(final int x, final int y, final int sprite, final short[] bounds) {
        final int entry = sprite << 1;
        final int width = this.spriteTable[entry + 1] >> 12 & 0xFFF;
        final int height = this.spriteTable[entry + 1] & 0xFFF;
        bounds[0] = (short)(x - (width >> 1));
        bounds[1] = (short)(y - (height >> 1));
        bounds[2] = (short)(bounds[0] + width);
        bounds[3] = (short)(bounds[1] + height);
    }
    
    /**
     * Takes the bounds of one frame of a loaded sprite vector, with the frame wrapped by the frame
     * count. A vector without both elements leaves bounds unchanged.
     */
    final void computeVectorBounds(final int x, final int y, final Vector vector, final int frame, final short[] bounds) {
        if (vector.size() < 2) {
            return;
        }
        final int[] frames = (int[])vector.elementAt(1);
        this.computeBounds(x, y, frames[frame % frames.length], bounds, -1);
    }
    
    /**
     * Returns the held key at once on a fresh press, then returns -1000 on the next four polls,
     * then the key again, so a held key repeats every fifth poll (about 250 ms at 50 ms per loop).
     * The -1000 value matches no key case, so loops treat it only as activity. Once a release is
     * pending, the key is still reported once before tracking clears, and a 16-poll delay starts.
     */
    protected final int pollKey(final int threshold) {
        if (threshold < 0) {
            this.sleep(50);
        }
        int keyCode = 0;
        if (this.repeatDelay > 0) {
            --this.repeatDelay;
        }
        if (this.repeatCounter > threshold) {
            --this.repeatCounter;
            keyCode = -1000;
        }
        else if (this.heldKey != 0) {
            keyCode = this.heldKey;
            if (this.repeatCounter <= 0) {
                this.repeatCounter = 4;
            }
        }
        if (this.keyState != 0) {
            this.keyState = 0;
            this.heldKey = 0;
            this.repeatCounter = 0;
            this.repeatDelay = 16;
        }
        return keyCode;
    }
    
    /**
     * Fills widths, when given, and returns the largest width. The array must hold at least one
     * string, because the first element is read before the loop. A null array gives 0.
     */
    final int maxWidth(final String[] strings, final int[] widths) {
        if (strings == null) {
            return 0;
        }
        int stringWidth = this.font.stringWidth(strings[0]);
        if (widths != null) {
            widths[0] = stringWidth;
        }
        for (int i = 1; i < strings.length; ++i) {
            final int width = this.font.stringWidth(strings[i]);
            if (widths != null) {
                widths[i] = width;
            }
            if (stringWidth < width) {
                stringWidth = width;
            }
        }
        return stringWidth;
    }
    
    /**
     * Blocks on the game thread until a choice is made, ticking the game and repainting every 50
     * ms so the menu animates over it. The sound item, index 5 in the game and 4 elsewhere, gets
     * the current sound mode label appended, so items must be long enough to hold that index.
     */
    final int showMenu(final String[] items, int visible, final int menuX, final int menuY, final boolean softRightEnabled, final int selectedIndex) {
        if (visible > items.length) {
            visible = items.length;
        }
        this.softRightEnabled = softRightEnabled;
        this.menuItems = items;
        final String[] soundLabels = { "\u97f3\u4e50", "\u97f3\u6548", "\u5173" };
        final StringBuffer sb = new StringBuffer();
        final String[] menuItems2 = this.menuItems;
        final int soundItem = (this.screenState == 101) ? 5 : 4;
        // Changes the caller's array in place. Callers pass a freshly split array, so the suffix
        // is not added twice.
        menuItems2[soundItem] = sb.append(menuItems2[soundItem]).append("[").append(soundLabels[this.game.soundMode]).append("]").toString();
        this.selectedIndex = selectedIndex;
        this.visibleItems = (byte) visible;
        this.menuX = menuX;
        this.menuY = menuY;
        this.resetInput();
        boolean running = true;
        this.selectedIndex = moveCursor(this.selectedIndex, this.menuItems.length, this.heldKey, 7, 1);
        while (running) {
            this.game.tick(0);
            ++this.frameTick;
            final int key = this.pollKey(0);
            if (key != 0) {
                // Flags 7 accept both up/down and left/right keys and wrap around at the ends.
                this.selectedIndex = moveCursor(this.selectedIndex, this.menuItems.length, key, 7, 1);
                switch (key) {
                    case -8:
                    case -7: {
                        // Without the right soft key, keys -7 and -8 are ignored and the menu
                        // cannot be cancelled. With it, cancelling returns -1.
                        if (this.softRightEnabled) {
                            running = false;
                            this.selectedIndex = -1;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case -5: {
                        running = false;
                        break;
                    }
                }
            }
            if (running) {
                this.refresh();
                this.sleep(50);
            }
        }
        this.resetInput();
        this.menuItems = null;
        // When returning to the main menu no repaint is needed, because run() immediately opens
        // the next menu, which repaints.
        if (this.screenState != 100) {
            this.refresh();
        }
        return this.selectedIndex;
    }
    
    /**
     * Returns null for an out-of-range index. A negative line returns the whole text, and any
     * other value returns that line.
     */
    final String getText(final int index, final int line) {
        if (index < 0 || index >= this.texts.length) {
            return null;
        }
        if (line < 0) {
            return this.texts[index];
        }
        return this.getLine(this.texts[index], line);
    }
    
    /**
     * Walks newline-separated lines and returns the requested one. For example, ("a\nb", 1) gives
     * "b". A line past the end, or an empty text, gives "".
     */
    final String getLine(String substring, int line) {
        String s;
        while (substring.length() > 0) {
            final int index = substring.indexOf(10);
            if (index < 0) {
                s = substring;
                substring = "";
            }
            else {
                s = substring.substring(0, index);
                substring = substring.substring(index + 1);
            }
            if (line <= 0) {
                return s;
            }
            --line;
        }
        return "";
    }
    
    /**
     * A non-null vector must already hold its frames as element 1. A null vector counts as 0.
     */
    public final int spriteCount(final Vector vector) {
        if (vector != null) {
            return ((int[])vector.elementAt(1)).length;
        }
        return 0;
    }
    
    protected final void hideNotify() {
        this.hidden = true;
    }
    
    /**
     * Remaps the code through keyMap first. During the splash a key does not register as input and
     * only shortens the countdown: 8 or more drops to 7, 4 to 7 drops to 3, and 2 or 3 drops to 1.
     * Otherwise a key different from the held one replaces it and cancels any pending release.
     */
    protected final void keyPressed(int keyCode) {
        if (this.keyMap != null) {
            for (int i = 0; i < this.keyMap.length; i += 2) {
                if (keyCode == this.keyMap[i]) {
                    keyCode = this.keyMap[i + 1];
                    break;
                }
            }
        }
        if (this.screenState == 0 && this.frameTick > 1) {
            this.frameTick = ((this.frameTick >= 8) ? 7 : ((this.frameTick >= 4) ? 3 : 1));
            return;
        }
        if (this.heldKey != keyCode) {
            if (this.heldKey == 0 && this.repeatDelay <= 0) {
                // Both values make the next poll return the key at once.
                this.repeatCounter = -1;
            }
            else {
                this.repeatCounter = 0;
            }
            this.heldKey = keyCode;
            this.keyState = 0;
        }
    }
    
    /**
     * Only marks the release. pollKey clears the held key on its next call after reporting it, and
     * the 8-poll delay is set only when no delay is already running.
     */
    protected final void keyReleased(final int keyCode) {
        if (this.heldKey != 0) {
            this.keyState = -1;
            if (this.repeatDelay <= 0) {
                this.repeatDelay = 8;
            }
        }
    }
    
    /**
     * A length of zero or less means a short length prefix comes from the stream, and a length
     * that is still not positive returns null. Types 0 to 3 read UTF strings, ints, shorts or raw
     * bytes, and any other type returns null.
     */
    protected final Object readArray(final DataInputStream dataInputStream, int length, final int type) throws Exception {
        if (length <= 0) {
            length = dataInputStream.readShort();
        }
        if (length <= 0) {
            return null;
        }
        switch (type) {
            case 0: {
                final String[] strings = new String[length];
                for (int i = 0; i < length; ++i) {
                    strings[i] = dataInputStream.readUTF();
                }
                return strings;
            }
            case 1: {
                final int[] ints = new int[length];
                for (int j = 0; j < length; ++j) {
                    ints[j] = dataInputStream.readInt();
                }
                return ints;
            }
            case 2: {
                final short[] shorts = new short[length];
                for (int k = 0; k < length; ++k) {
                    shorts[k] = dataInputStream.readShort();
                }
                return shorts;
            }
            case 3: {
                final byte[] bytes = new byte[length];
                dataInputStream.read(bytes);
                return bytes;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Draws the screen for the current screenState first. Then it draws either the loading bar or
     * the open panel, with the bar taking precedence, and finally the transition stripes on top of
     * everything.
     */
    protected final void paint(final Graphics g) {
        g.setFont(this.font);
        switch (this.screenState) {
            case 5: {
                final String[] splitLines = this.splitLines(this.texts[2]);
                final short[] bounds = { 0, 0, 0, 0 };
                g.setColor(0);
                g.fillRect(0, 0, ShopCanvas.screenWidth, ShopCanvas.screenHeight);
                this.computeVectorBounds(0, 0, this.aboutSprites, this.frameTick, bounds);
                final int contentHeight = 4 + bounds[3] - bounds[1] + splitLines.length * this.lineHeight;
                int top;
                // Content taller than the screen scrolls by whole lines with selectedIndex.
                // Shorter content is centred vertically.
                if (contentHeight > ShopCanvas.screenHeight) {
                    top = -this.selectedIndex * this.lineHeight + 2;
                }
                else {
                    top = (ShopCanvas.screenHeight - contentHeight) / 2;
                }
                this.drawVectorSprite(g, this.aboutSprites, ShopCanvas.screenWidth / 2, top, this.frameTick, -1);
                int lineY = top + (bounds[3] - bounds[1] + 2);
                g.setColor(16777184);
                for (int i = 0; i < splitLines.length; ++i) {
                    g.drawString(splitLines[i], ShopCanvas.screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += this.lineHeight;
                }
                this.drawVectorSprite(g, this.uiSprites, ShopCanvas.screenWidth - 1, ShopCanvas.screenHeight - 1, 1, 0 + 2);
                if (this.selectedIndex > 0) {
                    this.drawVectorSprite(g, this.uiSprites, ShopCanvas.screenWidth / 2 + 1, ShopCanvas.screenHeight - 1, 1, 0);
                }
                if (this.selectedIndex + 1 < this.pageCount) {
                    this.drawVectorSprite(g, this.uiSprites, ShopCanvas.screenWidth / 2 - 1, ShopCanvas.screenHeight - 1, 1, 0 + 3);
                    break;
                }
                break;
            }
            case 102: {
                this.drawVectorSprite(g, this.backgroundLayers, ShopCanvas.screenWidth / 2, ShopCanvas.screenHeight / 2, this.frameTick, -1);
                // The exit countdown starts at 8, so the text band appears once it falls below 5.
                if (this.frameTick < 5) {
                    g.setColor(855309);
                    g.fillRect(0, ShopCanvas.screenHeight / 2 - 10, ShopCanvas.screenWidth, ShopCanvas.screenHeight / 2 + 10);
                    g.setColor(14540253);
                    g.drawString("\u611f \u8c22 \u60a8 \u4f7f \u7528", ShopCanvas.screenWidth / 2, ShopCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("\u793a \u4f8b \u5de5 \u4f5c \u5ba4", ShopCanvas.screenWidth / 2, ShopCanvas.screenHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                break;
            }
            case 103: {
                // The goal list sits over the last frame of the current background.
                this.drawVectorSprite(g, this.backgroundLayers, ShopCanvas.screenWidth / 2, ShopCanvas.screenHeight / 2, this.spriteCount(this.backgroundLayers) - 1, -1);
                this.game.drawOverlay(g);
                this.game.drawList(g);
                this.game.drawNames(g);
                break;
            }
            case 0:
            case 1:
            case 100: {
                if (this.backgroundLayers.size() > 0) {
                    final int frameTick = this.frameTick;
                    final int spriteCount = this.spriteCount(this.backgroundLayers);
                    // Plays the background frames once and then holds the last frame, since
                    // frameTick keeps growing in the main loop.
                    this.drawVectorSprite(g, this.backgroundLayers, ShopCanvas.screenWidth / 2, ShopCanvas.screenHeight / 2, (frameTick > spriteCount - 1) ? (spriteCount - 1) : frameTick, -1);
                }
                if (this.screenState == 100) {
                    this.drawFrame(g);
                    break;
                }
                String formatText;
                if (this.screenState == 0) {
                    formatText = this.formatText(this.getLine(this.texts[4], 0), new String[] { "" + this.frameTick });
                }
                else {
                    formatText = this.getLine(this.texts[4], 1);
                }
                drawOutlinedText(formatText, 2, ShopCanvas.screenHeight - this.lineHeight, g, 3166256, 14737632, 16, 4);
                break;
            }
            case 3: {
                this.drawHelp(g);
                break;
            }
            case 101: {
                this.game.paint(g);
                this.drawFrame(g);
                break;
            }
        }
        if (this.loadProgress > 0 && this.showBar) {
            final String line = this.getLine(this.texts[4], 1);
            final int barWidth = this.font.stringWidth(line) + 4;
            final int barX = ShopCanvas.screenWidth - barWidth >> 1;
            final int barY = ShopCanvas.screenHeight - this.lineHeight - 16;
            this.drawPanel(g, barX, barY, barWidth, this.lineHeight, 15466420);
            g.setColor(12308356);
            // The fill grows with the percentage. For example, a progress of 55 on an 80-pixel bar
            // fills 44 pixels.
            g.fillRect(barX, barY, barWidth * this.loadProgress / 100, this.lineHeight);
            drawOutlinedText(line, barX + 2, barY + 1, g, 24320, 13619151, 16, 4);
        }
        else if (this.panelLines != null) {
            this.game.drawOverlay(g);
            final int panelX = (ShopCanvas.screenWidth - this.panelWidth) / 2;
            final short panelY = this.panelY;
            final int panelBottom = panelY + this.panelHeight;
            this.drawTextPanel(g, panelX, panelY, this.panelWidth, this.panelHeight, this.panelLines, this.selectedIndex, this.spriteInfo);
            g.setClip(panelX, panelY, this.panelWidth, this.panelHeight);
            if (this.panelOptions != null) {
                // Options start just below the text lines, and any that would fall past the
                // panel's bottom edge are not drawn.
                int optionY = panelY + (this.panelLines.length * this.lineHeight + 2);
                final int centerX = panelX + this.panelWidth / 2;
                int option = 0;
                while (option < this.panelOptions.length && optionY < panelBottom) {
                    final int halfWidth = this.font.stringWidth(this.panelOptions[option]) / 2;
                    drawOutlinedText(this.panelOptions[option], centerX - halfWidth, optionY, g, (option == this.selectedOption) ? 9568433 : 7340168, 13619151, 16, 4);
                    if (option == this.selectedOption) {
                        this.drawVectorSprite(g, this.uiSprites, centerX - halfWidth - 2, optionY + this.lineHeight / 2, 2, 0);
                        this.drawVectorSprite(g, this.uiSprites, centerX + halfWidth + 2, optionY + this.lineHeight / 2, 2, 0 + 1);
                    }
                    optionY += this.lineHeight;
                    ++option;
                }
            }
            final int labelY = panelBottom - 2;
            g.setClip(0, 0, ShopCanvas.screenWidth, ShopCanvas.screenHeight);
            final String[] labels = this.splitLines(this.texts[5]);
            // With no labels, a blinking arrow hint shows for two of every three 3-tick periods.
            if ((this.panelFlags & 0x7) == 0x0 && this.frameTick / 3 % 3 != 0) {
                this.drawVectorSprite(g, this.uiSprites, ShopCanvas.screenWidth - 1, panelBottom + 2, 1, 0 + 3);
            }
            if ((this.panelFlags & 0x4) == 0x4) {
                this.drawLabel(ShopCanvas.screenWidth - this.margins[0] * 2, labelY, g, labels[3], true, 15200222, 5470862);
            }
            if ((this.panelFlags & 0x2) == 0x2) {
                this.drawLabel(ShopCanvas.screenWidth - this.margins[0] * 2, labelY, g, labels[1], true, 15200222, 5470862);
            }
            if ((this.panelFlags & 0x1) == 0x1) {
                this.drawLabel(this.margins[0] * 2, labelY, g, labels[0], false, 15200222, 5470862);
            }
        }
        if (this.transition >= 0) {
            // Transition direction: 0/2 horizontal stripes, 1/3 vertical stripes
            boolean drawing = true;
            int offset = 0;
            // Draws black bars of transitionStep pixels every 10 pixels across the screen. For
            // example, a step of 9 leaves 1-pixel gaps, and as the step shrinks toward 0 more of
            // the screen shows through.
            while (drawing) {
                int rectX;
                int rectY;
                short rectWidth;
                short rectHeight;
                switch (this.transition) {
                    case 1:
                    case 3: {
                        if (offset + 10 >= ShopCanvas.screenHeight) {
                            drawing = false;
                        }
                        rectY = (this.transition == 1) ? offset : (ShopCanvas.screenHeight - offset - this.transitionStep);
                        rectX = 0;
                        rectWidth = ShopCanvas.screenWidth;
                        rectHeight = this.transitionStep;
                        break;
                    }
                    default: {
                        if (offset + 10 >= ShopCanvas.screenWidth) {
                            drawing = false;
                        }
                        rectX = (this.transition == 0) ? offset : (ShopCanvas.screenWidth - offset - this.transitionStep);
                        rectY = 0;
                        rectWidth = this.transitionStep;
                        rectHeight = ShopCanvas.screenHeight;
                        break;
                    }
                }
                g.setColor(0);
                g.fillRect(rectX, rectY, rectWidth, rectHeight);
                offset += 10;
            }
        }
    }
    
    /**
     * Help fills the screen inside the margins and scrolls by selectedIndex, with a closing hint
     * in the bottom-right corner.
     */
    private void drawHelp(final Graphics graphics) {
        this.drawTextPanel(graphics, this.margins[0], this.margins[1], ShopCanvas.screenWidth - this.margins[0] * 2, ShopCanvas.screenHeight - this.margins[1] * 2, this.helpLines, this.selectedIndex, null);
        this.drawVectorSprite(graphics, this.uiSprites, ShopCanvas.screenWidth - 4, ShopCanvas.screenHeight - 1, 1, 2);
    }
    
    /**
     * Fills state from record index of table 5 and reports whether the index was valid. Read
     * errors inside the record are swallowed, so true does not guarantee every field was filled.
     * The previous tables and image references are released first.
     */
    final boolean loadState(final int index, final Board state, final boolean load) {
        this.clearState(state);
        if (this.resourceTable[5] != null && index >= 0 && index < this.resourceTable[5].length) {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.resourceData));
            try {
                try {
                    dataInputStream.skip(this.resourceTable[5][index]);
                    dataInputStream.readUTF();
                    state.imageIds = (short[])this.readArray(dataInputStream, 0, 2);
                    final String[] names = (String[])this.readArray(dataInputStream, 0, 0);
                    final int[] values = (int[])this.readArray(dataInputStream, 0, 1);
                    state.bytes = new byte[12];
                    dataInputStream.read(state.bytes);
                    // Exactly five ints, 12 header bytes, optional point pairs and two event
                    // layers come before the text and data tables.
                    state.params = (int[])this.readArray(dataInputStream, 5, 1);
                    final short pointCount = dataInputStream.readShort();
                    if (pointCount > 0) {
                        state.points = (short[])this.readArray(dataInputStream, pointCount * 2, 2);
                    }
                    for (int i = 0; i < 2; ++i) {
                        final short layerSize = dataInputStream.readShort();
                        state.eventTable[i] = new byte[layerSize];
                        dataInputStream.read(state.eventTable[i]);
                    }
                    final short tableCount = dataInputStream.readShort();
                    state.textTable = new String[tableCount + 1][];
                    state.dataTable = new int[tableCount + 1][];
                    // Slot 0 of each table holds the names and values read near the start of the
                    // record, and the remaining tableCount slots follow.
                    state.textTable[0] = names;
                    state.dataTable[0] = values;
                    for (int i = 0; i < tableCount; ++i) {
                        state.textTable[i + 1] = (String[])this.readArray(dataInputStream, 0, 0);
                        state.dataTable[i + 1] = (int[])this.readArray(dataInputStream, 0, 1);
                    }
                    final byte columns = dataInputStream.readByte();
                    final byte rows = dataInputStream.readByte();
                    state.grid = new int[rows][];
                    for (int i = 0; i < rows; ++i) {
                        state.grid[i] = (int[])this.readArray(dataInputStream, columns, 1);
                    }
                    // The map's pixel extent combines steps per column and per row taken from the
                    // header bytes. For example, 10 columns, 8 rows, bytes[6] = 16 and bytes[9] =
                    // 0 give a width of 160.
                    state.mapInfo[8] = (short)(columns * state.bytes[6] + rows * state.bytes[9]);
                    state.mapInfo[9] = (short)(rows * state.bytes[8] + columns * state.bytes[7]);
                    state.mapInfo[10] = (short)columns;
                    state.mapInfo[11] = (short)rows;
                }
                catch (Exception ex) {}
                dataInputStream.close();
                // This runs even after a partial read, so references are taken for whatever
                // imageIds were read. With load, missing images are read in at once.
                this.updateImageRefs(state.imageIds, load ? 3 : 1);
            }
            catch (Exception ex2) {}
            return true;
        }
        return false;
    }
    
    /**
     * Replaces the vector's contents with set index of table 4, that is, its image ids followed by
     * its frames. It always returns true. On a read error the vector may be left empty, and
     * drawing then does nothing.
     */
    final boolean loadSprites(final int index, final Vector vector, final boolean load) {
        this.clearVector(vector);
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.resourceData));
        short[] imageIds = null;
        try {
            try {
                dataInputStream.skip(this.resourceTable[4][index]);
                imageIds = (short[])this.readArray(dataInputStream, 0, 2);
                final int[] frames = (int[])this.readArray(dataInputStream, 0, 1);
                vector.addElement(imageIds);
                vector.addElement(frames);
            }
            catch (Exception ex) {}
            dataInputStream.close();
            this.updateImageRefs(imageIds, load ? 3 : 1);
        }
        catch (Exception ex) {}
        return true;
    }
    
    /**
     * For mode 0 only counts are lowered, for mode 1 they are raised, and modes 2 and 3 also run a
     * load pass. That pass frees each image whose count is not positive and reads each referenced
     * image that is missing.
     */
    final void updateImageRefs(final short[] imageIds, final int mode) {
        // Bit 0: add (set) or release (clear) references; bit 1: load or free images afterwards
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; ++i) {
                final short imageId = imageIds[i];
                if (imageId >= 0 && imageId < this.images.length) {
                    if ((mode & 0x1) != 0x0) {
                        ++this.imageRefs[imageId];
                    }
                    else {
                        --this.imageRefs[imageId];
                    }
                }
            }
        }
        if ((mode & 0x2) == 0x0) {
            return;
        }
        int missing = 0;
        for (int j = 0; j < this.imageRefs.length; ++j) {
            if (this.imageRefs[j] <= 0) {
                this.images[j] = null;
            }
            else if (this.images[j] == null) {
                ++missing;
            }
        }
        if (missing > 0) {
            // A progress bar is shown only after the splash, starting at 10 percent.
            if (this.screenState >= 1) {
                this.loadProgress = 10;
                this.refresh();
            }
            int loaded = 0;
            try {
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.spritePath));
                // Images are stored one after another, each with a short length prefix, starting
                // at the first offset of table 3. An image that is already loaded or unused is
                // skipped by the gap to the next offset.
                dataInputStream.skipBytes(this.resourceTable[3][0]);
                for (int k = 0; k < this.imageRefs.length; ++k) {
                    if (this.imageRefs[k] > 0 && this.images[k] == null) {
                        final short size = dataInputStream.readShort();
                        final byte[] data = new byte[size];
                        dataInputStream.readFully(data);
                        this.images[k] = Image.createImage(data, 0, size);
                        ++loaded;
                        if (this.screenState >= 1) {
                            // For example, with 4 images missing and 2 loaded, the bar shows 10 +
                            // 90 * 2 / 4 = 55 percent.
                            this.loadProgress = (byte)(10 + 90 * loaded / missing);
                            this.refresh();
                        }
                    }
                    else if (k + 1 < this.imageRefs.length) {
                        dataInputStream.skipBytes(this.resourceTable[3][k + 1] - this.resourceTable[3][k]);
                    }
                }
                if (this.loadProgress >= 0) {
                    // Setting -1 hides the bar, and one more repaint clears it from the screen.
                    this.loadProgress = -1;
                    this.refresh();
                }
                dataInputStream.close();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Game-thread body. It counts the splash down for 10 half-second ticks, switching to the
     * loading state on the last one, then loads the UI sprites and plays the background frames 100
     * ms apart. After that it wraps the help text, creates the Board and enters the main loop at
     * the main menu. The main loop keeps at least 50 ms per iteration and increments frameTick
     * each time.
     */
    public final void run() {
        this.frameTick = 10;
        while (this.frameTick > 0) {
            --this.frameTick;
            if (this.frameTick <= 0) {
                this.loadSprites(1, this.backgroundLayers, true);
                this.screenState = 1;
            }
            this.sleep(500);
            this.refresh();
        }
        this.loadSprites(2, this.uiSprites, true);
        this.frameTick = 0;
        final int spriteCount = this.spriteCount(this.backgroundLayers);
        while (this.frameTick < spriteCount - 1) {
            ++this.frameTick;
            this.sleep(100);
            this.refresh();
        }
        // Help lines are wrapped to the screen width minus three margins once, and the source text
        // is dropped after this.
        this.helpLines = this.splitLines(this.texts[3], ShopCanvas.screenWidth - this.margins[0] * 3);
        this.texts[3] = null;
        // game stays null until this point, so every path that touches game, including panels and
        // menus, must run after this.
        this.game = new Board(this);
        this.screenState = 100;
        this.refresh();
        try {
            long currentTimeMillis = System.currentTimeMillis();
            while (!this.finished) {
                if (this.hidden) {
                    this.sleep(50);
                }
                else {
                    switch (this.screenState) {
                        case 100: {
                            // Three rows are shown, placed 10 pixels above the bottom, with no
                            // cancel, starting on the last choice.
                            this.handleCommand(this.showMenu(this.splitLines(this.texts[0]), 3, -1, ShopCanvas.screenHeight - this.lineHeight * 3 - 10, false, this.command));
                            this.resetInput();
                            break;
                        }
                        case 103: {
                            final String title = this.getLine(this.texts[0], 2);
                            final String[] splitLines = this.splitLines(this.texts[this.game.textGoalNames]);
                            // The seen-flags array is created lazily with one entry per goal.
                            // Goals not yet seen are listed as "????".
                            if (this.game.flags == null) {
                                this.game.flags = new boolean[splitLines.length];
                                for (byte b = 0; b < this.game.flags.length; ++b) {
                                    this.game.flags[b] = false;
                                }
                            }
                            for (byte b = 0; b < splitLines.length; ++b) {
                                if (!this.game.flags[b]) {
                                    splitLines[b] = "????";
                                }
                            }
                            this.game.setNames("\u8bf4\u660e", "\u5173\u95ed");
                            // Choosing a goal shows its description and stays in the list.
                            // Cancelling returns to the main menu.
                            final int choice = this.game.chooseFromList(title, splitLines, this.game.activeIndex);
                            if (choice >= 0) {
                                this.game.activeIndex = choice;
                                this.openDialog(this.getLine(this.texts[this.game.textGoalDescriptions], choice), null, 0);
                                break;
                            }
                            this.screenState = 100;
                            break;
                        }
                        case 102: {
                            this.loadSprites(3, this.backgroundLayers, true);
                            this.frameTick = 8;
                            // The countdown starts only once the exit background has both
                            // elements. Any key ends it early, and then sounds stop, settings are
                            // saved and the loop ends.
                            while (this.frameTick > 0) {
                                if (this.backgroundLayers.size() >= 2) {
                                    --this.frameTick;
                                }
                                this.sleep(500);
                                this.refresh();
                                if (this.pollKey(0) != 0) {
                                    this.frameTick = 0;
                                }
                            }
                            this.game.stopAll();
                            this.game.saveSettings();
                            this.finished = true;
                            CatMID.shutdown();
                            break;
                        }
                        case 101: {
                            final int pollKey = this.pollKey(0);
                            // A true result from tick ends the game and returns to the main menu
                            // with the background reloaded.
                            if (this.game.tick(pollKey)) {
                                this.frameTick = 0;
                                this.screenState = 100;
                                this.loadSprites(1, this.backgroundLayers, true);
                                break;
                            }
                            this.refresh();
                            // The menu opens on -9 or -6 only while gameState[0] and actionStep[1] are
                            // 0.
                            if (pollKey != 0 && this.game.gameState[0] == 0 && this.game.actionStep[1] == 0) {
                                switch (pollKey) {
                                    case -9:
                                    case -6: {
                                        this.handleCommand(this.showMenu(this.splitLines(this.texts[1]), 0, -1, -1, true, this.command));
                                        this.resetInput();
                                        break;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                if (elapsed < 50L) {
                    Thread.sleep(50L - elapsed);
                }
                currentTimeMillis = System.currentTimeMillis();
                ++this.frameTick;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Picks a stripe direction from game.nextRandom(4). A positive step thins the stripes from 9
     * toward 0 and then clears the transition, so 3 gives frames at 9, 6, 3 and 0. A negative step
     * thickens them from 1 until past 10 and leaves the transition set, so the screen stays
     * covered.
     */
    final void playTransition(int step) {
        this.transition = (byte)this.game.nextRandom(4);
        if (step > 0) {
            this.transitionStep = 9;
            while (this.transitionStep >= 0) {
                this.refresh();
                this.sleep(10);
                this.transitionStep -= step;
            }
            this.transition = -1;
            return;
        }
        this.transitionStep = 1;
        while (this.transitionStep <= 10) {
            this.refresh();
            this.sleep(10);
            this.transitionStep -= step;
        }
    }
    
    /**
     * Moves a cursor forward on key -2 (flag 2) or -4 (flag 1) and backward on key -1 (flag 2) or
     * -3 (flag 1). Flag 4 wraps past either end. For example, position 4 of 5 going forward with
     * flags 6 becomes 0, and without flag 4 it stays 4. A step larger than the room left also
     * stops the move.
     */
    static final int moveCursor(int position, final int count, int key, final int flags, int step) {
        // Flags: 1 left/right keys, 2 up/down keys, 4 wrap around
        if (step <= 0) {
            step = 1;
        }
        if ((key == -2 && (flags & 0x2) != 0x0) || (key == -4 && (flags & 0x1) != 0x0)) {
            if (position + step < count) {
                position += step;
            }
            else if ((flags & 0x4) != 0x0) {
                position = 0;
            }
        }
        if ((key == -1 && (flags & 0x2) != 0x0) || (key == -3 && (flags & 0x1) != 0x0)) {
            if (position >= step) {
                position -= step;
            }
            else if ((flags & 0x4) != 0x0) {
                position = count - 1;
            }
        }
        return position;
    }
    
    /**
     * Blocks until key -5, -7 or -8, then restores returnState. The view is repainted only after a
     * key, while frameTick still advances every 50 ms.
     */
    private void scrollPages(final int pageCount, final byte returnState, final int step) {
        this.pageCount = (short)pageCount;
        this.selectedIndex = 0;
        boolean running = true;
        this.frameTick = 0;
        this.refresh();
        while (running) {
            final int key = this.pollKey(0);
            if (key != 0) {
                this.selectedIndex = moveCursor(this.selectedIndex, pageCount, key, 2, step);
                switch (key) {
                    case -8:
                    case -7:
                    case -5: {
                        running = false;
                        this.screenState = returnState;
                        this.resetInput();
                        break;
                    }
                }
                this.refresh();
            }
            ++this.frameTick;
            this.sleep(50);
        }
    }
    
    /**
     * Adds delta to each 8-bit channel and clamps it to 0-255. Channel 0 is the low byte, passed
     * as blue. For example, 0x808080 with 40 gives 0xA8A8A8.
     */
    final void setShadedColor(final Graphics graphics, final int color, final int delta) {
        final int[] channels = { 0, 0, 0 };
        for (int i = 0; i < 3; ++i) {
            channels[i] = (color >> i * 8 & 0xFF);
            channels[i] += delta;
            channels[i] = Math.min(255, Math.max(0, channels[i]));
        }
        graphics.setColor(channels[2], channels[1], channels[0]);
    }
    
    /**
     * Slides a text panel up from the bottom, accelerating by 4 pixels per frame, and blocks until
     * a result. Keys -5 or -6 with bit 0 give 1, keys -7 or -8 with bit 1 give 2, and bit 2 or no
     * label bits give 4 for any of those keys. A timeout gives 1. When options are shown, the
     * chosen option is added in bits 8 and up.
     */
    final int showPanel(final String s, final int panelFlags, final int timeout, final String[] panelOptions, final int[] spriteInfo) {
        this.panelWidth = (short)(ShopCanvas.screenWidth - this.margins[0] * 2);
        this.spriteInfo = spriteInfo;
        int textWidth = this.panelWidth - this.margins[0] * 2;
        int minHeight = this.lineHeight * 2;
        if (this.spriteInfo != null) {
            final short[] bounds = { 0, 0, 0, 0 };
            this.computeBounds(0, 0, this.spriteInfo[0], bounds, -1);
            textWidth -= bounds[2] - bounds[0];
            minHeight = bounds[3] - bounds[1];
        }
        this.panelFlags = (byte)panelFlags;
        this.panelLines = this.splitLines(s, textWidth);
        // For example, 3 lines at a line height of 15 give 45 pixels, and labels add 15 + 8 to
        // make 68. On a 128-pixel screen that fits within the 104-pixel limit, so pageCount is 0.
        this.panelHeight = (short)Math.max(this.panelLines.length * this.lineHeight, minHeight);
        if ((this.panelFlags & 0x7) != 0x0) {
            this.panelHeight += this.lineHeight + 8;
        }
        if (panelOptions != null) {
            this.panelOptions = panelOptions;
            this.panelHeight += panelOptions.length * this.lineHeight;
        }
        // A panel taller than the screen minus 24 pixels is capped, and the overflow becomes
        // scroll lines, with 2 more when labels take space.
        if (this.panelHeight > ShopCanvas.screenHeight - 24) {
            this.pageCount = (this.panelHeight - ShopCanvas.screenHeight + 24) / this.lineHeight;
            this.panelHeight = (short)(ShopCanvas.screenHeight - 24);
            if ((this.panelFlags & 0x7) != 0x0) {
                this.pageCount += 2;
            }
        }
        else {
            this.pageCount = 0;
        }
        int result = 0;
        this.selectedIndex = 0;
        this.selectedOption = 0;
        int slideStep = 4;
        this.panelY = ShopCanvas.screenHeight;
        final int targetY = ShopCanvas.screenHeight - this.panelHeight - this.margins[1];
        while (this.panelY > targetY) {
            this.panelY -= slideStep;
            if (this.panelY < targetY) {
                this.panelY = (short)targetY;
            }
            slideStep += 4;
            this.refresh();
            this.sleep(10);
        }
        int ticks = 0;
        this.resetInput();
        while (result == 0) {
            final int key = this.pollKey(0);
            if (key != 0) {
                if (panelOptions != null) {
                    this.selectedOption = (byte)moveCursor(this.selectedOption, panelOptions.length, key, 2 | 4, 1);
                    if (this.pageCount > 0) {
                        // When options overflow the panel, each key advances the text view by one
                        // line while more options remain below than scroll lines are left.
                        final int remaining = panelOptions.length - this.selectedOption;
                        if (remaining > this.pageCount - this.selectedIndex) {
                            ++this.selectedIndex;
                        }
                    }
                }
                else if (this.pageCount > 0) {
                    this.selectedIndex = moveCursor(this.selectedIndex, this.pageCount, key, 2, 1);
                }
                switch (key) {
                    case -8:
                    case -7: {
                        if ((this.panelFlags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.panelFlags & 0x2) == 0x2) {
                            result = 2;
                            break;
                        }
                        if ((this.panelFlags & 0x4) == 0x4) {
                            result = 4;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case -5: {
                        if ((this.panelFlags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.panelFlags & 0x1) == 0x1) {
                            result = 1;
                        }
                        if ((this.panelFlags & 0x4) == 0x4) {
                            result = 4;
                            break;
                        }
                        break;
                    }
                }
            }
            this.refresh();
            this.sleep(50);
            ++ticks;
            ++this.frameTick;
            // A positive timeout closes the panel after that many 50 ms ticks, as if confirmed.
            if (timeout > 0 && ticks > timeout) {
                result = 1;
            }
        }
        this.resetInput();
        this.spriteInfo = null;
        if (this.panelOptions != null) {
            result |= this.selectedOption << 8;
        }
        this.panelLines = null;
        this.panelOptions = null;
        if ((panelFlags & 0x8) != 0x0) {
            this.refresh();
        }
        return result;
    }
    
    protected final void showNotify() {
        this.hidden = false;
    }
    
    final void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Wraps per character. A line is cut before the first character that would push it past
     * maxWidth, and explicit newlines also end lines. A trailing empty line is not added.
     */
    final String[] splitLines(final String s, final int maxWidth) {
        final Vector vector = new Vector();
        final int length = s.length();
        String line = "";
        for (int i = 0; i < length; ++i) {
            final char c = s.charAt(i);
            if (c == '\n') {
                vector.addElement(line);
                line = "";
            }
            else {
                final String extended = line + c;
                if (this.font.stringWidth(extended) > maxWidth) {
                    vector.addElement(line);
                    line = "" + c;
                }
                else {
                    line = extended;
                }
            }
        }
        if (line.length() > 0) {
            vector.addElement(line);
        }
        final String[] lines = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            lines[j] = (String)vector.elementAt(j);
        }
        vector.removeAllElements();
        return lines;
    }
    
    /**
     * Splits on '\n' and always adds the remaining text as the last line.
     */
    final String[] splitLines(String s) {
        final Vector vector = new Vector();
        int index;
        while ((index = s.indexOf(10)) > 0) {
            vector.addElement(s.substring(0, index));
            s = s.substring(index + 1);
        }
        vector.addElement(s);
        final String[] lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            lines[i] = (String)vector.elementAt(i);
        }
        vector.removeAllElements();
        return lines;
    }
    
    /**
     * Blocks the caller until paint has run, so each loop iteration on the game thread shows its
     * frame before sleeping.
     */
    final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Writes the same layout readArray expects: a short length followed by the elements. A null
     * array writes length 0, which readArray reads back as null, and an empty array does the same.
     */
    protected final void writeArray(final DataOutputStream dataOutputStream, final Object o, final int type) throws Exception {
        if (o == null) {
            dataOutputStream.writeShort(0);
            return;
        }
        switch (type) {
            case 0: {
                final String[] strings = (String[])o;
                dataOutputStream.writeShort(strings.length);
                for (int i = 0; i < strings.length; ++i) {
                    dataOutputStream.writeUTF(strings[i]);
                }
                return;
            }
            case 1: {
                final int[] ints = (int[])o;
                dataOutputStream.writeShort(ints.length);
                for (int j = 0; j < ints.length; ++j) {
                    dataOutputStream.writeInt(ints[j]);
                }
                return;
            }
            case 2: {
                final short[] shorts = (short[])o;
                dataOutputStream.writeShort(shorts.length);
                for (int k = 0; k < shorts.length; ++k) {
                    dataOutputStream.writeShort(shorts[k]);
                }
                return;
            }
            case 3: {
                final byte[] bytes = (byte[])o;
                dataOutputStream.writeShort(bytes.length);
                dataOutputStream.write(bytes);
                break;
            }
        }
    }
    
    static {
        // Default size used until a header extension supplies the real screen size.
        ShopCanvas.screenWidth = 128;
        ShopCanvas.screenHeight = 128;
    }
}
