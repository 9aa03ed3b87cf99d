/*
 * Moves the player with walkTo and a held UP key, checking that facing changes, that a wall stops
 * it at row 1, and that the view offset changes while the player stays on screen.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkIT {
    @Test
    public void arrowsMoveThePlayerWallsStopItAndTheViewFollows() throws Exception {
        final Object player = Emulator.play(0);
        // Copied so the later comparison uses the old values even if the array is changed in
        // place.
        int[] view = ((int[]) Emulator.get(Emulator.canvas(), "viewOffset")).clone();
        Emulator.walkTo(2, 4);
        Emulator.walkTo(3, 4);
        assertEquals(3, Emulator.number(player, "facing"));
        // The condition never holds, so UP stays held until hold's limit of 4 ends it; the wall
        // keeps the player at row 1.
        Emulator.hold(Emulator.UP, new Emulator.Condition() {
            public boolean holds() {
                return false;
            }
        }, 4);
        assertEquals(1, Emulator.cellOf(player)[1]);
        assertEquals(2, Emulator.number(player, "facing"));
        Emulator.walkTo(2, 12);
        int[] moved = (int[]) Emulator.get(Emulator.canvas(), "viewOffset");
        int[] screen = (int[]) Emulator.get(player, "screenPosition");
        assertTrue(moved[1] != view[1]);
        // Player y plus view offset must lie within 1 to the canvas height.
        assertTrue(screen[1] + moved[1] > 0 && screen[1] + moved[1] <= Emulator.canvas().getHeight());
    }
}
