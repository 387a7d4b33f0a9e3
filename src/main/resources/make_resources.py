#!/usr/bin/env python3
"""Writes every resource the game opens, in its plainest working form.

Run from any directory: python3 make_resources.py. Each file is written beside this script and
re-running it gives the same bytes. Art is blank, text is a placeholder naming its id, sounds are
silent. The formats are those read by the code: the pack container (Game.8 openResource and
selectChunk), typed values (Game.9 readValue), string tables (Game.9 readSlotHeader), the sheet
layout (GameData.java) and the level, cinematic and dialog records (Game.5 compileScript, Game.6
loadCinematics, ScriptedScene.enterScene).
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def u8(v):
    return struct.pack('<B', v & 0xff)


def s16(v):
    return struct.pack('<h', v)


def u16(v):
    return struct.pack('<H', v & 0xffff)


def i32(v):
    return struct.pack('<i', v)


def be16(v):
    return struct.pack('>H', v & 0xffff)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(entries):
    """One-file pack: u16 entry count, u16 file count 1, u16 first key 0, then count + 1 offsets
    from the start of the file; each entry is a flag byte 0 (stored, not LZMA) and its bytes."""
    head = u16(len(entries)) + u16(1) + u16(0)
    pos = len(head) + 4 * (len(entries) + 1)
    offsets = []
    body = b''
    for e in entries:
        offsets.append(pos)
        chunk = b'\x00' + e
        body += chunk
        pos += len(chunk)
    offsets.append(pos)
    return head + b''.join(i32(o) for o in offsets) + body


def value(kind, items):
    """Typed value (Game.9 readValue): header type << 4 | 8 (u16 count) | kind."""
    if kind == 'byte':
        return u8(0x08) + u16(len(items)) + b''.join(u8(v) for v in items)
    if kind == 'short':
        return u8(0x19) + u16(len(items)) + b''.join(s16(v) for v in items)
    if kind == 'int':
        return u8(0x2a) + u16(len(items)) + b''.join(i32(v) for v in items)
    raise ValueError(kind)


def string_table(file_id, texts):
    """String file (Game.9 readSlotHeader): u8 file id, i32 count, i32 end offsets, UTF-8 data."""
    data = [t.encode('utf-8') for t in texts]
    out = u8(file_id) + i32(len(data))
    end = 0
    for d in data:
        end += len(d)
        out += i32(end)
    return out + b''.join(data)


def png(width, height):
    """A blank (fully transparent) RGBA image."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    raw = b''.join(b'\x00' + b'\x00' * (4 * width) for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- strings ("/EN")
# Three string files: ids (file << 11) | index. File 0 is loaded in state 2, files 1 and 2 in load
# step 30. Every index from 0 up to the highest id the code reads gets a string, so computed ids
# (287 + level, 406 + chapter, 437..450, 2522 + count, 4096 + 12 * level ...) all resolve.
FILE0_COUNT = 470     # highest read: 464 + 2 (Score.6 drawMenuItems 464), 463 (Score.6 lookupLabel)
FILE1_COUNT = 1100    # highest read: 3121 - 2048 = 1073 (ScriptedScene 3121)
FILE2_COUNT = 666     # highest read: 0x1291 + i (Score.4 choice labels), index 657 + i
SPECIAL = {
    104: 'T104 %s0',    # Game.2 credits: formatString(text, {MIDlet-Version})
    2050: 'T2050 $$',   # GameCanvas substituteMarker / ScriptedScene indexOf("$$") take the "$$"
}


def level_strings():
    """File 2: 12 strings per puzzle level l from 4096 + 12 * l (LevelTable.levelTable has 32 rows):
    +0 the puzzle number l + 1, +1 base points, +2 penalty per failed attempt (all three parsed
    with Integer.parseInt), +3..+11 texts. After them, up to index FILE2_COUNT - 1, the labels the
    choice puzzle (type 3) draws from 0x127c, 0x1280, 0x1284, 0x1287, 0x128a, 0x128e, 0x1291 + i
    (level 2 shows 0x1280..0x1283 and is answered by position, the third)."""
    out = {}
    for lv in range(LEVELS):
        b = 4096 + 12 * lv
        out[b] = str(lv + 1)
        out[b + 1] = '100'
        out[b + 2] = '20'
    return out


