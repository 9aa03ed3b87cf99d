/*
 * Walks through each page of the help menu: the controls text, the game info screen, and five
 * lists whose row counts and first entries are checked, with paging and scrolling tried on the
 * class list. back asserts the return to help page 6 after each.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class HelpIT {
    /**
     * Each list opens on screen 18 and exposes its rows as currentRows, one String array per
     * entry.
     */
    private static String[][] list(String label) throws Exception {
        Emulator.pick(label);
        Emulator.press(Emulator.FIRE);
        Emulator.await(18);
        return (String[][]) Emulator.get("GameCanvas", "currentRows");
    }

    private static void back() throws Exception {
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        assertEquals(6, ((Byte) Emulator.get("GameCanvas", "menuPage")).intValue());
    }

    @Test
    public void showsEveryPageAndTheListsBuiltFromTheTables() throws Exception {
        Emulator.startToMenu();
        Emulator.pick("Help");
        Emulator.press(Emulator.FIRE);

        Emulator.pick("Controls");
        Emulator.press(Emulator.FIRE);
        Emulator.await(17);
        // Joins every element of every line with single spaces so each phrase is searched over the
        // whole text; the assertion message then shows that text.
        String controls = "";
        Vector[] lines = (Vector[]) Emulator.get(Emulator.canvas(), "menuLines");
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].size(); j++) {
                controls += lines[i].elementAt(j) + " ";
            }
        }
        assertTrue(controls, controls.indexOf("Fire attacks") != -1 && controls.indexOf("# 3 switches") != -1
            && controls.indexOf("# 7 drinks") != -1 && controls.indexOf("# 9 an energy") != -1);
        back();

        Emulator.pick("Game info");
        Emulator.press(Emulator.FIRE);
        Emulator.await(23);
        back();

        String[][] classes = list("Class list");
        assertEquals(8, classes.length);
        assertEquals("Name: Warrior", classes[0][0]);
        assertEquals("Weapon: Rusty sword", classes[0][7]);
        // The list index wraps: RIGHT from 0 gives 1, then LEFT twice goes to 0 and on to 7, the
        // last of the 8 classes.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, ((Byte) Emulator.get("GameCanvas", "currentListIndex")).intValue());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(7, ((Byte) Emulator.get("GameCanvas", "currentListIndex")).intValue());
        // Scrolling does not wrap: DOWN gives 1, and UP twice stops at 0.
        Emulator.press(Emulator.DOWN);
        assertEquals(1, ((Byte) Emulator.get("GameCanvas", "currentListScroll")).intValue());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(0, ((Byte) Emulator.get("GameCanvas", "currentListScroll")).intValue());
        back();

        assertEquals("Name: Rusty sword", list("Weapon list")[0][0]);
        assertEquals(36, ((String[][]) Emulator.get("GameCanvas", "currentRows")).length);
        back();
        String[][] armour = list("Armour list");
        assertEquals(41, armour.length);
        assertEquals("Slot: Head", armour[0][2]);
        back();
        String[][] specials = list("Special list");
        assertEquals(9, specials.length);
        assertEquals("Kind: Summon", specials[2][1]);
        back();
        String[][] potions = list("Potion list");
        assertEquals(10, potions.length);
        assertEquals("Health: +20", potions[0][3]);
        back();
    }
}
