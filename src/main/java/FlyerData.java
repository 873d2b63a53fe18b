/*
 * Loads a packed binary resource into static arrays. load reads five count-prefixed sections from
 * one DataInputStream in a fixed order. Each reader consumes exactly its own section, so the next
 * one starts at the right offset. Only the last two sections are kept, in pathOffsets and
 * pathSegments. Any read failure is printed and leaves those fields as they were.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class FlyerData {
    /**
     * One array per path; the values are signed bytes widened to short, and every array has an
     * even length.
     */
    public static short[][] pathOffsets;
    /**
     * Indexed [path][segment], with each segment holding three shorts as read from the file.
     */
    public static short[][][] pathSegments;

    public static final void load() {
        DataInputStream dis = null;
        try {
            InputStream is = "".getClass().getResourceAsStream("/bin/flyer.bin");
            dis = new DataInputStream(is);
            // The first three sections are parsed only to move the stream past them and their
            // results are dropped, so these calls must stay in file order.
            readTriples(dis);
            readFrameInfo(dis);
            readRects(dis);
            pathOffsets = readPathOffsets(dis);
            pathSegments = readPathSegments(dis);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads a group count, then for each group an entry count followed by that many three-short
     * entries. A negative count throws NegativeArraySizeException, which load catches.
     */
    private static short[][][] readTriples(DataInputStream dis) throws Exception {
        short outerCount = dis.readShort();
        short[][][] result = new short[outerCount][][];
        for (int i = 0; i < outerCount; i++) {
            short middleCount = dis.readShort();
            short[][] middle = new short[middleCount][];
            for (int j = 0; j < middleCount; j++) {
                short a = dis.readShort();
                short b = dis.readShort();
                short c = dis.readShort();
                middle[j] = new short[]{a, b, c};
            }
            result[i] = middle;
        }
        return result;
    }

    private static short[][][] readFrameInfo(DataInputStream dis) throws Exception {
        short outerCount = dis.readShort();
        short[][][] result = new short[outerCount][][];
        for (int i = 0; i < outerCount; i++) {
            short middleCount = dis.readShort();
            short[][] middle = new short[middleCount][];
            for (int j = 0; j < middleCount; j++) {
                short[] entry = new short[14];
                entry[0] = dis.readShort();
                entry[1] = dis.readShort();
                entry[2] = dis.readShort();
                entry[3] = dis.readShort();
                entry[4] = dis.readShort();
                // Negative angles are shifted up by 360 once, so -90 becomes 270; values below
                // -360 stay negative.
                if (entry[4] < 0) {
                    entry[4] += 360;
                }
                // Maps degrees onto a reversed 256 step scale in int arithmetic: 90 gives 256 -
                // 23040/360 = 192, 0 gives 256 and 270 gives 64.
                entry[4] = (short) (256 - (entry[4] * 256) / 360);
                entry[5] = dis.readShort();
                entry[6] = dis.readShort();
                entry[7] = dis.readShort();
                entry[8] = dis.readShort();
                entry[9] = dis.readShort();
                entry[10] = dis.readShort();
                entry[11] = dis.readShort();
                entry[12] = dis.readShort();
                entry[13] = dis.readShort();
                middle[j] = entry;
            }
            result[i] = middle;
        }
        return result;
    }

    /**
     * Same layout as readTriples but with five shorts per entry.
     */
    private static short[][][] readRects(DataInputStream dis) throws Exception {
        short outerCount = dis.readShort();
        short[][][] result = new short[outerCount][][];
        for (int i = 0; i < outerCount; i++) {
            short middleCount = dis.readShort();
            short[][] middle = new short[middleCount][];
            for (int j = 0; j < middleCount; j++) {
                short[] entry = new short[5];
                entry[0] = dis.readShort();
                entry[1] = dis.readShort();
                entry[2] = dis.readShort();
                entry[3] = dis.readShort();
                entry[4] = dis.readShort();
                middle[j] = entry;
            }
            result[i] = middle;
        }
        return result;
    }

    private static short[][] readPathOffsets(DataInputStream dis) throws Exception {
        short count = dis.readShort();
        short[][] result = new short[count][];
        for (int i = 0; i < count; i++) {
            // The stored count is doubled, so a stored 3 reads six bytes; each byte is read
            // signed, so 0xFF becomes -1.
            int len = dis.readShort() << 1;
            short[] arr = new short[len];
            for (int j = 0; j < len; j++) {
                arr[j] = (short) dis.readByte();
            }
            result[i] = arr;
        }
        return result;
    }

    private static short[][][] readPathSegments(DataInputStream dis) throws Exception {
        short outerCount = dis.readShort();
        short[][][] result = new short[outerCount][][];
        for (int i = 0; i < outerCount; i++) {
            short middleCount = dis.readShort();
            short[][] middle = new short[middleCount][];
            for (int j = 0; j < middleCount; j++) {
                short[] entry = new short[3];
                entry[0] = dis.readShort();
                entry[1] = dis.readShort();
                entry[2] = dis.readShort();
                middle[j] = entry;
            }
            result[i] = middle;
        }
        return result;
    }
}
