/*
 * Starts a game with each of the eight classes in turn and checks the hero that the play screen
 * receives. For class index c, the hero's classType is c + 1 and its level is 1. Its weapon comes
 * from WEAPONS and its worn armour from ARMOUR, and the HUD is on with two layers. From the second
 * round on, BACK from play must land on menuPage 5 before New game is picked again.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class NewGameIT {
    private static final String[] CLASSES = {"Warrior", "Rogue", "Mage", "Ranger", "Paladin", "Monk", "Shaman", "Knight"};
    /**
     * Indexed like CLASSES: entry c is the weapon id, and the row of the armour table, that the
     * c-th class is expected to start with.
     */
    private static final int[] WEAPONS = {1, 4, 3, 5, 1, 3, 4, 2};
    private static final int[] ARMOUR = {1, 4, 1, 2, 5, 1, 4, 5};

    @Test
    public void everyClassStartsTheFirstLevelWithItsGear() throws Exception {
        Emulator.startToMenu();
        for (int c = 0; c < CLASSES.length; c++) {
            if (c > 0) {
                Emulator.press(Emulator.BACK);
                assertEquals(5, ((Byte) Emulator.get("GameCanvas", "menuPage")).intValue());
            }
            Emulator.pick("New game");
            Emulator.press(Emulator.FIRE);
            Emulator.pick(CLASSES[c]);
            Emulator.press(Emulator.FIRE);
            Object player = Emulator.enterPlay();

            assertEquals(c + 1, Emulator.number(player, "classType"));
            assertEquals(1, Emulator.number(player, "level"));
            assertEquals(WEAPONS[c], Emulator.number(player, "weaponId"));
            // Column 3 of the class's armour row gives the wornArmour slot that the piece fills,
            // so the check holds whichever slot a class's armour uses.
            int[] armour = ((int[][]) Emulator.get(Emulator.get("GameCanvas", "dataManager"), "armour"))[ARMOUR[c]];
            assertEquals(ARMOUR[c], ((int[]) Emulator.get(player, "wornArmour"))[armour[3]]);
            assertEquals(2, ((Vector) Emulator.get("GameCanvas", "layers")).size());
            assertTrue(Emulator.number(player, "health") > 0);
            assertEquals(-45, Emulator.number(player, "specialIcon"));
            assertTrue(((Boolean) Emulator.get("GameCanvas", "hudEnabled")).booleanValue());
        }
    }
}
