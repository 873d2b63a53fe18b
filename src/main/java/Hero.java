/**
 * Drives a non-player combatant as a state machine on the action code stats[3], facing stats[15].
 * onIdle picks the nearest qualifying actor inside the inRange sector and switches to chase (12)
 * or walk (1). doChase turns and steps toward the target, and switches to attack (5) once the
 * target is inside the inRangeFar sector and hitCooldown is zero. onAttack fires frame events that
 * either strike every qualifying actor touched by the frame box or spawn a projectile. When the
 * dying animation ends, a linked actor's bounds can serve as a delayed respawn area (action 13).
 */
public class Hero extends Actor {

    //英雄的动作配置表
    public static final short[][] ANIM_FRAMES = {{0, 0, 1, 2}, {3, 3, 4, 5}, new short[0], {0, 0, 1, 2}, {3, 3, 4, 5}, {6, 6, 7, 8}, {9, 9, 10, 11}, new short[0], {12, 12, 13, 14}, new short[0], new short[0], new short[0], {3, 3, 4, 5}, {0, 0, 1, 2}};

    public void onInit() {
        setAction((short) 10);

        params = new int[getParamCount()];

        setDirection(stats[15]);

        // params[1] is the value that findTarget and hitTargetsInReach test on other actors for 6
        // or 7.
        params[1] = stats[16];

        params[14] = stats[17];

        params[17] = stats[20];

        params[15] = stats[18];

        params[16] = stats[19];

        params[18] = stats[21];
        params[19] = stats[22];
        // params[21] becomes hitCooldown after an attack; params[8] is passed on to
        // Projectiles.spawn.
        params[21] = stats[31];
        params[8] = stats[29];
        params[9] = stats[30];
        // params[5] keeps the starting value of params[4], which doTeleport copies back.
        params[5] = stats[24];
        params[4] = params[5];
        params[20] = stats[39];
    }

    public int getParamCount() {
        return 22;
    }

    public void onActionChanged() {
        byte frameSet = 0;
        switch (this.stats[3]) {
            case 5:
                frameSet = this.attackVariant;
                break;
            case 6:
                frameSet = this.hurtVariant;
                break;
            case 8:
                frameSet = this.dyingVariant;
                break;
            default:
                break;
        }

        // Action 11 with stats[32] >= 0 bypasses the table, using stats[32] as the animation and
        // resetting animSet to -1.
        if (this.stats[3] == 11 && this.stats[32] >= 0) {
            this.animSet = -1;
            this.setAnimation(this.stats[32]);
        } else if (ANIM_FRAMES[this.stats[3]].length > 0) {
            super.setAnimation(ANIM_FRAMES[this.stats[3]][this.stats[15] + frameSet * 4]);
        }

    }

    public boolean tick() {
        if (super.tick()) {
            return true;
        } else {
            switch (this.stats[3]) {
                case 12:
                    this.doChase();
                    return true;
                case 13:
                    this.doTeleport();
                    return true;
                default:
                    return false;
            }
        }
    }

    public void onIdle() {

        // A non-negative params[17] starts path following (action 9) and skips targeting entirely.
        if (this.params[17] >= 0) {
            this.beginPath(this.params[17]);
            this.setAction((short) 9);
            return;
        }

        if (this.pauseTimer > 0) {
            --this.pauseTimer;
        } else {
            // A held target is dropped when it leaves the inRange sector or has flag 128 or table
            // flag 256; then the nearest new one is searched.
            if (this.target != null && (!this.inRange(this.target) || this.target.hasFlag(128) || this.target.hasTableFlag(256))) {
                this.target = null;
            }

            if (this.target == null) {
                this.target = this.findTarget();
            }

            if (this.target != null) {
                this.setAction((short) 12);
            } else {
                this.setAction((short) 1);
            }
        }
    }

    public final void onWalk() {
        // A blocked step (a distance was asked for but nothing moved) reverses direction. An ended
        // walk animation picks a random direction from randomBelow(4). Either case idles with a
        // 10-tick pause, and both can apply in the same tick.
        boolean moved = false;
        short distance = (short) this.getStepDistance();
        if (this.walkDistance(this.stats[15], distance) > 0) {
            moved = true;
        }

        if (!moved && distance > 0) {
            this.setDirection(this.getReverseDirection());
            this.pauseTimer = 10;
            this.setAction((short) 0);
        }

        if (this.isAnimFinished()) {
            this.setDirection((short) GameUtil.randomBelow(4));
            this.pauseTimer = 10;
            this.setAction((short) 0);
        }
    }

