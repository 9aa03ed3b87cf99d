/*
 * Drives the passage from the starting level into a generated 20 by 20 level, finds a route across
 * it with a breadth-first search over the blocking grid, walks it, and follows the screens that
 * come after to the credits and back to the main menu. fits and path work on flat cell indices x *
 * cols + y, which walkTo is given back as route[i] / cols and route[i] % cols.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class DungeonIT {
    /** Whether the player's three points fit when its anchor stands in the cell. */
    private static boolean fits(byte[] blocked, int cols, int cell) {
        // The four cells checked are the anchor, the next x (cell + cols), the previous y (cell -
        // 1) and the cell at both offsets; with cols 20 and cell 42 they are 42, 62, 41 and 61.
        // Any index off the grid or any nonzero blocked entry fails.
        int[] covered = {cell, cell + cols, cell - 1, cell + cols - 1};
        for (int i = 0; i < covered.length; i++) {
            if (covered[i] < 0 || covered[i] >= blocked.length || blocked[covered[i]] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The cells from the start, where the player fits, to the exit, or else to the nearest cell
     * from which one of the player's points can reach it, breadth first.
     */
    private static int[] path(byte[] blocked, int cols, int from, int exit) {
        // previous doubles as the visited mark: -1 means unseen, and the start is its own
        // predecessor so the walk back stops there.
        int[] previous = new int[blocked.length];
        java.util.Arrays.fill(previous, -1);
        int[] queue = new int[blocked.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = from;
        previous[from] = from;
        int to = -1;
        int near = -1;
        // The search stops once the exit is queued; near keeps only the first cell found whose
        // checked cells other than the anchor include the exit, and serves as the fallback target.
        while (head < tail && to == -1) {
            int cell = queue[head++];
            int[] next = {cell - cols, cell + cols, cell - 1, cell + 1};
            for (int i = 0; i < next.length; i++) {
                if (next[i] >= 0 && next[i] < blocked.length && previous[next[i]] == -1 && fits(blocked, cols, next[i])
                    && (i < 2 || next[i] / cols == cell / cols)) {
                    previous[next[i]] = cell;
                    queue[tail++] = next[i];
                    if (next[i] == exit) {
                        to = next[i];
                    } else if (near == -1 && (next[i] + cols == exit || next[i] - 1 == exit || next[i] + cols - 1 == exit)) {
                        near = next[i];
                    }
                }
            }
        }
        Vector steps = new Vector();
        // Follows predecessors from the target back to the start, inserting at the front so the
        // route runs start first and leaves the start out. If neither target was found the walk
        // begins at -1 and the array access throws.
        for (int cell = to != -1 ? to : near; cell != from; cell = previous[cell]) {
            steps.insertElementAt(Integer.valueOf(cell), 0);
        }
        int[] cells = new int[steps.size()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = ((Integer) steps.elementAt(i)).intValue();
        }
        return cells;
    }

    @Test
    public void thePassageLeadsToAGeneratedDungeonWhoseExitEndsTheGame() throws Exception {
        Emulator.play(0);
        Emulator.walkTo(2, 12);
        Emulator.walkTo(1, 12);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return "/l01_2.scr".equals(Emulator.get("GameCanvas", "levelName")) && Emulator.screen() == 0;
            }
        }, 30);
        int cols = ((Byte) Emulator.get("GameCanvas", "mapCols")).intValue();
        assertEquals(20, cols);
        assertEquals(20, ((Byte) Emulator.get("GameCanvas", "mapRows")).intValue());
        byte[] blocked = (byte[]) Emulator.get("GameCanvas", "blockGrid");
        byte[] steps = (byte[]) Emulator.get(Emulator.canvas(), "tileTypeA");
        assertEquals(-2, steps[2 * cols + 2]);
        assertEquals(2, steps[18 * cols + 18]);
        // With 20 columns, start (2, 2) is cell 42 and exit (18, 18) is cell 378.
        int[] route = path(blocked, cols, 2 * cols + 2, 18 * cols + 18);
        assertTrue(route.length > 0);

        byte[] markers = (byte[]) Emulator.get("GameCanvas", "pendingMarkers");
        byte[] top = (byte[]) ((Vector) Emulator.get("GameCanvas", "layers")).lastElement();
        int count = ((Byte) Emulator.get("GameCanvas", "pendingMarkerCount")).intValue();
        // Each marker triple is x, y and kind, and its cell must show tile 22 in the top layer.
        for (int m = 0; m < count; m += 3) {
            assertEquals(22, top[markers[m] * cols + markers[m + 1]]);
            assertTrue(markers[m + 2] == 1 || markers[m + 2] == 3 || markers[m + 2] == 4);
        }
        if (count > 0) {
            assertNotNull(Emulator.entity(2));
        }

        for (int i = 0; i < route.length; i++) {
            Emulator.walkTo(route[i] / cols, route[i] % cols);
        }
        Emulator.Condition found = new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screen() != 0 || "You found the way out of the depths!".equals(Emulator.get("GameCanvas", "messageText"));
            }
        };
        // When the route ends at the fallback cell, the exit lies at x + 1 or y - 1 of it, which
        // RIGHT and UP reach; each is held for at most one second.
        if (!found.holds()) {
            Emulator.hold(Emulator.RIGHT, found, 1);
            Emulator.hold(Emulator.UP, found, 1);
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screen() == 9;
            }
        }, 20);
        assertEquals(0, ((Vector) Emulator.get("GameCanvas", "layers")).size());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screen() == 21;
            }
        }, 120);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return "1~Credits".equals(((Vector[]) Emulator.get(Emulator.canvas(), "menuLines"))[0].elementAt(0));
            }
        }, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.await(3);
        assertEquals(0, ((Byte) Emulator.get("GameCanvas", "menuPage")).intValue());
    }
}
