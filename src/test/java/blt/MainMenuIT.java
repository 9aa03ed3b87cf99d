/*
 * Drives the main menu through the emulator and reads the canvas fields menuItems and menuPage by
 * reflection to check it. The horizontal keys cycle the four top entries, FIRE opens a sub page,
 * and BACK returns to the entry that opened it. Choosing New game fills row 1 of menuItems with
 * the eight class names, and BACK from there leaves menuPage at 0.
 */
package blt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuIT {
    @Test
    public void leftAndRightPickAndFireChooses() throws Exception {
        Emulator.startToMenu();
        String[][] items = (String[][]) Emulator.get("GameCanvas", "menuItems");
        assertArrayEquals(new String[]{"New game", "Help", "About", "Exit"}, items[0]);
        Emulator.press(Emulator.LEFT);
        // Exit is the last of the four labels, so LEFT from the first entry wraps around to it;
        // two RIGHT presses then pass New game and reach Help.
        assertEquals("Exit", Emulator.menuLabel());
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals("Help", Emulator.menuLabel());
        Emulator.press(Emulator.FIRE);
        assertEquals("Controls", Emulator.menuLabel());
        Emulator.press(Emulator.BACK);
        assertEquals("Help", Emulator.menuLabel());

        Emulator.pick("New game");
        Emulator.press(Emulator.FIRE);
        items = (String[][]) Emulator.get("GameCanvas", "menuItems");
        assertArrayEquals(new String[]{"Warrior", "Rogue", "Mage", "Ranger", "Paladin", "Monk", "Shaman", "Knight"},
            items[1]);
        Emulator.press(Emulator.BACK);
        assertEquals(0, ((Byte) Emulator.get("GameCanvas", "menuPage")).intValue());
    }
}
