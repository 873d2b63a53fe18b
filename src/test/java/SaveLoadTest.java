/*
 * Round-trips one GameEntity through save and load on a byte buffer and compares the results field
 * by field. The record carries the static reservePrimary and weaponType along with the instance
 * arrays. Both statics are changed between saving and loading, so the assertions prove that load
 * writes them back and does not keep what was already there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

// Actor and GameEntity save/load: what is written is read back as the same player.
public class SaveLoadTest {

    @Test
    public void playerWrittenAndReadBackIsTheSame() throws Exception {
        GameEntity player = new GameEntity();
        // Twenty-four stats; index 8 and 9 hold the position, as the scene tests read them.
        player.stats = new short[] {0, 0, 24, 0, 0, -1, 0, 2, 60, 80, 0, 0, 0, 0, 0, 3, 0, 0, 0, 60, 20, 500, 0, 90};
        player.params = new int[21];
        player.params[4] = 321;
        player.params[5] = 500;
        player.ammoPrimary = 7;
        player.collisionBox = new short[] {-6, -4, 6, 2};
        GameEntity.reservePrimary = 20;
        GameEntity.weaponType = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        player.save(new DataOutputStream(bytes));

        // These values differ from the saved ones, so the later checks pass only if load restores
        // the statics.
        GameEntity.reservePrimary = 0;
        GameEntity.weaponType = 2;
        GameEntity loaded = new GameEntity();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(player.stats, loaded.stats);
        assertArrayEquals(player.params, loaded.params);
        assertArrayEquals(player.collisionBox, loaded.collisionBox);
        assertEquals(7, loaded.ammoPrimary);
        assertEquals(20, GameEntity.reservePrimary);
        assertEquals(0, GameEntity.weaponType);
        // The loaded entity starts with no script running.
        assertEquals(-1, loaded.currentScript);
    }
}
