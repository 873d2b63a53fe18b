/*
 * Handles the MIDlet lifecycle. The first startApp builds a Game that is handed this MIDlet and
 * starts it, and every later startApp only shows the shared canvas again. pauseApp forwards
 * hideNotify to the static canvas, and destroyApp shuts the game down and drops that reference.
 * showCanvas uses the static midlet, which only setMidlet (through initMidlet) assigns.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 主MIDlet类
// 游戏的入口类 - 处理App生命周期（启动、暂停、恢复、销毁）
public class CMIDlet extends MIDlet {

    public static int startCount = 0;      // 启动次数计数器（第一次创建Canvas，之后showCanvas）

    public void initMidlet() {
        this.setMidlet();
    }

    public void resumeMidlet() {
        this.showCanvas();
    }

    public final void startApp() {
        if (startCount == 0) {
            Game g = new Game(this);    // 第一次启动：创建游戏Canvas
            g.start();                  // 启动游戏
            // Counting here sends every later startApp, such as one after pauseApp, to showCanvas
            // instead of building a second Game.
            startCount++;
        } else {
            this.showCanvas();  // 后续启动：显示Canvas
        }
    }

    // 核心方法：暂停App
    public final void pauseApp() {
        CMIDlet.canvas.hideNotify();        // 通知Canvas隐藏
    }

    // 核心方法：销毁App - 应用关闭时调用
    public final void destroyApp(boolean unconditional) {
        Game.shutdown();
        // With the reference cleared, a later showCanvas builds a fresh Game().
        CMIDlet.canvas = null;          // 释放Canvas引用
    }

    public static Game canvas;          // Canvas单例引用
    public static CMIDlet midlet;          // MIDlet单例引用

    public void setMidlet() {
        midlet = this;
    }

    public void showCanvas() {
        if (canvas == null) canvas = new Game();  // 懒加载创建Canvas
        Display.getDisplay(midlet).setCurrent(canvas);      // 将Canvas设置到Display
    }
}
