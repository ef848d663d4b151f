#!/usr/bin/env python3
"""Builds the resource packs into src/main/resources from the sources under res/.

res/<pack>/<entry>.<kind> becomes entry <entry> of the JAR resource /<pack> (id = pack * 1024 +
entry). A pack is u16 count, count x u32 size, then the entries back to back (big-endian);
missing entries are empty. Kinds:
  .txt     text bank: one UTF-8 string a line -> u16 n, n x (u16 length, bytes)
  .pal     palette: RRGGBB colours -> their bytes, then CRC-32 of "PLTE" + bytes
  .sprites sprite set: u16 n, n frames of ten s16, then a PNG file holding the frames
  .image   plain PNG file, drawn from the same lines as a sprite set
  .hex     raw bytes, written as hex
  .sound   "silence <ms>" -> a silent WAV file (8 kHz, 8-bit mono)
  .font    bitmap font: a sprite set whose frames are glyphs, drawn from glyph art (see below)
Sprite sets and images: "image <width> <height> <colour 0> <colour 1> ..." makes an indexed PNG
filled with colour 0; each "frame <x> <y> <width> <height> <offsetX> <offsetY> <extentX>
<extentY> <spanX> <spanY> [<colour>]" fills its rectangle with that colour (default 1).
Fonts: "glyphs <file>" names the glyph art (under res/, see res/font.art); "colours <c0> <c1> <c2>"
gives the PNG palette: c0 transparent (tRNS), c1 the one-pixel edge the build draws around the
body, c2 the body; "font <scale> <top> <line height> <baseline> <default advance>" scales the art
and puts the body's top row <top> pixels below the pen; "caps" makes a-z share the images of A-Z.
A frame per character, codes ascending: x y width height 0 <top - 1> code 0 advance spanY, where
spanY of frames 0, 1, 2 is the line height, the baseline and the default advance.
In every source but .txt, '#' starts a comment.
"""
import os, struct, sys, zlib

RES = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(RES, '..', 'src', 'main', 'resources')


def words(text):
    return [w for line in text.splitlines() for w in line.split('#')[0].split()]


def lines(text):
    return [line.split('#')[0].split() for line in text.splitlines() if line.split('#')[0].strip()]


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def picture(text):
    frames = []
    for line in lines(text):
        if line[0] == 'image':
            width, height = int(line[1]), int(line[2])
            colours = bytes.fromhex(''.join(line[3:]))
            pixels = bytearray(width * height)
        elif line[0] == 'frame':
            values = [int(v) for v in line[1:]]
            x, y, w, h = values[:4]
            for row in range(y, y + h):
                pixels[row * width + x:row * width + x + w] = bytes([values[10] if len(values) > 10 else 1]) * w
            frames.append(values[:10])
    return frames, png(width, height, colours, pixels)


def png(width, height, colours, pixels, alpha=b''):
    rows = b''.join(b'\0' + pixels[r * width:(r + 1) * width] for r in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', colours) + (chunk(b'tRNS', alpha) if alpha else b'')
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def text_bank(text):
    strings = text.split('\n')
    if strings[-1] == '':
        strings.pop()
    data = [s.encode('utf-8') for s in strings]
    return struct.pack('>H', len(data)) + b''.join(struct.pack('>H', len(d)) + d for d in data)


def palette(text):
    data = bytes.fromhex(''.join(words(text)))
    return data + struct.pack('>I', zlib.crc32(b'PLTE' + data))


def sprites(text, picture=picture):
    frames, image = picture(text)
    return struct.pack('>H', len(frames)) + b''.join(struct.pack('>10h', *f) for f in frames) + image


def glyphs(text):
    spec = {line[0]: line[1:] for line in lines(text)}
    scale, top, height, baseline, default = [int(v) for v in spec['font']]
    art = {}
    with open(os.path.join(RES, spec['glyphs'][0]), encoding='utf-8') as f:
        for word in words(f.read()):
            if set(word) <= set('X.'):
                art[code] += [''.join(c * scale for c in word)] * scale
            else:
                code = int(word, 16)
                art[code] = []
    drawn = [c for c in sorted(art) if not ('caps' in spec and 0x61 <= c <= 0x7a)]
    width, cell, x, y, places = 256, 9 * scale + 2, 0, 0, {}
    for code in drawn:
        w = len(art[code][0]) + 2
        if x + w > width:
            x, y = 0, y + cell
        places[code] = (x, y, w)
        x += w
    pixels = bytearray(width * (y + cell))
    for code in drawn:
        x, y, w = places[code]
        body = [(y + r + 1, x + c + 1) for r, row in enumerate(art[code]) for c, v in enumerate(row) if v == 'X']
        for r, c in body:
            for p in ((r - 1) * width + c - 1, r * width + c - 1, (r + 1) * width + c - 1):
                pixels[p:p + 3] = bytes(max(v, 1) for v in pixels[p:p + 3])
        for r, c in body:
            pixels[r * width + c] = 2
    frames = []
    for code in sorted(art):
        x, y, w = places.get(code, places.get(code - 32))
        frames.append([x, y, w, cell, 0, top - 1, code, 0, w - 1, 0])
    for i, value in enumerate((height, baseline, default)):
        frames[i][9] = value
    return frames, png(width, len(pixels) // width, bytes.fromhex(''.join(spec['colours'])), pixels, b'\0')


def sound(text):
    count = 8000 * int(words(text)[1]) // 1000
    return (b'RIFF' + struct.pack('<I', 36 + count) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', count) + b'\x80' * count)


KINDS = {'.txt': text_bank, '.pal': palette, '.sprites': sprites, '.image': lambda t: picture(t)[1],
         '.hex': lambda t: bytes.fromhex(''.join(words(t))), '.sound': sound,
         '.font': lambda t: sprites(t, glyphs)}


def main():
    for pack in sorted(os.listdir(RES)):
        folder = os.path.join(RES, pack)
        if not (pack.isdigit() and os.path.isdir(folder)):
            continue
        entries = {}
        for name in os.listdir(folder):
            entry, kind = os.path.splitext(name)
            with open(os.path.join(folder, name), encoding='utf-8', newline='') as f:
                entries[int(entry)] = KINDS[kind](f.read())
        count = max(entries) + 1
        data = [entries.get(i, b'') for i in range(count)]
        os.makedirs(OUT, exist_ok=True)
        with open(os.path.join(OUT, pack), 'wb') as f:
            f.write(struct.pack('>H', count) + b''.join(struct.pack('>I', len(d)) for d in data) + b''.join(data))
        print('pack %s: %d entries' % (pack, count), file=sys.stderr)


if __name__ == '__main__':
    main()
