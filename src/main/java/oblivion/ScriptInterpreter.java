/*
 * Loads a level blob into fixed record tables plus a bytecode buffer, then runs that bytecode one
 * command per tick. load resets per-load state, reads the label table, hands each marked data
 * section to a per-type parser that fills one table row, snapshots profiles on the first load,
 * rebases label offsets onto the code buffer and calls label 1. tick forwards to execute, which
 * first checks several waits (skip flag, visible hint, menu screen, timer, entity list, staged
 * move) and only then decodes one opcode and its operands from the top call frame. Calls and
 * returns use a small stack of label positions, pushed through the static pushStack on the last
 * constructed instance, so other classes can start labels too. Other game code reads the tables
 * through getTable, getTable2, findArray, findKind and randomItem, and resolves text ids through
 * getString.
 */
package oblivion;

public final class ScriptInterpreter {
    /**
     * Row width shared by profiles, profileBackup and dungeons; parseProfile and parseDungeon
     * build rows of this size, so their record tags must stay below 21.
     */
    private static final int PROFILE_SLOTS = 21;

    /**
     * Three rows of seven increments, one per profile slot 3 to 9. Opcode 58 picks the row with
     * the profile's slot 17, so that slot must be 0, 1 or 2.
     */
    private static final byte[][] SCALE_TABLE = new byte[][]{{3, 1, 1, 2, 0, 1, 1}, {2, 2, 2, 1, 0, 1, 1}, {1, 3, 3, 1, 0, 2, 3}};

    /**
     * Call stack: stackPos holds each frame's read position in code and stackIds the label id it
     * was entered with; frame stackDepth-1 is the one the read helpers advance.
     */
    private int[] stackPos;
    private int[] stackIds;
    /**
     * Only indices 3 to 7 are used: each holds a label id armed by opcode 14, or -1, and
     * notifyWait fires it once for the matching argument.
     */
    private int[] pendingSlots;
    /**
     * Indexed by the label id byte. load fills entries with file offsets and then rebases them
     * onto code; 0 marks a label that was never set and stays 0.
     */
    private int[] labelOffsets;
    /**
     * Entity indexes opcode 21 waits on; null means no such wait is active.
     */
    private int[] waitIds;
    /**
     * Byte pairs from the type-7 section, ended by -1; getTable with type 7 hands back the whole
     * array.
     */
    private int[] shopList;
    /**
     * Values from tag 20 of dungeon sections, gathered across all dungeon records of one load and
     * passed whole to generateLevel by opcode 47.
     */
    private int[] intBuf;
    /**
     * Target x and y of the staged move started by opcode 52; while non-null no script command
     * runs.
     */
    private int[] pendingPos;

    /**
     * One 21-slot row per record, chosen by the record's tag-0 value; opcode 15 passes a row to
     * spawnEntity and opcodes 58 and 67 change rows in place.
     */
    public int[][] profiles;
    /**
     * Copy of profiles taken after the first load only; opcode 67 copies a row back from here.
     */
    public int[][] profileBackup;

    /**
     * Each table's row width matches the temporary array its parser fills, so a record tag at or
     * past that width throws ArrayIndexOutOfBoundsException during load.
     */
    public int[][] weapons;
    public int[][] armour;
    public int[][] potions;
    public int[][] dungeons;
    public int[][] chests;
    public int[][] classes;
    /**
     * classUses and classSpecials rows hold -1-terminated id lists from class tags 2 and 3 rather
     * than tag-indexed slots.
     */
    public int[][] classUses;
    public int[][] classSpecials;
    public int[][] specials;
    /**
     * Four slots per drop record; randomItem reads slots 1 to 3 of rows from 1 upward and
     * decrements slot 3.
     */
    public int[][] drops;

    private int stackDepth;
    /**
     * Time accumulated toward waitTarget by execute; waitTarget is -1 when no timed wait is
     * active.
     */
    private int waitElapsed;
    private int waitTarget;
    /**
     * Next free index in strings; parsers store pool indexes, so the count only grows during one
     * load until reset.
     */
    private int stringCount;
    /**
     * Next free slot in intBuf, restarted by reset on each load.
     */
    private int intBufCount;

    private GameCanvas host;
    /**
     * Inline text pool filled by the parsers; ids below 0xF000 in records and in getString index
     * into it.
     */
    private String[] strings;
    /**
     * Script bytes that follow the data sections; null until load runs.
     */
    private byte[] code;
    /**
     * Last constructed interpreter, the one the static pushStack works on.
     */
    private static ScriptInterpreter instance;

    /**
     * Axis flag, entity index and stage counter of the staged move from opcode 52.
     */
    private byte pendingFlag;
    private byte pendingTarget;
    private byte pendingState;
    /**
     * Entity whose overlay opcode 53 set; -1 when no overlay reset is due.
     */
    private byte pendingSlot;

    /**
     * Set by opcode 60; while true execute does nothing until notifyWait clears it.
     */
    public boolean skipFlag;
    /**
     * True until the first load completes, so profileBackup is captured from the first level only.
     */
    private boolean firstRun;

    public ScriptInterpreter(GameCanvas host) {
        this.stackPos    = new int[10];
        this.stackIds    = new int[10];
        this.pendingSlots = new int[8];
        this.labelOffsets = new int[256];
        this.waitIds     = null;
        this.shopList    = new int[100];
        this.intBuf      = new int[10];
        this.pendingPos  = null;
        // Tables are allocated once here and reused across loads; load overwrites rows in place.
        this.profiles   = new int[25][PROFILE_SLOTS];
        this.profileBackup  = new int[25][PROFILE_SLOTS];
        this.weapons       = new int[37][8];
        this.armour      = new int[42][10];
        this.potions      = new int[11][14];
        this.dungeons      = new int[10][PROFILE_SLOTS];
        this.chests       = new int[25][7];
        this.classes     = new int[9][15];
        this.classUses     = new int[9][15];
        this.classSpecials     = new int[9][15];
        this.specials     = new int[10][15];
        this.drops       = new int[30][4];
        this.stackDepth  = 0;
        this.waitElapsed = 0;
        this.waitTarget  = -1;
        this.stringCount = 0;
        this.intBufCount = 0;
        this.host        = null;
        this.strings     = new String[255];
        this.code        = null;
        this.pendingFlag  = 0;
        this.pendingTarget = 0;
        this.pendingState  = 0;
        this.pendingSlot   = -1;
        this.skipFlag     = false;
        this.firstRun     = true;
        this.host = host;
        // Registers this object for the static pushStack; constructing another interpreter
        // redirects every later pushStack call to the new one.
        instance = this;
        // reset finishes preparing per-load state, including disarming pendingSlots 3 to 7 and
        // zeroing labelOffsets.
        reset();
    }

