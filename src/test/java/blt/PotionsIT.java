/*
 * Checks the 7 and 9 quick keys after Emulator.play(0). Key 7 drinks from quickHealth and key 9
 * from quickEnergy, and each changes that array's first entry once used. Pressing 7 at full health
 * must do nothing. Health is then lost by walking to cell (4, 4), and energy is spent through a
 * menu choice and key 3 before 9 is tried.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PotionsIT {
    @Test
    public void quickKeysSevenAndNineDrinkHealthAndEnergy() throws Exception {
        final Object player = Emulator.play(0);
        final int maxHp = Emulator.number(player, "maxHp");
        int[] health = (int[]) Emulator.get(player, "quickHealth");
        int[] energy = (int[]) Emulator.get(player, "quickEnergy");
        assertEquals(1, health[0]);
        assertEquals(2, energy[0]);

        Emulator.press('7');
        // assertEquals on arrays compares references, so this shows the same quickHealth array is
        // still in place after 7 at full health.
        assertEquals(health, Emulator.get(player, "quickHealth"));

        Emulator.walkTo(2, 4);
        Emulator.walkTo(4, 4);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.number(player, "health") < maxHp - 5;
            }
        }, 30);
        int before = Emulator.number(player, "health");
        Emulator.press('7');
        // With 90 of 100 health before, the bound is min(100, 105) = 100, so a heal that stops at
        // the maximum still passes.
        assertTrue(Emulator.number(player, "health") >= Math.min(maxHp, before + 15));
        assertEquals(5, ((int[]) Emulator.get(player, "quickHealth"))[0]);

        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.BACK);
        Emulator.press('3');
        Thread.sleep(1100);
        Emulator.press(Emulator.FIRE);
        int spent = Emulator.number(player, "energy");
        assertTrue(spent < Emulator.number(player, "maxMp"));
        Emulator.press('9');
        assertTrue(Emulator.number(player, "energy") > spent);
        assertEquals(5, ((int[]) Emulator.get(player, "quickEnergy"))[0]);
        assertTrue(!Emulator.holds(player, 0x201) && !Emulator.holds(player, 0x202));
    }
}
