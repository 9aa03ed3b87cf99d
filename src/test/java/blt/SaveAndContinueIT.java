/*
 * Saves the game at the trader through the menu and reads record 1 of the RecordStore named ESO
 * directly. Between saving and restoring, a shop visit lowers gold, so the 100 gold seen after
 * Continue shows the saved value was loaded. New game and Continue are each first backed out of
 * with BACK, then taken with CONFIRM. New game reaches menuPage 1 and is left with BACK, while
 * Continue leads into play with a new hero object.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveAndContinueIT {
    @Test
    public void savingWritesTheRecordAndContinueBringsItBack() throws Exception {
        Object player = Emulator.play(5);
        ShopIT.visitTheTrader();
        Emulator.pick("Save");
        Emulator.press(Emulator.FIRE);
        Emulator.await(13);
        // openRecordStore with false does not create the store, so it throws if the save wrote
        // nothing.
        byte[] record = RecordStore.openRecordStore("ESO", false).getRecord(1);
        assertEquals('7', record[0]);
        assertEquals(1, record[4]);
        // Byte 5 holds the path length; for "/l01_1.scr", which is 10 characters, the two bytes
        // checked after it sit at 16 and 17.
        assertEquals("/l01_1.scr", new String(record, 6, record[5]));
        assertEquals(1, record[6 + record[5]]);
        assertEquals(6, record[7 + record[5]]);
        Emulator.press(Emulator.FIRE);
        Emulator.await(3);

        Emulator.pick("Shop");
        Emulator.press(Emulator.FIRE);
        Emulator.await(1);
        Emulator.press(Emulator.FIRE);
        // The shop step leaves 5 gold, which differs from the 100 read back after Continue.
        assertEquals(5, ((Integer) Emulator.get("GameCanvas", "gold")).intValue());
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        Emulator.pick("Leave");
        Emulator.press(Emulator.FIRE);
        Emulator.await(0);

        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        Emulator.pick("New game");
        Emulator.press(Emulator.FIRE);
        Emulator.await(16);
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        Emulator.pick("New game");
        Emulator.press(Emulator.FIRE);
        Emulator.await(16);
        Emulator.press(Emulator.CONFIRM);
        Emulator.await(3);
        assertEquals(1, ((Byte) Emulator.get("GameCanvas", "menuPage")).intValue());
        Emulator.press(Emulator.BACK);

        Emulator.pick("Continue");
        Emulator.press(Emulator.FIRE);
        Emulator.await(14);
        Emulator.press(Emulator.BACK);
        Emulator.await(3);
        Emulator.pick("Continue");
        Emulator.press(Emulator.FIRE);
        Emulator.await(14);
        Emulator.press(Emulator.CONFIRM);
        Object restored = Emulator.enterPlay();

        // A different hero object is required, so the checks below read loaded values and not the
        // instance from before the save.
        assertTrue(restored != player);
        assertEquals(6, Emulator.number(restored, "classType"));
        assertEquals(1, Emulator.number(restored, "level"));
        assertEquals(100, ((Integer) Emulator.get("GameCanvas", "gold")).intValue());
        assertEquals("/oh_pc.cml", Emulator.get(restored, "sheet"));
        assertEquals(3, Emulator.number(restored, "weaponId"));
        assertTrue(Emulator.holds(restored, 0x101) && Emulator.holds(restored, 0x119) && Emulator.holds(restored, 2));
        assertTrue(!Emulator.holds(restored, 6));
    }
}
