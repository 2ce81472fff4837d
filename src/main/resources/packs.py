#!/usr/bin/env python3
"""Writes res0.frf .. res4.frf beside this script: the entries of GameCanvas.resourceTable packed
at its offsets and sizes. Pictures are blank placeholders (plain fills), .fss tile data is a short
count then x, y, w, h, offX, offY, transform per tile, .fff the font map, .mid silent MIDI."""
import ast, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
src = open(os.path.join(HERE, '../java/GameCanvas.java'), encoding='utf-8').read()
t = src[src.index('{', src.index('resourceTable = new')):]
depth = 0
for end, ch in enumerate(t):
    depth += (ch == '{') - (ch == '}')
    if depth == 0:
        break
TABLE = ast.literal_eval(t[:end + 1].replace('new String[0][]', '{}').replace('{', '[').replace('}', ']'))

FONT_MAP = (''.join(map(chr, range(0x21, 0x60))) + 'ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÑÒÓÔÕÖØÙÚÛÜÝ'
            'ĄĆČĎĘĚĞİŁŃŇŒŘŚŞŠŤŮŹŻŽŸ¡¿')
CLEAR = -1


def img(w, h, colour, *rects, alpha=False):
    return (w, h, [(0, 0, w, h, colour)] + list(rects), alpha)


def font(colour):
    return img(96, 72, colour, *[(6 * i + 5, 0, 1, 72, CLEAR) for i in range(16)], alpha=True)


