#!/usr/bin/env python3
"""Builds the game's world into src/main/resources: the maps (/m/map<N>.hy), their sprite sets
(/m/s<N>.hy), the NPC paths (/ai.hy) and the scripts (/COMMON.XSE, /SCRIPT_0.XSE). Python 3
standard library only; the encoders are in tools/gen (maps.py, paths.py, sprites.py).

    python3 tools/world.py            # checks the world, deletes the old files, writes them again
    python3 tools/world.py --check    # checks only

The layout of every file and how to grow the world: the README's section "The world". The
tilesets (/m/m<id>.p) and the graphic sets (/g/<id>.hy) are made by tools/art.py; when they are
present the check also tests the door and talk zones against them.

The world (see the readme for the walk-through):
    map 39  蘑菇林北区  the new game starts here at (134, 250); opening event 35; a chest; north
                        door to the town
    map 0   克鲁克镇    the town: 海德 (quests, task list, scripted trip to the field), 商人 (shop),
                        普拉特 (last quest, ending), 爱德华 (walks a path), teleport stone; west door
                        to map 39, east door to map 29
    map 29  破碎骨塔    the field: monsters on paths (some chase), the elite 石魔, a teleport
                        stone, a story gate to map 39; west door to the town
"""
import os
import re
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, 'gen'))

import maps  # noqa: E402
import paths  # noqa: E402
import sprites as sp  # noqa: E402

ROOT = os.path.normpath(os.path.join(HERE, '..'))
RES = os.path.join(ROOT, 'src', 'main', 'resources')
GAMEDATA = os.path.join(ROOT, 'src', 'main', 'java', 'GameData.java')

# Graphic set numbers (tools/art.py draws them).
SET_DOOR_A = 8          # door: action 8 closed, 2 open
SET_DOOR_B = 17         # door: action 2 closed, 3 open
SET_STONE = 18          # teleport stone: action 1 at rest, 2 touched
SET_TOWNSPERSON = 48    # talking NPC
SET_SHOPKEEPER = 49
SET_ELITE = 50          # elite monster body
SET_OBJECT = 51         # chests, signs
SET_GATE = 52           # story gate / map-change marker
SET_MONSTER = 37        # + monster kind (0-10)

# Speaker rows of GameData.eventTable (the NPC id of a talk sprite, data[1]).
FANKE, HAIDE, PULATE, SHOPKEEPER, PET_KEEPER, AIDEHUA = 0, 3, 4, 10, 11, 14

# Monster kinds (EntityManager: 2 黄蜂, 4 石魔, 9 蘑古力) and quest target ids (GameData.questTargetNames:
# 5 蜂针, 24 石魔, 25 蘑古力).
WASP, GOLEM, MUSHROOM = 2, 4, 9
T_STING, T_GOLEM, T_MUSHROOM = 5, 24, 25

DOWN, UP, LEFT, RIGHT = 1, 0, 2, 3      # facings (and stand actions 0-3 of NPC sets)
MONSTER = 9                             # data[0] of a plain monster (no trigger meaning)
ELITE = 18                              # data[0] of an elite (17-19; 17 runs an event on death)

# Nominal boxes, for the checks when tools/art.py's sets are not there yet.
HERO_BODY = (-6, -8, 6, 0)


# --------------------------------------------------------------------------------------------
# Maps: '#' wall, '.' floor (tools/gen/maps.py). 16-pixel tiles; x = column * 16.

MAP39 = [  # 蘑菇林北区 20 x 24: the start clearing; the road to town leaves north (columns 9-10)
    '####################',
    '#########..#########',
    '#########..#########',
    '###..............###',
    '##................##',
    '##................##',
    '##....##....##....##',
    '##....##....##....##',
    '##................##',
    '##................##',
    '##................##',
    '##.....#....#.....##',
    '##................##',
    '##................##',
    '##................##',
    '##................##',
    '##................##',
    '##................##',
    '##....######......##',
    '##................##',
    '##................##',
    '###..............###',
    '####################',
    '####################',
]

