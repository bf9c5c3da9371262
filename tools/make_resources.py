#!/usr/bin/env python3
"""Writes the game's resources, in their plainest working form, to src/main/resources/res/.

  <name>.bin   57 placeholder images: one flat colour each, a PNG in loadImage's layout
               (big-endian int L = PNG length, then the PNG without its 8-byte signature,
               with PNG bytes L/4 .. L/4+3 XORed with L>>>24, L>>>16, L>>>8, L).
  0            sprite definitions (AnimatedSprite.load): chunks 0-4 a ball, 5 the hand cursor.
  1            int tables: 0 levelTable (AI profile per opponent), 1 ball palette, 2 empty,
               3 sin table, 4 sqrt table, 5 default score records.
  2            layouts (loadTrack / reloadBalls): 0 8-ball rack, 1 nine-ball rack, 2 lag,
               3 table geometry (pockets + cushion chain), 4-8 skill-challenge lessons.
  player.mid   a short format-0 MIDI tune.

Chunked files (0, 1, 2): u16 LE count C = chunks + 1, C u32 LE offsets (from the start of the
data), then the data. Run: python3 tools/make_resources.py   (stdlib only)
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

# ---------------------------------------------------------------- ball colours (/res/1 chunk 1)
PALETTE = [0xFFFFFF,                                      # 0 cue ball
           0xF2C200, 0x1A3FA8, 0xD02020, 0x6A2C8E,        # 1 yellow, 2 blue, 3 red, 4 purple
           0xF07818, 0x1E8A3C, 0x7A1E1E, 0x101010,        # 5 orange, 6 green, 7 maroon, 8 black
           0xF2C200, 0x1A3FA8, 0xD02020, 0x6A2C8E,        # 9-15 stripes: same colours as 1-7
           0xF07818, 0x1E8A3C, 0x7A1E1E]

# ---------------------------------------------------------------- images: name -> (width, height)
IMAGES = {
    'hand': (23, 19),            # layout 1 cells: 0 = 12x19 at (0,0), 1 = 11x15 at (11,0)
    'select/BG4': (342, 47),     # nine 38x47 portraits in one row (drawTileRegion needs one row)
    'select/BG': (96, 64), 'select/GreenBG': (32, 32),   # background tiles
    'select/BG3': (52, 77),      # carousel slot frame
    'select/t25': (107, 17),     # frameTable[1] regions reach x 107, h 17
    'select/BG2': (240, 18),     # title strip drawn at (0,16)
    'select/puzzle': (164, 21),  # frameTable[2] lock-animation regions reach x 164, h 21
    'logo0': (240, 320), 'logo1': (240, 320), 'mainMenu': (240, 320),
    'title': (204, 100),         # drawn at (18, ~64)
    'mu': (55, 104),             # eight 55x13 menu labels in one column
    'cue0': (133, 3),            # clipped to a 133x3 strip
    'cue1': (3, 50), 'ap': (5, 5),   # cue and tip marker in the side panel
    'power': (45, 21),           # drawIcon shows up to 45x21
    'back': (56, 320), 'back1': (240, 20),
    'S10': (30, 5),              # digits 0-9, 3x5 each
    'nice': (100, 30), 'triangle': (9, 5),
    'man': (165, 38),            # three 55x38 cells in a row
    'ft': (50, 13),              # two 25x13 soft-key labels
    'n0': (16, 16), 'n1': (112, 13), 'n2': (81, 13),   # n1: 2 cells 56x13; n2: 3 cells 27x13
    'n3': (62, 56),              # four 62x14 labels in one column
    'n5': (214, 30),             # button bar, drawn centred at x 120 and at x 13
    'vs0': (60, 40), 'vs1': (240, 100), 'vs2': (40, 52),   # vs2 frames a 38x47 portrait
}
IMAGES.update({'table/table%d' % n: (240, 320) for n in range(9)})   # board, drawn at (0,0)
IMAGES.update({'ball/%d' % i: (9, 9) for i in range(3, 19)})        # ball t uses ball/(t+3)
# See-through windows: drawGameView draws 'back' over the inset magnifier at (7, 248) 48x72.
WINDOWS = {'back': (7, 248, 48, 72)}


def colour(i, name):
    """Balls take their palette colour; every other image a distinct muted colour."""
    if name.startswith('ball/'):
        c = PALETTE[int(name[5:]) - 3]
        return c >> 16, (c >> 8) & 255, c & 255
    return 70 + (i * 53) % 130, 70 + (i * 97) % 130, 70 + (i * 31) % 130


def png(w, h, rgb, window=None):
    """An RGB PNG of one colour; with window (x, y, w, h) an RGBA one, clear inside the window."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    if window is None:
        raw = (b'\0' + bytes(rgb) * w) * h                 # filter 0 on every row
    else:
        wx, wy, ww, wh = window
        raw = b''.join(b'\0' + b''.join(bytes(rgb) + (b'\0' if wx <= x < wx + ww and wy <= y < wy + wh
                                                        else b'\xff') for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2 if window is None else 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def bin_image(p):
    """loadImage layout: L, then the PNG minus its signature, bytes L/4..L/4+3 XORed with L."""
    L, p = len(p), bytearray(p)
    for k in range(4):
        p[L // 4 + k] ^= (L >> (24 - 8 * k)) & 255
    return struct.pack('>i', L) + bytes(p[8:])


def chunks(parts):
    offs, pos = [], 0
    for p in parts:
        offs.append(pos)
        pos += len(p)
    offs.append(pos)
    return struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(parts)


# ---------------------------------------------------------------- /res/0 sprites
def sprite(blocks, sequences, frames=0):
    """blocks: [(step_length, [(x, y, cell), ...])]; sequences: [[block, ...]]; no parts."""
    b = bytes([frames, 0, 0, len(blocks), len(sequences)])
    for length, pieces in blocks:
        b += bytes([length, len(pieces)]) + b''.join(struct.pack('bbBB', x, y, c, 0) for x, y, c in pieces)
    for seq in sequences:
        b += bytes([len(seq)] + seq)
    return b

# One 9x9 cell centred on the ball; sequences 0 moving, 1 pocketing (one step), 2 idle, 3-4 cooldown.
BALL = sprite([(1, [(-2, -2, 0)])], [[0]] * 5)
# Hand cursor: sequence 0 shows cell 0 (12x19), sequence 1 cell 1 (11x15).
HAND = sprite([(1, [(0, 0, 0)]), (1, [(0, 0, 1)])], [[0], [1]])

# ---------------------------------------------------------------- /res/1 tables
# levelTable, one row per opponent 0 (weakest) .. 8 (strongest). Columns (stored as %, except 9/10):
#  1 break power, 2 power multiplier, 3/4 lag power min/max, 5 power jitter, 6 min path score,
#  9/10 cue-ball start x, y (whole units, y negative), 11 aim error (100 = 1/256 turn),
#  12/13 aim/power assist flags; 0, 7, 8 unused.
LEVELS = [[0, 70 + 3 * i, 100, 30 + 2 * i, 70 - 2 * i, 20 - 2 * i, i, 0, 0, 36, -91,
           160 - 20 * i, int(i >= 3), int(i >= 6)] for i in range(9)]
LEVEL_BYTES = b''.join(struct.pack('>12i2B', *row) for row in LEVELS)   # 50 bytes a row

SIN = [round(16384 * math.sin(i * math.pi / 128)) for i in range(65)]
SQRT = [math.isqrt(256 * i) for i in range(256)]          # floor(16 * sqrt(i))
RECORDS = [(5000, 8, 8), (3000, 5, 5), (1000, 2, 2)]      # money, character, progress

def ints(v):
    return b''.join(struct.pack('>i', x) for x in v)

# ---------------------------------------------------------------- /res/2 layouts
def layout(objs):
    """objs: [(type, x, y, extra_bytes)]: count, 7 columns (extra length, variant, type,
    x lo, x hi, y lo, y hi), then all extra bytes. x, y in whole table units, y down."""
    cols = [[len(e), 0, t & 255, x & 255, x >> 8, y & 255, y >> 8] for t, x, y, e in objs]
    return bytes([len(objs)]) + bytes(c[k] for k in range(7) for c in cols) + b''.join(e for *_, e in objs)

def balls(*placed):                                        # [(type, x, y)], cue ball first
    return layout([(t, x, y, b'') for t, x, y in sorted(placed)])

# 8-ball rack: apex on (37, 36), rows 4 units up the table, balls 6 apart in a row.
RACK = [[1], [9, 2], [10, 8, 3], [11, 7, 14, 4], [5, 13, 15, 6, 12]]
NINE = [[1], [2, 3], [4, 9, 5], [6, 7], [8]]
def rack(rows):
    return [(b, 37 + 3 * (2 * j - len(r) + 1), 36 - 4 * k) for k, r in enumerate(rows) for j, b in enumerate(r)]
CUE = (0, 36, 91)

# Pockets: (x, y, aim dx, aim dy, unit). Units: 0 TL, 1 TR, 2 ML, 3 MR, 4 BL, 5 BR.
POCKETS = [(8, 8, 3, 3, 0), (66, 8, -3, 3, 1), (6, 63, 4, 0, 2),
           (68, 63, -4, 0, 3), (8, 119, 3, -3, 4), (66, 119, -3, -3, 5)]
# Cushion chain, clockwise on screen (outward normals), cushion lines x 9/65, y 9/118.
# Each long cushion runs jaw to jaw (both nodes); the two points after it are a pocket's back.
CHAIN = [(14, 9), (60, 9), (63, 3), (71, 11),       # top cushion, top-right pocket
         (65, 14), (65, 60), (71, 60), (71, 67),    # right upper, middle-right pocket
         (65, 67), (65, 113), (71, 116), (63, 124),  # right lower, bottom-right pocket
         (60, 118), (14, 118), (11, 124), (3, 116),  # bottom, bottom-left pocket
         (9, 113), (9, 67), (3, 67), (3, 60),        # left lower, middle-left pocket
         (9, 60), (9, 14), (3, 11), (11, 3),         # left upper, top-left pocket
         (14, 9)]                                    # back to the start: 24 segments
FLAGS = [0, 0, 2, 2] * 6 + [3]                       # bit 1 not a node (12 nodes), bit 0 chain end
GEOMETRY = layout([(25, x, y, struct.pack('bbB', dx, dy, u)) for x, y, dx, dy, u in POCKETS] +
                  [(26, x, y, bytes([f])) for (x, y), f in zip(CHAIN, FLAGS)])

# Lessons (levelIndex 0-4 reads chunk 4-8): the lesson rules want red (3) potted and hit first
# (lesson 1 also yellow (1), lesson 2 a jump shot). The aim step waits for the aim line to reach
# ball moveSpeed: 3 in lessons 0 and 1, 9 in lessons 2 and 3 (lesson 2 then turns the cue to red),
# 2 then 3 in lesson 4; the cue starts aimed straight up (y falling).
LESSONS = [balls((0, 34, 93), (3, 16, 111)),                     # 0 aim and pot red (BL pocket)
           balls((0, 30, 63), (3, 16, 63), (1, 56, 63)),        # 1 draw: red to ML, cue back, yellow to MR
           balls((0, 32, 42), (9, 44, 30), (3, 56, 18)),        # 2 jump over 9, red behind it to TR
           balls((0, 25, 72), (8, 13, 68), (3, 12, 62), (9, 12, 45)),  # 3 aim at 9, right of the black,
           # which covers red: full left side at 40-55% power curves round it; red to ML
           balls((0, 40, 40), (3, 20, 20), (2, 56, 56))]        # 4 aim blue, turn 180, pot red (TL)

# ---------------------------------------------------------------- MIDI
def midi():
    notes = [60, 64, 67, 72, 67, 64, 60]
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00'     # tempo 120 bpm, piano
    for n in notes:
        ev += bytes([0, 0x90, n, 80, 96, 0x80, n, 64])          # note on, 96 ticks later off
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def main():
    files = {'0': chunks([BALL] * 5 + [HAND]),
             '1': chunks([LEVEL_BYTES, ints(PALETTE), b'', ints(SIN), ints(SQRT),
                          b''.join(struct.pack('>ibb', *r) for r in RECORDS)]),
             '2': chunks([balls(CUE, *rack(RACK)), balls(CUE, *rack(NINE)), balls(CUE), GEOMETRY] + LESSONS),
             'player.mid': midi()}
    for i, (name, (w, h)) in enumerate(sorted(IMAGES.items())):
        files[name + '.bin'] = bin_image(png(w, h, colour(i, name), WINDOWS.get(name)))
    for name, data in files.items():
        path = os.path.join(OUT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
    print('wrote %d files to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
