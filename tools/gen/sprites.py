#!/usr/bin/env python3
"""Encoders for the sprite files (layout: README.md, section Sprites and graphic sets).

    import sprites as sp
    # a graphic set /g/<id>.hy (+ /g/<id>.png when it has pieces)
    walk = sp.frame(body=(-6, -8, 6, 0), attack=(-10, -14, 10, 4),
                    pieces=[(0, 0, 16, 24, -8, -24)])        # sx, sy, w, h, dx, dy[, flip]
    data = sp.graphic_set([walk], [sp.action([(0, 4)], loop=True)],
                          hit_box=(-6, -20, 6, 0), image=True)
    png = sp.solid_png(16, 24, (200, 40, 40))                # blank one-colour placeholder
    # a map's sprite set /m/s<map>.hy
    npc = sp.sprite(set=40, x=120, y=96, action=1, active=True, actor=True, blocking=True,
                    solid=True, box=(-6, -20, 6, 0), data=[1, 3, 1, -1, -1, 1, 0],
                    moves=[(2, 0)])
    data = sp.sprite_set(tile_set=0, entries=[(134, 250)], sprites=[npc])
    sp.read_graphic_set(data_of_a_set)   # back to dicts, for checks
    sp.read_sprite_set(data)

All values are big-endian (Java DataInputStream). Boxes are (x1, y1, x2, y2): signed offsets of
the top-left and bottom-right corners from the sprite's position (its feet); equal corners mean
"no box". A piece flip is 0 none, 1 top-bottom, 2 left-right, 3 both.

    python3 sprites.py            # runs the self-check (round trip of both formats)
"""
import struct
import zlib

NO_SET = 255

FLAG_BITS = {'hidden': 1, 'active': 2, 'actor': 4, 'blocking': 8, 'solid': 16,
             'disabled': 32, 'stop_on_end': 64, 'done': 128}

NO_BOX = (0, 0, 0, 0)


def _box(b):
    if len(b) != 4:
        raise ValueError('a box has 4 values: %r' % (b,))
    return struct.pack('>4b', *b)


def frame(body=NO_BOX, attack=NO_BOX, pieces=()):
    """A frame: its body box, its attack box and the image pieces it is drawn from.

    A piece is (sx, sy, w, h, dx, dy) or (sx, sy, w, h, dx, dy, flip): the w x h region at
    (sx, sy) of the set's image, drawn with its top-left corner at (x + dx, y + dy).
    """
    pieces = [tuple(p) + (0,) * (7 - len(p)) for p in pieces]
    for p in pieces:
        if len(p) != 7:
            raise ValueError('a piece is (sx, sy, w, h, dx, dy[, flip]): %r' % (p,))
    return {'body': tuple(body), 'attack': tuple(attack), 'pieces': pieces}


def action(steps, loop=True):
    """An action: steps (frame, ticks), each showing a frame for ticks game frames (1-255).

    A looping action starts again after its last step; any other holds its last step.
    """
    return {'loop': bool(loop), 'steps': [tuple(s) for s in steps]}


def graphic_set(frames, actions, hit_box=NO_BOX, image=False):
    """Bytes of /g/<id>.hy. image: the set has /g/<id>.png (needed when a frame has pieces)."""
    if len(frames) > 65535 or len(actions) > 255:
        raise ValueError('too many frames or actions')
    out = bytearray(struct.pack('>B', 1 if image else 0))
    out += _box(hit_box)
    out += struct.pack('>H', len(frames))
    for f in frames:
        out += _box(f['body']) + _box(f['attack'])
        if len(f['pieces']) > 255:
            raise ValueError('too many pieces in a frame')
        if f['pieces'] and not image:
            raise ValueError('a frame with pieces needs image=True')
        out += struct.pack('>B', len(f['pieces']))
        for p in f['pieces']:
            out += struct.pack('>HHHHhhB', *(p[:6] + (p[6] & 3,)))
    out += struct.pack('>B', len(actions))
    for a in actions:
        steps = a['steps']
        if not 1 <= len(steps) <= 255:
            raise ValueError('an action has 1 to 255 steps')
        out += struct.pack('>BB', 1 if a['loop'] else 0, len(steps))
        for fr, ticks in steps:
            if not 0 <= fr < len(frames):
                raise ValueError('step shows frame %d, the set has %d' % (fr, len(frames)))
            if not 1 <= ticks <= 255:
                raise ValueError('a step lasts 1 to 255 ticks')
            out += struct.pack('>HB', fr, ticks)
    return bytes(out)


def sprite(set, x, y, action=0, hidden=False, active=False, actor=False, blocking=False,
           solid=False, disabled=False, stop_on_end=False, done=False, team=0, speed=0,
           box=NO_BOX, data=(), moves=()):
    """One sprite of a map's sprite set (see the readme for each field)."""
    return {'set': set, 'x': x, 'y': y, 'action': action, 'hidden': hidden, 'active': active,
            'actor': actor, 'blocking': blocking, 'solid': solid, 'disabled': disabled,
            'stop_on_end': stop_on_end, 'done': done, 'team': team, 'speed': speed,
            'box': tuple(box), 'data': list(data), 'moves': [tuple(m) for m in moves]}


