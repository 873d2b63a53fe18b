/*
 * Checks KeyState's frame rules without the emulator by writing the action mask straight into
 * actionMask and calling update once per simulated frame. reset runs before each test, so no press
 * or double-press window carries over between tests.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// KeyState's rules: a press shows for one frame, a held key every frame,
// a second press within six frames is a double press.
public class KeyStateTest {

    @Before
    public void clear() {
        KeyState.reset();
    }

    /**
     * Sets the actions down for this frame; update compares them with the frames before to decide
     * pressed, held and double-pressed.
     */
    private static void frame(int keys) {
        KeyState.actionMask = keys;
        KeyState.update();
    }

    @Test
    public void pressShowsOnceWhileHeldShowsEveryFrame() {
        int left = KeyState.keyToAction(3);
        frame(left);
        assertTrue(KeyState.wasPressed(left));
        assertTrue(KeyState.isHeld(left));
        frame(left);
        assertFalse(KeyState.wasPressed(left));
        assertTrue(KeyState.isHeld(left));
        frame(0);
        assertFalse(KeyState.isHeld(left));
        assertTrue(KeyState.wasPressed(0));
    }

    @Test
    public void secondPressWithinSixFramesIsADoublePress() {
        // The first press is frame 0 and the second is frame 2, two frames apart and inside the
        // six-frame window.
        frame(1);
        frame(0);
        frame(1);
        assertTrue(KeyState.wasDoubleTapped(1));
        // A third frame with the key still down is held, not a fresh press, so no double press
        // shows.
        frame(1);
        assertFalse(KeyState.wasDoubleTapped(1));
        KeyState.reset();
        frame(1);
        // Six empty frames put the second press at frame 7, seven frames after the first, which is
        // outside the window.
        for (int i = 0; i < 6; i++) {
            frame(0);
        }
        frame(1);
        assertFalse(KeyState.wasDoubleTapped(1));
    }

    @Test
    public void unmappedKeysGiveNoAction() {
        // 53 is the character code of '5', so the digit key and key code 5 give the same action.
        assertTrue(KeyState.keyToAction(4) == 8);
        assertTrue(KeyState.keyToAction(53) == KeyState.keyToAction(5));
        assertTrue(KeyState.keyToAction(99) == 0);
    }
}
