/*
 * Plays short animation effects. Each Effect keeps an animation group index, an action and a loop
 * count, and each draw first advances its accumulated offset through the animation, then renders,
 * then counts down a loop when the last frame is reached. A static pool of 127 reusable instances
 * stores x, y and height for each slot. allocate claims a free slot, updateAll hands every used
 * slot to TileMap, and drawSlot draws it camera-relative and frees it once it finishes. initPool
 * must run before allocate, because allocate reinitialises existing pool entries.
 */
import javax.microedition.lcdui.Graphics;

// 游戏特效类
// 管理游戏中短生命周期的动画效果
public final class Effect {


    // 存活帧数耗尽标记
    public boolean finished;

    public short[] pos = new short[2];         // 动画累计偏移 [0], [1]
    public short animIndex = 0;    // 动画组索引
    public short frame = 0;         // 动作编号
    public int loopsLeft;    // 剩余播放次数 (>0=有限次, <=0=不限)



    // 构造函数 - 使用指定的动画ID和动作ID创建特效
    public Effect(short animIndex, short frame, int time) {
        this.init(animIndex, frame, time);
    }

    // 初始化特效方法 - 复用已有Effect实例，重置状态
    public final void init(short animIndex, short frame, int time) {
        this.animIndex = animIndex;
        this.frame = frame;
        // Resetting here keeps a reused instance from carrying the previous effect's accumulated
        // offset.
        this.clearPosition();
        this.loopsLeft = time;
        this.finished = false;
    }


    // 使用自身偏移绘制
    public final boolean drawWith(Graphics g, int x, int y, int height, boolean relative) {
        return this.drawAt(g, x, y, height, pos, relative);
    }

    // 绘制特效方法 - 在指定位置渲染当前动画帧（relative为true时减去摄像机坐标）
    public final boolean drawAt(Graphics g, int x, int y, int height, short[] pos, boolean relative) {

        this.updateAnim();


        // Draw errors are printed and swallowed, so the loop-count check below still runs for this
        // draw.
        try {
            TileMap2 anim = Game.anims[animIndex];
            if (relative) {
                x -= Camera.getViewX();
                y -= Camera.getViewY();
            }
            anim.drawParts(g, frame, pos[0], x, y - height, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //检查是否到达最后一帧
        if (this.isLastFrame()) {
            // 到达最后一帧：减少剩余次数
            if (this.loopsLeft > 0) {
                --this.loopsLeft;

                // 次数用完：标记结束
                if (this.loopsLeft == 0) {
                    this.finished = true;
                }
            }

        }

        return this.finished;
    }


    // 判断特效是否已结束（或为空特效）
    public final boolean isDead() {
        // -1/-1 is the pair initPool gives to idle pool instances.
        if (animIndex == -1 && frame == -1) {
            return true;
        }
        return finished;
    }

    // 清空位置偏移
    public final void clearPosition() {
        this.pos[1] = 0;
        this.pos[0] = 0;
    }

    // 检查是否到达最后一帧
    public final boolean isLastFrame() {
        return Game.anims[animIndex].isLastIndex(frame, pos);

    }



    // 更新特效动画方法 - 累计动画偏移到pos

    public final void updateAnim() {
        TileMap2 anim;       //声明动画实例引用

        //获取当前特效使用的动画实例
        if ((anim = Game.anims[animIndex]) == null) {
            return;     // 动画组不存在，直接返回
        }

        anim.sumUpTo(frame, pos);


    }

    private static Effect[] pool = new Effect[127];// 预分配127个特效实例

    private static short[][] poolArgs = new short[127][3];// 参数缓存：为每个静态特效存储位置和高度偏移参数

    private static byte[] poolUsed = new byte[127];// 特效池占用标记

    public static final void initPool() {
        for (int i = 0; i < pool.length; ++i) {
            pool[i] = new Effect((short) -1, (short) -1, -1);
            poolUsed[i] = 0;

        }

    }

    /**
     * Linear search for the first free slot; returns false when all 127 are taken. A life of -1
     * never finishes, so drawSlot never frees that slot.
     */
    public static final boolean allocate(short animIndex, short frame, short x, short y, short height, int life) {
        for (int i = 0; i < pool.length; ++i) {
            if (poolUsed[i] == 0) {
                poolUsed[i] = 1;
                pool[i].init(animIndex, frame, life);

                poolArgs[i][0] = x;
                poolArgs[i][1] = y;
                poolArgs[i][2] = height;
                return true;
            }
        }

        return false;
    }

    // 释放静态特效（通过特效池索引）
    public static final void release(int index) {
        // 验证索引范围
        if (index >= 0 && index < pool.length) {

            if (pool[index] == null) {
                return;
            } else if (poolUsed[index] == 0) {
                return;
            } else {

                poolUsed[index] = 0;
            }
        }
    }

    public static final void updateAll() {
        for (int i = 0; i < pool.length; ++i) {
            if (poolUsed[i] == 1 && pool[i] != null) {
                // Passes the slot index, the byte 3 and the stored x, y and height to
                // TileMap.addNode.
                TileMap.addNode((short) i, (byte) 3, poolArgs[i][0], poolArgs[i][1], poolArgs[i][2]);
            }
        }

    }

    public static final void drawSlot(Graphics g, int index) {
        if (index >= 0 && index < pool.length) {

            if (pool[index] == null) {
                return;
            } else if (poolUsed[index] == 0) {
                return;
            } else {
                // Drawn camera-relative; once drawWith reports finished, the slot goes back to
                // allocate.
                if (pool[index].drawWith(g, poolArgs[index][0], poolArgs[index][1], poolArgs[index][2], true)) {
                    release(index);
                }

            }
        }
    }

}
