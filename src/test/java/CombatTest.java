/*
 * Drives the running game through the Emu harness to check combat. Each test starts a new game and
 * waits until the actor with id 3 is shown, then moves actors by writing their stats, edits
 * fields, steps frames and reads back state or screen pixels. The stats indices used are [2] flags
 * (16 shown, 256 set after death), [3] action, [8] and [9] position, [10] to [13] bounds and [15]
 * facing; params[4] is read as health. The tests in the rules section pause the world and call
 * single methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Shooting, targeting, enemies waking, fighting, dying and coming back, the shooter, health.
public class CombatTest {
    /**
     * Ids of actors in the starting scene, each an index into Game.actors, with the player at id
     * 0.
     */
    private static final int BANDIT = 3, GUARD = 4, SHOOTER = 5, AREA = 6, ARCHER = 7;

    @BeforeClass
    public static void startMidlet() {
        Emu.start();
    }

    @Before
    public void newGame() {
        Emu.newGame();
        assertEquals(4, Emu.num("Game.gameState"));
        // Waiting for the shown bit means the bandit is active before any test begins.
        assertTrue(Emu.waitFor(10, () -> (Emu.stats(BANDIT)[2] & 16) != 0));
    }

    private static int ammo() {
        return Emu.num("Game.player.ammoPrimary");
    }

    private static void place(int id, int x, int y, int facing) {
        // Writes straight into the live stats array; the change takes effect on the next frame.
        short[] s = Emu.stats(id);
        s[8] = (short) x;
        s[9] = (short) y;
        s[15] = (short) facing;
    }

    private static void shoot() {
        // Holds fire for 3 frames, then gives the shot 8 more frames to resolve.
        Emu.hold(Emu.FIRE, 3);
        Emu.frames(8);
    }

    @Test
    public void fireShootsTheBestTargetAndCountsAmmoDown() {
        place(BANDIT, 180, 200, 0);
        // A pause timer keeps the bandit from moving out of the line of fire.
        Emu.set(Emu.actor(BANDIT), "pauseTimer", (short) 100);
        shoot();
        // A new game fills the clip, so one shot leaves 9 rounds.
        assertEquals(9, ammo());
        assertSame(Emu.actor(BANDIT), Emu.get("Game.player.targetUnit"));
        assertTrue("hit: " + Emu.params(BANDIT)[4], Emu.params(BANDIT)[4] < 600);
    }

    @Test
    public void emptyClipReloadsFromReserveAndEmptyGunDoesNothing() {
        Emu.set("GameEntity", "reservePrimary", 10);
        Emu.set(Emu.get("Game.player"), "ammoPrimary", 1);
        shoot();
        // Firing the last round triggers a reload that takes all 10 rounds from the reserve,
        // leaving it at 0.
        assertTrue(Emu.waitFor(30, () -> ammo() == 10));
        assertEquals(0, Emu.num("GameEntity.reservePrimary"));
        Emu.set(Emu.get("Game.player"), "ammoPrimary", 0);
        Emu.press(Emu.DOWN);
        Emu.frames(4);
        // With the clip and reserve both empty, the player stays in action 0 and firing changes
        // nothing.
        assertEquals(0, Emu.stats(0)[3]);
        shoot();
        assertEquals(0, Emu.stats(0)[3]);
        assertEquals(0, ammo());
        // the second gun reloads its own clip from its own reserve
        Emu.set("GameEntity", "weaponType", (byte) 2);
        Emu.set(Emu.get("Game.player"), "ammoSecondary", 1);
        Emu.set("GameEntity", "reserveSecondary", 40);
        shoot();
        // The second gun's reload fills 30 rounds from a reserve of 40, leaving 10, and the first
        // gun's clip and reserve stay at 0.
        assertTrue(Emu.waitFor(30, () -> Emu.num("Game.player.ammoSecondary") == 30));
        assertEquals(10, Emu.num("GameEntity.reserveSecondary"));
        assertEquals(0, ammo());
        assertEquals(0, Emu.num("GameEntity.reservePrimary"));
    }

    @Test
    public void starSwitchesTargetAndTheCursorFollowsItsHealth() {
        place(BANDIT, 180, 200, 0);
        place(SHOOTER, 120, 260, 2);
        assertTrue(Emu.waitFor(60, () -> (Emu.stats(SHOOTER)[2] & 16) != 0));
        Emu.set(Emu.actor(BANDIT), "pauseTimer", (short) 200);
        Emu.hold(Emu.FIRE, 0);
        Emu.frames(2);
        // Holding fire puts the player in action 13 with a target already chosen.
        assertEquals(13, Emu.stats(0)[3]);
        Object first = Emu.get("Game.player.targetUnit");
        Emu.press('*');
        Object second = Emu.get("Game.player.targetUnit");
        assertNotSame(first, second);
        // The world is paused so the target can be moved to a fixed spot and the cursor sampled on
        // the same frame.
        Emu.pauseWorld();
        short[] t = (short[]) Emu.get(second, "stats");
        t[8] = 100;
        t[9] = 150;
        int x = t[8] - Emu.num("Camera.viewX");
        // The cursor point is the target's position relative to the camera, raised by fixed
        // offsets and the target's collision height.
        int y = t[9] - Emu.num("Camera.viewY") - 38 - ((Number) Emu.get(second, "collisionHeight")).intValue() + 26;
        ((int[]) Emu.get(second, "params"))[4] = 600;
        // The cursor colour follows the target's health: green at 600, yellow at 300 and red at 1.
        assertEquals(0x20ff20, Emu.pixel(Emu.screen(), x, y));
        ((int[]) Emu.get(second, "params"))[4] = 300;
        assertEquals(0xffff00, Emu.pixel(Emu.screen(), x, y));
        ((int[]) Emu.get(second, "params"))[4] = 1;
        assertEquals(0xff2020, Emu.pixel(Emu.screen(), x, y));
        Emu.resumeWorld();
    }

    @Test
    public void awakeBanditChasesAndStrikesThePlayerWhoRecoils() {
        place(BANDIT, 150, 200, 0);
        // An awake bandit placed near the player brings player health below 500 within 60 frames.
        assertTrue(Emu.waitFor(60, () -> Emu.params(0)[4] < 500));
        assertTrue(Emu.num("Game.hitFlash") > 0 || Emu.stats(0)[3] == 6);
        int[] screen = Emu.screen();
        short[] b = Emu.stats(BANDIT);
        // The sampled point sits above and to the left of the bandit's position and must be red.
        assertEquals(0xff0000, Emu.pixel(screen, b[8] - Emu.num("Camera.viewX") - 9, b[9] - Emu.num("Camera.viewY") - 49));
    }

    @Test
    public void archerWakesOnTheCounterAndShootsFromRange() {
        // With 1 health the bandit dies from one shot, and its death sets counter 1.
        Emu.params(BANDIT)[4] = 1;
        place(BANDIT, 170, 200, 0);
        Emu.set(Emu.actor(BANDIT), "pauseTimer", (short) 100);
        shoot();
        assertTrue(Emu.waitFor(40, () -> (Emu.stats(BANDIT)[2] & 256) != 0));
        assertEquals(1, ((short[]) Emu.get("Game.counters"))[1]);
        place(ARCHER, 120, 290, 2);
        assertTrue(Emu.waitFor(20, () -> (Emu.stats(ARCHER)[2] & 16) != 0));
        // Once placed, the archer shows and hurts the player from a distance within 100 frames.
        assertTrue(Emu.waitFor(100, () -> Emu.params(0)[4] < 500));
    }

    @Test
    public void guardDiesLeavesItsMarkAndComesBackInsideItsArea() {
        place(GUARD, 170, 200, 0);
        // Trigger type 0 in params[14].
        Emu.params(GUARD)[14] = 0;
        assertTrue(Emu.waitFor(20, () -> (Emu.stats(GUARD)[2] & 16) != 0));
        Emu.params(GUARD)[4] = 1;
        Emu.set(Emu.actor(BANDIT), "pauseTimer", (short) 100);
        place(BANDIT, 60, 60, 0);
        Emu.set(Emu.actor(GUARD), "pauseTimer", (short) 100);
        shoot();
        assertTrue(Emu.waitFor(40, () -> Emu.stats(GUARD)[3] == 13));
        assertEquals(0, Emu.stats(GUARD)[2] & 16);
        byte[] used = (byte[]) Emu.get("Effect.poolUsed");
        // The guard's death leaves an effect in pool slot 0.
        assertEquals(1, used[0]);
        // an effect of limited loops frees its slot once played out; the mark stays
        assertEquals(true, Emu.call("Effect", "allocate", (short) Emu.num("Game.hitEffectAnim"), (short) 0,
                (short) 100, (short) 100, (short) 0, 1));
        assertTrue(Emu.waitFor(5, () -> used[1] == 0));
        assertEquals(1, used[0]);
        assertTrue(Emu.waitFor(60, () -> (Emu.stats(GUARD)[2] & 16) != 0));
        short[] g = Emu.stats(GUARD);
        short[] area = Emu.stats(AREA);
        // The guard comes back inside the rectangle of the area actor's stats[10] to [13], with
        // health reset to 600.
        assertTrue(g[8] >= area[10] && g[8] <= area[12] && g[9] >= area[11] && g[9] <= area[13]);
        assertEquals(600, Emu.params(GUARD)[4]);
    }

    @Test
    public void shooterHitThreeTimesVanishesAndReappearsBesideThePlayer() {
        place(BANDIT, 60, 60, 0);
        Emu.set(Emu.actor(BANDIT), "pauseTimer", (short) 300);
        place(SHOOTER, 180, 200, 0);
        assertTrue(Emu.waitFor(80, () -> Emu.get(Emu.actor(SHOOTER), "target") != null));
        place(SHOOTER, 180, 200, 0);
        // Two earlier hits are preset, so this shot is the third.
        Emu.set(Emu.actor(SHOOTER), "hurtCount", 2);
        shoot();
        assertTrue(Emu.waitFor(40, () -> (Emu.stats(SHOOTER)[2] & 16) == 0));
        assertTrue(Emu.waitFor(80, () -> Emu.stats(SHOOTER)[3] == 15 || Emu.stats(SHOOTER)[3] == 5));
        short[] s = Emu.stats(SHOOTER);
        short[] p = Emu.stats(0);
        // The shooter comes back at a Manhattan distance of exactly 16 from the player.
        assertEquals(16, Math.abs(s[8] - p[8]) + Math.abs(s[9] - p[9]));
        assertTrue((s[2] & 16) != 0);
    }

    @Test
    public void playerHealthComesBackAndHisDeathEndsTheGame() {
        place(BANDIT, 60, 60, 0);
        Emu.set(Emu.actor(BANDIT), "pauseTimer", (short) 300);
        Emu.params(0)[4] = 400;
        // Health set to 400 must rise within 25 frames with no enemy close enough to attack.
        assertTrue(Emu.waitFor(25, () -> Emu.params(0)[4] > 400));
        Emu.params(0)[4] = 1;
        place(BANDIT, 150, 200, 0);
        Emu.set(Emu.actor(BANDIT), "pauseTimer", (short) 0);
        // A bandit attacking a player with 1 health ends play and returns to the main menu.
        assertTrue(Emu.waitFor(100, () -> Emu.num("Game.gameState") == 2));
        assertTrue((Emu.stats(0)[2] & 256) != 0);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void damageIsEightyPercentOfTheMarginPlusTwentyPercentOfTheAttack() {
        Emu.pauseWorld();
        Object bandit = Emu.actor(BANDIT);
        Emu.params(BANDIT)[4] = 600;
        // Attack 60 against 20: 0.8 * (60 - 20) + 0.2 * 60 = 32 + 12 = 44, so health drops from
        // 600 to 556.
        assertEquals(44, Emu.call(bandit, "takeDamage", 60, 20));
        assertEquals(556, Emu.params(BANDIT)[4]);
        // Attack 10 against 50 gives no margin, so only 0.2 * 10 = 2 remains.
        assertEquals(2, Emu.call(bandit, "takeDamage", 10, 50));
        Emu.resumeWorld();
    }

    @Test
    public void candidatesInTheFacingArcComeFirstThenTheNearest() {
        place(SHOOTER, 120, 260, 2);
        assertTrue(Emu.waitFor(60, () -> (Emu.stats(SHOOTER)[2] & 16) != 0));
        Emu.frames(2);
        Emu.pauseWorld();
        Object player = Emu.get("Game.player");
        place(0, 120, 200, 0);
        place(BANDIT, 60, 200, 0);
        place(SHOOTER, 140, 200, 0);
        // Facing 0 puts the bandit at x 60 first although the shooter at x 140 is closer, because
        // the bandit lies in the facing arc.
        Emu.call(player, "collectCandidates");
        short[] ids = (short[]) Emu.get(player, "candidateIds");
        assertEquals(BANDIT, ids[0]);
        assertEquals(SHOOTER, ids[1]);
        assertTrue((Boolean) Emu.call(player, "isInArc", Emu.actor(BANDIT)));
        place(0, 120, 200, 1);
        Emu.call(player, "collectCandidates");
        // After turning to facing 1, the nearer shooter comes first.
        assertEquals(SHOOTER, ((short[]) Emu.get(player, "candidateIds"))[0]);
        Emu.resumeWorld();
    }

    @Test
    public void consumeAmmoAsksForReloadOnlyWithReserve() {
        Emu.pauseWorld();
        Object player = Emu.get("Game.player");
        Emu.set(player, "ammoPrimary", 2);
        Emu.set("GameEntity", "reservePrimary", 0);
        // The return is 0 while rounds remain, -1 when the clip empties with no reserve, and 1
        // when it empties with reserve to reload from.
        assertEquals(0, Emu.call(player, "consumeAmmo", 0, 1));
        assertEquals(-1, Emu.call(player, "consumeAmmo", 0, 1));
        Emu.set(player, "ammoPrimary", 1);
        Emu.set("GameEntity", "reservePrimary", 4);
        assertEquals(1, Emu.call(player, "consumeAmmo", 0, 1));
        Emu.resumeWorld();
    }

    @Test
    public void projectileStopsAtWallsAndHitsActors() {
        Emu.pauseWorld();
        place(BANDIT, 60, 60, 0);
        Object shot = Emu.call("Projectiles", "spawn", Emu.get("Game.player"), 40, 100, 10, 180, 50, 100, 0);
        // A shot aimed into a wall stops with -1 on a tile value of at least 16, then switches to
        // mode 0 and ends with the hit effect animation.
        assertEquals(-1, Emu.call(shot, "stepPath"));
        assertTrue((Short) Emu.call(shot, "getValue", -1) >= 16);
        Emu.call(shot, "update");
        assertEquals(0, ((Number) Emu.get(shot, "mode")).intValue());
        Object effect = Emu.get(shot, "endEffect");
        assertEquals(Emu.num("Game.hitEffectAnim"), ((Number) Emu.get(effect, "animIndex")).intValue());
        Emu.params(BANDIT)[4] = 600;
        shot = Emu.call("Projectiles", "spawn", Emu.get("Game.player"), 20, 60, 10, 0, 50, 100, 0);
        // A shot through the bandit returns -2 and takes 100 health.
        assertEquals(-2, Emu.call(shot, "stepPath"));
        assertEquals(500, Emu.params(BANDIT)[4]);
        Emu.resumeWorld();
    }

    @Test
    public void sleepersWakeOnTheirTriggers() {
        Emu.pauseWorld();
        Object guard = Emu.actor(GUARD);
        int[] p = Emu.params(GUARD);
        Emu.call(guard, "setAction", (short) 10);
        Emu.set(guard, "triggerFired", false);
        // Trigger type 2 wakes the guard only when its bounds are in view: far-off bounds leave
        // action 10, and in-view bounds reach action 11 after two calls.
        p[14] = 2;
        // 2: its bounds in view
        short[] bounds = Emu.stats(GUARD);
        bounds[10] = 1000;
        bounds[12] = 1100;
        Emu.call(guard, "updateTrigger");
        assertEquals(10, Emu.stats(GUARD)[3]);
        bounds[10] = 100;
        bounds[11] = 100;
        bounds[12] = 200;
        bounds[13] = 200;
        Emu.call(guard, "updateTrigger");
        Emu.call(guard, "updateTrigger");
        assertEquals(11, Emu.stats(GUARD)[3]);
        // 3: an actor dead
        Emu.call(guard, "setAction", (short) 10);
        // Type 3 fires once the actor named in params[16] has flag 256.
        p[14] = 3;
        p[16] = BANDIT;
        Emu.call(guard, "updateTrigger");
        assertEquals(0, Emu.get(guard, "triggerFired") == Boolean.TRUE ? 1 : 0);
        Emu.stats(BANDIT)[2] |= 256;
        Emu.call(guard, "updateTrigger");
        assertEquals(Boolean.TRUE, Emu.get(guard, "triggerFired"));
        Emu.call(guard, "updateTrigger");
        // 4: a delay
        Emu.call(guard, "setAction", (short) 10);
        // Type 4 fires after a delay of params[15] calls, here within three.
        p[14] = 4;
        p[15] = 2;
        for (int i = 0; i < 3; i++) {
            Emu.call(guard, "updateTrigger");
        }
        assertEquals(Boolean.TRUE, Emu.get(guard, "triggerFired"));
        Emu.call(guard, "updateTrigger");
        // 5: a counter
        Emu.call(guard, "setAction", (short) 10);
        // Type 5 fires once the counter named in params[15] is set.
        p[14] = 5;
        p[15] = 2;
        Emu.call(guard, "updateTrigger");
        assertEquals(Boolean.FALSE, Emu.get(guard, "triggerFired"));
        ((short[]) Emu.get("Game.counters"))[2] = 1;
        Emu.call(guard, "updateTrigger");
        assertEquals(Boolean.TRUE, Emu.get(guard, "triggerFired"));
        assertNull(null);
        Emu.resumeWorld();
    }
}
