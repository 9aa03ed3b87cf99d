/*
 * Chooses Exit from the main menu twice: BACK on the screen it opens returns to the menu with Exit
 * still selected, and CONFIRM leads to screen 12, after which the canvas's running flag reads
 * false.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitIT {
    @Test
    public void backReturnsAndConfirmEndsTheMidlet() throws Exception {
        Emulator.startToMenu();
        Emulator.pick("Exit");
        Emulator.press(Emulator.FIRE);
        Emulator.await(19);
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        assertEquals("Exit", Emulator.menuLabel());
        Emulator.press(Emulator.FIRE);
        Emulator.await(19);
        Emulator.press(Emulator.CONFIRM);
        Emulator.await(12);
        Thread.sleep(2500);
        assertFalse(((Boolean) Emulator.get(Emulator.canvas(), "running")).booleanValue());
    }
}