def strings():
    texts = [{}, {}, {}]
    for i in range(FILE0_COUNT):
        texts[0][i] = 'T%d' % i
    for i in range(FILE1_COUNT):
        texts[1][i] = 'T%d' % (2048 + i)
    file2 = level_strings()
    for i in range(FILE2_COUNT):
        texts[2][i] = file2.get(4096 + i, 'T%d' % (4096 + i))
    for sid, text in SPECIAL.items():
        texts[sid >> 11][sid & 0x7ff] = text
    tables = []
    for f in range(3):
        n = max(texts[f]) + 1 if texts[f] else 0
        tables.append(string_table(f, [texts[f][i] for i in range(n)]))
    return pack(tables)


# ---------------------------------------------------------------- sheets (GameData.load layout)
# Every sheet is the same blank sheet: the highest frame index the code draws is 198 (literal;
# computed ones stay below 130) and the highest animation index 47, so each sheet has FRAMES frames
# and ANIMS animations; each animation shows frames 0..STEPS-1 for STEP_MS each. Every frame has one
# 16x16 part centred on it, except frame 0 of the map sheets ("/8" 1..5, slot 122), which has PARTS
# parts (ScriptedScene reads parts 0..5 of it as tap slots), and frame 0 of sheet 106, which has
# none (Score reads its part count as the dot count of the cuts puzzle). PALETTES palettes cover
# the module masks createSprite is given (up to 15 = palettes 0..3) and the styles setStyle picks;
# colour 0 is transparent, colour 1 draws text.
FRAMES = 256
ANIMS = 64
STEPS = 4
STEP_MS = 100
PARTS = 8
PALETTES = 8
TEXT_COLOURS = [0xffffffff, 0xffffff00, 0xff80ff80, 0xff80c0ff, 0xffc0c0c0, 0xffff8080, 0xff000000, 0xffffffff]
MODULE = 16


def palettes():
    out = u8(PALETTES) + u16(2)
    for p in range(PALETTES):
        out += struct.pack('<II', 0x00000000, TEXT_COLOURS[p])
    return out


# Frames whose size the code uses: sheet 75 frame 8 is the area of dialog stage 111, which must be
# at least two pieces (sheet 111 frame 0) wide and high, and holds 2 x 2 of them at 48 x 48; sheet 0
# frame 129 is the narrator panel, whose width less 40 is the text width of dialog stage 104.
BIG = {75: {8: (48, 48)}, 0: {129: (220, 60)}}


