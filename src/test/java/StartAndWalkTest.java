/*
 * Drives the game end to end through Emu, which starts the MIDlet once for the class, presses or
 * holds keys, advances frames and reads or writes fields by dotted name. Before each test,
 * backToMenu returns to the main menu and checks game state 2, so every test begins there. Tests
 * then pick menu entries or start a new game, act on the world and assert on the resulting state
 * numbers, positions, camera offset and map tile types. The last two tests also call player and
 * map methods directly and edit map arrays in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Start, main menu, new game, walking, pause menu, about, help, unmapped keys.
public class StartAndWalkTest {

    @BeforeClass
    public static void startMidlet() {
        Emu.start();
    }

    @Before
    public void backToMenu() {
        Emu.toMainMenu();
        // State 2 is the main-menu value that later asserts compare against to detect a return to
        // the menu.
        assertEquals(2, Emu.num("Game.gameState"));
    }

    @Test
    public void mainMenuSelectionMovesAndWraps() {
        // Five entries: from index 0, DOWN gives 1, UP gives 0, and one more UP wraps to the last
        // index, 4; the unmapped '#' then changes neither index nor state.
        assertEquals(5, ((String[]) Emu.get("GameConfig.menuLabels")).length);
        assertEquals(0, Emu.num("Game.menuIndex"));
        Emu.press(Emu.DOWN);
        assertEquals(1, Emu.num("Game.menuIndex"));
        Emu.press(Emu.UP);
        Emu.press(Emu.UP);
        assertEquals(4, Emu.num("Game.menuIndex"));
        Emu.press('#');
        assertEquals(4, Emu.num("Game.menuIndex"));
        assertEquals(2, Emu.num("Game.gameState"));
    }

    @Test
    public void newGameLoadsSceneZeroWithPlayerAndCamera() {
        Emu.newGame();
        assertEquals(4, Emu.num("Game.gameState"));
        assertEquals(0, Emu.num("Game.currentScene"));
        assertNotNull(Emu.get("Game.tileMap"));
        short[] stats = (short[]) Emu.get("Game.player.stats");
        // A new game puts the player at 120, 200 in stats[8] and stats[9].
        assertEquals(120, stats[8]);
        assertEquals(200, stats[9]);
        int[] params = (int[]) Emu.get("Game.player.params");
        assertEquals(500, params[4]);
        assertEquals(500, params[5]);
        assertTrue(Emu.get("Camera.followTarget") == Emu.get("Game.player"));
    }

    @Test
    public void arrowsWalkTheFollowedPlayerUntilTheWall() {
        Emu.newGame();
        // Ten frames of RIGHT must carry stats[8] more than 20 past its start of 120 and scroll
        // the camera off 0.
        Emu.hold(Emu.RIGHT, 10);
        Emu.frames(2);
        short[] stats = (short[]) Emu.get("Game.player.stats");
        assertTrue("walked right: " + stats[8], stats[8] > 140);
        assertEquals(1, stats[15]);
        assertTrue(Emu.num("Camera.viewX") > 0);
        // Sixty frames of '4' walk back left until the wall halts stats[8] between 16 and 19, and
        // the camera returns to 0.
        Emu.hold('4', 60);
        Emu.frames(2);
        assertTrue("stopped at the wall: " + stats[8], stats[8] >= 16 && stats[8] < 20);
        assertEquals(0, Emu.num("Camera.viewX"));
        // '3' turns stats[15] to 5; the following unmapped '#' must leave position and stats[15]
        // untouched.
        Emu.press('3');
        assertEquals(5, stats[15]);
        int x = stats[8];
        int y = stats[9];
        Emu.press('#');
        assertEquals(x, stats[8]);
        assertEquals(y, stats[9]);
        assertEquals(5, stats[15]);
    }

    @Test
    public void leftSoftKeyOpensPauseMenuThatContinuesHelpsAndReturns() {
        Emu.newGame();
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(5, Emu.num("MenuScreen.currentState"));
        // While the pause menu shows (state 5), frameTick stays frozen across three frames.
        int tick = Emu.num("Game.frameTick");
        Emu.frames(3);
        assertEquals(tick, Emu.num("Game.frameTick"));
        // DOWN then FIRE picks the second entry, help; the first SOFT_RIGHT closes help, the
        // second closes the menu (-1) and leaves play running (state 4).
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(1, Emu.num("MenuScreen.helpShowing"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(0, Emu.num("MenuScreen.helpShowing"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(-1, Emu.num("MenuScreen.currentState"));
        assertEquals(4, Emu.num("Game.gameState"));
        // SOFT_LEFT then FIRE on the first entry continues, so frameTick moves past its paused
        // value.
        Emu.press(Emu.SOFT_LEFT);
        Emu.press(Emu.FIRE);
        assertEquals(-1, Emu.num("MenuScreen.currentState"));
        assertTrue(Emu.num("Game.frameTick") > tick);
        Emu.press(Emu.SOFT_LEFT);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertEquals(2, Emu.num("Game.gameState"));
    }

    @Test
    public void aboutShowsTheDescriptorAndHelpTheSharedText() {
        // Entry 2 is About (state 3), checked against the descriptor's MIDlet-Name.
        Emu.choose(2);
        assertEquals(3, Emu.num("Game.gameState"));
        assertEquals("Jianghu", Emu.call(Emu.get("CMIDlet.midlet"), "getAppProperty", "MIDlet-Name"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, Emu.num("Game.gameState"));
        // Entry 3 shows help as game state 5, and scrollY falls while frames run.
        Emu.choose(3);
        assertEquals(5, Emu.num("Game.gameState"));
        assertEquals(1, Emu.num("MenuScreen.helpShowing"));
        int scroll = Emu.num("MenuScreen.scrollY");
        Emu.frames(3);
        assertTrue("help scrolls", Emu.num("MenuScreen.scrollY") < scroll);
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, Emu.num("Game.gameState"));
        assertEquals(0, Emu.num("MenuScreen.helpShowing"));
    }

    @Test
    public void walkDistanceStopsAtWallTilesAndBlockingActors() {
        Emu.newGame();
        Object player = Emu.get("Game.player");
        short[] stats = (short[]) Emu.get("Game.player.stats");
        // wall row 14 (y 224..239) spans x 160..319
        stats[8] = 200;
        stats[9] = 210;
        Emu.call(player, "walkDistance", (short) 3, (short) 40);
        assertEquals(223, stats[9]);
        // the crate at (152, 232) blocks with its box y 224..232
        stats[8] = 150;
        stats[9] = 200;
        Emu.call(player, "walkDistance", (short) 3, (short) 40);
        assertTrue("stopped above the crate: " + stats[9], stats[9] < 222 && stats[9] > 210);
        Object map = Emu.get("Game.tileMap");
        // Wall cells read as 3, one cell at 330, 420 reads 1, open cells read 0, and a point left
        // of the map also reads 3.
        assertEquals(3, ((Number) Emu.call(map, "getTileType", 200, 230)).intValue());
        assertEquals(1, ((Number) Emu.call(map, "getTileType", 330, 420)).intValue());
        assertEquals(0, ((Number) Emu.call(map, "getTileType", 100, 100)).intValue());
        assertEquals(3, ((Number) Emu.call(map, "getTileType", -20, 100)).intValue());
        assertFalse(stats[8] == 0);
        // at an open map edge the step that would leave the map is not taken
        byte[] data = (byte[]) Emu.get(map, "dataLayer");
        // Rows are 30 cells wide, so row * 30 is column 0 of each of the 40 rows; opening them
        // lets the map edge, not a wall, stop a step from x 5 by 8 to -3.
        for (int row = 0; row < 40; row++) {
            data[row * 30] = 0;
        }
        stats[8] = 5;
        stats[9] = 100;
        Emu.call(player, "walkDistance", (short) 0, (short) 8);
        assertEquals(5, stats[8]);
    }

    @Test
    public void mapLayersChangeByCellAndTheBufferFollowsTheTileSize() {
        Emu.newGame();
        Emu.pauseWorld();
        Object map = Emu.get("Game.tileMap");
        // the data layer takes a wall at an open cell (column 6, row 6)
        assertEquals(0, ((Number) Emu.call(map, "getTileType", 100, 100)).intValue());
        // setLayerData returns the flat index row * 30 + column, here 186.
        assertEquals(6 * 30 + 6, ((Number) Emu.call(map, "setLayerData", (byte) 2, 6, 6, (byte) 1)).intValue());
        assertEquals(3, ((Number) Emu.call(map, "getTileType", 100, 100)).intValue());
        // a map cell holding the empty marker -1 is not drawn
        Emu.call(map, "setLayerData", (byte) 0, 6, 6, (byte) -1);
        Emu.set("TileMap", "firstDraw", true);
        Emu.screen();
        // a map whose tiles differ in width only gets a buffer of its own
        Emu.set(map, "tileW", (byte) 20);
        Emu.call(map, "computeViewSize");
        assertEquals(260, Emu.num("TileMap.bufferW"));
        Emu.set(map, "tileW", (byte) 16);
        Emu.call(map, "computeViewSize");
        assertEquals(256, Emu.num("TileMap.bufferW"));
        Emu.resumeWorld();
    }
}
