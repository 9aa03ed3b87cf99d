/*
 * Opens About from the main menu, checks that the last of the laid-out text lines carries the
 * version string, and checks that BACK leads to the menu screen on page 0.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class AboutIT {
    @Test
    public void scrollsTheTextWithTheDescriptorsVersionAndReturns() throws Exception {
        Emulator.startToMenu();
        Emulator.pick("About");
        Emulator.press(Emulator.FIRE);
        Emulator.await(4);
        Vector[] lines = (Vector[]) Emulator.get(Emulator.canvas(), "menuLines");
        assertTrue(lines[lines.length - 1].contains("Version 1.0.0"));
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        assertEquals(0, ((Byte) Emulator.get("GameCanvas", "menuPage")).intValue());
    }
}