MAP0 = [  # 克鲁克镇 24 x 20: the town; gates west (to 39) and east (to 29) in rows 9-10
    '########################',
    '########################',
    '##....................##',
    '##.####........####...##',
    '##.####........####...##',
    '##....................##',
    '##....................##',
    '##....................##',
    '##....................##',
    '........................',
    '........................',
    '##....................##',
    '##....................##',
    '##..####.......####...##',
    '##..####.......####...##',
    '##....................##',
    '##....................##',
    '##....................##',
    '########################',
    '########################',
]

MAP29 = [  # 破碎骨塔 30 x 24: the field; gate west (to town) in rows 9-10, story gate north
    '##############...#############',
    '##..........................##',
    '##..........................##',
    '##....####..........####....##',
    '##....####..........####....##',
    '##..........................##',
    '##..........................##',
    '##..........##..............##',
    '##..........##..............##',
    '............##..............##',
    '............##..............##',
    '##..........##..............##',
    '##..........................##',
    '##..........................##',
    '##....####.........######...##',
    '##....####.........######...##',
    '##..........................##',
    '##..........................##',
    '##..........................##',
    '##..........................##',
    '##..........................##',
    '##..........................##',
    '##############################',
    '##############################',
]

MAPS = {
    39: maps.from_ascii(MAP39, tilesets=(2, 1)),
    0: maps.from_ascii(MAP0, tilesets=(0, 1)),
    29: maps.from_ascii(MAP29, tilesets=(2, 3)),
}

# --------------------------------------------------------------------------------------------
# NPC paths (/ai.hy): waypoints (x, y) or (x, y, pause frames); a sprite's data[4] is the index.

PATHS = [
    [(120, 264, 50), (264, 264, 50)],                               # 0 town: 爱德华
    [(88, 72), (184, 72, 25), (184, 104), (88, 104, 25)],           # 1 field: 蘑古力 A
    [(104, 280), (232, 280, 25)],                                   # 2 field: 蘑古力 B
    [(280, 72), (408, 72, 25)],                                     # 3 field: 黄蜂 A
]
PATH_AIDEHUA, PATH_MUSH_A, PATH_MUSH_B, PATH_WASP_A = range(4)


# --------------------------------------------------------------------------------------------
# Sprite sets. Each list is the map's sprites in file order; the game puts them at
# Sprite.sprites[3 ...] (0 hero, 1 and 2 his effect sprites), which the scripts use.

def door(set_, x, y, to_map, to_x, to_y, facing, music=-1):
    """Type 3 door: touching its zone (the attack box of its frame) changes the map; the hero
    arrives at (to_x, to_y) facing `facing` (stop_on_end keeps it); music: track, -1 keeps."""
    closed = 8 if set_ == SET_DOOR_A else 2
    return sp.sprite(set_, x, y, action=closed, active=True, stop_on_end=True,
                     data=[3, to_map, to_x, to_y, facing, music])


def talker(set_, x, y, npc_id, chapters=(), facing=DOWN):
    """Type 1 talk sprite: select while touching its zone runs its chapters (rows of
    GameData.chapterTable: one runs at once, more open the task list); without chapters the
    NPC says its eventTable line (商人 then opens the shop, 宠物管理员 the pet storage)."""
    return sp.sprite(set_, x, y, action=facing, active=True, blocking=True, solid=True,
                     data=[1, npc_id], moves=[(row, 0) for row in chapters])


def walker(set_, x, y, npc_id, path, facing=DOWN):
    """A talking NPC that walks a path (an actor of team 0)."""
    return sp.sprite(set_, x, y, action=facing, active=True, actor=True,
                     data=[1, npc_id, 1, -1, path, 1, 0])


def monster(kind, x, y, level, target, path=-1, sight=0, elite=False):
    """A monster (team 1): kind 0-10 (its set is 37 + kind, the elite body 50), its quest
    target id, its path (-1 wanders near home) and sight range (0 only fights back)."""
    set_ = SET_ELITE if elite else SET_MONSTER + kind
    return sp.sprite(set_, x, y, action=DOWN, active=True, actor=True, team=1,
                     data=[ELITE if elite else MONSTER, kind, level, target, path, 1, sight])


def stone(x, y):
    """Type 7 teleport stone: select while touching opens the teleport list."""
    return sp.sprite(SET_STONE, x, y, action=1, active=True, blocking=True, solid=True, data=[7])