# Piece parts relative to the piece anchor: up pieces span y 0..17 (apex at the top), down pieces
# are anchored 3 px higher and span y 3..20; A = left edge, B = right edge, C = horizontal edge.
UA, UB, UC = (0, 0, 4, 3, -7, 10), (0, 0, 4, 3, 3, 10), (0, 0, 18, 3, -9, 14)
DA, DB, DC = (0, 0, 4, 3, -7, 7), (0, 0, 4, 3, 3, 7), (0, 0, 18, 3, -9, 3)
UGEM, DGEM = (0, 0, 4, 8, -2, 4), (0, 0, 4, 8, -2, 8)
FLAMES = [(6, 0, w, h, -w // 2, -h) for w, h in zip([4, 6, 8, 6, 4, 6, 8, 6], [8, 10, 12, 10, 8, 10, 12, 10])]
# kind marks, gem tiles 18-23 (kinds 3, 2, 1, 5, 6, 4)
MARKS = [0, 0xE000E0, 0xFFFF00, 0x00E0E0, 0xFF8000, 0x804000]
BUTTON = [(0, 0, 45, 13, -27, -2), (0, 13, 45, 13, -27, -2), (0, 0, 45, 13, -18, -2), (0, 13, 45, 13, -18, -2)]

PICTURES = {
    'ojom.png': img(96, 48, 0x803030), 'logo.png': img(80, 40, 0x305080),
    'intro.png': img(80, 110, 0x607040), 'finish.png': img(88, 100, 0x705080),
    'sfont_0.png': font(0xF0F0F0), 'sfont_0s1.png': font(0xFFD800),
    'back.png': img(12, 12, 0xC04040), 'next.png': img(12, 12, 0x40A040), 'pause.png': img(12, 12, 0x4060C0),
    'header_level1_0.png': img(64, 6, 0x3C2C1C), 'header_level2_0.png': img(64, 16, 0x4C3820),
    'header_level3_0.png': img(64, 8, 0x5C4428), 'header_level4_0.png': img(64, 16, 0x6C5030),
    'footer_level1_0.png': img(64, 14, 0x342414),
    'hud_level1_0.png': img(8, 18, 0x4A3470), 'hud_level1_1.png': img(64, 18, 0x3A2A60),
    'hud_level1_2.png': img(8, 18, 0x2E2050),
    'torch_flames0.png': img(14, 12, 0x604020, (6, 0, 8, 12, 0xFF9020)),
    'pillarTiles0.png': img(14, 26, 0x786450, (0, 6, 12, 10, 0x5A4A3A), (0, 16, 12, 10, 0x645242)),
    'wallTiles0.png': img(16, 26, 0x2A1E14, (0, 4, 16, 6, 0x32241A), (0, 10, 16, 8, 0x3A2A1E),
                          (0, 18, 16, 8, 0x30241A)),
    'menutastenTiles0.png': img(45, 26, 0x285090, (0, 13, 45, 13, 0x2C6A4C)),
    'flagTiles0.png': img(44, 16, 0x3C78B4, (22, 0, 22, 16, 0xFFE040), (24, 2, 18, 12, CLEAR), alpha=True),
    'tutorial_0.png': img(34, 40, 0x7A5A8A), 'tutorial_1.png': img(32, 44, 0x5A7A8A),
    'gems0.png': img(28, 8, 0xA0A0B0, (4, 4, 24, 4, 0xFFFFFF), *[(4 + 4 * i, 0, 4, 4, c) for i, c in enumerate(MARKS)]),
    'triangles_red0.png': img(18, 3, 0xE03030), 'triangles_blue0.png': img(18, 3, 0x3060F0),
    'triangles_green0.png': img(18, 3, 0x30C040), 'function_triangles0.png': img(10, 10, 0xE060A0),
    'levelbgrTiles0.png': img(20, 16, 0x303030, (16, 0, 4, 16, 0x607080)), 'hud_levelimg.png': img(30, 14, 0x603080),
    'stage_goldBgr.png': img(100, 84, 0xC09830), 'triangles_gold0.png': img(18, 8, 0xE0C040),
}

TILES = {
    'torch_flames.fss': [(0, 0, 6, 8, -3, 0)] + FLAMES,
    'pillarTiles.fss': [(0, 0, 14, 6, -7, 0), (0, 6, 12, 10, -6, 0), (0, 16, 12, 10, -6, 0), (0, 6, 12, 10, -6, 0)],
    'wallTiles.fss': [(0, 0, 16, 4), (0, 4, 16, 6), (0, 10, 16, 8), (0, 18, 16, 8), (0, 10, 16, 8)],
    'menutastenTiles.fss': BUTTON + BUTTON[:1],
    'flagTiles.fss': [(22, 0, 22, 16, -11, 0)] + [(0, 0, 22, 16, -11, 0)] * 11,
    # 0-9 swap frames (down, up), 10-17 idle / turn frames, 18-23 kind marks, 24-29 selection bars
    'gems.fss': [DGEM] * 5 + [UGEM] * 5 + [DGEM] * 4 + [UGEM] * 4 + [(4 + 4 * i, 0, 4, 4, -2, 8) for i in range(6)]
                + [(4, 4, w, 2, -w // 2, y) for y in (13, 2) for w in (6, 8, 10)] + [UGEM],
    # swap strips are B, C, A five apart; idle / turn strips four apart: down A C B, up B C A
    'triangles_red.fss': [DB] * 5 + [DC] * 5 + [DA] * 5 + [UB] * 5 + [UC] * 5 + [UA] * 5
                         + [DA] * 4 + [DC] * 4 + [DB] * 4 + [UB] * 4 + [UC] * 4 + [UA] * 4 + [UC],
    'function_triangles.fss': [(0, 0, 10, 10, -5, -5)] + [(0, 0, s, s, -s // 2, -s // 2) for s in (6, 8, 10)] * 6,
    'levelbgrTiles.fss': [(0, 0, 16, 16)] + [(16, 0, 4, 4, x, y) for y in (0, -4) for x in (0, -4)],
    'triangles_gold.fss': [UA, UB, UC, DA, DB, DC, UGEM, DGEM, (0, 0, 18, 8, -9, 4)],
    'sfont_0.fss': [(6 * (i % 16), 8 * (i // 16), 6, 8) for i in range(138)],
}


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(size, w, h, rects, alpha):
    pixels = [[0] * w for _ in range(h)]
    for x0, y0, rw, rh, colour in rects:
        for y in range(y0, y0 + rh):
            pixels[y][x0:x0 + rw] = [colour] * rw
    pix = lambda c: b'\0\0\0\0' if c < 0 else c.to_bytes(3, 'big') + (b'\xff' if alpha else b'')
    raw = b''.join(b'\0' + b''.join(pix(c) for c in row) for row in pixels)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6 if alpha else 2, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(raw, 9))
    pad = size - len(data) - 12
    assert pad == 0 or pad >= 12, pad
    return data + (chunk(b'paDd', bytes(pad - 12)) if pad else b'') + chunk(b'IEND', b'')


def vlq(n):
    out = [n & 0x7F]
    while n > 127:
        n >>= 7
        out.insert(0, n & 0x7F | 0x80)
    return bytes(out)


def midi(size):
    text = size - 30  # header 14, track header 8, text event 3 + length + text, end of track 4
    while 3 + len(vlq(text)) + text + 4 + 22 > size:
        text -= 1
    track = b'\0\xff\x01' + vlq(text) + b' ' * text + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def entry(name, size):
    if name in PICTURES:
        return png(size, *PICTURES[name])
    if name in TILES:
        return struct.pack('>h', len(TILES[name])) + b''.join(
            struct.pack('>BBBBbbb', *(tile + (0,) * (7 - len(tile)))) for tile in TILES[name])
    if name.endswith('.fff'):
        text = FONT_MAP.encode('utf-8')
        return (struct.pack('>H', len(text)) + text).ljust(size, b'\0')
    return midi(size)


if __name__ == '__main__':
    for index, entries in enumerate(TABLE):
        pack = b''
        for name, size, offset in entries:
            assert len(pack) == int(offset), name
            data = entry(name, int(size))
            assert len(data) == int(size), (name, len(data), size)
            pack += data
        open(os.path.join(HERE, 'res%d.frf' % index), 'wb').write(pack)
