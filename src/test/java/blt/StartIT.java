/*
 * Starts the emulator and checks that texts, the icon sheet and splash image 1 are loaded, then
 * that firing leads to menu page 0 with its title image.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartIT {
    @Test
    public void loadsTextsAndSheetsShowsTheSplashThenTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.await(8);
        assertEquals("New game", Emulator.text(2));
        assertNotNull(Emulator.get(Emulator.canvas(), "iconSheet"));
        assertEquals(1, ((Integer) Emulator.get(Emulator.canvas(), "splashImageId")).intValue());
        // Firing leaves the splash for the main menu.
        Emulator.press(Emulator.FIRE);
        Emulator.await(3);
        assertEquals(0, ((Byte) Emulator.get("GameCanvas", "menuPage")).intValue());
        assertNotNull(Emulator.get("GameCanvas", "titleImage"));
    }
}
