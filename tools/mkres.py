#!/usr/bin/env python3
"""Writes the generated resources under src/main/resources: blank placeholder art (flat fills of
the sizes the code draws), the menu music, the room maps (/N.map and /mapimg2.pak), the sprite
tables (/Sprite/N.txt, /SpriteImage/N.png) and the packed AI tables (/Sprite/sprai.pak), and the
effect pak. The plain text tables under /read and /uinum are written by hand.

Run from the project's root: python3 tools/mkres.py
"""
import os
import struct
import zlib

OUT = 'src/main/resources'


def write(path, data):
    path = OUT + path
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(w, h, fills):
    """A PNG of w x h, each fill (x, y, w, h, 0xRRGGBB) painted in order over black."""
    pixels = [[(0, 0, 0)] * w for _ in range(h)]
    for x0, y0, fw, fh, c in fills:
        for y in range(y0, y0 + fh):
            for x in range(x0, x0 + fw):
                pixels[y][x] = (c >> 16, (c >> 8) & 255, c & 255)
    raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in pixels)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def flat(w, h, c):
    return png(w, h, [(0, 0, w, h, c)])


def pak(entries):
    """The project's pak: per entry a line "name length", then the bytes."""
    return b''.join(b'%s %d\n' % (name.encode(), len(data)) + data for name, data in entries)


# ---- front end and UI art -------------------------------------------------------------------
def ui_art():
    write('/logo/gameLogo.png', flat(200, 100, 0x8a2be2))
    write('/logo/soundAsk.png', flat(240, 40, 0x404040))
    write('/logo/bg.png', flat(240, 208, 0x1e3c78))
    for i in range(6):
        write('/logo/logo%d.png' % i, flat(30, 30, 0xc0a000 + i * 0x10))
    write('/logo/logo51.png', flat(30, 30, 0xe0c000))
    write('/logo/logo52.png', flat(30, 30, 0x806000))
    write('/fmloading/0.png', flat(240, 320, 0x14283c))
    write('/fmloading/1.png', flat(240, 320, 0x28143c))
    for i, size in enumerate([(24, 24), (24, 24), (24, 24), (100, 24), (24, 24)]):
        write('/UIimg/%d.png' % i, flat(size[0], size[1], 0x505050 + i * 0x101010))
    icons = [(10, 8), (20, 20), (8, 12), (8, 12), (16, 16), (20, 20), (10, 10), (24, 24), (20, 20)]
    for i, size in enumerate(icons):
        write('/pictureicon/%d.png' % i, flat(size[0], size[1], 0x3070a0 + i * 0x081008))
    for i in range(6):
        write('/skill/%d.png' % i, flat(20, 20, 0x202020 if i == 5 else 0x2080c0 + i * 0x102000))
    labels = [(60, 16), (60, 16), (60, 16), (60, 16), (15, 16)] + [(60, 14)] * 6
    for i, size in enumerate(labels):
        write('/UItxt/%d.png' % i, flat(size[0], size[1], 0xd0d0d0 - i * 0x080808))
    # Digit strips: ten cells of the sizes in GameView.iconSizes; strip 5 holds * and #.
    for i, (w, h) in enumerate([(9, 9), (8, 9), (8, 8), (7, 10), (5, 7), (7, 7)]):
        cells = 2 if i == 5 else 10
        write('/menunum/%d.png' % i, png(w * cells, h, [(k * w, 0, w, h, 0xf0f0f0 - k * 0x0c0c0c) for k in range(cells)]))
    write('/SpriteImage/upfir.png', flat(48, 90, 0xfff080))
    write('/effect.pak', pak([('/effect/0.png', flat(16, 16, 0xff4040)), ('/effect/1.png', flat(16, 16, 0x4060ff))]
                             + [('/prop/%d.png' % i, flat(22, 22, c)) for i, c in
                                enumerate([0xe02020, 0x2040e0, 0xe0c020, 0x20c0c0])]))


