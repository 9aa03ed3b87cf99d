/*
 * Calls game rules by reflection through Emulator.rule and Emulator.call on a MIDlet started at
 * its menu, mostly on bare Actor instances whose fields are set by hand. The tests cover collision
 * on a hand-made 4 by 4 block grid, damage and experience, class item rules and inventory packing,
 * timed potions, table decoding and the script tick loop, message paragraphs, magic effects and
 * animation nodes. All tests share the data manager cached in @BeforeClass and the fields read or
 * written through the GameCanvas name. Values one test writes there, such as blockGrid, mapRows or
 * the code array, stay in place for later tests unless they are reset.
 */
package blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, in ActorLogic and ScriptInterpreter, on the running MIDlet's classes. */
public class RulesIT {
    private static Class actorClass;
    private static Object data;

    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        Emulator.startToMenu();
        actorClass = Emulator.engine("Actor");
        data = Emulator.get("GameCanvas", "dataManager");
    }

    /**
     * A fresh Actor from the no-argument constructor; every field the test does not set keeps
     * whatever value that constructor leaves.
     */
    private static Object actor() throws Exception {
        return actorClass.newInstance();
    }

    /**
     * isBlocked is asked only after placeAt has moved the actor to (x, y), so the answer is for
     * the new position.
     */
    private static boolean blockedAt(Object character, int x, int y) throws Exception {
        Emulator.rule("placeAt", new Class[]{actorClass, int.class, int.class}, new Object[]{character, x, y});
        return ((Boolean) Emulator.rule("isBlocked", new Class[]{actorClass}, new Object[]{character})).booleanValue();
    }

    /**
     * Reads a named int[][] table, such as weapons, armour or potions, from the data manager.
     */
    private static int[][] table(String name) throws Exception {
        return (int[][]) Emulator.get(data, name);
    }

    @Test
    public void collisionBlocksWallsDiagonalHalvesAndTheMapEdge() throws Exception {
        // Row-major 4 by 4 grid: index 5 gets 1, index 10 gets 2, index 9 gets 4, and every other
        // cell stays 0.
        byte[] grid = new byte[4 * 4];
        grid[1 * 4 + 1] = 1;
        grid[2 * 4 + 2] = 2;
        grid[2 * 4 + 1] = 4;
        Emulator.set("GameCanvas", "blockGrid", grid);
        Emulator.set("GameCanvas", "mapRows", Byte.valueOf((byte) 4));
        Emulator.set("GameCanvas", "mapCols", Byte.valueOf((byte) 4));
        Object walker = actor();

        // The points used place x / 128 as the first grid index and y / 128 as the second, so (10,
        // 10) lies 10 units into open cell 0, while (138, 138) lands in cell 5 with value 1.
        assertFalse(blockedAt(walker, 0 * 128 + 10, 0 * 128 + 10));
        assertTrue(blockedAt(walker, 1 * 128 + 10, 1 * 128 + 10));
        // A negative x, and a y of 4 * 128 + 10 on a 4-cell-wide grid, both fall off the map and
        // count as blocked.
        assertTrue(blockedAt(walker, -5, 10));
        assertTrue(blockedAt(walker, 10, 4 * 128 + 10));
        // Values 2 and 4 block opposite halves of a cell: at offsets (10, 90) the value-2 cell
        // blocks and the value-4 cell does not, and at (90, 10) the reverse holds.
        assertTrue(blockedAt(walker, 2 * 128 + 10, 2 * 128 + 90));
        assertFalse(blockedAt(walker, 2 * 128 + 90, 2 * 128 + 10));
        assertTrue(blockedAt(walker, 2 * 128 + 90, 1 * 128 + 10));
        assertFalse(blockedAt(walker, 2 * 128 + 10, 1 * 128 + 90));
        // With team set to 0, the same value-1 cell no longer blocks this actor.
        Emulator.set(walker, "team", Byte.valueOf((byte) 0));
        assertFalse(blockedAt(walker, 1 * 128 + 10, 1 * 128 + 10));

        // isPointBlocked is given 1 and reads the actor's cell1 pair; (4, 0) lies past the 4-wide
        // grid and (0, -1) before it, and both must report blocked.
        Class[] point = {actorClass, byte.class};
        byte[] cell = (byte[]) Emulator.get(walker, "cell1");
        cell[0] = 4;
        cell[1] = 0;
        assertTrue(((Boolean) Emulator.rule("isPointBlocked", point, new Object[]{walker, Byte.valueOf((byte) 1)})).booleanValue());
        cell[0] = 0;
        cell[1] = -1;
        assertTrue(((Boolean) Emulator.rule("isPointBlocked", point, new Object[]{walker, Byte.valueOf((byte) 1)})).booleanValue());
    }

    @Test
    public void damageLowersHealthAndDeathGivesExperienceFromTheTable() throws Exception {
        Object hero = actor();
        Emulator.set(hero, "slotNumber", Byte.valueOf((byte) 1));
        Emulator.set(hero, "level", Byte.valueOf((byte) 1));
        Object foe = actor();
        Emulator.set(foe, "level", Byte.valueOf((byte) 9));
        Emulator.set(foe, "health", Short.valueOf((short) 10));
        Class[] strike = {actorClass, actorClass, int.class, int.class};

        // Four damage takes health from 10 to 6, shows "4" as the target's floatingText, and
        // records the attacker as the target's leader, while status stays 0.
        Emulator.rule("applyDamageOverTime", strike, new Object[]{hero, foe, 4, 0});
        assertEquals(6, Emulator.number(foe, "health"));
        assertEquals("4", Emulator.get(foe, "floatingText"));
        assertEquals(0, Emulator.number(foe, "status"));
        assertEquals(hero, Emulator.get(foe, "leader"));

        // Six more damage brings health to 0 and status to 1, and the level 1 hero gains 54
        // experience for the level 9 foe without reaching level 2.
        Emulator.rule("applyDamageOverTime", strike, new Object[]{hero, foe, 6, 0});
        assertEquals(1, Emulator.number(foe, "status"));
        assertEquals(54, Emulator.number(hero, "experience"));
        assertEquals(1, Emulator.number(hero, "level"));

        Emulator.set(foe, "status", Byte.valueOf((byte) 0));
        Emulator.set(foe, "health", Short.valueOf((short) 5));
        // A second kill adds another 54 to reach 108, which raises the hero to level 2 and sets
        // its strength to 1.
        Emulator.rule("applyDamageOverTime", strike, new Object[]{hero, foe, 5, 0});
        assertEquals(108, Emulator.number(hero, "experience"));
        assertEquals(2, Emulator.number(hero, "level"));
        assertEquals(1, Emulator.number(hero, "strength"));

        Object summon = actor();
        // A kill by an actor whose summoner is the hero credits the 54 to the hero and leaves the
        // summon's own experience at 0.
        Emulator.set(summon, "summoner", hero);
        Emulator.set(foe, "status", Byte.valueOf((byte) 0));
        Emulator.set(foe, "health", Short.valueOf((short) 1));
        Emulator.rule("applyDamageOverTime", strike, new Object[]{summon, foe, 1, 0});
        assertEquals(162, Emulator.number(hero, "experience"));
        assertEquals(0, Emulator.number(summon, "experience"));

        // At level 25 with 30000 experience, a further kill leaves the level at 25.
        Emulator.set(hero, "level", Byte.valueOf((byte) 25));
        Emulator.set(hero, "experience", Integer.valueOf(30000));
        Emulator.set(foe, "status", Byte.valueOf((byte) 0));
        Emulator.set(foe, "health", Short.valueOf((short) 1));
        Emulator.rule("applyDamageOverTime", strike, new Object[]{hero, foe, 1, 0});
        assertEquals(25, Emulator.number(hero, "level"));

        Object guard = actor();
        Emulator.set(guard, "health", Short.valueOf((short) 10));
        // With invulnerable at 1, health stays at 10 after 5 damage.
        Emulator.set(guard, "invulnerable", Byte.valueOf((byte) 1));
        Emulator.rule("applyDamageOverTime", strike, new Object[]{hero, guard, 5, 0});
        assertEquals(10, Emulator.number(guard, "health"));
    }

    @Test
    public void itemsFollowTheClassListAndTheInventoryStaysPacked() throws Exception {
        Object rogue = actor();
        Emulator.set(rogue, "classType", Byte.valueOf((byte) 2));
        int[][] weapons = table("weapons");
        int[][] armour = table("armour");
        Class[] use = {actorClass, int.class, int[].class};
        // In these calls the second argument is 0 for weapons rows, 1 for armour rows and 2 for
        // potion rows; with classType 2, weapons row 4 and armour row 1 pass, while weapons row 1
        // and armour row 3 fail.
        assertTrue(((Boolean) Emulator.rule("canUse", use, new Object[]{rogue, 0, weapons[4]})).booleanValue());
        assertFalse(((Boolean) Emulator.rule("canUse", use, new Object[]{rogue, 0, weapons[1]})).booleanValue());
        assertTrue(((Boolean) Emulator.rule("canUse", use, new Object[]{rogue, 1, armour[1]})).booleanValue());
        assertFalse(((Boolean) Emulator.rule("canUse", use, new Object[]{rogue, 1, armour[3]})).booleanValue());
        // classType -1 is refused even armour row 1, which classType 2 may use.
        Emulator.set(rogue, "classType", Byte.valueOf((byte) -1));
        assertFalse(((Boolean) Emulator.rule("canUse", use, new Object[]{rogue, 1, armour[1]})).booleanValue());

        Object holder = Emulator.rule("createActor", new Class[]{String.class, byte.class}, new Object[]{"/oh_pc.cml", Byte.valueOf((byte) 2)});
        Emulator.set(holder, "classType", Byte.valueOf((byte) 2));
        Emulator.rule("addItem", use, new Object[]{holder, 0, weapons[4]});
        Emulator.rule("addItem", use, new Object[]{holder, 1, armour[1]});
        Emulator.rule("addItem", use, new Object[]{holder, 2, table("potions")[1]});
        int[] items = (int[]) Emulator.get(holder, "items");
        // items is packed from index 0 in the order of adding; adding also sets weaponId,
        // wornArmour slot 0 and quickHealth.
        assertEquals(4, items[0]);
        assertEquals(0x101, items[1]);
        assertEquals(0x201, items[2]);
        assertEquals(4, Emulator.number(holder, "weaponId"));
        assertEquals(1, ((int[]) Emulator.get(holder, "wornArmour"))[0]);
        assertEquals(table("potions")[1], Emulator.get(holder, "quickHealth"));
        // Removing the weapon shifts the later entries down one place, writes 0 into the freed
        // last slot, and resets weaponId to 0; items is the array read earlier, so the shift
        // happens in place.
        Emulator.rule("removeItem", use, new Object[]{holder, 0, weapons[4]});
        assertEquals(0x101, items[0]);
        assertEquals(0x201, items[1]);
        assertEquals(0, items[2]);
        assertEquals(0, Emulator.number(holder, "weaponId"));

        Object timed = actor();
        Emulator.set(timed, "health", Short.valueOf((short) 1));
        Emulator.set(timed, "maxHp", Short.valueOf((short) 100));
        Emulator.set(timed, "energy", Short.valueOf((short) 1));
        Emulator.set(timed, "maxMp", Short.valueOf((short) 100));
        Emulator.rule("addItem", use, new Object[]{timed, 2, table("potions")[1]});
        Emulator.rule("addItem", use, new Object[]{timed, 2, table("potions")[5]});
        // Using potion row 5 at 1 of 100 health and energy adds 40 to each, making 41. That potion
        // leaves items, so the row 1 potion moves to index 0 and quickHealth still points at it.
        Emulator.rule("useItem", new Class[]{actorClass, int[].class}, new Object[]{timed, table("potions")[5]});
        assertEquals(41, Emulator.number(timed, "health"));
        assertEquals(41, Emulator.number(timed, "energy"));
        assertEquals(0x201, ((int[]) Emulator.get(timed, "items"))[0]);
        assertEquals(0, ((int[]) Emulator.get(timed, "items"))[1]);
        assertEquals(table("potions")[1], Emulator.get(timed, "quickHealth"));

        Object fury = Emulator.rule("createActor", new Class[]{String.class, byte.class}, new Object[]{"/oh_pc.cml", Byte.valueOf((byte) 2)});
        Emulator.set(fury, "slotNumber", Byte.valueOf((byte) 1));
        Emulator.set(fury, "level", Byte.valueOf((byte) 1));
        Emulator.set(fury, "dexterity", Short.valueOf((short) 5));
        Emulator.set(fury, "maxMp", Short.valueOf((short) 14));
        // Potion row 10 raises maxMp from 14 to 34; after updates of 31000 and 1, potionDuration
        // reads 0 and maxMp is back at 14.
        Emulator.rule("useItem", new Class[]{actorClass, int[].class}, new Object[]{fury, table("potions")[10]});
        assertEquals(34, Emulator.number(fury, "maxMp"));
        Class[] update = {actorClass, long.class, boolean.class};
        Emulator.rule("update", update, new Object[]{fury, Long.valueOf(31000), Boolean.FALSE});
        Emulator.rule("update", update, new Object[]{fury, Long.valueOf(1), Boolean.FALSE});
        assertEquals(0, Emulator.number(fury, "potionDuration"));
        assertEquals(14, Emulator.number(fury, "maxMp"));
        // With energyBonus 20, maxMp 34 and buffTimer 1 set by hand, one update of 1 also takes
        // maxMp back to 14, so expiry through buffTimer removes the 20 too.
        Emulator.set(fury, "energyBonus", Short.valueOf((short) 20));
        Emulator.set(fury, "maxMp", Short.valueOf((short) 34));
        Emulator.set(fury, "buffTimer", Short.valueOf((short) 1));
        Emulator.rule("update", update, new Object[]{fury, Long.valueOf(1), Boolean.FALSE});
        assertEquals(14, Emulator.number(fury, "maxMp"));
    }

    @Test
    public void scriptsDecodeTheirOperandsAndParseTheirSections() throws Exception {
        int[][] weapons = table("weapons");
        // Decoded operands keep their sign and width: -10 and -1 come back negative, 30000 needs
        // more than one byte, and 0xF000 | 600 keeps its high bits above 600.
        assertEquals(1, weapons[1][0]);
        assertEquals(0xF000 | 600, weapons[1][1]);
        assertEquals(3, weapons[1][3]);
        assertEquals(20, weapons[1][7]);
        assertEquals(-10, table("specials")[5][3]);
        assertEquals(30000, table("potions")[7][5]);
        assertEquals(1, table("potions")[6][4]);
        assertEquals(-1, table("classUses")[1][5]);
        assertEquals(1, table("classSpecials")[1][0]);
        assertEquals(2, table("classSpecials")[1][1]);

        byte[] code = {39, 0, 2, 'H', 'i', 3, 4, 0, 11, 0, 50, 60, 14, 2, 2, 2, 2};
        Emulator.set(data, "code", code);
        ((int[]) Emulator.get(data, "stackPos"))[0] = 0;
        Emulator.set(data, "stackDepth", Integer.valueOf(1));
        java.lang.reflect.Method step = data.getClass().getDeclaredMethod("tick", new Class[]{long.class});
        step.invoke(data, new Object[]{Long.valueOf(10)});
        assertEquals("Hi", Emulator.get("GameCanvas", "messageText"));
        assertEquals(8, ((int[]) Emulator.get(data, "stackPos"))[0]);
        step.invoke(data, new Object[]{Long.valueOf(10)});
        step.invoke(data, new Object[]{Long.valueOf(30)});
        assertEquals(11, ((int[]) Emulator.get(data, "stackPos"))[0]);
        step.invoke(data, new Object[]{Long.valueOf(30)});
        step.invoke(data, new Object[]{Long.valueOf(10)});
        assertTrue(((Boolean) Emulator.get(data, "skipFlag")).booleanValue());
        step.invoke(data, new Object[]{Long.valueOf(10)});
        assertEquals(12, ((int[]) Emulator.get(data, "stackPos"))[0]);
        // notifyWait(0) clears skipFlag after the position has reached 12; the next tick puts 2 in
        // pendingSlots[5], and notifyWait(5) sets that slot back to -1 and leaves stackDepth at 2.
        data.getClass().getDeclaredMethod("notifyWait", new Class[]{int.class}).invoke(data, new Object[]{Integer.valueOf(0)});
        assertFalse(((Boolean) Emulator.get(data, "skipFlag")).booleanValue());
        step.invoke(data, new Object[]{Long.valueOf(10)});
        assertEquals(2, ((int[]) Emulator.get(data, "pendingSlots"))[5]);
        data.getClass().getDeclaredMethod("notifyWait", new Class[]{int.class}).invoke(data, new Object[]{Integer.valueOf(5)});
        assertEquals(2, Emulator.number(data, "stackDepth"));
        assertEquals(-1, ((int[]) Emulator.get(data, "pendingSlots"))[5]);

        // A second code array is run from offset 0 with depth reset to 1, so its two ticks start
        // fresh and end with messageText "Ok".
        Emulator.set(data, "code", new byte[]{78, 20, 3, 39, 0, 2, 'O', 'k', 3, 4, 0});
        ((int[]) Emulator.get(data, "stackPos"))[0] = 0;
        Emulator.set(data, "stackDepth", Integer.valueOf(1));
        step.invoke(data, new Object[]{Long.valueOf(10)});
        step.invoke(data, new Object[]{Long.valueOf(10)});
        assertEquals("Ok", Emulator.get("GameCanvas", "messageText"));

        // The data manager's class loader must offer an addURL method; the folder holding
        // labels.scr is added to it so that load can open /labels.scr as a resource.
        ClassLoader loader = data.getClass().getClassLoader();
        URL script = RulesIT.class.getResource("/labels.scr");
        loader.getClass().getMethod("addURL", new Class[]{URL.class}).invoke(loader, new Object[]{new URL(script, ".")});
        data.getClass().getDeclaredMethod("load", new Class[]{String.class}).invoke(data, new Object[]{"/labels.scr"});
        assertEquals(1, ((int[]) Emulator.get(data, "labelOffsets"))[200]);
    }

    @Test
    public void textScreensTitleEachParagraphOnItsOwn() throws Exception {
        // The Java literal \\n puts a backslash and an n into the string, not a newline;
        // setMessageLines splits on that pair, so each paragraph gets its own menuLines vector
        // with its first line at index 0.
        Emulator.call("GameCanvas", "setMessageLines", new Class[]{String.class}, new Object[]{"Trader: wares\\nOld man: a tale"});
        Vector[] lines = (Vector[]) Emulator.get(Emulator.canvas(), "menuLines");
        assertEquals("Trader: wares", lines[0].elementAt(0));
        assertEquals("Old man: a tale", lines[1].elementAt(0));
    }

    @Test
    public void effectsEndWhereTheyHitAndSheetsFindEveryId() throws Exception {
        // Slots 11 to 14 of the shared entities array are filled here and nulled again at the end,
        // so later tests do not meet these actors.
        Object[] entities = (Object[]) Emulator.get("GameCanvas", "entities");
        Object caster = actor();
        Emulator.set(caster, "slotNumber", Byte.valueOf((byte) 12));
        Emulator.set(caster, "side", Byte.valueOf((byte) 0));
        // The foe stands 100 from the caster on one axis, near stands far off at (50, 50), and the
        // bystander has the caster's side, 0.
        Emulator.set(caster, "position", new int[]{1000, 1000});
        Object foe = actor();
        Emulator.set(foe, "position", new int[]{900, 1000});
        Object bystander = actor();
        Emulator.set(bystander, "side", Byte.valueOf((byte) 0));
        Object near = actor();
        Emulator.set(near, "position", new int[]{50, 50});
        entities[11] = caster;
        entities[12] = foe;
        entities[13] = near;
        entities[14] = bystander;
        Class node = Emulator.engine("Node");
        Object impact = Emulator.call("AnimationLoader", "findNode", new Class[]{node, int.class},
            new Object[]{Emulator.get("MagicEffects", "magicFrames"), Integer.valueOf(7)});
        // The found node gets a parent only for this test, and it is set back to null once the
        // effect checks are done.
        Emulator.set(impact, "parent", node.newInstance());

        // addEffect returns the index of the effect's first short in effectSlots; that short and
        // the one after it are read as the effect advances.
        int slot = ((Integer) Emulator.call("MagicEffects", "addEffect", new Class[]{int.class, int.class, actorClass},
            new Object[]{Integer.valueOf(0), Integer.valueOf(4), caster})).intValue();
        short[] slots = (short[]) Emulator.get("MagicEffects", "effectSlots");
        Class[] delta = {long.class};
        Emulator.call("MagicEffects", "updateEffects", delta, new Object[]{Long.valueOf(101)});
        // Masking with 0xFF keeps only the low byte, so a short whose value is negative still
        // compares as 0 to 255.
        assertEquals(7, slots[slot] & 0xFF);
        assertEquals(caster, Emulator.get(foe, "leader"));
        Emulator.call("MagicEffects", "updateEffects", delta, new Object[]{Long.valueOf(101)});
        assertEquals(940, slots[slot + 1]);
        Emulator.call("MagicEffects", "updateEffects", delta, new Object[]{Long.valueOf(101)});
        assertEquals(-1, slots[slot]);
        assertNull(Emulator.get(near, "leader"));
        Emulator.set(impact, "parent", null);
        for (int i = 11; i < 15; i++) {
            entities[i] = null;
        }

        Object first = node.newInstance();
        Object second = node.newInstance();
        // kind is a byte, so (byte) 200 is stored as -56, while setFrameIndex is passed the int
        // 200; the call returns false and leaves second as first's left link.
        Emulator.set(first, "kind", Byte.valueOf((byte) 200));
        Emulator.set(first, "parent", second);
        Class[] seek = {node, int.class, int.class};
        assertFalse(((Boolean) Emulator.call("AnimationLoader", "setFrameIndex", seek, new Object[]{first, 200, 1})).booleanValue());
        assertEquals(second, Emulator.get(first, "left"));

        Object rat = Emulator.call("AnimationLoader", "loadAnimation", new Class[]{String.class}, new Object[]{"/oh_rat.cml"});
        Emulator.call("AnimationLoader", "clearImagesWithPrefix", new Class[]{String.class}, new Object[]{"/rat"});
        // drawFrame draws into a 20 by 20 off-screen image, after clearImagesWithPrefix has run
        // for "/rat" on the loaded rat sheet, and must return 0 for frame 1 at (0, 0).
        Graphics g = Image.createImage(20, 20).getGraphics();
        Class[] draw = {Graphics.class, node, int.class, int.class, int.class};
        assertEquals(0, ((Integer) Emulator.call("AnimationLoader", "drawFrame", draw, new Object[]{g, rat, 1, 0, 0})).intValue());
    }
}
