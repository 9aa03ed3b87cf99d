/*
 * Opens the inventory from play with CONFIRM and, on its pages, wields a weapon, equips armour and
 * drinks potions, checking the player's fields after each; it then paints the next page with a
 * blanked detail and leaves with BACK.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InventoryIT {
    /**
     * Moves the cursor down to the row, fires, and moves back up so the next choice again counts
     * rows from the top.
     */
    private static void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.UP);
        }
    }

    @Test
    public void wieldsEquipsAndUsesEveryPotionKind() throws Exception {
        Object player = Emulator.play(0);
        Emulator.press(Emulator.CONFIRM);
        Emulator.await(2);

        choose(1);
        assertEquals(2, Emulator.number(player, "weaponId"));

        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        choose(1);
        assertEquals(25, ((int[]) Emulator.get(player, "wornArmour"))[0]);
        Emulator.press(Emulator.BACK);
        Emulator.await(2);

        Emulator.press(Emulator.RIGHT);
        choose(2);
        // A drunk potion leaves the inventory, so its entry is checked to be gone.
        assertTrue(!Emulator.holds(player, 0x205));
        choose(0);
        assertEquals(1, ((int[]) Emulator.get(player, "quickHealth"))[0]);
        choose(4);
        assertEquals(5, Emulator.number(player, "attackBonus"));
        assertEquals(30000, Emulator.number(player, "potionDuration"));
        assertTrue(!Emulator.holds(player, 0x207));
        choose(3);
        assertEquals(-1, Emulator.number(player, "statusIcon"));
        assertTrue(!Emulator.holds(player, 0x206));

        Emulator.press(Emulator.RIGHT);
        Object dialog = Emulator.get(Emulator.canvas(), "dialog");
        ((String[]) Emulator.get(((Object[]) Emulator.get(dialog, "menus"))[3], "details"))[0] = null;
        dialog.getClass().getDeclaredMethod("paint", new Class[]{Graphics.class})
            .invoke(dialog, new Object[]{Image.createImage(176, 208).getGraphics()});

        Emulator.press(Emulator.BACK);
        Emulator.await(0);
        assertNull(Emulator.get(player, "special"));
    }
}