def midi():
    """A short C-major phrase, format 0, 96 ticks a beat."""
    events = b'\x00\xff\x51\x03\x07\xa1\x20'
    for note in (60, 64, 67, 72, 67, 64):
        events += b'\x00\x90' + bytes([note, 90]) + b'\x60\x80' + bytes([note, 0])
    events += b'\x00\xff\x2f\x00'
    write('/logo/sound1.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events)


# ---- maps -----------------------------------------------------------------------------------
# Tile kinds (/map2/41+kind): below 22 one-way platforms, 22 and up solid. Walkers turn on the
# end kinds: 12 and 32 end a floor on the left, 16 and 34 on the right.
PLAT, PLAT_L, PLAT_R, GROUND, GROUND_L, GROUND_R = 1, 12, 16, 22, 32, 34


class Room:
    def __init__(self, w, h):
        self.cols, self.rows = 15 * w, 20 * h
        self.cells = {}
        self.spawns = []
        self.decor = {2: [], 4: []}

    def ground(self, row, c0, c1, depth=4):
        for r in range(row, min(row + depth, self.rows)):
            for c in range(c0, c1 + 1):
                self.cells[c, r] = GROUND
        self.cells[c0, row] = GROUND_L
        self.cells[c1, row] = GROUND_R

    def platform(self, row, c0, c1):
        for c in range(c0, c1 + 1):
            self.cells[c, row] = PLAT
        self.cells[c0, row] = PLAT_L
        self.cells[c1, row] = PLAT_R

    def spawn(self, group, col, row, facing=1, extra=0):
        """A spawn row standing on the tile row given (its bottom at the row's top)."""
        self.spawns.append((group, facing, col * 16, row * 16, extra))

    def encode(self):
        out = struct.pack('>hhihh', 0, 0, 0, self.cols * 16, self.rows * 16)
        fields = [[(0, 320, 0)], [], self.decor[2], [(c * 16, (r + 1) * 16, k) for (c, r), k in sorted(self.cells.items())],
                  self.decor[4], [], None, []]
        for i, field in enumerate(fields):
            if i == 6:
                out += struct.pack('>h', len(self.spawns))
                for group, facing, x, y, extra in self.spawns:
                    assert extra == 0 or extra >= 8 or facing == 0
                    prefix = b'' if facing else struct.pack('>h', -1)
                    if extra:
                        prefix += struct.pack('>h', -extra)
                    out += prefix + struct.pack('>hhb', x, y, group)
                continue
            out += struct.pack('>h', len(field))
            for x, y, kind in field:
                out += struct.pack('>hhb', x, y, kind)
        return out


def walker(room, group, col, row, facing, tiles):
    room.spawn(group, col, row, facing, 100 + tiles)


def climb_1x2(room, upper_left):
    """Lower ground, three one-way steps 80 px apart and the upper floor on one side."""
    room.ground(36, 0, 14)
    sides = [(8, 13), (1, 6), (8, 13)] if upper_left else [(1, 6), (8, 13), (1, 6)]
    for row, (c0, c1) in zip((31, 26, 21), sides):
        room.platform(row, c0, c1)
    room.platform(16, *((0, 7) if upper_left else (7, 14)))


def climb_2x3(room):
    """Bottom ground, a zigzag of overlapping one-way steps and the upper floor on the right."""
    room.ground(56, 0, 29)
    for i, row in enumerate((51, 46, 41, 36, 31, 26, 21)):
        room.platform(row, *((11, 20) if i % 2 == 0 else (4, 12)))
    room.platform(16, 18, 29)


def maps():
    rooms = {}
    # 15: the hub. A pillar to stop at, a platform to jump through, the door on the right.
    r = rooms[15] = Room(1, 1)
    r.ground(16, 0, 14)
    for row in (13, 14, 15):
        r.cells[1, row] = GROUND
    r.platform(11, 8, 12)
    r.spawn(0, 5, 16)
    # Decorations (/map2/2+): behind the actors in field 2, in front of them in field 4.
    r.decor[2].append((176, 256, 3))
    r.decor[4].append((0, 320, 5))
    # 1: first room of areas 1 and 2; a switch and an electric grid.
    r = rooms[1] = Room(4, 1)
    r.ground(16, 0, 59)
    r.platform(11, 20, 26)
    r.platform(11, 40, 46)
    r.spawn(0, 58, 16, 0)
    walker(r, 5, 30, 16, 0, 4)
    walker(r, 6, 48, 16, 0, 3)
    r.spawn(36, 52, 16, 0)
    r.spawn(49, 36, 16, 1, 101)
    r.spawn(49, 12, 16, 1, 100)
    r.spawn(37, 23, 11, 1, 50)
    r.spawn(37, 43, 11, 1, 250)
    # 2: second room of areas 1 and 2.
    r = rooms[2] = Room(4, 1)
    r.ground(16, 0, 59)
    r.platform(11, 28, 34)
    walker(r, 7, 40, 16, 0, 4)
    walker(r, 9, 20, 16, 1, 4)
    walker(r, 5, 10, 16, 1, 3)
    r.spawn(37, 31, 11, 1, 150)
    # 0 and 3: climb from the lower floor to the upper left door.
    r = rooms[0] = Room(1, 2)
    climb_1x2(r, True)
    walker(r, 6, 3, 36, 1, 3)
    r.spawn(37, 10, 31, 1, 350)
    r = rooms[3] = Room(1, 2)
    climb_1x2(r, True)
    walker(r, 5, 10, 36, 0, 3)
    r.spawn(55, 4, 26)
    # 4: third room of area 2, first of area 3.
    r = rooms[4] = Room(3, 1)
    r.ground(16, 0, 44)
    r.platform(11, 14, 20)
    r.spawn(0, 0, 16)
    walker(r, 5, 22, 16, 0, 3)
    walker(r, 6, 34, 16, 0, 3)
    r.spawn(55, 17, 11)
    r.spawn(36, 8, 16)
    r.spawn(49, 28, 16, 1, 201)
    # 5: climb from the lower left to the upper right door.
    r = rooms[5] = Room(1, 2)
    climb_1x2(r, False)
    walker(r, 12, 9, 36, 0, 3)
    # 6: last room of area 3.
    r = rooms[6] = Room(6, 1)
    r.ground(16, 0, 89)
    r.platform(11, 30, 37)
    r.platform(11, 60, 67)
    walker(r, 12, 20, 16, 0, 4)
    walker(r, 12, 70, 16, 1, 4)
    walker(r, 9, 45, 16, 0, 4)
    walker(r, 7, 80, 16, 0, 3)
    r.spawn(55, 33, 11)
    r.spawn(37, 63, 11, 1, 450)
    r.spawn(49, 52, 16, 1, 100)
    # 7: area 4, two screens tall; the way runs along the lower floor to the left.
    r = rooms[7] = Room(6, 2)
    r.ground(36, 0, 89)
    r.platform(16, 30, 60)
    r.platform(31, 20, 26)
    r.platform(31, 50, 56)
    r.spawn(0, 88, 36, 0)
    for i, (g, col) in enumerate([(5, 80), (6, 70), (7, 60), (9, 50), (12, 40), (5, 30), (6, 20), (7, 12), (12, 8)]):
        walker(r, g, col, 36, 0, 3)
    walker(r, 9, 45, 16, 1, 4)
    r.spawn(36, 75, 36, 0)
    r.spawn(49, 55, 36, 1, 101)
    r.spawn(49, 25, 36, 1, 100)
    r.spawn(37, 23, 31, 1, 50)
    r.spawn(37, 53, 31, 1, 150)
    r.spawn(37, 40, 16, 1, 250)
    # 8 and 10: climb from the lower left to the upper right door.
    r = rooms[8] = Room(2, 3)
    climb_2x3(r)
    walker(r, 5, 20, 56, 0, 4)
    walker(r, 12, 26, 56, 0, 2)
    r.spawn(37, 7, 46, 1, 50)
    r = rooms[10] = Room(2, 3)
    climb_2x3(r)
    walker(r, 7, 20, 56, 0, 4)
    r.spawn(53, 7, 36)
    r.spawn(37, 19, 31, 1, 350)
    # 9: first room of areas 5 to 7; a pit crossed on a moving platform.
    r = rooms[9] = Room(5, 1)
    r.ground(16, 0, 29)
    r.ground(19, 30, 37, 1)
    r.ground(16, 38, 74)
    r.spawn(0, 0, 16)
    r.spawns.append((50, 0, 480, 275, 304))
    walker(r, 5, 20, 16, 0, 4)
    walker(r, 7, 50, 16, 0, 4)
    walker(r, 12, 62, 16, 1, 4)
    r.spawn(49, 44, 16, 1, 100)
    r.spawn(37, 10, 16, 1, 50)
    r.spawn(37, 68, 16, 1, 150)
    # 11: first room of areas 8 and 9, last of area 10.
    r = rooms[11] = Room(5, 1)
    r.ground(16, 0, 74)
    r.platform(11, 30, 36)
    r.spawn(0, 0, 16)
    walker(r, 9, 20, 16, 0, 4)
    walker(r, 12, 50, 16, 0, 4)
    r.spawn(53, 33, 11, 0)
    r.spawn(49, 42, 16, 1, 100)
    r.spawn(37, 64, 16, 1, 250)
    # 12: middle left door above, lower right door below.
    r = rooms[12] = Room(2, 3)
    r.ground(56, 0, 29)
    r.platform(36, 0, 14)
    for row, (c0, c1) in zip((51, 46, 41), ((14, 22), (6, 15), (13, 22))):
        r.platform(row, c0, c1)
    walker(r, 12, 20, 56, 0, 3)
    walker(r, 7, 6, 36, 1, 3)
    # 13: first room of area 10.
    r = rooms[13] = Room(5, 1)
    r.ground(16, 0, 74)
    r.platform(11, 40, 46)
    r.spawn(0, 72, 16, 0)
    walker(r, 6, 55, 16, 0, 4)
    walker(r, 6, 25, 16, 1, 4)
    walker(r, 9, 40, 16, 0, 4)
    walker(r, 12, 12, 16, 1, 3)
    # 14: the boss.
    r = rooms[14] = Room(2, 1)
    r.ground(14, 0, 29, 6)
    r.spawn(0, 1, 14)
    r.spawn(4, 23, 14, 0)
    for number, room in rooms.items():
        write('/%d.map' % number, room.encode())
    images = [('/map2/0.png', flat(128, 320, 0x101828)), ('/map2/1.png', flat(256, 320, 0x182030))]
    images += [('/map2/%d.png' % i, flat(32, 32, 0x304030)) for i in range(2, 41)]
    images += [('/map2/%d.png' % (41 + k), png(16, 16, [(0, 0, 16, 16, 0x8a6a3a if k < 22 else 0x5a5a6a),
                                                         (0, 0, 16, 3, 0xc0a060 if k < 22 else 0x8a8a9a)]))
               for k in range(50)]
    write('/mapimg2.pak', pak(images))


# ---- sprites --------------------------------------------------------------------------------
def sprite(group, w, h, count, anims, attacks=None, colour=0x808080, rects=None, rect_of=None,
           part=None, body=True):
    """/Sprite/group.txt and its image. anims maps a state to (ticks, frames), where a frame may be
    (frame, its own ticks); the first listed is also every other state's. attacks maps a frame to
    its box 1."""
    attacks = attacks or {}
    rects = rects or [(0, 0, w, h, colour)]
    width = max(x + rw for x, y, rw, rh, c in rects)
    height = max(y + rh for x, y, rw, rh, c in rects)
    write('/SpriteImage/%d.png' % group, png(width, height, rects))
    lines = ['0, %d, %d, %d, %d' % r[:4] for r in rects] + ['']
    for f in range(count):
        rect = rect_of(f) if rect_of else 0
        dx, dy = part if part else (0, -h)
        lines.append('%d, %d, %d, 0' % (rect, dx, dy))
    lines.append('')
    for f in range(count):
        b0 = (0, -h, w, h) if body else (0, 0, 0, 0)
        lines.append('%d, %d, %d, %d, %d, %d, %d, %d' % (b0 + attacks.get(f, (0, 0, 0, 0))))
    lines.append('')
    states = list(anims)
    lines.append(', '.join(str(states.index(s) if s in anims else 0) for s in range(40)))
    lines.append('')
    for s in states:
        ticks, frames = anims[s]
        lines.append(', '.join('%d, %d' % ((ticks, f) if isinstance(f, int) else (f[1], f[0])) for f in frames))
    write('/Sprite/%d.txt' % group, ('\n'.join(lines) + '\n').encode())


HERO_ANIMS = {0: (3, [0, 1]), 1: (2, [2, 3, 4, 5]), 2: (7, [6]), 6: (4, [7]), 11: (2, [8, 9, 10, 11]),
              12: (2, [12, 13, 14]), 13: (2, [15, 16, 17]), 14: (2, [18, 19, 20, 21]), 15: (1, [25]),
              16: (1, [26]), 17: (2, [27]), 35: (1, [28]), 22: (4, [100]), 23: (2, [29, 24, 24, 30]),
              24: (3, [40, 10, 41]), 25: (2, [58, 59, 60, 61, 62, 63, 64, 71]), 26: (2, [50, 23, 23, 90, 51])}
BLADE = (25, -45, 40, 40)
# Shooting frames last one tick: a shooter fires once for every tick it shows one.
HERO_ATTACKS = dict([(f, BLADE) for f in (9, 10, 13, 14, 16, 17, 19, 20, 21, 24, 30, 59, 60, 61, 62, 63, 64, 90, 51)]
                    + [(71, (-20, -60, 73, 60))])
WALK = {0: (4, [0, 1]), 1: (2, [2, 3, 4, 5]), 7: (3, [6]), 2: (7, [6]), 3: (10, [6]), 4: (8, [6]), 5: (6, [11]),
        16: (1, [6]), 17: (2, [0])}


def with_anims(extra):
    anims = dict(WALK)
    anims.update(extra)
    return anims


def sprites():
    sprite(0, 33, 50, 101, HERO_ANIMS, colour=0x3070ff)
    sprite(41, 33, 50, 101, HERO_ANIMS, HERO_ATTACKS, rects=[(0, 0, 20, 6, 0xe0e0e0)], part=(30, -32), body=False)
    sprite(4, 40, 80, 34, with_anims({11: (3, [6, 7, 8, 9]), 12: (4, [30, 31, (32, 1), 33])}),
           {8: (30, -70, 40, 60), 9: (30, -70, 40, 60)}, 0xa02020)
    for g, colour in ((5, 0x40a040), (6, 0x40a080)):
        sprite(g, 24, 52 + g - 5, 12, with_anims({11: (3, [7, 8, 9, (10, 1)]), 12: (3, [7, (10, 1), 11])}),
               {8: (20, -40, 20, 30), 9: (20, -40, 20, 30)}, colour)
    sprite(7, 20, 60, 18, with_anims({11: (3, [7, 8, 9, 10]), 12: (3, [14, 15, (16, 1), 17])}),
           {8: (16, -50, 24, 40), 9: (16, -50, 24, 40)}, 0x80a040)
    sprite(9, 69, 60, 13, with_anims({1: (3, [6, 7]), 11: (3, [2, 3, (4, 1), 5]), 12: (3, [9, 10, (11, 1), 12])}),
           {3: (60, -50, 20, 40)}, 0x606020)
    sprite(12, 32, 57, 15, with_anims({11: (2, [10, 11, 12, 13, 14])}),
           dict((f, (26, -50, 30, 44)) for f in (12, 13, 14)), 0x40c0c0)
    sprite(27, 8, 4, 1, {1: (1, [0])}, {0: (0, -4, 8, 4)}, 0xffff40)
    sprite(30, 11, 35, 1, {1: (1, [0]), 11: (1, [0])}, {0: (0, -35, 11, 35)}, 0xff8020)
    sprite(36, 39, 22, 4, {0: (1, [0]), 1: (4, [1]), 11: (1, [2]), 12: (4, [3])},
           rects=[(0, 0, 39, 22, 0x805030), (39, 0, 39, 22, 0x30a0ff)], rect_of=lambda f: 1 if f in (1, 2) else 0)
    sprite(37, 16, 16, 4, {0: (1, [0]), 1: (1, [1]), 11: (1, [2]), 12: (1, [3])}, colour=0xa08060)
    sprite(45, 33, 50, 6, {0: (2, [0, 1]), 11: (2, [2, 3, 4, 5])},
           dict((f, (20 * (f - 1), -45, 30, 40)) for f in (2, 3, 4, 5)), 0xffffff)
    live = (0, -48, 48, 48)
    sprite(49, 48, 48, 10, {0: (2, [0, 1, 2, 3]), 1: (2, [4, 5, 6, 7]), 11: (1, [8]), 12: (1, [9])},
           dict((f, live) for f in range(8)), rects=[(0, 0, 48, 48, 0xffff80), (48, 0, 48, 48, 0x303030)],
           rect_of=lambda f: 1 if f >= 8 else 0)
    sprite(50, 64, 19, 1, {0: (1, [0])}, {0: (0, -19, 64, 19)}, 0xa0a0a0)
    sprite(53, 15, 37, 6, {0: (4, [0, 1]), 12: (3, [2, 3, (4, 1), 5])}, colour=0xc04080)
    sprite(55, 28, 25, 4, {0: (1, [0]), 11: (3, [1, 2, 3])}, {2: (0, -25, 28, 25), 3: (0, -25, 28, 25)}, 0xff4080)


# ---- AI tables ------------------------------------------------------------------------------
# Rules: new state, required state, counter kind (0 loops, 1 ticks), threshold, chance, facing,
# condition (SpawnScheduler.testCondition), stats[15] value. Params: invincible ticks, knocked
# back, experience kind, gold. Actions: state, damage percent.
DIE = [(5, 0, 1, 1, 100, 2, -1, 4), (6, 5, 0, 1, 100, 2, -1, -1), (0, 1, 1, 1, 100, 2, 16, -1)]
RECOVER = [(0, 2, 1, 7, 100, 2, -1, -1), (0, 3, 1, 10, 100, 2, -1, -1), (0, 4, 1, 8, 100, 2, -1, -1),
           (0, 11, 0, 1, 100, 2, -1, -1), (0, 12, 0, 1, 100, 2, -1, -1), (8, 7, 0, 1, 100, 2, -1, -1),
           (1, 0, 1, 12, 100, 2, -1, -1)]


def attack(state, near, chance=100):
    return [(state, 0, 1, 6, chance, 2, near, -1), (state, 1, 1, 1, chance, 2, near, -1)]


# The hero: landing, falling off edges, attacks and skills back to idle; knocked back (2) he
# ends on the floor, dead (6) once his HP is gone.
HERO_RULES = ([(17, s, 1, 1, 100, 2, 13, -1) for s in (16, 35)] + [(16, 35, 1, 1, 100, 2, 15, -1)]
              + [(16, s, 1, 1, 100, 2, 14, -1) for s in (0, 1)]
              + [(0, s, 0, 1, 100, 2, -1, -1) for s in (17, 11, 12, 13, 14, 22, 23, 24, 25, 26)]
              + [(6, 2, 1, 7, 100, 2, 16, -1), (16, 2, 1, 7, 100, 2, 14, -1), (0, 2, 1, 7, 100, 2, -1, -1)])
AI = {
    0: (None, HERO_RULES, [(11, 100), (12, 110), (13, 120), (14, 150), (23, 200), (24, 150), (25, 120), (26, 250)]),
    4: ([(3, 0, 12, 500)], DIE + [(8, 0, 1, 3, 100, 2, 18, -1)] + attack(11, 11) + attack(12, 9, 40)
        + [(0, 1, 1, 16, 100, 2, -1, -1)] + RECOVER, [(11, 150), (12, 100)]),
    5: ([(4, 1, 2, 5)], DIE + attack(11, 9, 50) + RECOVER, [(11, 100)]),
    6: ([(4, 1, 2, 6)], DIE + attack(11, 11) + attack(12, 9, 50) + RECOVER, [(11, 100), (12, 100)]),
    7: ([(4, 1, 3, 8)], DIE + attack(11, 11) + attack(12, 9, 50) + RECOVER, [(11, 120)]),
    9: ([(4, 0, 5, 15)], DIE + attack(12, 9, 30) + attack(11, 9) + RECOVER, [(11, 130)]),
    12: ([(4, 1, 4, 10)], DIE + attack(11, 11) + RECOVER, [(11, 150)]),
    27: (None, [(6, 1, 1, 40, 100, 2, -1, -1)], None),
    30: (None, [(6, 11, 1, 60, 100, 2, -1, -1)], None),
    36: (None, [(1, 0, 1, 1, 100, 2, 17, -1), (11, 1, 0, 1, 100, 2, -1, -1), (12, 11, 1, 1, 100, 2, 17, -1),
                (0, 12, 0, 1, 100, 2, -1, -1)], None),
    45: (None, [(11, 0, 0, 1, 100, 2, -1, -1), (6, 11, 0, 1, 100, 2, -1, -1)], None),
    53: (None, [(12, 0, 1, 25, 100, 2, -1, -1), (0, 12, 0, 1, 100, 2, -1, -1)], None),
    55: (None, [(11, 0, 1, 20, 100, 2, -1, -1), (0, 11, 0, 1, 100, 2, -1, -1)], None),
}


def ai():
    def table(rows):
        return ('\n'.join(', '.join(str(v) for v in row) for row in rows) + '\n').encode()
    entries = []
    for group, (params, rules, actions) in sorted(AI.items()):
        for suffix, rows in ((1, params), (2, rules), (3, actions)):
            if rows:
                entries.append(('/SpAi/Enemy%d_%d.txt' % (group, suffix), table(rows)))
    write('/Sprite/sprai.pak', pak(entries))


if __name__ == '__main__':
    ui_art()
    midi()
    maps()
    sprites()
    ai()
