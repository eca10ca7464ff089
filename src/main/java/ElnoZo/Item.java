package ElnoZo;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Item {
    
    private Board world;
    public byte[] data;

    public Item(Board board) {
        data = new byte[] {0, 0, 0, 0};
        averagePrice = 0;
        world = board;
    }

    public int averagePrice;
    
    /**
     * Level example: with itemsPerShop 5, type 12 gives level 3.
     */
    public final void setType(int type) {
        data[0] = (byte)type;
        // Level derived from the type
        data[1] = (byte)(1 + data[0] / world.itemsPerShop);
        // Count
        data[2] = 0;
        // Category 1 always costs bp on sale; category 2 depends on sale price versus the average
        // buy price (see Player2.sellItem).
        switch (data[0]) {
            case 4:
            case 9:
            case 14:
            case 24:
            case 29:
                data[3] = 1;
                return;
            case 12:
            case 13:
            case 19:
                data[3] = 2;
                return;
            default: data[3] = 0;
        }
    }
    /* Loading & Saving */

    public final void load(DataInputStream in) throws Exception {
        // averagePrice holds the average buy price. Reads in the order save writes.
        data = (byte[])world.canvas.readArray(in, 0, 3);
        // Price
        averagePrice = in.readInt();
    }

    public final void save(DataOutputStream out) throws Exception {
        world.canvas.writeArray(out, data, 3);
        // Price
        out.writeInt(averagePrice);
    }
}
