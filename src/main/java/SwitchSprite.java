// 开关精灵类
public final class SwitchSprite extends Actor {

    public final void onInit() {
        params = new int[getParamCount()];

        params[21] = stats[15];        // 关闭后的动作选择（0=动作0, 1=动作8）

        params[22] = stats[16];        // 关闭条件：1=目标Actor, 2=登记的Actor全部, 3=全局变量, 4=超时

        params[23] = stats[17];        // 全局变量下标（条件3）/超时值（条件4）

        params[24] = stats[18];        // 目标Actor ID（条件1时使用）

        params[25] = stats[19];        // 全局变量下标（开启时写1）

        params[26] = stats[20];        // 全局变量下标（关闭时写1）

        // edgeFlags are read by saveRect as left, right, top, bottom and come from stats 23, 24,
        // 21 and 22.
        this.edgeFlags[0] = (byte) stats[23];

        this.edgeFlags[1] = (byte) stats[24];

        this.edgeFlags[2] = (byte) stats[21];

        this.edgeFlags[3] = (byte) stats[22];

        // Slots hold registered actor ids with -1 for empty; the array is allocated once and
        // cleared on every init.
        if (this.slots == null) {
            this.slots = new short[24];

        }

        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = -1;

        }
        timer = 0;
    }

    public final int getParamCount(){return  27;}

    public final void activate() {
        // Raises the opening event flag when configured, makes this switch the current one with
        // its rectangle saved, and restarts the timer.
        if (this.params[25] >= 0) {
            Game.eventFlags[params[25]] = 1;
        }

        SwitchSprite.saveRect(this);
        this.timer = 0;
        this.setAction((short) 1);
    }

    public final void finish() {
        // Raises the closing flag and restores the default rectangle with no current switch. The
        // action becomes 0 or 8 from params[21]; any other value keeps the current action.
        if (params[26] >= 0) {
            Game.eventFlags[params[26]] = 1;
        }

        SwitchSprite.saveRect(null);
        if (this.params[21] == 0) {
            this.setAction((short) 0);
        } else if (this.params[21] == 1) {
            this.setAction((short) 8);
        }

    }

    public final short[] getRect() {
        return this.getBounds();

    }

    public static final short[] getSavedRect() {
        return savedRect;
    }

    public final void onActionChanged() {
    }

    public byte[] edgeFlags = new byte[4];

    private static short[] savedRect = new short[4];

    private static short[] defaultRect = new short[4];

    // 按边标志合并当前开关区域与默认区域
    public static final void saveRect(SwitchSprite sprite) {

        SwitchSprite.current = sprite;
        short[] rect;
        byte[] flags;
        if (SwitchSprite.current == null) {
            rect = SwitchSprite.defaultRect;
            flags = new byte[]{1, 1, 1, 1};
        } else {
            rect = sprite.getRect();
            flags = sprite.edgeFlags;
        }

        // Flags are indexed as left [0], right [1], top [2], bottom [3]. Example: flags {1,0,1,0},
        // switch rect {10,20,100,200} and default {0,0,240,320} give saved {10,20,240,320}. A null
        // sprite uses all flags 1, so saved equals default.
        short left = flags[0] == 1 ? rect[0] : SwitchSprite.defaultRect[0];
        short top = flags[2] == 1 ? rect[1] : SwitchSprite.defaultRect[1];
        short right = flags[1] == 1 ? rect[2] : SwitchSprite.defaultRect[2];
        short bottom = flags[3] == 1 ? rect[3] : SwitchSprite.defaultRect[3];
        SwitchSprite.savedRect[0] = left;
        SwitchSprite.savedRect[1] = top;
        SwitchSprite.savedRect[2] = right;
        SwitchSprite.savedRect[3] = bottom;
    }

    public static final void setDefault(int x, int y, int width, int height) {
        SwitchSprite.defaultRect[0] = (short) x;
        SwitchSprite.defaultRect[1] = (short) y;
        // Width and height are turned into right and bottom edges.
        SwitchSprite.defaultRect[2] = (short) (x + width);
        SwitchSprite.defaultRect[3] = (short) (y + height);
    }

    public final boolean claimSlot(Actor actor) {
        // True only when the actor's stats[1] id is not yet present and a free slot exists; the
        // first free slot is used. A duplicate found later in the array cancels the free slot
        // already chosen.
        int freeSlot = -1;

        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] == -1 && freeSlot == -1) {
                freeSlot = i;
            }

            if (this.slots[i] != -1 && this.slots[i] == actor.stats[1]) {
                freeSlot = -1;
                break;
            }
        }

        if (freeSlot == -1) {
            return false;
        } else {
            this.slots[freeSlot] = actor.stats[1];
            return true;
        }
    }

    private static SwitchSprite current;

    private short[] slots;

    private int timer;

    public final boolean tick() {
        if (super.tick()) {
            return true;
        } else {
            return false;
        }
    }

    public final void onIdle() {
        // Only one switch can be current at once, because activation needs current to be null and
        // finish resets it.
        if (SwitchSprite.current == null && this.isInRange(Game.player)) {
            this.activate();

        }
    }

    public final void onWalk() {
        // timer counts calls since activate.
        ++this.timer;
        boolean done = false;
        // Leaving range ends the switch for conditions 1, 3, 4 and any other value. Condition 2
        // reassigns done below, so only the registered actors decide there.
        if (!this.isInRange(Game.player)) {
            done = true;

        }

        switch(this.params[22]) {
            case 1:
                // A missing id (below 0), a missing actor or an actor with flag 256 counts as
                // done.
                if (this.params[24] > -1) {
                    Actor target;
                    if ((target = Game.getActor(this.params[24])) == null) {
                        done = true;

                    } else if (target.hasFlag(256)) {
                        done = true;

                    }
                } else {
                    done = true;

                }
                break;
            case 2:
                done = true;

                // Done unless some registered actor still exists without flag 256, so an empty
                // slot list finishes at once.
                for (int i = 0; i < this.slots.length; ++i) {
                    if (this.slots[i] != -1 && Game.getActor(this.slots[i]) != null
                            && !Game.getActor(this.slots[i]).hasFlag(256)) {
                        done = false;

                        break;
                    }
                }
                break;
            case 3:
                if (this.params[23] > -1 && Game.eventFlags[this.params[23]] > 0) {
                    done = true;

                    // The flag is consumed, so the next activation waits for it to be raised
                    // again.
                    Game.eventFlags[this.params[23]] = 0;
                }
                break;
            case 4:
                // The timeout is in units of 14 calls, so params[23] = 5 finishes once timer
                // reaches 70.
                if (this.timer / 14 >= this.params[23]) {
                    done = true;

                }
                break;
            default:

        }

        if (done) {
            this.finish();
        }
    }
}
