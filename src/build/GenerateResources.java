/*
 * Builds the game's data file shr.png, its image file shrimg.png and four MIDI files from
 * texts.txt and level0.txt. The static helpers image, sprite, part, group and animation append to
 * shared lists whose indices become ids, so every id depends on the order of calls in main; main
 * then writes those lists out in that same order. Images are encoded first so that table 3 can
 * hold their offsets. The shr.png body goes into its own buffer, because set and level offsets are
 * absolute: the header length plus the body bytes written so far. The header, with the final size,
 * is written in front only once the body is complete.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the resources the game reads, from the plain sources in src/main/data:
 *
 * <pre>
 *   java src/build/GenerateResources.java [srcDir (default src/main/data)] [outDir (default target/generated-resources)]
 * </pre>
 *
 * <ul>
 * <li>outDir/shr.png: the data file ShopCanvas reads (not a PNG; big-endian DataOutputStream):
 *     header, resource tables 0..5, title, the text table (srcDir/texts.txt), the sprite table,
 *     sprite groups, animations, the screen size, then sprite sets 0..5 and the level record
 *     (srcDir/level0.txt) at the offsets that tables 4 and 5 give.</li>
 * <li>outDir/shrimg.png: the images, one record each (i16 length + PNG bytes) at the offsets of
 *     table 3. Every image is a plain rectangle of one colour, one colour per kind of sprite.</li>
 * <li>outDir/s0.mid .. s3.mid: the smallest valid standard MIDI file (one empty track).</li>
 * </ul>
 *
 * The sprites, groups, animations and sprite sets are defined in main() below.
 */
public class GenerateResources {

    /** Screen size put in the header extension: MicroEmulator's full-screen Canvas is 176x220. */
    static final int SCREEN_W = 176, SCREEN_H = 220;

    /**
     * Shared registries: the position of an entry in each list is the id that other entries use,
     * so ids shift if the calls in main are reordered. Images and sprites are written out in list
     * order.
     */
    static final List<int[]> images = new ArrayList<>();    // {width, height, argb}
    static final List<int[]> sprites = new ArrayList<>();   // {image, x, y, width, height}
    /**
     * groups holds raw part words. Each animation is an array of variants, and each variant is a
     * list of frame entries; its key sits at the same index in animationKeys.
     */
    static final List<int[]> groups = new ArrayList<>();    // part words
    static final List<int[][]> animations = new ArrayList<>(); // variants of frame entries
    static final List<Integer> animationKeys = new ArrayList<>();

    /**
     * The returned index is also the image's record index in shrimg.png and in table 3.
     */
    static int image(int width, int height, int argb) {
        images.add(new int[] {width, height, argb});
        return images.size() - 1;
    }

    /**
     * Every sprite made here starts at the image's top-left corner, so sprites of different sizes
     * cut from one image overlap from that corner.
     */
    static int sprite(int image, int width, int height) {
        sprites.add(new int[] {image, 0, 0, width, height});
        return sprites.size() - 1;
    }

    /**
     * Sets list image ids, not sprite ids, so main maps each sprite back to its image here.
     */
    static int imageOf(int sprite) {
        return sprites.get(sprite)[0];
    }

    /** A whole image of its own as one sprite: the plain placeholder of one kind. */
    static int box(int width, int height, int argb) {
        return sprite(image(width, height, argb), width, height);
    }

