/*
 * Plays scene pieces in the emulator. Before each test a new game starts in scene 0 and is
 * confirmed to be in play. Actors are moved by writing their position stats directly, and results
 * are read back by reflection. The tests under rules call the game's methods directly with the
 * world held by the pause menu, so the game loop cannot change the values between calls and
 * checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Exits, barrier, arena, camera zone, path, schedule, props and particles.
public class ScenePiecesTest {

    @BeforeClass
    public static void startMidlet() {
        Emu.start();
    }

    @Before
    public void newGame() {
        Emu.newGame();
        assertEquals(4, Emu.num("Game.gameState"));
    }

    /**
     * Stats 8 and 9 are x and y, the same slots the exit tests read back as entry positions.
     */
    private static void place(int id, int x, int y) {
        short[] s = Emu.stats(id);
        s[8] = (short) x;
        s[9] = (short) y;
    }

    /**
     * The flag array is fetched on each call, so a check always sees the current values.
     */
    private static byte flag(int i) {
        return ((byte[]) Emu.get("Game.eventFlags"))[i];
    }

    // walks into scene 0's exit and waits for scene 1
    private static void toSceneOne() {
        // Scene 0's exit lies at (445,615). The first wait requires the transition to start; the
        // second requires scene 1 to be loaded and the transition over.
        place(0, 445, 615);
        assertTrue(Emu.waitFor(10, () -> Emu.num("Game.transitionActive") == 1));
        assertTrue(Emu.waitFor(80, () -> Emu.num("Game.currentScene") == 1 && Emu.num("Game.transitionActive") == 0));
    }

    @Test
    public void exitsChangeScenesBehindTheTransitionAndThePlayerKeepsHisState() {
        Emu.params(0)[4] = 321;
        Emu.set(Emu.get("Game.player"), "ammoPrimary", 7);
        toSceneOne();
        assertEquals(60, Emu.stats(0)[8]);
        assertEquals(80, Emu.stats(0)[9]);
        // Hit points may rise by up to 8 during the trip, but must not drop.
        assertTrue(Emu.params(0)[4] >= 321 && Emu.params(0)[4] < 330);
        assertEquals(7, Emu.num("Game.player.ammoPrimary"));
        // Scene 1's exit at (60,35) leads back to scene 0's entry point at (440,560).
        place(0, 60, 35);
        assertTrue(Emu.waitFor(80, () -> Emu.num("Game.currentScene") == 0 && Emu.num("Game.transitionActive") == 0));
        assertEquals(440, Emu.stats(0)[8]);
        assertEquals(560, Emu.stats(0)[9]);
    }

    @Test
    public void barrierKeepsItsBoxAndBlocksThePlayer() {
        // Held right for 15 frames from x 270, the player must stop between 275 and 292. Actor 9,
        // the barrier, must still have its collision box.
        place(0, 270, 246);
        Emu.hold(Emu.RIGHT, 15);
        assertNotNull(Emu.get(Emu.actor(9), "collisionBox"));
        assertTrue("stopped at the barrier: " + Emu.stats(0)[8], Emu.stats(0)[8] < 292 && Emu.stats(0)[8] > 275);
    }

    @Test
    public void arenaHoldsThePlayerUntilItsClaimedEnemyDies() {
        toSceneOne();
        // Standing at (470,300) sets the switch, actor 3, to action 1 and raises flag 6. Enemy 4
        // then shows and is claimed in the switch's slot 0.
        place(0, 470, 300);
        assertTrue(Emu.waitFor(10, () -> Emu.stats(3)[3] == 1));
        assertEquals(1, flag(6));
        assertTrue(Emu.waitFor(10, () -> (Emu.stats(4)[2] & 16) != 0));
        assertEquals(4, ((short[]) Emu.get(Emu.actor(3), "slots"))[0]);
        // While the arena holds, walking left stops at the left edge of 440.
        Emu.hold(Emu.LEFT, 20);
        assertTrue(Emu.stats(0)[8] >= 440);
        // With the world paused, the enemy is set to 1 hit point, placed idle at 520 and held
        // still for 200 frames. The player is turned to direction 1 so that fire strikes it.
        Emu.pauseWorld();
        Emu.params(4)[4] = 1;
        place(4, 520, 300);
        Emu.call(Emu.actor(4), "setAction", (short) 0);
        Emu.set(Emu.actor(4), "pauseTimer", (short) 200);
        place(0, 470, 300);
        Emu.call(Emu.actor(0), "setDirection", (short) 1);
        Emu.resumeWorld();
        Emu.hold(Emu.FIRE, 3);
        assertTrue(Emu.waitFor(60, () -> flag(7) == 1));
        // Bit 256 of stats[2] marks the enemy dead; once it is set and flag 7 is raised, the
        // player can walk past 440.
        assertTrue((Emu.stats(4)[2] & 256) != 0);
        Emu.hold(Emu.LEFT, 20);
        assertTrue(Emu.stats(0)[8] < 440);
    }

    @Test
    public void cameraZoneLimitsTheViewAndSetsItsFlags() {
        toSceneOne();
        // Flag 4 is raised soon after scene 1 loads.
        assertTrue(Emu.waitFor(5, () -> flag(4) == 1));
        place(0, 390, 300);
        Emu.stats(0)[15] = 1;
        Emu.frames(25);
        // At x 390 the camera zone keeps the view at 160.
        assertEquals(160, Emu.num("Camera.viewX"));
        place(0, 420, 300);
        // At x 420 the zone's second flag, flag 5, is raised and the view may move beyond 160.
        assertTrue(Emu.waitFor(5, () -> flag(5) == 1));
        Emu.frames(15);
        assertTrue(Emu.num("Camera.viewX") > 160);
    }

    @Test
    public void pathWalkerFollowsItsPathThenActsAsAnEnemy() {
        toSceneOne();
        ((short[]) Emu.get("Game.counters"))[0] = 5;
        assertTrue(Emu.waitFor(20, () -> Emu.stats(5)[3] == 9));
        assertTrue(Emu.waitFor(120, () -> Emu.stats(5)[3] != 9));
        // When the path ends, params[17] is -1.
        assertEquals(-1, Emu.params(5)[17]);
        // each segment runs its own repeats: 4 times 16 pixels right, then 4 times 16 down
        assertEquals(200 + 64, Emu.stats(5)[8]);
        assertEquals(300 + 64, Emu.stats(5)[9]);
        // the end of a path leaves the counters alone
        assertEquals(5, ((short[]) Emu.get("Game.counters"))[0]);
    }

    @Test
    public void scheduledVillagerAppearsMovesAndHides() {
        // Villager 10 starts hidden (bit 16 of stats[2] clear), shows at y 100 and walks right.
        // When its schedule ends (scheduleIndex -1), it is hidden again at x 200.
        assertEquals(0, Emu.stats(10)[2] & 16);
        assertTrue(Emu.waitFor(25, () -> (Emu.stats(10)[2] & 16) != 0));
        assertEquals(100, Emu.stats(10)[9]);
        assertTrue(Emu.waitFor(40, () -> Emu.num("Game.gameTime") >= 15));
        assertTrue(Emu.stats(10)[8] > 100 && Emu.stats(10)[8] < 170);
        assertTrue(Emu.waitFor(120, () -> Emu.get(Emu.actor(10), "scheduleIndex").equals(-1)));
        assertEquals(0, Emu.stats(10)[2] & 16);
        assertEquals(200, Emu.stats(10)[8]);
    }

    @Test
    public void propsFaceTheirFrameAndParticlesFallInsideTheirClip() {
        // Stats 7 is the frame shown: prop 11 shows frame 1 and actor 1 shows frame 0.
        assertEquals(1, Emu.stats(11)[7]);
        assertEquals(0, Emu.stats(1)[7]);
        toSceneOne();
        Emu.frames(10);
        // Each particle row is live flag, x, y. Every live particle must lie within x -20..660 and
        // y 0..480.
        short[][] data = (short[][]) Emu.get(Emu.get("Game.particles"), "particleData");
        int alive = 0;
        for (short[] p : data) {
            if (p[0] == 1) {
                alive++;
                assertTrue(p[1] >= -20 && p[1] <= 660 && p[2] >= 0 && p[2] <= 480);
            }
        }
        assertTrue(alive > 0);
        int y = -1;
        // Follows the first live particle for one frame: either it has died or its y has grown, so
        // it falls.
        for (short[] p : data) {
            if (p[0] == 1) {
                y = p[2];
                Emu.frames(1);
                assertTrue(p[0] == 0 || p[2] > y);
                break;
            }
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void switchSavesItsRectByEdgeFlagsAndClosesOnEachCondition() {
        // With edge flags 1 and 3 cleared, saveRect stores (440,160,640,480), whose left edge is
        // where the arena test holds the player.
        toSceneOne();
        Emu.pauseWorld();
        Object sw = Emu.actor(3);
        byte[] edges = (byte[]) Emu.get(sw, "edgeFlags");
        edges[1] = 0;
        edges[3] = 0;
        Emu.call("SwitchSprite", "saveRect", sw);
        short[] saved = (short[]) Emu.call("SwitchSprite", "getSavedRect");
        assertEquals(440, saved[0]);
        assertEquals(160, saved[1]);
        assertEquals(640, saved[2]);
        assertEquals(480, saved[3]);
        int[] p = (int[]) Emu.get(sw, "params");
        place(0, 500, 300);
        // 3: an event flag
        Emu.call(sw, "setAction", (short) 1);
        p[22] = 3;
        p[23] = 9;
        Emu.call(sw, "onWalk");
        assertEquals(1, Emu.stats(3)[3]);
        ((byte[]) Emu.get("Game.eventFlags"))[9] = 1;
        Emu.call(sw, "onWalk");
        assertEquals(8, Emu.stats(3)[3]);
        // 1: its target dead
        Emu.call(sw, "setAction", (short) 1);
        // Kind 1 waits on the actor numbered in p[24], here enemy 4, until bit 256 of its stats[2]
        // is set.
        p[22] = 1;
        p[24] = 4;
        Emu.call(sw, "onWalk");
        assertEquals(1, Emu.stats(3)[3]);
        Emu.stats(4)[2] |= 256;
        Emu.call(sw, "onWalk");
        assertEquals(8, Emu.stats(3)[3]);
        // 2: each claimed actor dead or gone
        Emu.call(sw, "setAction", (short) 1);
        // Kind 2 checks the claimed slots; slot 0 now names actor 7, and the switch closes at
        // once.
        p[22] = 2;
        ((short[]) Emu.get(sw, "slots"))[0] = 7;
        Emu.call(sw, "onWalk");
        assertEquals(8, Emu.stats(3)[3]);
        // 4: seconds at 14 frames, counted from each activation
        p[22] = 4;
        p[23] = 1;
        for (int round = 0; round < 2; round++) {
            Emu.call(sw, "activate");
            for (int i = 0; i < 13; i++) {
                Emu.call(sw, "onWalk");
            }
            assertEquals(1, Emu.stats(3)[3]);
            Emu.call(sw, "onWalk");
            assertEquals(8, Emu.stats(3)[3]);
        }
        Emu.resumeWorld();
    }

    @Test
    public void cameraStaysInsideItsLimits() {
        // The view is clamped to the scene. A player at (20,20) gives (0,0), and at (470,630)
        // gives (480 - 240, 640 - 320), the scene size less the 240 by 320 screen.
        Emu.pauseWorld();
        place(0, 20, 20);
        Emu.call("Camera", "updateCamera", true);
        assertEquals(0, Emu.num("Camera.viewX"));
        assertEquals(0, Emu.num("Camera.viewY"));
        place(0, 470, 630);
        Emu.call("Camera", "updateCamera", true);
        assertEquals(480 - 240, Emu.num("Camera.viewX"));
        assertEquals(640 - 320, Emu.num("Camera.viewY"));
        // A limit narrower than the screen centres the view: the limit's middle at 100 less half
        // the screen's 120 gives -20.
        Emu.call("Camera", "setLimitRect", new short[] {0, 0, 200, 640}, true);
        assertEquals(100 - 120, Emu.num("Camera.viewX"));
        Emu.call("Camera", "focusOn", null, true);
        Emu.resumeWorld();
    }

    @Test
    public void nodesSortByLayerThenDepthWithUnlayeredLast() {
        Emu.pauseWorld();
        // addNode takes an id and a depth (fourth argument) and a layer (last argument). Layer 0
        // comes first, then layer 1 by rising depth (10 before 50), and layer -1 last, giving 4,
        // 2, 1, 3. The walk follows the list from head through slot 5 and reads the id from slot
        // 1.
        Emu.call("TileMap", "clearList");
        Emu.call("TileMap", "addNode", (short) 1, (byte) 0, (short) 0, (short) 50, (short) 1);
        Emu.call("TileMap", "addNode", (short) 2, (byte) 0, (short) 0, (short) 10, (short) 1);
        Emu.call("TileMap", "addNode", (short) 3, (byte) 0, (short) 0, (short) 90, (short) -1);
        Emu.call("TileMap", "addNode", (short) 4, (byte) 0, (short) 0, (short) 99, (short) 0);
        short[][] nodes = (short[][]) Emu.get("TileMap.nodeData");
        int index = Emu.num("TileMap.head");
        StringBuilder order = new StringBuilder();
        while (index >= 0) {
            order.append(nodes[index][1]);
            index = nodes[index][5];
        }
        assertEquals("4213", order.toString());
        Emu.resumeWorld();
    }
}
