#!/usr/bin/env python3
"""Writes the game's data from the source below: image.pak and data.pak, which ResourceMenu reads
from the jar, and 1.src4, the resource pack that ResourceMenu.downloadPack fetches from the pack
server. The layouts are the ones ResourceMenu.openChunk, SpriteAnimator and GameCanvas.loadMap and
runScript read. The art is a blank placeholder: every image is a plain PNG of one colour.

Usage: make_paks.py CLASSES_DIR PACK_DIR
"""
import os
import struct
import sys
import zlib


# ---------------------------------------------------------------- numbers, strings, tables

def u8(v):
    return bytes([v & 0xff])


def u16(v):
    assert 0 <= v < 0x10000, v
    return struct.pack('<H', v)


def s8(v):
    return bytes([v & 0xff])


def utf(s):
    """DataInputStream.readUTF: 2-byte big-endian length, then the (modified) UTF-8 bytes."""
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def table(payloads):
    """An offset table: N 2-byte offsets, entry k at 2(k+1) + offset_k, each [size:2][bytes]."""
    head, body, n = b'', b'', len(payloads)
    for k, p in enumerate(payloads):
        head += u16(2 * n + len(body) - 2 * (k + 1))
        body += struct.pack('<H', len(p)) + p
    return head + body


def script_table(scripts):
    """Scripts are found by id: [count:1] then per script [id:1][size:2][bytes]."""
    out = u8(len(scripts))
    for sid in sorted(scripts):
        out += u8(sid) + u16(len(scripts[sid])) + scripts[sid]
    return out


# ---------------------------------------------------------------- placeholder art

