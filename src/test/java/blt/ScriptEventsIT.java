/*
 * Starts play with Emulator.play(0) and walks the hero onto cells where the level's script reacts,
 * checking each reaction. Helpers join wrapped hint or menu text, hold FIRE until an entity slot
 * is empty or has status 1, and read the canvas's selectedEntity. The single test checks the
 * opening hint, a door opened after a kill and a FIRE press, a hint about entity 6 and its move, a
 * text screen, and what follows the kill in slot 4.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ScriptEventsIT {
    /** The lines of wrapped text, joined by spaces. */
    private static String text(Vector[] lines) {
        // Each line is followed by one space, so a phrase broken across two wrapped lines still
        // reads as one string for indexOf.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].size(); j++) {
                text.append(lines[i].elementAt(j)).append(' ');
            }
        }
        return text.toString();
    }

    private static String hint() throws Exception {
        return text(new Vector[]{(Vector) Emulator.get(Emulator.canvas(), "hintLines")});
    }

    private static void slay(final int slot) throws Exception {
        // Holds FIRE for up to 90 until the slot is empty or its status is 1, which is the status
        // that damage sets at zero health in RulesIT.
        Emulator.hold(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Object foe = Emulator.entity(slot);
                return foe == null || Emulator.number(foe, "status") == 1;
            }
        }, 90);
    }

    private static int selected() throws Exception {
        return ((Byte) Emulator.get(Emulator.canvas(), "selectedEntity")).intValue();
    }

    @Test
    public void triggerCellsRunTheLevelsLabels() throws Exception {
        Object player = Emulator.play(0);
        assertTrue(hint().indexOf("walk with the arrows") != -1);

        Emulator.walkTo(4, 2);
        slay(2);
        Emulator.walkTo(7, 2);
        Thread.sleep(1100);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals("The door opens.", Emulator.get("GameCanvas", "messageText"));
        byte[] blocked = (byte[]) Emulator.get("GameCanvas", "blockGrid");
        // This map's grids are read as row * 16 + column, so 8 * 16 + 2 and 7 * 16 + 2 are column
        // 2 of rows 8 and 7.
        assertEquals(0, blocked[8 * 16 + 2]);
        assertEquals(-1, ((byte[]) Emulator.get("GameCanvas", "tileFlags"))[7 * 16 + 2]);

        Emulator.walkTo(9, 2);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.hintVisible();
            }
        }, 20);
        // While the hint is shown, selectedEntity names slot 6; the selection must fall back to 0
        // after the hint closes, before entity 6's cell is read.
        assertEquals(6, selected());
        assertEquals(-53, Emulator.number(Emulator.entity(6), "overlayFrame"));
        assertTrue(hint().indexOf("casts fire") != -1);
        Emulator.closeHint();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return selected() == 0;
            }
        }, 30);
        // cellOf must give 10 and 4 for entity 6 once the selection has cleared.
        assertEquals(10, Emulator.cellOf(Emulator.entity(6))[0]);
        assertEquals(4, Emulator.cellOf(Emulator.entity(6))[1]);

        Emulator.walkTo(4, 2);
        Emulator.walkTo(4, 11);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screen() == 10;
            }
        }, 20);
        assertTrue(text((Vector[]) Emulator.get(Emulator.canvas(), "menuLines")).indexOf("A huge ogre") != -1);
        // After the text screen, the test waits up to 60 for screen 0 and then expects no entity
        // to be selected.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screen() == 0;
            }
        }, 60);
        assertEquals(0, selected());

        Emulator.walkTo(4, 2);
        Emulator.walkTo(11, 2);
        Emulator.walkTo(11, 7);
        slay(4);
        // After the slot 4 kill, slot 7 must fill within the wait, slot 6 must be empty, and the
        // message must name both events.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.entity(7) != null;
            }
        }, 10);
        assertNull(Emulator.entity(6));
        assertEquals("The shaman is slain! The old man leaves.", Emulator.get("GameCanvas", "messageText"));
    }
}
