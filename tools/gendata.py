#!/usr/bin/env python3
"""Writes the game's data resources into src/main/resources: the start-up script, the first level's
scripts and map, the sprite sheets (.cml) in the formats that ScriptInterpreter.load,
GameCanvas.loadLevelFile and AnimationLoader.loadAnimation read, and their images, which are
blank one-colour placeholders of the sizes the frames cut.

Run from the project root: python3 tools/gendata.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def png(name, width, height, rgb):
    """A plain one-colour PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * width
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))
    write(name, data)


def write(name, data):
    assert len(data) <= 6144, name + " is larger than GameCanvas.readLevelBytes reads"
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---- sprite sheets -------------------------------------------------------------------------

def fields(values):
    """A field block: the 16-bit mask, then the selected fields (see AnimationLoader.readFields)."""
    mask, body = 0, b""
    for i in sorted(values):
        mask |= 0x200 >> i
    for i in sorted(values):
        v = values[i]
        body += struct.pack(">H", v) if i in (1, 2) else struct.pack(">B" if i in (0, 3, 4) else ">b", v)
    return struct.pack(">H", mask) + body


def sheet(name, *images):
    """Entries of (image, colour, frames); every frame id (-128..127) is a one-frame looping
    animation cut from the top left of its image."""
    data = bytes([1]) + b"/"
    for image, rgb, frames in images:
        png(image, max(w for w, h in frames.values()), max(h for w, h in frames.values()), rgb)
        data += bytes([1, len(image)]) + image.encode() + fields({}) + bytes([0, len(frames)])
        for frame_id, (w, h) in frames.items():
            data += fields({0: frame_id & 0xFF, 7: 1}) + bytes([1]) + fields({1: 0, 2: 0, 3: w, 4: h})
    write(name, data)


def character_sheet(name, image, rgb):
    """Facings 1-4 plus the pose offsets of ActorLogic's frame table, shadow -56, corpse -55 and the
    overlay frames -54 to -51."""
    frames = dict((i, (16, 24)) for i in range(1, 30))
    frames.update({-56: (16, 6), -55: (20, 8), -54: (12, 12), -53: (8, 8), -52: (8, 8), -51: (8, 8)})
    sheet(name, (image, rgb, frames))


# ---- scripts -------------------------------------------------------------------------------

def text(text_id):
    """A name given by shared text id, which outlives the script that loads it."""
    return struct.pack(">H", 0xF000 | text_id)


def record(section, row, values, wide=(), triple=(), flags=(), lists=()):
    """One table row: marker 30, the section, tag/value pairs, 31 (see ScriptInterpreter.load).
    A name is bytes, tags in wide take 16 bits, in triple 24 bits, in flags no value, in
    lists one byte per entry of a list, the others one byte."""
    body = bytes([0, row])
    for tag, value in values.items():
        if tag in flags:
            body += bytes([tag]) if value else b""
        elif tag in lists:
            body += b"".join(bytes([tag, v]) for v in value)
        elif isinstance(value, bytes):
            body += bytes([tag]) + value
        elif tag in wide:
            body += bytes([tag]) + struct.pack(">H", value)
        elif tag in triple:
            body += bytes([tag]) + struct.pack(">I", value)[1:]
        else:
            body += bytes([tag, value & 0xFF])
    return bytes([30, section]) + body + bytes([31])


def script(tables, labels):
    """Label table, table rows, then the code of each label; execution starts at label 1."""
    header = 1 + 3 * len(labels)
    code, offsets = b"", {}
    start = header + len(tables) + 3
    for label, body in labels.items():
        offsets[label] = start + len(code)
        code += body
    head = bytes([len(labels)]) + b"".join(bytes([l]) + struct.pack(">H", o) for l, o in offsets.items())
    return head + tables + b"\xff\0\0" + code


def string(s):
    return bytes([len(s)]) + s.encode()


