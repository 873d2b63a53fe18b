/*
 * Runs a fixed pool of ten projectiles and a second pool of ten hit effects. spawn claims an
 * inactive node and sets its position, its per-tick velocity from speed and angle, its damage and
 * its hurt variant. Each updateAll tick moves a flying node along its path in small increments,
 * testing walls and hittable actors at each point. Hitting something, leaving the map or running
 * out of time switches the node to an ending state with a pooled effect; once that effect is dead,
 * the effect slot is freed and the node reset to inactive. submitAll registers live nodes with the
 * tile map by pool index, render draws one by that index, and init must run first because it
 * creates both pools.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectiles {

    // ======== Static arrays ========

    private static Projectiles[] instances;  // projectile pool

    /**
     * A node takes one of these when it ends and hands it back once the effect reports dead;
     * slotFree runs in parallel, one flag per slot.
     */
    private static Effect[] slots = new Effect[10]; // hit effect pool
    private static boolean[] slotFree = new boolean[10]; // free flags

    // ======== Instance fields ========

    private byte[] data;    // [0]=status, [1]=deltaX, [2]=deltaY, [3]=index, [4]=hurt variant
    /**
     * Index 0 is never used, because setValue and getValue send index 0 to data, so -1 is the
     * first index that reaches this array.
     */
    private short[] shorts; // [1]=posX, [2]=posY, [3]=posZ, [4]=angle, [5]=damage (negative: all health)
    /**
     * The node times out on the tick where this reaches 4, if nothing else ended it first.
     */
    private byte stepCount; // update ticks spent in flight
    private Effect endEffect;   // effect shown when the projectile ends
    /**
     * Chooses which end animation update starts and at what height draw places it.
     */
    private byte mode = -1;       // 0=hit wall or left the map, 1=hit entity, 2=timeout, -1=none
    /**
     * An 8x8 box centred on the origin; copyOffsetRect shifts it to each test point, writing into
     * the shared static hitBox.
     */
    private final static short[] hitArea = new short[]{ -4, -4, 4, 4};
    private static short[] hitBox = new short[4];
    /**
     * Counts stepPath calls since the last reset; any call after the tenth reports a wall hit.
     */
    private int iternum;

    // Scratch values for stepPath
    private static int iDeltaX, iDeltaY, iStartX, iStartY, iEndX, iEndY,
                        iMaxSteps, iStepX, iStepY, nAngle;


    // ======== Static methods ========

    public final static void init() {
        int nSize = 10;
        // The array is allocated once, but every call fills it with fresh nodes, so anything in
        // flight is dropped.
        if (instances == null) {
            instances = new Projectiles[nSize];
        }
        for (int i = 0; i < instances.length; i++) {
            instances[i] = new Projectiles();
            instances[i].reset();
            instances[i].data[3] = (byte) i; // node index
        }
        Projectiles.initSlots();
    }

    /**
     * Returns null when all ten nodes are busy, so callers must check the result.
     */
    public final static Projectiles spawn(Actor caster, int startX, int startY, int spawnZ, int angle, int speed, int power, int hurtVariant) {
        // pooled spawn
        Projectiles proj = null;
        for (int i = 0; i < instances.length; i++) {
            if (instances[i].data[0] == 0) { // free node found
                proj = instances[i];
                break;
            }
        }
        if (proj == null) { // no free node
            return null;
        }
        proj.setValue(-1, startX); // posX
        proj.setValue(-2, startY); // posY
        proj.setValue(-3, spawnZ); // posZ
        // deltaX and deltaY are stored as bytes, so components outside -128..127 wrap; deltaY is
        // negated so that a positive sine moves up the screen, where y grows downward.
        proj.setValue(1, GameUtil.scaledCos(speed, angle)); // deltaX = cos
        proj.setValue(2, -GameUtil.scaledSin(speed, angle)); // deltaY = sin
        proj.setValue(-4, angle); // angle
        proj.setValue(-5, power); // damage
        proj.setValue(0, 1); // status = 1 (active)
        proj.setValue(4, hurtVariant); // hurt variant
        return proj;
    }

    public final static void updateAll() {
        for (int i = 0; i < instances.length; i++) {
            instances[i].update();
        }
    }

    /**
     * i is the pool index, the same id that submitAll passes to TileMap.addNode; out-of-range
     * values draw nothing.
     */
    public final static void render(Graphics g, int i) {
        if (i < 0 || i >= instances.length) {
            return;
        }
        instances[i].draw(g);
    }

    public final static void submitAll() {
        for (int i = 0; i < instances.length; i++) {
            if (instances[i].getValue(0) != 0) { // status != 0
                // Both flying (status 1) and ending (status 2) nodes are submitted under node type
                // 2.
                TileMap.addNode((short) i, (byte) 2, instances[i].getValue(-1), instances[i].getValue(-2), instances[i].getValue(-3));
            }
        }
    }

    // ======== PRIVATE STATIC HELPERS ========

    private static void initSlots() {
        // pool initialization
        for (int i = 0; i < slots.length; i++) {
            // Placeholder effects with no animation until findFreeSlot hands one out and update
            // initialises it.
            slots[i] = new Effect((short) -1, (short) -1, 1);
            slotFree[i] = true;
        }
    }

    /**
     * Takes the first free slot and marks it used; returns null when all ten are taken.
     */
    private static Effect findFreeSlot() {
        for (int i = 0; i < slots.length; i++) {
            if (slotFree[i]) { // free node found
                slotFree[i] = false;
                return slots[i];
            }
        }
        return null;
    }

    /**
     * Matches by reference; an Effect that is not in the pool is ignored. The slot is cleared back
     * to the placeholder state.
     */
    private static void releaseSlot(Effect node) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == node) {
                slotFree[i] = true;
                slots[i].init((short) -1, (short) -1, -1);
                return;
            }
        }
    }

    // ======== Instance methods ========
    public final void setValue(int i, int x) { // non-negative index: byte data, negative: short data
        // Values are narrowed to byte or short, so out-of-range input wraps rather than failing.
        if (i >= 0) {
            data[i] = (byte) x;
        }
        else {
            shorts[-i] = (short) x;
        }
    }

    public final short getValue(int i) {
        if (i >= 0) {
            // Byte fields come back sign-extended, so deltas keep their sign.
            return data[i];
        }
        return shorts[-i];
    }

    private void reset() {
        // New arrays start zeroed, so position, height and damage are cleared along with status;
        // status 0 makes the node free for spawn.
        data = new byte[5];
        shorts = new short[6];
        setValue(0, 0);
        setValue(1, 0);
        setValue(2, 0);
        setValue(-4, 0);
        this.stepCount = 0;
        this.iternum = 0;
        this.mode = -1;
    }

    private void update() {
        // Status 0 is inactive, 1 is flying and 2 is playing the end effect.
        switch (getValue(0)) { // status
        case 0: // inactive
            return;
        case 1: // in flight
            stepCount++;
            boolean terminate = false;
            // The bounds test uses the position from the previous tick, so a node that has left
            // the map still runs one stepPath; a wall or actor result from that step replaces
            // mode.
            if (!GameUtil.isPointInBox(getValue(-1), getValue(-2), 0, 0, Game.tileMap.pixelW, Game.tileMap.pixelH)) {
                terminate = true;
                mode = 0; // left the map
            }
            int stepResult;
            if ((stepResult = this.stepPath()) != 0) {
                terminate = true;
                if (stepResult == -1) {
                    mode = 0;
                } else if (stepResult == -2) {
                    mode = 1;
                }
            }
            // For example, with no hit the fourth flying tick makes stepCount 4 and ends the node
            // with mode 2.
            if (!terminate && stepCount > 3) {
                terminate = true;
                mode = 2; // timeout
            }
            if (terminate) {
                // For mode 1 the effect is left in its cleared state with animation -1, so draw
                // shows nothing while status stays 2.
                setValue(0, 2);
                endEffect = Projectiles.findFreeSlot();
                switch (mode) {
                case 0:
                    endEffect.init(Game.hitEffectAnim, (short) (1 + GameUtil.randomBelow(2)), 1);
                    break;
                case 1:
                    break;
                case 2:
                    endEffect.init(Game.hitEffectAnim, (short) 0, 1);
                    break;
                default:
                    break;
                }
            }
            return;
        case 2: // end effect playing
            // reset only runs once the effect is dead, so the node cannot be respawned while its
            // effect still shows.
            if (endEffect.isDead()) { // animation done
                Projectiles.releaseSlot(endEffect);
                this.reset();
            }
            break;
        }
    }

    /**
     * Walks from the stored position by one tick's delta in sub-steps about 4 pixels long on the
     * larger axis. It tests each point for a wall tile, then for an overlapping actor, and stores
     * the last clear point as the new position. Returns 0 for a free path, -1 for a wall (or more
     * than ten calls) and -2 for an actor hit.
     */
    private int stepPath() {
    	this.iternum++;
    	if (this.iternum > 10) {
    		return -1;
    	}
        int nResult = 0;
        iDeltaX = getValue(1);
        iDeltaY = getValue(2);
        iStartX = getValue(-1);
        iStartY = getValue(-2);
        iEndX = iStartX;
        iEndY = iStartY;
        int lastX = iEndX; // last position without wall or actor hit
        int lastY = iEndY;
        nAngle = getValue(-4);
        // Small deltas are taken in one step, which also avoids computing zero steps in the branch
        // below.
        if (Math.abs(iDeltaX) < 4 && Math.abs(iDeltaY) < 4) {
            iMaxSteps = 1;
            iStepX = iDeltaX;
            iStepY = iDeltaY;
        } else {
            // Example: deltaX 20 and deltaY -6 give 5120/4>>8 = 5 steps, iStepX 4 and iStepY
            // -307>>8 = -2. A larger delta of at least 4 gives at least 1 step, so the divisions
            // below never see zero.
            iMaxSteps = ((Math.abs(iDeltaX) > Math.abs(iDeltaY) ? Math.abs(iDeltaX) : Math.abs(iDeltaY)) << 8) / 4 >> 8; // larger delta divided by 4
            iStepX = (iDeltaX << 8) / iMaxSteps >> 8;
            iStepY = (iDeltaY << 8) / iMaxSteps >> 8;
        }
        int step = 0;
        while (step < iMaxSteps) {
            try {
                // The minor coordinate is recomputed from the start point and the angle's tangent
                // rather than summed, so rounding in the minor step does not build up.
                if (Math.abs(iStepX) >= Math.abs(iStepY)) { // mostly horizontal movement
                    iEndX += iStepX;
                    if (nAngle != 90 && nAngle != 270) { // not vertical
                        iEndY = (-(iEndX - iStartX) * GameUtil.tan(nAngle) >> 12) + iStartY; // 12-bit fixed point
                    }
                } else { // mostly vertical movement
                    iEndY += iStepY;
                    if (nAngle != 90 && nAngle != 270) {
                        // Shifting by 16 and then dividing by the 12-bit tangent leaves 4 extra
                        // fraction bits, which >>4 removes. A zero tangent would throw
                        // ArithmeticException; the catch prints it, and the point keeps its minor
                        // coordinate from the last step.
                        iEndX = ((-(iEndY - iStartY) << 16) / GameUtil.tan(nAngle) >> 4) + iStartX; // 12-bit fixed point
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Bit 2 of the tile type marks a tile that stops shots.
            if ((Game.tileMap.getTileType(iEndX, iEndY) & 2) == 2) { // wall check
                nResult = -1; // wall
                break;
            }

            for (int n = 0; n < Game.actorCount; n++) {
                Actor entity = Game.getActor(Game.actorIds[n]);
                // Only actors that pass these flag tests are checked. The first actor whose box
                // overlaps gets hitByShot, so at most one actor is hit per step.
                if (entity != null && entity.hasTableFlag(1) && entity.hasFlag(8) && !entity.hasFlag(128)) { // actor that can be hit
                    GameUtil.copyOffsetRect(hitArea, hitBox, iEndX, iEndY); // hitbox around the current point
                    if (entity.containment(hitBox) > 0) {
                        entity.hitByShot(this);
                        nResult = -2; // hit entity
                        break;
                    }
                }
            }
            if (nResult != 0) {
                break;
            }
            // On a hit these keep the previous clear point, so the node stops just short of the
            // wall or actor.
            lastX = iEndX;
            lastY = iEndY;
            step++;
        }
        setValue(-1, lastX); // posX
        setValue(-2, lastY); // posY
        return nResult;
    }

    private void draw(Graphics g) {
        switch (getValue(0)) { // status
        case 0:
            return;
        case 1: // simple line
            // World coordinates become screen coordinates by subtracting the camera view, and posZ
            // lifts the point up the screen.
            int startX = getValue(-1) - Camera.getViewX();
            int startY = getValue(-2) - Camera.getViewY() - getValue(-3); // posZ affects Y
            short angle = getValue(-4);
            // A new random length each frame makes the streak flicker. It is subtracted along the
            // travel direction, so the tail trails behind the head.
            int nLength = GameUtil.randomBetween(20, 40);
            int endX = startX - GameUtil.scaledCos(nLength, angle);
            int endY = startY - -GameUtil.scaledSin(nLength, angle);
            g.setColor(0xFFFF00); // yellow
            g.drawLine(startX, startY, endX, endY);
            return;
        case 2: // end effect
            if (endEffect != null && endEffect.animIndex > -1 && endEffect.frame > -1) {
                short height = 0;
                // A wall or map exit draws the effect at the shot's height, a timeout at height 1,
                // and a hit at 0.
                if (mode == 0) {
                    height = getValue(-3);
                } else if (mode == 2) {
                    height = 1;
                }
                endEffect.drawWith(g, getValue(-1), getValue(-2), height, true);
            }
            break;
        }
    }
}
