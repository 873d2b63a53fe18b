// 出口类，2种类型
// 类型0: 每帧执行updateCollisionBox()
// 类型1: 玩家进入区域时成为当前出口
public final class Exit extends Actor {


    public final void onInit() {
        params = new int[getParamCount()];

    }

    public final int getParamCount() {
        return 21;
    }

    public final void onActionChanged() {
    }

    public int type;                 // 出口类型

    public boolean entered = false;                // 为true时不检查玩家位置直接触发（type=1用）

    public Exit(int type) {
        this.type = type;
    }

    /**
     * Type 0 only refreshes its collision box. Type 1 becomes the active exit when entered is set
     * or the player's stats[8]/stats[9] point lies inside its bounds; an exit that is already
     * active is skipped.
     */
    public final boolean tick() {

        if (this.type == 0) {
            this.updateCollisionBox();

        } else if (this.type == 1 && Game.activeExit != this) {
            Actor player = Game.player;
            short[] bounds = this.getBounds();
            if (this.entered || GameUtil.isPointInBox(player.stats[8], player.stats[9], bounds[0], bounds[1], bounds[2], bounds[3])) {
                // Displacing another active exit sets that exit's scheduleIndex to -1 and sets
                // flag 256 on this one.
                if (Game.activeExit != null && Game.activeExit != this) {

                    Game.activeExit.scheduleIndex = -1;
                    this.setFlag(256);
                }

                // The target is looked up from this exit's stats[1], and exitStep goes back to -1.
                Game.exitTarget = Game.findExitTarget(this.stats[1]);
                Game.activeExit = this;
                Game.exitStep = -1;

                for (int i = 0; i < 1; ++i) {
                    if (Game.player.hasFlag(8)) {
                        Game.player.setAction((short) 0);
                    }
                }

                // Input state and queue are cleared, so nothing pressed before entering carries
                // over.
                KeyState.reset();
            }
        }
        return true;
    }
}