SPRITES = {
    39: {
        'tile_set': SET_OBJECT,
        'entries': [(134, 250)],
        'sprites': [
            ('door_n', door(SET_DOOR_A, 160, 32, 0, 48, 160, RIGHT)),
            ('chest', sp.sprite(SET_OBJECT, 56, 88, action=0, active=True, blocking=True,
                                solid=True, box=(-12, -16, 12, 8), data=[4, 11])),
        ],
    },
    0: {
        'tile_set': SET_TOWNSPERSON,
        'entries': [(192, 216)],
        'sprites': [
            ('door_w', door(SET_DOOR_A, 8, 168, 39, 160, 88, DOWN)),
            ('door_e', door(SET_DOOR_B, 376, 168, 29, 56, 168, RIGHT, music=1)),
            ('haide', talker(SET_TOWNSPERSON, 88, 104, HAIDE, chapters=(0, 2))),
            ('shop', talker(SET_SHOPKEEPER, 296, 104, SHOPKEEPER)),
            ('pets', talker(SET_SHOPKEEPER, 232, 104, PET_KEEPER)),
            ('pulate', talker(SET_TOWNSPERSON, 328, 224, PULATE, chapters=(1,), facing=LEFT)),
            # Event 1 (普拉特 gives the last quest) runs once the hero touches this box after
            # quest 0 is completed (data[3]: a completed id).
            ('quest1_trigger', sp.sprite(sp.NO_SET, 328, 224, active=True,
                                         box=(-40, -40, 40, 24), data=[0, 1, -1, 0])),
            ('aidehua', walker(SET_TOWNSPERSON, 120, 264, AIDEHUA, PATH_AIDEHUA)),
            ('stone', stone(192, 136)),
        ],
    },
    29: {
        'tile_set': SET_MONSTER + MUSHROOM,
        'entries': [(56, 168)],
        'sprites': [
            ('door_w', door(SET_DOOR_B, 8, 168, 0, 336, 168, LEFT, music=0)),
            # Story gate in the north gap (columns 14-16): its box reaches only into the gap.
            ('gate', sp.sprite(SET_GATE, 248, 8, action=0, active=True, stop_on_end=True,
                               box=(-24, -8, 23, 6), data=[6, 39, 160, 104, DOWN, -1])),
            ('stone', stone(40, 232)),
            ('mush_a', monster(MUSHROOM, 88, 72, 1, T_MUSHROOM, PATH_MUSH_A)),
            ('mush_b', monster(MUSHROOM, 104, 280, 1, T_MUSHROOM, PATH_MUSH_B, sight=64)),
            ('mush_c', monster(MUSHROOM, 344, 200, 1, T_MUSHROOM, sight=64)),
            ('wasp_a', monster(WASP, 280, 72, 1, T_STING, PATH_WASP_A, sight=48)),
            ('wasp_b', monster(WASP, 264, 320, 1, T_STING)),
            ('golem', monster(GOLEM, 408, 296, 2, T_GOLEM, sight=80, elite=True)),
        ],
    },
}


def index_of(map_id, name):
    """Index of a named sprite in Sprite.sprites once its map is loaded."""
    names = [n for n, _ in SPRITES[map_id]['sprites']]
    return 3 + names.index(name)


# --------------------------------------------------------------------------------------------
# Task rows (GameData.chapterTable): {event id, script entry, script id}. A talk sprite's
# chapters name these rows. The event id is the quest id of the quest calls.

CHAPTERS = [
    (0, 100, 0),    # row 0 海德: bounty quest 0 (3 蘑古力, 2 蜂针)
    (1, 110, 0),    # row 1 普拉特: quest 1 (the elite 石魔); completing it ends the game
    (2, 120, 0),    # row 2 海德: he takes the hero to the field (walk, slide, wait, map change)
]
CHAPTER_JAVA = ('public static short[][] chapterTable = {%s};'
                % ', '.join('{%d, %d, %d}' % row for row in CHAPTERS))

# --------------------------------------------------------------------------------------------
# Scripts (language: the README's section "Script format"). {name} is a sprite index of the map the
# entry runs on.

