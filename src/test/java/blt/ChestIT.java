/*
 * Checks chest opening in the first class's starting level: FIRE beside one chest pays gold, swaps
 * that chest's top-layer tile and removes a pending marker, and FIRE beside another adds an item.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ChestIT {
    /**
     * Reads the top layer row-major with x as the row, at index x * mapCols + y, so (2, 6) with 20
     * columns would be 46.
     */
    private static byte topTile(int x, int y) throws Exception {
        Vector layers = (Vector) Emulator.get("GameCanvas", "layers");
        return ((byte[]) layers.lastElement())[x * ((Byte) Emulator.get("GameCanvas", "mapCols")).intValue() + y];
    }

    @Test
    public void fireBesideAChestGivesGoldOrAnItem() throws Exception {
        Object player = Emulator.play(0);
        assertEquals(-45, topTile(2, 6));
        // Markers are stored as triples, so a count of 9 means three pending markers and 6 after
        // opening means two.
        assertEquals(9, ((Byte) Emulator.get("GameCanvas", "pendingMarkerCount")).intValue());

        Emulator.walkTo(2, 5);
        Thread.sleep(1100);
        Emulator.press(Emulator.FIRE);
        assertEquals(150, ((Integer) Emulator.get("GameCanvas", "gold")).intValue());
        assertEquals("50 gold", Emulator.get("GameCanvas", "messageText"));
        assertEquals(-44, topTile(2, 6));
        assertEquals(6, ((Byte) Emulator.get("GameCanvas", "pendingMarkerCount")).intValue());

        Emulator.walkTo(5, 6);
        Thread.sleep(1100);
        Emulator.press(Emulator.FIRE);
        assertEquals("Iron sword", Emulator.get("GameCanvas", "messageText"));
        assertTrue(Emulator.holds(player, 6));
    }
}