def png(w, h, rgb, level=9):
    """A plain PNG of one colour (8-bit RGB)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, level)) + chunk(b'IEND', b''))


FRAME_W, FRAME_H = 24, 40            # one frame of a unit sheet; sets in rows, frames in columns
SHEET_W, SHEET_H = 3 * FRAME_W, 3 * FRAME_H

UNIT_COLOURS = [(40, 90, 220), (220, 60, 160), (60, 170, 60), (230, 170, 30),
                (170, 30, 30), (120, 40, 160), (90, 60, 30), (240, 240, 240)]
SCENERY = [(24, 48, (20, 110, 40)),      # 0 tree
           (24, 16, (120, 120, 120)),    # 1 rock
           (48, 24, (150, 100, 60)),     # 2 wall
           (16, 16, (250, 230, 80))]     # 3 lantern, placed by scripts as a loose sprite
TILES = [(48, 24, (70, 130, 70)), (48, 24, (40, 60, 90))]     # 0 inside the view bounds, 1 outside
EFFECTS = [(4 * 24, 24, (255, 120, 0)), (4 * 24, 24, (120, 200, 255))]   # 4 frames side by side
UI = [(6, 6, (200, 190, 230)),        # 0 frame corner
      (40, 40, (60, 60, 110)),        # 1 battle command HUD (outlines are drawn inside 40x40)
      (8, 8, (255, 255, 0)),          # 2 pointer
      (176, 220, (30, 50, 120)),      # 3 title background
      (164, 40, (200, 60, 60)),       # 4 title logo
      (150, 50, (0, 120, 200)),       # 5 first startup splash, drawn at 13,26
      (176, 220, (240, 200, 120)),    # 6 second startup splash
      (176, 220, (120, 200, 160))]    # 7 third startup splash


def image_pak():
    return table([
        table([png(SHEET_W, SHEET_H, c) for c in UNIT_COLOURS]),
        table([png(w, h, c) for w, h, c in SCENERY]),
        table([png(w, h, c) for w, h, c in TILES]),
        table([png(w, h, c) for w, h, c in EFFECTS]),
        table([png(w, h, c) for w, h, c in UI])])


# ---------------------------------------------------------------- sprites

def sprite(image, frames=(2, 2, 3)):
    """Set 0 walks facings 0/2, set 1 facings 1/3 (and is the portrait), set 2 is the battle pose
    and its attack. Each frame shows one 24x40 cell of the sheet, standing on the base point."""
    out = u8(image) + u8(len(frames))
    for s, n in enumerate(frames):
        out += u8(n)
        for f in range(n):
            ox, oy = f * FRAME_W + FRAME_W // 2, s * FRAME_H + FRAME_H - 2
            out += bytes([FRAME_W // 2, FRAME_H - 2, FRAME_W // 2, 2, ox, oy, SHEET_W - ox]) + bytes(21)
    return out


HERO, HEROINE, ELDER, MERCHANT, GHOUL, BAT, DEMON, SPIRIT = range(8)
SPRITES = [sprite(i) for i in range(8)]     # sprite id i uses unit image i


# ---------------------------------------------------------------- tables

SKILLS = [  # effect image, motion style, effect grid (rows << 4 | columns), target (0 one, else all), frames, power, cost
    ('火球术', [0, 0, 0x12, 0, 4, 15, 5]),
    ('雷霆万钧', [1, 0, 0x22, 1, 4, 12, 12])]
ITEMS = [  # type (1 heal, 2 raise, 14-17 equipment slot), price, bonus a, bonus b
    ('金疮药', [1, 20, 30, 10]),
    ('大力丸', [2, 60, 2, 1]),
    ('铁剑', [16, 80, 4, 0]),
    ('青锋剑', [16, 150, 8, 1]),
    ('布衣', [15, 40, 0, 3]),
    ('古玉佩', [0, 10, 0, 0])]
POTION, PILL, IRON_SWORD, GREEN_SWORD, ROBE, JADE = range(len(ITEMS))


def tone(title, notes, tempo=12):
    """A Nokia smart-messaging ringing tone (basic song, one pattern), as the hex string that
    ResourceMenu.playSound turns back into bytes. notes: (note 0 pause / 1 C .. 12 B, duration 0
    whole .. 5 1/32)."""
    bits = []

    def put(v, n):
        bits.extend((v >> (n - 1 - i)) & 1 for i in range(n))
    put(2, 8)                       # command length
    put(0x25, 7); put(0, 1)         # ringing tone programming
    put(0x1d, 7); put(0, 1)         # sound
    put(1, 3)                       # basic song
    put(len(title), 4)
    for c in title.encode('ascii'):
        put(c, 8)
    put(1, 8)                       # one pattern
    put(0, 3); put(0, 2); put(0, 4); put(len(notes) + 2, 8)
    put(4, 3); put(tempo, 5)        # tempo
    put(2, 3); put(1, 2)            # scale
    for note, duration in notes:
        put(1, 3); put(note, 4); put(duration, 3); put(0, 2)
    while len(bits) % 8:
        bits.append(0)
    put(0, 8)                       # command end
    data = bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))
    return data.hex().upper()


MUSIC = [tone('Title', [(1, 2), (5, 2), (8, 2), (5, 2), (6, 1), (0, 3)]),
         tone('Field', [(3, 3), (5, 3), (6, 3), (8, 3), (6, 2), (3, 2)], tempo=16)]


def tables():
    def strings(names):
        return b''.join(utf(n) for n in names)
    return table([
        b''.join(bytes(v) for _, v in SKILLS),
        strings(n for n, _ in SKILLS),
        b''.join(b''.join(u16(x) for x in v) for _, v in ITEMS),
        strings(n for n, _ in ITEMS),
        strings(MUSIC)])


# ---------------------------------------------------------------- maps
# A cell is (a, b); its screen point is ((b - a) * 12, (a + b) * 6) and the code stores it as
# (W * 24 + a, b), W being the map width in cells.

class Map:
    def __init__(self, w, h, bg, tiles=(0, 1)):
        self.w, self.h, self.bg, self.tiles = w, h, bg, tiles
        self.exits, self.objects, self.blocked, self.npcs, self.items = [], [], set(), [], []

    def x(self, a):
        return self.w * 24 + a

    def walk_index(self, a, b):
        """GameCanvas.canStandOn's index of cell (a, b)."""
        row = a + b + 1
        return row * self.w + (row >> 1) + b - (row >> 1)

    def inside(self, a, b):
        return 1 <= b - a <= 2 * self.w - 1 and 2 <= a + b <= 2 * self.h - 2

    def exit(self, a, b, to_map, arrival, facing):
        self.exits.append((a, b, to_map, arrival, facing))

    def scenery(self, a, b, image, dx, dy, transform=0, block=True):
        """One object of one part standing on cell (a, b); the cell is blocked."""
        self.objects.append((12 * (b - a), 6 * (a + b), 12, 12, [(dx, dy, transform, image)]))
        if block:
            self.blocked.add((a, b))

    def npc(self, kind, a, b, facing, sprite_id, data, a2=None, b2=None):
        self.npcs.append((kind, a, b, a if a2 is None else a2, b if b2 is None else b2, facing, sprite_id, data))

    def battler(self, a, b, monsters, a2=None, b2=None, facing=1):
        ids = bytes(list(monsters) + [255] * (3 - len(monsters)))
        self.npc(0, a, b, facing, DEMON, ids + u16(0) + u16(0), a2, b2)

    def talker(self, a, b, sprite_id, text, facing=1):
        self.npc(1, a, b, facing, sprite_id, utf(text))

    def shop(self, a, b, sprite_id, stock, facing=1):
        self.npc(2, a, b, facing, sprite_id, u8(len(stock)) + bytes(stock))

    def item(self, a, b, item_id):
        self.items.append((a, b, item_id))

    def encode(self):
        w, h = self.w, self.h
        out = u16(w) + u16(h) + u8(len(self.exits))
        for a, b, to_map, arrival, facing in self.exits:
            out += u16(self.x(a)) + u16(b) + u8(to_map) + u8(arrival) + u8(facing)
        out += u16(self.x(1 - w)) + u16(1) + u16(self.x(h - 1)) + u16(w + h - 1)    # view bounds
        out += struct.pack('<I', self.bg) + u8(self.tiles[0]) + u8(self.tiles[1])
        out += u8(len(self.objects))
        for px, py, ea, eb, parts in self.objects:
            out += u16(px) + u16(py) + u8(ea) + u8(eb) + u8(len(parts))
            for dx, dy, transform, image in parts:
                out += s8(dx) + s8(dy) + u8(transform) + u8(image)
        cells = h * (2 * w + 1) + w
        bits = bytearray((cells + 7) // 8)
        for a in range(-2 * w, 2 * h):
            for b in range(0, 2 * h + 2 * w):
                if self.inside(a, b) and (a, b) not in self.blocked:
                    i = self.walk_index(a, b)
                    bits[i >> 3] |= 1 << (i & 7)
        out += bytes(bits) + u8(len(self.npcs))
        for kind, a, b, a2, b2, facing, sprite_id, data in self.npcs:
            out += u8(kind) + u16(self.x(a)) + u16(b) + u16(self.x(a2)) + u16(b2) + u8(facing) + u8(sprite_id) + data
        out += u8(len(self.items))
        for a, b, item_id in self.items:
            out += u16(self.x(a)) + u16(b) + u8(item_id)
        return out


TREE, ROCK, WALL, LANTERN = range(4)

# Map 0: the village. The hero starts on (8, 14); the exit on (14, 26) leads to map 1.
village = Map(12, 24, 0x203020)
village.exit(14, 26, 1, 0, 3)
for a, b in [(8, 12), (9, 12), (10, 12), (6, 19), (7, 20)]:
    village.scenery(a, b, TREE, -12, -44)
village.scenery(11, 17, ROCK, -12, -10, 1)
village.scenery(4, 14, WALL, -24, -16, 4)
village.talker(6, 16, ELDER, '老人：天色已晚，村外的林子里常有妖怪出没。若要出门，先去商人那里买些伤药和兵器吧。')
village.shop(10, 19, MERCHANT, [POTION, IRON_SWORD, GREEN_SWORD, ROBE])
village.battler(13, 17, [GHOUL, BAT], 15, 20)          # patrols the rectangle (13,17)-(15,20)
village.battler(4, 22, [GHOUL, GHOUL, BAT])
village.item(7, 10, PILL)
village.item(5, 12, JADE)

# Map 1: the woods, back to the village through the exit on (4, 6).
woods = Map(10, 20, 0x102010)
woods.exit(4, 6, 0, 0, 0)
for a, b in [(6, 10), (7, 10), (3, 12), (9, 16)]:
    woods.scenery(a, b, TREE, -12, -44)
woods.scenery(5, 14, ROCK, -12, -10, 5)
woods.item(8, 12, POTION)

MAPS = [village, woods]

# Map 20, in resource pack 1: the temple, with the pack's scenery image 61; its gate stays shut.
temple = Map(10, 20, 0x301818)
temple.scenery(6, 10, 61, -12, -44)
PACK_MAPS = [temple]


# ---------------------------------------------------------------- scripts

def w(v):
    return u16(v)


def op(code, *fields):
    return u8(code) + b''.join(fields)


def end(): return op(20)
def jump_size(n): return op(1, w(n))
def load_map(m): return op(16, u8(m))
def trigger(slot, kind, script, map_id, a, b): return op(17, u8(slot), u8(kind), u8(script), u8(map_id), w(a), w(b))
def add_unit(group, sprite_id, x, b, facing, title, hidden=0): return op(18, u8(group), u8(sprite_id), w(x), w(b), u8(facing), utf(title), u8(hidden))
def set_attr(group, i, attr, value): return op(19, u8(group), u8(i), u8(attr), w(value))
def say(text, group=255, i=255): return op(21, u8(group), u8(i), utf(text))
def walk(group, i, x, b): return op(22, u8(group), u8(i), w(x), w(b))
def wait(): return op(23)
def animate(group, i, frame_set, loop): return op(24, u8(group), u8(i), u8(frame_set), u8(loop))
def camera(group, i): return op(25, u8(group), u8(i))
def battle(loss_ends_game, cam_x, cam_y): return op(26, u8(loss_ends_game), w(cam_x), w(cam_y))
def learn(group, i, skill): return op(27, u8(group), u8(i), u8(skill))
def give(item_id, n): return op(28, u8(item_id), u8(n))
def remove_unit(group, i): return op(29, u8(group), u8(i))
def take(item_id, n): return op(30, u8(item_id), u8(n))
def clear_group(group): return op(31, u8(group))
def add(counter, v): return op(32, u8(counter), w(v))
def sub(counter, v): return op(33, u8(counter), w(v))
def set_counter(counter, v): return op(36, u8(counter), w(v))
def effect(image, frames, x, b): return op(37, u8(image), u8(frames), w(x), w(b))
def put_sprite(x, y, image): return op(38, w(x), w(y), u8(image))
def drop_sprite(k): return op(39, u8(k))
def refresh(group, i): return op(40, u8(group), u8(i))
def fade_out(): return op(41)
def fade_in(colour): return op(42, u8(colour))
def place(group, i, x, b): return op(43, u8(group), u8(i), w(x), w(b))
def stop(group, i): return op(44, u8(group), u8(i))
def trigger_off(slot): return op(45, u8(slot))
def store(group, i, slot): return op(47, u8(group), u8(i), u8(slot))
def restore(group, i, slot): return op(48, u8(group), u8(i), u8(slot))
def gold(n): return op(49, w(n))
def close_exits(text): return op(50, utf(text))
def open_exits(): return op(51)
def move_sprite(k, x, y): return op(52, u8(k), w(x), w(y))
def music(track): return op(53, u8(track))
def music_off(): return op(54)
def ending(text): return op(55, utf(text))
def goto(script): return op(100, u8(script))
def call(script): return op(101, u8(script))
def switch_pack(version): return op(188, u8(version))


def if_above(counter, v, body):
    """Opcode 1 sets the jump; 34 skips the body unless the counter is above v."""
    return jump_size(len(body)) + op(34, u8(counter), w(v)) + body


def if_below(counter, v, body):
    return jump_size(len(body)) + op(35, u8(counter), w(v)) + body


def if_equal(counter, v, body):
    return jump_size(len(body)) + op(46, u8(counter), w(v)) + body


def member(i, stats):
    """attrs: 6 attack, 7 spirit, 8 constitution, 9 defence, 10 luck, 11 loot, 12 experience, 13 level."""
    return b''.join(set_attr(0, i, k, v) for k, v in stats) + refresh(0, i)


def monster(i, sprite_id, title, stats):
    return (add_unit(1, sprite_id, 0, 0, 3, title)
            + b''.join(set_attr(1, i, k, v) for k, v in stats) + refresh(1, i))


def point(a, b):
    """World pixel of cell (a, b), for loose sprites."""
    return 12 * (b - a), 6 * (a + b)


STORY = 0                       # counter 0: how far the story has got
WOODS_CELL, BESIDE_SPIRIT, TEMPLE_GATE, BESIDE_MONK = 0, 1, 2, 3      # trigger slots

SCRIPTS = {
    # New game: the party of two (the second walks hidden inside the first), stats, skills,
    # items and gold, the story's first trigger, the camera on the hero, then the player has control.
    0: (load_map(0)
        + add_unit(0, HERO, village.x(8), 14, 1, '书生')
        + add_unit(0, HEROINE, village.x(8), 14, 1, '侠女', 1)
        + member(0, [(6, 9), (7, 4), (8, 6), (9, 2), (10, 3), (12, 13), (13, 1)])
        + member(1, [(6, 6), (7, 8), (8, 5), (9, 2), (10, 5), (12, 0), (13, 1)])
        + learn(0, 1, 0) + learn(0, 1, 1)
        + give(POTION, 2) + give(IRON_SWORD, 1)
        + gold(100)
        + trigger(WOODS_CELL, 1, 1, 1, woods.x(5), 9)
        + camera(0, 0)
        + end()),
    # The woods, on cell (5, 9): a spirit comes out of the dark and the way back is closed.
    1: (trigger_off(WOODS_CELL)
        + music_off()
        + set_counter(STORY, 1)
        + fade_in(0)
        + add_unit(2, SPIRIT, woods.x(5), 13, 0, '女鬼')
        + fade_out()
        + say('林中忽然起了一阵阴风。')
        + camera(2, 0)
        + say('女鬼：公子留步……', 2, 0)
        + walk(2, 0, woods.x(5), 11) + wait()
        + animate(2, 0, 2, 0) + wait()
        + put_sprite(*point(6, 12), LANTERN)
        + move_sprite(0, *point(6, 11))
        + effect(0, 4, woods.x(5), 11)
        + animate(2, 0, 2, 1)
        + camera(0, 0)
        + close_exits('背后的路被阴风封住了，先和那女鬼说说话吧。')
        + trigger(BESIDE_SPIRIT, 2, 2, 1, 2, 0)
        + end()),
    # Beside the spirit: the tree demon's servants attack; after the fight she gives the jade.
    2: (trigger_off(BESIDE_SPIRIT)
        + stop(2, 0)
        + say('女鬼：树妖逼我害人，它的爪牙就在附近，求公子相救！', 2, 0)
        + add(STORY, 1)
        + store(0, 0, 0)
        + monster(0, GHOUL, '树妖爪牙', [(6, 8), (8, 5), (9, 2), (11, POTION)])
        + monster(1, BAT, '蝙蝠精', [(6, 6), (8, 4), (9, 1)])
        + battle(0, 0, 0)
        + restore(0, 0, 0)
        + if_equal(STORY, 2, say('女鬼：多谢公子！这块玉佩请收下。', 2, 0) + give(JADE, 1))
        + if_above(STORY, 5, say('（此句不会出现）'))
        + if_below(STORY, 3, gold(50) + learn(0, 0, 0))
        + drop_sprite(0)
        + remove_unit(2, 0)
        + sub(STORY, 1) + add(STORY, 2)
        + open_exits()
        + music(1)
        + call(3)
        + goto(4)),
    # Called by script 2: a line of thought, then back to the caller.
    3: (say('书生：她说山中古寺里还有更厉害的妖怪。', 0, 0) + end()),
    # Reached by a jump from script 2: the temple gate waits in the village.
    4: (trigger(TEMPLE_GATE, 1, 5, 0, village.x(12), 25)
        + say('回到村口，往西便是去古寺的路。')
        + end()),
    # The temple gate in the village: the temple is in resource pack 1.
    5: (trigger_off(TEMPLE_GATE)
        + if_equal(STORY, 3, say('书生：就是这里了。'))
        + take(JADE, 1)
        + switch_pack(1)
        + load_map(20)
        + place(0, 0, temple.x(4), 8)
        + camera(0, 0)
        + add_unit(2, 16, temple.x(5), 11, 1, '寺中老僧')
        + trigger(BESIDE_MONK, 2, 101, 20, 2, 0)
        + say('寺门在身后关上了。殿中坐着一位老僧。')
        + end()),
}


# ---------------------------------------------------------------- the resource pack

def lz(data):
    """The LZ records that ResourceMenu.decompressLz reads: bits least significant first, flag 0
    then an 8-bit literal, or flag 1 then a 4-bit length (+2) and a 12-bit offset (the absolute
    position while the output is at most 0xfff long, else relative to output - 0xfff). A copy
    never overlaps its own output, since the decoder copies with System.arraycopy."""
    assert len(data) < 0x10000
    bits = []

    def put(v, n):
        bits.extend((v >> i) & 1 for i in range(n))
    pos = 0
    while pos < len(data):
        best, best_src = 0, 0
        for src in range(max(0, pos - 0xfff), pos):
            n = 0
            while n < 17 and pos + n < len(data) and src + n < pos and data[src + n] == data[pos + n]:
                n += 1
            if n > best:
                best, best_src = n, src
        if best >= 2:
            put(1, 1); put(best - 2, 4)
            put(best_src if pos <= 0xfff else best_src - pos + 0xfff, 12)
            pos += best
        else:
            put(0, 1); put(data[pos], 8)
            pos += 1
    packed = bytes(sum(b << i for i, b in enumerate(bits[k:k + 8])) for k in range(0, len(bits), 8))
    return u16(len(packed)) + u16(len(data)) + packed


def pack_file(records):
    """[5 offsets:2] then 5 files [size:2][bytes], file i at 2(i+1) + offset_i."""
    head, body = b'', b''
    for i, r in enumerate(records):
        head += struct.pack('<H', 10 + len(body) - 2 * (i + 1))
        body += struct.pack('<H', len(r)) + r
    return head + body


# Pack 1: numbers past the jar's (unit images from 8, scenery from 61, sprites from 16, maps from
# 20, scripts from 101). Its images are stored PNGs (no compression).
PACK_UNIT_IMAGES = [png(SHEET_W, SHEET_H, (200, 200, 60), 0)]                 # unit image 8
PACK_SCENERY = [png(24, 48, (200, 80, 200), 0)]                              # scenery image 61
PACK_SPRITES = [sprite(8)]                                                   # sprite 16


PACK_SCRIPTS = {
    # The temple, from pack 1, beside the old monk: his blessing, and the end of the story.
    101: (trigger_off(BESIDE_MONK)
          + say('老僧：施主带来的玉佩，已将树妖镇住了。', 2, 0)
          + call(102)
          + clear_group(2)
          + ending('全剧终')),
    102: (say('老僧：阿弥陀佛，施主一路辛苦。') + end()),
}


def pack():
    return pack_file([table(PACK_UNIT_IMAGES), table(PACK_SCENERY), table(PACK_SPRITES),
                      lz(table([m.encode() for m in PACK_MAPS])), lz(script_table(PACK_SCRIPTS))])


def data_pak():
    return table([table(SPRITES), table([m.encode() for m in MAPS]), script_table(SCRIPTS), tables()])


def main(classes_dir, pack_dir):
    os.makedirs(classes_dir, exist_ok=True)
    os.makedirs(pack_dir, exist_ok=True)
    files = [(os.path.join(classes_dir, 'image.pak'), image_pak()),
             (os.path.join(classes_dir, 'data.pak'), data_pak()),
             (os.path.join(pack_dir, '1.src4'), pack())]
    for path, data in files:
        with open(path, 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