COMMON = """\
# /COMMON.XSE: the shared script. GameCanvas.loadScriptFile(1, ...) would load it into a slot of
# its own; no code asks for it, so its entries never run. Kept valid and empty.
entry 0
  end
"""

SCRIPT_0 = """\
# /SCRIPT_0.XSE: the script of the whole shipped world. A new game sets the script id
# (GameCanvas.scriptId) to 0 and the task rows keep it 0, so this file is the only map script.
# Entries: story events by number (35 the opening, 0 the first arrival in town, 1 the last
# quest), task rows by GameData.chapterTable column 1 (100, 110, 120).

# ---- event 35: the new-game opening, map 39 (scene 8 runs startEvent(0, 35)) ----
entry 35
  h13                               # script scene
  h25 1                             # white fade-in; hold until it has played
  h21 1 0 0 160 64 4 1 0 0          # camera slides north to the road to town; hold
  h22 1                             # wait one second
  h21 1 0 1 0 0 4 1 0 0             # camera slides back onto the hero; hold
  h03 {FANKE} "这里是蘑菇林北区。北边的路通往克鲁克镇，海德在那里等我。"
o1:
  if h02 == 0 goto o1
  h21 0 0 1 134 200 2 1 0 0         # the hero walks north to (134,200), camera following; hold
  h12 0 0                           # he faces north
  h14 1                             # event 35 done; back to play
  h04 0                             # control back to the player
  end

# ---- event 0: the first map change after a new game (the arrival in town) ----
entry 0
  h13
  h21 1 {haide} 1 0 0 4 1 0 0       # camera slides onto 海德; hold
  h03 {HAIDE} "凡克！你可算来了。到我这儿来，我有赏金任务给你。"
a1:
  if h02 == 0 goto a1
  h21 1 0 1 0 0 4 1 0 0             # back onto the hero; hold
  h14 1                             # event 0 done: quest 0 opens at 海德 (questTable row 0)
  h04 0
  end

# ---- task row 0, 海德: bounty quest 0 ----
entry 100
  if h17 == 1 goto q0done           # taken and fulfilled
  if h01 == 1 goto q0busy           # taken (step 1)
  h03 {HAIDE} "破碎骨塔的魔物越来越多了。去打倒3只蘑古力，再带回2根蜂针吧！"
q0a:
  if h02 == 0 goto q0a
  h03 1000 "好，交给我吧|以后再说"     # a list menu (text with '|'): h05 gives the chosen row
q0l:
  if h02 == 0 goto q0l
  if h05 == 1 goto q0no
  h07 "蘑古力与蜂针" "回去找海德" 1      # the title shows in a narrow bubble: keep it short
  h16 0 2 {T_MUSHROOM} 0 3 {T_STING} 1 2   # 3 kills of target 25, 2 items of target 5
  h18 0 3 0 100 1 60 2 1002 1       # on completion: 100 gold, 60 exp, a 木细剑
  h10 {HAIDE}                       # add the quest; its "done" mark shows over 海德
  h06 1                             # step 1: taken
  h04 0
  end
q0no:
  h03 {HAIDE} "想好了再来找我。"
q0d:
  if h02 == 0 goto q0d
  h04 0
  end
q0busy:
  h03 {HAIDE} "破碎骨塔在镇子东门外。蘑古力和黄蜂都在那里。"
q0b:
  if h02 == 0 goto q0b
  h04 0
  end
q0done:
  h03 {HAIDE} "干得好！这是你的赏金。普拉特好像也在找你。"
q0c:
  if h02 == 0 goto q0c
  h01                               # select quest 0
  h09                               # complete it and pay its rewards
  h18 1 2 4 2 5 1                   # and now: 2 stat points, 1 skill point
  h04 0
  end

# ---- event 1: 普拉特 stops the hero once quest 0 is completed (touch trigger in town) ----
entry 1
  h13
  h12 {pulate} {LEFT}
  h21 1 {pulate} 1 0 0 4 1 0 0      # camera slides onto 普拉特; hold
  h03 {PULATE} "等等！海德说你很能干。破碎骨塔深处有只石魔，帮我打倒它！"
e1a:
  if h02 == 0 goto e1a
  h07 "打倒石魔" "回去找普拉特" 1
  h16 0 1 {T_GOLEM} 0 1
  h18 0 3 0 300 1 150 2 3001 1      # on completion: 300 gold, 150 exp, a helmet
  h10 {PULATE}
  h06 1
  h21 1 0 1 0 0 4 1 0 0             # back onto the hero; hold
  h14 1                             # event 1 done: the trigger stays off
  h04 0
  end

# ---- task row 1, 普拉特: quest 1 and the ending ----
entry 110
  if h17 == 1 goto q1done
  if h01 == 1 goto q1busy
  h03 {PULATE} "小子有空帮大家接点赏金任务，现在是个赏金好季节。"
q1a:
  if h02 == 0 goto q1a
  h04 0
  end
q1busy:
  h03 {PULATE} "石魔就在破碎骨塔的东南角。"
q1b:
  if h02 == 0 goto q1b
  h04 0
  end
q1done:
  h03 {PULATE} "石魔被打倒了！克鲁克镇又太平了。谢谢你，凡克。"
q1c:
  if h02 == 0 goto q1c
  h01
  h09
  h18 1 2 4 3 5 2                   # 3 stat points, 2 skill points
  h22 2                             # let the reward ticker show
  h28 25                            # the ending: the epilogue, then the title
  end

# ---- task row 2, 海德: the trip to the field ----
entry 120
  h13
  h03 {HAIDE} "要去破碎骨塔？跟我来。"
t1:
  if h02 == 0 goto t1
  h21 0 {haide} 1 200 160 2 1 {RIGHT} 0   # 海德 walks to (200,160), camera following; hold
  h12 {haide} {RIGHT}
  h21 1 0 0 360 160 4 1 0 0         # camera slides to the east gate; hold
  h22 1                             # wait one second
  h03 {HAIDE} "破碎骨塔就在东门外。小心魔物！"
t2:
  if h02 == 0 goto t2
  h27 29 56 168 0 0 0 1             # map change: 破碎骨塔 at (56,168), music 1; hold
  h14 1
  h04 0
  end
"""

