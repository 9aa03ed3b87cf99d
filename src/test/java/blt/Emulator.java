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
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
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

    static Class engine(String name) throws Exception {
        return Class.forName("oblivion." + name, true, loader);
    }

    static Object get(String className, String field) throws Exception {
        Field f = engine(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object call(String className, String method, Class[] types, Object[] args) throws Exception {
        Method m = engine(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static String text(int id) throws Exception {
        return (String) call("GameCanvas", "getString", new Class[]{int.class}, new Object[]{id});
    }

    static int screen() throws Exception {
        return ((Byte) get("GameCanvas", "screenState")).intValue();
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

    /** Presses and releases a key on the canvas, then lets the game loop take it. */
    static void press(int keyCode) throws Exception {
        Canvas canvas = (Canvas) get("GameCanvas", "instance");
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        pressed.setAccessible(true);
        pressed.invoke(canvas, keyCode);
        for (int i = 0; i < 100 && ((Integer) get("GameCanvas", "lastKeyCode")).intValue() == keyCode; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }
}
