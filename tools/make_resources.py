#!/usr/bin/python3
"""Writes the binary resources of src/main/resources and lists every file in /flen.txt.

Formats: ../shared notes on resources; /flen.txt lines are `name size` + CR LF, every file read
by size (readAll, readShorts, readInts, lookupValue) must be listed with its leading '/'.
Needs python3-pil and fonts-dejavu-core (Debian) for the font sheets.
"""
import math, os, struct, zlib
from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
FONTS = '/usr/share/fonts/truetype/dejavu/'


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def tables():
    # 64 x LE16 quarter-wave sine, 256 angle units per turn
    write('sintab.bin', b''.join(struct.pack('<H', round(65536 * math.sin(2 * math.pi * k / 256)))
                                 for k in range(64)))
    # 8 segment (start, delta) pairs, one 64-bit step mask, the four diagonal answers
    f = [round(math.atan((k + 0.5) / 64) * 128 / math.pi) for k in range(65)]
    bits = ''.join(str(f[n + 1] - f[n]) for n in range(64))
    mask = bytes(int(bits[i:i + 8], 2) for i in range(0, 64, 8))
    head = bytes.fromhex('40ff0001c00100ff400180ffc0ff8001')
    write('atan.bin', head + mask + bytes([32, 0, 224, 0, 96, 0, 160, 0]))


# ---- images ----