# --------------------------------------------------------------------------------------------
# Checks


# Operand types per opcode as Menu.SIGNATURES has them; None: variable (h16, h18).
SIGNATURES = [
    "", "", "is", "i", "", "i", "ssi", "ssi",
    "", "i", "ii", "ii", "", "i", "s", None,
    "", None, "ii", "ii", "iiiiiiiii", "i", "iiiii", "i",
    "i", "ii", "iiiiiii", "i", "i", "is", "ii", "ii"]
QUERIES = (0, 1, 4, 16, 31)
TOKEN = re.compile(r'"(?:\\.|[^"\\])*"|[^\s"#]+|#.*')


def parse_script(name, text):
    """Checks a script as Menu.parse does; returns ({entry: index}, [(op, ints)], labels)."""
    entries, labels, code, jumps = {}, {}, [], []
    for lineno, line in enumerate(text.split('\n'), 1):
        toks = [t for t in TOKEN.findall(line) if not t.startswith('#')]
        if not toks:
            continue
        where = '%s:%d' % (name, lineno)
        w = toks[0]
        if len(toks) == 1 and w.endswith(':') and len(w) > 1:
            if w[:-1] in labels:
                raise ValueError('%s: label defined twice' % where)
            labels[w[:-1]] = len(code)
        elif w == 'entry':
            n = int(toks[1])
            if len(toks) != 2 or n in entries:
                raise ValueError('%s: bad or repeated entry' % where)
            entries[n] = len(code)
        elif w == 'end':
            code.append(('end', []))
        elif w == 'goto':
            jumps.append((toks[1], where))
            code.append(('goto', []))
        elif w == 'if':
            if len(toks) < 6 or toks[-2] != 'goto' or toks[-4] not in ('==', '!='):
                raise ValueError('%s: if call == number goto label' % where)
            op, ints = _call(toks[1:-4], where)
            if op not in QUERIES:
                raise ValueError('%s: %s returns no result' % (where, toks[1]))
            int(toks[-3])
            jumps.append((toks[-1], where))
            code.append((op, ints))
        else:
            code.append(_call(toks, where))
    for label, where in jumps:
        if label not in labels:
            raise ValueError('%s: no label %s' % (where, label))
    return entries, code, labels


