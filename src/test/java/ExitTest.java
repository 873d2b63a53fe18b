import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// 卸甲归田 ends the MIDlet: destroyApp stops the game loop and lets the canvas go.
public class ExitTest {

    @Test
    public void exitItemEndsTheMidlet() {
        Emu.start();
        Emu.choose(4);
        assertEquals(0, Emu.num("Game.running"));
        assertNull(Emu.get("CMIDlet.canvas"));
    }
}
