/*
 * Checks every special kind by choosing it from the weapons tab, readying it and firing, then
 * asserting its icon, its energy cost and the change it makes to the player or to the effect
 * slots. The static player field is set by the test and read by use, so it must be assigned before
 * use runs.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpecialsIT {
    private static Object player;

    /** Chooses the special at the row of the weapons tab, below the two weapons, readies it and uses it. */
    private static void use(int row, int icon, int cost) throws Exception {
        Emulator.press(Emulator.CONFIRM);
        Emulator.await(2);
        for (int i = 0; i < row + 2; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.BACK);
        Emulator.await(0);
        // Key '3' toggles the special, so it is pressed only when none is ready; pressing it with
        // one ready would clear it.
        if (Emulator.get(player, "special") == null) {
            Emulator.press('3');
        }
        assertEquals(icon, Emulator.number(player, "specialIcon"));
        Thread.sleep(1100);
        int energy = Emulator.number(player, "energy");
        Emulator.press(Emulator.FIRE);
        int left = Emulator.number(player, "energy");
        // Energy must drop, and by at least cost minus one: with 10 energy and cost 2, left must
        // be at most 9.
        assertTrue(left + " of " + energy, left < energy && left <= energy - cost + 1);
    }

    /**
     * Slots come in groups of nine shorts; a group whose first value is -1 is skipped, otherwise
     * its low byte is the kind compared.
     */
    private static boolean effect(int kind) throws Exception {
        short[] slots = (short[]) Emulator.get("MagicEffects", "effectSlots");
        for (int i = 0; i < slots.length; i += 9) {
            if (slots[i] != -1 && (slots[i] & 0xFF) == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void quickKeyThreeTogglesAndFireUsesEverySpecialKind() throws Exception {
        player = Emulator.play(2);
        assertNull(Emulator.get(player, "special"));
        // With no special ready the icon is -45.
        assertEquals(-45, Emulator.number(player, "specialIcon"));

        use(5, -48, 2);
        assertEquals(3, Emulator.number(player, "armourBonus"));
        assertTrue(Emulator.number(player, "buffTimer") > 0);
        // Pressing '3' while the row-5 special is ready clears it and puts the icon back to -45.
        Emulator.press('3');
        assertNull(Emulator.get(player, "special"));
        assertEquals(-45, Emulator.number(player, "specialIcon"));

        use(6, -50, 2);
        assertEquals(3, Emulator.number(player, "damageBonus"));
        use(0, -46, 3);
        Object summon = Emulator.get(player, "summon");
        assertNotNull(summon);
        assertEquals("/oh_scamp.cml", Emulator.get(summon, "sheet"));
        use(1, -44, 2);
        use(3, -50, 2);
        // The row-3 special passes if any of kinds 0, 2, 4 or 6 appears in a slot.
        assertTrue(effect(0) || effect(2) || effect(4) || effect(6));
        use(4, -47, 3);
        use(7, -48, 2);
        assertEquals(120, Emulator.number(player, "evadePercent"));
        use(8, -43, 2);
        assertEquals(-1, Emulator.number(player, "statusIcon"));
        use(2, -43, 2);
    }
}
