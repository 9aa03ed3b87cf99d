/*
 * Loads the English strings once before both tests, then checks that menu labels are non-empty,
 * distinct and mapped back to their ids, and that placeholders and unknown ids or texts give the
 * expected results.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextsIT {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
        // loadStrings is called reflectively with a String and an int; every text read below
        // depends on it.
        Emulator.call("GameCanvas", "loadStrings", new Class[]{String.class, int.class}, new Object[]{"en", 0});
    }

    @Test
    public void menuLabelsAreDistinctAndFoundById() throws Exception {
        // Each id must give a non-empty text that does not start with text 4 and is unique in this
        // list, and findStringId must return that same id for it.
        int[] compared = {2, 3, 6, 18, 19, 20, 21, 22, 25, 26, 27, 36, 37, 149, 150, 151, 152, 158, 294,
            363, 456, 457, 458, 459, 460, 461, 462, 470, 471, 522, 573};
        Set seen = new HashSet();
        for (int i = 0; i < compared.length; i++) {
            String text = Emulator.text(compared[i]);
            assertFalse("text " + compared[i], text.length() == 0);
            assertFalse("text " + compared[i] + " starts with the sound label", text.startsWith(Emulator.text(4)));
            // HashSet.add returns false on a repeated text, which fails the assert.
            assertTrue("text " + compared[i] + " repeats another", seen.add(text));
            Object id = Emulator.call("GameCanvas", "findStringId", new Class[]{String.class}, new Object[]{text});
            assertEquals(compared[i], ((Integer) id).intValue());
        }
        assertFalse(Emulator.text(4).length() == 0);
    }

    @Test
    public void placeholdersAndUnknownIds() throws Exception {
        // Texts 548 and 465 are read as stored, so their placeholder names must still be present.
        assertTrue(Emulator.text(548).indexOf("VERSION") != -1);
        String controls = Emulator.text(465);
        assertTrue(controls.indexOf("ACTION_KEY") != -1 && controls.indexOf("TOGGLE_WEAPON_KEY") != -1
            && controls.indexOf("QUICK_HEALTH_KEY") != -1 && controls.indexOf("QUICK_MAGIKA_KEY") != -1);
        // Id 1 and the out-of-range id 9999 both give an empty text, and findStringId gives -1 for
        // a text it does not hold.
        assertEquals("", Emulator.text(1));
        assertEquals("", Emulator.text(9999));
        Object missing = Emulator.call("GameCanvas", "findStringId", new Class[]{String.class}, new Object[]{"no such text"});
        assertEquals(-1, ((Integer) missing).intValue());
    }
}
