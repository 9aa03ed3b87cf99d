/*
 * Opens key setup from the help menu and tries to bind slot 0 to '9' and then to UP, each leading
 * to screen 20 and back, then binds '1', saves, and reads the choice back from keyBindings,
 * quickKeyCodes and record 1 of the "ESO" record store.
 */
package blt;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class KeySetupIT {
    private static byte binding(int slot) throws Exception {
        return ((byte[]) Emulator.get("GameCanvas", "keyBindings"))[slot];
    }

    @Test
    public void refusesTakenKeysAndDirectionsAndSavesTheChoice() throws Exception {
        Emulator.startToMenu();
        Emulator.pick("Help");
        Emulator.press(Emulator.FIRE);
        Emulator.pick("Key setup");
        Emulator.press(Emulator.FIRE);
        Emulator.await(5);

        Emulator.press(Emulator.FIRE);
        Emulator.press('9');
        Emulator.await(20);
        Emulator.press(Emulator.BACK);
        Emulator.await(5);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.await(20);
        Emulator.press(Emulator.BACK);
        Emulator.await(5);
        // Both refusals left slot 0 at its starting '7'.
        assertEquals('7', binding(0));

        Emulator.press(Emulator.FIRE);
        Emulator.press('1');
        assertEquals('1', binding(0));
        // Three DOWN presses reach the entry whose FIRE stores the bindings and returns to the
        // menu screen.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.await(3);
        assertEquals('1', ((byte[]) Emulator.get("GameCanvas", "quickKeyCodes"))[0]);
        byte[] record = RecordStore.openRecordStore("ESO", false).getRecord(1);
        assertEquals('1', record[0]);
        assertEquals('9', record[1]);
        assertEquals(0, record[4]);
    }
}
