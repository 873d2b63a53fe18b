/*
 * Drives a player-controlled actor each tick. tick regenerates health, decays the shared aim timer
 * and lets chooseAction turn key state into a pending action and direction. It then hands control
 * to the base tick or to the aim, reload and charge handlers. Handlers such as onIdle, onWalk and
 * updateAim read those pending values and switch actions through setAction, which can also build a
 * sorted list of targets. Shots spend clip ammo that reloads from static reserves, with power and
 * accuracy taken from weaponStats by weaponType, and save and load carry that state in one fixed
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameEntity extends Actor {

    /**
     * Animation ids indexed first by animation set and then by direction stats[15]. Eight-entry
     * rows cover directions 0 to 7 and four-entry rows cover 0 to 3. E.g. set 5, direction 2 gives
     * animation 9.
     */
    public static final short[][] rotationTable;
    /**
     * Indexed by action code. Each row lists animation sets by variant, and an empty row makes
     * onActionChanged leave the animation alone. E.g. action 13 maps to set 5, while action 5
     * picks from its row with attackVariant.
     */
    public static final short[][] stateSlots;

    static {
        rotationTable = new short[][]{
            {0, 0, 1, 2, 3, 3, 4, 4}, {5, 5, 6, 7},
            {13, 13, 14, 15, 16, 16, 17, 17}, {23, 23, 24, 25},
            {26, 26, 27, 28}, {8, 8, 9, 10, 11, 11, 12, 12},
            {18, 18, 19, 20, 21, 21, 22, 22}, {29, 29, 30, 31, 32, 32, 33, 33}
        };
    }

    static {
        stateSlots = new short[][]{{0}, {1}, {0}, {0}, {1}, {2}, {3}, {0}, {4}, {1},
            new short[0], new short[0], new short[0], {5}, {6}, new short[0], {0}, {7}
        };
    }

    public int tickCount;
    /**
     * Action request filled in by chooseAction each tick, -1 for none, and consumed by onIdle,
     * onWalk and updateAim.
     */
    private short pendingAction;
    /**
     * Requested facing 0 to 7 from chooseAction, or -1 when no direction key was read.
     */
    private short pendingDirection;

    public static short[] angleSteps;
    public static short[] extraBox;
    /**
     * Time of the last one-point health regeneration, compared against Game.currentTime in tick.
     */
    private long lastRegenTime;
    /**
     * Set by a key-1024 press while aiming; updateAim consumes it to move to another target.
     */
    private boolean switchTargetPending;
    /**
     * Set by updateCharge when the fire keys are released on a trigger frame; fire negates power
     * for weapon 0 and clears it.
     */
    private boolean chargedShot;
    private short[] slotOwners;
    /**
     * Parallel arrays of up to ten target actor ids and their scores, sorted together in
     * collectCandidates; only the first candidateCount entries are valid.
     */
    private short[] candidateIds;
    private short[] candidateScores;
    private byte candidateCount;
    /**
     * Current aim target, which setAction keeps across aim, attack and charge and drops on other
     * transitions out of aim.
     */
    public Actor targetUnit;
    /**
     * Index into candidateIds of the current target, wrapped to 0 by advanceCandidate and
     * collectCandidates.
     */
    private byte candidateCursor;

    /**
     * Static weapon index 0 to 2 selecting a weaponStats row, shared by all instances just as
     * aimTimer and the reserves are.
     */
    public static byte weaponType;
    /**
     * Counts down to 0 by weaponStats column 5 per tick; while it is nonzero, fire uses column 0
     * power and adds spread.
     */
    public static int aimTimer;
    private boolean[] unlockedFlags;

    /**
     * Rounds in the clips of weapon 0 and weapon 2; weapon 1 has none, per getAmmo.
     */
    public int ammoPrimary;
    private int ammoSecondary;

    public static int reservePrimary = 0;
    public static int reserveSecondary = 0;
    /**
     * Facing angle in degrees for each direction 0 to 7, e.g. direction 2 is 90 and direction 7 is
     * 315.
     */
    private static final short[] presetAngles = new short[]{
        180, 0, 90, 270, 135, 45, 225, 315
    };
    /**
     * One row per weapon. The columns are: power while aimTimer is nonzero, power otherwise,
     * rounds moved per reload, aimTimer on acquiring a target, aimTimer after a shot, aimTimer
     * decay per tick, and angle spread. E.g. weapon 0 needs 16 / 2 = 8 ticks after acquiring a
     * target before its shots lose spread.
     */
    public static short[][] weaponStats = new short[][]{
        {100, 200, 10, 16, 8, 2, 6},
        {0, 0, 0, 0, 0, 0, 0},
        {150, 300, 30, 20, 12, 2, 10}
    };
    /**
     * Muzzle position relative to stats[8] and stats[9], plus the collision box height, refreshed
     * by computeMuzzle before each shot.
     */
    private int muzzleOffsetX;
    private int muzzleOffsetY;
    private int muzzleHeight;
    /**
     * Shared counters for drawTargetCursor: index 1 counts sub-steps and index 0 the frame.
     */
    private static short[] animFrames = new short[2];

    public GameEntity() {
        this.slotOwners = new short[15];
        this.candidateIds = new short[10];
        this.candidateScores = new short[10];
        this.unlockedFlags = new boolean[3];
    }

    public final void advanceTick() {
        this.tickCount++;
    }

    /**
     * Allocates 21 params. params[1] = 7 lies outside the 4 and 5 accepted by collectCandidates
     * and hitTargetsInReach, so those scans skip this entity while it stays 7. params[4] and
     * params[5] both start at stats[21]; drawTargetCursor reads them as current and maximum.
     */
    public final void onInit() {
        this.params = new int[this.getParamCount()];
        this.params[2] = this.stats[16];
        this.params[1] = 7;
        this.params[8] = this.stats[19];
        this.params[9] = this.stats[20];
        this.params[4] = this.params[5] = this.stats[21];
        this.clearSlots();
        // Only the second of the three flags starts set; save and load carry all three.
        this.unlockedFlags[1] = true;
    }

    public final int getParamCount() {
        return 21;
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        super.paint(graphics, offsetX, offsetY);
    }

    public final int hitByShot(Projectiles projectiles) {
        return super.hitByShot(projectiles);
    }

    public final int hitBy(Actor other) {
        // Flag 4096 in stats[2], or being in action 14, makes this entity take no hit: it returns
        // 0 and skips the base handling.
        if ((this.stats[2] & 4096) == 4096) {
            return 0;
        } else {
            switch (this.stats[3]) {
                case 14:
                    return 0;
                default:
                    return super.hitBy(other);
            }
        }
    }

    public final void beginHurt(Actor other, Projectiles projectiles) {
        super.beginHurt(other, projectiles);
        // After the base hurt handling, posts message 0 with argument 1 to Game.
        Game.postMessage(0, 1);
    }

    public final void beginDying(Actor other, Projectiles projectiles) {
        super.beginDying(other, projectiles);
    }

    public final void setAction(short action) {
        // Leaving aim action 13 for anything other than aim, attack 5 or charge 15 drops the
        // target, so a later aim picks afresh.
        if (this.stats[3] == 13 && action != 13 && action != 5 && action != 15) {
            this.targetUnit = null;
        }

        // Entering aim refreshes the candidate list first, so currentCandidate reads the new
        // sorted order. A target that is still set is reused without restarting aimTimer.
        if (action == 13) {
            this.collectCandidates();
            if (this.targetUnit == null) {
                this.targetUnit = this.currentCandidate();
                // Acquiring a new target restarts the aim countdown at weaponStats column 3.
                aimTimer = weaponStats[weaponType][3];
            }
        }

        super.setAction(action);
    }

    /**
     * Takes the animation set from stateSlots for the current action, using the attack or hurt
     * variant where relevant, then the animation id from rotationTable by direction. E.g. action
     * 14, direction 0 gives set 6 and animation 18.
     */
    public final void onActionChanged() {
        byte variant = 0;
        switch (this.stats[3]) {
            case 5:
                variant = this.attackVariant;
                break;
            case 6:
                variant = this.hurtVariant;
                break;
            default:
        }

        if (stateSlots[this.stats[3]].length > 0) {
            this.animSet = stateSlots[this.stats[3]][variant];
            super.setAnimation(rotationTable[this.animSet][this.stats[15]]);
        }

    }

    public final boolean tick() {
        // Regenerates one health point once more than 1000 ms have passed, except in action 8.
        // E.g. with a last time of 5000, a time of 6001 adds 1 and 6000 does not.
        if (this.stats[3] != 8) {
            long now = Game.currentTime();
            if (now - this.lastRegenTime > 1000L) {
                this.addHealth(1);
                this.lastRegenTime = Game.currentTime();
            }
        }

        // Weapon 1 leaves aimTimer alone. Other weapons decay it by column 5, clamped at 0, e.g.
        // weapon 2 goes from 20 to 0 in ten ticks.
        if (weaponType != 1) {
            aimTimer -= weaponStats[weaponType][5];
            if (aimTimer < 0) {
                aimTimer = 0;
            }
        }

        // Input is read only when flags 128 and 256 are both clear. Bit 8192 in stats[2] still
        // counts the tick but skips chooseAction, so pendingAction stays -1.
        if (!this.hasFlag(128) && !this.hasFlag(256)) {
            this.advanceTick();
            this.pendingAction = -1;
            if ((this.stats[2] & 8192) != 8192) {
                this.chooseAction();
            }
        }

        // When the base tick returns false, actions 12 to 15 are handled here and return true, and
        // any other action returns false.
        if (super.tick()) {
            return true;
        } else {
            switch (this.stats[3]) {
                case 12:
                    return true;
                case 13:
                    this.updateAim();
                    return true;
                case 14:
                    this.tickReload();
                    return true;
                case 15:
                    this.updateCharge();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Applies this tick's pending direction and action, unless Game reports input locked.
     */
    public final void onIdle() {
        boolean locked = Game.isInputLocked();
        if (!locked) {
            if (this.pendingDirection != -1 && this.stats[15] != this.pendingDirection) {
                this.setDirection(this.pendingDirection);
            }

            switch (this.pendingAction) {
                case 1:
                    this.setAction((short) 1);
                    break;
                case 3:
                    this.attackVariant = 0;
                    this.setAction((short) 5);
                    break;
                // A fresh aim clears the cursor and target, so setAction(13) selects the
                // top-scored candidate at index 0.
                case 6:
                    this.candidateCursor = 0;
                    this.targetUnit = null;
                    this.setAction((short) 13);
                    break;
                case 8:
                    this.setAction((short) 14);
                    break;
                default:
            }
        }
    }

    /**
     * With no pending action, walking stops in action 0; an attack request interrupts it.
     */
    public final void onWalk() {
        boolean locked = Game.isInputLocked();
        if (!locked) {
            switch (this.pendingAction) {
                case -1:
                    this.setAction((short) 0);
                    break;
                case 3:
                    this.attackVariant = 0;
                    this.setAction((short) 5);
                    break;
                default:
            }

            // Only if still walking after the switch above does it turn and move getStepDistance
            // along the facing.
            if (this.stats[3] == 1) {
                if (this.pendingDirection != -1 && this.stats[15] != this.pendingDirection) {
                    this.setDirection(this.pendingDirection);
                }

                short step = (short) this.getStepDistance();
                this.walkDistance(this.stats[15], step);
            }
        }

    }

    /**
     * When the reload animation ends, moves at most column 2 rounds from the weapon's reserve into
     * its clip, adding to what is left, then returns to aim. E.g. weapon 0 with reserve 25 gains
     * 10 and keeps 15; with reserve 4 it gains 4 and the reserve becomes 0.
     */
    public final void tickReload() {
        ++this.actionTicks;
        if (this.isAnimFinished()) {
            if (weaponType == 2) {
                if (reserveSecondary < weaponStats[weaponType][2]) {
                    this.ammoSecondary += reserveSecondary;
                    reserveSecondary = 0;
                } else {
                    this.ammoSecondary += weaponStats[weaponType][2];
                    reserveSecondary -= weaponStats[weaponType][2];
                }
            } else if (reservePrimary < weaponStats[weaponType][2]) {
                this.ammoPrimary += reservePrimary;
                reservePrimary = 0;
            } else {
                this.ammoPrimary += weaponStats[weaponType][2];
                reservePrimary -= weaponStats[weaponType][2];
            }

            this.setAction((short) 13);
        }

    }

    /**
     * Faces the target every tick; on trigger frames it applies the step move and then the frame's
     * event.
     */
    public final void onAttack() {
        short direction;
        if (this.targetUnit != null && (direction = this.directionTo8(this.targetUnit)) != this.stats[15]) {
            this.setDirection(direction);
        }

        ++this.actionTicks;
        if (this.canTriggerFrame()) {
            this.applyStepMove();

            int ammoState;
            // Event 1 hits every eligible actor in reach. Event 2 fires one shot and spends one
            // round, going to reload when the clip empties with reserve left, or back to aim when
            // both are empty.
            switch (this.getFrameEvent()) {
                case 1:
                    this.hitLanded = this.hitTargetsInReach();
                    break;
                case 2:
                    this.fire();
                    ammoState = this.consumeAmmo(weaponType, 1);
                    if (ammoState == 1) {
                        this.setAction((short) 14);
                    } else if (ammoState == -1) {
                        this.setAction((short) 13);
                    }
                default:
            }
        }

        // Runs only while the action is still 5, so a switch to reload above skips it. At the
        // animation's end weapon 1 returns to idle, and weapon 0, or weapon 2 with the fire keys
        // released, returns to aim; weapon 2 with the keys held stays in action 5.
        if (this.stats[3] == 5) {
            if (this.isAnimFinished()) {
                if (weaponType == 1) {
                    this.setAction((short) 0);
                    return;
                }

                if (weaponType == 0 || weaponType == 2 && !KeyState.isHeld(16512)) {
                    // A target with flag 256 or 128 is dropped and the cursor reset, so
                    // setAction(13) picks the top candidate again.
                    if (this.targetUnit != null && (this.targetUnit.hasFlag(256) || this.targetUnit.hasFlag(128))) {
                        this.candidateCursor = 0;
                        this.targetUnit = null;
                    }

                    this.setAction((short) 13);
                }
            }

        }
    }

    /**
     * Knockback applies on every tick; the end of the hurt animation returns to idle and resets
     * the hurt variant.
     */
    public final void onHurt() {
        this.applyKnockback();
        if (this.isAnimFinished()) {
            this.setAction((short) 0);
            this.hurtVariant = 0;
        }

    }

    /**
     * Acts on the pending request first; only if still aiming afterwards does it handle a target
     * switch and keep facing the target.
     */
    public final void updateAim() {
        if (this.pendingDirection != -1 && this.stats[15] != this.pendingDirection) {
            this.setDirection(this.pendingDirection);
        }

        switch (this.pendingAction) {
            case 0:
                this.setAction((short) 0);
                break;
            case 1:
                this.setAction((short) 1);
                break;
            case 2:
                this.setAction((short) 12);
                break;
            case 3:
                this.attackVariant = 0;
                this.setAction((short) 5);
                break;
            case 8:
                this.setAction((short) 14);
                break;
            case 9:
                this.setAction((short) 15);
                break;
            default:
        }

        if (this.stats[3] == 13) {
            if (this.switchTargetPending) {
                this.switchTargetPending = false;
                this.collectCandidates();
                // With several candidates, steps the cursor until it lands on an actor other than
                // the current target. With one candidate that candidate becomes the target, and
                // with none the target becomes null.
                if (this.candidateCount > 1) {
                    Actor next = null;

                    // cycle until a different target than the current one comes up
                    do {
                        this.advanceCandidate();
                        next = this.currentCandidate();
                    } while (next == this.targetUnit);

                    this.targetUnit = next;
                } else {
                    this.advanceCandidate();
                    this.targetUnit = this.currentCandidate();
                }

                // Any switch restarts the aim countdown.
                aimTimer = weaponStats[weaponType][3];
            }

            short direction;
            if (this.targetUnit != null && (direction = this.directionTo8(this.targetUnit)) != this.stats[15]) {
                this.setDirection(direction);
            }

        }
    }

    /**
     * Releasing the fire keys ends the charge with an attack. chargedShot is cleared every tick
     * and set only when the release falls on a trigger frame.
     */
    public final void updateCharge() {
        this.chargedShot = false;
        if (!KeyState.isHeld(16512)) {
            if (this.canTriggerFrame()) {
                this.chargedShot = true;
            }

            this.attackVariant = 0;
            this.setAction((short) 5);
        }

        if (this.canTriggerFrame()) {
            this.frameCounters[0]--;
        }

        short direction;
        if (this.targetUnit != null && (direction = this.directionTo8(this.targetUnit)) != this.stats[15]) {
            this.setDirection(direction);
        }

    }

    /**
     * Tests every listed actor, so one swing can hit several. An actor counts when it has flag 8,
     * lacks table flag 16 and flags 128 and 256, and has params[1] of 4 or 5. It must also have
     * its frame box overlapping this collision box, and hitBy must report above 0.
     */
    public final boolean hitTargetsInReach() {
        boolean found = false;
        short[] hitBox = this.getCollisionBox();

        for (int index = 0; index < Game.actorCount; ++index) {
            Actor other;
            if ((other = Game.getActor(Game.actorIds[index])) != null
                    && other.hasFlag(8)
                    && !other.hasTableFlag(16)
                    && (other.params[1] == 4 || other.params[1] == 5)
                    && !other.hasFlag(128)
                    && !other.hasFlag(256)
                    && GameUtil.rectsIntersect(hitBox, other.getFrameBox())
                    && other.hitBy(this) > 0) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Returns false without spawning while Game is suspended.
     */
    public final boolean fire() {
        if (Game.isSuspended()) {
            return false;
        } else {
            int frame = 0;
            int speed = 50;
            // The shot starts at the bottom centre of the collision box, and the box height is
            // passed as the fourth spawn argument.
            this.computeMuzzle();
            int originX = this.stats[8] + this.muzzleOffsetX;
            int originY = this.stats[9] + this.muzzleOffsetY;
            int aim = this.muzzleHeight;
            int power = weaponStats[weaponType][1];
            if (power <= 0) {
                System.out.println(">> ERROR : GUN POWER IS " + power + "!!!");
            }

            TileMap2 map = Game.anims[this.stats[6]];
            // The projectile frame is a low nibble looked up in this actor's animation map by
            // stats[7] and frameCounters[0].
            frame = map.getLowNibble(this.stats[7], this.frameCounters[0]);
            int angle;
            if (this.targetUnit != null) {
                // The y difference is negated, as in isInArc, so the angle is measured like
                // presetAngles.
                angle = GameUtil.atan2Degrees(
                        this.targetUnit.stats[8] - originX,
                        -(this.targetUnit.stats[9] - originY)
                );
                // While aimTimer is nonzero the shot uses column 0 power, a spread of
                // randomBelow(column 6) minus half of column 6, and speed 50 plus randomBelow(16).
                // At 0 it flies at the target at speed 50 with column 1 power. E.g. weapon 0 gives
                // power 100 with offset randomBelow(6) - 3, versus power 200 with no offset.
                if (aimTimer != 0) {
                    power = weaponStats[weaponType][0];
                    angle += GameUtil.randomBelow(weaponStats[weaponType][6]) - weaponStats[weaponType][6] / 2;
                    speed = 50 + GameUtil.randomBelow(16);
                }
            } else {
                // Without a target the shot follows the facing angle with spread and a random
                // speed, but keeps column 1 power.
                angle = presetAngles[this.stats[15]]
                        + (GameUtil.randomBelow(weaponStats[weaponType][6])
                        - weaponStats[weaponType][6] / 2);
                speed = 50 + GameUtil.randomBelow(16);
            }

            // A charged shot from weapon 0 is sent once with negated power.
            if (weaponType == 0 && this.chargedShot) {
                power = -power;
                this.chargedShot = false;
            }

            Projectiles.spawn(this, originX, originY, aim, angle, speed, power, frame);
            // Every shot restarts aimTimer at column 4, so quick follow-up shots stay spread until
            // it decays.
            aimTimer = weaponStats[weaponType][4];
            return true;
        }
    }

    /**
     * Maps key state to a pending action and direction for the current action, and the first
     * matching check wins. Direction keys 1, 2, 4 and 8 give directions 2, 3, 0 and 1, which
     * presetAngles turns into 90, 270, 180 and 0 degrees.
     */
    public final void chooseAction() {
        this.pendingAction = -1;
        this.pendingDirection = -1;

        switch (this.stats[3]) {
            // From idle the fire keys come first. Weapon 1 attacks; weapon 0 or 2 aims when
            // loaded, reloads (8) when only the reserve has rounds, and otherwise ignores that
            // tick's other keys. Next, key 16 swallows input, double taps request action 7, holds
            // request walking, and single presses only turn, with keys 32, 64, 256 and 512 giving
            // directions 4 to 7.
            case 0:
                if (KeyState.wasPressed(16512)) {
                    if (weaponType == 1) {
                        this.pendingAction = 3;
                        this.pendingDirection = this.stats[15];
                        return;
                    }

                    if (this.getAmmo(weaponType) <= 0) {
                        if (this.getReserve(weaponType) > 0) {
                            this.pendingAction = 8;
                            this.pendingDirection = this.stats[15];
                            return;
                        }
                        break;
                    }

                    this.pendingAction = 6;
                    this.pendingDirection = this.stats[15];
                    return;
                }

                if (KeyState.wasPressed(16)) {
                    return;
                }

                if (KeyState.wasDoubleTapped(1)) {
                    this.pendingAction = 7;
                    this.pendingDirection = 2;
                    return;
                }

                if (KeyState.wasDoubleTapped(2)) {
                    this.pendingAction = 7;
                    this.pendingDirection = 3;
                    return;
                }

                if (KeyState.wasDoubleTapped(4)) {
                    this.pendingAction = 7;
                    this.pendingDirection = 0;
                    return;
                }

                if (KeyState.wasDoubleTapped(8)) {
                    this.pendingAction = 7;
                    this.pendingDirection = 1;
                    return;
                }

                if (KeyState.isHeld(1)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 2;
                    return;
                }

                if (KeyState.isHeld(2)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 3;
                    return;
                }

                if (KeyState.isHeld(4)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 0;
                    return;
                }

                if (KeyState.isHeld(8)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 1;
                    return;
                }

                if (KeyState.wasPressed(1)) {
                    this.pendingDirection = 2;
                    return;
                }

                if (KeyState.wasPressed(2)) {
                    this.pendingDirection = 3;
                    return;
                }

                if (KeyState.wasPressed(4)) {
                    this.pendingDirection = 0;
                    return;
                }

                if (KeyState.wasPressed(8)) {
                    this.pendingDirection = 1;
                    return;
                }

                if (KeyState.wasPressed(32)) {
                    this.pendingDirection = 4;
                    return;
                }

                if (KeyState.wasPressed(64)) {
                    this.pendingDirection = 5;
                    return;
                }

                if (KeyState.wasPressed(256)) {
                    this.pendingDirection = 6;
                    return;
                }

                if (KeyState.wasPressed(512)) {
                    this.pendingDirection = 7;
                    return;
                }
                break;
            // While walking, only held direction keys keep it going; with none held pendingAction
            // stays -1 and onWalk stops.
            case 1:
                if (KeyState.isHeld(1)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 2;
                    return;
                }

                if (KeyState.isHeld(2)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 3;
                    return;
                }

                if (KeyState.isHeld(4)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 0;
                    return;
                }

                if (KeyState.isHeld(8)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 1;
                    return;
                }
                break;
            // No input is read during an attack.
            case 5:
                return;
            case 13:
                // While aiming, holding fire with rounds in the clip charges (9) for weapon 0 and
                // attacks (3) otherwise. A tap on a direction key turns and returns to idle (0), a
                // hold walks, and key 1024 requests a target switch and resets KeyState.
                if (KeyState.isHeld(16512) && this.getAmmo(weaponType) > 0) {
                    if (weaponType == 0) {
                        this.pendingAction = 9;
                        return;
                    }

                    this.pendingAction = 3;
                    return;
                }

                if (KeyState.wasPressed(16)) {
                    return;
                }

                if (KeyState.isHeld(1)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 2;
                    return;
                }

                if (KeyState.isHeld(2)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 3;
                    return;
                }

                if (KeyState.isHeld(4)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 0;
                    return;
                }

                if (KeyState.isHeld(8)) {
                    this.pendingAction = 1;
                    this.pendingDirection = 1;
                    return;
                }

                if (KeyState.wasPressed(1)) {
                    this.pendingDirection = 2;
                    this.pendingAction = 0;
                    return;
                }

                if (KeyState.wasPressed(2)) {
                    this.pendingDirection = 3;
                    this.pendingAction = 0;
                    return;
                }

                if (KeyState.wasPressed(4)) {
                    this.pendingDirection = 0;
                    this.pendingAction = 0;
                    return;
                }

                if (KeyState.wasPressed(8)) {
                    this.pendingDirection = 1;
                    this.pendingAction = 0;
                    return;
                }

                if (KeyState.wasPressed(1024)) {
                    this.switchTargetPending = true;
                    KeyState.reset();
                    return;
                }
            default:
        }
    }

    /**
     * Writes the base state, then the weapon, both clips, both reserves, the three flags and the
     * whole weaponStats table; load must read them back in this exact order.
     */
    public final void save(DataOutputStream stream) throws Exception {
        super.save(stream);
        stream.writeByte(weaponType);
        stream.writeInt(this.ammoPrimary);
        stream.writeInt(this.ammoSecondary);
        stream.writeInt(reservePrimary);
        stream.writeInt(reserveSecondary);

        for (int i = 0; i < this.unlockedFlags.length; ++i) {
            stream.writeBoolean(this.unlockedFlags[i]);
        }

        GameUtil.writeShorts2D(weaponStats, stream);
    }

    public final void load(DataInputStream stream) throws Exception {
        super.load(stream);
        weaponType = stream.readByte();
        this.ammoPrimary = stream.readInt();
        this.ammoSecondary = stream.readInt();
        reservePrimary = stream.readInt();
        reserveSecondary = stream.readInt();

        for (int i = 0; i < this.unlockedFlags.length; ++i) {
            this.unlockedFlags[i] = stream.readBoolean();
        }

        // Replaces the shared static weaponStats for every instance with the saved table.
        weaponStats = GameUtil.readShorts2D(stream);
    }

    private void clearSlots() {
        for (int i = 0; i < this.slotOwners.length; ++i) {
            this.slotOwners[i] = -1;
        }

    }

    /**
     * True only for actions 0, 1, 3, 4 and 12; every other code, listed or not, gives false.
     */
    public final boolean canAcceptInput() {
        switch (this.stats[3]) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 12:
                return true;
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            default:
                return false;
        }
    }

    /**
     * Weapon 1 and any unknown index report 0 rounds.
     */
    public final int getAmmo(int weapon) {
        switch (weapon) {
            case 0:
                return this.ammoPrimary;
            case 1:
            default:
                return 0;
            case 2:
                return this.ammoSecondary;
        }
    }

    public final int getReserve(int weapon) {
        switch (weapon) {
            case 0:
                return reservePrimary;
            case 1:
            default:
                return 0;
            case 2:
                return reserveSecondary;
        }
    }

    /**
     * Returns 1 when the clip drops to 0 or below with reserve left (reload), -1 when both are
     * empty (back to aim), and 0 otherwise; weapon 1 spends nothing. E.g. weapon 2 with 1 round
     * and reserve 0 returns -1.
     */
    private int consumeAmmo(int weapon, int amount) {
        if (weapon == 0) {
            this.ammoPrimary -= amount;
            if (this.ammoPrimary <= 0) {
                if (reservePrimary > 0) {
                    return 1;
                }

                return -1;
            }
        } else if (weapon == 2) {
            this.ammoSecondary -= amount;
            if (this.ammoSecondary <= 0) {
                if (reserveSecondary > 0) {
                    return 1;
                }

                return -1;
            }
        }

        return 0;
    }

    /**
     * Gathers up to ten actors with params[1] of 4 or 5, flag 8, no flag 128 and no table flag 16.
     * Each is scored by nearness and params[20], plus 10000 inside the facing arc, and the list is
     * then sorted highest first.
     */
    private void collectCandidates() {
        this.candidateCount = 0;

        int index;
        Actor candidate;
        for (index = 0; index < Game.actorCount && this.candidateCount < this.candidateIds.length; ++index) {
            if (!(candidate = Game.getActor(Game.actorIds[index])).hasTableFlag(16)
                    && (candidate.params[1] == 4 || candidate.params[1] == 5)
                    && candidate.hasFlag(8)
                    && !candidate.hasFlag(128)) {
                this.candidateIds[this.candidateCount] = candidate.stats[1];
                // E.g. an actor at distance 200 with params[20] 0 scores 1000 - 200 + 10000 =
                // 10800 inside the arc, or 800 outside it.
                this.candidateScores[this.candidateCount] = this.scoreTarget(candidate);
                if (this.isInArc(candidate)) {
                    this.candidateScores[this.candidateCount] += 10000;
                }

                ++this.candidateCount;
            }
        }

        // With zero or one candidate no sort is needed and the cursor resets to 0.
        if (this.candidateCount < 2) {
            this.candidateCursor = 0;
            return;
        }

        // bubble sort by score, highest first
        short limit = (short) (this.candidateCount - 1);
        for (index = 0; index < this.candidateCount - 1; ++index) {
            for (int pos = 0; pos < limit; ++pos) {
                short current = this.candidateScores[pos];
                short next = this.candidateScores[pos + 1];
                if (current < next) {
                    this.candidateScores[pos] = next;
                    this.candidateScores[pos + 1] = current;
                    short id = this.candidateIds[pos];
                    this.candidateIds[pos] = this.candidateIds[pos + 1];
                    this.candidateIds[pos + 1] = id;
                }
            }
            limit--;
        }

        // The cursor keeps its index across refreshes, so it may now point at a different actor;
        // it wraps to 0 if it is past the end.
        if (this.candidateCursor >= this.candidateCount) {
            this.candidateCursor = 0;
        }

    }

    /**
     * Wraps after the last entry and does nothing when there are no candidates.
     */
    private void advanceCandidate() {
        if (this.candidateCount <= 0) {
            return;
        }
        
        ++this.candidateCursor;
        if (this.candidateCursor >= this.candidateCount) {
            this.candidateCursor = 0;
        }
    }

    /**
     * Returns null when empty; otherwise returns the actor looked up by the stored id.
     */
    private Actor currentCandidate() {
        if (this.candidateCount <= 0) {
            return null;
        }
        return Game.getActor(this.candidateIds[this.candidateCursor]);
    }

    /**
     * Checks whether the direction to another actor lies within stats[23] degrees centred on the
     * facing angle; a suspended game reports false.
     */
    private boolean isInArc(Actor other) {
        if (Game.isSuspended()) {
            return false;
        } else {
            short facing = this.stats[15];
            int arcStart = presetAngles[facing] - (this.stats[23] >> 1);
            int arcEnd = presetAngles[facing] + (this.stats[23] >> 1);
            int angle;
            angle = GameUtil.atan2Degrees(
                    other.stats[8] - this.stats[8],
                    -other.stats[9] + this.stats[9]
            );
            // An end past 360 shifts both bounds down, e.g. facing 315 with width 120 turns
            // 255..375 into -105..15.
            if (arcEnd >= 360) {
                arcEnd -= 360;
                arcStart -= 360;
            }

            // arc wraps around 0 degrees
            if (arcStart < 0) {
                // For an arc crossing 0 the test is inverted: an angle is outside only when
                // strictly between the end and start + 360, so both bounds count as inside. E.g.
                // -105..15 rejects 16 to 254.
                if (angle > arcEnd && angle < arcStart + 360) {
                    return false;
                }
                return true;
            }
            // Otherwise both bounds are exclusive, e.g. 135..225 accepts 136 to 224.
            if (angle > arcStart && angle < arcEnd) {
                return true;
            }
            return false;
        }
    }

    /**
     * The score falls by one per unit of approximate distance and rises 1000 per point of
     * params[20]; the short cast wraps sums above 32767.
     */
    private short scoreTarget(Actor other) {
        if (Game.isSuspended()) {
            return 0;
        } else {
            int dx;
            int dy;
            dx = Math.abs(other.stats[8] - this.stats[8]);
            dy = Math.abs(other.stats[9] - this.stats[9]);
            return (short) (1000 - GameUtil.approxDistance(dx, dy) + other.params[20] * 1000);
        }
    }

    /**
     * Uses box[0] to box[2] as the horizontal span and box[1] to box[3] as the vertical one. E.g.
     * box 10, 20, 30, 60 at position 18, 60 gives offsets 2 and 0 and height 40.
     */
    private void computeMuzzle() {
        short[] box = this.getCollisionBox();
        this.muzzleOffsetX = box[0] + (box[2] - box[0]) / 2 - this.stats[8];
        this.muzzleOffsetY = box[3] - this.stats[9];
        this.muzzleHeight = box[3] - box[1];
    }

    /**
     * Draws a marker 10 units above the unit's screen position less verticalOffset. It uses frame
     * 4 above two thirds of params[5], frame 5 above one third, and frame 3 otherwise. E.g. with
     * maximum 30, a value of 21 gives 4, 15 gives 5 and 10 gives 3.
     */
    public static final void drawTargetCursor(Graphics g, Actor unit, int verticalOffset) {
        int maxStamina = unit.params[5];
        int stamina = unit.params[4];
        int screenX = unit.stats[8] - Camera.getViewX();
        int screenY = unit.stats[9] - Camera.getViewY() - verticalOffset;
        int frameO = 0;
        TileMap2 miscmap = Game.anims[Game.miscMapIndex];
        if (stamina > maxStamina / 3 * 2) {
            frameO = 4;
        } else if (stamina > maxStamina / 3) {
            frameO = 5;
        } else {
            frameO = 3;
        }
        miscmap.drawFrameWithOffsets(g, frameO, animFrames, screenX, screenY - 10, false);
        // The shared counters advance on every call from any unit, and index 0 moves through 0, 1
        // and 2 once per four calls.
        ++animFrames[1];
        if (animFrames[1] > 3) {
            animFrames[1] = 0;
            ++animFrames[0];
            if (animFrames[0] >= 3) {
                animFrames[0] = 0;
            }
        }
    }
}