def png(w, h, pixels, palette, alpha=None):
    """Indexed PNG, PLTE right after IHDR (the recolouring readers need it at byte 33)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(bytes(c) for c in palette))
    if alpha:
        out += chunk(b'tRNS', bytes(alpha))
    return out + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')


def block(w, h, colour):
    return png(w, h, [0] * (w * h), [colour])


def spr(rects, palettes, colours, sheet):
    """.spr: frame rects (x, y, w, h, ox, oy), palettes of `colours` RGB triples, indexed PNG."""
    out = struct.pack('<H', len(rects)) + b''.join(struct.pack('<6h', *r) for r in rects)
    out += struct.pack('<HH', len(palettes), colours)
    return out + b''.join(bytes(c) for p in palettes for c in p) + sheet


# Font palettes 0-4 (text colours): white, yellow, black, grey, red. Entry 0 is transparent,
# entries 1-3 the colour at three coverage levels (tRNS).
TEXT_COLOURS = [(255, 255, 255), (255, 208, 64), (0, 0, 0), (160, 160, 160), (224, 64, 64)]
FONT_ALPHA = [0, 96, 176, 255]


def font_sheet(file, size):
    """Frame k = char 32 + k for 32..255; advance = frame width; 127-159 are blank."""
    font = ImageFont.truetype(FONTS + file, size)
    ascent, descent = font.getmetrics()
    h = ascent + descent
    widths = [max(1, round(font.getlength(chr(c)))) if not 127 <= c < 160 else 0 for c in range(32, 256)]
    rects, x, y = [], 0, 0
    for w in widths:
        if x + w > 256:
            x, y = 0, y + h
        rects.append((x, y, w, h, 0, 0))
        x += w
    sheet = Image.new('L', (256, y + h), 0)
    for c, (x, y, w, _, _, _) in zip(range(32, 256), rects):
        if w:
            glyph = Image.new('L', (w, h), 0)
            ImageDraw.Draw(glyph).text((0, 0), chr(c), font=font, fill=255)
            sheet.paste(glyph, (x, y))
    pixels = [min(3, (v + 42) // 85) for v in sheet.getdata()]
    plte = [(255, 255, 255)] * 4
    return rects, png(256, y + h, pixels, plte, FONT_ALPHA)


def images():
    for name, file, size in (('mfont0', 'DejaVuSans-Bold.ttf', 13), ('mfont1', 'DejaVuSans.ttf', 11)):
        rects, sheet = font_sheet(file, size)
        write(name + '.spr', spr(rects, [[c] * 4 for c in TEXT_COLOURS], 4, sheet))
        if name == 'mfont0':
            # the title font's sheet as a plain PNG, recoloured with the favourite team's colour
            write('bigfont.png', sheet)
    for k, colour in enumerate([(40, 80, 160), (160, 40, 40), (40, 140, 60)]):
        write('logo%d.png' % k, block(128, 64, colour))
    write('stippleblock.png', block(24, 24, (64, 96, 128)))
    write('stippleblock2.png', block(24, 24, (96, 128, 160)))
    # tinted with the favourite team's colour: an entry <= 128 scales black to the colour
    write('mbg.png', block(176, 220, (128, 128, 128)))
    write('t_header.png', block(176, 24, (128, 128, 128)))
    # menu player layers: the 31-colour palettes come from the caller; entries 1 and 7
    grey = [(k * 8, k * 8, k * 8) for k in range(31)]
    for k in range(5):
        write('menuplayer_pg%02d.spr' % k,
              spr([(0, 0, 16, 32, 0, 0)], [], 0, png(16, 32, [1] * 288 + [7] * 224, grey)))


# ---- texts ----
# Text ids: 28, 29, 37, 183, 434 are the code's; 620-644 the scripts' own (no id the code uses).
# Group 2 is loaded at start, 4 with the start-up menu, 3 with the front end; ranges do not overlap.
BACK, EMPTY, SELECT = 28, 29, 37
MORE_GAMES, PREDICTOR = 183, 434
(MAIN_TITLE, PLAY, OPTIONS, HELP, ABOUT, EXIT, BACK_ROW, HELP_BODY, ABOUT_BODY, FIRST_TITLE,
 CONTINUE, EXIT_TITLE, YES, NO, NOT_READY, FIRST_BODY) = range(620, 636)
START_TITLE, SOUND_ON, SOUND_OFF, LANG_TITLE, LANG_BASE = range(640, 645)
LANGUAGES = ['English (UK)', 'English (US)']


def texts(lang):
    uk = lang == 0
    return {
        2: {BACK: 'Back', EMPTY: '', SELECT: 'Select'},
        3: {MORE_GAMES: 'More games', PREDICTOR: 'Match predictor',
            MAIN_TITLE: 'Football' if uk else 'Soccer', PLAY: 'Play', OPTIONS: 'Options',
            HELP: 'Help', ABOUT: 'About', EXIT: 'Exit', BACK_ROW: 'Back',
            HELP_BODY: 'Up and down move the highlight. Fire or the left soft key selects the '
                       'highlighted entry, and the right soft key goes back.',
            ABOUT_BODY: 'Version \\0',
            FIRST_TITLE: 'Welcome', FIRST_BODY: 'Choose your ' + ('favourite' if uk else 'favorite')
                                                 + ' team later in the game.',
            CONTINUE: 'Continue', EXIT_TITLE: 'Exit the game?', YES: 'Yes', NO: 'No',
            NOT_READY: 'Not available yet'},
        4: dict([(START_TITLE, 'Sound'), (SOUND_ON, 'Sound on'), (SOUND_OFF, 'Sound off'),
                 (LANG_TITLE, 'Language')] + [(LANG_BASE + i, n) for i, n in enumerate(LANGUAGES)]),
    }


def text_group(entries):
    """u8 encoding 1, LE16 first id, LE16 count, LE16 lengths, texts; ids without a text are empty."""
    first, last = min(entries), max(entries)
    strings = [entries.get(i, '').encode('latin-1') for i in range(first, last + 1)]
    out = struct.pack('<BHH', 1, first, len(strings)) + b''.join(struct.pack('<H', len(s)) for s in strings)
    return out + b''.join(strings)


def text_files():
    # /hdr: language count, fallback, 7 entries per language (5 = loading title, 6 = help), 1 byte per char
    hdr = bytes([len(LANGUAGES), 0, 7, 1])
    for lang in range(len(LANGUAGES)):
        for s in ['', '', '', '', '', 'Loading...', 'Up/down: move. Fire: select. Right soft key: back.']:
            hdr += struct.pack('<H', len(s)) + s.encode('latin-1')
        for group, entries in texts(lang).items():
            write('text%d_%d.bin' % (lang, group), text_group(entries))
    write('hdr', hdr)


# ---- menu scripts (layout: /work/notes/menus-spec.md) ----
E_BG, E_BAR, E_TITLE, E_LABEL, E_BODY = range(5)
CHUNK = [bytes([5, 1, 176, 220]) + bytes.fromhex('0c2a4a' '0c2a4a' '000000') + bytes([0, 255]),
         bytes([5, 1, 160, 16]) + bytes.fromhex('2e6db4' 'ffffff' '000000') + bytes([0, 255]),
         bytes([7, 1, 176, 16, 0, 0, 0, 0, 0]),                   # title, font tile 0
         bytes([7, 1, 144, 12, 0, 0, 0, 1, 0]),                   # entry label, font tile 1
         bytes([8, 1, 160, 140, 0, 0, 0, 1, 0, 0, 255, 255, 254])]  # wrapped text, no fill
T_ENTRY, T_TITLE, T_INPUT, T_BODY = range(4)


def box(op, x, y, w, h):
    return bytes([op]) + struct.pack('<4H', x, y, w, h)


TEMPLATES = [
    box(0x40, 0, 0, 160, 16) + bytes([1, E_BAR]) + box(2, 0, 2, 160, 12) + bytes([E_LABEL, 2]),
    box(2, 0, 0, 176, 16) + bytes([E_TITLE, 2]),
    box(0, 0, 0, 0, 0) + bytes([0]),
    box(2, 0, 0, 160, 140) + bytes([E_BODY, 0]),
]


def text_patch(elem, tid):
    return bytes([elem, 3, 2]) + struct.pack('>H', tid)


def entry(group, action, arg, gv=None):
    return bytes([group << 4 | action, arg]) + (bytes([gv]) if gv is not None else b'')


def call(template, x, y, w, h, patches, entries=None, command=255):
    out = box(0x83 if entries is not None else 3, x, y, w, h) + bytes([template, len(patches)]) + b''.join(patches)
    if entries is not None:
        out += struct.pack('<I', command << 24) + bytes([len(entries)]) + entries
    return out


def title(tid):
    return call(T_TITLE, 0, 24, 176, 16, [text_patch(E_TITLE, tid)])


def row(i, patches, entries, command=255):
    return call(T_ENTRY, 8, 56 + 20 * i, 160, 16, patches, entries, command)


def label(tid):
    return [text_patch(E_LABEL, tid)]


def body(tid):
    return call(T_BODY, 8, 48, 160, 140, [text_patch(E_BODY, tid)])


# input actions: save and go, go, increase, decrease, save and runState, set a gameVar
SAVE_GO, GO, INC, DEC, RUN, SET = 0, 1, 4, 5, 6, 7
LEFT, RIGHT, UP, DOWN, BACK_KEY, ENTER = 0, 1, 2, 3, 5, 6   # key groups (ENTER: fire or left soft key)


def screen(hints, children, params=b''):
    """Record: hint tile 1, palette 0, hint ids, black strip, position, cursor entries, params."""
    cursor = sum(1 for c in children if c[0] == 0x83)
    root = box(0x80, 0, 0, 176, 220) + bytes([len(children), E_BG]) + b''.join(children)
    return (bytes([1, 0]) + struct.pack('>HH', *hints) + bytes([255, 0x12, cursor, len(params)])
            + params + bytes(4) + root)


def text_screen(tid, text):
    keys = entry(BACK_KEY, GO, 1) + entry(ENTER, GO, 1)
    return screen((SELECT, BACK), [title(tid), body(text), call(T_INPUT, 0, 0, 0, 0, [], keys)])


def menu_file(sprites, fonts, start, screens, count):
    """Header, sprite list, template table, screen table, records, element chunk, font table."""
    out = bytearray(17)
    out[16] = start
    sprite_at = len(out)
    out += bytes([len(sprites)]) + b''.join(n.encode() + b'\0\0\0' for n in sprites)
    template_at = len(out)
    out += bytes(2 * len(TEMPLATES))
    for t, body_ in enumerate(TEMPLATES):
        struct.pack_into('<H', out, template_at + 2 * t, len(out))
        out += b'\0\0' + body_                                  # ignored byte, no highlight patches
    table_at = len(out)
    out += bytes(1 + 2 * count)
    out[table_at] = count
    offsets = {}
    for rec in dict.fromkeys(screens.get(s, screens['stub']) for s in range(count)):
        offsets[rec] = len(out)
        out += rec
    for s in range(count):
        struct.pack_into('<H', out, table_at + 1 + 2 * s, offsets[screens.get(s, screens['stub'])])
    chunk_at = len(out)
    table = b''
    pos = 2 * len(CHUNK)
    for e in CHUNK:
        table += struct.pack('<H', pos)
        pos += len(e)
    out += table + b''.join(CHUNK)
    fonts_at = len(out)
    out += b''.join(bytes([f, 0, 0, 0, 0, 0]) for f in fonts)
    struct.pack_into('<HHHHHHH', out, 2, table_at, template_at, chunk_at, fonts_at, 0, sprite_at, 0)
    return bytes(out)


def menus():
    # start-up menu: 1 language (activeParams[0] linked to gameVars[2], cycled by the arrows,
    # shows text LANG_BASE + activeParams[0]), 2 sound choice (command 7 runs
    # runState(2, gameVars[0]): logos, then the front end)
    cycle = entry(LEFT, DEC, 0) + entry(UP, DEC, 0) + entry(RIGHT, INC, 0) + entry(DOWN, INC, 0) + entry(ENTER, SAVE_GO, 2)
    language = row(0, label(LANG_BASE) + [bytes([E_LABEL, 5, 0x81, 0])], cycle)
    language_param = bytes([0, 0xC0 | len(LANGUAGES)]) + struct.pack('<I', 2)
    start = screen((SELECT, BACK), [title(START_TITLE)] + [
        row(i, label(tid), entry(ENTER, SET, i, 0) + entry(BACK_KEY, GO, 1), command=7)
        for i, tid in enumerate((SOUND_ON, SOUND_OFF))])
    write('menu02.bin', menu_file(['/mfont0.spr', '/mfont1.spr'], [0, 1], 1, {
        'stub': start, 1: screen((SELECT, EMPTY), [title(LANG_TITLE), language], language_param)}, 3))

    # front end: main menu 1/2/3 (5, 6 or 7 entries), first run 13, exit question 23
    def main_menu(extra):
        rows = [(PLAY, 10), (OPTIONS, 9), (HELP, 7), (ABOUT, 6)]
        children = [title(MAIN_TITLE)] + [row(i, label(t), entry(ENTER, GO, s)) for i, (t, s) in enumerate(rows)]
        # more games / match predictor: label id from gameVars[208 + p], commands 138 / 139
        children += [row(4 + p, [bytes([E_LABEL, 3, 0x82, p])], b'', command=138 + p) for p in range(extra)]
        children.append(row(4 + extra, label(EXIT), entry(ENTER, RUN, 1)))
        params = b''.join(bytes([p, 0x40]) + struct.pack('<I', 208 + p) for p in range(extra))
        return screen((SELECT, EMPTY), children, params)

    back_to_menu = entry(BACK_KEY, GO, 1)
    write('menu01.bin', menu_file([''] * 14 + ['/mfont0.spr', '/mfont1.spr'] + [''] * 2, [14, 15], 1, {
        'stub': text_screen(NOT_READY, NOT_READY),
        1: main_menu(0), 2: main_menu(1), 3: main_menu(2),
        6: text_screen(ABOUT, ABOUT_BODY), 10: text_screen(PLAY, NOT_READY), 7: text_screen(HELP, HELP_BODY),
        9: screen((SELECT, BACK), [title(OPTIONS), row(0, label(BACK_ROW), entry(ENTER, SAVE_GO, 1) + entry(BACK_KEY, SAVE_GO, 1))]),
        13: screen((SELECT, EMPTY), [title(FIRST_TITLE), body(FIRST_BODY),
                                     row(6, label(CONTINUE), entry(ENTER, SET, 1, 205) + entry(ENTER, GO, 1))]),
        23: screen((SELECT, BACK), [title(EXIT_TITLE), row(0, label(YES), entry(ENTER, RUN, 1) + back_to_menu),
                                    row(1, label(NO), entry(ENTER, GO, 1) + back_to_menu)]),
    }, 46))


def team_data():
    """One league of one team, 18 players: enough for the favourite-team tint of the front end."""
    colours = [0xC02020, 0xFFFFFF, 0x2040C0, 0x000000]
    team = b'Team A'.ljust(16, b'\0') + b'TMA' + bytes([1, 0, 3, 1, 2, 1, 0, 3, 0, 0, 70])
    for p in range(18):
        name = b'Player %d' % (p + 1)
        team += bytes([len(name)]) + name + struct.pack('<I', 0x24924924) + bytes(2)   # ten 3-bit ratings 4 (= 70)
    colour_at = 1 + 4
    league_at = colour_at + 4 * len(colours)
    team_at = league_at + 1 + 4
    out = bytes([1]) + struct.pack('<I', league_at)
    out += b''.join(struct.pack('<I', c)[:3] + bytes([k + 1]) for k, c in enumerate(colours))
    out += bytes([1]) + struct.pack('<I', team_at) + team
    write('tdata.bin', out)


def flen():
    names = sorted(n for n in os.listdir(OUT) if n != 'flen.txt')
    lines = ''.join('/%s %d\r\n' % (n, os.path.getsize(os.path.join(OUT, n))) for n in names)
    write('flen.txt', lines.encode('latin-1'))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    tables()
    images()
    text_files()
    menus()
    team_data()
    import match_resources
    match_resources.write_all(write)
    flen()