    /** Part word: sprite in bits 20-30, dx + 512 in bits 10-19, dy + 512 in bits 0-9. */
    static int part(int sprite, int dx, int dy) {
        // Example: part(3, -2, 0) = 3 << 20 | 510 << 10 | 512 = 3668480. With sprite below 2048
        // and dx, dy within -512..511, bit 31 stays clear; group() uses that bit.
        return sprite << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** Frame entry that refers to a new group of parts. */
    static int group(int... parts) {
        // Bit 31 marks a group reference and the low bits hold the group index: the third group
        // gives 0x80000002.
        groups.add(parts);
        return 0x80000000 | (groups.size() - 1);
    }

    /**
     * The key is stored as given. The animation count and the layer entries are written as single
     * bytes, and 26 animations are made here.
     */
    static int animation(int key, int[]... variants) {
        animations.add(variants);
        animationKeys.add(key);
        return animations.size() - 1;
    }

    /** One variant holding one single-part entry. */
    static int still(int sprite) {
        return animation(0, new int[] {part(sprite, 0, 0)});
    }

    public static void main(String[] args) throws Exception {
        // Missing arguments fall back to the defaults shown in the class comment.
        Path src = Path.of(args.length > 0 ? args[0] : "src/main/data");
        Path out = Path.of(args.length > 1 ? args[1] : "target/generated-resources");
        Files.createDirectories(out);
        // The texts are read before any sprite is made, because the character colours come from
        // entry 9.
        String[] texts = readTexts(src.resolve("texts.txt"));

        // Sprite sets 0..5: {image ids, frame entries}.
        int[][][] sets = new int[6][][];
        // The splash (set 0) and the menu background (set 1) fill the screen: nothing else clears it.
        int splash = box(SCREEN_W, SCREEN_H, 0xFF8B1A1A);
        // Each set pairs the image ids it needs with its frame entries; here that is one part at
        // offset 0 drawing the whole-screen sprite.
        sets[0] = new int[][] {{imageOf(splash)}, {part(splash, 0, 0)}};
        int menuBackground = box(SCREEN_W, SCREEN_H, 0xFF1E4D2B);
        sets[1] = new int[][] {{imageOf(menuBackground)}, {part(menuBackground, 0, 0)}};

        // Set 2, the interface parts: frame 0 panel corners and edges, 1 soft-key and scroll hints,
        // 2 the cursor arrows beside the selected item, 3 the digits 0..9 of the money display.
        int border = image(8, 8, 0xFF5A3A1E);
        // All three sprites are cut from the top-left of the same 8x8 image, so they share one
        // image record.
        int corner = sprite(border, 4, 4), edgeH = sprite(border, 8, 2), edgeV = sprite(border, 2, 6);
        int hint = box(6, 6, 0xFFFFC000);
        int arrow = box(4, 7, 0xFFFF3030);
        int digit = box(5, 7, 0xFFF0F0F0);
        int[] digits = new int[10];
        // All ten digits use the same sprite at the same offset and differ only by their position
        // in the group.
        for (int d = 0; d < 10; d++) {
            digits[d] = part(digit, 0, 0);
        }
        // The bottom edge is drawn 4 px below the panel and the right edge 4 px right of it.
        sets[2] = new int[][] {{border, imageOf(hint), imageOf(arrow), imageOf(digit)}, {
            group(part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0),
                  part(edgeH, 0, 0), part(edgeV, 0, 0), part(edgeH, 0, -4), part(edgeV, -4, 0)),
            group(part(hint, 5, -4), part(hint, 5, -4), part(hint, -5, -4), part(hint, -5, -4)),
            group(part(arrow, -2, 0), part(arrow, 2, 0)),
            group(digits)}};
        // Sets 3 and 4 follow the same one-image, one-part shape as sets 0 and 1.
        int exitScreen = box(SCREEN_W, SCREEN_H, 0xFF202040);
        sets[3] = new int[][] {{imageOf(exitScreen)}, {part(exitScreen, 0, 0)}};
        int logo = box(96, 40, 0xFF2060A0);
        sets[4] = new int[][] {{imageOf(logo)}, {part(logo, 0, 0)}};
        // Set 5 is drawn behind dialogs, menus and lists: a translucent dark screen.
        int shade = box(SCREEN_W, SCREEN_H, 0x60000000);
        sets[5] = new int[][] {{imageOf(shade)}, {part(shade, 0, 0)}};

        // Level images: objects, terrain kinds, roadblock, characters, HUD icons, dice.
        int firstLevelImage = images.size();
        // From here on, images (ids from firstLevelImage, which is 9 with the calls above) go into
        // the level record's image list.
        int road = box(16, 16, 0xFF808080);
        int grass = box(16, 16, 0xFF3C8C3C);
        int lot = box(14, 14, 0xFFD2B48C);
        int[] roomColours = {0xFFFF8C00, 0xFFFF69B4, 0xFF4169E1, 0xFF00CED1, 0xFFFFD700, 0xFF8B4513};
        int[] rooms = new int[6];
        // Each room kind gets its own 8x8 colour. rooms[t] keeps the still animation id, not the
        // sprite id.
        for (int t = 0; t < 6; t++) {
            rooms[t] = still(box(8, 8, roomColours[t]));
        }
        int news = still(box(14, 14, 0xFFFFE040));
        int bank = still(box(14, 14, 0xFF20A080));
        int card = still(box(14, 14, 0xFF9060E0));
        int station = still(box(14, 14, 0xFF40C0E0));
        int secretShop = still(box(14, 14, 0xFFE040E0));
        int roadblock = still(box(12, 12, 0xFF800000));
        // Characters 1..6 in their colours (text 9): walker 10x12 and portrait 24x24 of one image.
        String[] colours = texts[9].split("\n");
        int[] walkers = new int[6], portraits = new int[6];
        for (int c = 0; c < 6; c++) {
            // Each line of text 9 is parsed as a decimal int and made opaque by the OR with
            // 0xFF000000, so text 9 needs at least six such lines.
            int img = image(24, 24, 0xFF000000 | Integer.parseInt(colours[c]));
            // Walker and portrait are two sprites of one 24x24 image; the walker is its top-left
            // 10x12 corner.
            int walk = part(sprite(img, 10, 12), 0, 0), face = part(sprite(img, 24, 24), 0, 0);
            // Variants 0-3 stand facing direction 0-3, 4-7 walk; 4 frames of 4 px (key bits 10-15)
            // cross one 16 px tile.
            int[] stand = {walk}, step = {walk, walk, walk, walk};
            // Eight variants: four standing variants of one entry, then four walking variants of
            // four entries, all drawing the same sprite.
            walkers[c] = animation(4 << 10, stand, stand, stand, stand, step, step, step, step);
            // Variant = illness 0..3; variant 0 is also the dialog icon.
            portraits[c] = animation(0, new int[] {face}, new int[] {face}, new int[] {face}, new int[] {face});
        }
        // The four HUD icons are four variants of one animation, each with its own 8x8 image.
        int hud = animation(0, new int[] {part(box(8, 8, 0xFFFFD700), 0, 0)},
                new int[] {part(box(8, 8, 0xFF87CEFA), 0, 0)},
                new int[] {part(box(8, 8, 0xFFE04040), 0, 0)},
                new int[] {part(box(8, 8, 0xFF40C040), 0, 0)});
        // Die faces 1..6, told apart only by their width (6 .. 16 px).
        int dieImage = image(16, 12, 0xFFFFFFFF);
        int[] faces = new int[6];
        for (int f = 0; f < 6; f++) {
            // Face f (0..5) is 6 + 2f pixels wide: face 0 is 6 px and face 5 is 16 px, the whole
            // die image.
            faces[f] = part(sprite(dieImage, 6 + 2 * f, 12), 0, 0);
        }
        int dice = animation(0, faces);

        // Layer 0: animation of terrain kind k + 1; layer 1: overlays 1..5, walkers of characters
        // 1..6, portraits of characters 1..6, HUD icons, dice.
        byte[] layer0 = new byte[24], layer1 = new byte[19];
        for (int k = 0; k < 24; k++) {
            // k picks the kind: 0-5 rooms, 6 news, 7 bank, 8-17 card, 18-22 station, 23 secret
            // shop. For example, k = 10 gives card. The cast stores the animation id in one byte.
            layer0[k] = (byte) (k < 6 ? rooms[k] : k == 6 ? news : k == 7 ? bank : k < 18 ? card : k < 23 ? station : secretShop);
        }
        for (int k = 0; k < 5; k++) {
            // Overlays 1..5 all use the roadblock animation.
            layer1[k] = (byte) roadblock;
        }
        for (int c = 0; c < 6; c++) {
            // Character c's walker is at 5 + c and its portrait at 11 + c; for example, character
            // index 2 uses slots 7 and 13.
            layer1[5 + c] = (byte) walkers[c];
            layer1[11 + c] = (byte) portraits[c];
        }
        layer1[17] = (byte) hud;
        layer1[18] = (byte) dice;
        // points: sprite of object 1..17; 1..11 roads, 17 lot, the rest grass.
        short[] points = new short[2 * 17];
        for (int o = 1; o <= 17; o++) {
            // Each object takes two shorts. Only the first, the sprite id, is set; the second
            // stays 0. For example, object 12 gets grass and object 17 gets lot.
            points[2 * (o - 1)] = (short) (o <= 11 ? road : o == 17 ? lot : grass);
        }
        // The level lists every image made from firstLevelImage on, in id order: 26 ids, 9..34,
        // with the calls above.
        short[] levelImages = new short[images.size() - firstLevelImage];
        for (int i = 0; i < levelImages.length; i++) {
            levelImages[i] = (short) (firstLevelImage + i);
        }

        // shrimg.png, and table 3 = the offset of each image record.
        ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
        DataOutputStream imageOut = new DataOutputStream(imageFile);
        int[] imageOffsets = new int[images.size()];
        // Each record is a 2-byte length followed by the PNG bytes. The offset is taken before the
        // length is written, so it points at the length and is counted from the start of
        // shrimg.png.
        for (int i = 0; i < images.size(); i++) {
            byte[] png = png(images.get(i));
            imageOffsets[i] = imageOut.size();
            imageOut.writeShort(png.length);
            imageOut.write(png);
        }

        // Body of shr.png after the header and the tables; records come last.
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        body.writeUTF("shr"); // title, read and discarded
        // This writes the text count, then each text as modified UTF-8 with its own 2-byte length.
        // writeUTF throws if a text encodes to more than 65535 bytes.
        body.writeShort(texts.length);
        for (String text : texts) {
            body.writeUTF(text);
        }
        body.writeShort(0); // unused int array
        body.writeShort(sprites.size());
        for (int[] s : sprites) {
            // The first int holds the image in its top byte and x, y biased by 2048 into 12 bits
            // each; with x = y = 0 it is image << 24 | 0x800800. The second holds width and height
            // in 12-bit fields, so 176x220 gives 0x0B00DC.
            body.writeInt(s[0] << 24 | (s[1] + 2048) << 12 | (s[2] + 2048));
            body.writeInt(0 << 24 | s[3] << 12 | s[4]); // transform 0 (none)
        }
        body.writeShort(groups.size());
        for (int[] g : groups) {
            writeInts(body, g);
        }
        // The animation count is one byte. Each animation is its key, a one-byte variant count,
        // then each variant as a counted int list.
        body.writeByte(animations.size());
        for (int a = 0; a < animations.size(); a++) {
            body.writeInt(animationKeys.get(a));
            body.writeByte(animations.get(a).length);
            for (int[] variant : animations.get(a)) {
                writeInts(body, variant);
            }
        }
        // Header extension: ignored byte, screen width and height, no key remapping.
        body.writeByte(0);
        body.writeShort(SCREEN_W);
        body.writeShort(SCREEN_H);
        body.writeByte(0);

        // These are the bytes before the body: the header int, three empty table counts, table 3
        // (count plus one int per image), table 4 (count plus six ints) and table 5 (count plus
        // one int). With 35 images that is 4 + 6 + 142 + 26 + 6 = 184.
        int head = 4 + 3 * 2 + (2 + 4 * images.size()) + (2 + 4 * sets.length) + (2 + 4);
        int[] setOffsets = new int[sets.length];
        for (int i = 0; i < sets.length; i++) {
            // Offsets are absolute within shr.png, so head is added to the body position, and each
            // is taken before its set is written. A set is written as its image ids as shorts,
            // then its frame entries as ints.
            setOffsets[i] = head + body.size();
            writeShorts(body, toShorts(sets[i][0]));
            writeInts(body, sets[i][1]);
        }
        // The level record follows the last set, and table 5 holds its offset.
        int levelOffset = head + body.size();
        writeLevel(body, src.resolve("level0.txt"), levelImages, layer0, layer1, points);

        ByteArrayOutputStream dataFile = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(dataFile);
        int size = head + body.size();
        // The size shares the first int with the table count and the extension flag, leaving 23
        // bits, hence the 0x7FFFFF limit.
        if (size > 0x7FFFFF) {
            throw new IllegalStateException("shr.png too large: " + size);
        }
        // 6 << 24 puts the table count in the top byte, and 1 << 23 sets the extension bit.
        data.writeInt(6 << 24 | 1 << 23 | size); // 6 tables, extension present, file size
        data.writeShort(0); // tables 0..2 are not used
        data.writeShort(0);
        data.writeShort(0);
        writeInts(data, imageOffsets);
        writeInts(data, setOffsets);
        writeInts(data, new int[] {levelOffset});
        bodyBytes.writeTo(data);
        // This checks that head matches the bytes actually written before the body; if it did not,
        // every offset in tables 4 and 5 would point to the wrong place.
        if (data.size() != size) {
            throw new IllegalStateException("size " + data.size() + " != " + size);
        }

        Files.write(out.resolve("shr.png"), dataFile.toByteArray());
        Files.write(out.resolve("shrimg.png"), imageFile.toByteArray());
        // MThd: format 0, 1 track, 96 ticks per quarter; MTrk: end-of-track at delta 0.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                       'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        // The same bytes are written to all four files.
        for (int i = 0; i < 4; i++) {
            Files.write(out.resolve("s" + i + ".mid"), midi);
        }
        System.out.println("GenerateResources: " + out + ": shr.png " + size + " bytes, shrimg.png "
                + imageFile.size() + " bytes (" + images.size() + " images), s0..s3.mid");
    }