def _call(toks, where):
    m = re.fullmatch(r'h(\d\d)', toks[0])
    if not m or not 1 <= int(m.group(1)) <= 32:
        raise ValueError('%s: unknown call %s' % (where, toks[0]))
    op = int(m.group(1)) - 1
    args = toks[1:]
    sig = SIGNATURES[op]
    ints = []
    for k, a in enumerate(args):
        is_str = a.startswith('"')
        if sig is not None and is_str != (sig[k:k + 1] == 's'):
            raise ValueError('%s: %s operand %d has the wrong type' % (where, toks[0], k + 1))
        if sig is None and is_str:
            raise ValueError('%s: %s takes numbers only' % (where, toks[0]))
        if not is_str:
            ints.append(int(a))
    if sig is not None and len(args) != len(sig):
        raise ValueError('%s: %s takes %d operands' % (where, toks[0], len(sig)))
    if sig is None:
        length, entries = 2, 0
        while len(ints) >= 2 and entries < ints[1] and length < len(ints):
            length += 3 if op == 15 else (3 if ints[length] == 2 else 2)
            entries += 1
        if len(ints) < 2 or entries != ints[1] or length != len(ints):
            raise ValueError('%s: %s count does not match its operands' % (where, toks[0]))
    return op, ints


def script_values():
    """Names the scripts use: speaker rows, facings, quest targets and sprite indices."""
    v = dict(FANKE=FANKE, HAIDE=HAIDE, PULATE=PULATE, LEFT=LEFT, RIGHT=RIGHT, UP=UP, DOWN=DOWN,
             T_MUSHROOM=T_MUSHROOM, T_STING=T_STING, T_GOLEM=T_GOLEM)
    v['haide'] = index_of(0, 'haide')
    v['pulate'] = index_of(0, 'pulate')
    return v


def load_set(set_id):
    """The graphic set tools/art.py made, decoded, or None while it is not there."""
    path = os.path.join(RES, 'g', '%d.hy' % set_id)
    if not os.path.exists(path):
        return None
    with open(path, 'rb') as f:
        return sp.read_graphic_set(f.read())


def frame_boxes(set_id, action):
    """(body, attack) boxes of the first frame of an action, or None."""
    gs = load_set(set_id)
    if gs is None:
        return None
    frames, actions, _, _ = gs
    if action >= len(actions):
        raise ValueError('set %d has no action %d' % (set_id, action))
    f = frames[actions[action]['steps'][0][0]]
    return f['body'], f['attack']


def overlaps(ax, ay, abox, bx, by, bbox):
    return (ax + abox[0] <= bx + bbox[2] and bx + bbox[0] <= ax + abox[2]
            and ay + abox[1] <= by + bbox[3] and by + bbox[1] <= ay + abox[3])


