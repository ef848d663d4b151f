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
  .lines   chapter text: one UTF-8 line each (\\n inside a line is a newline), after a line
           holding their count; line ids count from 0
  .chapter chapter table, one item a line (records, options, effects each numbered from 0):
             options <per record> enter <effects> exit <effects> effects <per option>
             key <name> <start value>       (-5 takes the value the previous chapter left)
             record head <text> body <text> foot <text> kind <k> [text <text>] enter <effect>...
                    exit <effect>... options <option>...   (kind -1: no opening line and no text)
             option to <record> text <text> check <0|1> effects <effect>...
             effect <key> <op> <value> [if <cond> <limit> else <text>]
           ops add sub mul div set scale keep; conds gt lt eq ne (on the key's working value)
Sprite sets and images: "image <width> <height> <colour 0> <colour 1> ..." makes an indexed PNG
filled with colour 0; each "frame <x> <y> <width> <height> <offsetX> <offsetY> <extentX>
<extentY> <spanX> <spanY> [<colour>]" fills its rectangle with that colour (default 1).
Fonts: "glyphs <file>" names the glyph art (under res/, see res/font.art); "colours <c0> <c1> <c2>"
gives the PNG palette: c0 transparent (tRNS), c1 the one-pixel edge the build draws around the
body, c2 the body; "font <scale> <top> <line height> <baseline> <default advance>" scales the art
and puts the body's top row <top> pixels below the pen; "caps" makes a-z share the images of A-Z.
A frame per character, codes ascending: x y width height 0 <top - 1> code 0 advance spanY, where
spanY of frames 0, 1, 2 is the line height, the baseline and the default advance.
In every source but .txt and .lines, '#' starts a comment.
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


def chapter_lines(text):
    rows = text.split('\n')
    if rows[-1] == '':
        rows.pop()
    return ('%d\n' % len(rows) + ''.join(r + '\n' for r in rows)).encode('utf-8')


OPS = ['add', 'sub', 'mul', 'div', 'set', 'scale', 'keep']
CONDS = ['gt', 'lt', 'eq', 'ne']


def fields(words, names):
    found, name = {}, None
    for w in words:
        if w in names:
            name = w
            found[name] = []
        else:
            found[name].append(w)
    return found


def shorts(values):
    return struct.pack('>h', len(values)) + b''.join(struct.pack('>h', int(v)) for v in values)


def chapter(text):
    keys, tables, counts = [], [b'', b'', b''], [0, 0, 0]
    for line in lines(text):
        kind, rest = line[0], line[1:]
        if kind == 'options':
            f = fields(line, ['options', 'enter', 'exit', 'effects'])
            header = bytes(int(f[n][0]) for n in ['options', 'enter', 'exit', 'effects'])
        elif kind == 'key':
            name = rest[0].encode('latin-1')
            keys.append((rest[0], struct.pack('>h', len(name)) + name + struct.pack('>hi', 0, int(rest[1]))))
        elif kind == 'record':
            f = fields(rest, ['head', 'body', 'foot', 'kind', 'text', 'enter', 'exit', 'options'])
            data = struct.pack('>5h', counts[0], *(int(f[n][0]) for n in ['head', 'body', 'foot', 'kind']))
            if int(f['kind'][0]) != -1:
                data += struct.pack('>h', int(f['text'][0]))
            tables[0] += data + shorts(f['enter']) + shorts(f['exit']) + shorts(f['options'])
            counts[0] += 1
        elif kind == 'option':
            f = fields(rest, ['to', 'text', 'check', 'effects'])
            tables[1] += struct.pack('>hhb', int(f['to'][0]), int(f['text'][0]), int(f['check'][0])) + shorts(f['effects'])
            counts[1] += 1
        elif kind == 'effect':
            target = [k[0] for k in keys].index(rest[0])
            cond, limit, jump = 0, 0, -1
            if len(rest) > 3:
                cond, limit, jump = CONDS.index(rest[4]) + 1, int(rest[5]), int(rest[7])
            # mode 0: the value is the operand
            tables[2] += struct.pack('>hibbbbibh', target, int(rest[2]), 0, 0, 0, OPS.index(rest[1]) + 1, limit, cond, jump)
            counts[2] += 1
    return header + struct.pack('>h', len(keys)) + b''.join(k[1] for k in keys) + b''.join(
        struct.pack('>h', c) + t for c, t in zip(counts, tables))


KINDS = {'.txt': text_bank, '.pal': palette, '.sprites': sprites, '.image': lambda t: picture(t)[1],
         '.hex': lambda t: bytes.fromhex(''.join(words(t))), '.sound': sound,
         '.font': lambda t: sprites(t, glyphs), '.lines': chapter_lines, '.chapter': chapter}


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