def frames_and_anims(module, parts0=1, big=None):
    big = big or {}
    extra = sorted(big)
    out = u16(FRAMES)
    for f in range(FRAMES):
        if f in big:
            w, h = big[f]
            out += u8(1) + u16(module + 1 + extra.index(f)) + s16(-w // 2) + s16(-h // 2) + u8(0)
        elif f == 0 and parts0 != 1:
            out += u8(parts0)
            for p in range(parts0):
                out += u16(module) + s16((p % 4) * 20 - 40) + s16((p // 4) * 20 - 20) + u8(0)
        else:
            out += u8(1) + u16(module) + s16(-MODULE // 2) + s16(-MODULE // 2) + u8(0)
    out += u16(ANIMS)
    for a in range(ANIMS):
        out += u8(STEPS)
        for s in range(STEPS):
            out += u16(s) + u16(STEP_MS) + s16(0) + s16(0) + u8(0)
    return out


def sheet(parts0=1, big=None):
    """A blank sprite sheet: a 16x16 module (and one module per frame of BIG), no font, no pixels."""
    big = big or {}
    mods = u16(1 + len(big)) + u16(MODULE) + u16(MODULE)
    for f in sorted(big):
        mods += u16(big[f][0]) + u16(big[f][1])
    return (mods + frames_and_anims(0, parts0, big) + palettes()
            + u16(0) + u16(0) + u8(0) + u8(0) + u8(0) + u8(0))


FIRST_CHAR = 32
GLYPHS = 96          # ' ' .. '\x7f': the placeholder texts are ASCII
GLYPH_W = 6
LINE_H = 12


def font():
    """A font sheet: glyph g is module g (char FIRST_CHAR + g), drawn with Graphics.drawChar since
    there are no pixels; module GLYPHS is the 16x16 module the frames use."""
    out = u16(GLYPHS + 1)
    for g in range(GLYPHS):
        out += u16(GLYPH_W) + u16(LINE_H)
    out += u16(MODULE) + u16(MODULE)
    return (out + frames_and_anims(GLYPHS) + palettes()
            + u16(FIRST_CHAR) + u16(GLYPHS) + u8(LINE_H) + u8(2) + u8(0) + u8(0))


# ---------------------------------------------------------------- dialog scripts ("/DIALOG")
# Block and record layout: ScriptedScene.enterScene (big-endian). A step is
# (code, arg, text, choice, shake, actions, variant, portrait, textList); code 0..39 is a spoken line
# by that speaker (arg: partner speaker or -1), -1 a line without left portrait, 100..113 the panels
# and stages. Text ids are placeholders in string file 1 (2048 + index), except the ids a stage reads
# itself. Dialog 1 is not used (its end flags Sprite.player); 34 is the scene kind 91 starts.
T = 2100  # first text id the dialogs use


def step(code, arg=-1, text=T, choice=1, shake=0, actions=(), variant=0, portrait=0, text_list=0):
    out = be16(code) + be16(arg) + be16(text) + u8(choice) + u8(shake) + u8(len(actions))
    for a in actions:
        out += b''.join(be16(v) for v in a)
    return out + u8(variant) + u8(0) + u8(portrait) + be16(text_list)


def dialogs():
    """{id: (anchorX, anchorY, [steps])}."""
    d = {}
    # spoken lines (each side speaking, with and without portrait animations, shake), then the
    # panels that need no stage sheet: 100 narrator, 101 portrait variant, 103 picture, 106 box
    d[2] = (-1, 0, [
        step(0, 1, T + 0, choice=1, actions=[(0, 0, -1, 0, -1), (500, 1, 0, -1, -1)]),
        step(0, 1, T + 1, choice=0),
        step(2, -1, T + 2, choice=1, shake=1),
        step(-1, 1, T + 3, choice=0),
        step(100, -1, T + 4, portrait=1),
        step(100, -1, T + 5, portrait=0),
        step(101, -1, T + 6, variant=0),
        step(101, -1, T + 7, variant=2),
        step(103, -1, T + 8, variant=1),
        step(106, T + 9, T + 10),
    ])
    d[3] = (-1, 0, [step(102, -1, T + 11)])                                 # collect 5 slots
    d[4] = (-1, 0, [step(104, -1, T + 12)])                                 # find 3 points
    d[5] = (-1, 0, [step(105, -1, T + 13), step(0, -1, T + 14)])            # cursor, then a line
    d[6] = (-1, 0, [step(107, T + 15, T + 16, choice=2, text_list=T + 17)])  # quiz, row 2 right
    d[7] = (-1, 0, [step(108, -1, T + 20)])                                 # yes / no
    d[8] = (-1, 0, [step(109, -1, T + 21)])                                 # collect 5 pieces
    d[9] = (-1, 0, [step(110, -1, T + 22)])                                 # 5 tap rounds
    d[11] = (-1, 0, [step(111, -1, T + 23)])                                # grid placement
    d[12] = (-1, 0, [step(112, -1, T + 24)])                                # autosave
    d[13] = (-1, 0, [step(113, -1, T + 25)])                                # pick 1 of 6
    d[14] = (120, 148, [step(0, -1, T + 26)])                               # text at an anchor
    d[20] = (-1, 0, [step(1, -1, T + 27)])                                  # before a cinematic
    d[21] = (-1, 0, [step(0, -1, T + 28)])                                  # chapter end
    d[22] = (-1, 0, [step(0, -1, T + 29)])                                  # before a puzzle
    d[34] = (-1, 0, [step(0, -1, T + 30)])                                  # item found (kind 91)
    # kind 106 sets activeActor for its unsolved states, and its scene ends only through the
    # quiz's answer (ScriptedScene.endScene: params 10/11/12 follow): a line, then a quiz, row 1 right
    d[40] = (-1, 0, [step(1, 0, T + 31, choice=0), step(107, T + 33, T + 34, choice=1, text_list=T + 35)])
    d[41] = (-1, 0, [step(1, -1, T + 32)])                                  # solved; after an answer
    return d


def dialog_pack():
    d = dialogs()
    ids = sorted(d)
    block_head = 2 + 2 * len(ids)
    records = b''
    offsets = []
    for i in ids:
        ax, ay, steps = d[i]
        offsets.append(block_head + len(records))
        records += be16(i) + be16(ax) + be16(ay) + be16(len(steps)) + b''.join(steps)
    return pack([be16(len(ids)) + b''.join(be16(o) for o in offsets) + records])


# ---------------------------------------------------------------- level packs ("/9" .. "/15")
# Chunks (Game.3 step 42): 0 entities, 1 cinematics, 2 map cells, 3 map cell flags, 4 map size,
# 5 collision cells, 6 collision size. The map is COLS x ROWS cells of 16 pixels with a wall
# around it (collision 100, map frame 1) and open floor inside (0, map frame 0).
COLS = 20
ROWS = 24
CHAPTERS = 7
LEVELS = 32  # rows of LevelTable.levelTable

# Kinds placed in each chapter, besides the player (55), its follower (56) and the triggers: a
# kind's sheet (52-54: 30 + k - 52, 55-81: 41 + k - 55, 91-98: 33 + k - 91, 110: 31) must be in
# the chapter's sprite list (Game.java levelResourceSets) or in the fixed list of load step 40.
KINDS = [
    [52, 53, 54, 57, 58, 59, 60, 61, 62, 63, 64, 73, 91, 92, 110],
    [53, 65, 66, 67, 68, 69, 91, 93, 110],
    [53, 60, 65, 91, 93, 110],
    [59, 70, 71, 72, 80, 91, 93, 94, 110],
    [64, 74, 75, 76, 77, 78, 79, 91, 95, 97, 110],
    [74, 91, 95, 97, 110],
    [77, 81, 91, 96, 97, 98, 110],
]
# Dialogs each chapter starts from a kind-105 trigger (a stage needs its sheets loaded: 102 sheet
# 68 in chapter 0, 104 sheet 107 in chapters 1-2, 105 sheet 108 in chapter 2, 113 sheet 66 in
# chapter 3, 110 sheet 113 in chapter 4, 111 sheets 111/112 in chapter 5, 109 sheet 38 in 6).
SCENES = [[2, 3, 6, 7, 12, 14], [4], [5], [13], [9], [11], [8]]


def entity(kind, uid, x, y, **p):
    f = [kind, uid, x, y, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, -1, -1, -1, 10]
    for k, v in p.items():
        f[int(k[1:])] = v
    return u8(len(f)) + b''.join(s16(v) for v in f)


def slots():
    """Free floor positions (pixels) for entities, 48 pixels apart, away from the start."""
    out = []
    for row in range(7):
        for col in range(6):
            out.append((40 + col * 48, 40 + row * 48))
    return out[1:]


CORNER = (24, 352)   # floor cell where the entities nobody walks into sit


def level_entities(ch):
    pos = iter(slots())
    ents = []
    uid = [0]

    def add(kind, at=None, **p):
        uid[0] += 1
        x, y = at or next(pos)
        ents.append(entity(kind, uid[0], x, y, **p))
        return uid[0]

    add(55, (40, 40))                                # the player, animation 0
    add(56, (24, 40))                                # its follower
    for k in KINDS[ch]:
        if k == 91:
            add(k, p6=-12, p7=-12, p8=24, p9=24)     # touched: item scene 34
        elif k == 110:
            add(k, p5=37, p6=-16, p7=-16, p8=32, p9=32)  # save point
        else:
            add(k)
    # Puzzles: a walk-in scene (kind 105, dialog 22, removed after it) whose link (param 8) is a
    # kind-102 entity; the scene's end starts it (ScriptedScene triggerActor -> Sprite
    # triggerEvent). The 102 entities have flag 2 (stopped), so their own zone never fires: the
    # player would still stand in it when the puzzle ends and start it again. The chapter's first
    # puzzle names (param 8) a scene trigger with no area (dialog 14), shown after the puzzle.
    first = ch * 5
    for lv in range(first, min(first + 5, LEVELS)):
        if lv == first:
            after = add(105, CORNER, p5=-1, p6=-1, p7=14, p8=-1, p9=-1, p10=-1, p11=1, p12=0)
        puzzle = add(102, CORNER, p4=2, p5=24, p6=24, p7=lv, p8=after if lv == first else -1, p9=-1)
        add(105, p5=24, p6=24, p7=22, p8=puzzle, p9=-1, p10=-1, p11=0, p12=0)
    for d in SCENES[ch]:
        add(105, p5=24, p6=24, p7=d, p8=-1, p9=-1, p10=-1, p11=0, p12=0)
    add(105, p5=24, p6=24, p7=20, p8=200 + ch, p9=-1, p10=-1, p11=0, p12=0)  # then cinematic
    add(106, p5=24, p6=24, p7=40, p8=40, p9=41, p10=41, p11=41, p12=41, p15=1)
    add(103, p5=3, p12=1, p13=24, p14=24)            # gate: opens when walked into
    add(101, p5=24, p6=24)
    add(107, p5=24, p6=24)
    add(108, p5=24, p6=24)
    end = add(104, CORNER, p7=ch + 1, p8=0)          # chapter ch + 1 (7: the ending)
    add(105, p5=24, p6=24, p7=21, p8=end, p9=-1, p10=-1, p11=0, p12=0)
    # A walk-in scene whose end opens the in-game puzzle list (param 12 = 2: ScriptedScene's scene
    # end, setScreen(107)); nothing else leads to scene 107 from exploring. Last, so no slot moves.
    add(105, p5=24, p6=24, p7=22, p8=-1, p9=-1, p10=-1, p11=0, p12=2)
    return b''.join(ents)


def cinematics(ch):
    """One cinematic, id 200 + ch: a camera track (type 1) that moves to (0, 0), then to (40, 40),
    then runs command 102 (chapter ch + 1, black fade): when it ends, the next chapter loads
    (Game.5 updateScripts and updateFade; chapter 7 is the ending). An event is s16 frame, u8
    command count, commands; command 11 takes two s16 (x, y), command 102 two bytes."""
    events = [(1, [u8(11) + s16(0) + s16(0)]), (20, [u8(11) + s16(40) + s16(40)]),
              (30, [u8(102) + u8(ch + 1) + u8(0)])]
    track = u8(1) + u8(0) + s16(len(events))
    for frame, cmds in events:
        track += s16(frame) + u8(len(cmds)) + b''.join(cmds)
    return u8(1) + s16(200 + ch) + u8(1) + u16(0) + track


def level_pack(ch):
    cells = bytearray()
    for r in range(ROWS):
        for c in range(COLS):
            edge = r in (0, ROWS - 1) or c in (0, COLS - 1)
            cells.append(1 if edge else 0)
    # Collision cells are 15 pixels (load step 42): as many as the 16-pixel map covers, so the
    # player reaches the zones of the right column (x 280) and bottom row of slots.
    wc, wr = COLS * 16 // 15, ROWS * 16 // 15
    walls = bytes(100 if r in (0, wr - 1) or c in (0, wc - 1) else 0 for r in range(wr) for c in range(wc))
    size = u16(COLS) + u16(ROWS)
    return pack([level_entities(ch), cinematics(ch), bytes(cells), bytes(COLS * ROWS), size,
                 walls, u16(wc) + u16(wr)])


# ---------------------------------------------------------------- the files
SOUNDS = 61      # Animation.initSounds(61); load step 141 loads ids 0..60 from "/3"
SHEETS_7 = 126   # sprite slots 0..125 (Game.3 findActiveSlot); "/7" chunk n is slot n
SHEETS_8 = 6     # "/8": chunk 0 the object sheet (slot 124), 1..5 the map sheets (levelChapters)


def main():
    # "/0" sound info (Game.9 loadStrings, read without the pack container): u8 count, then per
    # entry u8 length and that many bytes. One empty entry per sound; nothing reads them.
    write('0', u8(SOUNDS) + b''.join(u8(0) for _ in range(SOUNDS)))
    # "/1" tables: load step 37 reads entries 0 and 1 as typed values and keeps neither.
    write('1', pack([value('byte', []), value('byte', [])]))
    # "/2" fonts 119, 120, 121 and the glyph widths of font 121.
    write('2', pack([font(), font(), font(), value('short', [GLYPH_W] * GLYPHS)]))
    # "/3" sounds: one entry per id, empty = silent.
    write('3', pack([b''] * SOUNDS))
    # "/4" splash (115), title (116), menu background (118), menu animations (117).
    write('4', pack([sheet()] * 4))
    # "/5" the one image Image.createImage decodes (load step 34; drawn at 219, y + 59).
    write('5', pack([png(16, 16)]))
    write('7', pack([sheet(0 if n == 106 else 1, BIG.get(n)) for n in range(SHEETS_7)]))
    write('8', pack([sheet()] + [sheet(PARTS)] * (SHEETS_8 - 1)))
    for ch in range(CHAPTERS):
        write(str(9 + ch), level_pack(ch))
    write('EN', strings())
    write('DIALOG', dialog_pack())


if __name__ == '__main__':
    main()