# Weapon kinds 0-4 (sword, axe, mace, dagger, bow); classes may use them by codes 14, 5, 6, 7, 8.
WEAPONS = [(600 + i, i % 5, 3 + i // 5 * 2 + i % 5, 20 + 15 * i) for i in range(36)]
# Armour: slot 0-7 and kind 0-2 (light, medium, heavy); codes 1, 3, 4.
ARMOUR = [(640 + i, i % 3, i % 8, 1 + i // 4, 15 + 10 * i) for i in range(41)]
# Classes: name, may-use codes, specials, weapon, armour, stats, reach, sight.
CLASSES = [
    (9, [14, 5, 1, 3, 4], [1, 2], 1, 1, [8, 5, 3, 8, 7, 4]),
    (10, [7, 1, 3], [6, 3], 4, 4, [5, 8, 4, 5, 5, 7]),
    (11, [6, 1], [3, 4, 5, 6, 7, 1, 2, 8, 9], 3, 1, [3, 12, 9, 4, 4, 5]),
    (12, [8, 7, 1, 3], [4, 6], 5, 2, [5, 8, 5, 5, 5, 5]),
    (13, [14, 6, 1, 3, 4], [7, 1], 1, 5, [7, 4, 5, 7, 6, 4]),
    (14, [6, 1], [8, 6], 3, 1, [6, 7, 5, 6, 6, 6]),
    (15, [6, 7, 1, 3], [3, 9], 4, 4, [4, 5, 8, 5, 5, 6]),
    (16, [14, 5, 6, 1, 3, 4], [1, 7], 2, 5, [9, 4, 3, 8, 8, 3]),
]
# Potions: name, health, energy, cure, duration (ms), attack, armour, evasion, damage, strength, price.
POTIONS = [
    (149, 20, 0, 0, 0, 0, 0, 0, 0, 0, 25), (150, 0, 20, 0, 0, 0, 0, 0, 0, 0, 25),
    (151, 50, 0, 0, 0, 0, 0, 0, 0, 0, 60), (152, 0, 50, 0, 0, 0, 0, 0, 0, 0, 60),
    (158, 40, 40, 0, 0, 0, 0, 0, 0, 0, 120), (153, 0, 0, 1, 0, 0, 0, 0, 0, 0, 30),
    (154, 0, 0, 0, 30000, 5, 0, 0, 0, 0, 80), (155, 0, 0, 0, 30000, 0, 5, 0, 0, 0, 80),
    (156, 0, 0, 0, 30000, 0, 0, 5, 0, 0, 80), (157, 0, 20, 0, 30000, 0, 0, 0, 5, 4, 150),
]
# Specials: name, kind 0-6, powers, duration (ms), target, levels, energy costs, range.
SPECIALS = [
    (170, 0, [3, 5, 8], 20000, 0, [1, 4, 8], [2, 6, 8], 0),
    (171, 1, [3, 5, 8], 20000, 0, [1, 4, 8], [2, 6, 8], 0),
    (172, 2, [2, 4, 6], 15000, 2, [1, 5, 9], [3, 8, 10], 400),
    (178, 3, [6, 9, 12], 0, 2, [1, 4, 8], [2, 6, 8], 300),
    (179, 3, [-10, -20, -30], 0, 0, [1, 4, 8], [2, 6, 8], 0),
    (173, 3, [8, 12, 16], 0, 3, [1, 4, 8], [2, 4, 5], 0),
    (174, 4, [2, 3, 4], 10000, 2, [1, 5, 9], [3, 7, 9], 350),
    (175, 5, [20, 35, 50], 20000, 0, [1, 4, 8], [2, 6, 8], 0),
    (176, 6, [1, 1, 1], 0, 0, [1, 1, 1], [2, 2, 2], 0),
]


def startup_tables():
    rows = b""
    for row, (name, kind, damage, price) in enumerate(WEAPONS, 1):
        rows += record(4, row, {1: text(name), 2: kind, 3: damage, 7: price}, wide=(7,))
    for row, (name, kind, slot, protection, price) in enumerate(ARMOUR, 1):
        rows += record(1, row, {1: text(name), 2: kind, 3: slot, 4: protection, 9: price}, wide=(9,))
    for row, p in enumerate(POTIONS, 1):
        values = {1: text(p[0]), 2: p[1], 3: p[2], 4: p[3], 5: p[4], 6: p[5], 7: p[6], 8: p[7], 10: p[8],
                  11: p[9], 13: p[10]}
        rows += record(2, row, values, wide=(13,), triple=(5,), flags=(4,))
    for row, (name, uses, specials, weapon, armour, stats) in enumerate(CLASSES, 1):
        values = {1: text(name), 2: uses, 3: specials, 4: weapon, 5: armour, 6: 250, 7: stats[0], 8: stats[1],
                  9: stats[2], 10: stats[3], 11: stats[4], 12: stats[5], 13: 200, 14: 300}
        rows += record(5, row, values, wide=(6, 13, 14), lists=(2, 3))
    for row, (name, kind, powers, duration, target, levels, costs, reach) in enumerate(SPECIALS, 1):
        values = {1: text(name), 2: kind, 3: powers[0], 4: powers[1], 5: powers[2], 6: duration, 7: target,
                  8: levels[0], 9: levels[1], 10: levels[2], 11: costs[0], 12: costs[1], 13: costs[2], 14: reach}
        rows += record(8, row, values, wide=(14,), triple=(6,))
    return rows


def startup():
    code = (bytes([56]) + string("en") + bytes([0])       # text table 0
            + bytes([43]) + string("/icons.cml")          # icon sheet
            + bytes([10, 1, 0xE9, 0xE1, 0xC3])            # splash image 1
            + bytes([60])                                 # wait for a key
            + bytes([44])                                 # main menu
            + bytes([2]))
    write("startup.scr", script(startup_tables(), {1: code}))


# ---- first level ---------------------------------------------------------------------------

def w(value):
    return struct.pack(">H", value & 0xFFFF)


def say(message):
    """An inline text: its 16-bit length, then the text."""
    return w(len(message)) + message.encode()


def cell(x, y):
    """A character's anchor that keeps its three points inside cell (x, y)."""
    return w(x * 128 + 32) + w(y * 128 + 96)


def centre(x, y):
    return w(x * 128 + 64) + w(y * 128 + 64)


def level_map(name, rows, cols, blocked, layers):
    """Rows, columns, the block grid and the tile layers, each run-length coded column by column:
    255, count, value is a run (see GameCanvas.loadLevelFile)."""
    data = bytes([rows, cols])
    for grid in [blocked] + layers:
        values = [grid[k][j] & 0xFF for j in range(cols) for k in range(rows)]
        i = 0
        while i < len(values):
            n = 1
            while i + n < len(values) and values[i + n] == values[i] and n < 254:
                n += 1
            data += bytes([values[i]]) if n == 1 and values[i] != 255 else bytes([255, n, values[i]])
            i += n
    write(name, data)


def profile(row, sheet_name, level, stats, speed, side, sight, reach, behaviour=0, special=0, delay=0):
    """A character profile (section 0): strength, dexterity, intelligence, vitality, endurance
    and luck in stats."""
    values = {1: string(sheet_name), 2: level, 3: stats[0], 4: stats[1], 5: stats[2], 6: stats[3], 7: speed,
              8: stats[4], 9: stats[5], 13: side, 14: sight, 15: reach, 18: behaviour, 19: special, 20: delay}
    return record(0, row, values, wide=(7, 14, 15))


def level1():
    rows = cols = 16
    blocked = [[1 if x in (0, 15) or y in (0, 15) or (x == 8 and y != 0) else 0 for y in range(cols)]
               for x in range(rows)]
    top = [[2 if b else 0 for b in r] for r in blocked]
    top[1][12] = 3
    level_map("l01.map", rows, cols, blocked, [[[1] * cols for x in range(rows)], top])
    sheet("l01_tiles.cml", ("floor.png", (0x70, 0x70, 0x70), {1: (32, 16)}),
          ("stairs.png", (0x10, 0x40, 0x60), {3: (32, 16)}),
          ("wall.png", (0x30, 0x28, 0x20), {2: (32, 24)}),
          ("chest.png", (0x80, 0x50, 0x10), {-45: (16, 12), -44: (16, 12), 22: (10, 8)}),
          ("hud.png", (0x20, 0x10, 0x10), {-56: (16, 34)}))
    for name, rgb in (("rat", (0x90, 0x30, 0x20)), ("shaman", (0x70, 0x20, 0x90)), ("ogre", (0x30, 0x80, 0x30)),
                      ("oldman", (0xD0, 0xD0, 0xC0)), ("scamp", (0xF0, 0x80, 0x20))):
        character_sheet("oh_%s.cml" % name, name + ".png", rgb)

    tables = (profile(1, "/oh_pc.cml", 1, [4, 4, 4, 4, 4, 4], 200, 0, 400, 150)
              + profile(2, "/oh_rat.cml", 9, [6, 3, 1, 2, 2, 2], 150, 1, 400, 150, delay=1)
              + profile(3, "/oh_shaman.cml", 7, [2, 4, 6, 2, 2, 2], 120, 1, 500, 350, 1, 6, 3)
              + profile(4, "/oh_ogre.cml", 15, [30, 5, 2, 8, 10, 2], 100, 1, 300, 180, delay=2)
              + profile(5, "/oh_oldman.cml", 1, [1, 1, 1, 1, 1, 1], 150, 0, 1, 1)
              + record(6, 1, {2: 50}, wide=(2,)) + record(6, 2, {3: 6}) + record(6, 3, {5: 2}) + record(6, 4, {4: 7})
              + record(10, 1, {1: 3, 2: 1, 3: 3})
              + bytes([30, 7, 0, 6, 1, 4, 2, 1, 2, 2, 2, 3, 0, 36, 2, 10, 31]))
    start = (bytes([8]) + string("/l01.map") + string("/l01_tiles.cml")
             + bytes([64, 0x10, 0x10, 0x10])
             + bytes([71]) + cell(2, 2)
             + bytes([15]) + w(0) + bytes([0, 1]) + cell(2, 2)
             + bytes([15]) + say("Rat") + bytes([2, 2]) + cell(6, 4)
             + bytes([15]) + say("Rat") + bytes([3, 2]) + cell(5, 9)
             + bytes([15]) + say("Shaman") + bytes([4, 3]) + cell(12, 8)
             + bytes([15]) + say("Ogre") + bytes([5, 4]) + cell(6, 13)
             + bytes([15]) + say("Old man") + bytes([6, 5]) + cell(11, 4)
             + bytes([15]) + say("Trader") + bytes([8, 5]) + cell(1, 5)
             + bytes([78, 6, 0, 78, 8, 0, 59, 3, 1, 32, 4, 0, 6])
             + bytes([37, 0, 2, 1, 37, 0, 2, 2, 37, 0, 2, 5, 37, 0, 2, 6, 37, 0, 2, 7])
             + bytes([37, 0, 0, 2, 37, 0, 1, 25])
             + bytes([49, 1, 2, 6, 49, 2, 5, 7, 49, 4, 12, 2])
             + bytes([16, 2, 2, 2, 0, 255, 16, 7, 2, 0, 0, 3, 50, 9, 1, 9, 3, 4, 0, 255, 16, 4, 11, 5, 0, 255])
             + bytes([16, 1, 4, 8, 0, 255, 16, 1, 12, 9, 0, 255])
             + bytes([12, 2]))
    hint = (bytes([3]) + say("Hint: walk with the arrows, press ACTION_KEY beside a foe to strike and "
                            "TOGGLE_WEAPON_KEY to ready a special. QUICK_HEALTH_KEY and QUICK_MAGIKA_KEY "
                            "drink potions.")
            + bytes([27, 2, 2, 2]))
    lever = (bytes([39]) + say("The door opens.") + bytes([3, 5, 0])
             + bytes([18, 8, 2, 1, 0, 22, 8, 2, 0, 68, 0]) + centre(8, 2) + bytes([27, 7, 2, 2]))
    # The old man's walk keeps north of row 5, out of the shaman's sight: the shaman attacks any other side.
    old_man = (bytes([51, 9, 1, 9, 3, 26, 6, 17, 6]) + cell(10, 4) + bytes([21, 1, 6])
               + bytes([53, 6, 1]) + say("Old man: the shaman in the east casts fire. The ogre by the west wall is worse.")
               + bytes([41, 6]) + w(11 * 128 + 32) + bytes([21, 1, 6, 42, 6]) + w(2 * 128 + 96) + bytes([21, 1, 6])
               + bytes([52, 6, 0]) + cell(10, 4) + bytes([26, 0, 40, 2]))
    view = (bytes([27, 4, 11, 25]) + centre(6, 13) + bytes([69, 1]) + centre(6, 13) + bytes([3, 11]) + w(1500)
            + bytes([70]) + centre(6, 13) + bytes([26, 0, 66])
            + say("A huge ogre guards the far corner.\\nOnly the strong should face it.") + bytes([2]))
    shaman_slain = (bytes([39]) + say("The shaman is slain! The old man leaves.") + bytes([3, 4, 0])
                    + bytes([20, 6, 15]) + say("Rat") + bytes([7, 2]) + cell(12, 3) + bytes([2]))
    trader = bytes([39]) + say("Trader: have a look at my wares.") + bytes([3, 4, 0, 45, 2])
    passage = bytes([39]) + say("You climb down into the depths.") + bytes([3, 5, 0, 29]) + string("/l01_2.scr") + bytes([2])
    write("l01_1.scr", script(tables, {1: start, 2: hint, 3: lever, 4: old_man, 5: view, 6: shaman_slain,
                                       8: trader, 9: passage}))


def depths():
    """A dungeon that the generator lays out anew on every visit; its exit ends the game."""
    tables = (profile(1, "/oh_pc.cml", 1, [4, 4, 4, 4, 4, 4], 200, 0, 400, 150)
              + profile(2, "/oh_rat.cml", 5, [5, 3, 1, 2, 2, 2], 150, 1, 350, 150, delay=1)
              + record(6, 1, {2: 30}, wide=(2,)) + record(6, 3, {5: 1}) + record(6, 4, {4: 10})
              + record(10, 1, {1: 3, 2: 2, 3: 2})
              + record(9, 1, {1: 20, 2: 20, 3: 2, 4: 1, 13: 3, 14: 3, 15: 3, 16: 4, 17: 2, 18: 8, 19: 3,
                              20: [1, 3, 4]}, wide=(1, 2), lists=(20,)))
    start = (bytes([8]) + string("/l01.map") + string("/l01_tiles.cml")
             + bytes([47, 1, 255, 2, 15]) + w(0) + bytes([0, 1]) + cell(2, 2) + bytes([71]) + cell(2, 2)
             + bytes([12, 2]))
    ending = (bytes([39]) + say("You found the way out of the depths!") + bytes([3, 5, 0, 11]) + w(2000)
              + bytes([48, 61, 10, 4, 0, 0, 0, 60, 44, 2]))
    write("l01_2.scr", script(tables, {1: start, 2: ending}))


def main():
    menu = dict((i, (8, 8)) for i in range(5, 13))
    menu.update({13: (16, 16), 14: (10, 10), 53: (8, 6), 54: (8, 6)})
    menu.update(dict((i, (48, 10)) for i in (1, 2, 3, 4, 15, 16, 17, 18)))
    sheet("oh_menu.cml", ("menu.png", (0xE9, 0xE1, 0xC3), menu))
    icons = {1: (120, 60), 2: (120, 60), 3: (120, 60), 4: (120, 60), 50: (8, 80), 51: (8, 80), 52: (8, 80)}
    icons.update(dict((i, (8, 6)) for i in range(53, 57)))
    icons.update(dict((i, (16, 16)) for i in range(-50, -42)))
    sheet("icons.cml", ("icons.png", (0x60, 0x40, 0x20), icons))
    character_sheet("oh_pc.cml", "pc.png", (0x30, 0x50, 0xA0))
    sheet("oh_magic.cml", ("magic.png", (0xFF, 0xC0, 0x40), dict((i, (12, 12)) for i in range(15))))
    png("main.png", 176, 60, (0x40, 0x10, 0x10))
    startup()
    level1()
    depths()


if __name__ == "__main__":
    main()
