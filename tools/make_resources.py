#!/usr/bin/python3
"""Writes the binary resources of src/main/resources and lists every file in /flen.txt.

Formats: ../shared notes on resources; /flen.txt lines are `name size` + CR LF, every file read
by size (readAll, readShorts, readInts, getSize) must be listed with its leading '/'.
Needs python3-pil and fonts-dejavu-core (Debian) for the font sheets.
"""
import math, os, random, struct, zlib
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
        palettes = [[c] * 4 for c in TEXT_COLOURS]
        if name == 'mfont0':
            palettes[2] = palettes[0]   # the big font's palette, white until the team recolours it
        write(name + '.spr', spr(rects, palettes, 4, sheet))
        if name == 'mfont0':
            # the title font's sheet as a plain PNG, recoloured with the favourite team's colour
            write('bigfont.png', sheet)
    for k, colour in enumerate([(40, 80, 160), (160, 40, 40), (40, 140, 60)]):
        write('logo%d.png' % k, block(128, 64, colour))
    write('stippleblock.png', block(24, 24, (64, 96, 128)))
    write('stippleblock2.png', block(24, 24, (96, 128, 160)))
    # tinted with the favourite team's colour: an entry <= 128 scales black to the colour
    write('mbg.png', block(176, 220, (96, 96, 96)))
    write('t_header.png', block(176, 24, (64, 64, 64)))
    # menu player layers: the 31-colour palettes come from the caller; entries 1 and 7
    grey = [(k * 8, k * 8, k * 8) for k in range(31)]
    # the career's position picker (widget 41): a small pitch (slot 25) and markers (slot 26), frame
    # role * 2 + 1 for the chosen position
    write('minipitch.png', block(72, 48, (40, 120, 60)))
    marks = [(0, 0, 0), (160, 160, 160), (255, 208, 64)]
    write('posmarks.spr', spr([(8 * k, 0, 8, 8, 4, 4) for k in range(8)], [], 0,
                              png(64, 8, [1 + (x // 8) % 2 for y in range(8) for x in range(64)], marks)))
    # the career's rating stars (widget 8: frame 0 full, 1 empty; slot 12) and radar (code 44: frame 0 the
    # ground, 1 + language an overlay; slot 21)
    star = [1 + k // 10 if abs(k % 10 - 4.5) + abs(y - 4.5) <= 5 else 0 for y in range(10) for k in range(20)]
    write('stars.spr', spr([(0, 0, 10, 10, 0, 0), (10, 0, 10, 10, 0, 0)], [], 0,
                           png(20, 10, star, [(0, 0, 0), (255, 208, 64), (90, 90, 90)], [0, 255, 255])))
    ground = [1 if x < 48 and (x - 23.5) ** 2 + (y - 23.5) ** 2 <= 23 ** 2 else 0 for y in range(48) for x in range(144)]
    write('radar.spr', spr([(48 * k, 0, 48, 48, 0, 0) for k in range(3)], [], 0,
                           png(144, 48, ground, [(0, 0, 0), (20, 40, 70)], [0, 255])))
    for k in range(5):
        write('menuplayer_pg%02d.spr' % k,
              spr([(0, 0, 16, 32, 0, 0)], [], 0, png(16, 32, [1] * 288 + [7] * 224, grey)))


# ---- texts ----
# Text ids: 28, 29, 37, 183, 434 are the code's; 1000-1024 the scripts' own (no id the code uses;
# the code's commentary and manager texts take ids up to 698).
# Group 2 is loaded at start, 4 with the start-up menu, 3 with the front end; ranges do not overlap.
BACK, EMPTY, SELECT = 28, 29, 37
MORE_GAMES, PREDICTOR = 183, 434
(MAIN_TITLE, PLAY, OPTIONS, HELP, ABOUT, EXIT, BACK_ROW, HELP_BODY, ABOUT_BODY, FIRST_TITLE,
 CONTINUE, EXIT_TITLE, YES, NO, NOT_READY, FIRST_BODY) = range(1000, 1016)
START_TITLE, SOUND_ON, SOUND_OFF, LANG_TITLE, LANG_BASE = range(1020, 1025)
LANGUAGES = ['English (UK)', 'English (US)']


def texts(lang):
    uk = lang == 0
    return {
        2: {BACK: 'Back', EMPTY: '', SELECT: 'Select', HELP_TIPS: 'Tips', 35: 'Friendly match', 36: 'Season'},
        3: {MORE_GAMES: 'More games', PREDICTOR: 'Match predictor',
            **option_texts(),
            **match_texts(3),
            **team_texts(),
            **link_texts(),
            **season_texts(),
            **cup_texts(),
            **career_texts(),
            MAIN_TITLE: 'Football' if uk else 'Soccer', PLAY: 'Play', OPTIONS: 'Options',
            HELP: 'Help', ABOUT: 'About', EXIT: 'Exit', BACK_ROW: 'Back',
            HELP_BODY: 'Up and down move the highlight. Fire or the left soft key selects the '
                       'highlighted entry, and the right soft key goes back.',
            ABOUT_BODY: 'Version \\0',
            FIRST_TITLE: 'Welcome', FIRST_BODY: 'Choose your ' + ('favourite' if uk else 'favorite')
                                                 + ' team: the menus take its colours.',
            FAVOURITE: ('Favourite' if uk else 'Favorite') + ' team',
            CONTINUE: 'Continue', EXIT_TITLE: 'Exit the game?', YES: 'Yes', NO: 'No',
            NOT_READY: 'Not available yet'},
        4: dict([(START_TITLE, 'Sound'), (SOUND_ON, 'Sound on'), (SOUND_OFF, 'Sound off'),
                 (LANG_TITLE, 'Language')] + [(LANG_BASE + i, n) for i, n in enumerate(LANGUAGES)]),
        5: match_texts(5),
    }


# Options, help and about: the code's help ids (titles 33, 91, 92, 93; pages 249-254 and 261-275 of
# actions 81/82, single texts 177/178 of actions 83/84) and the scripts' own 1026-1079.
(OPT_SOUND, OPT_VIBRA, OPT_LANG, OPT_LENGTH, OPT_WEATHER, OPT_LEVEL, ON, OFF) = range(1026, 1034)
LENGTHS, WEATHERS, LEVELS, HELP_QUICK, LANG_NAMES = 1034, 1037, 1040, 1043, 1045
HELP_TIPS, HELP_MODES, HELP_CONTROLS, HELP_RULES = 33, 91, 92, 93
CONTROLS = ['Menus: up and down move the highlight, left and right change a value, fire or the left soft key '
            'selects and the right soft key goes back. Here left and right turn the pages.',
            'Running: in a match the arrows or the keys 2, 4, 6 and 8 run with the player you control.',
            'Passing and shooting: with the ball, fire passes, and near the goal it shoots. The meter sets '
            'the power.',
            'Defending: without the ball, fire tackles. The player nearest the ball is chosen for you.',
            'Set pieces: at corners and free kicks aim with the arrows and kick with fire. At penalties aim '
            'with the arrows and confirm with fire, then hold 0 and let go to shoot.',
            'Pause: the left soft key pauses the match and opens the match menu.']
RULES = ['Two teams of eleven try to score in the other goal; more goals at the end wins.',
         'Kick-off: each half, and the play after a goal, starts from the centre spot.',
         'Throw-in: when the ball crosses a touchline, the other team throws it back in.',
         'Corner: when a defender puts the ball over his own goal line, the attackers take a corner.',
         'Goal kick: when an attacker puts the ball over the goal line, the keeper kicks it out.',
         'Free kick: a foul gives the other team a free kick where it happened.',
         'Penalty: a foul inside the penalty area gives a penalty kick from the spot.',
         'Offside: a player ahead of the ball and of the last defender when it is passed to him is offside.',
         'Yellow card: a rough foul is booked; a second booking sends the player off.',
         'Red card: a player sent off leaves the pitch and cannot be replaced.',
         'Substitutions: up to three players may be replaced in a match.',
         'Injuries: an injured player plays worse until he is replaced.',
         'Fatigue: players tire as the match goes on; fresh legs from the bench help.',
         'Extra time: a cup tie level at full time may go to extra time.',
         'Shoot-out: if still level, five penalties each decide the winner, then one each.']


def option_texts():
    out = {OPT_SOUND: 'Sound', OPT_VIBRA: 'Vibration', OPT_LANG: 'Language', OPT_LENGTH: 'Length',
           OPT_WEATHER: 'Weather', OPT_LEVEL: 'Difficulty', ON: 'On', OFF: 'Off', HELP_QUICK: 'Quick help',
           HELP_MODES: 'Game modes', HELP_CONTROLS: 'Controls', HELP_RULES: 'Rules',
           177: 'Friendly: one match between two teams you choose.\\nSeason: a league of two divisions with '
                'promotion and relegation.\\nBe a Pro: create a player and follow his career.\\nMy Cup: '
                'your own knockout cup of 8, 16 or 32 teams.\\nTraining: practise passing, shooting and set '
                'pieces.\\nPenalties: a shoot-out alone.\\nTwo players: a match between two phones.',
           178: 'Sound, vibration, language, match length, weather and difficulty are kept for the next '
                'start.\\nTired players lose the ball: change them at half time.\\nChoose Random weather '
                'for a surprise.'}
    for k, s in enumerate(['2 min', '3 min', '5 min']):
        out[LENGTHS + k] = s
    for k, s in enumerate(['Dry', 'Rain', 'Random']):
        out[WEATHERS + k] = s
    for k, s in enumerate(['Easy', 'Normal', 'Hard']):
        out[LEVELS + k] = s
    for k, s in enumerate(LANGUAGES):
        out[LANG_NAMES + k] = s
    for k, s in enumerate(CONTROLS):
        out[249 + k] = '%d/%d %s' % (k + 1, len(CONTROLS), s)
    for k, s in enumerate(RULES):
        out[261 + k] = '%d/%d %s' % (k + 1, len(RULES), s)
    return out


# The friendly and the in-match menu (state 3). The code's state-3 ids (hints 27, 39, 40, 453, 454, match
# messages 456 + k, loading tips 497 + k) lie inside group 3's id range, which the text lookup reads
# before group 5, so they ship in group 3 with FRIENDLY; the script's own group-5 texts start at 2010,
# past every front-end id (group 3 is read first and spans its lowest to its highest id).
FRIENDLY = 800
(MATCH_MENU, RESUME, QUIT, QUIT_TITLE, HALF_TIME, FULL_TIME, MATCH_CONTINUE) = range(2010, 2017)
DIGITS = 2020
# issue 7: the match menu's substitutions, set pieces (screen 12) and options (screen 3)
SUBS, SET_PIECES, FREE_KICK, KICK, TAKER, AIMS, OFF_ON = 2060, 2061, 2062, 2063, 2064, 2065, 2067
# training (issue 11): the step prompts 2100-2112 (ActionQueue step index stageBase + subStage) and 2113 for
# the free drill, shown by GameState.train(); the drill names and the training menu labels 2115-2124
PROMPTS, TRAINING_TITLE, DRILLS_TITLE, DRILL_LIST, DRILL_NAMES = 2100, 2115, 2116, 2117, 2118
# statistics (issue 18): the result's row to the match figures (screen 15) and their labels 2126-2130
STATISTICS, FIGURES = 2125, 2126
FIGURE_NAMES = ['Goals', 'Shots', 'On target', 'Fouls', 'Possession']
TRAINING = 801    # the front end's row, in group 3 with FRIENDLY
PENALTIES = 802   # the shoot-out row (command 27), in group 3
DRILL_PROMPTS = ['Hold a direction to run with your player.', 'Run with the ball and hold * to sprint.',
                 'Win the ball from the attacker.', 'Win the ball again.',
                 'Hold 0 to shoot, let go in the meter zone.', 'Shoot with a chip.', 'Shoot with a curl.',
                 'Pass the ball to a team-mate.', 'Pass with the meter.',
                 'Hold fire for a long pass, let go in the zone.', 'Run in and shoot with 0.',
                 'Take the free kick: let go of fire in the zone.', 'Free kick: shoot at goal.',
                 'Free play: do as you like.']
DRILLS = ['Running', 'Defending', 'Shooting', 'Passing', 'Long pass', 'Free kicks', 'Free play']
MESSAGES = ['Throw-in', 'Corner', 'Goal kick', 'Free kick', 'Kick-off', 'Second half', 'Extra time', '',
            'Half time', 'Full time: you win', 'Full time: a draw', 'Full time: you lose', '', '', '',
            'Own goal!', 'Goal!', 'Foul', 'End of the first half of extra time', 'Free kick',
            'Full time', 'Well done']
TIPS = ['Hold a direction to run with the ball.', 'Fire passes to the team-mate you face.',
        'Near the goal, fire shoots: the meter sets the power.',
        'Without the ball, fire tackles the player with it.',
        'The player nearest the ball is given to you when you defend.',
        'The left soft key opens the match menu.', 'Tired players run slower: mind the stamina bar.',
        'A goal restarts the match from the centre spot.']


# The code's commentary (MatchView.triggerCommentary: text id + a line picked by event and score) and manager
# texts (showManagerMessage: 698 + variant; 722, which the scripts' formation names hold, has no caller that
# sets its variant). Argument slots: \0 \1 \2 the teams (user's, other) or
# goals or a player as each event fills textCache[0]; for goals \0 scorer, \1 score (user's first),
# \2 scorer's team, \3 the other team, \4 the goal difference.
GOAL_LINES = ['Goal! \\0 scores for \\2.', 'GOAL! \\0 makes it \\1.', 'What a finish from \\0!',
              '\\0 finds the net for \\2.', 'It is in! \\0 scores.', '\\2 score through \\0: \\1.']
COMMENTARY = [(511, ['Welcome to \\0 against \\2.', '\\0 meet \\2 today.', '\\0 are the clear favourites.',
                     '\\0 should win this one.', 'A hard task for \\0 today.', 'Two evenly matched sides.',
                     'Little to choose between \\0 and \\2.', 'A close game is expected.',
                     '\\2 start as favourites.', '\\0 start as favourites.']),
              (524, ['\\0 \\2, \\1 \\3.']),
              (525, ['\\0 trail by one.', '\\1 lead by a goal.', '\\0 must find an equaliser.',
                     'One goal in it, \\1 ahead.', '\\0 are behind.'] + ['\\0 are \\5 goals down.'] * 4
                    + ['\\0 lead by \\5 goals.'] * 5 + ['\\0 lead by one.', '\\0 are a goal up.',
                     '\\0 hold a narrow lead.', 'One goal in it, \\0 ahead.', '\\0 are in front.',
                     '\\0 lead \\1 by one.'] + ['All square.', 'Nothing between the sides.', 'Level so far.',
                     'Still level.', 'No one ahead yet.'] + ['All square after the goals.', 'Level again.',
                     'An open game, and level.', 'The goals have cancelled out.']),
              (556, ['\\0 win by a goal.', '\\0 edge it.', 'A narrow win for \\0.', '\\0 hold on to win.']
                    + ['\\0 win by two.'] * 3 + ['A big win for \\0.'] * 3
                    + ['A goalless draw.', 'No goals today.', 'It ends 0-0.', 'Neither side could score.']
                    + ['One each.', 'A 1-1 draw.', 'The points are shared.'] + ['A high-scoring draw.', 'Honours even.']
                    + ['\\0 lose by one.', '\\0 lose by two.', '\\0 are beaten heavily.', 'A bad day for \\0.']),
              (579, ['Play goes on.']), (580, ['Into the closing minutes.']),
              (581, ['\\0 win the shoot-out!', '\\1 win the shoot-out.']),
              (583, ['A good chance goes begging.', 'So close!']),
              (585, ['All eyes on \\0.', '\\0 is in the thick of it.']),
              (587, GOAL_LINES * 8),
              (639, (GOAL_LINES + ['\\2 score through \\0: \\1.', 'Another goal, from \\0: \\1.']) * 2 + GOAL_LINES[:6]),
              (662, ['An early goal! \\0 scores.', 'A quick start: \\0 scores.', 'Early goal for \\2: \\0.',
                     'At last, \\0 breaks through.', 'A late opener from \\0.', 'A late goal for \\2 from \\0.',
                     '\\0 scores late on.', '\\0 breaks the deadlock.', 'The first goal, from \\0.',
                     '\\0 opens the scoring late.']),
              (672, ['\\0 in the cup: \\1.'] * 9 + ['\\0 are out of the cup: \\2.'] * 3
                    + ['\\0 go through: \\2.'] * 9 + ['\\0 go out: \\2.'] * 3),
              (698, ['\\1, well played!', '\\1, keep going!'])]


def match_texts(group):
    if group == 3:
        out = {27: 'Menu', 39: 'Yes', 40: 'No', 453: 'Replay', 454: 'Skip', FRIENDLY: 'Friendly', TRAINING: 'Training',
               PENALTIES: 'Penalties', 80: 'Two players'}   # 80: the title of a link match's figures (screen 15)
        out.update((456 + k, s) for k, s in enumerate(MESSAGES))
        out.update((497 + k, s) for k, s in enumerate(TIPS))
        for base, lines in COMMENTARY:
            out.update((base + k, s) for k, s in enumerate(lines))
        # set-piece screen 12: activeParams[3] (755 pass, 759 shot) + kickType (0-2 lofted, higher each, 3 low)
        for base, what in ((755, 'Pass'), (759, 'Shot')):
            out.update((base + k, '%s: %s' % (what, h)) for k, h in enumerate(('lofted', 'high', 'higher', 'low')))
        return out
    out = {MATCH_MENU: 'Match menu', RESUME: 'Resume', QUIT: 'Quit', QUIT_TITLE: 'Quit the match?',
           HALF_TIME: 'Half time', FULL_TIME: 'Full time', MATCH_CONTINUE: 'Continue', SUBS: 'Substitutions',
           SET_PIECES: 'Set pieces', FREE_KICK: 'Free kick', KICK: 'Kick', TAKER: 'Taker', AIMS: 'Shoot',
           AIMS + 1: 'Pass', OFF_ON: 'Off', OFF_ON + 1: 'On'}
    out.update((DIGITS + k, str(k)) for k in range(40))
    out.update((PROMPTS + k, t) for k, t in enumerate(DRILL_PROMPTS))
    out.update((DRILL_NAMES + k, t) for k, t in enumerate(DRILLS))
    out.update({DRILLS_TITLE: 'Drills', DRILL_LIST: 'Drill list', TRAINING_TITLE: 'Training', STATISTICS: 'Statistics'})
    out.update((FIGURES + k, t) for k, t in enumerate(FIGURE_NAMES))
    return out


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
         bytes([7, 1, 176, 16, 0, 0, 0, 0, 2]),                   # title, font tile 0, big font palette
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
    children = THEMED + children
    root = box(0x80, 0, 0, 176, 220) + bytes([len(children), E_BG]) + b''.join(children)
    return (bytes([1, 0]) + struct.pack('>HH', *hints) + bytes([255, 0x12, cursor, len(params)])
            + params + bytes(4) + root)


def text_screen(tid, text):
    keys = entry(BACK_KEY, GO, 1) + entry(ENTER, GO, 1)
    return screen((SELECT, BACK), [title(tid), body(text), call(T_INPUT, 0, 0, 0, 0, [], keys)])


# options rows: label on the left, value text (base + activeParams[param]) on the right
E_VALUE = len(CHUNK)
CHUNK.append(bytes([7, 1, 76, 12, 0, 0, 0, 1, 0]))
T_VALUE = len(TEMPLATES)
TEMPLATES.append(box(0x40, 0, 0, 160, 16) + bytes([2, E_BAR]) + box(2, 4, 2, 76, 12) + bytes([E_LABEL, 0])
                 + box(2, 80, 2, 76, 12) + bytes([E_VALUE, 1]))


def value_row(i, tid, base, param, command=255):
    """Left and right change activeParams[param]; back saves the screen's values and goes to 1."""
    patches = [text_patch(E_LABEL, tid), text_patch(E_VALUE, base), bytes([E_VALUE, 5, 0x81, param])]
    keys = entry(LEFT, DEC, param) + entry(RIGHT, INC, param) + entry(BACK_KEY, SAVE_GO, 1)
    return call(T_VALUE, 8, 56 + 20 * i, 160, 16, patches, keys, command)


def option_screens():
    """4 help topics, 5 quick help (text 6 of /hdr as textCache[0][1]), 7 paged topic, 8 single text,
    9 options. Back on 4 runs runState(1, 4): the main menu, or in a match (the match menu's Help) the match.
    Actions 81-84 set the topic ranges that screens 7 (title p0, page p1 + p2 of the
    count in flags[2]; command 86 turns pages) and 8 (title p0, text p3) show."""
    back_to_help = entry(BACK_KEY, GO, 4) + entry(ENTER, GO, 4)
    topics = [(HELP_QUICK, 255, 5), (HELP_CONTROLS, 81, 7), (HELP_RULES, 82, 7), (HELP_MODES, 83, 8),
              (HELP_TIPS, 84, 8)]
    param_title = call(T_TITLE, 0, 24, 176, 16, [bytes([E_TITLE, 3, 0x82, 0])])
    params = b''.join(bytes([p, 0xC0 | n]) + struct.pack('<I', gv) for p, (n, gv) in
                      enumerate([(2, 0), (2, 1), (len(LANGUAGES), 2), (3, 3), (3, 195), (3, 4)]))
    return {
        4: screen((SELECT, BACK), [title(HELP)] + [row(i, label(t), entry(ENTER, GO, s) + entry(BACK_KEY, RUN, 4), c)
                                                   for i, (t, c, s) in enumerate(topics)]),
        5: screen((EMPTY, BACK), [title(HELP_QUICK), call(T_BODY, 8, 48, 160, 140, [text_patch(E_BODY, 0x8000),
                                                                                   bytes([E_BODY, 5, 1, 1])]),
                                  call(T_INPUT, 0, 0, 0, 0, [], back_to_help)]),
        7: screen((EMPTY, BACK), [param_title, call(T_BODY, 8, 48, 160, 140, [bytes([E_BODY, 3, 0x82, 1]),
                                                                             bytes([E_BODY, 5, 0x81, 2])]),
                                  call(T_INPUT, 0, 0, 0, 0, [], entry(LEFT, DEC, 2) + entry(RIGHT, INC, 2)
                                       + back_to_help, 86)]),
        8: screen((EMPTY, BACK), [param_title, call(T_BODY, 8, 48, 160, 140, [bytes([E_BODY, 3, 0x82, 3])]),
                                  call(T_INPUT, 0, 0, 0, 0, [], back_to_help)]),
        9: screen((SELECT, BACK), [title(OPTIONS), value_row(0, OPT_SOUND, ON, 0, 33),
                                   value_row(1, OPT_VIBRA, ON, 1, 35), value_row(2, OPT_LANG, LANG_NAMES, 2),
                                   value_row(3, OPT_LENGTH, LENGTHS, 3), value_row(4, OPT_WEATHER, WEATHERS, 4),
                                   value_row(5, OPT_LEVEL, LEVELS, 5),
                                   row(6, label(BACK_ROW), entry(ENTER, SAVE_GO, 1) + entry(BACK_KEY, SAVE_GO, 1))],
                   params),
    }


def more_games():
    """/moregames: one image id per line (BaseCanvas); entry id is shown from /<id>.png."""
    ids = ['moregame1', 'moregame2']
    font = ImageFont.truetype(FONTS + 'DejaVuSans-Bold.ttf', 14)
    for k, (name, colour) in enumerate(zip(ids, [(40, 120, 60), (140, 60, 40)])):
        im = Image.new('RGB', (128, 96), colour)
        ImageDraw.Draw(im).text((64, 48), 'Game %d' % (k + 1), font=font, fill=(255, 255, 255), anchor='mm')
        im.save(os.path.join(OUT, name + '.png'))
    write('moregames', ''.join(n + '\n' for n in ids).encode('latin-1'))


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
    # screen s < 0 (the code's -41) has its record offset at table + 1 + 2s, in a filler before the table
    low = min([s for s in screens if s != 'stub' and s < 0] or [0])
    filler = len(out)
    out += bytes(-1 - 2 * low if low < 0 else 0)
    table_at = len(out)
    out += bytes(1 + 2 * count)
    out[table_at] = count
    offsets = {}
    numbers = list(range(low, 0)) + list(range(count))
    for rec in dict.fromkeys(screens.get(s, screens['stub']) for s in numbers):
        offsets[rec] = len(out)
        out += rec
    for s in numbers:
        if s >= 0 or s in screens:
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


def play_screen():
    """Front-end screen 10, the game modes: Friendly runs command 2 (gameMode 2) and goes to the team pick 17; Training
    runs command 65 (nextState 2: the match engine trains) and goes there too; Penalties runs command 27 (nextState 3:
    a shoot-out match, matchType 3); Season runs command 61 (the saved season on 11, else the team pick 16); My Cup
    runs command 63 (gameMode 5), which goes to 33 or 11 itself; Be a Pro runs command 62 (the career record: creation
    30 or continue 11)."""
    return screen((SELECT, BACK), [title(PLAY), row(0, label(FRIENDLY), entry(ENTER, GO, 17) + entry(BACK_KEY, GO, 1),
                                                    command=2),
                                   row(1, label(TRAINING), entry(ENTER, GO, 17) + entry(BACK_KEY, GO, 1), command=65),
                                   row(2, label(PENALTIES), entry(ENTER, GO, 17) + entry(BACK_KEY, GO, 1), command=27),
                                   row(3, label(SEASON), entry(BACK_KEY, GO, 1), command=61),
                                   row(4, label(CUP_NAME_TEXT), entry(BACK_KEY, GO, 1), command=63),
                                   row(5, label(81), entry(BACK_KEY, GO, 1), command=62),
                                   row(6, label(TWO_PLAYERS), entry(ENTER, GO, 46) + entry(BACK_KEY, GO, 1)),
                                   row(7, label(BACK_ROW), entry(ENTER, GO, 1) + entry(BACK_KEY, GO, 1))])


# the two-player link (issue 12): its labels 1250-1269, in group 3 (always loaded, read first) with the match menu's
(TWO_PLAYERS, LINK_INTRO, START, HOST, JOIN, LINK_TEAM_HINT, LINK_MENU) = range(1250, 1257)


def link_texts():
    return {TWO_PLAYERS: 'Two players', START: 'Start', HOST: 'Host the match', JOIN: 'Join a match',
            LINK_INTRO: 'Two games play one match over a link: one hosts, the other joins. Start with the right soft key.',
            LINK_TEAM_HINT: 'Confirm your team, then wait for the other player.', LINK_MENU: 'Match'}


def link_screens():
    """46 the door to the link (command 110 on the right soft key opens screen -41), -41 the link (prepareScreen
    sets gameMode 4): host (command 107) to the settings 47, join (108) to the team 44; 47 the host's match length and
    weather (gameVars 81, 82; back is command 110), 44 the team (command 109: the arrows cycle, fire confirms and
    sends command 12, back goes to 10). The link then opens the kits 45 for both games."""
    door = screen((BACK, START), [title(TWO_PLAYERS), body(LINK_INTRO),
                                  call(T_INPUT, 0, 0, 0, 0, [], entry(ENTER, GO, 10), 110)])
    lobby = screen((SELECT, BACK), [title(TWO_PLAYERS), row(0, label(HOST), entry(ENTER, GO, 47) + entry(BACK_KEY, GO, 10), 107),
                                    row(1, label(JOIN), entry(ENTER, GO, 44) + entry(BACK_KEY, GO, 10), 108)])

    def setting(i, tid, base, p):
        patches = [text_patch(E_LABEL, tid), text_patch(E_VALUE, base), bytes([E_VALUE, 5, 0x81, p])]
        return call(T_VALUE, 8, 56 + 20 * i, 160, 16, patches, entry(LEFT, DEC, p) + entry(RIGHT, INC, p)
                    + entry(ENTER, SAVE_GO, 44), 110)
    settings = screen((SELECT, BACK), [title(SETTINGS), setting(0, OPT_LENGTH, LENGTHS, 0), setting(1, OPT_WEATHER, WEATHERS, 1),
                                       row(2, label(CONTINUE), entry(ENTER, SAVE_GO, 44), 110)],
                      bytes([0, 0xC3]) + struct.pack('<I', 81) + bytes([1, 0xC2]) + struct.pack('<I', 82))
    pick = lambda y, tid, i: call(T_PICK, 28, y, 120, 14, [text_patch(E_PICK, tid), bytes([E_PICK, 5, 0x81, i])],
                                  entry(LEFT, DEC, i) + entry(RIGHT, INC, i), 109)
    team = screen((SELECT, BACK), [title(YOUR_TEAM), pick(52, LEAGUE_BASE, 0), pick(70, 0x8000, 1),
                                   box(2, 64, 96, 48, 48) + bytes([E_SELSHIRT, 0]),
                                   call(T_BADGE, 80, 148, 16, 16, [bytes([E_BADGE, 1, 1, 2]), bytes([E_BADGE, 2, 0x81, 1])]),
                                   call(T_BODY, 8, 114, 160, 140, [text_patch(E_BODY, LINK_TEAM_HINT)])],
                  bytes([0, 0x80 | LEAGUES]) + struct.pack('<I', 0))
    return {46: door, -41: lobby, 47: settings, 44: team}


def match_menu():
    """/menu03.bin, the in-match menu (state 3), drawn over the match: 0 (and 1) the screen in play (not
    drawn there) and the match menu when paused, 2 the quit question, 6 half time or full time (title and Continue follow
    gameVars[1], 1 at full time), 8 the loading tip (text activeParams[0] + activeParams[1]), 14 the result
    (team names textCache[0][10, 11], goals activeParams[0, 1]), 15 its figures (updateLabels: title
    textCache[0][0] by gameMode, names [0][1, 2], goals, shots, on target and fouls activeParams[102-109],
    possession [0][10, 11]). Action 6 runs runState(3, arg): 0 resumes, 1 goes back to the menus."""
    def panel(y, h):
        return box(0x80, 8, y, 160, h) + bytes([0, E_BG])

    def head(y, patches):
        return call(T_TITLE, 0, y, 176, 16, patches)

    def mrow(y, tid, entries):
        return call(T_ENTRY, 8, y, 160, 16, label(tid), entries)

    def score_row(y, side):
        return call(T_VALUE, 8, y, 160, 16, [bytes([E_LABEL, 3, 2, 0x80, 0]), bytes([E_LABEL, 5, 1, 10 + side]),
                                             text_patch(E_VALUE, DIGITS), bytes([E_VALUE, 5, 0x81, side])])

    E_SCORERS = len(CHUNK)
    CHUNK.extend(bytes([16, 1, 152, 14, 2]) + struct.pack('>II', side, 0) for side in range(2))
    # a figure: side 0's on the left, its label in the middle, side 1's on the right, each a number or a text
    E_NUM_A, E_NUM_B, E_TEXT_A, E_TEXT_B = range(len(CHUNK), len(CHUNK) + 4)
    CHUNK.extend([bytes([12, 1, 3, 0, 1, 0, 0, 0, 0, 0])] * 2 + [bytes([7, 1, 76, 12, 0, 0, 0, 1, 0])] * 2)
    T_FIGURE = len(TEMPLATES)
    TEMPLATES.append(box(0, 0, 0, 160, 12) + bytes([5]) + b''.join(box(2, x, 0, w, 12) + bytes([e, a]) for x, w, e, a in (
        (4, 40, E_NUM_A, 0), (4, 152, E_TEXT_A, 0), (40, 80, E_LABEL, 2), (116, 40, E_NUM_B, 1), (4, 152, E_TEXT_B, 1))))

    def figure(y, tid, a, b, text=False):
        """Label tid between activeParams[a] and [b], or with text between textCache[0][a] and [0][b]; None: not shown."""
        shown = dict(zip((E_TEXT_A, E_TEXT_B) if text else (E_NUM_A, E_NUM_B), (a, b)))
        patches = [text_patch(E_LABEL, tid)] if tid is not None else [bytes([E_LABEL, 0, 1, 0])]
        for e in (E_NUM_A, E_NUM_B, E_TEXT_A, E_TEXT_B):
            i = shown.get(e)
            patches += ([bytes([e, 0, 1, 0])] if i is None else [bytes([e, 3, 2, 0x80, 0]), bytes([e, 5, 1, i])] if text
                        else [bytes([e, 5, 0x84, i])])
        return call(T_FIGURE, 8, y, 160, 12, patches)

    def mscreen(hints, children, params=b''):
        """As screen(), with a root that draws nothing, so the match or the loading bar shows around it."""
        cursor = sum(1 for c in children if c[0] == 0x83)
        root = box(0, 0, 0, 176, 220) + bytes([len(children)]) + b''.join(children)
        return (bytes([1, 0]) + struct.pack('>HH', *hints) + bytes([255, 0x12, cursor, len(params)])
                + params + bytes(4) + root)

    # the match menu: Resume, Substitutions (runState(3, 2): the line-up of the front end in the match),
    # Set pieces (12), Replay (runState(3, 4): the replay viewer), Options (3), Help (runState(3, 3): the help
    # topics of the front end), Quit
    resume = entry(BACK_KEY, RUN, 0)
    pause = mscreen((27, EMPTY), [panel(20, 184), head(26, [text_patch(E_TITLE, MATCH_MENU)])] + [
        mrow(50 + 20 * i, tid, entry(ENTER, action, arg) + resume) for i, (tid, action, arg) in enumerate(
            ((RESUME, RUN, 0), (SUBS, RUN, 2), (SET_PIECES, GO, 12), (453, RUN, 4), (OPTIONS, GO, 3), (HELP, RUN, 3),
             (QUIT, GO, 2)))])

    def mvalue(y, tid, patches, p, command, back):
        keys = entry(LEFT, DEC, p) + entry(RIGHT, INC, p) + back
        return call(T_VALUE, 8, y, 160, 16, [text_patch(E_LABEL, tid)] + patches, keys, command)
    # set pieces (entry code: [0] aimMode, [1] kickType, [2] taker row - 1, [3] 755 pass / 759 shot, [5] 1 on a lost
    # link (mode 10), textCache[1] the outfield players): actions 8 (shot or pass), 10 (kind of kick), 9 (taker,
    # sent-off players skipped); leaving it makes the taker the user's (lineupSettings[1]), or on a lost link shows
    # the result 14, whose Continue goes back to the menus
    def leave(group):
        """Go to 0, or to 14 when activeParams[5] is set."""
        return bytes([0x80 | group << 4 | GO, 14, 5, 0])
    set_pieces = mscreen((27, EMPTY), [
        panel(30, 124), head(36, [text_patch(E_TITLE, SET_PIECES)]),
        mvalue(60, FREE_KICK, [text_patch(E_VALUE, AIMS), bytes([E_VALUE, 5, 0x81, 0])], 0, 8, leave(BACK_KEY)),
        mvalue(80, KICK, [bytes([E_VALUE, 3, 0x82, 3]), bytes([E_VALUE, 5, 0x81, 1])], 1, 10, leave(BACK_KEY)),
        mvalue(100, TAKER, [bytes([E_VALUE, 3, 2, 0x80, 1]), bytes([E_VALUE, 5, 0x81, 2])], 2, 9, leave(BACK_KEY)),
        mrow(126, BACK_ROW, leave(ENTER) + leave(BACK_KEY))],
        b''.join(bytes([p, flags]) + struct.pack('<I', v) for p, flags, v in ((0, 0x82, 0), (1, 0x84, 0), (2, 0x8A, 0),
                                                                               (3, 0, 755))))
    # options in a match: sound (activeParams[0] = gameVars[0], 1 on; action 1) and vibration ([2] = gameVars[16];
    # action 4), applied on fire; back saves them
    options = mscreen((27, EMPTY), [
        panel(40, 104), head(48, [text_patch(E_TITLE, OPTIONS)]),
        mvalue(72, OPT_SOUND, [text_patch(E_VALUE, OFF_ON), bytes([E_VALUE, 5, 0x81, 0])], 0, 1, entry(BACK_KEY, SAVE_GO, 0)),
        mvalue(92, OPT_VIBRA, [text_patch(E_VALUE, OFF_ON), bytes([E_VALUE, 5, 0x81, 2])], 2, 4, entry(BACK_KEY, SAVE_GO, 0)),
        mrow(118, BACK_ROW, entry(ENTER, SAVE_GO, 0) + entry(BACK_KEY, SAVE_GO, 0))],
        bytes([0, 0xC2]) + struct.pack('<I', 0) + bytes([2, 0xC2]) + struct.pack('<I', 16))
    # Continue: at full time (activeParams[0] = gameVars[1] = 1) to the result 14 (runState(3, 5) does
    # nothing), at half time (0) back to the match (screen 6 again, runState(3, 0)).
    ended = bytes([0x80 | ENTER << 4 | GO, 14, 0, 6, 0x80 | ENTER << 4 | RUN, 5, 0, 0])
    write('menu03.bin', menu_file(['/mfont0.spr', '/mfont1.spr'], [0, 1], 8, {
        'stub': pause, 3: options, 12: set_pieces,
        2: mscreen((39, 40), [panel(60, 44), head(74, [text_patch(E_TITLE, QUIT_TITLE)]),
                              call(T_INPUT, 0, 0, 0, 0, [], entry(ENTER, RUN, 1) + entry(BACK_KEY, GO, 0))]),
        6: mscreen((27, EMPTY), [panel(40, 64), head(48, [text_patch(E_TITLE, HALF_TIME), bytes([E_TITLE, 5, 0x81, 0])]),
                                 mrow(76, MATCH_CONTINUE, ended)], bytes([0, 0x40]) + struct.pack('<I', 1)),
        8: mscreen((EMPTY, EMPTY), [panel(128, 72), call(T_BODY, 8, 94, 160, 140, [bytes([E_BODY, 3, 0x82, 0]),
                                                                                bytes([E_BODY, 5, 0x81, 1])])]),
        # training: 7 the paused drill, 13 the drill list (actions 11-17 start drill 0-6 and handle back)
        7: mscreen((27, EMPTY), [panel(40, 104), head(48, [text_patch(E_TITLE, TRAINING_TITLE)]),
                                 mrow(76, RESUME, entry(ENTER, RUN, 0) + entry(BACK_KEY, RUN, 0)),
                                 mrow(96, DRILL_LIST, entry(ENTER, GO, 13) + entry(BACK_KEY, RUN, 0)),
                                 mrow(116, QUIT, entry(ENTER, GO, 2) + entry(BACK_KEY, RUN, 0))]),
        13: mscreen((SELECT, BACK), [panel(24, 172), head(30, [text_patch(E_TITLE, DRILLS_TITLE)])]
                    + [call(T_ENTRY, 8, 52 + 20 * i, 160, 16, label(DRILL_NAMES + i), b'', 11 + i) for i in range(7)]),
        # the link (gameMode 4): 1 its pause, half time and full time (mode 7 always opens 1); a lost link (mode 10) opens
        # screen 12, which prepareScreen fills as the set-piece choice: its back leads to the result 14
        1: mscreen((27, EMPTY), [panel(40, 84), head(48, [text_patch(E_TITLE, LINK_MENU)]), mrow(76, MATCH_CONTINUE, ended),
                                 mrow(96, QUIT, entry(ENTER, GO, 2) + entry(BACK_KEY, GO, 1))], bytes([0, 0x40]) + struct.pack('<I', 1)),
        # under each score the side's scorers with their minutes (widget 2 of state 3, its log)
        14: mscreen((EMPTY, EMPTY), [panel(40, 148), head(48, [text_patch(E_TITLE, FULL_TIME)]), score_row(72, 0),
                                     box(2, 12, 88, 152, 14) + bytes([E_SCORERS, 0]), score_row(108, 1),
                                     box(2, 12, 124, 152, 14) + bytes([E_SCORERS + 1, 0]),
                                     mrow(144, MATCH_CONTINUE, entry(ENTER, RUN, 1) + entry(BACK_KEY, RUN, 1)),
                                     mrow(164, STATISTICS, entry(ENTER, GO, 15) + entry(BACK_KEY, RUN, 1))]),
        # the names in the two figure columns, the figures, and back to the screen that opened it (action 3)
        15: mscreen((EMPTY, EMPTY), [panel(24, 172), head(30, [bytes([E_TITLE, 3, 2, 0x80, 0]), bytes([E_TITLE, 5, 1, 0])]),
                                     figure(52, None, 1, None, True), figure(64, None, None, 2, True)]
                    + [figure(84 + 14 * k, FIGURES + k, 102 + 2 * k, 103 + 2 * k) for k in range(4)]
                    + [figure(140, FIGURES + 4, 10, 11, True), mrow(166, BACK_ROW, entry(ENTER, 3, 0) + entry(BACK_KEY, 3, 0))]),
    }, 17))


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

    # front end: main menu 1/2/3 (5, 6 or 7 entries, and the favourite team 15), first run 13, exit question 23
    def main_menu(extra):
        rows = [(PLAY, 10), (OPTIONS, 9), (HELP, 4), (ABOUT, 6)]
        children = [title(MAIN_TITLE)] + [row(i, label(t), entry(ENTER, GO, s)) for i, (t, s) in enumerate(rows)]
        # more games / match predictor: label id from gameVars[208 + p], commands 138 / 139
        children += [row(4 + p, [bytes([E_LABEL, 3, 0x82, p])], b'', command=138 + p) for p in range(extra)]
        children.append(row(4 + extra, label(FAVOURITE), entry(ENTER, GO, 15)))
        children.append(row(5 + extra, label(EXIT), entry(ENTER, RUN, 1)))
        params = b''.join(bytes([p, 0x40]) + struct.pack('<I', 208 + p) for p in range(extra))
        return screen((SELECT, EMPTY), children, params)

    back_to_menu = entry(BACK_KEY, GO, 1)
    THEMED[:] = THEME
    write('menu01.bin', menu_file([''] * 4 + ['/mbg.png', '/cuptop.png', '/cupframe.spr'] + [''] * 5 + ['/stars.spr', '']
                                + ['/mfont0.spr', '/mfont1.spr', '', '/t_header.png', '', '/cupstrip.spr']
                                + ['', '/radar.spr', '', '', '']
                                + ['/minipitch.png', '/posmarks.spr'], [14, 15], 1, {
        'stub': text_screen(NOT_READY, NOT_READY),
        1: main_menu(0), 2: main_menu(1), 3: main_menu(2),
        6: text_screen(ABOUT, ABOUT_BODY), 10: play_screen(), 7: text_screen(HELP, HELP_BODY),
        **option_screens(),    # 4, 5, 7, 8 help and 9 options (replace the 7 above)
        **team_screens(),      # 0, 13-17, 21, 28, 45
        **link_screens(),      # 44, 46, 47 and -41
        **season_screens(),    # 11 (also the cup's and the career's continue), 12, 18, 19, 20, 22, 26
        **cup_screens(),       # 25, 27, 32-35
        **career_screens(),    # 30, 31, 36-43
        23: screen((SELECT, BACK), [title(EXIT_TITLE), row(0, label(YES), entry(ENTER, RUN, 1) + back_to_menu),
                                    row(1, label(NO), entry(ENTER, GO, 1) + back_to_menu)]),
    }, 48))
    del THEMED[:]


# ---- team data, team and kit screens, line-up (issue 5) ----
# /tdata.bin (LE): u8 league count, LE32 league offsets, colour table (B, G, R, clash class), per league
# u8 team count and LE32 team offsets; team record: name 16, code 3, kit 1 (19 colour 2, 20 stripe mode << 6 |
# primary, 21 secondary, 22 colour 4), kit 2 (23-26), 27 formation << 4 | taker row, 28 taker rows, 29 rating,
# 18 x {u8 position << 4 | name length, name, LE32 ten 3-bit ratings, u8 shirt number, u8 0}.
# Equal clash classes clash; 8 counts as 1, 9 clashes with 2 and 9.
COLOURS = [((255, 255, 255), 1), ((24, 24, 24), 2), ((200, 24, 40), 3), ((32, 64, 176), 4), ((112, 176, 232), 5),
           ((24, 128, 64), 6), ((240, 208, 32), 7), ((176, 176, 176), 8), ((20, 32, 88), 9), ((240, 120, 32), 10),
           ((120, 48, 160), 11), ((120, 24, 40), 12)]
WHITE, BLACK, RED, BLUE, SKY, GREEN, YELLOW, SILVER, NAVY, ORANGE, PURPLE, MAROON = range(12)
LEAGUES, TEAMS = 11, 8                  # leagues 2k and 2k + 1 are the divisions of one region
SELECT_TEAMS = 10                       # league 10: the career's cup draws its ten teams (slot % 10)
LEAGUE_NAMES = ['%s %d' % (r, d) for r in ('Northern', 'Southern', 'Eastern', 'Western', 'Central')
                for d in (1, 2)] + ['Select XIs']
PLACES = ['North', 'South', 'East', 'West', 'River', 'Hill', 'Lake', 'Park', 'Bridge', 'Forest', 'Harbour',
          'Valley', 'Castle', 'Market', 'Mill', 'Stone']
SUFFIXES = ['United', 'City', 'Rovers', 'Athletic', 'Town']
SELECTS = ['Coast', 'Plains', 'Islands', 'Uplands', 'Lowlands', 'Midlands', 'Borders', 'Capital', 'Valleys',
           'Highlands']
STARTERS, BENCH = [0, 1, 2, 4, 5, 6, 7, 9, 10, 11, 13], [0, 2, 4, 7, 9, 11, 13]   # position codes (4-4-2)
# text ids: league 10's team names and codes are the code's 229 + t and 239 + t, block reasons 293-302,
# 35 the friendly's kit title; 700-799 the scripts' own
LEAGUE_BASE, FORMATION_BASE, STYLE_BASE, POSITION_BASE = 700, 711, 724, 727
(YOUR_TEAM, HOME, AWAY, LINEUP, BENCH_TITLE, SETTINGS, KIT_HINT, TEAM_HINT, SUBSTITUTION) = range(746, 755)
PLAYER_ON, PLAYER_OFF = 1270, 1271   # clear of the code's 755-762 (the set-piece screen's kinds of kick)
FAVOURITE, RECORD = 763, 764         # the main menu's row to screen 15, its record's labels 764-769
FORMATIONS = ['4-4-2', '4-3-3', '4-5-1', '3-5-2', '3-4-3', '5-3-2', '5-4-1', '4-2-3-1', '4-1-4-1', '4-3-1-2',
              '3-4-1-2', '4-3-2-1', '4-4-1-1']
POSITIONS = ['GK', 'RB', 'CB', 'CB', 'CB', 'LB', 'RM', 'CM', 'CM', 'CM', 'LM', 'ST', 'ST', 'ST', 'DM', 'RW',
             'AM', 'LW', 'SUB']
BLOCKS = ['This player is injured.', 'A player sent off cannot be moved.', 'This player has left the pitch.',
          'This player has already been substituted.', 'All three substitutions have been used.',
          'This player is suspended.', 'The goalkeeper can only be swapped with a substitute.',
          'Replace the injured player first.', 'Replace the injured player before play goes on.']


def team_name(league, team):
    if league == 10:
        return SELECTS[team] + ' XI', SELECTS[team][:3].upper()
    k = league * TEAMS + team
    place, suffix = PLACES[k % 16], SUFFIXES[(k // 16 + k % 16) % 5]
    return place + ' ' + suffix, (place[:2] + suffix[0]).upper()


def team_texts():
    out = {293: 'Not possible', YOUR_TEAM: 'Your team', HOME: 'Home', AWAY: 'Away',
           LINEUP: 'Line-up', BENCH_TITLE: 'Bench', SETTINGS: 'Match settings',
           KIT_HINT: 'Left and right change the kits.', TEAM_HINT: 'Left and right change the team.',
           SUBSTITUTION: 'Substitution', PLAYER_ON: 'On', PLAYER_OFF: 'Off'}
    out.update((294 + k, s) for k, s in enumerate(BLOCKS))
    out.update((RECORD + k, s) for k, s in enumerate(['Played', 'Won', 'Drawn', 'Lost', 'For', 'Against']))
    for t in range(SELECT_TEAMS):
        out[229 + t], out[239 + t] = team_name(10, t)
    for tbl, base in ((LEAGUE_NAMES, LEAGUE_BASE), (FORMATIONS, FORMATION_BASE),
                      (['Defensive', 'Balanced', 'Attacking'], STYLE_BASE), (POSITIONS, POSITION_BASE)):
        out.update((base + k, s) for k, s in enumerate(tbl))
    return out


def kits(league, team):
    """Home and away kit bytes (colour 2, stripe mode << 6 | primary, secondary, colour 4)."""
    k = league * TEAMS + team
    primary = [RED, BLUE, WHITE, GREEN, YELLOW, SKY, BLACK, ORANGE, PURPLE, MAROON, NAVY, SILVER][(league * 3 + team * 5) % 12]
    secondary = BLACK if primary in (WHITE, SILVER, YELLOW, SKY) else WHITE
    mode = (0, 0, 1, 2)[k % 4]
    away = (NAVY, WHITE) if primary in (WHITE, SILVER, YELLOW) else (WHITE, primary)
    return (bytes([secondary, mode << 6 | primary, secondary, primary]),
            bytes([away[1], away[0], away[1], away[0]]))


def shirt(size, shades):
    """T-shirt: index 1 + slot * shades + shade; slots 0 body, 1 sleeves, 2 collar, 3 stripes; 0 transparent."""
    def slot(x, y):
        if 8 <= x < 24 and 4 <= y < 31:
            return 2 if 13 <= x < 19 and y < 7 else 3 if (x - 8) // 3 % 2 else 0
        return 1 if (1 <= x < 8 or 24 <= x < 31) and 5 <= y < 14 else -1
    cell = [[slot(x * 32 // size, y * 32 // size) for x in range(size)] for y in range(size)]
    pixels = []
    for y in range(size):
        for x in range(size):
            c = cell[y][x]
            if c < 0:
                pixels.append(0)
                continue
            edge = any(not (0 <= x + dx < size and 0 <= y + dy < size) or cell[y + dy][x + dx] < 0
                       for dx, dy in ((1, 0), (-1, 0), (0, 1), (0, -1)))
            shade = shades - 1 if edge else 1 if x * 32 // size >= 20 else 0
            pixels.append(1 + c * shades + shade)
    return png(size, size, pixels, [(128, 128, 128)] * (1 + 4 * shades), [0])


def badges(league):
    """/mlbNN.spr: one 16x16 frame per team in a row, the team's home colours split down the middle."""
    pixels, teams = [], SELECT_TEAMS if league == 10 else TEAMS
    for y in range(16):
        for t in range(teams):
            home = kits(league, t)[0]
            for x in range(16):
                inside = 1 <= x < 15 and y < 15 and (y < 10 or abs(2 * x - 15) < 2 * (15 - y))
                edge = inside and not (2 <= x < 14 and y >= 1 and y < 14 and (y < 9 or abs(2 * x - 15) < 2 * (14 - y) - 2))
                pixels.append(0 if not inside else 1 + BLACK if edge else 1 + (home[1] & 63 if x < 8 else home[2]))
    sheet = png(16 * teams, 16, pixels, [(0, 0, 0)] + [c for c, _ in COLOURS], [0])
    return spr([(16 * t, 0, 16, 16, 0, 0) for t in range(teams)], [], 0, sheet)


def team_data():
    """11 leagues of 8 teams (league 10: 10), each with two kits, a formation, a rating and 18 players; shirts and badges."""
    out = bytearray([LEAGUES]) + bytes(4 * LEAGUES)
    out += b''.join(bytes(rgb[::-1]) + bytes([cls]) for rgb, cls in COLOURS)
    for league in range(LEAGUES):
        struct.pack_into('<I', out, 1 + 4 * league, len(out))
        table, teams = len(out) + 1, SELECT_TEAMS if league == 10 else TEAMS
        out += bytes([teams]) + bytes(4 * teams)
        for team in range(teams):
            struct.pack_into('<I', out, table + 4 * team, len(out))
            rng = random.Random(league * 100 + team)
            base = 4 if league == 10 or league % 2 == 0 else 3
            players, total = b'', 0
            for p, position in enumerate(STARTERS + BENCH):
                levels = [max(0, min(7, base + rng.choice((-1, 0, 0, 1)) - (p >= 11))) for _ in range(10)]
                total += levels[5]
                name = b'Player %d' % (p + 1)
                players += (bytes([position << 4 | len(name)]) + name
                            + struct.pack('<I', sum(v << 3 * i for i, v in enumerate(levels))) + bytes([p + 1, 0]))
            name, code = team_name(league, team)
            home, away = kits(league, team)
            rating = (57 if league % 2 and league != 10 else 66) + (team * 3 + league) % TEAMS
            out += (name.encode('latin-1').ljust(16, b'\0')[:16] + code.encode('latin-1') + home + away
                    + bytes([(league + team) % 7 << 4 | 9, 0x99, rating]) + players)
    assert len(out) < 65536
    write('tdata.bin', bytes(out))
    write('mshirt.png', shirt(32, 4))
    write('teamselshirt.png', shirt(48, 3))
    for league in range(LEAGUES):
        write('mlb%02d.spr' % (league + 1), badges(league))


# chunk elements and templates of the team screens
E_MBG, E_HEAD, E_PICK, E_SHIRT0, E_SHIRT1, E_SELSHIRT, E_BADGE, E_POS, E_NAME, E_RATE = range(len(CHUNK), len(CHUNK) + 10)
CHUNK += [bytes([3, 1, 4, 0]), bytes([3, 1, 17, 0]),           # background and header, recoloured by the team
          bytes([7, 1, 120, 12, 0, 0, 0, 1, 0]),                 # centred value, id and index patched
          bytes([1, 1, 0, 0, 0]), bytes([1, 1, 1, 0, 0]), bytes([1, 1, 10, 0, 0]),   # shirts 0, 1 and 10
          bytes([1, 1, 2, 0, 0]),                                # badge: sprite and frame patched
          bytes([7, 1, 22, 12, 0, 0, 0, 1, 3]), bytes([7, 1, 110, 12, 0, 0, 0, 1, 0]),
          bytes([12, 1, 3, 0, 1, 0, 0, 0, 0, 0])]                # rating, value patched
T_PICK, T_PICK80, T_BADGE, T_TEXT, T_PLAYER, T_RECORD = range(len(TEMPLATES), len(TEMPLATES) + 6)
TEMPLATES += [box(0x40, 0, 0, 120, 14) + bytes([1, E_BAR]) + box(2, 0, 1, 120, 12) + bytes([E_PICK, 2]),
              box(0x40, 0, 0, 80, 14) + bytes([1, E_BAR]) + box(2, 0, 1, 80, 12) + bytes([E_PICK, 2]),
              box(2, 0, 0, 16, 16) + bytes([E_BADGE, 0]),
              box(2, 0, 0, 120, 12) + bytes([E_LABEL, 2]),
              box(0x40, 0, 0, 160, 13) + bytes([3, E_BAR]) + box(2, 2, 0, 24, 12) + bytes([E_POS, 0])
              + box(2, 29, 0, 101, 12) + bytes([E_NAME, 0]) + box(2, 130, 0, 26, 12) + bytes([E_RATE, 1]),
              box(0, 0, 0, 56, 12) + bytes([2]) + box(2, 0, 0, 40, 12) + bytes([E_LABEL, 0])
              + box(2, 40, 0, 16, 12) + bytes([E_RATE, 1])]
# the front end's screens draw the team-coloured background and header first (screen() adds THEMED)
THEMED = []
THEME = [box(2, 0, 0, 176, 220) + bytes([E_MBG, 0]), box(2, 0, 20, 176, 24) + bytes([E_HEAD, 0])]


def team_screens():
    """13 first run, 15 favourite team (command 78; its record: played, won, drawn, lost, for and against in
    activeParams 2-7, beside the shirt), 16 a season's team (28), 17 friendly teams (29), 0 line-up
    (112, 113, 5-15), 14 substitution (79), 45 kits (111), 21 match settings (left from the line-up), 28 message (87)."""
    def param(index, flags, value):
        return bytes([index, flags]) + struct.pack('<I', value)

    def pick(x, y, tid, index, p, command, keys, template=T_PICK):
        """A row showing text tid + activeParams[index]; left and right step activeParams[p]."""
        patches = [text_patch(E_PICK, tid), bytes([E_PICK, 5, 0x81, index])]
        return call(template, x, y, 120, 14, patches, entry(LEFT, DEC, p) + entry(RIGHT, INC, p) + keys, command)

    def text_at(x, y, tid, patches=()):
        return call(T_TEXT, x, y, 120, 12, [text_patch(E_LABEL, tid)] + list(patches))

    def sprite(x, y, w, h, elem):
        return box(2, x, y, w, h) + bytes([elem, 0])

    def hint(tid):
        return call(T_BODY, 8, 114, 160, 140, [text_patch(E_BODY, tid)])   # centred in the box: y 184

    def badge(x, y, slot, p):
        return call(T_BADGE, x, y, 16, 16, [bytes([E_BADGE, 1, 1, slot]), bytes([E_BADGE, 2, 0x81, p])])

    wrap = 0x80 | LEAGUES
    favourite = screen((SELECT, BACK), [
        title(YOUR_TEAM), pick(28, 52, LEAGUE_BASE, 0, 0, 78, b''), pick(28, 70, 0x8000, 1, 1, 78, b''),
        sprite(64, 96, 48, 48, E_SELSHIRT), badge(80, 148, 2, 1), hint(TEAM_HINT)]
        + [call(T_RECORD, 6 + 108 * (k // 3), 100 + 13 * (k % 3), 56, 12,
                [text_patch(E_LABEL, RECORD + k), bytes([E_RATE, 5, 0x84, 2 + k])]) for k in range(6)],
        param(0, 0x40 | wrap, 242) + param(1, 0x40, 241))
    season_team = screen((SELECT, BACK), [
        title(YOUR_TEAM), pick(28, 52, LEAGUE_BASE, 0, 0, 28, entry(BACK_KEY, GO, 10)),
        pick(28, 70, 0x8000, 1, 1, 28, entry(BACK_KEY, GO, 10)), sprite(64, 96, 48, 48, E_SELSHIRT),
        badge(80, 148, 2, 1), hint(TEAM_HINT)], param(0, 0x80 | (LEAGUES - 1), 0))
    to_lineup, to_play = entry(ENTER, SAVE_GO, 0), entry(BACK_KEY, GO, 10)
    friendly = screen((SELECT, BACK), [
        title(35), text_at(8, 48, HOME), pick(8, 62, LEAGUE_BASE, 0, 0, 29, to_lineup + to_play),
        pick(8, 80, 0x8000, 1, 1, 29, to_lineup + to_play), text_at(8, 108, AWAY),
        pick(8, 122, LEAGUE_BASE, 2, 2, 29, to_lineup + to_play), pick(8, 140, 0x8001, 3, 3, 29, to_lineup + to_play),
        sprite(136, 54, 32, 32, E_SHIRT0), badge(144, 88, 2, 1), sprite(136, 114, 32, 32, E_SHIRT1), badge(144, 148, 3, 3)],
        param(0, wrap, 0) + param(2, wrap, 0))
    # line-up: cursor 0 formation (activeParams[1]), 1 style ([2]), 2-12 the rows of the page
    # (activeParams[144]: 0 starters, 1 bench; [145] = 1 on the starters page hides bench rows 7-10);
    # row i: position text from [11 + i], name textCache[0][i] in palette [88 + i], rating [33 + i]
    rows = []
    for i in range(11):
        patches = [text_patch(E_POS, POSITION_BASE), bytes([E_POS, 5, 0x81, 11 + i]),
                   bytes([E_NAME, 3, 2, 0x80, 0]), bytes([E_NAME, 5, 1, i]), bytes([E_NAME, 7, 0x81, 88 + i]),
                   bytes([E_RATE, 5, 0x84, 33 + i])]
        if i >= 7:
            patches += [bytes([e, 0, 0x81, 145]) for e in (E_POS, E_NAME, E_RATE)]
        rows.append(call(T_PLAYER, 8, 64 + 13 * i, 160, 13, patches, b'', 5 + i))
    lineup = screen((SELECT, BACK), [
        call(T_TITLE, 0, 24, 176, 16, [text_patch(E_TITLE, LINEUP), bytes([E_TITLE, 0, 0x81, 145])]),
        call(T_TITLE, 0, 24, 176, 16, [text_patch(E_TITLE, BENCH_TITLE), bytes([E_TITLE, 0, 0x81, 144])]),
        pick(6, 46, FORMATION_BASE, 1, 1, 112, b'', T_PICK80), pick(90, 46, STYLE_BASE, 2, 2, 113, b'', T_PICK80)]
        + rows, param(1, 0x80 | len(FORMATIONS), 0) + param(2, 0x83, 0) + param(9, 0, 255)
        + b''.join(param(88 + i, 0, 1) for i in range(11)))
    kit_screen = screen((SELECT, BACK), [
        call(T_TITLE, 0, 24, 176, 16, [bytes([E_TITLE, 3, 2, 0x80, 0]), bytes([E_TITLE, 5, 1, 16])]),
        sprite(44, 64, 32, 32, E_SHIRT0), sprite(100, 64, 32, 32, E_SHIRT1), badge(52, 100, 2, 1),
        badge(108, 100, 3, 3), text_at(0, 124, HOME), text_at(56, 124, AWAY), hint(KIT_HINT),
        call(T_INPUT, 0, 0, 0, 0, [], entry(BACK_KEY, GO, 0), 111)],
        b''.join(param(p, 0x40, gv) for p, gv in enumerate((230, 200, 232, 201))))

    def setting(i, tid, base, p):
        patches = [text_patch(E_LABEL, tid), text_patch(E_VALUE, base), bytes([E_VALUE, 5, 0x81, p])]
        keys = entry(LEFT, DEC, p) + entry(RIGHT, INC, p) + entry(BACK_KEY, SAVE_GO, 10) + entry(ENTER, SAVE_GO, 17)
        return call(T_VALUE, 8, 56 + 20 * i, 160, 16, patches, keys)
    settings = screen((SELECT, BACK), [title(SETTINGS), setting(0, OPT_LENGTH, LENGTHS, 0),
                                       setting(1, OPT_WEATHER, WEATHERS, 1), setting(2, OPT_LEVEL, LEVELS, 2),
                                       row(3, label(CONTINUE), entry(ENTER, SAVE_GO, 17) + entry(BACK_KEY, SAVE_GO, 10))],
                      param(0, 0xC3, 3) + param(1, 0xC3, 195) + param(2, 0xC3, 4))
    message = screen((SELECT, EMPTY), [
        call(T_TITLE, 0, 24, 176, 16, [bytes([E_TITLE, 3, 0x82, 4])]),
        call(T_BODY, 8, 56, 160, 140, [bytes([E_BODY, 3, 0x82, 0]), bytes([E_BODY, 5, 0x81, 1])]),
        call(T_INPUT, 0, 0, 0, 0, [], b'', 87)], param(0, 0x40, 206) + param(1, 0x40, 207))
    first = screen((SELECT, EMPTY), [title(FIRST_TITLE), body(FIRST_BODY), row(6, label(CONTINUE), entry(ENTER, GO, 15))])
    # in a match: the pair picked on the line-up, textCache[0][0] coming on and [0][1] going off
    names = [call(T_VALUE, 8, 56 + 20 * i, 160, 16, [text_patch(E_LABEL, tid), bytes([E_VALUE, 3, 2, 0x80, 0]),
                                                    bytes([E_VALUE, 5, 1, i])]) for i, tid in enumerate((PLAYER_ON, PLAYER_OFF))]
    substitution = screen((SELECT, BACK), [title(SUBSTITUTION)] + names
                          + [row(3, label(CONTINUE), entry(ENTER, GO, 0) + entry(BACK_KEY, GO, 0), 79)])
    return {0: lineup, 13: first, 14: substitution, 15: favourite, 16: season_team, 17: friendly, 21: settings,
            28: message, 45: kit_screen}


# ---- season (issue 8): texts and screens ----
# the code's ids: 36/116 continue or new, 112 the last season over, 197-200 the season end by label
# (choosePlaceLabel: \D = textCache[0][20]), 201 + league the division names, 225-228 place suffixes,
# 291 the message title, 375 + season the season label; the scripts' own 1100-1120
(SEASON, NEW_SEASON, PLAY_MATCH, TABLE, MAIN_MENU, ROUND_RESULTS, NEXT_SEASON, NEXT_MATCH, VERSUS,
 COL_TEAM, COL_W, COL_D, COL_L, COL_GD, COL_PTS, RECORDS, REC_SCORED, REC_CONCEDED, REC_WIN, REC_DEFEAT,
 DASH) = range(1100, 1121)


def season_texts():
    out = {SEASON: 'Season', NEW_SEASON: 'Start again', PLAY_MATCH: 'Play match', TABLE: 'Table',
           MAIN_MENU: 'Main menu', ROUND_RESULTS: 'Round results', NEXT_SEASON: 'Next season',
           NEXT_MATCH: 'Next match', VERSUS: 'v', COL_TEAM: 'Team', COL_W: 'W', COL_D: 'D', COL_L: 'L',
           COL_GD: 'GD', COL_PTS: 'Pts', RECORDS: 'Records', REC_SCORED: 'Most goals scored',
           REC_CONCEDED: 'Most goals conceded', REC_WIN: 'Biggest win', REC_DEFEAT: 'Heaviest defeat', DASH: '-',
           116: 'Start a new season? The saved season will be lost.',
           112: 'Your last season is over. Well played!',
           197: 'Champions! Your team wins the \\D.', 198: 'The season is over: your team finished \\D.',
           199: 'Promoted! Your team goes up to the \\D.', 200: 'Relegated: your team goes down to the \\D.',
           291: 'Season'}
    out.update((201 + k, n) for k, n in enumerate(LEAGUE_NAMES))
    out.update((225 + k, s) for k, s in enumerate(['st', 'nd', 'rd', 'th']))
    out.update((375 + k, 'Season %d' % (k + 1)) for k in range(4))
    return out


# table row: place, name (textCache[0][p]), W, D, L, goal difference, points; result row: name and goals
E_TPOS, E_TNAME, E_TW, E_TD, E_TL, E_TGD, E_TPTS, E_RNAME, E_RGOALS = range(len(CHUNK), len(CHUNK) + 9)
CHUNK += [bytes([12, 1, 3, 0, 1, 0, 0, 0, 0, 0]), bytes([7, 1, 90, 12, 0x80, 0, 0, 1, 0])] \
    + [bytes([12, 1, 3, 0, 1, 0, 0, 0, 0, 0])] * 5 + [bytes([7, 1, 140, 12, 0x80, 0, 0, 1, 0]),
                                                     bytes([12, 1, 3, 0, 1, 0, 0, 0, 0, 0])]
# a record of screen 20: its label, a number (or a score with the dash) and the opponent
E_REC_A, E_REC_B, E_DASH = range(len(CHUNK), len(CHUNK) + 3)
CHUNK += [bytes([12, 1, 3, 0, 1, 0, 0, 0, 0, 0])] * 2 + [bytes([7, 0, 12, 12, 0, 0, 0, 1, 0])]
T_TROW, T_RROW, T_REC = range(len(TEMPLATES), len(TEMPLATES) + 3)
TEMPLATES += [box(0, 0, 0, 176, 12) + bytes([7]) + b''.join(box(2, x, 0, w, 12) + bytes([e, a]) for x, w, e, a in (
                  (0, 10, E_TPOS, 1), (12, 90, E_TNAME, 0), (104, 10, E_TW, 1), (116, 10, E_TD, 1),
                  (128, 10, E_TL, 1), (140, 18, E_TGD, 1), (160, 14, E_TPTS, 1))),
              box(0, 0, 0, 160, 12) + bytes([2]) + box(2, 0, 0, 140, 12) + bytes([E_RNAME, 0])
              + box(2, 140, 0, 20, 12) + bytes([E_RGOALS, 1]),
              box(0, 0, 0, 160, 26) + bytes([5]) + b''.join(box(2, x, y, w, 12) + bytes([e, a]) for x, y, w, e, a in (
                  (0, 0, 160, E_LABEL, 0), (0, 13, 14, E_REC_A, 1), (14, 13, 10, E_DASH, 2), (24, 13, 14, E_REC_B, 1),
                  (44, 13, 116, E_TNAME, 0)))]


def season_screens():
    """11 continue or new (command 64; 12 asks, then command 67), also the cup's, 18 next match (textCache[0][5] season,
    [0][10] and [0][11] the teams; back is command 31: advanceRound, then the play menu), 19 season over
    (textCache[0][20] the place; command 30 starts the next season), 22 table (sortLeagueTable:
    activeParams[10 + 6i] the team slot, then points, W, D, L, goal difference; [154 + i] 4 marks the user's
    team), 26 round results (activeParams[10 + 4r] home, away, goals, [90 + r]/[102 + r] 4 the user's team;
    fire: the next round or the season's end, handleKey)."""
    def cache_title(index):
        return call(T_TITLE, 0, 24, 176, 16, [bytes([E_TITLE, 3, 2, 0x80, 0]), bytes([E_TITLE, 5, 1, index])])

    def cache_text(y, index):
        return call(T_TEXT, 28, y, 120, 12, [bytes([E_LABEL, 3, 2, 0x80, 0]), bytes([E_LABEL, 5, 1, index])])

    def srow(y, tid, entries, command=255):
        return call(T_ENTRY, 8, y, 160, 16, label(tid), entries, command)

    back_to_play = entry(BACK_KEY, GO, 10)
    to_return = entry(ENTER, 3, 0) + entry(BACK_KEY, 3, 0)       # action 3: back to the screen that opened it
    cont = screen((SELECT, BACK), [cache_title(0), srow(56, CONTINUE, back_to_play, 64),
                                   srow(76, NEW_SEASON, entry(ENTER, GO, 12) + back_to_play),
                                   srow(96, BACK_ROW, entry(ENTER, GO, 10) + back_to_play)])
    ask = screen((SELECT, BACK), [cache_title(0), call(T_BODY, 8, 20, 160, 140, [text_patch(E_BODY, 0x8000),
                                                                                   bytes([E_BODY, 5, 1, 1])]),
                                  srow(140, YES, entry(BACK_KEY, GO, 11), 67),
                                  srow(160, NO, entry(ENTER, GO, 11) + entry(BACK_KEY, GO, 11))])
    fixture = screen((SELECT, BACK), [cache_title(5), text_at_centre(48, NEXT_MATCH), cache_text(66, 10),
                                      text_at_centre(80, VERSUS), cache_text(94, 11),
                                      srow(112, PLAY_MATCH, entry(ENTER, GO, 45), 31), srow(128, LINEUP, entry(ENTER, GO, 0), 31),
                                      srow(144, TABLE, entry(ENTER, GO, 22), 31), srow(160, RECORDS, entry(ENTER, GO, 20), 31),
                                      srow(176, MAIN_MENU, entry(ENTER, GO, 10), 31)])
    # 20 the season's records (activeParams: [0]/[2] goals scored/conceded and [1]/[3] the opponents' places in
    # textCache[0], [4]-[11] the biggest win and heaviest defeat (margin, goals for, against, opponent); [12]-[15]
    # show each record once it exists)
    def record(y, tid, shown, first, score):
        """A number (activeParams[first]) or a score ([first], [first + 1]), then the opponent."""
        parts = (E_LABEL, E_REC_A, E_REC_B, E_DASH, E_TNAME) if score else (E_LABEL, E_REC_A, E_TNAME)
        patches = [text_patch(E_LABEL, tid), text_patch(E_DASH, DASH), bytes([E_REC_A, 5, 0x84, first]),
                   bytes([E_REC_B, 5, 0x84, first + 1]), bytes([E_REC_B, 0, 1, 0]),
                   bytes([E_TNAME, 5, 0x81, first + (2 if score else 1)])]
        return call(T_REC, 8, y, 160, 26, patches + [bytes([e, 0, 0x81, shown]) for e in parts])
    records = screen((EMPTY, BACK), [title(RECORDS), record(50, REC_SCORED, 12, 0, False),
                                     record(80, REC_CONCEDED, 13, 2, False), record(110, REC_WIN, 14, 5, True),
                                     record(140, REC_DEFEAT, 15, 9, True),
                                     call(T_INPUT, 0, 0, 0, 0, [], to_return)])
    over = screen((SELECT, BACK), [cache_title(5), call(T_BODY, 8, 0, 160, 140, [text_patch(E_BODY, 0x8000),
                                                                                bytes([E_BODY, 5, 1, 20])]),
                                   srow(140, TABLE, entry(ENTER, GO, 22)), srow(160, NEXT_SEASON, b'', 30)])
    head = call(T_TROW, 0, 46, 176, 12, [bytes([E_TPOS, 0, 1, 0]), text_patch(E_TNAME, COL_TEAM), bytes([E_TNAME, 7, 1, 3])]
                + [bytes([e, 0, 1, 0]) for e in (E_TW, E_TD, E_TL, E_TGD, E_TPTS)])
    heads = [call(T_TEXT, x - 60, 46, 120, 12, [text_patch(E_LABEL, t), bytes([E_LABEL, 7, 1, 3])]) for x, t in (
        (109, COL_W), (121, COL_D), (133, COL_L), (149, COL_GD), (167, COL_PTS))]     # T_TEXT centres in 120
    rows = [call(T_TROW, 0, 60 + 13 * i, 176, 12, [bytes([E_TPOS, 5, 4, 0, 0, 0, i + 1]), bytes([E_TNAME, 5, 0x81, 10 + 6 * i]),
                                                   bytes([E_TNAME, 7, 0x81, 154 + i])]
                 + [bytes([e, 5, 0x84, 10 + 6 * i + k]) for e, k in ((E_TPTS, 1), (E_TW, 2), (E_TD, 3), (E_TL, 4),
                                                                      (E_TGD, 5))]) for i in range(8)]
    table = screen((EMPTY, BACK), [title(TABLE), head] + heads + rows + [call(T_INPUT, 0, 0, 0, 0, [], to_return)])
    results = [call(T_RROW, 8, 48 + 28 * r + 12 * s, 160, 12, [bytes([E_RNAME, 5, 0x81, 10 + 4 * r + s]),
                                                               bytes([E_RNAME, 7, 0x81, 90 + 12 * s + r]),
                                                               bytes([E_RGOALS, 5, 0x84, 12 + 4 * r + s])])
               for r in range(4) for s in range(2)]
    results_screen = screen((SELECT, EMPTY), [title(ROUND_RESULTS)] + results + [srow(170, CONTINUE, b'', 1)])
    return {11: cont, 12: ask, 18: fixture, 19: over, 20: records, 22: table, 26: results_screen}


def text_at_centre(y, tid):
    return call(T_TEXT, 28, y, 120, 12, [text_patch(E_LABEL, tid)])


# ---- own knockout cup (issue 9) ----
# The code's ids: 82 the default cup name, 117 the continue question, 336 an empty entrant, 346-349 round
# names, 94/95 the name screen's hints; the scripts' own 1150-1199.
CUP_NAME_TEXT, CUP_QUESTION, CUP_EMPTY, CUP_ROUNDS, CUP_EDIT, CUP_SELECT = 82, 117, 336, 346, 94, 95
(CUP_NEW, CUP_NAME, CUP_SIZE, CUP_SIZES, CUP_PLAY, CUP_DRAW, CUP_RESULTS, CUP_WON, CUP_OUT,
 CUP_VS) = 1150, 1151, 1152, 1153, 1156, 1157, 1158, 1159, 1160, 1161


def cup_texts():
    out = {CUP_NAME_TEXT: 'My Cup', CUP_QUESTION: 'Start a new cup? The cup under way will be lost.',
           CUP_EMPTY: '-', CUP_EDIT: 'Edit', CUP_SELECT: 'Select', CUP_NEW: 'New cup', CUP_NAME: 'Name',
           CUP_SIZE: 'Teams', CUP_PLAY: 'Play match', CUP_DRAW: 'Draw', CUP_RESULTS: 'Results',
           CUP_WON: 'Your team has won the cup!', CUP_OUT: 'Your team is out of the cup.', CUP_VS: 'v'}
    out.update((CUP_SIZES + k, s) for k, s in enumerate(['8', '16', '32']))
    out.update((CUP_ROUNDS + k, s) for k, s in enumerate(['Round', 'Quarter-final', 'Semi-final', 'Final']))
    return out


# bracket (layout code 40): imageCache 5 (its height is the top of the bracket's clip), 6 (a box's nine frame
# cells), 19 (the strip two of which make a box)
def cup_images():
    write('cuptop.png', block(176, 44, (64, 64, 64)))
    write('cupframe.spr', spr([(2 * k, 0, 2, 2, 0, 0) for k in range(8)], [], 0, png(16, 2, [0] * 32, [(255, 255, 255)])))
    write('cupstrip.spr', spr([(0, 0, 14, 14, 0, 0)], [], 0, png(14, 14, [0] * 196, [(20, 40, 90)])))


E_NONE, E_TIE_A, E_TIE_B, E_GOALS_A, E_GOALS_B = range(len(CHUNK), len(CHUNK) + 5)
CHUNK += [bytes([7, 0, 0, 0, 0, 0, 0, 1, 0]),                                    # not drawn
          bytes([7, 1, 140, 12, 0x80, 0, 0, 1, 1]), bytes([7, 1, 140, 12, 0x80, 1, 0, 1, 1]),   # textCache[0/1][i]
          bytes([12, 1, 1, 0, 1, 1, 0, 0, 0, 0]), bytes([12, 1, 1, 0, 1, 1, 0, 0, 0, 0])]     # goals
T_TIE = len(TEMPLATES)
TEMPLATES.append(box(0, 0, 0, 160, 20) + bytes([4]) + box(2, 0, 0, 140, 12) + bytes([E_TIE_A, 0])
                 + box(2, 140, 0, 20, 12) + bytes([E_GOALS_A, 1]) + box(2, 0, 9, 140, 12) + bytes([E_TIE_B, 0])
                 + box(2, 140, 9, 20, 12) + bytes([E_GOALS_B, 1]))


def cup_screens():
    """11 continue or new (commands 64, 67), 33 name (command 99) and size (gameVars[25]), 32 entrants (slots 0-7 of
    the page: command 100; league and team: 101; fire and select are read by handleInput), 34 the next tie,
    35 the bracket (command 102 scrolls it), 27 the round's results, 25 the end of the cup."""
    def cache(row_, index):
        return [bytes([E_LABEL, 3, 2, 0x80, row_]), bytes([E_LABEL, 5, 1, index])]

    def text_at(x, y, w, patches):
        return call(T_TEXT, x, y, w, 12, patches)

    def entry_at(y, patches, entries, command=255):
        return call(T_ENTRY, 8, y, 160, 16, patches, entries, command)

    to_play = entry(BACK_KEY, GO, 10)
    cup_title = call(T_TITLE, 0, 24, 176, 16, [bytes([E_TITLE, 3, 2, 0x80, 1]), bytes([E_TITLE, 5, 1, 7])])
    name_row = call(T_VALUE, 8, 56, 160, 16, [text_patch(E_LABEL, CUP_NAME), bytes([E_VALUE, 3, 2, 0x80, 0]),
                                              bytes([E_VALUE, 5, 1, 0])], b'', 99)
    naming = screen((CUP_EDIT, BACK), [title(CUP_NEW), name_row,
                                      call(T_VALUE, 8, 76, 160, 16, [text_patch(E_LABEL, CUP_SIZE), text_patch(E_VALUE, CUP_SIZES),
                                                                     bytes([E_VALUE, 5, 0x81, 0])],
                                           entry(LEFT, DEC, 0) + entry(RIGHT, INC, 0) + entry(ENTER, SAVE_GO, 32) + to_play),
                                      row(2, label(CONTINUE), entry(ENTER, SAVE_GO, 32) + to_play)],
                    bytes([0, 0xC3]) + struct.pack('<I', 25))
    slots = [entry_at(54 + 13 * i, cache(1, 10 + i), b'', 100) for i in range(8)]
    entrants = screen((SELECT, BACK), [cup_title, text_at(8, 42, 80, cache(1, 8)), text_at(96, 42, 72, cache(1, 9))]
                      + slots + [
        entry_at(164, [text_patch(E_LABEL, LEAGUE_BASE), bytes([E_LABEL, 5, 0x81, 0])],
                 entry(LEFT, DEC, 0) + entry(RIGHT, INC, 0), 101),
        entry_at(182, [bytes([E_LABEL, 3, 2, 0x80, 0]), bytes([E_LABEL, 5, 0x81, 1])],
                 entry(LEFT, DEC, 1) + entry(RIGHT, INC, 1), 101)],
                      bytes([0, 0x80 | LEAGUES]) + bytes(4) + bytes([1, 0x80 | TEAMS]) + bytes(4))
    tie = screen((SELECT, BACK), [cup_title, text_at(28, 48, 120, cache(0, 18)), text_at(28, 62, 120, [text_patch(E_LABEL, CUP_VS)]),
                                  text_at(28, 76, 120, cache(0, 19)),
                                  row(3, label(CUP_PLAY), entry(ENTER, GO, 45) + entry(BACK_KEY, GO, 1)),
                                  row(4, label(LINEUP), entry(ENTER, GO, 0) + entry(BACK_KEY, GO, 1)),
                                  row(5, label(CUP_DRAW), entry(ENTER, GO, 35) + entry(BACK_KEY, GO, 1)),
                                  row(6, label(BACK_ROW), entry(ENTER, GO, 1) + entry(BACK_KEY, GO, 1))])
    bracket = screen((EMPTY, BACK), [cup_title, box(2, 0, 0, 176, 220) + bytes([E_NONE, 40 << 2]),
                                     call(T_INPUT, 0, 0, 0, 0, [], entry(BACK_KEY, GO, 34) + entry(ENTER, GO, 34), 102)])
    ties = []
    for i in range(8):      # the first 8 ties: a 32-team cup's first round shows half of them
        patches = []
        for e, index, palette, goals in ((E_TIE_A, i, 90 + i, None), (E_TIE_B, i, 105 + i, None),
                                         (E_GOALS_A, None, 90 + i, 12 + 4 * i), (E_GOALS_B, None, 105 + i, 13 + 4 * i)):
            patches.append(bytes([e, 0, 0x81, 74 + i]))
            if goals is None:
                patches += [bytes([e, 5, 1, index]), bytes([e, 7, 0x81, palette])]
            else:
                patches += [bytes([e, 5, 0x84, goals]), bytes([e, 4, 0x81, palette])]
        ties.append(call(T_TIE, 8, 44 + 20 * i, 160, 20, patches))
    # Continue: the end of the cup (25) when activeParams[0] is set, else the next tie (34)
    onward = bytes([0x80 | ENTER << 4 | GO, 25, 0, 34])
    results = screen((CONTINUE, EMPTY), [title(CUP_RESULTS)] + ties + [call(T_INPUT, 0, 0, 0, 0, [], onward)])
    ended = screen((CONTINUE, EMPTY), [
        call(T_TITLE, 0, 24, 176, 16, [bytes([E_TITLE, 3, 2, 0x80, 0]), bytes([E_TITLE, 5, 1, 0])]),
        call(T_BODY, 8, 48, 160, 140, [text_patch(E_BODY, CUP_WON), bytes([E_BODY, 5, 0x81, 0])]),
        call(T_INPUT, 0, 0, 0, 0, [], entry(ENTER, GO, 1) + entry(BACK_KEY, GO, 1))])
    return {25: ended, 27: results, 32: entrants, 33: naming, 34: tie, 35: bracket}


# ---- Be a Pro career (issue 10) ----
# The code's ids: 53-69 the positions (text 52 + position + 1), 81 the mode (and the default player name),
# 110/381 the offers' titles, 379/380 their hints, 118 the continue question, 384-386 win/draw/defeat,
# 197-200 the league's end (choosePlaceLabel) and 291 its title (the season's texts), 201-210 the leagues'
# names and 180 the phase-0 heading (refreshBoard), 382/383 and 350/351 the later phases' headings, 436/437 the end of the
# league phase, 404 the career's end. The scripts' own: 1200-1249.
(C_NAME, C_POSITION, C_SKIN, C_HAIR, C_BOOTS) = range(1200, 1205)
C_TYPES = 1205                                      # 1205-1208 the looks' values
(C_CREATE, C_NEW, C_OFFER, C_NEXT, C_PLAY, C_RATINGS, C_MATCH, C_TEAM) = range(1209, 1217)
C_ATTRS, C_STATS = 1217, 1223                       # 1217-1222 the ratings, 1223-1229 the match figures
C_CONCEDED, C_RESULT, C_END = 1230, 1231, 1232
C_CAREER, C_SEASON, C_OVERALL, C_GAMES, C_PLAYED, C_PAGES = range(1233, 1239)
CAREER_POSITIONS = ['Right back', 'Centre back (R)', 'Centre back', 'Centre back (L)', 'Left back', 'Right midfield',
                    'Centre mid (R)', 'Centre midfield', 'Centre mid (L)', 'Left midfield', 'Striker (R)',
                    'Centre forward', 'Striker (L)', 'Holding midfield', 'Right wing', 'Attacking mid', 'Left wing']
# computeRatings' six ratings (gameVars 33-38) in counters order, the player's match figures of screen 41
# (textCache[0][0..6], points activeParams[100..106]); screen 42 shows the team's under the same names
# ([0][0..4], [0][6]), the goals conceded ([0][8]) and the result ([0][7], 5, 3 or 0 points)
ATTRIBUTES = ['Attacking', 'Defending', 'Teamwork', 'Skill', 'Passing', 'Tackling']
PLAYER_STATS = ['Goals', 'Shots', 'Passes', 'Tackles', 'Possession %', 'Skill moves', 'Assists']


def career_texts():
    out = {81: 'Be a Pro', 110: 'Club offers', 381: 'New offers', 379: 'Sign', 380: 'Stay',
           118: 'Start a new career? The saved career will be lost.', 384: 'Win', 385: 'Draw', 386: 'Defeat',
           180: 'League match', 382: 'Trial match', 383: 'Trial matches', 350: 'Cup tie', 351: 'Cup',
           436: 'You are picked to play for \\0 in the cup.', 437: 'The season is over for you.', 404: 'Your career is over.',
           C_NAME: 'Name', C_POSITION: 'Position', C_SKIN: 'Skin', C_HAIR: 'Hair', C_BOOTS: 'Boots',
           C_CREATE: 'Your player', C_NEW: 'Start again', C_OFFER: 'Offer \\0 of \\1', C_NEXT: 'Next match',
           C_PLAY: 'Play', C_RATINGS: 'Ratings', C_MATCH: 'Your match', C_TEAM: 'Team result',
           C_END: 'Back to the menu', C_CAREER: 'Your career', C_SEASON: 'This season', C_OVERALL: 'Overall',
           C_GAMES: 'Games', C_PLAYED: 'P', C_PAGES: 'Left / right: more'}
    out.update((53 + k, t) for k, t in enumerate(CAREER_POSITIONS))
    out.update((201 + k, n) for k, n in enumerate(LEAGUE_NAMES[:10]))
    out.update((C_TYPES + k, 'Type %d' % (k + 1)) for k in range(4))
    out.update((C_ATTRS + k, t) for k, t in enumerate(ATTRIBUTES))
    out.update((C_STATS + k, t) for k, t in enumerate(PLAYER_STATS))
    out[C_CONCEDED], out[C_RESULT] = 'Conceded', 'Result'
    return out


E_NONE = len(CHUNK)
CHUNK.append(bytes([5, 0]) + bytes(13))      # draws nothing: the base of the widgets (layout code << 2)
T_STAT = len(TEMPLATES)
TEMPLATES.append(box(0x40, 0, 0, 160, 13) + bytes([3, E_BAR]) + box(2, 2, 0, 96, 12) + bytes([E_LABEL, 0])
                 + box(2, 100, 0, 30, 12) + bytes([E_VALUE, 1]) + box(2, 132, 0, 26, 12) + bytes([E_RATE, 1]))
E_STARS = len(CHUNK)
CHUNK.append(bytes([16, 1, 50, 10, 8]) + bytes(8))    # widget 8: gameVars[68] as five stars
T_NUM = len(TEMPLATES)
TEMPLATES.append(box(0, 0, 0, 112, 12) + bytes([2]) + box(2, 0, 0, 84, 12) + bytes([E_LABEL, 0])
                 + box(2, 86, 0, 26, 12) + bytes([E_RATE, 1]))


def career_screens():
    """11 continue or start again (64, 67), 30 the player's creation (name 99, position 103; skin, hair and boots
    in gameVars 13, 12, 14), 31 club offers (34), 36 the next match (runState(1, 0)), 39/41/42 after the
    match: ratings with experience bars, the player's figures and the team's with points (104), 43 the end;
    37, 38 and 40 the ring of pages around 36."""
    def widget(x, y, w, h, code):
        return box(2, x, y, w, h) + bytes([E_NONE, code << 2])

    def cached(elem, r, i):
        return [bytes([elem, 3, 2, 0x80, r]), bytes([elem, 5, 1, i])]

    def text_row(y, tid, r, i, points=None):
        """Label, the text textCache[r][i] and, when given, the number activeParams[points]."""
        patches = [text_patch(E_LABEL, tid)] + cached(E_VALUE, r, i)
        patches += [bytes([E_RATE, 5, 0x84, points])] if points is not None else [bytes([E_RATE, 0, 1, 0])]
        return call(T_STAT, 8, y, 160, 13, patches)

    def param(index, flags, value):
        return bytes([index, flags]) + struct.pack('<I', value)

    to_play = entry(BACK_KEY, GO, 10)

    def look(i, tid, p):
        keys = entry(LEFT, DEC, p) + entry(RIGHT, INC, p) + to_play
        return call(T_VALUE, 8, 100 + 16 * i, 160, 16, [text_patch(E_LABEL, tid), text_patch(E_VALUE, C_TYPES),
                                                          bytes([E_VALUE, 5, 0x81, p])], keys)
    create = screen((SELECT, BACK), [
        title(C_CREATE),
        call(T_VALUE, 8, 44, 160, 16, [text_patch(E_LABEL, C_NAME)] + cached(E_VALUE, 0, 0), b'', 99),
        call(T_VALUE, 8, 60, 160, 16, [text_patch(E_LABEL, C_POSITION)] + cached(E_VALUE, 0, 1),
             entry(LEFT, DEC, 3) + entry(RIGHT, INC, 3) + to_play, 103),
        widget(52, 78, 72, 48, 41)]
        + [look(i + 2, t, p) for i, (t, p) in enumerate(((C_SKIN, 4), (C_HAIR, 5), (C_BOOTS, 6)))]
        + [call(T_ENTRY, 8, 180, 160, 16, label(CONTINUE), entry(ENTER, SAVE_GO, 31) + to_play)],
        param(3, 0xC0 | len(CAREER_POSITIONS), 15) + param(4, 0xC4, 13) + param(5, 0xC4, 12) + param(6, 0xC4, 14))
    # 31: league text 700 + activeParams[0], team textCache[1][activeParams[1]], shirt and badge of the offer
    offers = screen((SELECT, BACK), [
        call(T_TITLE, 0, 24, 176, 16, cached(E_TITLE, 0, 10)),
        call(T_TEXT, 28, 48, 120, 12, [text_patch(E_LABEL, LEAGUE_BASE), bytes([E_LABEL, 5, 0x81, 0])]),
        call(T_TEXT, 28, 62, 120, 12, [bytes([E_LABEL, 3, 2, 0x80, 1]), bytes([E_LABEL, 5, 0x81, 1])]),
        box(2, 72, 80, 32, 32) + bytes([E_SHIRT0, 0]),
        call(T_BADGE, 80, 116, 16, 16, [bytes([E_BADGE, 1, 1, 2]), bytes([E_BADGE, 2, 0x81, 1])]),
        call(T_TEXT, 28, 140, 120, 12, [text_patch(E_LABEL, C_OFFER)]),
        call(T_INPUT, 0, 0, 0, 0, [], b'', 34)])
    # 36: the player, his club, the heading of the phase, the fixture and the round bar (widget 42); command 106
    # turns the ring and, run with no key as soon as the screen shows, gives the league's end message (pendingAction)
    hub = screen((SELECT, BACK), [
        title(C_NEXT), call(T_TEXT, 28, 46, 120, 12, cached(E_LABEL, 0, 0)),
        call(T_TEXT, 28, 60, 120, 12, cached(E_LABEL, 0, 1)), call(T_TEXT, 28, 78, 120, 12, cached(E_LABEL, 0, 16)),
        call(T_TEXT, 28, 94, 120, 12, cached(E_LABEL, 1, 14)), call(T_TEXT, 28, 108, 120, 12, cached(E_LABEL, 0, 15)),
        widget(28, 126, 120, 10, 42),
        row(5, label(C_PLAY), entry(ENTER, RUN, 0) + entry(BACK_KEY, GO, 1), 106),
        row(6, label(C_END), entry(ENTER, GO, 1) + entry(BACK_KEY, GO, 1), 106), text_at_centre(194, C_PAGES)])
    # 39: per rating its name, level textCache[1][6 + i], experience bar (widget 43) and level-ups [1][i]
    bars = []
    for i in range(6):
        bars += [call(T_STAT, 8, 48 + 22 * i, 160, 13, [text_patch(E_LABEL, C_ATTRS + i)] + cached(E_VALUE, 1, 6 + i)
                      + [bytes([E_RATE, 0, 1, 0])]),
                 widget(8, 61 + 22 * i, 100, 5, 43), call(T_TEXT, 112, 57 + 22 * i, 48, 12, cached(E_LABEL, 1, i))]
    after = call(T_INPUT, 0, 0, 0, 0, [], b'', 104)
    ratings = screen((SELECT, EMPTY), [title(C_RATINGS)] + bars + [after])
    match = screen((SELECT, EMPTY), [title(C_MATCH)] + [text_row(48 + 16 * k, C_STATS + k, 0, k, 100 + k)
                                                          for k in range(7)] + [after])
    team = screen((SELECT, EMPTY), [title(C_TEAM)] + [
        text_row(48 + 16 * n, tid, 0, k, 100 + k) for n, (tid, k) in enumerate(
            ((C_STATS, 0), (C_STATS + 1, 1), (C_STATS + 2, 2), (C_STATS + 3, 3), (C_STATS + 4, 4), (C_STATS + 6, 6),
             (C_CONCEDED, 8), (C_RESULT, 7)))] + [after])
    end = screen((SELECT, EMPTY), [title(81), call(T_TEXT, 28, 60, 120, 12, cached(E_LABEL, 0, 16)),
                                   call(T_INPUT, 0, 0, 0, 0, [], entry(ENTER, GO, 1) + entry(BACK_KEY, GO, 1))])
    # 37, 38 and 40 (command 106, 105 on 40): left and right turn the ring 36, 38, 40, 37 (40 only in the league).
    # 37 the career: overall gameVars[68] and its stars, the ratings 33-38, the totals 50-54, the radar against the
    # career's start (62-67); 38 the season: the totals 45-49 and the radar against the season's start (56-61)
    def numbers(rows):     # activeParams 40 on: 0-3 take the fixture (prepareScreen runs refreshBoard for 37 and 38)
        return [call(T_NUM, 6, 48 + 12 * n, 112, 12, [text_patch(E_LABEL, tid), bytes([E_RATE, 5, 0x84, 40 + n])])
                for n, tid in enumerate(rows)], b''.join(param(40 + n, 0x40, v) for n, v in enumerate(rows.values()))
    totals = (C_GAMES, C_STATS, C_STATS + 2, C_STATS + 3, C_STATS + 1)
    to_hub = call(T_INPUT, 0, 0, 0, 0, [], entry(BACK_KEY, GO, 36), 106)
    rows, params = numbers(dict([(C_OVERALL, 68)] + [(C_ATTRS + i, 33 + i) for i in range(6)]
                                + [(t, 50 + i) for i, t in enumerate(totals)]))
    career = screen((EMPTY, BACK), [title(C_CAREER)] + rows + [widget(124, 56, 48, 48, 44), box(2, 123, 112, 50, 10)
                                                               + bytes([E_STARS, 0]), to_hub], params)
    rows, params = numbers(dict((t, 45 + i) for i, t in enumerate(totals)))
    season = screen((EMPTY, BACK), [title(C_SEASON)] + rows + [widget(124, 56, 48, 48, 44), to_hub], params)
    # 40: the league's name textCache[0][16]; per row (showTableRows) the place activeParams[15 + 4i], the
    # team textCache[1][2 + i], the rounds played [17 + 4i] and the points [18 + 4i]; up and down scroll
    heads = [call(T_TEXT, x - 60, 46, 120, 12, [text_patch(E_LABEL, t), bytes([E_LABEL, 7, 1, 3])])
             for x, t in ((149, C_PLAYED), (167, COL_PTS))] + [call(T_TROW, 0, 46, 176, 12, [
                 text_patch(E_TNAME, COL_TEAM), bytes([E_TNAME, 7, 1, 3])] + [bytes([e, 0, 1, 0]) for e in (
                     E_TPOS, E_TW, E_TD, E_TL, E_TGD, E_TPTS)])]
    places = [call(T_TROW, 0, 60 + 13 * i, 176, 12, [bytes([E_TPOS, 5, 0x84, 15 + 4 * i])] + cached(E_TNAME, 1, 2 + i)
                   + [bytes([e, 0, 1, 0]) for e in (E_TW, E_TD, E_TL)]
                   + [bytes([E_TGD, 5, 0x84, 17 + 4 * i]), bytes([E_TPTS, 5, 0x84, 18 + 4 * i])]) for i in range(6)]
    table = screen((EMPTY, BACK), [call(T_TITLE, 0, 24, 176, 16, cached(E_TITLE, 0, 16))] + heads + places
                   + [call(T_INPUT, 0, 0, 0, 0, [], entry(BACK_KEY, GO, 36), 105)])
    return {30: create, 31: offers, 36: hub, 37: career, 38: season, 39: ratings, 40: table, 41: match, 42: team,
            43: end}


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
    match_menu()
    more_games()
    team_data()
    cup_images()
    import match_resources
    match_resources.write_all(write)
    flen()
