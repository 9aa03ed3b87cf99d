/*
 * Runs against the classes of the running game. @BeforeClass starts play, backs out with BACK, and
 * caches the Actor class and the data manager. The first test builds a hero through the rule
 * methods, saves it to a byte stream, zeroes gold and loads it back, then expects the listed
 * fields, the stats, the gold and the first eight item slots to match. The second test calls
 * generateLevel five times from a fixed Random seed and checks each map's size, its start and exit
 * cells, which cells may be open, and how many creatures the placed markers yield.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save record's layout and the dungeon generator's output, on the running MIDlet's classes. */
public class RecordAndGeneratorIT {
    /**
     * Filled once by pauseInPlay before either test runs, and read by both tests.
     */
    private static Class actorClass;
    private static Object data;

    @BeforeClass
    public static void pauseInPlay() throws Exception {
        Emulator.play(0);
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        actorClass = Emulator.engine("Actor");
        data = Emulator.get("GameCanvas", "dataManager");
    }

    @Test
    public void loadingASavedCharacterKeepsEveryFieldTheSaveWrites() throws Exception {
        Object hero = Emulator.rule("createActor", new Class[]{String.class, byte.class}, new Object[]{"/oh_pc.cml", Byte.valueOf((byte) 1)});
        Emulator.rule("setClass", new Class[]{actorClass, byte.class, boolean.class}, new Object[]{hero, Byte.valueOf((byte) 3), Boolean.FALSE});
        // 0x012345 is 74565, which does not fit in 16 bits, so reading it back shows experience
        // survives the record at more than two bytes.
        Emulator.set(hero, "experience", Integer.valueOf(0x012345));
        Emulator.set(hero, "level", Byte.valueOf((byte) 7));
        String[] stats = {"strength", "dexterity", "intelligence", "vitality", "speed", "endurance", "sight", "reach"};
        for (int i = 0; i < stats.length; i++) {
            // Values 300 to 307 exceed a byte, and stat i gets 300 + i, so any two stats swapped
            // in the record would be caught.
            Emulator.set(hero, stats[i], Short.valueOf((short) (300 + i)));
        }
        Emulator.set(hero, "side", Byte.valueOf((byte) 2));
        Emulator.set("GameCanvas", "gold", Integer.valueOf(1234));
        Class[] add = {actorClass, int.class, int[].class};
        Emulator.rule("addItem", add, new Object[]{hero, 0, ((int[][]) Emulator.get(data, "weapons"))[2]});
        Emulator.rule("addItem", add, new Object[]{hero, 2, ((int[][]) Emulator.get(data, "potions"))[3]});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Emulator.rule("save", new Class[]{actorClass, ByteArrayOutputStream.class}, new Object[]{hero, out});
        // Zeroing gold before the load proves that the 1234 read afterwards comes from the record,
        // not from the field left as it was.
        Emulator.set("GameCanvas", "gold", Integer.valueOf(0));
        Object loaded = Emulator.rule("loadActor", new Class[]{byte[].class, int.class}, new Object[]{out.toByteArray(), 0});

        String[] same = {"slotNumber", "classType", "experience", "level", "weaponId", "side", "sheet"};
        for (int i = 0; i < same.length; i++) {
            // Boxed values are compared with equals, so the String sheet and the numeric fields
            // are checked by value, and the field name labels any failure.
            assertEquals(same[i], Emulator.get(hero, same[i]), Emulator.get(loaded, same[i]));
        }
        for (int i = 0; i < stats.length; i++) {
            assertEquals(stats[i], 300 + i, Emulator.number(loaded, stats[i]));
        }
        assertEquals(1234, ((Integer) Emulator.get("GameCanvas", "gold")).intValue());
        int[] before = (int[]) Emulator.get(hero, "items");
        int[] after = (int[]) Emulator.get(loaded, "items");
        for (int i = 0; i < 8; i++) {
            assertEquals(before[i], after[i]);
        }
        assertEquals(3, Emulator.number(loaded, "weaponId"));
        assertEquals(1, ((int[]) Emulator.get(loaded, "wornArmour"))[0]);
    }

