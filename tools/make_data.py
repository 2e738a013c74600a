#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources in the formats the loaders read.

  python3 tools/make_data.py

Images are flat-colour PNG placeholders of the sizes the layout needs; texts are short and plain.
Pak files: a big-endian short count N, then N entries of (short length, bytes), each byte stored
as (value + N) mod 256 (GameUtils.loadResourceTable). /gameconfig is raw (TileMap's static block).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

TILE = 16
COLS, ROWS = 11, 12          # one 176 x 192 screen under the 16-pixel HUD


def png(width, height, rgb, right=None):
    """A width x height PNG of one opaque colour, or of two when the right half has its own."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    def pixel(c):
        return bytes((c >> 16 & 255, c >> 8 & 255, c & 255))
    half = width // 2 if right is not None else width
    row = b"\0" + pixel(rgb) * half + pixel(right if right is not None else rgb) * (width - half)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height))
            + chunk(b"IEND", b""))


def pak(entries):
    n = len(entries)
    out = struct.pack(">h", n)
    for e in entries:
        out += struct.pack(">h", len(e)) + bytes((b + n) & 255 for b in e)
    return out


def text(s):
    return s.encode("utf-8")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- menu, high scores, talk, else

def menu_pak():
    entries = [b""] * 19
    entries[0] = text("Continue\nNew game\nHigh scores\nExit")
    entries[1] = png(120, 60, 0x3060A0)          # splash
    entries[18] = png(100, 30, 0xE0C040)         # loading logo, revealed over 100 steps
    return pak(entries)


def highscore_pak():
    return pak([text("New record!\nDelete\nDone\nHigh scores\nEnter your name\nBack")])


TALKS = [
    # 0: intro
    "0`The lanterns of the valley went dark last night.`1`Someone has carried them off over the hills.`"
    "0`Then we walk until we find them.",
    # 1..3: the first level of each world
    "0`The meadow path starts here.`1`Lift the blocks and throw them at anything in the way.",
    "1`The caves are cold and dark.`0`Keep moving and watch your footing.",
    "0`Ice everywhere on the last stretch.`1`Careful, you will slide.",
    # 4: countdown levels
    "2`Hold on here until the bridge comes down!`0`Nine seconds. Easy.",
    # 5: last level, the thing lands on the keeper
    "3`So you came all this way.`0`Give the lanterns back.`3`Not today!",
    # 6: ending
    "0`The keeper is gone and the lanterns are ours.`1`Home, then. The valley will be bright again.",
]


def talk_pak():
    return pak([text(t) for t in TALKS])


def else_pak():
    sizes = {}
    for i in range(13):                               # digits 0-9, world markers 10-12
        sizes[i] = (8, 10, 0x202020 + i * 0x0C0A08)
    sizes.update({
        13: (64, 16, 0x4040C0),                       # paused
        14: (96, 32, 0xC03030),                       # game over
        15: (48, 16, 0x30A030),                       # quit prompt, right soft key
        16: (96, 32, 0x6060A0),                       # quit prompt, centre
        17: (32, 20, 0x2050C0),                       # water strip
        18: (40, 40, 0xD0A070), 19: (8, 6, 0x803020),  # speaker portraits and overlays
        20: (40, 40, 0x70A0D0), 21: (8, 6, 0x203080),
        22: (40, 40, 0xA0D070), 23: (8, 6, 0x308020),
        24: (40, 40, 0xA070D0), 25: (8, 6, 0x602080),
        26: (176, 16, 0x404040),                      # HUD header
        27: (10, 8, 0xE04040),                        # health icon
        28: (16, 8, 0xFEF9BD),                        # dialog pointer
        29: (8, 92, 0x5A3A22),                        # dialog box side: 2 * 8 + 160 = 176
        30: (160, 4, 0x5A3A22),                       # dialog box border
        31: (48, 16, 0xA03030),                       # quit prompt, left soft key
    })
    return pak([png(*sizes[i]) for i in range(32)])


# ---------------------------------------------------------------- tiles and sprites

# Tile images (imgmain group 0) and the tile types of TileMap.getTileType.
SKY_COLOUR = 0x80B0E0
TILE_IMAGES = [SKY_COLOUR, 0x806040, 0xC09060, (0x606060, SKY_COLOUR), 0xB08030, 0xF0D020, 0xE06080, 0x40E040]
SKY, GROUND, PLATFORM, POST = 0, 1, 2, 3         # grid images, types 0, 1, 2, 14
MIRRORED = 0x80                                  # a grid cell drawn and tested mirrored (layer 2)
BLOCK, COIN, HEALTH, ONEUP = 0, 1, 2, 3          # block set entries: tile types 3, 6, 8, 10

# One gameconfig record per tile type: attribute mask and rectangle inside the 16-pixel tile.
# 1 solid, 2 one-way top (a one-pixel strip the feet land on), 0 walk-through.
TILE_SHAPES = {1: (1, 0, 0, 16, 16), 2: (2, 0, 0, 16, 1), 3: (1, 0, 0, 16, 16), 4: (1, 0, 0, 16, 16),
               5: (1, 0, 0, 16, 16), 11: (1, 0, 0, 16, 16), 13: (1, 0, 0, 16, 16),
               14: (1, 0, 0, 8, 16)}             # a post on the tile's left half

# Sprite types (config.pak section 3): image size, colour, sequence lengths, shapes (mask, x, y, w, h).
# Every sprite is a square image centred on its origin, facing right, with one frame.
PLAYER_SEQ = [2] * 32
PLAYER_SEQ[7] = PLAYER_SEQ[9] = PLAYER_SEQ[13] = 3
PLAYER_SEQ[19] = 4
PLAYER_SEQ[24] = 6
PLAYER_SEQ[31] = 8
PLAYER_SHAPES = [(1, -6, -12, 12, 24),   # 0 body
                 (2, -6, 11, 12, 1),     # 1 feet
                 (1, 6, 8, 2, 2),        # 2 grab probe in front at foot height
                 (1, -1, 12, 2, 2),      # 3 grab probe under the feet
                 (1, -6, 12, 12, 2),     # 4 strip under the feet
                 (1, -8, 12, 2, 2),      # 5 below behind
                 (1, 6, 12, 2, 2)]       # 6 below ahead


def square(size, mask=1):
    h = size // 2
    return (mask, -h, -h, size, size)


def walker(size):
    h = size // 2
    return [square(size), (2, -h, h - 1, size, 1), (1, h, h, 2, 2)]


NONE = (0, 0, 0, 0, 0)
SPRITES = {
    0: (24, 0x2060E0, PLAYER_SEQ, PLAYER_SHAPES),
    1: (16, 0xB08030, [1], [square(16), (2, -8, -8, 16, 1)]),
    2: (16, 0x707070, [1], [square(16), (2, -8, -8, 16, 1)]),
    3: (16, 0x202020, [2, 2, 2], [square(16), (2, -8, -8, 16, 1)]),
    4: (12, 0xF0D020, [2], [square(12)]),
    5: (24, 0xC04020, [2, 2, 2, 2], walker(24)),
    8: (16, 0xC06020, [2, 2], walker(16)[:2]),
    9: (24, 0xC02060, [2, 2, 2], walker(24)),
    10: (24, 0x902020, [2, 2], walker(24)),
    11: (24, 0x906020, [2, 2, 2], walker(24)),
    12: (8, 0xFFFFFF, [2], [square(8)]),
    13: (16, 0x20A060, [2, 2, 2], walker(16)[:2]),
    17: (16, 0x6020C0, [2, 2, 2], [square(16)]),
    18: (8, 0xFFFF80, [2], [NONE]),
    19: (32, 0x800000, [2] * 6, [square(32)]),
    20: (16, 0x808000, [2], [square(16), (2, -8, -8, 16, 1)]),
    21: (32, 0x008080, [2] * 4, [square(32), (2, -16, -16, 32, 1)]),
    22: (16, 0x008000, [2, 2], [square(16), (2, -8, -8, 16, 1)]),
    23: (24, 0x600060, [3, 3, 3], [square(24)]),
    24: (16, 0x400040, [2, 2, 2], [square(16), (2, -8, -8, 16, 1)]),
    30: (32, 0xA0A0A0, [2], [square(32), (2, -16, -16, 32, 1)]),
    31: (16, 0x505050, [1], [square(16)]),
    32: (16, 0x60C060, [2], [square(16, 4), NONE]),
    33: (16, 0xC0C000, [2], [square(16)]),
    34: (16, 0xFFFFFF, [2], [square(16, 4), NONE]),   # the goal: a sensor
    35: (24, 0x60A0FF, [2], [NONE]),
    36: (16, 0x909090, [2, 2], [square(16, 4), (2, -8, -8, 16, 1)]),
    37: (32, 0xA0A0C0, [2], [square(32), (2, -16, -16, 32, 1)]),
    38: (16, 0x60C0C0, [2], [square(16, 4), NONE]),
    39: (16, 0x604020, [2, 2], [square(16), (1, -8, 8, 16, 2)]),
    40: (32, 0xC0A0A0, [2, 2], [square(32), (2, -16, -16, 32, 1)]),
    41: (16, 0x806060, [2, 2], [square(16), NONE]),
    42: (16, 0xC0C060, [2], [square(16, 4), NONE]),
    43: (16, 0xE0E0E0, [2, 2], [square(16)]),
}
SPRITE_TYPES = 44
DEFAULT_SPRITE = (16, 0x808080, [2, 2, 2], [square(16), NONE, (1, 8, 8, 2, 2)])


def sprite_def(t):
    size, _, seqs, shapes = SPRITES.get(t, DEFAULT_SPRITE)
    h = size // 2
    d = [1, 1, t]                                   # image group 1, one image: number t
    d += [1, 0, -h, -h, 0]                          # one part: image 0 at (-h, -h), untransformed
    d += [1, 1, 0, 0]                               # one frame: part 0, shape list 0
    d += [len(seqs)]
    for n in seqs:
        d += [n] + [0] * n
    d += [1, len(shapes)]
    for s in shapes:
        d += list(s)
    d += [0x04, t & 0xF, 0, 9, 7, 11]                # mirror flag; depth; blend; scratch sizes
    return bytes(b & 255 for b in d)


def type_table():
    # four grid images from group 0, first 0; their types 0, 1, 2, 14 as nibbles
    return bytes([4, 0, 0, 4, 0x01, 0x2E])


def block_set():
    def entry(img, kind):
        return 0 << 27 | img << 19 | 1 << 16 | 1 << 13 | 0 << 7 | kind
    entries = ((4, 3), (5, 6), (6, 8), (7, 10))
    return bytes([len(entries)]) + b"".join(struct.pack(">i", entry(img, kind)) for img, kind in entries)


# ---------------------------------------------------------------- pages

def page(spawns, types, blocks=(), holes=(), cells=()):
    """One 11 x 12 screen: ground on the last row, less the holes; cells are (col, row, grid byte);
    spawns are (type, [(col, row, flags)]) with flags 3 for mirrored and unit << 2; blocks are
    (block, col, row)."""
    grid = [[GROUND if r == ROWS - 1 else SKY for _ in range(COLS)] for r in range(ROWS)]
    for c in holes:
        grid[ROWS - 1][c] = SKY
    for c, r, v in cells:
        grid[r][c] = v
    body = bytes(v for row in grid for v in row)
    markers = struct.pack(">h", 0)
    block_list = struct.pack(">h", len(blocks)) + bytes(v for b in blocks for v in b)
    count = sum(len(cells) for _, cells in spawns)
    tail = bytes([count] + [v for t, cells in spawns for v in [t, len(cells)] + [x for cell in cells for x in cell]])
    sprite_list = bytes([len(types)] + list(types))
    marker_pos = 20 + len(body)
    block_pos = marker_pos + len(markers)
    tail_pos = block_pos + len(block_list)
    sprite_pos = tail_pos + len(tail)
    header = struct.pack(">hhhhh", marker_pos, block_pos, tail_pos, sprite_pos, sprite_pos)
    layers = 0x40 if any(v & MIRRORED for _, _, v in cells) else 0
    header += bytes([layers, 0, 0, 0, 0, 0, COLS, ROWS, TILE, TILE])
    return header + body + markers + block_list + tail + sprite_list


BASE = [0, 35]
PLAYER = (0, [(1, 10, 0)])
GOAL = (34, [(9, 10, 0)])


def plain_level():
    return page([PLAYER, GOAL], BASE + [34])


def pages():
    p = [page([PLAYER], BASE)]                                       # 0: intro (text 0)
    for world in range(3):
        for level in range(8):
            if world == 0 and level == 0:
                # the first level: a coin, a liftable block and a walker before the goal
                p.append(page([PLAYER, (5, [(8, 10, 1 << 2)]), GOAL], BASE + [34, 1, 4, 5, 18],
                              blocks=[(COIN, 3, 10), (BLOCK, 5, 10)]))
            elif world == 0 and level == 1:
                # a pit to jump, and a health and a 1-up pickup
                p.append(page([PLAYER, GOAL], BASE + [34, 4], blocks=[(HEALTH, 3, 10), (ONEUP, 8, 10)],
                              holes=[5]))
            elif world == 0 and level == 2:
                p.append(page([PLAYER, GOAL], BASE + [34], cells=[(c, 8, PLATFORM) for c in (4, 5, 6)]))
            elif world == 0 and level == 3:
                # two posts to jump: solid on the left half, and mirrored, on the right half
                p.append(page([PLAYER, GOAL], BASE + [34], cells=[(3, 10, POST), (6, 10, POST | MIRRORED)]))
            elif level == 7 and world < 2:
                p.append(page([PLAYER], BASE))                           # countdown (text 4)
            elif level == 7:
                # the last level: the keeper stands idle, type 43 falls onto it (texts 5 and 6)
                p.append(page([PLAYER, (23, [(7, 10, 0)]), (43, [(7, 0, 0)])], BASE + [23, 43]))
            else:
                p.append(plain_level())
    return p


def config_pak():
    sections = pages()
    types_at = len(sections)
    sections.append(type_table())
    blocks_at = len(sections)
    sections.append(block_set())
    sprites_at = len(sections)
    sections += [sprite_def(t) for t in range(SPRITE_TYPES)]
    return pak(sections), [0, types_at, blocks_at, sprites_at]


def imgmain_pak():
    images = [png(TILE, TILE, *(c if isinstance(c, tuple) else (c,))) for c in TILE_IMAGES]
    for t in range(SPRITE_TYPES):
        size, colour, _, _ = SPRITES.get(t, DEFAULT_SPRITE)
        images.append(png(size, size, colour))
    return pak(images), [len(TILE_IMAGES), SPRITE_TYPES]


def gameconfig(section_starts, group_counts):
    out = bytes([16])
    for t in range(16):
        mask, x, y, w, h = TILE_SHAPES.get(t, (0, 0, 0, 16, 16))
        out += bytes([0]) + struct.pack(">i", mask) + bytes([x, y, w, h])
    out += bytes([len(section_starts)] + section_starts)
    out += bytes([len(group_counts)] + group_counts)
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    write("menu.pak", menu_pak())
    write("highscore.pak", highscore_pak())
    write("talk.pak", talk_pak())
    write("else.pak", else_pak())
    config, starts = config_pak()
    write("config.pak", config)
    images, groups = imgmain_pak()
    write("imgmain.pak", images)
    write("gameconfig", gameconfig(starts, groups))


if __name__ == "__main__":
    main()
