#!/usr/bin/env python3
"""Image encoders for the game's resources (Python 3 standard library only).

    import images as im
    c = im.Canvas(32, 16)                    # every pixel index 0 (transparent)
    c.fill(0, 0, 16, 16, 1)                  # palette index 1
    c.outline(16, 0, 16, 16, 1)
    png = im.png(c, [(200, 40, 40)])         # indexed PNG: index 0 transparent, 1 = the colour
    pack = im.packed(c, [(200, 40, 40)])     # the same image as a .p file (GameCanvas.loadPackedImage)
    im.read_png(png)                         # (w, h, colour type, palette, rows), for checks
    im.read_packed(pack)                     # the PNG that loadPackedImage rebuilds from a .p file

Every image is an 8-bit indexed PNG (colour type 3). Palette index 0 is transparent (a tRNS
chunk) unless `opaque=True`; the colours given are indices 1, 2, ...

The .p format (GameCanvas.loadPackedImage): int32 L, then L bytes: u16 width, u16 height, u8 N,
N x 3 palette bytes, the CRC of the PLTE chunk (over "PLTE" + palette), then the PNG's further
chunks (tRNS, IDAT) complete with length, type and CRC, and no IEND. The loader writes the PNG
signature, IHDR (8-bit, colour type 3), the PLTE header and IEND around it.

    python3 images.py        # self-check
"""
import struct
import zlib

PNG_SIGNATURE = b'\x89PNG\r\n\x1a\n'


class Canvas:
    """A w x h grid of palette indices (0 = transparent unless the image is opaque)."""

    def __init__(self, w, h, index=0):
        self.w = w
        self.h = h
        self.px = [bytearray([index]) * w for _ in range(h)]

    def set(self, x, y, index):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = index

    def fill(self, x, y, w, h, index):
        for yy in range(max(0, y), min(self.h, y + h)):
            row = self.px[yy]
            for xx in range(max(0, x), min(self.w, x + w)):
                row[xx] = index

    def outline(self, x, y, w, h, index, thick=1):
        self.fill(x, y, w, thick, index)
        self.fill(x, y + h - thick, w, thick, index)
        self.fill(x, y, thick, h, index)
        self.fill(x + w - thick, y, thick, h, index)

    def blit(self, other, x, y):
        for yy in range(other.h):
            for xx in range(other.w):
                self.set(x + xx, y + yy, other.px[yy][xx])

    def rows(self):
        return [bytes(r) for r in self.px]


def _chunk(kind, body):
    return (struct.pack('>I', len(body)) + kind + body
            + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF))


def _palette_bytes(colours, opaque):
    pal = [] if opaque else [(0, 0, 0)]
    pal += [tuple(c) for c in colours]
    if not 1 <= len(pal) <= 256:
        raise ValueError('1 to 256 palette entries')
    return b''.join(bytes(c) for c in pal), len(pal)


def _after_plte(canvas, n, opaque):
    """tRNS (when index 0 is transparent) and IDAT chunks."""
    out = b''
    if not opaque:
        out += _chunk(b'tRNS', b'\x00')
    for row in canvas.px:
        for v in row:
            if v >= n:
                raise ValueError('pixel index %d outside a palette of %d' % (v, n))
    raw = b''.join(b'\x00' + bytes(r) for r in canvas.px)
    out += _chunk(b'IDAT', zlib.compress(raw, 9))
    return out


def png(canvas, colours, opaque=False):
    """Bytes of an 8-bit indexed PNG of canvas. colours: RGB triples for indices 1.. (or 0..
    when opaque)."""
    pal, n = _palette_bytes(colours, opaque)
    ihdr = struct.pack('>IIBBBBB', canvas.w, canvas.h, 8, 3, 0, 0, 0)
    return (PNG_SIGNATURE + _chunk(b'IHDR', ihdr) + _chunk(b'PLTE', pal)
            + _after_plte(canvas, n, opaque) + _chunk(b'IEND', b''))


def packed(canvas, colours, opaque=False):
    """Bytes of a .p file (GameCanvas.loadPackedImage) of canvas."""
    pal, n = _palette_bytes(colours, opaque)
    if canvas.w > 0xFFFF or canvas.h > 0xFFFF:
        raise ValueError('too large')
    payload = (struct.pack('>HHB', canvas.w, canvas.h, n % 256) + pal
               + struct.pack('>I', zlib.crc32(b'PLTE' + pal) & 0xFFFFFFFF)
               + _after_plte(canvas, n, opaque))
    return struct.pack('>i', len(payload)) + payload


def read_packed(data):
    """The PNG bytes GameCanvas.loadPackedImage builds from a .p file (for checks)."""
    length, = struct.unpack_from('>i', data, 0)
    if length != len(data) - 4:
        raise ValueError('length field %d, payload %d' % (length, len(data) - 4))
    w, h, n = struct.unpack_from('>HHB', data, 4)
    body = data[9:]
    pal = body[:3 * n]
    crc, = struct.unpack_from('>I', body, 3 * n)
    if crc != zlib.crc32(b'PLTE' + pal) & 0xFFFFFFFF:
        raise ValueError('PLTE CRC does not match')
    rest = body[3 * n + 4:]
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)
    return (PNG_SIGNATURE + _chunk(b'IHDR', ihdr) + struct.pack('>I', 3 * n) + b'PLTE' + pal
            + struct.pack('>I', crc) + rest + _chunk(b'IEND', b''))


def read_png(data):
    """(w, h, colour type, palette [(r, g, b)], rows of indices or None) of a PNG; checks every
    chunk CRC. Rows are decoded for 8-bit indexed images without interlace."""
    if data[:8] != PNG_SIGNATURE:
        raise ValueError('not a PNG')
    pos = 8
    w = h = ctype = depth = None
    pal = []
    idat = b''
    seen_end = False
    while pos < len(data):
        n, = struct.unpack_from('>I', data, pos)
        kind = data[pos + 4:pos + 8]
        body = data[pos + 8:pos + 8 + n]
        crc, = struct.unpack_from('>I', data, pos + 8 + n)
        if crc != zlib.crc32(kind + body) & 0xFFFFFFFF:
            raise ValueError('bad CRC in %r' % kind)
        if kind == b'IHDR':
            w, h, depth, ctype = struct.unpack('>IIBB', body[:10])
        elif kind == b'PLTE':
            pal = [tuple(body[i:i + 3]) for i in range(0, n, 3)]
        elif kind == b'IDAT':
            idat += body
        elif kind == b'IEND':
            seen_end = True
        pos += 12 + n
    if not seen_end:
        raise ValueError('no IEND')
    rows = None
    if ctype == 3 and depth == 8:
        raw = zlib.decompress(idat)
        rows = []
        for y in range(h):
            line = raw[y * (w + 1):(y + 1) * (w + 1)]
            if line[0] != 0:
                raise ValueError('only filter 0 is decoded here')
            rows.append(bytes(line[1:]))
    return w, h, ctype, pal, rows


def _self_check():
    c = Canvas(5, 3)
    c.fill(1, 1, 3, 1, 1)
    c.outline(0, 0, 5, 3, 2)
    data = png(c, [(1, 2, 3), (4, 5, 6)])
    w, h, t, pal, rows = read_png(data)
    assert (w, h, t) == (5, 3, 3) and pal[1] == (1, 2, 3) and rows == c.rows()
    p = packed(c, [(1, 2, 3), (4, 5, 6)])
    assert read_png(read_packed(p))[4] == c.rows()
    print('ok')


if __name__ == '__main__':
    _self_check()
