/*
 * Runs scene scripts in one emulator. The tests go in the order JUnit chooses, and each starts
 * from the main menu or a new game. They check the greeting dialog, the elder's script and each of
 * its waits, the input lock while a script runs, and selectScript's rules, called directly with
 * the world paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Scene scripts, dialogs, the waits a script runs through, flags, talking and the input lock.
public class ScriptTest {
    /**
     * Index of the elder in Game.actors.
     */
    private static final int ELDER = 12;

    @BeforeClass
    public static void startMidlet() {
        Emu.start();
    }

    private static byte flag(int i) {
        return ((byte[]) Emu.get("Game.eventFlags"))[i];
    }

    @Test
    public void sceneZeroGreetsWithADialogThatFiveCloses() {
        // Starts scene 0 without newGame, because newGame would close the greeting this test
        // inspects.
        Emu.toMainMenu();
        Emu.choose(0);
        assertTrue(Emu.waitFor(10, () -> Emu.num("Game.dialogShowing") == 1));
        assertEquals(1, Emu.num("Game.scriptRunning"));
        int[] screen = Emu.paint();
        // Checks the dialog's painted colours at two points on the left of the screen.
        assertEquals(0x3b6775, Emu.pixel(screen, 20, 240));
        assertEquals(0xffffff, Emu.pixel(screen, 20, 221));
        // The key code of '5' closes the dialog, since it maps to the same action as 5.
        Emu.press('5');
        assertTrue(Emu.waitFor(5, () -> Emu.num("Game.scriptRunning") == 0));
        assertEquals(0, Emu.num("Game.dialogShowing"));
        // The greeting's script raises flag 10 and sets ammo to 10, and afterwards the elder has
        // no script running.
        assertEquals(1, flag(10));
        assertEquals(10, Emu.num("Game.player.ammoPrimary"));
        assertEquals(-1, ((Number) Emu.get(Emu.actor(ELDER), "currentScript")).intValue());
    }

    @Test
    public void talkingRunsTheElderScriptThroughEachWaitWhileInputIsLocked() {
        Emu.newGame();
        short[] player = Emu.stats(0);
        // Places the player at (60,236), beside the elder, so that fire starts a talk.
        player[8] = 60;
        player[9] = 236;
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(5, () -> Emu.num("Game.dialogShowing") == 1));
        assertEquals(10, Emu.num("Game.player.ammoPrimary"));
        // While the script runs, input is locked: holding right leaves x at 60, and the soft key
        // opens no menu (state -1).
        Emu.hold(Emu.RIGHT, 6);
        assertEquals(60, player[8]);
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(-1, Emu.num("MenuScreen.currentState"));
        Object elder = Emu.actor(ELDER);
        Emu.press(Emu.FIRE);
        // move, then animation, path and camera pan, each waited on
        assertTrue(Emu.waitFor(10, () -> Emu.stats(ELDER)[3] == 4));
        assertTrue(Emu.waitFor(30, () -> Emu.stats(ELDER)[3] == 2));
        assertEquals(90, Emu.stats(ELDER)[8]);
        assertTrue(((Number) Emu.get(elder, "resumeLine")).intValue() > 0);
        assertTrue(Emu.waitFor(30, () -> Emu.stats(ELDER)[3] == 9));
        assertTrue(Emu.waitFor(60, () -> Emu.get("Camera.followTarget") == null));
        assertEquals(90 + 32, Emu.stats(ELDER)[8]);
        assertTrue(Emu.waitFor(60, () -> Emu.num("Camera.viewX") == 120 && Emu.num("Camera.viewY") == 200));
        assertTrue(Emu.waitFor(10, () -> ((Number) Emu.get(elder, "pauseFrames")).intValue() > 0));
        assertTrue(Emu.waitFor(20, () -> Emu.num("Game.dialogShowing") == 1));
        assertEquals(1, flag(11));
        assertTrue(Emu.waitFor(5, () -> (Emu.stats(13)[2] & 16) != 0));
        Emu.press('5');
        assertTrue(Emu.waitFor(5, () -> Emu.num("Game.scriptRunning") == 0));
        // When the script ends, the camera follows the player again, input moves the player, and
        // the soft key opens the pause menu (state 5), which the right soft key closes.
        assertTrue(Emu.get("Camera.followTarget") == Emu.get("Game.player"));
        Emu.hold(Emu.RIGHT, 6);
        assertTrue(player[8] > 60);
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(5, Emu.num("MenuScreen.currentState"));
        Emu.press(Emu.SOFT_RIGHT);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void selectScriptTakesTheFirstWhoseFlagHoldsAndTalkOnlyWhenAsked() {
        Emu.newGame();
        Emu.pauseWorld();
        Object elder = Emu.actor(ELDER);
        byte[] flags = (byte[]) Emu.get("Game.eventFlags");
        flags[10] = 0;
        // With flag 10 at 0 the greeting script 0 is chosen. At 1 nothing is chosen unless the
        // elder is the talk target, which gives script 1. At 2 nothing is chosen, and actor 1
        // never gets a script.
        assertEquals(0, Emu.call("Game", "selectScript", elder));
        flags[10] = 1;
        assertEquals(-1, Emu.call("Game", "selectScript", elder));
        Emu.set("Game", "talkTarget", elder);
        assertEquals(1, Emu.call("Game", "selectScript", elder));
        Emu.set("Game", "talkTarget", null);
        flags[10] = 2;
        assertEquals(-1, Emu.call("Game", "selectScript", elder));
        assertEquals(-1, Emu.call("Game", "selectScript", Emu.actor(1)));
        assertNull(Emu.get("Game.talkTarget"));
        Emu.resumeWorld();
    }
}
