/*
 * Hides the canvas behind another screen, pauses the MIDlet, and expects the canvas's paused flag
 * to be set. After a restart with the canvas shown again, CONFIRM must bring back the About entry
 * that was picked before pausing.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseIT {
    @Test
    public void hidingTheCanvasAsksAndConfirmResumes() throws Exception {
        MIDlet midlet = Emulator.startToMenu();
        Emulator.pick("About");
        Display display = Display.getDisplay(midlet);
        // Putting another Displayable on the display takes the canvas off screen before pauseApp
        // is called.
        display.setCurrent(new Form("call"));
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Emulator.await(22);
        assertTrue(((Boolean) Emulator.get(Emulator.canvas(), "paused")).booleanValue());

        MIDletBridge.getMIDletAccess(midlet).startApp();
        display.setCurrent(Emulator.canvas());
        Thread.sleep(1500);
        Emulator.press(Emulator.CONFIRM);
        Emulator.await(3);
        assertEquals("About", Emulator.menuLabel());
    }
}
