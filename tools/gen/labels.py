#!/usr/bin/env python3
"""The label glyph lists /fo.hy (GameCanvas.loadResources -> labelGlyphs, getShortRow).

    import labels
    data = labels.encode([[0, 1], [2, 3, 4]])     # label 0 = glyphs 0, 1; label 1 = 2, 3, 4
    labels.decode(data)                           # back to lists, for checks
    labels.glyph_lists(['攻击', '防御'])          # ([[0, 1], [2, 3]], ['攻', '击', '防', '御'])

A label is drawn by GameMenu.drawSpriteText: glyph g of its list is the 11x11 cell g of
/Font.png (10 cells per row: column g % 10, row g / 10).

Layout (big-endian): i16 count; count x u16 (the reader skips them; the encoder writes each
row's byte offset from the end of this table); then per label a compact length n and n compact
glyph numbers. A compact value is 0-32767: one byte 0vvvvvvv for 0-127, else two bytes
1vvvvvvv vvvvvvvv.

    python3 labels.py     # self-check
"""
import struct


def compact(value):
    if not 0 <= value <= 32767:
        raise ValueError('compact values lie in 0..32767: %r' % (value,))
    if value < 128:
        return bytes([value])
    return bytes([0x80 | value >> 8, value & 0xFF])


def _read_compact(data, pos):
    first = data[pos]
    if first & 0x80 == 0:
        return first, pos + 1
    return (first & 0x7F) << 8 | data[pos + 1], pos + 2


def encode(rows):
    bodies = []
    for row in rows:
        body = bytearray(compact(len(row)))
        for g in row:
            body += compact(g)
        bodies.append(bytes(body))
    out = bytearray(struct.pack('>h', len(bodies)))
    offset = 0
    for b in bodies:
        out += struct.pack('>H', offset & 0xFFFF)
        offset += len(b)
    for b in bodies:
        out += b
    return bytes(out)


def decode(data):
    count, = struct.unpack_from('>h', data, 0)
    pos = 2 + 2 * count
    rows = []
    for _ in range(count):
        n, pos = _read_compact(data, pos)
        row = []
        for _ in range(n):
            v, pos = _read_compact(data, pos)
            row.append(v)
        rows.append(row)
    if pos != len(data):
        raise ValueError('%d bytes left over' % (len(data) - pos))
    return rows


def glyph_lists(texts):
    """Glyph lists for label texts: each distinct character gets the next free cell, in order of
    first use. Returns (rows, characters by cell)."""
    chars = []
    rows = []
    for t in texts:
        row = []
        for ch in t:
            if ch not in chars:
                chars.append(ch)
            row.append(chars.index(ch))
        rows.append(row)
    return rows, chars


def _self_check():
    rows = [[0, 1], [], [5, 200, 32767]]
    assert decode(encode(rows)) == rows
    assert glyph_lists(['ab', 'ba', 'c']) == ([[0, 1], [1, 0], [2]], ['a', 'b', 'c'])
    print('ok')


if __name__ == '__main__':
    _self_check()
