#!/usr/bin/env python3
"""Encoder for the map files /m/map<N>.hy, read by GameCanvas.loadMap (layout:
README.md, section Map files).

    import maps
    m = maps.from_ascii(['#####',
                         '#...#',
                         '#####'], tilesets=(0, 1))     # '#' wall, '.' floor
    data = maps.encode_map(m)                           # bytes of /m/map<N>.hy
    maps.decode_map(data)                               # back to a dict, for checks
    maps.walkable(m, x, y)                              # is the cell under map pixel (x, y) open
    python3 maps.py                                     # runs the self-check

A map is a dict: tilesets (the two tileset ids, /m/m<id>.p), width and height in 16-pixel
tiles, and three lists of width * height cells in rows from the top: layer_a (drawn first),
layer_b (drawn over it) and collision.

Cell byte of a layer: bits 0-5 the tile index in its tileset (tiles are 16x16, numbered along
the rows of the tileset image, at most 64), bit 6 flips the tile left-right, bit 7 top-bottom;
255 leaves the layer empty there. Layer A is cut from the first tileset, layer B from the second.

Collision byte: the move code (GameCanvas.chooseMoveLeft .. tryMoveDown) stops the hero and the
NPCs at cells holding 0 or 1, and reads every cell outside the map as 0; the dash
(GameCanvas.updateFrame) stops only at 1. Any other value is open ground. So WALL (1) for walls
and FLOOR (2) for ground; 0 would be a wall the dash can cross.
"""
import struct

WALL = 1
FLOOR = 2
EMPTY = 255
TILE = 16

# '#' wall: tile 0 of both tilesets (layer B covers it in the wall colour); '.' floor: tile 0 of
# the first tileset only.
LEGEND = {'#': (0, 0, WALL), '.': (0, EMPTY, FLOOR)}


def from_ascii(rows, tilesets, legend=LEGEND):
    """A map from equal-length strings, one per tile row; legend maps a character to its
    (layer A byte, layer B byte, collision byte)."""
    width = len(rows[0])
    if any(len(r) != width for r in rows):
        raise ValueError('map rows differ in length')
    a, b, c = [], [], []
    for r in rows:
        for ch in r:
            if ch not in legend:
                raise ValueError('no legend entry for %r' % ch)
            la, lb, col = legend[ch]
            a.append(la)
            b.append(lb)
            c.append(col)
    return {'tilesets': tuple(tilesets), 'width': width, 'height': len(rows),
            'layer_a': a, 'layer_b': b, 'collision': c}


def encode_map(m):
    """Bytes of /m/map<N>.hy: u8 n, n tileset ids (the first two are used), i16 width, i16 height,
    width*height pairs (layer A byte, layer B byte), then width*height collision bytes."""
    w, h = m['width'], m['height']
    n = w * h
    if not (len(m['layer_a']) == len(m['layer_b']) == len(m['collision']) == n):
        raise ValueError('a layer does not have width * height cells')
    if len(m['tilesets']) != 2:
        raise ValueError('a map names two tilesets (they may be equal)')
    for v in list(m['layer_a']) + list(m['layer_b']):
        if v != EMPTY and not 0 <= v & 0x3F < 64:
            raise ValueError('bad tile byte %r' % v)
    out = bytearray(struct.pack('>B', 2))
    out += struct.pack('>bb', *m['tilesets'])
    out += struct.pack('>hh', w, h)
    for la, lb in zip(m['layer_a'], m['layer_b']):
        out += struct.pack('>BB', la, lb)
    out += bytes(v & 0xFF for v in m['collision'])
    return bytes(out)


def decode_map(data):
    """The dict of a map file (only the first two tileset ids are kept, as loadMap does)."""
    n = data[0]
    ids = list(struct.unpack_from('>%db' % n, data, 1))
    pos = 1 + n
    w, h = struct.unpack_from('>hh', data, pos)
    pos += 4
    cells = data[pos:pos + 2 * w * h]
    pos += 2 * w * h
    col = data[pos:pos + w * h]
    if pos + w * h != len(data):
        raise ValueError('%d bytes left over' % (len(data) - pos - w * h))
    return {'tilesets': tuple(ids[:2]), 'width': w, 'height': h,
            'layer_a': list(cells[0::2]), 'layer_b': list(cells[1::2]),
            'collision': [v - 256 if v > 127 else v for v in col]}


def cell(m, tx, ty):
    """Collision byte of tile (tx, ty); 0 outside the map, as GameCanvas.getTile reads it."""
    if not (0 <= tx < m['width'] and 0 <= ty < m['height']):
        return 0
    return m['collision'][ty * m['width'] + tx]


def walkable(m, x, y):
    """True when the tile under map pixel (x, y) is open ground."""
    return cell(m, x // TILE, y // TILE) not in (0, 1)


def box_clear(m, x, y, box):
    """True when every tile under the box (x1, y1, x2, y2, offsets from (x, y), inclusive) is
    open ground: a sprite with that body box can stand at (x, y)."""
    x1, y1, x2, y2 = box
    for ty in range((y + y1) // TILE, (y + y2) // TILE + 1):
        for tx in range((x + x1) // TILE, (x + x2) // TILE + 1):
            if cell(m, tx, ty) in (0, 1):
                return False
    return True


def _self_check():
    m = from_ascii(['####', '#..#', '####'], (0, 1))
    data = encode_map(m)
    assert decode_map(data) == m, decode_map(data)
    assert data[:7] == b'\x02\x00\x01\x00\x04\x00\x03'
    assert walkable(m, 20, 20) and not walkable(m, 5, 5) and not walkable(m, -1, 20)
    assert box_clear(m, 24, 31, (-6, -8, 6, 0)) and not box_clear(m, 24, 31, (-6, -20, 6, 0))
    print('maps.py: ok (%d bytes)' % len(data))


if __name__ == '__main__':
    _self_check()
