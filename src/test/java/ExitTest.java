import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The MIDlet's life in one fresh emulator, in order: continue with no save yet,
// pause and resume, then 卸甲归田 ends it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {

    /**
     * One emulator for the whole class; the name order t1, t2, t3 matters, since t3 ends the
     * MIDlet.
     */
    @BeforeClass
    public static void startMidlet() {
        Emu.start();
    }

    @Test
    public void t1ContinueWithNoSaveLeavesTheMainMenu() {
        Emu.choose(1);
        assertEquals(2, Emu.num("Game.gameState"));
        assertEquals(1, Emu.num("Game.menuIndex"));
    }

    @Test
    public void t2PauseAppHoldsTheGameAndStartAppGoesOn() throws Exception {
        Emu.newGame();
        // as a phone does on a call: pauseApp, its own screen, then startApp
        MIDletBridge.getMIDletAccess().pauseApp();
        // Another displayable on screen takes the canvas away as a call would.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("call"));
        // An unchanged frameTick over five frames shows the game loop stopped.
        int tick = Emu.num("Game.frameTick");
        Emu.frames(5);
        assertEquals(tick, Emu.num("Game.frameTick"));
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(Emu.waitFor(10, () -> Emu.num("Game.frameTick") > tick));
        assertEquals(4, Emu.num("Game.gameState"));
    }

    @Test
    public void t3ExitItemEndsTheMidlet() {
        Emu.toMainMenu();
        Emu.choose(4);
        assertEquals(0, Emu.num("Game.running"));
        // After the exit item the canvas reference is cleared.
        assertNull(Emu.get("CMIDlet.canvas"));
    }
}