    /** The seed makes the first run start a side branch on its own end point. */
    @Test(timeout = 60000)
    public void generatedDungeonsKeepTheirSizeEndsAndMarkers() throws Exception {
        Method generate = Emulator.engine("GameCanvas").getDeclaredMethod("generateLevel",
            new Class[]{int[].class, int[].class, int.class, int.class});
        // Only the entries set below are non-zero; params[1] and params[2] come back as mapRows 18
        // and mapCols 22.
        int[] params = new int[21];
        params[1] = 18;
        params[2] = 22;
        params[3] = 2;
        params[4] = 1;
        params[13] = 3;
        params[14] = 2;
        params[15] = 3;
        params[16] = 4;
        params[17] = 2;
        params[18] = 10;
        params[19] = 2;
        int[] loot = {1, 3, 0, 0, 0, 0, 0, 0, 0, 0};
        ((Random) Emulator.get("GameCanvas", "random")).setSeed(76);
        for (int run = 0; run < 5; run++) {
            generate.invoke(Emulator.canvas(), new Object[]{params, loot, Integer.valueOf(5), Integer.valueOf(7)});
            int rows = ((Byte) Emulator.get("GameCanvas", "mapRows")).intValue();
            int cols = ((Byte) Emulator.get("GameCanvas", "mapCols")).intValue();
            assertEquals(18, rows);
            assertEquals(22, cols);
            Vector layers = (Vector) Emulator.get("GameCanvas", "layers");
            assertEquals(3, layers.size());
            byte[] blocked = (byte[]) Emulator.get("GameCanvas", "blockGrid");
            byte[] base = (byte[]) layers.elementAt(0);
            byte[] top = (byte[]) layers.elementAt(2);
            byte[] steps = (byte[]) Emulator.get(Emulator.canvas(), "tileTypeA");
            byte[] acts = (byte[]) Emulator.get("GameCanvas", "tileFlags");
            // Cells are row-major, with index row * cols + col; with cols 22, start is cell (2, 2)
            // at 46, and exit is cell (16, 20) at 16 * 22 + 20 = 372.
            int start = 2 * cols + 2;
            int exit = (rows - 2) * cols + cols - 2;
            assertEquals(-2, steps[start]);
            assertEquals(5, acts[start]);
            assertEquals(7, steps[exit]);
            assertEquals(3, top[start]);
            assertEquals(3, top[exit]);
            assertEquals(0, blocked[start]);
            assertEquals(0, blocked[exit]);
            // Each cell is either blocked or has base tile 1 in layer 0, so no open cell rests on
            // any other base tile.
            for (int i = 0; i < blocked.length; i++) {
                assertTrue(blocked[i] != 0 || base[i] == 1);
            }

            // pendingMarkers holds triples of row, column and kind, so a count of at most 6 means
            // at most two markers; the first must have kind 1, later ones kind 3, and each sits on
            // top tile 22.
            int markers = ((Byte) Emulator.get("GameCanvas", "pendingMarkerCount")).intValue();
            byte[] marks = (byte[]) Emulator.get("GameCanvas", "pendingMarkers");
            assertTrue(markers <= 6);
            for (int m = 0; m < markers; m += 3) {
                assertEquals(22, top[marks[m] * cols + marks[m + 1]]);
                assertEquals(m == 0 ? 1 : 3, marks[m + 2]);
            }
            int placed = ((Byte) Emulator.get(Emulator.canvas(), "markerCount")).intValue();
            int creatures = 0;
            // Only slots 1 to 24 are counted. The expected count is half the placed markers capped
            // at 10, rounded up: 7 markers give (7 + 1) / 2 = 4 creatures, and 13 give (10 + 1) /
            // 2 = 5.
            for (int slot = 1; slot < 25; slot++) {
                creatures += Emulator.entity(slot) == null ? 0 : 1;
            }
            assertEquals((Math.min(placed, 10) + 1) / 2, creatures);
        }
    }
}
