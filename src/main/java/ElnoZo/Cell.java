package ElnoZo;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * data: 0 region, 1 number in the region, 2 room type, 3 owner id (0 for none), 4 and 5 tile coordinates.
 */
public final class Cell {
    
    private Board world;
    public byte[] data;
    public int value;

    public Cell(Board board, int region, int number, int startValue, int tileX, int tileY) {
        data = new byte[] {0, 0, 0, 0, 0, 0};
        value = 0;
        world = board;
        // Cat
        data[0] = (byte)region;
        // Sub cat
        data[1] = (byte)number;
        // Value
        value = startValue;
        // Reset the rest (2,3)
        reset();
        // 4,5
        data[4] = (byte)tileX;
        data[5] = (byte)tileY;
    }

    /**
     * Clears room type and owner but keeps value, which includes room upgrades.
     */
    public final void reset() {
        // Room type
        data[2] = 0;
        // Owner id
        data[3] = 0;
    }

    /* Loading & Saving */

    public final void load(DataInputStream in) throws Exception {
        // Reads in the order save writes: data array, then value.
        data = (byte[])world.canvas.readArray(in, 0, 3);
        // Value
        value = in.readInt();
    }

    public final void save(DataOutputStream out) throws Exception {
        world.canvas.writeArray(out, data, 3);
        out.writeInt(value);
    }
}