    public final void doChase() {
        ++this.actionTicks;
        if (this.target == null) {
            this.setAction((short) 0);
        } else {
            // The turn happens on the first chase tick or at each animation end, and only when
            // turnTimer is zero; setting it to 10 spaces the turns out.
            if ((this.actionTicks == 1 || this.isAnimFinished()) && this.turnTimer == 0) {
                this.setDirection(this.directionTo(this.target));
                this.turnTimer = 10;
            }

            if (this.inRangeFar(this.target) && this.hitCooldown == 0) {
                this.attackVariant = this.chooseAttackVariant();
                this.setAction((short) 5);
            } else {
                boolean moved = false;
                short distance = (short) this.getStepDistance();
                if (this.walkDistance(this.stats[15], distance) > 0) {
                    moved = true;
                }

                // Chasing stops with a 15-tick pause when the target leaves the inRange sector or
                // the step was blocked.
                if (!this.inRange(this.target) || !moved && distance > 0) {
                    this.pauseTimer = 15;
                    this.setAction((short) 0);
                }
            }
        }
    }

    public byte chooseAttackVariant() {
        return 0;
    }

    public void onHurt() {
        ++this.actionTicks;
        this.applyKnockback();
        // Because actionTicks is counted first, the first call never ends the hurt state even if
        // the animation already reports finished.
        if (this.actionTicks > 1 && this.isAnimFinished()) {
            this.setAction((short) 0);
            this.hurtVariant = 0;
        }

    }

    public final void onAttack() {
        // Until a hit lands, frameCounters[1] advances by getFrameSkip() extra each tick.
        if (!this.hitLanded && this.getFrameSkip() > 0) {
            this.frameCounters[1] += this.getFrameSkip();
        }

        if (this.canTriggerFrame()) {
            this.applyStepMove();
            // Frame event 1 is a melee strike and 2 a projectile; any other event only applies the
            // step move.
            switch (this.getFrameEvent()) {
                case 1:
                    this.hitLanded = this.hitTargetsInReach();
                    break;
                case 2:
                    this.fire();
                    break;
                default:

            }
        }

        if (this.isAnimFinished()) {
            // When the animation ends, a positive params[21] (or a flag-256 target outside the
            // inRange sector) sets the cooldown and idles; otherwise the unit stays in action 5.
            if (this.params[21] > 0 || this.target.hasFlag(256) && !this.inRange(this.target)) {
                this.hitCooldown = (short) this.params[21];
                this.setAction((short) 0);
            }
        }
    }

    public final void onAppear() {
        if (this.isAnimFinished()) {
            this.setAction((short) 0);
        }
    }

    public final void updateDying() {
        this.applyKnockback();

        if (this.isAnimFinished()) {
            this.dyingVariant = 0;
            // stats[33] names a linked actor. If it exists with flag 8, its bounds become the
            // respawn area and the wait is 14*stats[34] ticks (3 gives 42); otherwise the normal
            // Actor dying path runs.
            Actor target = Game.getActor(this.stats[33]);
            if (target != null && target.hasFlag(8)) {
                this.teleportRect = target.getBounds();
                this.teleportTimer = (short) (14 * this.stats[34]);
                this.clearFlag(16);
                this.setAction((short) 13);
            } else {
                super.updateDying();
            }

            if (this.stats[36] == 1) {
                // With stats[36] == 1 an effect is left at the death point with a frame from
                // randomBelow(5); life -1 keeps it from ever finishing.
                Effect.allocate(Game.effectAnim, (short) GameUtil.randomBelow(5), this.stats[8], this.stats[9], (short) 0, -1);
            }
        }

    }

    // 传送目标区域与传送前的等待计时
    private short[] teleportRect;
    private short teleportTimer;

    public final void doTeleport() {

        --this.teleportTimer;
        // The test is < 0, so a timer of 42 waits 43 ticks. Then flag 16 returns, flag 128 clears,
        // params[4] and stats[4] are restored, and the unit lands at a random point in the saved
        // rectangle.
        if (this.teleportTimer < 0) {
            this.setFlag(16);
            this.clearFlag(128);
            this.params[4] = this.params[5];
            this.stats[4] = 1;
            this.setPosition((short) GameUtil.randomBetween(this.teleportRect[0], this.teleportRect[2]), (short) GameUtil.randomBetween(this.teleportRect[1], this.teleportRect[3]));

            this.setAction((short) 0);
        }

    }

