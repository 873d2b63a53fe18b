// 按键状态追踪 - 管理游戏中按键输入的状态
// 提供按住、刚按下、连按两次三种判断方式，并支持按键队列
public final class KeyState {

    private static int pressedMask;        // 当前帧按住的按钮位掩码
    private static int changedMask;       // 当前帧相对上一帧新按下的按钮
    private static int doubleTapMask;       // 6帧内同一按钮连按两次时置位（仅一帧）
    private static int candidateMask;        // 第一次按下、等待第二次按下的按钮位掩码
    private static int tapFrames;              // 自第一次按下以来经过的帧数

    public static int actionMask;   // 累积的按键位掩码，队列为空时作为当前输入
    private static int[] queue = new int[6];           // 环形缓冲区（队列）
    private static int queueHead;              // 队列头部索引
    private static int queueTail;              // 队列尾部索引

    public final static void reset() {
        pressedMask = 0;
        changedMask = 0;
        doubleTapMask = 0;
        candidateMask = 0;
        tapFrames = 0;
        actionMask = 0;
        for (int i = 0; i < 6; i++) {
            queue[i] = 0;
        }
        queueHead = queueTail = 0;
    }

    private static int dequeue() {
        if (queueHead == queueTail) {
            // An empty queue (head == tail) falls back to actionMask; otherwise the oldest entry
            // is taken and the tail wraps modulo 6.
            return actionMask;
        } else {
            int oldKey = queue[queueTail];

            queueTail = (queueTail + 1) % 6;
            return oldKey;
        }
    }

    // 键状态更新方法（每帧调用）
    public final static void update() {
        int key = dequeue();

        // Keeps only bits that were not held last frame; e.g. previous 0b0001 and new 0b0011 give
        // changed 0b0010.
        changedMask = ~(pressedMask) & key;
        pressedMask = key;
        ++tapFrames;
        if (changedMask != 0) {
            // Double-tap example: bit 1 is pressed with tapFrames reset to 0, released, and
            // pressed again two updates later. Since 2 < 6 and the mask matches exactly,
            // doubleTapMask holds bit 1 and the candidate clears. Any other new-press mask starts
            // a fresh candidate instead.
            if (candidateMask != 0 && tapFrames < 6) {
                if (candidateMask == changedMask) {
                    doubleTapMask = changedMask;
                    candidateMask = 0;
                } else {
                    tapFrames = 0;
                    doubleTapMask = 0;
                    candidateMask = changedMask;
                }
            } else {
                tapFrames = 0;
                doubleTapMask = 0;
                candidateMask = changedMask;
            }
        } else if (doubleTapMask != 0) {
            // The next update without a new press clears it, so a double tap is visible for one
            // update only.
            doubleTapMask = 0;
        }
    }

    // 判断指定按键当前是否按住
    public final static boolean isHeld(int keyCode) {
        return ((pressedMask & keyCode) != 0) ? true : false;
    }

    // 任意按键刚按下判断
    public final static boolean hasChanged() {
        return changedMask != 0;
    }

    // 判断指定按键是否在6帧内连按两次（仅一帧置位）
    public final static boolean wasDoubleTapped(int keyCode) {
        return ((doubleTapMask & keyCode) != 0) ? true : false;
    }

    // 按下按键判断方法 - 判断指定按键是否刚刚按下（仅一帧置位）；keyCode为0时判断是否没有新按下的键
    public final static boolean wasPressed(int keyCode) {
        // keyCode 0 asks whether nothing at all was newly pressed.
        if (keyCode == 0 && changedMask == 0) {
            return true;
        }
        return ((changedMask & keyCode) != 0);
    }

    // 添加动作方法
    public final static void addAction(int key) {
        // Bits only accumulate here; within this class only reset clears them.
        actionMask |= key;
    }

    // 将按键码转换为按键位掩码
    public final static int keyToAction(int keyCode) {
        // Several codes share one bit, e.g. 1 and 50 both give 1. Unlisted codes return 0, which
        // isHeld never matches and wasPressed reads as nothing newly pressed.
        switch (keyCode) {
            case -1:
                return 32768;
            case 1:
            case 50:
                return 1;
            case 2:
            case 56:
                return 2;
            case 3:
            case 52:
                return 4;
            case 4:
            case 54:
                return 8;
            case 5:
            case 53:
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 57:
                return 512;
            default:
                break;
        }

        return 0;
    }
}
