/*
 * Drives the emulated game through a visit to the trader, buying and selling with key presses
 * while checking the static gold field, the player's held items and the dialog status line.
 * visitTheTrader opens the trader menu that the test then picks from.
 */
package blt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopIT {
    private static int gold() throws Exception {
        return ((Integer) Emulator.get("GameCanvas", "gold")).intValue();
    }

    /**
     * Walks to the trader in two steps, then checks that menu page 4 is open and offers Shop, Save
     * and Leave, which the test picks from.
     */
    static void visitTheTrader() throws Exception {
        Emulator.walkTo(1, 2);
        Emulator.walkTo(1, 4);
        Emulator.await(3);
        assertEquals(4, ((Byte) Emulator.get("GameCanvas", "menuPage")).intValue());
        assertArrayEquals(new String[]{"Shop", "Save", "Leave"}, ((String[][]) Emulator.get("GameCanvas", "menuItems"))[4]);
    }

    @Test
    public void buysWithEnoughGoldOnlyAndSells() throws Exception {
        Object player = Emulator.play(0);
        visitTheTrader();
        Emulator.pick("Shop");
        Emulator.press(Emulator.FIRE);
        Emulator.await(1);

        // Five rows down the purchase is refused: gold stays 100 and item 36 is not held.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(100, gold());
        assertTrue(!Emulator.holds(player, 36));
        // Back up five rows the purchase succeeds: 100 gold drops to 5 and item 6 is held, which
        // the status line also shows.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(5, gold());
        assertTrue(Emulator.holds(player, 6));
        assertEquals("gold : 5", Emulator.get(Emulator.get(Emulator.canvas(), "dialog"), "status"));
        // Two rows down, firing leaves gold at 5.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, gold());

        // After RIGHT, the row seven down is sold: gold rises from 5 to 13 and item 2 is no longer
        // held.
        Emulator.press(Emulator.RIGHT);
        for (int i = 0; i < 7; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(13, gold());
        assertTrue(!Emulator.holds(player, 2));

        // BACK returns to the trader menu so Leave can be picked to end the visit.
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        Emulator.pick("Leave");
        Emulator.press(Emulator.FIRE);
        Emulator.await(0);
    }
}
