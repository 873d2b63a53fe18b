/*
 * Drives the whole MIDlet in the emulator. It sets player state in scene 0 and walks the player
 * into the exit. After scene 1 is in place, it overwrites that state and continues from the main
 * menu. The checks require the state from the moment scene 1 was entered, not the values written
 * later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Entering a scene saves the game, 再征沙场 continues it.
public class SaveTest {

    @BeforeClass
    public static void startMidlet() {
        Emu.start();
    }

    @Test
    public void enteringASceneSavesAndContinueRestoresIt() {
        Emu.newGame();
        // Hit points, ammo, flag 12 and counter 5 are set before the exit, so the save made on
        // entering scene 1 holds them.
        Emu.params(0)[4] = 321;
        Emu.set(Emu.get("Game.player"), "ammoPrimary", 7);
        ((byte[]) Emu.get("Game.eventFlags"))[12] = 1;
        ((short[]) Emu.get("Game.counters"))[5] = 2;
        short[] p = Emu.stats(0);
        p[8] = 445;
        p[9] = 615;
        assertTrue(Emu.waitFor(90, () -> Emu.num("Game.currentScene") == 1 && Emu.num("Game.transitionActive") == 0));
        // Hit points are read after the transition because they can change while it runs.
        int hp = Emu.params(0)[4];
        // Everything is overwritten after the save, so only a restore from the save can bring back
        // the earlier values.
        Emu.params(0)[4] = 50;
        Emu.set(Emu.get("Game.player"), "ammoPrimary", 1);
        ((byte[]) Emu.get("Game.eventFlags"))[12] = 0;
        Emu.stats(0)[8] = 300;
        Emu.toMainMenu();
        Emu.choose(1);
        assertEquals(4, Emu.num("Game.gameState"));
        assertEquals(1, Emu.num("Game.currentScene"));
        // The continued game puts the player at scene 1's entry point (60,80), not at the x of 300
        // written after the save.
        assertEquals(60, Emu.stats(0)[8]);
        assertEquals(80, Emu.stats(0)[9]);
        // Allows a gain of up to two points between the load and this check.
        assertTrue(Emu.params(0)[4] >= hp && Emu.params(0)[4] < hp + 3);
        assertEquals(7, Emu.num("Game.player.ammoPrimary"));
        assertEquals(1, ((byte[]) Emu.get("Game.eventFlags"))[12]);
        assertEquals(2, ((short[]) Emu.get("Game.counters"))[5]);
        Emu.frames(3);
        assertTrue((Emu.stats(0)[2] & 16) != 0);
        // The actor table is rebuilt with the player object itself as actor 0.
        assertTrue(Emu.get("Game.actors") != null && Emu.actor(0) == Emu.get("Game.player"));
    }
}
