// 射击单位类(继承自Hero)
public final class Shooter extends Hero {

    public final void onInit() {
        super.onInit();

        // Extra slot beyond Hero's 22 params, set after the Hero setup.
        this.params[22] = 33;
    }

    public final int getParamCount() {
        return 23;
    }

    // 射击单位动画配置表(动作编号 -> 方向动画帧列表)
    public static final short[][] SHOOTER_FRAMES = {{0, 0, 1, 2}, {3, 3, 4, 5}, new short[0], {0, 0, 1, 2}, {3, 3, 4, 5}, {6, 6, 7, 8, 9, 9, 10, 11}, {18, 18, 19, 20}, new short[0], {21, 21, 22, 23}, new short[0], new short[0], new short[0], {3, 3, 4, 5}, {0, 0, 1, 2}, {12, 12, 13, 14}, {15, 15, 16, 17}, new short[0],};

    public final void onActionChanged() {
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
        }

        if (this.stats[3] == 11 && this.stats[32] >= 0) {
            this.animSet = -1;
            this.setAnimation(this.stats[32]);
        } else if (SHOOTER_FRAMES[this.stats[3]].length > 0) {
            // Row 5 has eight entries, so attack variant 1 uses columns 4–7: facing 2 with variant
            // 1 reads SHOOTER_FRAMES[5][6] = 10.
            super.setAnimation(SHOOTER_FRAMES[this.stats[3]][this.stats[15] + frameSet * 4]);
        }
    }

    /**
     * Adds three actions to Hero's. 14 waits for its animation and then hides, 16 waits off the
     * field, and 15 reappears and then attacks.
     */
    public final boolean tick() {
        if (super.tick()) {
            return true;
        } else {
            switch (this.stats[3]) {
                case 14:
                    this.updateVanish();
                    return true;
                case 15:
                    this.beginFire();
                    return true;
                case 16:
                    this.updateHidden();
                    return true;
                default:
                    return false;
            }
        }
    }

    public final void onIdle() {

        // Every third hurt, counted in beginHurt, triggers the vanish sequence instead of normal
        // idling, and the count restarts from 0.
        if (this.hurtCount >= 3) {

            this.hurtCount = 0;
            this.setAction((short) 14);
        } else {
            super.onIdle();
        }
    }

    public final void onHurt() {
        ++this.actionTicks;
        this.applyKnockback();
        if (this.actionTicks > 1 && this.isAnimFinished()) {
            this.hurtVariant = 0;
            this.setAction((short) 0);
        }

    }

    public final void updateVanish() {
        if (this.isAnimFinished()) {
            // Hero.findTarget and hitTargetsInReach require flag 16 on other actors, so this unit
            // drops out of those checks until updateHidden sets it again.
            this.clearFlag(16);
            this.setAction((short) 16);
        }

    }

    // 开始攻击方法
    public final void beginFire() {
        if (this.isAnimFinished()) {
            // Every reappearance opens with attack variant 1.
            this.attackVariant = 1;
            this.setAction((short) 5);
        }

    }

    // 等待超过3000毫秒后移动到目标四周之一并转入动作15
    public final void updateHidden() {
        ++this.actionTicks;
        // The first tick records the start time and later ticks compare clock time, so the wait
        // does not depend on frame rate.
        if (this.actionTicks == 1) {
            this.hideTime = (Game.currentTime());
        } else if (Game.currentTime() - this.hideTime > 3000L) {
            int side = GameUtil.randomBelow(4);
            int x = this.target.stats[8];
            int y = this.target.stats[9];
            // The side index also becomes the new facing; e.g. side 1 places the unit at target x
            // + 16 facing direction 1.
            switch (side) {
                case 0:
                    x = this.target.stats[8] - 16;
                    break;
                case 1:
                    x = this.target.stats[8] + 16;
                    break;
                case 2:
                    y = this.target.stats[9] + 16;
                    break;
                case 3:
                    y = this.target.stats[9] - 16;
                    break;
                default:
            }

            this.setPosition((short) x, (short) y);
            this.setDirection((short) side);
            this.setAction((short) 15);
            this.setFlag(16);
        }

    }

    public final int hitByShot(Projectiles projectiles) {
        // Shots have no effect (0) while hurt or during the vanish, hidden and reappear actions.
        switch (this.stats[3]) {
            case 6:
            case 14:
            case 15:
            case 16:
                return 0;
            default:
                return super.hitByShot(projectiles);
        }
    }

    public final boolean isFlying() {
        return false;
    }

    public final byte chooseAttackVariant() {
        // rollPercent(33) chooses variant 1; otherwise 0.
        return (byte) (GameUtil.rollPercent(33) ? 1 : 0);
    }

    public final void beginHurt(Actor actor, Projectiles projectiles) {

        ++this.hurtCount;
        super.beginHurt(actor, projectiles);
    }

    // 目标始终为玩家
    public final Actor findTarget() {
        // Because this always returns the player, a target dropped by Hero.onIdle is replaced by
        // the player right away.
        return Game.player;
    }

    private int hurtCount;

    private long hideTime;
}
