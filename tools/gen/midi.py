#!/usr/bin/env python3
"""Music: Standard MIDI Files and the track bundle /sd.hy (GameCanvas.loadMusicData).

    import midi
    song = midi.smf(tempo_bpm=120, program=0, notes=[(60, 1), (64, 1), (None, 2)])
    data = midi.encode_bundle([song, ...])        # bytes of /sd.hy
    midi.decode_bundle(data)                      # back to the list of files, for checks
    midi.check_smf(song)                          # raises on a malformed file

A note is (key, beats) or (key, beats, velocity); key None is a rest. A track may also be given
as several voices (lists of notes) that play at once (`smf(voices=[...])`, one MIDI channel each).

/sd.hy layout (big-endian): i16 N; (N + 1) x u16 offsets (offset[i+1] - offset[i] is the length
of file i; the encoder writes offset[0] = 0); then the N files one after the other. The game
plays file `GameCanvas.currentTrack` with Manager.createPlayer(stream, "audio/midi"), looping.

    python3 midi.py       # self-check
"""
import struct

DIVISION = 96  # ticks per quarter note


def _varlen(n):
    if n < 0:
        raise ValueError('negative delta')
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7F))
        n >>= 7
    return bytes(reversed(out))


def _chunk(kind, body):
    return kind + struct.pack('>I', len(body)) + body


def smf(notes=None, tempo_bpm=120, program=0, voices=None, channel_programs=None):
    """Bytes of a format 0 Standard MIDI File. notes: one voice; voices: several played together
    (voice i on channel i, with program channel_programs[i] or `program`)."""
    if voices is None:
        voices = [notes]
    events = []  # (tick, order, bytes)
    for ch, voice in enumerate(voices):
        prog = program if channel_programs is None else channel_programs[ch]
        events.append((0, 0, bytes([0xC0 | ch, prog & 0x7F])))
        tick = 0
        for note in voice:
            key, beats = note[0], note[1]
            vel = note[2] if len(note) > 2 else 96
            length = int(round(beats * DIVISION))
            if key is not None:
                events.append((tick, 2, bytes([0x90 | ch, key, vel])))
                events.append((tick + length - 1, 1, bytes([0x80 | ch, key, 0])))
            tick += length
    end = max(t for t, _, _ in events) + 1
    events.sort(key=lambda e: (e[0], e[1]))
    track = bytearray()
    tempo = int(60000000 / tempo_bpm)
    track += b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big')
    track += b'\x00\xff\x58\x04\x04\x02\x18\x08'
    last = 0
    for t, _, ev in events:
        track += _varlen(t - last) + ev
        last = t
    track += _varlen(end - last) + b'\xff\x2f\x00'
    return _chunk(b'MThd', struct.pack('>HHH', 0, 1, DIVISION)) + _chunk(b'MTrk', bytes(track))


def check_smf(data):
    """Raises ValueError unless data is a well-formed format 0/1 SMF whose tracks end properly;
    returns the number of note-on events."""
    if data[:4] != b'MThd' or struct.unpack('>I', data[4:8])[0] != 6:
        raise ValueError('no MThd header')
    fmt, ntrks, div = struct.unpack('>HHH', data[8:14])
    pos = 14
    notes = 0
    for _ in range(ntrks):
        if data[pos:pos + 4] != b'MTrk':
            raise ValueError('no MTrk chunk')
        n, = struct.unpack('>I', data[pos + 4:pos + 8])
        body = data[pos + 8:pos + 8 + n]
        if len(body) != n or not body.endswith(b'\xff\x2f\x00'):
            raise ValueError('track does not end with End of Track')
        i = 0
        status = 0
        while i < len(body):
            while body[i] & 0x80:
                i += 1
            i += 1
            b = body[i]
            if b == 0xFF:
                ln = body[i + 2]
                i += 3 + ln
                continue
            if b & 0x80:
                status = b
                i += 1
            kind = status & 0xF0
            if kind in (0xC0, 0xD0):
                i += 1
            else:
                if kind == 0x90 and body[i + 1] > 0:
                    notes += 1
                i += 2
        pos += 8 + n
    if pos != len(data):
        raise ValueError('trailing bytes')
    return notes


def encode_bundle(files):
    """Bytes of /sd.hy holding the given MIDI files (track i = files[i])."""
    out = bytearray(struct.pack('>h', len(files)))
    offset = 0
    out += struct.pack('>H', 0)
    for f in files:
        offset += len(f)
        if offset > 0xFFFF:
            raise ValueError('the offsets are u16: at most 65535 bytes of music')
        out += struct.pack('>H', offset)
    for f in files:
        out += f
    return bytes(out)


def decode_bundle(data):
    n, = struct.unpack_from('>h', data, 0)
    offsets = struct.unpack_from('>%dH' % (n + 1), data, 2)
    base = 2 + 2 * (n + 1)
    files = []
    pos = base
    for i in range(n):
        ln = offsets[i + 1] - offsets[i]
        files.append(data[pos:pos + ln])
        pos += ln
    if pos != len(data):
        raise ValueError('bundle has %d bytes left over' % (len(data) - pos))
    return files


def _self_check():
    a = smf([(60, 1), (None, 0.5), (67, 0.5, 80)])
    b = smf(voices=[[(72, 2)], [(48, 1), (55, 1)]], channel_programs=[0, 32])
    assert check_smf(a) == 2 and check_smf(b) == 3
    assert decode_bundle(encode_bundle([a, b])) == [a, b]
    print('ok')


if __name__ == '__main__':
    _self_check()