    /**
     * Clears per-load state. profiles and the other record tables are not cleared except drops,
     * so rows not rewritten by the next load keep their values. shopList[0] = -1 makes the pair
     * list empty.
     */
    private final void reset() {
        this.stringCount  = 0;
        this.intBufCount  = 0;
        this.waitElapsed  = 0;
        this.waitTarget   = -1;
        this.stackDepth   = 0;
        this.skipFlag     = false;
        this.waitIds      = null;
        this.code         = null;
        this.pendingSlot  = -1;
        this.pendingPos   = null;
        this.pendingSlots[3] = -1;
        this.pendingSlots[4] = -1;
        this.pendingSlots[5] = -1;
        this.pendingSlots[6] = -1;
        this.pendingSlots[7] = -1;
        for (int i = 0; i < this.intBuf.length; i++) {
            this.intBuf[i] = 0;
        }
        this.shopList[0] = -1;
        for (int i = 0; i < 10; i++) {
            this.stackPos[i] = 0;
            this.stackIds[i] = 0;
        }
        for (int i = 0; i < this.labelOffsets.length; i++) {
            this.labelOffsets[i] = 0;
        }
        // drops holds counts that randomItem decrements, so they are refilled on every load.
        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < 4; j++) {
                this.drops[i][j] = 0;
            }
        }
    }

    /**
     * A null name leaves the current script, stack and tables untouched.
     */
    public final void load(String filename) {
        if (filename == null) return;

        // reset runs first so the parsers start with an empty string pool, an empty shop list and
        // zeroed drops.
        reset();
        // readLevelBytes fills GameCanvas.levelData and returns its byte count; levelData[0] holds
        // the number of label entries.
        int len = GameCanvas.readLevelBytes(filename);
        int pos = 1;

        // label table: one id byte followed by a 16-bit offset per entry
        while (pos < GameCanvas.levelData[0] * 3) {
            this.labelOffsets[GameCanvas.levelData[pos] & 0xFF] =
                ((GameCanvas.levelData[pos+1] & 0xFF) << 8) |
                (GameCanvas.levelData[pos+2] & 0xFF);
            pos += 3;
        }

        // each data section starts with marker 30 and ends with 31
        while (GameCanvas.levelData[pos++] == 30) {
            // A recognised type byte is stepped over before its parser runs; each parser reads
            // tag/value pairs up to the 31 terminator and returns the position just after it.
            int sectionType = GameCanvas.levelData[pos];
            if (sectionType == 0) {
                pos++;
                pos = this.parseProfile(pos);
            } else if (sectionType == 1) {
                pos++;
                pos = this.parseArmour(pos);
            } else if (sectionType == 2) {
                pos++;
                pos = this.parsePotion(pos);
            } else if (sectionType == 4) {
                pos++;
                pos = this.parseWeapon(pos);
            } else if (sectionType == 5) {
                pos++;
                pos = this.parseClass(pos);
            } else if (sectionType == 6) {
                pos++;
                pos = this.parseChest(pos);
            } else if (sectionType == 7) {
                pos++;
                pos = this.parseShopList(pos);
            } else if (sectionType == 8) {
                pos++;
                pos = this.parseSpecial(pos);
            } else if (sectionType == 9) {
                pos++;
                pos = this.parseDungeon(pos);
            } else if (sectionType == 10) {
                pos++;
                pos = this.parseDrop(pos);
            }
        }

        // The snapshot is taken after every section is parsed, so the backup holds the fully
        // loaded first profiles.
        if (this.firstRun) {
            for (int i = 0; i < this.profiles.length; i++) {
                System.arraycopy(this.profiles[i], 0,
                    this.profileBackup[i], 0, this.profileBackup[i].length);
            }
            this.firstRun = false;
        }

        // Steps two further bytes past the end byte; pos is now the first script byte and the base
        // for rebasing.
        pos += 2;
        // Rebasing turns file offsets into code indexes: a label stored as 500 with pos 120
        // becomes 380. A label id with no entry stays 0 and so starts at code index 0 when pushed.
        for (int i = 0; i < this.labelOffsets.length; i++) {
            if (this.labelOffsets[i] != 0) {
                this.labelOffsets[i] -= pos;
            }
        }
        // code takes everything from pos up to the byte count returned by readLevelBytes.
        this.code = new byte[len - pos];
        System.arraycopy(GameCanvas.levelData, pos, this.code, 0, this.code.length);
        // Label 1 is the entry frame; tick runs nothing until a frame exists.
        pushStack(1);
    }

    private final int parseProfile(int pos) {
        byte section = 0;
        int[] data = new int[PROFILE_SLOTS];
        // Each record is tag/value pairs. The tag is the slot index in a 21-slot row. Tag 0's
        // value picks the profiles row that receives the record. Tag 1 is a length-prefixed
        // string added to the pool, and the slot keeps its pool index. Tags 7, 14 and 15 are
        // big-endian 16-bit values, and all others are one unsigned byte.
        while (GameCanvas.levelData[pos] != 31) {
            // A string takes tag, length byte and text: with length 4, pos moves from p to p+6
            // after this step and the loop-end increment. Text is decoded with the platform
            // default charset.
            if (GameCanvas.levelData[pos] == 1) {
                this.strings[this.stringCount] =
                    new String(GameCanvas.levelData, pos + 2, GameCanvas.levelData[pos + 1]);
                data[GameCanvas.levelData[pos]] = this.stringCount++;
                pos += GameCanvas.levelData[pos + 1] + 1;
            } else if (GameCanvas.levelData[pos] != 7 &&
                       GameCanvas.levelData[pos] != 14 &&
                       GameCanvas.levelData[pos] != 15) {
                if (GameCanvas.levelData[pos] == 0) {
                    section = GameCanvas.levelData[pos + 1];
                }
                // The index expression, including pos++, is evaluated before the right side, so
                // the right side reads the value byte; the loop-end pos++ then steps past it.
                data[GameCanvas.levelData[pos++]] = GameCanvas.levelData[pos] & 0xFF;
            } else {
                data[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                    (GameCanvas.levelData[pos + 2] & 0xFF);
                pos += 2;
            }
            pos++;
        }
        // A record without tag 0 lands in row 0, and slots the record omits are written as 0,
        // replacing older values in that row.
        System.arraycopy(data, 0, this.profiles[section], 0, data.length);
        // Steps past the 31 terminator.
        pos++;
        return pos;
    }

    private final int parseArmour(int pos) {
        byte section = 0;
        int[] data = new int[10];
        while (GameCanvas.levelData[pos] != 31) {
            if (GameCanvas.levelData[pos] == 1) {
                // A length byte whose high nibble is 0xF marks a 16-bit shared-text id instead of
                // inline text: bytes F0 2A store 0xF02A, which getString resolves to shared id 42.
                if ((GameCanvas.levelData[pos + 1] & 0xF0) == 240) {
                    data[GameCanvas.levelData[pos]] =
                        ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                        (GameCanvas.levelData[pos + 2] & 0xFF);
                    pos += 2;
                } else {
                    this.strings[this.stringCount] =
                        new String(GameCanvas.levelData, pos + 2, GameCanvas.levelData[pos + 1]);
                    data[GameCanvas.levelData[pos]] = this.stringCount++;
                    pos += GameCanvas.levelData[pos + 1] + 1;
                }
            } else if (GameCanvas.levelData[pos] == 5) {
                // Tag 5 is a 24-bit big-endian value taking the three bytes after the tag.
                data[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 16) |
                    ((GameCanvas.levelData[pos + 2] & 0xFF) << 8)  |
                    (GameCanvas.levelData[pos + 3] & 0xFF);
                pos += 3;
            } else if (GameCanvas.levelData[pos] == 9) {
                data[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                    (GameCanvas.levelData[pos + 2] & 0xFF);
                pos += 2;
            } else if (GameCanvas.levelData[pos] == 6) {
                // Tag 6 carries no value byte: its presence sets the slot to 1 and only the tag
                // byte is consumed.
                data[GameCanvas.levelData[pos]] = 1;
            } else {
                if (GameCanvas.levelData[pos] == 0) {
                    section = GameCanvas.levelData[pos + 1];
                }
                // Here the value byte is stored unmasked, so 128 to 255 arrive as negative
                // numbers, 200 as -56.
                data[GameCanvas.levelData[pos++]] = GameCanvas.levelData[pos];
            }
            pos++;
        }
        System.arraycopy(data, 0, this.armour[section], 0, data.length);
        pos++;
        return pos;
    }

    private final int parsePotion(int pos) {
        byte section = 0;
        int[] data = new int[14];
        while (GameCanvas.levelData[pos] != 31) {
            if (GameCanvas.levelData[pos] == 1) {
                // Tag 1 follows the same rule as in armour records: a shared id when the high
                // nibble is 0xF, otherwise inline text.
                if ((GameCanvas.levelData[pos + 1] & 0xF0) == 240) {
                    data[GameCanvas.levelData[pos]] =
                        ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                        (GameCanvas.levelData[pos + 2] & 0xFF);
                    pos += 2;
                } else {
                    this.strings[this.stringCount] =
                        new String(GameCanvas.levelData, pos + 2, GameCanvas.levelData[pos + 1]);
                    data[GameCanvas.levelData[pos]] = this.stringCount++;
                    pos += GameCanvas.levelData[pos + 1] + 1;
                }
            } else if (GameCanvas.levelData[pos] == 5) {
                // Tag 5 is 24-bit and tag 13 below is 16-bit, both big-endian.
                data[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 16) |
                    ((GameCanvas.levelData[pos + 2] & 0xFF) << 8)  |
                    (GameCanvas.levelData[pos + 3] & 0xFF);
                pos += 3;
            } else if (GameCanvas.levelData[pos] == 13) {
                data[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                    (GameCanvas.levelData[pos + 2] & 0xFF);
                pos += 2;
            } else if (GameCanvas.levelData[pos] == 4) {
                // Tag 4 is a bare flag with no value byte.
                data[GameCanvas.levelData[pos]] = 1;
            } else {
                if (GameCanvas.levelData[pos] == 0) {
                    section = GameCanvas.levelData[pos + 1];
                }
                // Plain values are masked to 0 to 255 here, unlike the armour and weapon parsers.
                data[GameCanvas.levelData[pos++]] = GameCanvas.levelData[pos] & 0xFF;
            }
            pos++;
        }
        System.arraycopy(data, 0, this.potions[section], 0, data.length);
        pos++;
        return pos;
    }

    private final int parseWeapon(int pos) {
        byte section = 0;
        int[] data = new int[8];
        while (GameCanvas.levelData[pos] != 31) {
            if (GameCanvas.levelData[pos] == 1) {
                if ((GameCanvas.levelData[pos + 1] & 0xF0) == 240) {
                    data[GameCanvas.levelData[pos]] =
                        ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                        (GameCanvas.levelData[pos + 2] & 0xFF);
                    pos += 2;
                } else {
                    this.strings[this.stringCount] =
                        new String(GameCanvas.levelData, pos + 2, GameCanvas.levelData[pos + 1]);
                    data[GameCanvas.levelData[pos]] = this.stringCount++;
                    pos += GameCanvas.levelData[pos + 1] + 1;
                }
            } else if (GameCanvas.levelData[pos] == 7) {
                data[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                    (GameCanvas.levelData[pos + 2] & 0xFF);
                pos += 2;
            } else {
                if (GameCanvas.levelData[pos] == 0) {
                    section = GameCanvas.levelData[pos + 1];
                }
                data[GameCanvas.levelData[pos++]] = GameCanvas.levelData[pos];
            }
            pos++;
        }
        System.arraycopy(data, 0, this.weapons[section], 0, data.length);
        pos++;
        return pos;
    }

    private final int parseClass(int pos) {
        byte section = 0;
        int[] slots = new int[15];
        int[] rowExtra = new int[15];
        int[] rowList = new int[15];
        // Fill counts for the two id lists; each list has 15 entries, so at most 14 ids fit before
        // the -1 terminator.
        int rowExtraIdx = 0;
        int rowListIdx = 0;
        while (GameCanvas.levelData[pos] != 31) {
            if (GameCanvas.levelData[pos] == 1) {
                if ((GameCanvas.levelData[pos + 1] & 0xF0) == 240) {
                    slots[GameCanvas.levelData[pos]] =
                        ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                        (GameCanvas.levelData[pos + 2] & 0xFF);
                    pos += 2;
                } else {
                    this.strings[this.stringCount] =
                        new String(GameCanvas.levelData, pos + 2, GameCanvas.levelData[pos + 1]);
                    slots[GameCanvas.levelData[pos]] = this.stringCount++;
                    pos += GameCanvas.levelData[pos + 1] + 1;
                }
            } else if (GameCanvas.levelData[pos] == 6 ||
                       GameCanvas.levelData[pos] == 13 ||
                       GameCanvas.levelData[pos] == 14) {
                // Tags 6, 13 and 14 are 16-bit big-endian values.
                slots[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                    (GameCanvas.levelData[pos + 2] & 0xFF);
                pos += 2;
            } else if (GameCanvas.levelData[pos] == 2) {
                // The pre-increment moves pos onto the value byte before reading it and the
                // loop-end increment steps past it, so a list entry takes two bytes like a plain
                // tag.
                rowList[rowListIdx++] = GameCanvas.levelData[++pos];
            } else if (GameCanvas.levelData[pos] == 3) {
                rowExtra[rowExtraIdx++] = GameCanvas.levelData[++pos];
            } else {
                if (GameCanvas.levelData[pos] == 0) {
                    section = GameCanvas.levelData[pos + 1];
                }
                slots[GameCanvas.levelData[pos++]] = GameCanvas.levelData[pos];
            }
            pos++;
        }
        // The -1 marks each list's end; entries after it remain 0.
        rowList[rowListIdx]   = -1;
        rowExtra[rowExtraIdx] = -1;
        System.arraycopy(slots,    0, this.classes[section], 0, slots.length);
        // The tag-3 list goes to classSpecials and the tag-2 list to classUses.
        System.arraycopy(rowExtra, 0, this.classSpecials[section], 0, rowExtra.length);
        System.arraycopy(rowList,  0, this.classUses[section], 0, rowList.length);
        pos++;
        return pos;
    }

    private final int parseChest(int pos) {
        byte section = 0;
        int[] data = new int[7];
        while (GameCanvas.levelData[pos] != 31) {
            // Tag 2 is 16-bit; other values are unsigned single bytes, and chest records carry no
            // text tag.
            if (GameCanvas.levelData[pos] == 2) {
                data[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                    (GameCanvas.levelData[pos + 2] & 0xFF);
                pos += 2;
            } else {
                if (GameCanvas.levelData[pos] == 0) {
                    section = GameCanvas.levelData[pos + 1];
                }
                data[GameCanvas.levelData[pos++]] = GameCanvas.levelData[pos] & 0xFF;
            }
            pos++;
        }
        System.arraycopy(data, 0, this.chests[section], 0, data.length);
        pos++;
        return pos;
    }

    /**
     * Reads raw signed byte pairs with no tags; only the first byte of each pair is tested for 31,
     * so the section needs an even number of bytes before the terminator.
     */
    private final int parseShopList(int pos) {
        int idx = 0;
        while (GameCanvas.levelData[pos] != 31) {
            this.shopList[idx++] = GameCanvas.levelData[pos++];
            this.shopList[idx++] = GameCanvas.levelData[pos++];
        }
        // -1 ends the pair list; with 100 slots at most 49 pairs fit alongside it.
        this.shopList[idx] = -1;
        pos++;
        return pos;
    }

    private final int parseSpecial(int pos) {
        byte section = 0;
        int[] data = new int[15];
        while (GameCanvas.levelData[pos] != 31) {
            if (GameCanvas.levelData[pos] == 1) {
                if ((GameCanvas.levelData[pos + 1] & 0xF0) == 240) {
                    data[GameCanvas.levelData[pos]] =
                        ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                        (GameCanvas.levelData[pos + 2] & 0xFF);
                    pos += 2;
                } else {
                    this.strings[this.stringCount] =
                        new String(GameCanvas.levelData, pos + 2, GameCanvas.levelData[pos + 1]);
                    data[GameCanvas.levelData[pos]] = this.stringCount++;
                    pos += GameCanvas.levelData[pos + 1] + 1;
                }
            } else if (GameCanvas.levelData[pos] == 14) {
                data[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                    (GameCanvas.levelData[pos + 2] & 0xFF);
                pos += 2;
            } else if (GameCanvas.levelData[pos] == 6) {
                data[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 16) |
                    ((GameCanvas.levelData[pos + 2] & 0xFF) << 8)  |
                    (GameCanvas.levelData[pos + 3] & 0xFF);
                pos += 3;
            } else {
                if (GameCanvas.levelData[pos] == 0) {
                    section = GameCanvas.levelData[pos + 1];
                }
                data[GameCanvas.levelData[pos++]] = GameCanvas.levelData[pos];
            }
            pos++;
        }
        System.arraycopy(data, 0, this.specials[section], 0, data.length);
        pos++;
        return pos;
    }

    private final int parseDungeon(int pos) {
        byte section = 0;
        int[] data = new int[PROFILE_SLOTS];
        while (GameCanvas.levelData[pos] != 31) {
            // Tags 1 and 2 are 16-bit here, so dungeon records carry no text.
            if (GameCanvas.levelData[pos] == 1 || GameCanvas.levelData[pos] == 2) {
                data[GameCanvas.levelData[pos]] =
                    ((GameCanvas.levelData[pos + 1] & 0xFF) << 8) |
                    (GameCanvas.levelData[pos + 2] & 0xFF);
                pos += 2;
            } else if (GameCanvas.levelData[pos] == 20) {
                // Tag 20 appends to intBuf instead of a slot, so slot 20 stays 0; the list spans
                // every dungeon record of the load and holds at most 10 values.
                this.intBuf[this.intBufCount++] = GameCanvas.levelData[++pos] & 0xFF;
            } else {
                if (GameCanvas.levelData[pos] == 0) {
                    section = GameCanvas.levelData[pos + 1];
                }
                data[GameCanvas.levelData[pos++]] = GameCanvas.levelData[pos] & 0xFF;
            }
            pos++;
        }
        System.arraycopy(data, 0, this.dungeons[section], 0, data.length);
        pos++;
        return pos;
    }

    private final int parseDrop(int pos) {
        byte section = 0;
        int[] data = new int[4];
        while (GameCanvas.levelData[pos] != 31) {
            // Every drop tag is one unsigned byte; slots 1 to 3 feed randomItem.
            if (GameCanvas.levelData[pos] == 0) {
                section = GameCanvas.levelData[pos + 1];
            }
            data[GameCanvas.levelData[pos++]] = GameCanvas.levelData[pos] & 0xFF;
            pos++;
        }
        System.arraycopy(data, 0, this.drops[section], 0, data.length);
        pos++;
        return pos;
    }

    /**
     * Each read helper decodes from the top frame's position and advances it past what it read, so
     * it needs stackDepth above 0.
     */
    private final int readByte() {
        int val = this.code[this.stackPos[this.stackDepth - 1]] & 0xFF;
        this.stackPos[this.stackDepth - 1]++;
        return val;
    }

    /**
     * Big-endian three bytes: 01 02 03 gives 0x010203.
     */
    private final int readInt24() {
        int val = ((this.code[this.stackPos[this.stackDepth - 1] + 0] & 0xFF) << 16) |
                  ((this.code[this.stackPos[this.stackDepth - 1] + 1] & 0xFF) << 8)  |
                  (this.code[this.stackPos[this.stackDepth - 1] + 2] & 0xFF);
        this.stackPos[this.stackDepth - 1] += 3;
        return val;
    }

    /**
     * Big-endian 16-bit value in the range 0 to 65535.
     */
    private final int readShort() {
        int val = ((this.code[this.stackPos[this.stackDepth - 1] + 0] & 0xFF) << 8) |
                  (this.code[this.stackPos[this.stackDepth - 1] + 1] & 0xFF);
        this.stackPos[this.stackDepth - 1] += 2;
        return val;
    }

    /**
     * Takes i bytes as text in the platform default charset.
     */
    private final String readString(int i) {
        String s = new String(this.code, this.stackPos[this.stackDepth - 1], i);
        this.stackPos[this.stackDepth - 1] += i;
        return s;
    }

    /**
     * Runs at most one command per call. Each gate returns before the position moves, so a blocked
     * command is retried on the next tick; once past them, the opcode byte and its operands are
     * consumed from the top frame and the matching case acts.
     */
    private final void execute(long millis) {
        int i = 0;
        String name = null;
        // The opcode is read here, before the gates, but consumed only after them.
        int cmdPos = this.stackPos[this.stackDepth - 1];
        byte b = this.code[cmdPos];
        int word = 0;
        int arg0 = 0;
        int arg1 = 0;
        int arg2 = 0;
        int arg3 = 0;
        int arg4 = 0;
        int arg5 = 0;
        int arg6 = 0;

        // Nothing, not even the overlay reset or the timer, advances while skipping or while a
        // hint is visible.
        if (this.skipFlag || this.host.hintVisible) return;

        // A slot set by opcode 53 gets setOverlay with 0 on the very next executed tick, before
        // any other gate.
        if (this.pendingSlot >= 0) {
            ActorLogic.setOverlay(GameCanvas.entities[this.pendingSlot], (byte) 0);
            this.pendingSlot = -1;
        }

        // Checked before the timer, so time spent on a menu screen does not count toward an opcode
        // 11 wait.
        if (this.host.isMenuScreen()) return;

        if (this.waitTarget >= 0) {
            // Example: a 1500 wait with ticks of 100 returns for 14 ticks; on the 15th elapsed
            // reaches 1500, the wait clears and this same tick goes on to the next command.
            this.waitElapsed = (int)(this.waitElapsed + millis);
            if (this.waitElapsed < this.waitTarget) return;
            this.waitTarget = -1;
        }

        // Blocks until every listed entry is either null or has targetPosition[0] == -1. An empty list
        // from opcode 21 with count 0 clears on the next tick.
        if (this.waitIds != null) {
            for (int i2 = 0; i2 < this.waitIds.length; i2++) {
                if (GameCanvas.entities[this.waitIds[i2]] != null &&
                    GameCanvas.entities[this.waitIds[i2]].targetPosition[0] != -1)
                    return;
            }
            this.waitIds = null;
        }

        // Staged move in three ticks-or-more. State 0 first moves along one axis only (flag 0 or 1
        // keeps x and sets y, otherwise sets x and keeps y). State 1 waits until targetPosition[0] is
        // -1, then moves to the full target. State 2 waits again and then re-enables the host and
        // clears pendingPos. No script command runs until pendingPos is null.
        if (this.pendingPos != null) {
            switch (this.pendingState) {
                case 0:
                    this.host.setInputEnabled(false);
                    this.host.focusEntity(this.pendingTarget);
                    if (this.pendingFlag == 0 || this.pendingFlag == 1) {
                        ActorLogic.setDestination(GameCanvas.entities[this.pendingTarget],
                            GameCanvas.entities[this.pendingTarget].position[0], this.pendingPos[1]);
                    } else {
                        ActorLogic.setDestination(GameCanvas.entities[this.pendingTarget],
                            this.pendingPos[0], GameCanvas.entities[this.pendingTarget].position[1]);
                    }
                    ActorLogic.setState(GameCanvas.entities[this.pendingTarget], (byte) 2);
                    ActorLogic.setStat(GameCanvas.entities[this.pendingTarget], 7, 900, this);
                    this.pendingState = 1;
                    return;
                case 1:
                    if (GameCanvas.entities[this.pendingTarget].targetPosition[0] == -1) {
                        ActorLogic.setState(GameCanvas.entities[this.pendingTarget], (byte) 3);
                        ActorLogic.setStat(GameCanvas.entities[this.pendingTarget], 7, 400, this);
                        ActorLogic.setDestination(GameCanvas.entities[this.pendingTarget],
                            this.pendingPos[0], this.pendingPos[1]);
                        this.pendingState = 2;
                        return;
                    }
                    // A move still under way falls to the return below and is checked again next
                    // tick.
                    break;
                case 2:
                    if (GameCanvas.entities[this.pendingTarget].targetPosition[0] == -1) {
                        this.host.setInputEnabled(true);
                        // Clearing pendingPos ends the gate, but this tick still returns, so the
                        // next command runs on the following tick.
                        this.pendingPos = null;
                        break;
                    }
                    break;
            }
            return;
        }

        // Steps past the opcode byte; the reads below consume its operands in order, so each case
        // must read exactly the operand bytes its command carries or later commands are decoded
        // from the wrong position.
        this.stackPos[this.stackDepth - 1]++;
        // Opcodes with no case, such as 30 and 31, consume only their own byte. Cases ending in
        // break or return behave alike, since nothing follows the switch.
        switch (b) {
            case 0:
                System.err.println("1) Never should have gotten here!!!");
                break;
            case 1:
                System.err.println("2) Never should have gotten here!!!");
                break;
            case 2:
                // Returns to the calling frame, whose position was already past its call operand;
                // at depth 0 tick stops running commands.
                popStack();
                break;
            case 3:
                // A word with high nibble 0xF is a shared-text id in its low 12 bits (0xF10A is id
                // 266); otherwise it is the byte length of inline text that follows.
                word = readShort();
                GameCanvas.setCurrentTitle((String) null);
                if ((word & 0xF000) == 61440) {
                    this.host.setHintText(GameCanvas.getString(word & 0xFFF));
                } else {
                    this.host.setHintText(readString(word));
                }
                // execute returns at its first gate whenever host.hintVisible is true, so later
                // commands wait on the hint.
                this.host.showHint();
                break;
            case 4:
                this.host.setScreenSize(readByte(), readByte());
                break;
            case 5:
                // The operand is read and discarded to keep the stream aligned.
                readByte();
                break;
            case 6:
                readByte();
                break;
            case 7:
                GameCanvas.autoFire = readByte() == 1;
                break;
            case 8:
                // Two length-prefixed names; an exception is printed and the script continues with
                // the next command.
                try {
                    this.host.loadLevelFile(readString(readByte()));
                    this.host.loadTileSheet(readString(readByte()));
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 9:
                // Skips an inline string of arg0 bytes without using it.
                arg0 = readByte();
                readString(arg0);
                break;
            case 10:
                this.host.setSplash(readByte(), readInt24());
                break;
            case 11:
                // Starts a timed wait of 0 to 65535, counted in the units of tick's argument;
                // elapsed restarts at 0.
                this.waitTarget  = readShort();
                this.waitElapsed = 0;
                break;
            case 12:
                GameCanvas.setScreen((byte) 0);
                break;
            case 13:
                readByte();
                break;
            case 14:
                // Sub-operand 0 to 4 arms pendingSlots 3 to 7 with a label id; any other
                // sub-operand still consumes its byte.
                arg0 = readByte();
                switch (arg0) {
                    case 0:
                        this.pendingSlots[3] = readByte();
                        break;
                    case 1:
                        this.pendingSlots[4] = readByte();
                        break;
                    case 2:
                        this.pendingSlots[5] = readByte();
                        break;
                    case 3:
                        this.pendingSlots[6] = readByte();
                        break;
                    case 4:
                        this.pendingSlots[7] = readByte();
                        break;
                    default:
                        readByte();
                }
                break;
            case 15:
                word = readShort();
                // A zero word means no name: spawnEntity gets null and no text is read.
                if (word != 0) {
                    if ((word & 0xF000) == 61440) {
                        name = GameCanvas.getString(word & 0xFFF);
                    } else {
                        name = readString(word);
                    }
                }

                // Then come a kind byte, the profiles row, and 16-bit x and y.
                arg0 = readByte();
                arg1 = readByte();
                arg2 = readShort();
                arg3 = readShort();
                // Slot 1 of the state row holds a strings index set by the section-0 parser. The
                // row array itself is passed, so writes through it change profiles.
                this.host.spawnEntity(name, this.strings[this.profiles[arg1][1]],
                    (byte) arg0, arg2, arg3, this.profiles[arg1]);
                break;
            case 16:
                arg0 = readByte();
                arg1 = readByte();
                arg2 = readByte();
                arg3 = readByte();
                arg4 = readByte();
                this.host.setTileTypes(arg0, arg1, arg2, arg3, arg4);
                break;
            case 17:
                arg0 = readByte();
                arg1 = readShort();
                arg2 = readShort();
                // A missing entity skips the action, but the operands have already been read, so
                // the stream stays aligned.
                if (GameCanvas.entities[arg0] != null) {
                    ActorLogic.setDestination(GameCanvas.entities[arg0], arg1, arg2);
                }
                return;
            case 18:
                arg0 = readByte();
                arg1 = readByte();
                arg2 = readByte();
                arg3 = readByte();
                this.host.setLayerTile(arg0, arg1, arg2, arg3);
                break;
            case 19:
                arg0 = readByte();
                this.host.setInputEnabled(arg0 == 1);
                break;
            case 20:
                GameCanvas.removeEntity(readByte());
                break;
            case 21:
                arg0 = readByte();
                // Each id is one byte indexing GameCanvas.entities; the gate rechecks them all
                // each tick.
                this.waitIds = new int[arg0];
                for (i = 0; i < this.waitIds.length; i++) {
                    this.waitIds[i] = readByte();
                }
                break;
            case 22:
                arg0 = readByte();
                arg1 = readByte();
                arg2 = readByte();
                this.host.setBlocked(arg0, arg1, arg2 == 1);
                break;
            case 23:
                // Calls a label: the caller's position is already past this operand, so opcode 2
                // resumes after the call. A push at depth 8 is dropped and the caller carries on.
                pushStack(readByte());
                break;
            case 24:
                arg0 = readByte();
                arg1 = readByte();
                ActorLogic.setState(GameCanvas.entities[arg0], (byte) arg1);
                break;
            case 25:
                arg0 = readShort();
                arg1 = readShort();
                this.host.centerOn(arg0, arg1);
                break;
            case 26:
                arg0 = readByte();
                this.host.focusEntity(arg0);
                break;
            case 27:
                arg0 = readByte();
                arg1 = readByte();
                // 255 in all three types is also what opcode 51 writes over a rectangle.
                this.host.setTileTypes(arg0, arg1, 255, 255, 255);
                break;
            case 28:
                arg0 = readByte();
                // Disarms the slot opcode 14 armed for the same sub-operand; other values do
                // nothing beyond their byte.
                switch (arg0) {
                    case 0:
                        this.pendingSlots[3] = -1;
                        break;
                    case 1:
                        this.pendingSlots[4] = -1;
                        break;
                    case 2:
                        this.pendingSlots[5] = -1;
                        break;
                    case 3:
                        this.pendingSlots[6] = -1;
                        break;
                    case 4:
                        this.pendingSlots[7] = -1;
                        break;
                }
                break;
            case 29:
                arg0 = readByte();
                this.host.startLevel(readString(arg0));
                break;
            case 32:
                arg0 = readByte();
                arg1 = readByte();
                arg2 = readByte();
                ActorLogic.setDeathEvent(GameCanvas.entities[arg0], arg1, arg2);
                break;
            case 33:
                arg0 = readByte();
                arg1 = readByte();
                ActorLogic.clearDeathEvent(GameCanvas.entities[arg0], arg1);
                break;
            case 34:
                arg0 = readByte();
                arg1 = readByte();
                arg2 = 0;
                // Operand width follows the stat index: one byte for the listed indexes, two for
                // 7, 14 and 15 (the 16-bit profile slots), none for the rest, which pass 0.
                switch (arg1) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 18:
                    case 19:
                    case 20:
                        arg2 = readByte();
                        break;
                    case 7:
                    case 14:
                    case 15:
                        arg2 = readShort();
                        break;
                }
                if (GameCanvas.entities[arg0] != null) {
                    ActorLogic.setStat(GameCanvas.entities[arg0], arg1, arg2, this);
                }
                break;
            case 35:
                readByte();
                break;
            case 36:
                arg0 = readByte();
                arg1 = readShort();
                arg2 = readShort();
                if (GameCanvas.entities[arg0] != null) {
                    ActorLogic.placeAt(GameCanvas.entities[arg0], arg1, arg2);
                }
                return;
            case 37:
                arg0 = readByte();
                arg1 = readByte();
                arg2 = readByte();
                if (GameCanvas.entities[arg0] != null) {
                    // arg1 uses the getTable2/findKind numbering: 0 is weapons, 1 is armour, 2 is
                    // potions. Other values do nothing, but the operands are still consumed.
                    switch (arg1) {
                        case 0:
                            ActorLogic.addItem(GameCanvas.entities[arg0], arg1, this.weapons[arg2]);
                            break;
                        case 1:
                            ActorLogic.addItem(GameCanvas.entities[arg0], arg1, this.armour[arg2]);
                            break;
                        case 2:
                            ActorLogic.addItem(GameCanvas.entities[arg0], arg1, this.potions[arg2]);
                            break;
                    }
                }
                return;
            case 38:
                arg0 = readByte();
                arg1 = readByte();
                arg2 = readByte();
                // Same kind numbering and operand use as opcode 37, removing instead of adding.
                if (GameCanvas.entities[arg0] != null) {
                    switch (arg1) {
                        case 0:
                            ActorLogic.removeItem(GameCanvas.entities[arg0], arg1, this.weapons[arg2]);
                            break;
                        case 1:
                            ActorLogic.removeItem(GameCanvas.entities[arg0], arg1, this.armour[arg2]);
                            break;
                        case 2:
                            ActorLogic.removeItem(GameCanvas.entities[arg0], arg1, this.potions[arg2]);
                            break;
                    }
                }
                return;
            case 39:
                word = readShort();
                if ((word & 0xF000) == 61440) {
                    name = GameCanvas.getString(word & 0xFFF);
                } else {
                    name = readString(word);
                }
                // Java evaluates arguments left to right, so the three bytes are read in order
                // after the text.
                GameCanvas.showMessage(name, readByte(), readByte(), readByte());
                break;
            case 40:
                GameCanvas.showMessage((String) null, 0, 0, 0);
                break;
            case 41:
                arg0 = readByte();
                arg1 = readShort();
                if (GameCanvas.entities[arg0] != null) {
                    // Opcodes 41 and 42 move along one axis, keeping the entity's current other
                    // coordinate.
                    ActorLogic.setDestination(GameCanvas.entities[arg0], arg1, GameCanvas.entities[arg0].position[1]);
                }
                return;
            case 42:
                arg0 = readByte();
                arg1 = readShort();
                if (GameCanvas.entities[arg0] != null) {
                    ActorLogic.setDestination(GameCanvas.entities[arg0], GameCanvas.entities[arg0].position[0], arg1);
                }
                return;
            case 43:
                arg0 = readByte();
                this.host.loadIconSheet(readString(arg0));
                break;
            case 44:
                this.host.showMainMenu();
                break;
            case 45:
                this.host.openSettings();
                break;
            case 46:
                arg0 = readByte();
                arg1 = readByte();
                if (GameCanvas.entities[arg0] != null) {
                    ActorLogic.setOverlay(GameCanvas.entities[arg0], (byte) arg1);
                }
                return;
            case 47:
                arg0 = readByte();
                arg1 = readByte();
                arg2 = readByte();
                // Dungeon row arg0 goes to generateLevel with intBuf, the tag-20 values gathered
                // while loading dungeon sections.
                int[] arr = this.getTable(9, arg0);
                this.host.generateLevel(arr, this.intBuf, arg1, arg2);
                break;
            case 48:
                this.host.clearLayers();
                break;
            case 49:
                arg0 = readByte();
                // Marker index first, then two bytes read in argument order.
                this.host.addPendingMarker(arg0, true, readByte(), readByte());
                break;
            case 50:
                arg0 = readByte();
                arg1 = readByte();
                arg2 = readByte();
                arg3 = readByte();
                arg4 = readByte();
                arg5 = readByte();
                arg6 = readByte();
                // Inclusive rectangle from (arg0, arg1) to (arg2, arg3): corners (2,3) and (4,3)
                // set three tiles; a first corner beyond the second sets none.
                for (int i2 = arg0; i2 <= arg2; i2++) {
                    for (int i3 = arg1; i3 <= arg3; i3++) {
                        this.host.setTileTypes(i2, i3, arg4, arg5, arg6);
                    }
                }
                break;
            case 51:
                arg0 = readByte();
                arg1 = readByte();
                arg2 = readByte();
                arg3 = readByte();
                // Same inclusive rectangle, writing 255 to all three types.
                for (int i2 = arg0; i2 <= arg2; i2++) {
                    for (int i3 = arg1; i3 <= arg3; i3++) {
                        this.host.setTileTypes(i2, i3, 255, 255, 255);
                    }
                }
                break;
            case 52:
                // Operands are stored now and carried out by the staged-move gate from the next
                // tick; the array initializer reads x before y.
                this.pendingTarget = (byte) readByte();
                this.pendingFlag   = (byte) readByte();
                this.pendingPos    = new int[]{readShort(), readShort()};
                this.pendingState  = 0;
                return;
            case 53:
                // The entity gets overlay arg0 now and 0 again on the first tick that passes the
                // hint gate, so the overlay lasts while the hint stays visible.
                this.pendingSlot = (byte) readByte();
                arg0 = readByte();
                word = readShort();
                this.host.focusEntity(this.pendingSlot);
                ActorLogic.setOverlay(GameCanvas.entities[this.pendingSlot], (byte) arg0);
                if ((word & 0xF000) == 61440) {
                    this.host.setHintText(GameCanvas.getString(word & 0xFFF));
                } else {
                    this.host.setHintText(readString(word));
                }
                this.host.showHint();
                break;
            case 54:
                break;
            case 55:
                break;
            case 56:
                System.err.println("load lang command");
                arg0 = readByte();
                String filename = readString(arg0);
                arg1 = readByte();
                // A count of 0 is passed on as 65535.
                if (arg1 == 0) {
                    arg1 = 65535;
                }
                GameCanvas.loadStrings(filename, arg1);
                break;
            case 57:
                break;
            case 58:
                arg0 = readByte();
                arg1 = readByte();
                // Slot 2 is set, not added to, while slots 3 to 9 grow: with slot 17 equal to 1
                // and arg1 = 4 they gain 8, 8, 8, 4, 0, 4 and 4. Repeating the command adds again;
                // opcode 67 restores the backup.
                this.profiles[arg0][2] = arg1;
                for (i = 3; i <= 9; i++) {
                    this.profiles[arg0][i] += arg1 * SCALE_TABLE[this.profiles[arg0][17]][i - 3];
                }
                break;
            case 59:
                arg0 = readByte();
                arg1 = readByte();
                if (GameCanvas.entities[arg0] != null) {
                    ActorLogic.setDropsLoot(GameCanvas.entities[arg0], arg1 == 1);
                }
                return;
            case 60:
                // Halts all execution until notifyWait clears the flag.
                this.skipFlag = true;
                break;
            case 61:
                GameCanvas.setScreen((byte) 9);
                break;
            case 62:
                break;
            case 63:
                break;
            case 64:
                // 24-bit value, 0x000000 to 0xFFFFFF.
                GameCanvas.backgroundColor = readInt24();
                break;
            case 65:
                arg0 = readByte();
                arg1 = readByte();
                if (GameCanvas.entities[arg0] != null) {
                    ActorLogic.setLevel(GameCanvas.entities[arg0], arg1);
                }
                return;
            case 66:
                word = readShort();
                if ((word & 0xF000) == 61440) {
                    GameCanvas.showText(GameCanvas.getString(word & 0xFFF));
                } else {
                    GameCanvas.showText(readString(word));
                }
                break;
            case 67:
                arg0 = readByte();
                // Restores the row captured after the first load, dropping later changes such as
                // those from opcode 58.
                System.arraycopy(this.profileBackup[arg0], 0, this.profiles[arg0], 0, this.profiles[arg0].length);
                break;
            case 68:
                arg0 = readByte();
                arg1 = readShort();
                arg2 = readShort();
                // Effect kinds 0, 1 and 2 are remapped to 8, 9 and 10; other values pass through
                // unchanged.
                if (arg0 == 0) {
                    arg0 = 8;
                } else if (arg0 == 2) {
                    arg0 = 10;
                } else if (arg0 == 1) {
                    arg0 = 9;
                }
                MagicEffects.addEffectAt(arg0, arg1, arg2);
                break;
            case 69:
                arg0 = readByte();
                arg1 = readShort();
                arg2 = readShort();
                arg3 = readByte();
                if (arg0 == 0) {
                    arg0 = 8;
                } else if (arg0 == 2) {
                    arg0 = 10;
                } else if (arg0 == 1) {
                    arg0 = 9;
                }
                // The duration byte is multiplied by 1000, so 3 becomes 3000.
                MagicEffects.addEffectAt(arg0, arg1, arg2, arg3 * 1000);
                break;
            case 70:
                // x then y, read in argument order.
                MagicEffects.freeEffectAt(readShort(), readShort());
                break;
            case 71:
                GameCanvas.setExitCoords(readShort(), readShort());
                break;
            case 72:
                AnimationLoader.clearImagesWithPrefix(readString(readShort()));
                break;
            case 73:
                GameCanvas.setScreen((byte) 15);
                // Screen changes stay locked until opcode 74 releases them.
                GameCanvas.canChangeScreen = false;
                break;
            case 74:
                GameCanvas.canChangeScreen = true;
                break;
            case 75:
                arg0 = readByte();
                if (GameCanvas.entities[arg0] != null) {
                    // Toggle: 1 becomes 0 and any other value becomes 1.
                    GameCanvas.entities[arg0].invulnerable = (byte) (GameCanvas.entities[arg0].invulnerable == 1 ? 0 : 1);
                }
                return;
            case 76:
                GameCanvas.hudEnabled = readByte() == 1;
                break;
            case 77:
                GameCanvas.setScreen((byte) 4);
                GameCanvas.hasActiveGame = false;
                break;
            case 78:
                arg0 = readByte();
                arg1 = readByte();
                if (GameCanvas.entities[arg0] != null) {
                    GameCanvas.entities[arg0].aiMode = (byte) arg1;
                }
                return;
        }
    }

    /**
     * Pushes only while depth is below 8 (array length 10 minus 2); a push at depth 8 is dropped
     * without notice. The new frame starts at the label's rebased offset and records the id.
     */
    public static final void pushStack(int id) {
        if (instance.stackDepth < instance.stackIds.length - 2 &&
            instance.stackDepth < instance.stackPos.length - 2) {
            instance.stackIds[instance.stackDepth] = id;
            instance.stackPos[instance.stackDepth++] = instance.labelOffsets[id];
        }
    }

    /**
     * Drops the top frame; the frame below continues where its reads stopped.
     */
    private final void popStack() {
        this.stackDepth--;
    }

    /**
     * With no frame, no command runs, so nothing happens before load or after the entry label
     * returns.
     */
    public final void tick(long millis) {
        if (this.stackDepth > 0) {
            execute(millis);
        }
    }

    /**
     * Takes the section type numbering used by load (0 profiles, 1 armour, 2 potions, 4 weapons, 5
     * classes, 6 chests, 8 specials, 9 dungeons, 10 drops) and returns the live row, so writes by
     * callers change the table. Type 7 returns the whole shopList, type 3 returns null, and a
     * negative row returns null.
     */
    public final int[] getTable(int index, int arg1) {
        if (arg1 < 0) return null;
        switch (index) {
            case 0:
                if (arg1 < this.profiles.length) return this.profiles[arg1];
            case 1:
                if (arg1 < this.armour.length)    return this.armour[arg1];
            case 2:
                if (arg1 < this.potions.length)    return this.potions[arg1];
            case 4:
                if (arg1 < this.weapons.length)     return this.weapons[arg1];
                break;
            case 9:
                if (arg1 < this.dungeons.length)    return this.dungeons[arg1];
            case 6:
                if (arg1 < this.chests.length)     return this.chests[arg1];
            case 5:
                if (arg1 < this.classes.length)   return this.classes[arg1];
            case 8:
                if (arg1 < this.specials.length)   return this.specials[arg1];
            case 10:
                if (arg1 < this.drops.length)     return this.drops[arg1];
            default:
                return null;
            case 7:
                break;
        }
        return this.shopList;
    }

    /**
     * Uses its own numbering, 0 weapons, 1 armour, 2 potions, matching findKind and opcodes 37 and
     * 38; other values give null.
     */
    public final int[] getTable2(int index, int arg1) {
        switch (index) {
            case 0:
                return this.weapons[arg1];
            case 1:
                return this.armour[arg1];
            case 2:
                return this.potions[arg1];
        }
        return null;
    }

    /**
     * Handles one event per call. A set skipFlag takes priority: the call only clears it and sets
     * lastKeyCode, and any armed slot waits for a later call. Otherwise arguments 3 to 7 push the
     * label armed by opcode 14 for that slot and disarm it, so it fires once; other arguments or
     * unarmed slots do nothing.
     */
    public final void notifyWait(int arg) {
        if (this.skipFlag) {
            this.skipFlag = false;
            GameCanvas.lastKeyCode = -286331154;
        } else if (arg == 3 && this.pendingSlots[3] >= 0) {
            pushStack(this.pendingSlots[3]);
            this.pendingSlots[3] = -1;
        } else if (arg == 4 && this.pendingSlots[4] >= 0) {
            pushStack(this.pendingSlots[4]);
            this.pendingSlots[4] = -1;
        } else if (arg == 5 && this.pendingSlots[5] >= 0) {
            pushStack(this.pendingSlots[5]);
            this.pendingSlots[5] = -1;
        } else if (arg == 6 && this.pendingSlots[6] >= 0) {
            pushStack(this.pendingSlots[6]);
            this.pendingSlots[6] = -1;
        } else if (arg == 7 && this.pendingSlots[7] >= 0) {
            pushStack(this.pendingSlots[7]);
            this.pendingSlots[7] = -1;
        }
    }

    public final String getString(int idx) {
        // ids with the high nibble 0xF refer to the shared text table
        if ((idx & 0xF000) == 61440) {
            return GameCanvas.getString(idx & 0xFFF);
        }
        // Lower ids index the inline pool filled during load.
        return this.strings[idx];
    }

    /**
     * Searches the inline pool first and returns the first exact match. Otherwise a shared-text
     * hit is tagged with 0xF000 so it compares equal to ids the parsers stored from 16-bit tag-1
     * values: shared id 42 returns 0xF02A. -1 means found in neither.
     */
    public final int findId(String name) {
        int i = 0;
        int id = 0;
        for (i = 0; i < this.stringCount; i++) {
            if (this.strings[i].equals(name)) {
                return i;
            }
        }
        id = GameCanvas.findStringId(name);
        if (id == -1) return id;
        return id | 0xF000;
    }

    /**
     * Matches on slot 1, which holds the record's name id. The first match wins, in the order
     * weapons, potions, armour, classes, specials.
     */
    public final int[] findArray(String name) {
        int id = findId(name);
        int i = 0;
        if (id != -1) {
            for (i = 0; i < this.weapons.length; i++) {
                if (this.weapons[i] != null && this.weapons[i][1] == id) {
                    return this.weapons[i];
                }
            }
            for (i = 0; i < this.potions.length; i++) {
                if (this.potions[i] != null && this.potions[i][1] == id) {
                    return this.potions[i];
                }
            }
            for (i = 0; i < this.armour.length; i++) {
                if (this.armour[i] != null && this.armour[i][1] == id) {
                    return this.armour[i];
                }
            }
            for (i = 0; i < this.classes.length; i++) {
                if (this.classes[i] != null && this.classes[i][1] == id) {
                    return this.classes[i];
                }
            }
            for (i = 0; i < this.specials.length; i++) {
                if (this.specials[i] != null && this.specials[i][1] == id) {
                    return this.specials[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns the getTable2 number of the first table whose slot 1 matches, checked weapons,
     * potions, armour; classes and specials are not searched, so their names give -1.
     */
    public final int findKind(String name) {
        int id = findId(name);
        int i = 0;
        if (id != -1) {
            for (i = 0; i < this.weapons.length; i++) {
                if (this.weapons[i] != null && this.weapons[i][1] == id) {
                    return 0;
                }
            }
            for (i = 0; i < this.potions.length; i++) {
                if (this.potions[i] != null && this.potions[i][1] == id) {
                    return 2;
                }
            }
            for (i = 0; i < this.armour.length; i++) {
                if (this.armour[i] != null && this.armour[i][1] == id) {
                    return 1;
                }
            }
        }
        return -1;
    }

    /**
     * One random int is tested against each drop row from 1 upward until a row with slot 1 equal
     * to 0; row 0 is not considered. A row is taken when the number is divisible by its slot 2 and
     * slot 3 is still above 0, which then drops by one. Example: 12 skips a row with slot 2 = 5
     * and takes one with slot 2 = 4. Returns 0 when no row qualifies.
     */
    public final int randomItem() {
        int rnd = GameCanvas.random.nextInt();
        for (int i = 1; this.drops[i][1] != 0; i++) {
            // A negative random number tests the same way, since Java's % gives 0 for any multiple
            // regardless of sign.
            if (rnd % this.drops[i][2] != 0) continue;
            if (this.drops[i][3] > 0) {
                this.drops[i][3]--;
                return this.drops[i][1];
            }
        }
        return 0;
    }

    /**
     * Scans all 15 slots of the class's tag-2 id list, including those past its -1 end.
     */
    public final boolean containsInList(int arg, int val) {
        int i = 0;
        for (i = 0; i < this.classUses[arg].length; i++) {
            if (this.classUses[arg][i] == val) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps ids 0 to 14 onto consecutive shared-text ids starting at 523 (id 5 gives 528); any
     * other id returns null.
     */
    public static final String getLabel(int id) {
        switch (id) {
            case 0:  return GameCanvas.getString(523);
            case 1:  return GameCanvas.getString(524);
            case 2:  return GameCanvas.getString(525);
            case 3:  return GameCanvas.getString(526);
            case 4:  return GameCanvas.getString(527);
            case 5:  return GameCanvas.getString(528);
            case 6:  return GameCanvas.getString(529);
            case 7:  return GameCanvas.getString(530);
            case 8:  return GameCanvas.getString(531);
            case 9:  return GameCanvas.getString(532);
            case 10: return GameCanvas.getString(533);
            case 11: return GameCanvas.getString(534);
            case 12: return GameCanvas.getString(535);
            case 13: return GameCanvas.getString(536);
            case 14: return GameCanvas.getString(537);
        }
        return null;
    }
}