    /**
     * texts.txt: "#N role" starts entry N; the lines after it are its lines. Other lines starting
     * with "#" are comments, empty lines are skipped and trailing blanks are cut.
     */
    static String[] readTexts(Path file) throws IOException {
        Map<Integer, List<String>> entries = new LinkedHashMap<>();
        List<String> current = null;
        int number = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            number++;
            // Trailing spaces, tabs and carriage returns are cut, so CRLF files read like LF
            // files.
            line = line.replaceAll("[ \\t\\r]+$", "");
            if (line.matches("#\\d+.*")) {
                // The digits after '#', up to the first non-digit, give the index: '#12 role'
                // gives 12.
                int index = Integer.parseInt(line.substring(1).split("\\D", 2)[0]);
                if (entries.containsKey(index)) {
                    throw new IllegalArgumentException(file + ":" + number + ": entry " + index + " given twice");
                }
                current = new ArrayList<>();
                entries.put(index, current);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // A text line is only accepted after an entry header has been seen.
                if (current == null) {
                    throw new IllegalArgumentException(file + ":" + number + ": text before the first entry");
                }
                current.add(line);
            }
        }
        // Indices must run 0..size-1 without gaps. For example, entries 0, 1 and 3 give an array
        // of 3 and fail at entry 2. An entry with only a header also fails.
        String[] texts = new String[entries.size()];
        for (int i = 0; i < texts.length; i++) {
            if (!entries.containsKey(i) || entries.get(i).isEmpty()) {
                throw new IllegalArgumentException(file + ": entry " + i + " missing or empty");
            }
            // An entry's lines are joined with newlines, which main splits again for text 9.
            texts[i] = String.join("\n", entries.get(i));
        }
        return texts;
    }

    /**
     * The level record as ShopCanvas.loadState reads it, from level0.txt: "name", "layout" (12
     * bytes), "masks" (5 ints), "legend char object terrain overlay region|-" lines, and the grid
     * after "map". Lots (a region given) are numbered in reading order.
     */
    static void writeLevel(DataOutputStream out, Path file, short[] imageIds, byte[] layer0, byte[] layer1,
                           short[] points) throws IOException {
        String name = null;
        int[] layout = null, masks = null;
        Map<Character, int[]> legend = new LinkedHashMap<>(); // {object, terrain, overlay, region or -1}
        List<String> map = new ArrayList<>();
        boolean inMap = false;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Lines are stripped at both ends, so map rows lose their outer blanks. Blank lines
            // and lines starting with '#' are skipped even inside the map.
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+");
            // After the 'map' keyword, every remaining line is a grid row, even one that begins
            // with a keyword.
            if (inMap) {
                map.add(line);
            } else if (w[0].equals("name")) {
                name = w[1];
            } else if (w[0].equals("layout")) {
                layout = numbers(w, 12);
            } else if (w[0].equals("masks")) {
                masks = numbers(w, 5);
            } else if (w[0].equals("legend")) {
                // Only the first character of the second word is the key, so a later legend line
                // for the same character replaces the earlier one.
                legend.put(w[1].charAt(0), new int[] {Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                        Integer.parseInt(w[4]), w[5].equals("-") ? -1 : Integer.parseInt(w[5])});
            } else if (w[0].equals("map")) {
                inMap = true;
            } else {
                throw new IllegalArgumentException(file + ": unknown line: " + line);
            }
        }
        // name, layout and masks must have been given, and the map needs at least one row; the
        // first row's length fixes the width for all rows.
        int rows = map.size(), columns = map.get(0).length();
        int[][] grid = new int[rows][columns];
        List<String> lots = new ArrayList<>();
        // These are lot counters per region; region numbers must be below 32.
        int[] lotsPerRegion = new int[32];
        for (int y = 0; y < rows; y++) {
            if (map.get(y).length() != columns) {
                throw new IllegalArgumentException(file + ": map row " + y + " is not " + columns + " wide");
            }
            for (int x = 0; x < columns; x++) {
                int[] f = legend.get(map.get(y).charAt(x));
                if (f == null) {
                    throw new IllegalArgumentException(file + ": no legend for '" + map.get(y).charAt(x) + "'");
                }
                int lotNumber = 0;
                if (f[3] >= 0) {
                    // Each cell with a region becomes a new lot, in row-by-row reading order. For
                    // example, two cells of region 2 give the lots '2\n1' and '2\n2' with lot
                    // numbers 1 and 2. Cells without a region keep lot number 0.
                    lots.add(f[3] + "\n" + ++lotsPerRegion[f[3]]);
                    lotNumber = lots.size();
                }
                // Each cell has five fields: object, terrain, overlay, lot number, and a fifth
                // that is always 0.
                int[] values = {f[0], f[1], f[2], lotNumber, 0};
                for (int k = 0; k < 5; k++) {
                    // A value with any bit outside its mask is rejected, which also rejects
                    // negative values unless the mask has the sign bit. Field k is then shifted to
                    // layout[k + 1]: for example, object 5 with mask 31 and layout[1] = 0 fills
                    // bits 0-4. layout[0] is written out but not used for packing.
                    if ((values[k] & masks[k]) != values[k]) {
                        throw new IllegalArgumentException(file + ": field " + (k + 1) + " too large at " + x + "," + y);
                    }
                    grid[y][x] |= values[k] << layout[k + 1];
                }
            }
        }
        out.writeUTF(name);
        writeShorts(out, imageIds);
        out.writeShort(0); // names (never read)
        out.writeShort(0); // values (never read)
        for (int b : layout) {
            out.writeByte(b);
        }
        for (int m : masks) {
            out.writeInt(m);
        }
        // The count is the number of objects (17), but all 34 shorts follow it.
        out.writeShort(points.length / 2);
        for (short p : points) {
            out.writeShort(p);
        }
        out.writeShort(layer0.length);
        out.write(layer0);
        out.writeShort(layer1.length);
        out.write(layer1);
        // Table n (n = lot number) holds "region\nnumber in region" and no ints.
        out.writeShort(lots.size());
        for (String lot : lots) {
            // Each lot table holds one string followed by zero ints.
            out.writeShort(1);
            out.writeUTF(lot);
            out.writeShort(0);
        }
        // Width and height are single bytes; all cells follow, row by row.
        out.writeByte(columns);
        out.writeByte(rows);
        for (int[] row : grid) {
            for (int cell : row) {
                out.writeInt(cell);
            }
        }
    }

    static int[] numbers(String[] words, int count) {
        // The line must hold the keyword plus exactly count numbers, or it is rejected.
        if (words.length != count + 1) {
            throw new IllegalArgumentException(words[0] + " needs " + count + " numbers");
        }
        int[] n = new int[count];
        for (int i = 0; i < count; i++) {
            n[i] = Integer.parseInt(words[i + 1]);
        }
        return n;
    }

    /**
     * This writes the count as a short, then the values; every counted list in both files has this
     * shape.
     */
    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (short v : values) {
            out.writeShort(v);
        }
    }

    /**
     * Each int is narrowed to 16 bits; the image ids used here are far below that limit.
     */
    static short[] toShorts(int[] values) {
        short[] s = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            s[i] = (short) values[i];
        }
        return s;
    }

    /** A plain PNG of one colour. */
    static byte[] png(int[] image) throws IOException {
        // Every pixel gets the same ARGB value, alpha included, so the shade image stays
        // translucent.
        BufferedImage picture = new BufferedImage(image[0], image[1], BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image[1]; y++) {
            for (int x = 0; x < image[0]; x++) {
                picture.setRGB(x, y, image[2]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", bytes);
        // The length prefix in shrimg.png is a signed short, so the PNG must fit in 32767 bytes.
        if (bytes.size() > Short.MAX_VALUE) {
            throw new IllegalStateException("image too large");
        }
        return bytes.toByteArray();
    }
}
