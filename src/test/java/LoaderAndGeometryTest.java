/*
 * Checks two low-level rules in plain JUnit with no emulator running. The first test loads the
 * first animation from the built anim.bin twice, once in one pass and once through a stream that
 * gives one byte per read, and requires the same arrays from both. The second test checks that
 * GameUtil.clipRects trims a rectangle to its overlap with another.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

// Rules under the loaders and the drawing: an animation read from any stream, rectangles clipped.
public class LoaderAndGeometryTest {

    @Test
    public void animationLoadsTheSameFromAStreamThatGivesOneByteAtATime() throws Exception {
        byte[] data = Files.readAllBytes(Paths.get("target/classes/bin/anim.bin"));
        // anim.bin: a count, count + 1 offsets, then the animations; the player's is the first
        byte[] player = Arrays.copyOfRange(data, 2 + 4 * (((data[0] & 0xff) << 8 | (data[1] & 0xff)) + 1), data.length);
        TileMap2 whole = TileMap2.load(new DataInputStream(new ByteArrayInputStream(player)));
        // Each bulk read is capped at one byte, so TileMap2.load gets its data only as short
        // reads; the arrays must still match the one-pass load.
        TileMap2 pieces = TileMap2.load(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(player)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertArrayEquals(whole.groupFlags, pieces.groupFlags);
        assertArrayEquals(whole.groupStarts, pieces.groupStarts);
        assertArrayEquals(whole.links, pieces.links);
    }

    @Test
    public void clipRectsKeepsTheOverlapAndRejectsRectanglesRightOrBelow() {
        int[] b = {0, 0, 100, 100};
        int[] a = {50, 60, 150, 160};
        // Rectangles are left, top, right, bottom. The overlap of (50,60,150,160) with
        // (0,0,100,100) is (50,60,100,100), and a is trimmed to it in place.
        assertTrue(GameUtil.clipRects(a, b));
        assertArrayEquals(new int[] {50, 60, 100, 100}, a);
        // A left edge of 110 lies past b's right edge of 100, and the next rectangle's top of 110
        // lies below its bottom, so both give false.
        assertFalse(GameUtil.clipRects(new int[] {110, 10, 150, 20}, b));
        assertFalse(GameUtil.clipRects(new int[] {10, 110, 20, 150}, b));
    }
}
