/*
 * Opens the menu with BACK during play and tries each choice: Resume returns to play, Help and New
 * game open their pages with BACK leading back to page 5, and About and Exit open their screens
 * with BACK returning to the menu screen.
 */
package blt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuIT {
    private static int page() throws Exception {
        return ((Byte) Emulator.get("GameCanvas", "menuPage")).intValue();
    }

    @Test
    public void backInPlayOpensTheMenuWhoseChoicesWork() throws Exception {
        Emulator.play(0);
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        assertEquals(5, page());
        assertArrayEquals(new String[]{"Resume", "New game", "Help", "About", "Exit"},
            ((String[][]) Emulator.get("GameCanvas", "menuItems"))[5]);
        // FIRE without moving the cursor must resume play, so the page opens on Resume.
        Emulator.press(Emulator.FIRE);
        Emulator.await(0);

        // No await follows this BACK; press already sleeps 300 ms, and pick reads the menu label
        // straight away.
        Emulator.press(Emulator.BACK);
        Emulator.pick("Help");
        Emulator.press(Emulator.FIRE);
        assertEquals(6, page());
        Emulator.press(Emulator.BACK);
        assertEquals(5, page());
        Emulator.pick("About");
        Emulator.press(Emulator.FIRE);
        Emulator.await(4);
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        assertEquals(5, page());
        Emulator.pick("New game");
        Emulator.press(Emulator.FIRE);
        assertEquals(1, page());
        Emulator.press(Emulator.BACK);
        assertEquals(5, page());
        Emulator.pick("Exit");
        Emulator.press(Emulator.FIRE);
        Emulator.await(19);
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        Emulator.pick("Resume");
        Emulator.press(Emulator.FIRE);
        Emulator.await(0);
    }
}