def check_sprite(s):
    """Raises on a sprite the game code would trip over (see the readme's rules)."""
    if s['active'] and not s['data']:
        raise ValueError('an active sprite needs data[0] (GameCanvas.updateSprites reads it): %r' % (s,))
    if s['set'] == NO_SET:
        if s['actor'] or s['solid'] or s['blocking']:
            raise ValueError('a sprite without a graphic set cannot be an actor, solid or blocking')
        if s['data'] and s['data'][0] in (1, 3, 7):
            raise ValueError('types 1, 3 and 7 test the attack box of a graphic set: give it a set')
    elif not 0 <= s['set'] < 64:
        raise ValueError('graphic sets are numbered 0-63 (255 = none)')


def sprite_set(tile_set, entries, sprites):
    """Bytes of /m/s<map>.hy: tileSetId, entry points [(x, y)], sprites [sprite(...)]."""
    if not 1 <= len(entries) <= 255 or len(sprites) > 255:
        raise ValueError('1 to 255 entries, at most 255 sprites')
    if not 0 <= tile_set < 64:
        raise ValueError('tileSetId is a graphic set, 0-63 (GameCanvas.loadTiles loads it)')
    out = bytearray(struct.pack('>BB', tile_set, len(entries)))
    for x, y in entries:
        out += struct.pack('>hh', x, y)
    out += struct.pack('>B', len(sprites))
    for s in sprites:
        check_sprite(s)
        flags = 0
        for name, bit in FLAG_BITS.items():
            if s[name]:
                flags |= bit
        out += struct.pack('>BhhBBbB', s['set'], s['x'], s['y'], s['action'], flags,
                           s['team'], s['speed'])
        out += _box(s['box'])
        if len(s['data']) > 255 or len(s['moves']) > 255:
            raise ValueError('too many data values or moves')
        out += struct.pack('>B', len(s['data']))
        for v in s['data']:
            out += struct.pack('>h', v)
        out += struct.pack('>B', len(s['moves']))
        for m in s['moves']:
            out += struct.pack('>bb', *m)
    return bytes(out)


class _Reader:
    def __init__(self, data):
        self.data = data
        self.pos = 0

    def take(self, fmt):
        vals = struct.unpack_from(fmt, self.data, self.pos)
        self.pos += struct.calcsize(fmt)
        return vals


def read_graphic_set(data):
    """Decodes /g/<id>.hy into (frames, actions, hit_box, image)."""
    r = _Reader(data)
    flags, = r.take('>B')
    hit_box = r.take('>4b')
    n, = r.take('>H')
    frames = []
    for _ in range(n):
        body = r.take('>4b')
        attack = r.take('>4b')
        pc, = r.take('>B')
        frames.append(frame(body, attack, [r.take('>HHHHhhB') for _ in range(pc)]))
    na, = r.take('>B')
    actions = []
    for _ in range(na):
        loop, sc = r.take('>BB')
        actions.append(action([r.take('>HB') for _ in range(sc)], loop=loop & 1))
    if r.pos != len(data):
        raise ValueError('%d bytes left over' % (len(data) - r.pos))
    return frames, actions, tuple(hit_box), bool(flags & 1)


def read_sprite_set(data):
    """Decodes /m/s<map>.hy into (tile_set, entries, sprites)."""
    r = _Reader(data)
    tile_set, ne = r.take('>BB')
    entries = [r.take('>hh') for _ in range(ne)]
    n, = r.take('>B')
    sprites = []
    for _ in range(n):
        st, x, y, act, flags, team, speed = r.take('>BhhBBbB')
        box = r.take('>4b')
        nd, = r.take('>B')
        data_ = [r.take('>h')[0] for _ in range(nd)]
        nm, = r.take('>B')
        moves = [r.take('>bb') for _ in range(nm)]
        kw = {name: bool(flags & bit) for name, bit in FLAG_BITS.items()}
        sprites.append(sprite(st, x, y, act, team=team, speed=speed, box=box, data=data_,
                              moves=moves, **kw))
    if r.pos != len(data):
        raise ValueError('%d bytes left over' % (len(data) - r.pos))
    return tile_set, [tuple(e) for e in entries], sprites


def solid_png(w, h, rgb):
    """A w x h PNG of one opaque colour: a placeholder image for a graphic set."""
    def chunk(kind, body):
        c = struct.pack('>I', len(body)) + kind + body
        return c + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


def _self_check():
    f0 = frame((-6, -8, 6, 0), NO_BOX, [(0, 0, 16, 24, -8, -24)])
    f1 = frame((-6, -8, 6, 0), (-4, -30, 4, -16), [(16, 0, 16, 24, -8, -24, 2)])
    acts = [action([(0, 3)]), action([(0, 2), (1, 2)], loop=False)]
    data = graphic_set([f0, f1], acts, hit_box=(-6, -20, 6, 0), image=True)
    assert read_graphic_set(data) == ([f0, f1], acts, (-6, -20, 6, 0), True)
    s = sprite(40, 120, 96, 1, active=True, actor=True, blocking=True, team=1, speed=2,
               box=(-6, -20, 6, 0), data=[1, 3, 1, -1, -1, 1, 0], moves=[(2, 0), (5, 3)])
    t = sprite(NO_SET, 64, 32, hidden=True, active=True, disabled=True, done=True, data=[0, 7])
    data = sprite_set(3, [(134, 250), (16, 16)], [s, t])
    assert read_sprite_set(data) == (3, [(134, 250), (16, 16)], [s, t])
    assert solid_png(2, 2, (1, 2, 3)).startswith(b'\x89PNG')
    print('ok')


if __name__ == '__main__':
    _self_check()