    public final boolean hitTargetsInReach() {
        int count = 0;
        Actor actor = null;

        // Every qualifying actor touched by the current frame box is hit, not only the first; the
        // result is true if at least one hitBy returned more than zero.
        for (int i = 0; i < Game.actors.length; ++i) {
            if ((actor = Game.getActor(i)) != null
                    && actor.hasFlag(8)
                    && actor.hasFlag(16)
                    && !actor.hasTableFlag(16)
                    && (actor.params[1] == 6 || actor.params[1] == 7)
                    && GameUtil.rectsIntersect(this.getFrameBox(), actor.getCollisionBox())
                    && actor.hitBy(this) > 0) {
                ++count;
            }
        }

        if (count >= 1) {
            return true;
        }
        return false;
    }


    // 发射点相对坐标偏移与帧高度
    private int offsetX,offsetY,spanH;

    private void computeOffsets() {
        short[] box;
        // Example: frame box {10,20,30,50}, stats[8]=15 and stats[9]=45 give offsetX 5, offsetY 5
        // and spanH 30.
        this.offsetX = (box = this.getFrameBox())[0] + (box[2] - box[0]) / 2 - this.stats[8];
        this.offsetY = box[3] - this.stats[9];
        this.spanH = box[3] - box[1];
    }

    public final boolean fire() {
        if (this.target != null) {
            this.computeOffsets();
            short targetX;
            short targetY;
            short height;
            // Targets with class code 92 are aimed at a random point inside their bounds, others
            // at their position; the launch height is the frame span in both cases.
            if (Game.classCodes[this.target.stats[0]] == 92) {
                short[] bounds = this.target.getBounds();
                targetX = (short) GameUtil.randomBetween(bounds[0], bounds[2]);
                targetY = (short) GameUtil.randomBetween(bounds[1], bounds[3]);
                height = (short) this.spanH;
            } else {
                targetX = this.target.stats[8];
                targetY = this.target.stats[9];
                height = (short) this.spanH;
            }

            // The target's y difference is passed negated. The speed is 25 plus randomBetween(0,
            // 16).
            short angle = (short) GameUtil.atan2Degrees(targetX - this.stats[8], -(targetY - this.stats[9]));
            int frame = Game.anims[this.stats[6]].getLowNibble(this.stats[7], this.frameCounters[0]);
            Projectiles.spawn(this, this.getX() + this.offsetX, this.getY() + this.offsetY, height, angle, 25 + GameUtil.randomBetween(0, 16), this.params[8], frame);

            return true;
        } else {
            return true;
        }
    }

    // 判断目标是否在近距离攻击扇形内
    public final boolean inRange(Actor target) {
        return GameUtil.isInSector(Actor.directionAngle(this.stats[15]),
                this.stats[8], this.stats[9],
                this.stats[28], this.stats[27],
                target.stats[8], target.stats[9]);
    }

    // 判断目标是否在远距离攻击扇形内
    public final boolean inRangeFar(Actor target) {
        return GameUtil.isInSector(Actor.directionAngle(this.stats[15]), this.stats[8], this.stats[9], this.stats[26], this.stats[25], target.stats[8], target.stats[9]);
    }


    // 伤害为负时：不能飞行则取反，能飞行则清零dyingVariant
    public int hitByShot(Projectiles projectiles) {
        short damage;
        // A negative value at key -5 is made positive for non-flyers; flyers keep it and reset
        // dyingVariant.
        if ((damage = projectiles.getValue(-5)) < 0) {
            if (!this.isFlying()) {
                projectiles.setValue(-5, -damage);
            } else {
                this.dyingVariant = 0;
            }
        }
        return super.hitByShot(projectiles);
    }

    public final void beginDying(Actor actor, Projectiles projectiles) {
        super.beginDying(actor, projectiles);
    }

    // 寻找攻击目标（范围内距离最近的）
    public Actor findTarget() {
        Actor nearest = null;
        Actor actor = null;
        // Only candidates closer than 100000 count. Because the test is strict, on equal distances
        // the first actor in Game.actors wins.
        int bestDistance = 100000;

        for (int i = 0; i < Game.actors.length; ++i) {
            if ((actor = Game.getActor(i)) != null && actor.hasFlag(16) && actor.hasFlag(8)
                    && !actor.hasTableFlag(16)
                    && (actor.params[1] == 6 || actor.params[1] == 7)
                    && this.inRange(actor)) {
                int distance;
                if ((distance = GameUtil.approxDistance(actor.stats[8] - this.stats[8], actor.stats[9] - this.stats[9])) < bestDistance) {
                    bestDistance = distance;
                    nearest = actor;
                }
            }
        }
        return nearest;
    }

    //查询是否能飞行的方法
    public boolean isFlying() {
        if (this.stats[37] == 1) {
            return true;
        } else {
            return false;
        }
    }
}
