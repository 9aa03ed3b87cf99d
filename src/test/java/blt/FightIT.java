/*
 * Fights two foes in the first class's starting level and checks experience, levels, a strength
 * gain and a dropped marker, then dies twice to try both answers on the death screen: CONFIRM
 * restarts at cell (2, 2) with full health, and BACK leads to the in-game menu page.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightIT {
    /**
     * A slot counts as slain once it is emptied or its status reads 1.
     */
    private static boolean slain(int slot) throws Exception {
        Object enemy = Emulator.entity(slot);
        return enemy == null || Emulator.number(enemy, "status") == 1;
    }

    private static void fight(final int slot) throws Exception {
        // hold presses FIRE again whenever the game loop has taken the key, for up to a minute; it
        // returns false if the foe still stands, which fails with the slot in the message.
        assertTrue("slot " + slot + " still stands", Emulator.hold(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return slain(slot);
            }
        }, 60));
    }

    private static void dieBesideTheOgre() throws Exception {
        Emulator.walkTo(2, 12);
        // RIGHT is held until screen 11 shows or ten seconds pass, and the wait then allows up to
        // a minute more for that screen.
        Emulator.hold(Emulator.RIGHT, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screen() == 11;
            }
        }, 10);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screen() == 11;
            }
        }, 60);
    }

    @Test
    public void slainFoesGiveExperienceALevelAndLootAndDeathOffersBothWays() throws Exception {
        Object player = Emulator.play(0);
        int maxHp = Emulator.number(player, "maxHp");

        Emulator.walkTo(2, 4);
        Emulator.walkTo(4, 4);
        fight(2);
        assertEquals(54, Emulator.number(player, "experience"));
        assertEquals(1, Emulator.number(player, "level"));
        assertTrue(Emulator.number(player, "health") < maxHp);
        // '7' is what keyBindings slot 0 holds before any change, as KeySetupIT shows.
        Emulator.press('7');

        int strength = Emulator.number(player, "strength");
        Emulator.walkTo(3, 9);
        Object ratB = Emulator.entity(3);
        fight(3);
        assertEquals(108, Emulator.number(player, "experience"));
        assertEquals(2, Emulator.number(player, "level"));
        assertEquals(strength + 1, Emulator.number(player, "strength"));
        byte[] cell = (byte[]) Emulator.get(ratB, "cell2");
        byte[] markers = (byte[]) Emulator.get("GameCanvas", "pendingMarkers");
        boolean dropped = false;
        // Scans the marker triples for one at the second foe's cell2 with kind 3.
        for (int m = 0; m < ((Byte) Emulator.get("GameCanvas", "pendingMarkerCount")).intValue(); m += 3) {
            dropped |= markers[m] == cell[0] && markers[m + 1] == cell[1] && markers[m + 2] == 3;
        }
        assertTrue(dropped);

        dieBesideTheOgre();
        Emulator.press(Emulator.CONFIRM);
        Emulator.await(0);
        assertEquals(2, Emulator.cellOf(player)[0]);
        assertEquals(2, Emulator.cellOf(player)[1]);
        assertEquals(Emulator.number(player, "maxHp"), Emulator.number(player, "health"));

        dieBesideTheOgre();
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        assertEquals(5, ((Byte) Emulator.get("GameCanvas", "menuPage")).intValue());
    }
}