def check():
    problems = []
    hero = frame_boxes(27, 0)
    hero_body = hero[0] if hero else HERO_BODY
    for map_id, m in MAPS.items():
        ss = SPRITES[map_id]
        for x, y in ss['entries']:
            if not maps.box_clear(m, x, y, hero_body):
                problems.append('map %d: entry (%d,%d) is not open ground' % (map_id, x, y))
        for name, s in ss['sprites']:
            sp.check_sprite(s)
            d = s['data']
            if s['actor'] and not maps.walkable(m, s['x'], s['y']):
                problems.append('map %d: %s stands in a wall' % (map_id, name))
            if d and d[0] in (3, 6):
                to, tx, ty = d[1], d[2], d[3]
                if to not in MAPS:
                    problems.append('map %d: %s leads to map %d, which is not shipped'
                                    % (map_id, name, to))
                    continue
                if not maps.box_clear(MAPS[to], tx, ty, hero_body):
                    problems.append('map %d: %s arrives in a wall on map %d' % (map_id, name, to))
                for oname, o in SPRITES[to]['sprites']:
                    od = o['data']
                    if od and od[0] == 3:
                        boxes = frame_boxes(o['set'], o['action'])
                        zone = boxes[1] if boxes else (-16, -16, 16, 8)
                        if overlaps(tx, ty, hero_body, o['x'], o['y'], zone):
                            problems.append('map %d: %s arrives inside %s of map %d'
                                            % (map_id, name, oname, to))
                    if od and od[0] == 6 and overlaps(tx, ty, hero_body, o['x'], o['y'], o['box']):
                        problems.append('map %d: %s arrives inside %s of map %d'
                                        % (map_id, name, oname, to))
            if d and d[0] == 1 and s['moves']:
                for row, _ in s['moves']:
                    if row >= len(CHAPTERS):
                        problems.append('map %d: %s names task row %d' % (map_id, name, row))
            if s['actor'] and len(d) > 4 and d[4] >= 0:
                if d[4] >= len(PATHS):
                    problems.append('map %d: %s walks path %d' % (map_id, name, d[4]))
                    continue
                for pt in PATHS[d[4]]:
                    if not maps.walkable(m, pt[0], pt[1]):
                        problems.append('map %d: path %d crosses a wall at %r' % (map_id, d[4], pt))
            if s['set'] != sp.NO_SET and d and d[0] in (1, 3, 7):
                boxes = frame_boxes(s['set'], s['action'])
                if boxes and boxes[1][0] == boxes[1][2] and boxes[1][1] == boxes[1][3]:
                    problems.append('map %d: %s (set %d action %d) has no zone to touch'
                                    % (map_id, name, s['set'], s['action']))
    # Scripts: syntax, and every entry the world starts.
    entries, _, _ = parse_script('/SCRIPT_0.XSE', SCRIPT_0.format(**script_values()))
    parse_script('/COMMON.XSE', COMMON)
    wanted = {35: 'new-game opening', 0: 'first map change'}
    for ev, entry, script_id in CHAPTERS:
        if script_id != 0:
            problems.append('task row %r: only SCRIPT_0 ships' % ((ev, entry, script_id),))
        wanted[entry] = 'task row of event %d' % ev
    for map_id, ss in SPRITES.items():
        for name, s in ss['sprites']:
            if s['data'] and s['data'][0] in (0, 2):
                wanted[s['data'][1]] = 'trigger %s on map %d' % (name, map_id)
    for entry, why in wanted.items():
        if entry not in entries:
            problems.append('SCRIPT_0 has no entry %d (%s)' % (entry, why))
    with open(GAMEDATA, encoding='utf-8') as f:
        if CHAPTER_JAVA not in f.read():
            problems.append('GameData.java lacks the task rows; it should read:\n    '
                            + CHAPTER_JAVA)
    return problems


def files():
    """{resource path: bytes} of everything this script writes."""
    out = {}
    for map_id, m in MAPS.items():
        out['m/map%d.hy' % map_id] = maps.encode_map(m)
        ss = SPRITES[map_id]
        out['m/s%d.hy' % map_id] = sp.sprite_set(ss['tile_set'], ss['entries'],
                                                 [s for _, s in ss['sprites']])
    out['ai.hy'] = paths.encode_paths(PATHS)
    out['COMMON.XSE'] = COMMON.encode('utf-8')
    out['SCRIPT_0.XSE'] = SCRIPT_0.format(**script_values()).encode('utf-8')
    return out


def owned(rel):
    """True for the resource files this script owns (it deletes them before writing)."""
    return (re.fullmatch(r'm/(map|s)\d+\.hy', rel) is not None or rel == 'ai.hy'
            or re.fullmatch(r'(COMMON|SCRIPT_\d+)\.XSE', rel) is not None)


def main(argv):
    problems = check()
    for p in problems:
        print('world.py: ' + p, file=sys.stderr)
    if problems:
        return 1
    if '--check' in argv:
        print('world.py: the world checks out')
        return 0
    for top, _, names in os.walk(RES):
        for n in names:
            rel = os.path.relpath(os.path.join(top, n), RES).replace(os.sep, '/')
            if owned(rel):
                os.remove(os.path.join(top, n))
    for rel, data in sorted(files().items()):
        path = os.path.join(RES, rel)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
        print('world.py: %-16s %6d bytes' % (rel, len(data)))
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
