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
        for (int i = 0; i < 50 && ((Integer) get("GameCanvas", "lastKeyCode")).intValue() != NO_KEY; i++) {
            Thread.sleep(20);
        }
        Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        released.setAccessible(true);
        released.invoke(canvas, keyCode);
        Thread.sleep(100);
    }
}
