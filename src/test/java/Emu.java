import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's Headless host, as the README starts it,
// sends keys as the phone does and reads the game's state through the MIDlet's class loader.
final class Emu {
    /**
     * Arrow, fire and soft keys go to keyPressed as these negative codes; digit keys are sent as
     * their character, as '5' in the tests.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * All waiting is wall-clock sleep in steps of this many milliseconds, so frames(3) sleeps 210
     * ms however many game frames really pass in that time.
     */
    static final int FRAME = 70;
    private static ClassLoader loader;

    static void start() {
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF",
                "--appclasspath", "target/classes", "CMIDlet"});
        // The game's classes are read through the MIDlet's own loader; the same names loaded by
        // the test's loader are other classes with their own statics, so reads would miss the
        // running game.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Gives the MIDlet time to start before the first key.
        frames(3);
    }

    static void frames(int n) {
        try {
            Thread.sleep(n * FRAME);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // a tap: down for two frames
    static void press(int key) {
        // The two frames after the release keep one press from running into the next.
        hold(key, 2);
        frames(2);
    }

    static void hold(int key, int n) {
        display().keyPressed(key);
        frames(n);
        display().keyReleased(key);
    }

    interface Check {
        boolean done();
    }

    // waits up to n frames for the check; tells whether it came true
    static boolean waitFor(int n, Check check) {
        // Checks n times with a frame between, then once more, so n + 1 checks; on timeout it
        // returns false and the caller asserts.
        for (int i = 0; i < n; i++) {
            if (check.done()) {
                return true;
            }
            frames(1);
        }
        return check.done();
    }

    // the pause menu holds the world still while a test calls into it
    static void pauseWorld() {
        press(SOFT_LEFT);
    }

    static void resumeWorld() {
        press(SOFT_RIGHT);
    }

    // the world as the canvas draws it now, without the menus
    static int[] screen() {
        // A String target is a class name, so this calls the static Game.drawWorld.
        return draw("Game", "drawWorld");
    }

    // all that the canvas paints now
    static int[] paint() {
        return draw(get("CMIDlet.canvas"), "paint");
    }

    private static int[] draw(Object target, String method) {
        // 240 by 320 must stay in step with the row width of 240 in pixel and getRGB.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        call(target, method, g);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        // Alpha is masked off so tests compare plain 0xRRGGBB values.
        return screen[y * 240 + x] & 0xffffff;
    }

    static Object get(String path) {
        try {
            // The first name is a class and the rest are fields: the first is read as a static,
            // the others from the value before. A null part makes type null, so the next field is
            // not found and the call throws.
            String[] names = path.split("\\.");
            Class<?> type = loader.loadClass(names[0]);
            Object value = null;
            for (int i = 1; i < names.length; i++) {
                value = field(type, names[i]).get(value);
                type = value == null ? null : value.getClass();
            }
            return value;
        } catch (Exception e) {
            // The path is kept as the message so a failed lookup names it.
            throw new RuntimeException(path, e);
        }
    }

    static Object actor(int id) {
        return ((Object[]) get("Game.actors"))[id];
    }

    static short[] stats(int id) {
        return (short[]) get(actor(id), "stats");
    }

    static int[] params(int id) {
        return (int[]) get(actor(id), "params");
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            // A String target is taken as a class name and its field as static.
            field(target instanceof String ? loader.loadClass((String) target) : target.getClass(), name)
                    .set(target instanceof String ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    static int num(String path) {
        Object value = get(path);
        // Booleans read as 1 or 0 so flags compare like numbers; any other non-number type throws.
        return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
    }

    /**
     * Matches by name and argument count only: the first such method found, subclass before
     * superclass, is invoked. Primitive arguments are unboxed and may only widen, so a short
     * parameter needs a Short, hence the (short) casts in the tests.
     */
    static Object call(Object target, String name, Object... args) {
        try {
            Class<?> type = target instanceof String ? loader.loadClass((String) target) : target.getClass();
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Superclasses are searched so inherited private fields are found; a field redeclared
        // lower down hides the one above.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    // from any screen of play back to the main menu, through the pause menu
    static void toMainMenu() {
        if (num("Game.gameState") == 4) {
            closeDialogs();
            // SOFT_LEFT is skipped when MenuScreen already shows state 5, the state it reaches
            // after SOFT_LEFT during play.
            if (num("MenuScreen.currentState") != 5) {
                press(SOFT_LEFT);
            }
            press(DOWN);
            press(DOWN);
            press(FIRE);
        } else if (num("Game.gameState") != 2) {
            press(SOFT_RIGHT);
        }
    }

    // closes each dialog until no script runs and no scene changes
    static void closeDialogs() {
        // 300 counts checks, not time: each FIRE inside the check adds four frames of sleep.
        waitFor(300, () -> {
            if (num("Game.dialogShowing") == 1) {
                press(FIRE);
            }
            // Done only when both are clear, so a dialog raised during a transition is still
            // closed.
            return num("Game.scriptRunning") == 0 && num("Game.transitionActive") == 0;
        });
    }

    // a new game from wherever the game is, past scene 0's greeting
    static void newGame() {
        toMainMenu();
        choose(0);
        // Without this wait closeDialogs could see no script running yet and return before the
        // greeting opens.
        waitFor(10, () -> num("Game.dialogShowing") == 1);
        closeDialogs();
    }

    // from the main menu: the item at index, then chosen
    static void choose(int index) {
        // At most five DOWNs; if menuIndex never matches, FIRE still chooses wherever the cursor
        // stands.
        for (int i = 0; i < 5 && num("Game.menuIndex") != index; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Lets the choice take effect before callers read the state.
        frames(4);
    }
}
