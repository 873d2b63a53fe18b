/*
 * Runs a fixed pool of particles. update revives a dead slot at a random point in spawnRect, gated
 * by a cooldown, and moves each live particle by its velocity. It nudges that velocity every 1–3
 * updates and kills the particle once it leaves clipRect. render draws each live particle with its
 * own looping Effect, optionally shifted by the camera. Both rectangles are {x1,y1,x2,y2}, and
 * positions and velocities are kept as shorts.
 */
import javax.microedition.lcdui.Graphics;

// 粒子系统类 - 管理游戏中的粒子效果
public final class ParticleSystem {

    private Effect[] sprites;       //每个粒子的精灵

    private int[] spawnRect;    //生成区域[x1,y1,x2,y2]

    private int[] clipRect;        //裁剪区域[x1,y1,x2,y2]

    private int baseX;             //X方向基础速度

    private int baseY;           //Y方向基础速度

    private int spawnDelay;         //生成延迟（两次之间的帧数，另有±1随机浮动）

    private int spawnCooldown;      //生成冷却计时器（>0时不生成）

    private int velXMax;             //X方向速度变化最大值

    private int velXMin;           //X方向速度变化最小值

    private int velYMax;            //Y方向速度变化最大值

    private int velYMin;                //Y方向速度变化最小值

    private short[][] particleData;  //粒子数据数组：[i][0]=存活标记, [i][1]-[i][5]=粒子状态

    // 构造函数 - 生成与裁剪区域、速度与其变化范围、生成延迟，每个粒子用动画anim的动作action绘制
    public ParticleSystem(int[] spawnRect, int[] clipRect, int baseX, int baseY, int spawnDelay,
                          int velXMin, int velXMax, int velYMin, int velYMax, int count, short anim, short action) {
        this.spawnRect = spawnRect;
        this.clipRect = clipRect;
        this.baseX = baseX;
        this.baseY = baseY;
        this.spawnDelay = spawnDelay;
        this.velXMin = velXMin;
        this.velXMax = velXMax;
        this.velYMin = velYMin;
        this.velYMax = velYMax;
        // Slot layout: [0] alive flag, [1] and [2] position, [3] and [4] velocity, [5] updates
        // left before the next velocity change.
        this.particleData = new short[count][6];
        this.sprites = new Effect[count];
        for (int i = 0; i < count; ++i) {
            // Life -1 keeps each sprite looping forever.
            this.sprites[i] = new Effect(anim, action, -1);
        }
    }


    // 更新粒子系统方法 - 更新所有粒子的状态
    public final void update() {
        // 遍历所有粒子槽位，更新每个粒子的状态
        for (int i = 0; i < this.particleData.length; ++i) {

            // 情况1：粒子当前未存活，尝试生成新粒子

            if (this.particleData[i][0] == 0) {

                // 检查生成冷却是否结束

                if (this.spawnCooldown <= 0) {
                    // 重置生成冷却（基本延迟 ± 随机波动）
                    this.spawnCooldown = this.spawnDelay + GameUtil.randomBetween(-1, 1);




                    // 标记粒子为存活状态
                    this.particleData[i][0] = 1;

                    // 随机生成粒子位置（在生成区域内）
                    this.particleData[i][1] = (short) GameUtil.randomBetween(this.spawnRect[0], this.spawnRect[2]);
                    // The cooldown is reset after each spawn, so a new particle appears about
                    // every spawnDelay (±1) updates. With spawnDelay 0 or 1 the reset can stay at
                    // or below zero, and several dead slots may revive in one update.
                    this.particleData[i][2] = (short) GameUtil.randomBetween(this.spawnRect[1], this.spawnRect[3]);

                    // 计算粒子初始速度（基础速度 + 随机波动）

                    this.particleData[i][3] = (short) (this.baseX + GameUtil.randomBetween(-2, 2));

                    // Jitter is added only at spawn; later changes come from the velMin..velMax
                    // ranges and accumulate onto the velocity instead of replacing it.
                    this.particleData[i][4] = (short) (this.baseY + GameUtil.randomBetween(-2, 2));

                    // 设置随机的速度变化计时（1-3帧）

                    this.particleData[i][5] = (short) GameUtil.randomBetween(1, 3);
                }





            } else {
                // 情况2：粒子已存活，更新粒子状态
                // 更新粒子位置（应用速度向量）

                this.particleData[i][1] += this.particleData[i][3];
                // A particle spawned this update moves only from the next one on, since moving
                // lives in the else branch; a killed slot likewise revives no earlier than the
                // next update.
                this.particleData[i][2] += this.particleData[i][4];

                // 更新速度变化计时

                this.particleData[i][5]--;


                // 计时结束时，随机改变粒子速度（增加运动随机性）

                if (this.particleData[i][5] <= 0) {
                    // 重置计时

                    this.particleData[i][5] = (short) GameUtil.randomBetween(1, 3);

                    // 随机调整X方向速度

                    this.particleData[i][3] += GameUtil.randomBetween(this.velXMin, this.velXMax);
                    // 随机调整Y方向速度

                    this.particleData[i][4] += GameUtil.randomBetween(this.velYMin, this.velYMax);
                }


                // 检查粒子是否超出裁剪区域

                if (!GameUtil.isPointInBox(this.particleData[i][1], this.particleData[i][2], this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3])) {
                    // 超出裁剪区域：标记粒子为未存活
                    this.particleData[i][0] = 0;
                }
            }
        }

        // 更新生成冷却计时器
        if (this.spawnCooldown > 0) {
            // The cooldown counts down once per update, not once per slot.
            --this.spawnCooldown;
        }
    }

    public final void render(Graphics graphics, boolean relative) {
        for (int i = 0; i < this.particleData.length; ++i) {

            short px, py;
            if (this.particleData[i][0] > 0) {
                px = particleData[i][1];
                py = particleData[i][2];
                if (relative) {
                    px -= Camera.getViewX();
                    py -= Camera.getViewY();
                }
                // The camera shift is already applied, so drawWith is told not to shift again, and
                // height 0 draws at the particle's own y.
                sprites[i].drawWith(graphics, px, py, 0, false);
            }
        }
    }
}
