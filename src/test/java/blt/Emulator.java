package blt;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packed MIDlet in MicroEmulator's headless device, as the emulator starts it, and
 * reaches the engine's classes through the MIDlet's own class loader.
 */
final class Emulator {
    static final int NO_KEY = -286331154;
    static final int BACK = -6;
    static final int CONFIRM = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private static ClassLoader loader;

    static MIDlet start() throws Exception {
        Headless.main(new String[]{"--rms", "memory", System.getProperty("midlet.jar")});
        MIDlet midlet = null;
        for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(100);
        }
        loader = midlet.getClass().getClassLoader();
        return midlet;
    }

    /** Starts the MIDlet and passes its splash, so that the main menu shows. */
    static MIDlet startToMenu() throws Exception {
        MIDlet midlet = start();
        await(8);
        press(FIRE);
        await(3);
        return midlet;
    }

    /**
     * Starts the MIDlet, chooses New game and the class at the index of the class page, waits for
     * play and closes the opening hint.
     */
    static Object play(int classIndex) throws Exception {
        startToMenu();
        pick("New game");
        press(FIRE);
        for (int i = 0; i < classIndex; i++) {
            press(RIGHT);
        }
        press(FIRE);
        return enterPlay();
    }

    /** Waits for play and closes the opening hint; returns the player. */
    static Object enterPlay() throws Exception {
        for (int i = 0; i < 400 && screen() != 0; i++) {
            Thread.sleep(50);
        }
        await(0);
        closeHint();
        return player();
    }

    static void closeHint() throws Exception {
        for (int i = 0; i < 100 && !hintVisible(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(1100);
        press(FIRE);
        if (hintVisible()) {
            throw new AssertionError("the hint stays open");
        }
    }

    static boolean hintVisible() throws Exception {
        return ((Boolean) get(canvas(), "hintVisible")).booleanValue();
    }

    static Object player() throws Exception {
        return ((Object[]) get("GameCanvas", "entities"))[0];
    }

    static Object entity(int slot) throws Exception {
        return ((Object[]) get("GameCanvas", "entities"))[slot];
    }

    static int number(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    /** The cell under the character's anchor. */
    static int[] cellOf(Object character) throws Exception {
        int[] position = (int[]) get(character, "position");
        return new int[]{position[0] >> 7, position[1] >> 7};
    }

    /** Holds a key down until the condition holds or the seconds run out, then releases it. */
    static boolean hold(int keyCode, Condition until, int seconds) throws Exception {
        Canvas canvas = canvas();
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        pressed.setAccessible(true);
        Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        released.setAccessible(true);
        pressed.invoke(canvas, keyCode);
        long end = System.currentTimeMillis() + seconds * 1000L;
        boolean met;
        while (!(met = until.holds()) && System.currentTimeMillis() < end) {
            if (((Integer) get("GameCanvas", "lastKeyCode")).intValue() == NO_KEY) {
                pressed.invoke(canvas, keyCode);
            }
            Thread.sleep(20);
        }
        released.invoke(canvas, keyCode);
        Thread.sleep(100);
        return met;
    }

    /** Walks the player along x, then along y, into the cell. */
    static void walkTo(final int x, final int y) throws Exception {
        final Object player = player();
        if (cellOf(player)[0] != x) {
            hold(cellOf(player)[0] < x ? RIGHT : LEFT, new Condition() {
                public boolean holds() throws Exception {
                    return cellOf(player)[0] == x;
                }
            }, 15);
        }
        if (cellOf(player)[1] != y) {
            hold(cellOf(player)[1] < y ? DOWN : UP, new Condition() {
                public boolean holds() throws Exception {
                    return cellOf(player)[1] == y;
                }
            }, 15);
        }
        if (cellOf(player)[0] != x || cellOf(player)[1] != y) {
            throw new AssertionError("the player stands in " + cellOf(player)[0] + "," + cellOf(player)[1]);
        }
    }

    /** Waits until the condition holds, or fails after the seconds. */
    static void waitFor(Condition condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Whether the character's inventory holds the entry (type << 8 | row). */
    static boolean holds(Object character, int item) throws Exception {
        int[] items = (int[]) get(character, "items");
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return true;
            }
        }
        return false;
    }

    static Class engine(String name) throws Exception {
        return Class.forName("oblivion." + name, true, loader);
    }

    static Field field(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String className, String field) throws Exception {
        return field(engine(className), field).get(null);
    }

    static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    static void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    static void set(String className, String field, Object value) throws Exception {
        field(engine(className), field).set(null, value);
    }

    /** Calls a static rule of ActorLogic. */
    static Object rule(String method, Class[] types, Object[] args) throws Exception {
        return call("ActorLogic", method, types, args);
    }

    static Object call(String className, String method, Class[] types, Object[] args) throws Exception {
        Method m = engine(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method, new Class[0]);
        m.setAccessible(true);
        return m.invoke(target, new Object[0]);
    }

    static String text(int id) throws Exception {
        return (String) call("GameCanvas", "getString", new Class[]{int.class}, new Object[]{id});
    }

    static int screen() throws Exception {
        return ((Byte) get("GameCanvas", "screenState")).intValue();
    }

    static Canvas canvas() throws Exception {
        return (Canvas) get("GameCanvas", "instance");
    }

    /** The label the menu shows now. */
    static String menuLabel() throws Exception {
        String[][] items = (String[][]) get("GameCanvas", "menuItems");
        int page = ((Byte) get("GameCanvas", "menuPage")).intValue();
        return items[page][((byte[]) get("GameCanvas", "menuCursor"))[page]];
    }

    /** Steps right through the menu page until the label shows. */
    static void pick(String label) throws Exception {
        for (int i = 0; i < 12 && !menuLabel().equals(label); i++) {
            press(RIGHT);
        }
        if (!menuLabel().equals(label)) {
            throw new AssertionError("no menu label " + label);
        }
    }

    /** Waits until the engine shows the screen, or fails after ten seconds. */
    static void await(int screen) throws Exception {
        for (int i = 0; i < 200 && screen() != screen; i++) {
            Thread.sleep(50);
        }
        if (screen() != screen) {
            throw new AssertionError("screen " + screen() + ", expected " + screen);
        }
    }

    /** Presses a key on the canvas, lets the game loop take it, and releases it. */
    static void press(int keyCode) throws Exception {
        Canvas canvas = canvas();
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        pressed.setAccessible(true);
        pressed.invoke(canvas, keyCode);
        for (int i = 0; i < 15 && ((Integer) get("GameCanvas", "lastKeyCode")).intValue() != NO_KEY; i++) {
            Thread.sleep(20);
        }
        Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        released.setAccessible(true);
        released.invoke(canvas, keyCode);
        // A menu clears the key before it finishes the screen change, which can pause for garbage
        // collection; a key pressed before then would be cleared with it.
        Thread.sleep(300);
    }
}
