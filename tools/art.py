#!/usr/bin/env python3
"""Makes the game's art, music and fixed tables in src/main/resources (Python 3 standard library).

    python3 tools/art.py            # rebuilds every file below from scratch, then checks them
    python3 tools/art.py --check    # only checks the files that are there

Files (layouts: the README's section "Art, music and fixed tables"):
    logo.png title.png command.png num_small.png num_level.png num_large.png Font.png
    cr.p p/pi.p p/si.p p/e1.p p/e2.p p/e3.p p/e5.p p/e8.p p/e10.p m/m0.p .. m/m3.p
    sd.hy fo.hy ed.hy g/<set>.hy + g/<set>.png for every graphic set in SETS

The art is placeholder: each image is drawn in one colour of its own on a transparent ground
(tilesets: one colour and a darker shade of it, since a map layer must be opaque), with holes and
outlines that tell cells, facings and blows apart. Only these files are written or removed: the
world's files (m/map*.hy, m/s*.hy, ai.hy, *.XSE) are left alone.
"""
import colorsys
import os
import re
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, 'gen'))

import images as im      # noqa: E402
import items             # noqa: E402
import labels            # noqa: E402
import midi              # noqa: E402
import sprites as sp     # noqa: E402

RES = os.path.join(HERE, '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------------------------------------
# Colours: every image gets its own.

_colour_names = []


def colour(name):
    """A colour of its own for each name (hues spread by the golden angle)."""
    if name not in _colour_names:
        _colour_names.append(name)
    i = _colour_names.index(name)
    h = (i * 0.61803398875) % 1.0
    s = 0.55 + 0.35 * ((i * 7) % 3) / 2
    v = 0.95 - 0.2 * ((i * 5) % 2)
    r, g, b = colorsys.hsv_to_rgb(h, s, v)
    return (int(r * 255), int(g * 255), int(b * 255))


def darker(c, f=0.45):
    return tuple(int(v * f) for v in c)


# ---------------------------------------------------------------------------------------------
# Small drawing helpers (index 1 = the image's colour, 0 = transparent).

DIGITS_3x5 = {
    '0': ['111', '101', '101', '101', '111'], '1': ['010', '110', '010', '010', '111'],
    '2': ['111', '001', '111', '100', '111'], '3': ['111', '001', '111', '001', '111'],
    '4': ['101', '101', '111', '001', '001'], '5': ['111', '100', '111', '001', '111'],
    '6': ['111', '100', '111', '101', '111'], '7': ['111', '001', '010', '010', '010'],
    '8': ['111', '101', '111', '101', '111'], '9': ['111', '101', '111', '001', '111'],
    '/': ['001', '001', '010', '100', '100'], '+': ['000', '010', '111', '010', '000'],
    '-': ['000', '000', '111', '000', '000'], '%': ['101', '001', '010', '100', '101'],
}
# Glyphs of the number strips: 0-9 digits, 10 separator, 11 sign, 12-13 symbols
# (GameMenu.drawNumber: types 2/3 put glyph 10 between two numbers, 4/5 glyph 11 by a number,
# type 6 draws one of 11-13 alone).
STRIP_GLYPHS = '0123456789/+-%'


def draw_glyph(c, ch, x, y, scale=1, index=1):
    for row, bits in enumerate(DIGITS_3x5[ch]):
        for col, b in enumerate(bits):
            if b == '1':
                c.fill(x + col * scale, y + row * scale, scale, scale, index)


def carve_bits(c, x, y, w, h, value, cols, rows, dot):
    """Cuts `value` in binary into a block as transparent dots (cell numbers you can read)."""
    gx = (w - cols * dot) // (cols + 1)
    gy = (h - rows * dot) // (rows + 1)
    for bit in range(cols * rows):
        if value >> bit & 1:
            cx = x + gx + (bit % cols) * (dot + gx)
            cy = y + gy + (bit // cols) * (dot + gy)
            c.fill(cx, cy, dot, dot, 0)


def cell_sheet(cols, rows, cw, ch, count, margin, bit_cols, bit_rows, dot):
    """A sheet of count cells (cw x ch, cols per row): each a block with its number cut in."""
    c = im.Canvas(cols * cw, rows * ch)
    for i in range(count):
        x, y = (i % cols) * cw, (i // cols) * ch
        c.fill(x + margin, y + margin, cw - 2 * margin, ch - 2 * margin, 1)
        carve_bits(c, x + margin, y + margin, cw - 2 * margin, ch - 2 * margin, i + 1,
                   bit_cols, bit_rows, dot)
    return c


# ---------------------------------------------------------------------------------------------
# Plain images

def make_logo():
    c = im.Canvas(96, 40)
    c.fill(0, 0, 96, 40, 1)
    c.fill(8, 8, 80, 24, 0)
    c.fill(12, 12, 72, 16, 1)
    return im.png(c, [colour('logo')])


TITLE_W = 56
TITLE_ENTRIES = 7
TITLE_ROW = 11


def make_title():
    # Drawn with its top centre at (64, 31); the menu rows are 11 px apart from y 31 and the
    # cursor (set 6 action 4) at x 94. Each entry is a bar with its number (1-7) cut in.
    c = im.Canvas(TITLE_W, TITLE_ENTRIES * TITLE_ROW)
    for k in range(TITLE_ENTRIES):
        y = k * TITLE_ROW + 1
        c.fill(0, y, TITLE_W, 9, 1)
        for n in range(k + 1):
            c.fill(4 + n * 5, y + 3, 3, 3, 0)
    return im.png(c, [colour('title')])


COMMAND_ICONS = 3   # GameCanvas.drawCommandIcon: 0 left (confirm), 1 right (back), 2 right


def make_command():
    c = cell_sheet(COMMAND_ICONS, 1, 15, 12, COMMAND_ICONS, 1, 2, 1, 3)
    return im.png(c, [colour('command')])


def number_strip(cw, ch, scale, ox, oy):
    c = im.Canvas(cw * len(STRIP_GLYPHS), ch)
    for i, g in enumerate(STRIP_GLYPHS):
        draw_glyph(c, g, i * cw + ox, oy, scale)
    return c


def make_num_small():       # numberImages[0]: glyphs 5 x 7 at a 5 px pitch
    return im.png(number_strip(5, 7, 1, 1, 1), [colour('num_small')])


def make_num_level():       # numberImages[4]: glyphs 12 x 15, drawn 10 px apart
    return im.png(number_strip(12, 15, 2, 2, 2), [colour('num_level')])


NUM_LARGE_FROM = [(0x47, 0x47, 0x47), (0xE5, 0xF4, 0xEF)]


def make_num_large():
    # GameMenu.loadPng recolours palette entries 0x474747 -> 0x242424 and 0xE5F4EF -> yellow
    # (numberImages[2]) or red ([3]) in place, so the palette must hold them and stay under 128
    # bytes. The glyphs are drawn in 0xE5F4EF (index 2); index 1 (0x474747) is their shadow.
    c = im.Canvas(6 * len(STRIP_GLYPHS), 8)
    for i, g in enumerate(STRIP_GLYPHS):
        draw_glyph(c, g, i * 6 + 2, 2, 1, 1)
    for i, g in enumerate(STRIP_GLYPHS):
        draw_glyph(c, g, i * 6 + 1, 1, 1, 2)
    return im.png(c, NUM_LARGE_FROM)


# Label texts by label id (GameMenu.drawSpriteText(g, id, ...) -> GameCanvas.getShortRow(id)).
# The ids are the ones the code draws; the texts are a best guess from where each is drawn
# (statName for the stat labels) and only decide the glyph cells, since Font.png is a
# placeholder. Ids the code never draws (18, 21, 23, 28) hold a short filler.
LABELS = [
    '宠物', '忠诚', '状态', '物品', '任务', '系统', '等级', '体力', '力量', '敏捷',       # 0-9
    '生命', '精力', '攻击', '防御', '暴击力', '暴击率', '剩余点数', '快捷', '空', '技能',  # 10-19
    '装备', '空', '使用', '空', '卸下', '查看', '丢弃', '出战', '空', '返回',             # 20-29
    '出售', '孵化', '放生', '阶段', '命中', '闪避', '经验', '金币', '幸运', '需要',       # 30-39
    '商店', '存档',                                                                      # 40-41
]
FONT_CELL = 11
FONT_COLS = 10


def make_labels():
    rows, chars = labels.glyph_lists(LABELS)
    nrows = (len(chars) + FONT_COLS - 1) // FONT_COLS
    c = cell_sheet(FONT_COLS, nrows, FONT_CELL, FONT_CELL, len(chars), 1, 3, 2, 1)
    return labels.encode(rows), im.png(c, [colour('font')]), chars


CR_W = 120
CR_H = 300   # the notice scrolls while its height is over 130 (limit = height - 130 = 170)


def make_notice():
    c = im.Canvas(CR_W, CR_H)
    for line in range(CR_H // 14):
        y = line * 14 + 3
        length = 40 + (line * 37) % 76
        c.fill(2, y, length, 8, 1)
    # the last line, so the end of the notice is plain to see
    c.fill(0, CR_H - 6, CR_W, 6, 1)
    return im.packed(c, [colour('notice')])


ICON_COUNT = 66          # /p/pi.p: 16 x 16 cells, 6 per row (the item table uses icons 0-63)
SMALL_ICON_COUNT = 10    # /p/si.p: 9 x 9 cells, 5 per row (GameData.drawTasks uses 0-3)
EMOTES = [1, 2, 3, 5, 8, 10]   # /p/e<i>.p: pet icons, drawn whole in a 16 x 16 slot


def make_icons():
    rows = (ICON_COUNT + 5) // 6
    c = cell_sheet(6, rows, 16, 16, ICON_COUNT, 1, 3, 3, 2)
    return im.packed(c, [colour('pi')])


def make_small_icons():
    c = cell_sheet(5, 2, 9, 9, SMALL_ICON_COUNT, 1, 2, 2, 1)
    return im.packed(c, [colour('si')])


def make_emote(i):
    c = cell_sheet(1, 1, 16, 16, 1, 1, 1, 1, 2)
    carve_bits(c, 1, 1, 14, 14, i, 2, 2, 3)
    return im.packed(c, [colour('e%d' % i)])


# Tilesets /m/m<id>.p: 128 x 128, 16 x 16 tiles, 8 per row, tiles 0-63 (a map cell's six tile
# bits). Tiles 0-31 are opaque (for layer A, the ground: it must cover the map buffer); tiles
# 32-63 have a transparent ground (for layer B, drawn over A). The pattern is tile % 8, and the
# tile's row (tile / 8 % 4) is marked by that many dots in its top-left corner:
TILE_PATTERNS = ['plain', 'speckled', 'solid dark', 'dark frame', 'horizontal stripes',
                 'vertical stripes', 'checker', 'diagonal']
TILESETS = {0: 'grass', 1: 'town', 2: 'cave', 3: 'shore'}


def draw_tile(c, x, y, tile):
    pattern = tile % 8
    ground = 1 if tile < 32 else 0
    c.fill(x, y, 16, 16, ground)
    fg = 2 if tile < 32 else 1
    if pattern == 1:
        for i in range(6):
            c.fill(x + (i * 5) % 14 + 1, y + (i * 7) % 14 + 1, 2, 2, fg)
    elif pattern == 2:
        c.fill(x, y, 16, 16, 2)
    elif pattern == 3:
        c.outline(x, y, 16, 16, 2, 2)
    elif pattern == 4:
        for yy in range(0, 16, 4):
            c.fill(x, y + yy, 16, 2, fg)
    elif pattern == 5:
        for xx in range(0, 16, 4):
            c.fill(x + xx, y, 2, 16, fg)
    elif pattern == 6:
        for yy in range(0, 16, 4):
            for xx in range(0, 16, 4):
                if (xx + yy) // 4 % 2 == 0:
                    c.fill(x + xx, y + yy, 4, 4, fg)
    elif pattern == 7:
        for i in range(16):
            c.fill(x + i, y + i, 2, 1, fg)
            c.fill(x + (i + 8) % 16, y + i, 2, 1, fg)
    if pattern == 0 and tile >= 32:
        c.outline(x + 2, y + 2, 12, 12, 1)
    mark = 1 if pattern == 2 else 2
    if ground == 0 and pattern != 2:
        mark = 1
    for d in range((tile // 8) % 4):
        c.fill(x + 1 + d * 3, y + 1, 2, 2, mark if pattern != 2 else 1)


def make_tileset(tid):
    c = im.Canvas(128, 128)
    for t in range(64):
        draw_tile(c, (t % 8) * 16, (t // 8) * 16, t)
    base = colour('tileset%d' % tid)
    return im.packed(c, [base, darker(base)])


# ---------------------------------------------------------------------------------------------
# Music (/sd.hy). The game plays track GameCanvas.currentTrack: 0 from the music question, the
# title and a new game; a map change plays the track its door or script names (changeMusic(track),
# -1 keeps the current one). Tracks: 0 title, 1 town, 2 field, 3 dungeon.

def _melody(keys, beat=0.5):
    return [(k, beat) if k else (None, beat) for k in keys]


def make_music():
    title = midi.smf(tempo_bpm=100, voices=[
        _melody([72, 76, 79, 76, 74, 77, 81, 77, 76, 79, 84, 79, 77, 74, 71, 74,
                 72, 76, 79, 84, 83, 79, 77, 74, 72, 0, 67, 0, 72, 0, 0, 0]),
        [(48, 2), (53, 2), (55, 2), (50, 2), (48, 2), (55, 2), (53, 1), (55, 1), (48, 2)],
    ], channel_programs=[0, 48])
    town = midi.smf(tempo_bpm=120, voices=[
        _melody([67, 69, 71, 72, 74, 72, 71, 69, 67, 71, 74, 79, 78, 74, 72, 71,
                 69, 71, 72, 74, 76, 74, 72, 71, 69, 66, 62, 66, 67, 0, 0, 0]),
        [(43, 2), (48, 2), (50, 2), (43, 2), (48, 2), (45, 2), (50, 2), (43, 2)],
    ], channel_programs=[73, 32])
    field = midi.smf(tempo_bpm=140, voices=[
        _melody([64, 0, 64, 67, 69, 67, 64, 62, 60, 0, 60, 62, 64, 62, 60, 57,
                 64, 0, 64, 67, 69, 72, 71, 69, 67, 64, 62, 64, 60, 0, 0, 0]),
        [(45, 1), (52, 1), (45, 1), (52, 1), (41, 1), (48, 1), (43, 1), (50, 1),
         (45, 1), (52, 1), (45, 1), (52, 1), (41, 1), (48, 1), (43, 1), (45, 1)],
    ], channel_programs=[80, 33])
    dungeon = midi.smf(tempo_bpm=90, voices=[
        _melody([57, 60, 64, 63, 62, 60, 59, 0, 57, 60, 65, 64, 63, 62, 56, 0,
                 57, 60, 64, 69, 68, 65, 64, 62, 60, 59, 56, 59, 57, 0, 0, 0], 0.5),
        [(33, 4), (29, 4), (33, 4), (28, 2), (33, 2)],
    ], channel_programs=[19, 43])
    return [title, town, field, dungeon]


MUSIC_TRACKS = ['title (also the new game)', 'town', 'field', 'dungeon']

# ---------------------------------------------------------------------------------------------
# Graphic sets

# The image pieces of a set are regions of its one image; a region is drawn by a painter:
#   ('body', d)   a block (w x h) with the facing d marked by holes: 0 up (a notch at the top),
#                 1 down (two eyes), 2 left / 3 right (one eye on that side)
#   ('hollow', d) the same block hollowed out (hurt)
#   ('block',)    a full block
#   ('frame', t)  a rectangle outline t px thick (attack reach, zones, interface pieces)
#   ('ring',)     a block with its middle cut out (effects)


def paint(c, x, y, w, h, kind):
    name = kind[0]
    if name in ('body', 'hollow'):
        d = kind[1]
        if name == 'body':
            c.fill(x, y, w, h, 1)
        else:
            c.outline(x, y, w, h, 1, 2)
        ey = y + max(2, h // 5)
        if d == 0:
            c.fill(x + w // 2 - 1, y, 2, 3, 0)
        elif d == 1:
            c.fill(x + w // 2 - 3, ey, 2, 2, 0)
            c.fill(x + w // 2 + 1, ey, 2, 2, 0)
        elif d == 2:
            c.fill(x + 2, ey, 2, 2, 0)
        elif d == 3:
            c.fill(x + w - 4, ey, 2, 2, 0)
    elif name == 'block':
        c.fill(x, y, w, h, 1)
    elif name == 'frame':
        c.outline(x, y, w, h, 1, kind[1])
    elif name == 'ring':
        c.fill(x, y, w, h, 1)
        if w > 6 and h > 6:
            c.fill(x + 3, y + 3, w - 6, h - 6, 0)
    else:
        raise ValueError(kind)


class SetMaker:
    """Collects a set's frames (pieces over named regions) and actions, then packs the regions
    into one image and encodes /g/<id>.hy and /g/<id>.png."""

    def __init__(self, name, hit_box=sp.NO_BOX):
        self.name = name
        self.hit_box = hit_box
        self.regions = {}      # (w, h, kind) -> (sx, sy) after pack
        self.frames = []       # (body, attack, [(region, dx, dy)])
        self.actions = []
        self.notes = {}        # action -> text, for the readme

    def frame(self, body=sp.NO_BOX, attack=sp.NO_BOX, pieces=()):
        for p in pieces:
            self.regions.setdefault(p[0], None)
        self.frames.append((tuple(body), tuple(attack), list(pieces)))
        return len(self.frames) - 1

    def action(self, steps, loop=True, note=None):
        self.actions.append(sp.action(steps, loop))
        if note:
            self.notes[len(self.actions) - 1] = note
        return len(self.actions) - 1

    def set_action(self, index, steps, loop=True, note=None):
        while len(self.actions) <= index:
            self.actions.append(None)
        self.actions[index] = sp.action(steps, loop)
        if note:
            self.notes[index] = note

    def build(self):
        keys = sorted(self.regions, key=lambda r: (-r[1], -r[0], repr(r[2])))
        width = max([128] + [k[0] for k in keys])
        x = y = shelf = 0
        for k in keys:
            w, h = k[0], k[1]
            if x + w > width:
                x, y, shelf = 0, y + shelf, 0
            self.regions[k] = (x, y)
            x += w
            shelf = max(shelf, h)
        height = max(1, y + shelf)
        canvas = im.Canvas(width, height)
        for k, (sx, sy) in self.regions.items():
            paint(canvas, sx, sy, k[0], k[1], k[2])
        frames = []
        for body, attack, pieces in self.frames:
            ps = []
            for region, dx, dy in pieces:
                sx, sy = self.regions[region]
                ps.append((sx, sy, region[0], region[1], dx, dy))
            frames.append(sp.frame(body, attack, ps))
        if any(a is None for a in self.actions):
            raise ValueError('%s: an action is missing' % self.name)
        has_image = bool(self.regions)
        data = sp.graphic_set(frames, self.actions, self.hit_box, image=has_image)
        image = im.png(canvas, [colour('set ' + self.name)]) if has_image else None
        return data, image


def box_piece(box, thick=1):
    """A piece outlining a box (x1, y1, x2, y2, inclusive edges)."""
    x1, y1, x2, y2 = box
    return ((x2 - x1 + 1, y2 - y1 + 1, ('frame', thick)), x1, y1)


DIRS = [(0, -1), (0, 1), (-1, 0), (1, 0)]   # facing d: 0 up, 1 down, 2 left, 3 right


def reach_boxes(body_w, along, across, up_from):
    """Attack boxes by facing: `along` px out from the feet in the facing's direction, `across`
    px to each side; up_from = how high the body reaches (negative)."""
    half = across
    return [
        (-half, -along - 8, half - 1, -6),              # up
        (-half, -4, half - 1, along),                   # down
        (-along - 4, up_from, -2, 4),                   # left
        (1, up_from, along + 3, 4),                     # right
    ]


class Figure:
    """Geometry of a character: body block w x h standing on its feet (the position)."""

    def __init__(self, w, h, body_box, blow_boxes, zone=None):
        self.w = w
        self.h = h
        self.body_box = body_box
        self.blow_boxes = blow_boxes
        self.zone = zone

    def body(self, d, dx=0, dy=0, kind='body', scale=1.0):
        w = max(4, int(self.w * scale))
        h = max(4, int(self.h * scale))
        return ((w, h, (kind, d)), -(w // 2) + dx, -h + dy)


def npc_set(name, fig, ranged_shot=True, hit_box=None):
    """NPC / monster / pet layout: frames in groups of four by facing d, so frame d
    is the standing frame facing d.

    frames  0-3  stand          (body box; a talk set's zone as attack box)
            4-7  walk           (body one pixel up; talk zone too)
            8-11 wind-up        (body one pixel back)
           12-15 blow           (attack box = the blow's reach, drawn as an outline)
           16-19 hurt           (hollow body)
           20-23 death: fallen  (a low block)
           24-27 death: fading  (an outline)
           28-31 appear: small
           32-35 appear: half
           36-39 shot           (6 x 6 projectile, attack box, no body box)
    actions 0-3 stand d (loop) · 4-7 walk d (loop) · 8-11 attack d · 12-15 hurt d (8 ticks of
    stun) · 16 death · 17 appear · 18-21 shot flying d (16 ticks = 64 px)."""
    s = SetMaker(name, hit_box if hit_box is not None else fig.body_box)
    zone = fig.zone if fig.zone else sp.NO_BOX
    for d in range(4):
        s.frame(fig.body_box, zone, [fig.body(d)])
    for d in range(4):
        s.frame(fig.body_box, zone, [fig.body(d, 0, -1)])
    for d in range(4):
        vx, vy = DIRS[d]
        s.frame(fig.body_box, sp.NO_BOX, [fig.body(d, -vx, -vy)])
    for d in range(4):
        vx, vy = DIRS[d]
        s.frame(fig.body_box, fig.blow_boxes[d],
                [fig.body(d, 2 * vx, 2 * vy), box_piece(fig.blow_boxes[d])])
    for d in range(4):
        s.frame(fig.body_box, sp.NO_BOX, [fig.body(d, kind='hollow')])
    low = (fig.w + 6, max(4, fig.h // 3))
    for d in range(4):
        s.frame(fig.body_box, sp.NO_BOX, [((low[0], low[1], ('block',)), -(low[0] // 2), -low[1])])
    for d in range(4):
        s.frame(fig.body_box, sp.NO_BOX, [((low[0], low[1], ('frame', 1)), -(low[0] // 2), -low[1])])
    for d in range(4):
        s.frame(fig.body_box, sp.NO_BOX, [fig.body(d, scale=0.35)])
    for d in range(4):
        s.frame(fig.body_box, sp.NO_BOX, [fig.body(d, scale=0.7)])
    shot_box = (-4, -12, 3, -1)
    for d in range(4):
        s.frame(sp.NO_BOX, shot_box, [((6, 6, ('block',)), -3, -10)])
    for d in range(4):
        s.action([(d, 10)], loop=True, note='stand facing %d' % d)
    for d in range(4):
        s.action([(4 + d, 4), (d, 4)], loop=True, note='walk facing %d' % d)
    for d in range(4):
        s.action([(8 + d, 4), (12 + d, 4), (8 + d, 2)], loop=False,
                 note='attack facing %d (blow on step 1)' % d)
    for d in range(4):
        s.action([(16 + d, 8)], loop=False, note='hurt facing %d' % d)
    s.action([(21, 8), (25, 8)], loop=False, note='death')
    s.action([(29, 4), (33, 4), (1, 4)], loop=False, note='appear')
    if ranged_shot:
        for d in range(4):
            s.action([(36 + d, 4)] * 4, loop=False, note='shot flying %d' % d)
    return s


HERO_BODY = (-6, -11, 5, 0)       # 12 x 12 at the feet
HERO_STRIKE = [(-8, -30, 7, -8), (-8, -4, 7, 18), (-24, -14, -2, 3), (1, -14, 23, 3)]
HERO_SKILL = [(-10, -38, 9, -6), (-10, -4, 9, 26), (-32, -16, -2, 4), (1, -16, 31, 4)]
HERO_DASH = (-8, -13, 7, 2)       # GameCanvas stretches it along the dash


def hero_set(name):
    """Hero body sets 27-36: actions 0-41 and 42 (the HUD head)."""
    fig = Figure(14, 22, HERO_BODY, HERO_STRIKE)
    s = SetMaker(name, HERO_BODY)
    stand = [s.frame(HERO_BODY, sp.NO_BOX, [fig.body(d)]) for d in range(4)]
    walk = [s.frame(HERO_BODY, sp.NO_BOX, [fig.body(d, 0, -1)]) for d in range(4)]
    windup = [s.frame(HERO_BODY, sp.NO_BOX, [fig.body(d, -DIRS[d][0], -DIRS[d][1])])
              for d in range(4)]
    blow = [s.frame(HERO_BODY, HERO_STRIKE[d],
                    [fig.body(d, 2 * DIRS[d][0], 2 * DIRS[d][1]), box_piece(HERO_STRIKE[d])])
            for d in range(4)]
    blow2 = [s.frame(HERO_BODY, HERO_STRIKE[d],
                     [fig.body(d, 3 * DIRS[d][0], 3 * DIRS[d][1]), box_piece(HERO_STRIKE[d], 2)])
             for d in range(4)]
    hurt = [s.frame(HERO_BODY, sp.NO_BOX, [fig.body(d, kind='hollow')]) for d in range(4)]
    skill = [s.frame(HERO_BODY, HERO_SKILL[d],
                     [fig.body(d, 3 * DIRS[d][0], 3 * DIRS[d][1]), box_piece(HERO_SKILL[d], 2)])
             for d in range(4)]
    dash = [s.frame(HERO_BODY, HERO_DASH, [fig.body(d), box_piece(HERO_DASH)]) for d in range(4)]
    jump = [s.frame(HERO_BODY, sp.NO_BOX, [fig.body(d, 0, -6)]) for d in range(4)]
    cast = s.frame(HERO_BODY, sp.NO_BOX, [fig.body(1), ((20, 6, ('frame', 1)), -10, -30)])
    head = s.frame(HERO_BODY, sp.NO_BOX, [((14, 14, ('body', 1)), 1, 1)])
    acts = {}
    for d in range(4):
        acts[2 * d] = ([(stand[d], 10)], True, 'stand facing %d' % d)
        acts[2 * d + 1] = ([(walk[d], 3), (stand[d], 3)], True, 'walk facing %d' % d)
        b = 8 + 6 * d
        acts[b] = ([(windup[d], 2), (blow[d], 3), (stand[d], 2)], False, 'strike 1 facing %d' % d)
        acts[b + 1] = ([(windup[d], 2), (blow2[d], 3), (stand[d], 2)], False, 'strike 2 facing %d' % d)
        acts[b + 2] = ([(windup[d], 2), (jump[d], 2), (blow[d], 3), (stand[d], 2)], False,
                       'strike 3 / jump slash facing %d' % d)
        acts[b + 3] = ([(windup[d], 3), (skill[d], 4), (stand[d], 3)], False, 'raid (skill 4) facing %d' % d)
        acts[b + 4] = ([(hurt[d], 8)], False, 'hurt facing %d' % d)
        acts[b + 5] = ([(windup[d], 3), (skill[d], 4), (stand[d], 3)], False, 'sonic thrust (skill 1) facing %d' % d)
        acts[32 + d] = ([(windup[d], 3), (dash[d], 2), (dash[d], 2), (dash[d], 2), (dash[d], 1)],
                        False, 'dash facing %d (moves on steps 1-4)' % d)
        acts[36 + d] = ([(windup[d], 2), (blow[d], 3), (stand[d], 2)], False, 'item strike facing %d' % d)
    acts[40] = ([(stand[1], 10)], True, 'idle')
    acts[41] = ([(cast, 12)], False, 'cast')
    acts[42] = ([(head, 10)], True, 'head on the HUD (drawn at (2, 138))')
    for a in range(43):
        steps, loop, note = acts[a]
        s.set_action(a, steps, loop, note)
    return s


def effect_set():
    """Set 7, the hero's skill effects. Drawn at the hero's feet (the owner sprite and
    the pool) or over an NPC (Npc.playEffect)."""
    s = SetMaker('7 effects', (-6, -11, 5, 0))
    def ring(w, h, dy=0):
        return ((w, h, ('ring',)), -(w // 2), -h + dy)
    def frame_piece(w, h, t=1, dy=0):
        return ((w, h, ('frame', t)), -(w // 2), -h + dy)
    sword = [s.frame(pieces=[((4, 16, ('block',)), -2, -20 - 2 * i)]) for i in range(3)]
    sword_hit = (-12, -24, 11, 4)
    swing = [s.frame(attack=sword_hit, pieces=[((16, 4, ('block',)), -8, -14 + 4 * i),
                                               box_piece(sword_hit)]) for i in range(3)]
    wide = [s.frame(pieces=[frame_piece(10 + 12 * i, 8 + 8 * i, 1, 4 + 2 * i)]) for i in range(4)]
    aura = [s.frame(pieces=[ring(20 + 2 * i, 28 + 2 * i, 2)]) for i in range(2)]
    shock = (-28, -28, 27, 12)
    waves = [s.frame(attack=shock if i in (1, 2) else sp.NO_BOX,
                     pieces=[frame_piece(16 + 14 * i, 12 + 10 * i, 2, 6 + 2 * i)]) for i in range(4)]
    flash = [s.frame(pieces=[ring(8 + 6 * i, 8 + 6 * i, -8 + 3 * i)]) for i in range(2)]
    rise = [s.frame(pieces=[((18, 4, ('block',)), -9, -8 - 8 * i)]) for i in range(4)]
    s.action([(sword[0], 4), (sword[1], 4), (sword[2], 4)], False, '0 summoned sword appears')
    s.action([(sword[2], 4), (sword[1], 4)], True, '1 sword attacking')
    s.action([(wide[0], 4), (wide[1], 4), (wide[2], 4), (wide[3], 4)], False, '2 time stop')
    s.action([(aura[0], 4), (aura[1], 4)], True, '3 sword soul aura')
    s.action([(wide[0], 3), (wide[1], 3), (aura[1], 6)], False, '4 shield cast')
    s.action([(aura[1], 4), (aura[0], 4)], True, '5 shield aura')
    s.action([(flash[0], 3), (flash[1], 3)], False, '6 first-attack flash')
    s.action([(waves[0], 2), (waves[1], 3), (waves[2], 3), (waves[3], 2)], False,
             '7 jump-slash shock wave (hits on steps 1-2)')
    s.action([(flash[0], 3), (wide[1], 3), (wide[2], 3), (aura[0], 3)], False, '8 berserk cast')
    s.action([(aura[0], 3), (flash[1], 3)], True, '9 berserk aura')
    s.action([(swing[0], 2), (swing[1], 3), (swing[2], 3)], False, '10 sword blow (hits)')
    s.action([(rise[0], 4), (rise[1], 4), (rise[2], 4), (rise[3], 4)], False, '11 level-up')
    s.action([(flash[0], 3), (flash[1], 3), (flash[0], 4)], False, '12 item used')
    return s


def hero_effect_set():
    """Set 19: action 1 is the spark when the hero (or an NPC, Npc.playEffect slot 1) is hit."""
    s = SetMaker('19 spark', (-6, -11, 5, 0))
    small = s.frame(pieces=[((6, 6, ('block',)), -3, -3)])
    big = s.frame(pieces=[((12, 12, ('ring',)), -6, -6)])
    s.action([(small, 4)], False, '0 small spark')
    s.action([(small, 2), (big, 2), (small, 2)], False, '1 hit spark')
    return s


def door_set(name, closed_actions, open_actions, w=16, h=24):
    """A door: its zone (attack box) is on every frame, since GameCanvas tests the frame of the
    action it has just started. body box: a strip at the bottom."""
    body = (-(w // 2), -4, w // 2 - 1, 0)
    zone = (-(w // 2) - 2, -14, w // 2 + 1, 6)
    s = SetMaker(name, body)
    closed = s.frame(body, zone, [((w, h, ('block',)), -(w // 2), -h)])
    half = s.frame(body, zone, [((w, h, ('frame', 3)), -(w // 2), -h)])
    opened = s.frame(body, zone, [((w, h, ('frame', 1)), -(w // 2), -h)])
    n = max(closed_actions + open_actions) + 1
    for a in range(n):
        if a in open_actions:
            s.set_action(a, [(half, 3), (opened, 3)], False, 'open')
        else:
            s.set_action(a, [(closed, 10)], True, 'closed' if a in closed_actions else 'closed (spare)')
    return s


def stone_set():
    """Set 18, the teleport stone: action 1 at rest (default), 2 while touched; neither loops.
    The zone (attack box) is on every frame."""
    body = (-8, -8, 7, 0)
    zone = (-14, -16, 13, 8)
    s = SetMaker('18 stone', body)
    rest = s.frame(body, zone, [((16, 28, ('block',)), -8, -28)])
    lit = [s.frame(body, zone, [((16, 28, ('block',)), -8, -28),
                                ((24, 10 + 4 * i, ('frame', 1)), -12, -36 - 4 * i)]) for i in range(3)]
    s.action([(rest, 10)], False, '0 rest (spare)')
    s.action([(rest, 10)], False, '1 at rest')
    s.action([(lit[0], 3), (lit[1], 3), (lit[2], 3)], False, '2 touched')
    return s


def object_set():
    """Set 51, a plain object (chest, sign, switch): action 0 idle, 1 used (GameCanvas plays it
    when a type 4/40 object is used), 2 shut again. Body box 14 x 11 at the feet; its frames carry
    a zone (attack box) so a sign can be a talk sprite (type 1)."""
    body = (-7, -10, 6, 0)
    zone = (-11, -14, 10, 5)
    s = SetMaker('51 object', body)
    idle = s.frame(body, zone, [((14, 14, ('block',)), -7, -14)])
    opening = s.frame(body, zone, [((14, 14, ('frame', 3)), -7, -14)])
    used = s.frame(body, zone, [((14, 14, ('frame', 1)), -7, -14)])
    s.action([(idle, 10)], True, '0 idle')
    s.action([(opening, 3), (used, 3)], False, '1 used')
    s.action([(idle, 10)], True, '2 idle again')
    return s


def marker_set():
    """Set 52, story gate / map-change marker: action 0 shows a 16 x 16 outline, action 1 draws
    nothing. No body box (it never blocks); its zone (attack box) is the 16 x 16 square over the
    feet, for a type 3 exit; type 6 uses the sprite set's fixed box."""
    zone = (-8, -15, 7, 0)
    s = SetMaker('52 marker', zone)
    shown = s.frame(sp.NO_BOX, zone, [box_piece(zone)])
    hidden = s.frame(sp.NO_BOX, zone, [])
    s.action([(shown, 10)], True, '0 shown')
    s.action([(hidden, 10)], True, '1 invisible')
    return s


def interface_set():
    """Set 6, the interface. Every action 0-13 has six steps (the callers pick steps by number).
    Pieces are outlines and small blocks placed for the call sites."""
    s = SetMaker('6 interface', sp.NO_BOX)
    def f(w, h, dx, dy, kind=('frame', 1)):
        return s.frame(pieces=[((w, h, kind), dx, dy)])
    blk = ('block',)
    table = {
        # action: [(w, h, dx, dy, kind) per step], loop, ticks, note
        0: ([(24, 3, -12, 0, blk), (20, 20, 0, 0, None), (16, 16, 0, 0, None), (86, 20, 0, -20, None),
             (3, 3, 0, -3, blk), (3, 3, -3, 0, blk)], True, 1,
            'step 0 loader top edge (at (64, 2)); 1 HUD panel / slot frame; 3 shortcut bar '
            '(at (x, 158)); 4, 5 button corners'),
        1: ([(24, 3, -12, -3, blk)] + [(4 + 2 * i, 3, 80, -18, blk) for i in range(1, 6)], True, 1,
            'step 0 loader bottom edge (at (64, 160)); step p: shortcut page p'),
        2: ([(3 + 2 * i, 9, -(3 + 2 * i) // 2, -11, blk) for i in range(6)], False, 4,
            'loader animation (plays once, 24 ticks); step 1 quest mark "1"'),
        3: ([(7, 9, -3, -11, None)] + [(7, 9, -3, -11, blk)] * 5, True, 4, 'step 0 quest mark "2"'),
        4: ([(5 + i % 2, 9, 0, 0, blk) for i in range(6)], True, 3,
            'title cursor (animated, at (94, 31 + 11 k)); steps 0-5 list icons'),
        5: ([(11, 11, 1, 1, None)] * 4 + [(11, 11, 1, 1, blk)] * 2, True, 1, 'tabs, steps 0-3'),
        6: ([(6, 6, 0, 0, blk)] * 6, True, 1, 'unit icons / button labels'),
        7: ([(8, 8, 0, 0, None)] * 6, True, 1, 'row icon'),
        8: ([(5, 5, 0, 0, blk)] * 6, True, 1, 'markers, steps 0-2'),
        9: ([(5, 7, -6 - i % 2, -3, blk) for i in range(6)], True, 3, 'menu pointer (animated)'),
        10: ([(18, 18, 0, 0, None) if i % 2 == 0 else (16, 16, 1, 1, None) for i in range(6)], True, 3,
             'animated cursor'),
        11: ([(18, 18, 0, 0, None)] * 6, True, 1, 'static cursor / tick'),
        12: ([(7, 4, -3, i % 2, blk) for i in range(6)], True, 3, 'arrow'),
        13: ([(7, 7, 0, 0, blk)] * 6, True, 1, 'coin icon'),
    }
    for a in range(14):
        steps, loop, ticks, note = table[a]
        frames = [f(w, h, dx, dy, kind or ('frame', 1)) for (w, h, dx, dy, kind) in steps]
        s.set_action(a, [(fr, ticks) for fr in frames], loop, note)
    return s


def monster_figure(w, h):
    body = (-6, -11, 5, 0)
    return Figure(w, h, body, [(-10, -32, 9, -6), (-10, -4, 9, 24), (-28, -14, -2, 4), (1, -14, 27, 4)])


TALK_ZONE = (-12, -17, 11, 6)

# The set numbers (art.py and world.py use only these).
PET_KINDS = ['食人花', '寄居蟹', '黄蜂', '吸血蜂', '石魔', '冰魔', '火魔', '邪蜘蛛', '封印蜘蛛',
             '蘑古力', '黑蘑古力']


def all_sets():
    sets = {}
    sets[6] = interface_set()
    sets[7] = effect_set()
    sets[19] = hero_effect_set()
    sets[15] = npc_set('15 partner', monster_figure(12, 18))
    for n in range(27, 37):
        sets[n] = hero_set('%d hero' % n)
    for k in range(11):
        w, h = [(14, 14), (16, 12), (12, 14), (12, 14), (18, 20), (16, 18), (16, 18), (18, 12),
                (18, 12), (14, 16), (14, 16)][k]
        sets[37 + k] = npc_set('%d kind %d' % (37 + k, k), monster_figure(w, h))
    sets[8] = door_set('8 door', [8] + list(range(0, 2)) + list(range(3, 8)), [2])
    sets[17] = door_set('17 door', [0, 1, 2], [3], 24, 24)
    sets[18] = stone_set()
    talk = Figure(14, 22, HERO_BODY, HERO_STRIKE, TALK_ZONE)
    sets[48] = npc_set('48 townsperson', talk)
    sets[49] = npc_set('49 shopkeeper', Figure(16, 24, HERO_BODY, HERO_STRIKE, TALK_ZONE))
    elite_body = (-8, -13, 7, 0)
    sets[50] = npc_set('50 elite', Figure(22, 30, elite_body,
                                          [(-14, -40, 13, -8), (-14, -4, 13, 30),
                                           (-34, -20, -2, 6), (1, -20, 33, 6)]))
    sets[51] = object_set()
    sets[52] = marker_set()
    return sets


# ---------------------------------------------------------------------------------------------
# Writing and checking

FIXED = ['logo.png', 'title.png', 'command.png', 'num_small.png', 'num_level.png',
         'num_large.png', 'Font.png', 'cr.p', 'sd.hy', 'fo.hy', 'ed.hy']


def clean():
    for name in FIXED:
        p = os.path.join(RES, name)
        if os.path.exists(p):
            os.remove(p)
    for sub in ('p', 'g'):
        d = os.path.join(RES, sub)
        if os.path.isdir(d):
            for name in os.listdir(d):
                os.remove(os.path.join(d, name))
    d = os.path.join(RES, 'm')
    if os.path.isdir(d):
        for name in os.listdir(d):
            if re.fullmatch(r'm\d+\.p', name):
                os.remove(os.path.join(d, name))


def write(name, data):
    path = os.path.join(RES, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def build():
    clean()
    write('logo.png', make_logo())
    write('title.png', make_title())
    write('command.png', make_command())
    write('num_small.png', make_num_small())
    write('num_level.png', make_num_level())
    write('num_large.png', make_num_large())
    fo, font, _ = make_labels()
    write('fo.hy', fo)
    write('Font.png', font)
    write('cr.p', make_notice())
    write('p/pi.p', make_icons())
    write('p/si.p', make_small_icons())
    for i in EMOTES:
        write('p/e%d.p' % i, make_emote(i))
    for t in TILESETS:
        write('m/m%d.p' % t, make_tileset(t))
    write('sd.hy', midi.encode_bundle(make_music()))
    items.check(items.ITEMS)
    write('ed.hy', items.encode_table(items.ITEMS))
    for n, s in sorted(all_sets().items()):
        data, image = s.build()
        write('g/%d.hy' % n, data)
        if image:
            write('g/%d.png' % n, image)


def read(name):
    with open(os.path.join(RES, name), 'rb') as f:
        return f.read()


def png_size(name, packed=False):
    data = read(name)
    if packed:
        data = im.read_packed(data)
    w, h, t, pal, rows = im.read_png(data)
    return w, h, t, pal


def check():
    """Reads every file back and checks it against what the code cuts from it."""
    problems = []

    def need(cond, msg):
        if not cond:
            problems.append(msg)

    w, h, t, _ = png_size('command.png')
    need(w >= 15 * COMMAND_ICONS and h >= 12, 'command.png: 15x12 icons 0-2')
    w, h, _, _ = png_size('num_small.png')
    need(w >= 5 * 14 and h >= 7, 'num_small.png: 14 glyphs 5x7')
    w, h, _, _ = png_size('num_level.png')
    need(w >= 12 * 14 and h >= 15, 'num_level.png: 14 glyphs 12x15')
    data = read('num_large.png')
    w, h, t, pal = png_size('num_large.png')
    need(t == 3 and data[25] == 3, 'num_large.png must be indexed (byte 25 = 3)')
    need(len(pal) * 3 < 128, 'num_large.png palette under 128 bytes')
    need(all(c in pal for c in NUM_LARGE_FROM), 'num_large.png palette holds 0x474747, 0xE5F4EF')
    need(w >= 6 * 14 and h >= 8, 'num_large.png: 14 glyphs 6x8')
    w, h, _, _ = png_size('title.png')
    need(h >= 7 * 11, 'title.png shows seven entries')
    png_size('logo.png')
    w, h, _, _ = png_size('cr.p', True)
    need(h > 130 and w <= 128, 'cr.p taller than 130 (it scrolls) and at most 128 wide')
    rows = labels.decode(read('fo.hy'))
    fw, fh, _, _ = png_size('Font.png')
    cells = (fw // FONT_CELL) * (fh // FONT_CELL)
    need(fw == FONT_CELL * FONT_COLS, 'Font.png is 10 cells wide')
    need(len(rows) >= 42, 'fo.hy: labels 0-41')
    need(all(g < cells for r in rows for g in r), 'fo.hy glyphs inside Font.png')
    need(all(len(r) > 0 for r in rows), 'every label has glyphs')
    w, h, _, _ = png_size('p/pi.p', True)
    icons = (w // 16) * (h // 16)
    need(w == 96, 'pi.p 6 icons per row')
    need(max(it['icon'] for it in items.ITEMS) < icons, 'pi.p holds every item icon')
    need(icons > 32, 'pi.p holds the skill icons 24-32')
    w, h, _, _ = png_size('p/si.p', True)
    need(w == 45 and (w // 9) * (h // 9) >= 4, 'si.p 9x9, 5 per row, icons 0-3')
    for i in EMOTES:
        w, h, _, _ = png_size('p/e%d.p' % i, True)
        need((w, h) == (16, 16), 'e%d.p 16x16' % i)
    for tid in TILESETS:
        w, h, _, _ = png_size('m/m%d.p' % tid, True)
        need(w % 16 == 0 and h % 16 == 0 and (w >> 4) * (h >> 4) <= 64 and w >= 16,
             'm%d.p: 16x16 tiles, at most 64' % tid)
    tracks = midi.decode_bundle(read('sd.hy'))
    need(len(tracks) >= 2, 'sd.hy: at least two tracks')
    for i, t in enumerate(tracks):
        try:
            need(midi.check_smf(t) > 0, 'sd.hy track %d has notes' % i)
        except ValueError as e:
            problems.append('sd.hy track %d: %s' % (i, e))
    data = read('ed.hy')
    need(data == items.encode_table(items.ITEMS), 'ed.hy is the items.py table')
    for n in expected_sets():
        try:
            frames, acts, hit, has_image = sp.read_graphic_set(read('g/%d.hy' % n))
        except (OSError, ValueError) as e:
            problems.append('g/%d.hy: %s' % (n, e))
            continue
        if has_image:
            iw, ih, _, _ = png_size('g/%d.png' % n)
            for f in frames:
                for p in f['pieces']:
                    need(p[0] + p[2] <= iw and p[1] + p[3] <= ih, 'g/%d: piece outside image' % n)
        need(all(sum(t for _, t in a['steps']) > 0 for a in acts), 'g/%d: every action lasts' % n)
        need(len(acts) >= SET_ACTIONS.get(n, 1), 'g/%d: %d actions, needs %d' % (n, len(acts), SET_ACTIONS.get(n, 1)))
        for a in BLOW_ACTIONS.get(n, []) + HELD_ACTIONS.get(n, []):
            need(not acts[a]['loop'], 'g/%d: action %d must not loop (it must end)' % (n, a))
        for a in BLOW_ACTIONS.get(n, []):
            need(any(frames[fr]['attack'][:2] != frames[fr]['attack'][2:] for fr, _ in acts[a]['steps']),
                 'g/%d: action %d has no blow frame' % (n, a))
    return problems


NPC_SETS = [15] + list(range(37, 48)) + [48, 49, 50]


def expected_sets():
    return [6, 7, 8, 15, 17, 18, 19] + list(range(27, 48)) + [48, 49, 50, 51, 52]


SET_ACTIONS = {6: 14, 7: 13, 19: 2, 8: 9, 17: 4, 18: 3, 51: 2, 52: 1}
SET_ACTIONS.update({n: 43 for n in range(27, 37)})
SET_ACTIONS.update({n: 22 for n in NPC_SETS})
# Actions that must end (the action lock, Npc attack ticks, stun, death) and those of them that
# must carry a blow (an attack box on some step).
BLOW_ACTIONS = {n: [8 + 6 * d + i for d in range(4) for i in (0, 1, 2, 3, 5)] + list(range(32, 40))
                for n in range(27, 37)}
HELD_ACTIONS = {n: [12, 18, 24, 30, 41] for n in range(27, 37)}
BLOW_ACTIONS.update({n: [8, 9, 10, 11] for n in NPC_SETS})
HELD_ACTIONS.update({n: list(range(12, 22)) for n in NPC_SETS})
BLOW_ACTIONS[7] = [7, 10]


def main():
    if '--check' not in sys.argv:
        build()
    problems = check()
    for p in problems:
        print('PROBLEM:', p)
    if problems:
        sys.exit(1)
    print('art: %d graphic sets, all files check out' % len(expected_sets()))


if __name__ == '__main__':
    main()
