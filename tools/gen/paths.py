#!/usr/bin/env python3
"""Encoder for the NPC path file /ai.hy, read by GameCanvas.loadPathData (layout:
README.md, section Paths).

    import paths
    data = paths.encode_paths([
        [(96, 160), (160, 160, 25), (160, 96)],      # path 0: three waypoints, a 1 s pause
        [(40, 40), (80, 40)],                        # path 1
    ])
    paths.decode_paths(data)                         # back to lists of tuples, for checks
    python3 paths.py                                 # runs the self-check

A path is a list of waypoints (x, y) or (x, y, pause): map pixels and frames (25 a second).
Every value must lie in 0..32767 (the compact format has no sign). A sprite's data[4] is the
index of its path in the list.
"""
import struct

from labels import compact, _read_compact  # the same compact values (GameCanvas.readCompactShort)


def encode_path(points):
    """Bytes of one path: compact row count, then per row its length and values."""
    out = bytearray(compact(len(points)))
    for point in points:
        if len(point) not in (2, 3):
            raise ValueError('a waypoint is (x, y) or (x, y, pause): %r' % (point,))
        out += compact(len(point))
        for v in point:
            out += compact(v)
    return bytes(out)


def encode_paths(paths):
    """Bytes of /ai.hy: i16 count, the table of u16 byte offsets (which the reader skips), then
    the paths."""
    bodies = [encode_path(p) for p in paths]
    out = bytearray(struct.pack('>h', len(bodies)))
    offset = 0
    for body in bodies:
        if offset > 0xFFFF:
            raise ValueError('paths too long for the offset table')
        out += struct.pack('>H', offset)
        offset += len(body)
    for body in bodies:
        out += body
    return bytes(out)


def decode_paths(data):
    """The paths of an /ai.hy file as lists of tuples."""
    count = struct.unpack('>h', data[:2])[0]
    pos = 2 + 2 * count
    paths = []
    for _ in range(count):
        rows, pos = _read_compact(data, pos)
        path = []
        for _ in range(rows):
            n, pos = _read_compact(data, pos)
            row = []
            for _ in range(n):
                v, pos = _read_compact(data, pos)
                row.append(v)
            path.append(tuple(row))
        paths.append(path)
    return paths


def _self_check():
    paths = [[(96, 160), (160, 160, 25), (160, 96)], [(40, 40), (300, 1000)], []]
    data = encode_paths(paths)
    assert decode_paths(data) == paths, decode_paths(data)
    assert compact(127) == b'\x7f' and compact(128) == b'\x80\x80' and compact(1296) == b'\x85\x10'
    print('paths.py: ok (%d bytes)' % len(data))


if __name__ == '__main__':
    _self_check()
