"""Match resources MatchView loads (loadStage 0-6, loadStageAssets, loadPitch, loadAnimations).

Placeholders: featureless blocks in the colours of the palette each reader applies. Map data
(pitch lines, boards, nets, corner flags, cones) is in map pixels, placed with MatchView's
projectToScreen on the pitch the engine uses: x 0..24622 across, y 0..32015 along, goal posts at
x 10948 and 13674, 1 m about 362 units, height z lifts the point by z * 3780 >> 16 pixels.
"""
import struct
from PIL import Image, ImageDraw
from make_resources import png, spr

PLAYER = 'player_large'          # name start of the player sprites, lookups and .anim MatchView loads
ANIMS = 76                       # animation ids 0..75 (the code names 48 and 75)


def project(x, y, z=0):
    """MatchView.projectToScreen in Java integer arithmetic."""
    def div(a, b):
        q = abs(a) // abs(b)
        return q if (a >= 0) == (b >= 0) else -q
    sx = x * 1038 >> 8
    persp = (1024 - div(99840 - sx << 10, 286305)) * sx >> 10
    inner = 164736 - ((99840 - persp) * 129 >> 8) >> 4
    px = (div((16007 - (32015 - y)) * inner, 16007) << 4) + 164736
    return div(((px >> 8) + 147) * 1125, 1000), div(((persp >> 8) + 16) * 1125, 1000) + (z * -3780 >> 16)


def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


def palfile(palettes):
    """8-byte header (LE16 bytes per palette at 4), then the palettes of RGB triples."""
    stride = 3 * len(palettes[0])
    return bytes(4) + struct.pack('<H', stride) + bytes(2) + b''.join(bytes(c) for p in palettes for c in p)


def sheet(w, h, rects, colours, alpha=None):
    """Indexed PNG w x h: rects (x, y, w, h, entry) filled in order over entry 0."""
    pixels = [0] * (w * h)
    for x0, y0, rw, rh, e in rects:
        for y in range(y0, y0 + rh):
            for x in range(x0, x0 + rw):
                pixels[y * w + x] = e
    return png(w, h, pixels, colours, alpha)


def plain(w, h, colour):
    return png(w, h, [0] * (w * h), [colour])


CLEAR = [0]                       # tRNS: entry 0 transparent


# ---- players: 34 x 40 frames, feet at (17, 40) ----
# Kit palette (createPaletteImage): 1 shirt, 7 shorts, 13 socks, 16 arms, 19 skin, 25 boots, 28 hair.
GREY31 = [(k * 8, k * 8, k * 8) for k in range(31)]
BODY = [[(11, 11, 12, 12, 1), (11, 23, 12, 6, 7)],        # 0 kit: shirt, shorts
        [(9, 11, 2, 10, 16), (23, 11, 2, 10, 16)],         # 1 arms
        [(14, 5, 7, 6, 19)],                               # 2 head
        [(14, 3, 7, 2, 28)],                               # 3 hair
        [(12, 38, 4, 2, 25), (19, 38, 4, 2, 25)]]          # 4 boots
LEGS = {'legs_pg00': [(12, 33, 4, 5, 13), (19, 33, 4, 5, 13)],   # socks, team palette
        'legskin': [(12, 29, 4, 4, 19), (19, 29, 4, 4, 19)],     # knees, skin palette
        'legs_pg01': [(12, 38, 4, 2, 25), (19, 38, 4, 2, 25)]}   # boots, boots palette


def layer(rects, ox, oy):
    return spr([(0, 0, 34, 40, ox, oy)], [], 0, sheet(34, 40, rects, GREY31, CLEAR))


def players(write):
    for group in ('goalkeeper', 'outfield', 'default_group'):
        for page, rects in enumerate(BODY):
            write('%s_%s_pg%02d.spr' % (PLAYER, group, page), layer(rects, -17, -40))
        write('%s_%s_lookup' % (PLAYER, group), struct.pack('<h', 0))   # body frame 0 -> leg frame 0
    for name, rects in LEGS.items():
        write(name + '.spr', layer(rects, 0, 0))                        # drawn at (x - 17, y - 40)
    ball = sheet(5, 5, [(1, 0, 3, 5, 1), (0, 1, 5, 3, 1)], [(0, 0, 0), (255, 255, 255)], CLEAR)
    for name, at in (('common', (3, -5)), ('outfield', (3, -5)), ('goalkeeper', (-2, -24))):
        write('ball_%s.spr' % name, spr([(0, 0, 5, 5) + at], [], 0, ball))
    # version 2, flags 1 (byte frames) | 4 (count per animation); one direction, sprite frame 0
    anim = bytes([0, 0, 0, 2, 5]) + struct.pack('<H', ANIMS) + bytes(2 + 2 * ANIMS + 2)
    # direction mask, sprite group, loop, start, end and ticks per frame at 12 fps
    anim += (bytes([1, 0, 1, 0, 1, 1]) + struct.pack('<H', 1) + bytes([0, 0])) * ANIMS
    write(PLAYER + '.anim', anim)
    # bench manager: 9 entries (two colours in four shades), 12 frames (6 poses x 2)
    manager = sheet(14, 30, [(3, 0, 8, 7, 5), (0, 7, 14, 14, 1), (2, 21, 10, 9, 5)], GREY31[:9], CLEAR)
    write('manager.spr', spr([(0, 0, 14, 30, 0, 0)] * 12, [], 0, manager))
    # referee (1 palette: black kit, skin) and the card it holds (2 palettes: yellow, red)
    write('refereepal.bin', palfile([[(0, 0, 0), (24, 24, 24), (230, 190, 150)]]))
    referee = sheet(16, 37, [(5, 0, 6, 7, 2), (2, 7, 12, 18, 1), (0, 8, 2, 9, 2), (14, 8, 2, 9, 2),
                             (3, 25, 4, 10, 2), (9, 25, 4, 10, 2), (3, 35, 4, 2, 1), (9, 35, 4, 2, 1)],
                    GREY31[:3], CLEAR)
    write('referee.spr', spr([(0, 0, 16, 37, 0, 0)] * 4, [], 0, referee))
    write('ref_cardpal.bin', palfile([[(255, 220, 0)], [(220, 0, 0)]]))
    write('ref_card.spr', spr([(0, 0, 4, 6, 14, -4)] * 4, [], 0, plain(4, 6, (255, 255, 255))))


# ---- pitch ----
# .chr cell v: atlas tile at (v & 0xff0, (v & 15) * 16); 111 x 11 cells cover map y -176..0 (stands).
# Atlas entries 0-15 become 4 team colours x 4 shades: tile 0 home colour, tile 1 away, darkest shade.
GRASS = [(60, 130, 50), (50, 110, 40)]


def pitch(write):
    write('pitch_char_no_sides.png', sheet(32, 16, [(0, 0, 16, 16, 3), (16, 0, 16, 16, 11)], GREY31[:16]))
    write('pitch_char_no_sides.chr', b''.join(struct.pack('<H', 0 if x < 56 else 16)
                                              for y in range(11) for x in range(111)))
    # palettes: 0 with weather, 2 without (1 unread); entry 0 mown light, 1 dark
    write('grasspal.bin', palfile([[(50, 105, 45), (42, 90, 38)], GRASS, GRASS]))
    # 64 x 64 sheet of the mowing checker X(p, b) = light when stripe parity p == band parity b.
    # drawTile reads flat cells at columns 0-15 / 48-63 with the band change at rows 16 / 48, and
    # slanted cells at columns 16-47 with the stripe edge at column 32 (parity p left of it).
    def x(p, b):
        return p ^ b
    rects = []
    for row, (p, b) in enumerate([(0, 0), (1, 0), (0, 1), (1, 1)]):
        rects += [(16, 16 * row, 16, 16, x(p, b)), (32, 16 * row, 16, 16, x(1 - p, b))]
    for row, (p, b) in enumerate([(1, 0), (1, 1), (0, 0), (0, 1)]):
        rects += [(48, 16 * row, 16, 16, x(p, b)), (0, 16 * row, 16, 16, x(p, 1 - b))]
    write('grass.png', sheet(64, 64, rects, GRASS))

    corners = [project(0, 0), project(0, 32015), project(24622, 32015), project(24622, 0)]
    half = [project(0, 16007), project(24622, 16007)]
    # ad05: touchlines, goal lines and halfway line in one 7-point polyline
    write('ad05.bin', ints(sum(map(list, [half[0], corners[1], corners[2], corners[3], corners[0],
                                          half[0], half[1]]), [])))
    # ad10: centre circle (9.15 m) as a closed hexagon
    circle = [(12311 + dx, 16007 + dy) for dx, dy in ((0, 3313), (2870, 1657), (2870, -1657),
                                                      (0, -3313), (-2870, -1657), (-2870, 1657))]
    write('ad10.bin', ints(sum((list(project(*p)) for p in circle + circle[:1]), [])))

    # ad06-09: penalty areas (16.5 x 40.3 m) and goal areas (5.5 x 18.3 m), open at the goal line
    def box(line, depth, half_w):
        y = line + depth if line == 0 else line - depth
        pts = [(12311 - half_w, line), (12311 - half_w, y), (12311 + half_w, y), (12311 + half_w, line)]
        return ints(sum((list(project(*p)) for p in pts), []))
    write('ad06.bin', box(0, 5033, 7299))
    write('ad07.bin', box(32015, 5033, 7299))
    write('ad08.bin', box(0, 1678, 3316))
    write('ad09.bin', box(32015, 1678, 3316))

    # boards: 0-6 behind the far touchline (drawBoard), 7-8 behind the goals and 9 below the near
    # touchline (drawSideBoard); ad11 (w, h), ad12 (centre x, y), ad13 (colour A, colour B)
    sizes, centres = [], []
    for k in range(7):
        x0 = project(-700, 32015 * k // 7)[0] + 2
        x1 = project(-700, 32015 * (k + 1) // 7)[0] - 2
        sizes.append((x1 - x0, 18))
        centres.append(((x0 + x1) // 2, project(-700, 0)[1] - 9))
    for y in (-1200, 33215):
        sizes.append((12, 80))
        centres.append((project(12311, y)[0], project(12311, y)[1] - 40))
    sizes.append((240, 14))
    centres.append((project(25322, 16007)[0], project(25322, 16007)[1] + 7))
    colours = [(0x1E50B4, 0xFFFFFF), (0xC81E1E, 0xFFFFFF), (0xFFD200, 0x1E1E1E)] * 4
    write('ad11.bin', ints(sum(map(list, sizes), [])))
    write('ad12.bin', ints(sum(map(list, centres), [])))
    write('ad13.bin', ints(sum(map(list, colours[:10]), [])))


def hull(points):
    """Convex hull, counter-clockwise (monotone chain)."""
    points = sorted(set(points))
    out = []
    for seq in (points, points[::-1]):
        start = len(out)
        for p in seq:
            while len(out) >= start + 2 and ((out[-1][0] - out[-2][0]) * (p[1] - out[-2][1])
                                             - (out[-1][1] - out[-2][1]) * (p[0] - out[-2][0])) <= 0:
                out.pop()
            out.append(p)
        out.pop()
    return out


# ---- goals: nets 0-3 at posts (10948, 0), (13674, 0), (10948, 32015), (13674, 32015) ----
# Net 0 / 2: the goal (net, far post, crossbar) drawn behind a player in the mouth; net 1 / 3:
# the near post drawn in front. ad21 holds each frame's top-left in map pixels.
def nets(write):
    frames, coords, pieces = [], [], []
    for line, back in ((0, -610), (32015, 32625)):
        far, near = project(10948, line), project(13674, line)
        far_top, near_top = project(10948, line, 884), project(13674, line, 884)
        box = [project(x, y, z) for x in (10948, 13674) for y in (line, back) for z in (0, 884)]
        pieces.append((box, True, [(far, far_top), (far_top, near_top)]))
        pieces.append(([near, near_top], False, [(near, near_top)]))
    x = 0
    images = []
    for points, mouth, lines in pieces:
        left, top = min(p[0] for p in points), min(p[1] for p in points)
        w, h = max(p[0] for p in points) - left + 2, max(p[1] for p in points) - top + 2
        img = Image.new('L', (w, h), 0)
        d = ImageDraw.Draw(img)
        if mouth:
            d.polygon([(p[0] - left, p[1] - top) for p in hull(points)], fill=1)
        for a, b in lines:
            d.line([(a[0] - left, a[1] - top), (b[0] - left, b[1] - top)], fill=2, width=2)
        images.append((x, img))
        frames.append((x, 0, w, h, 0, 0))
        coords += [left, top]
        x += w
    full = Image.new('L', (x, max(img.height for _, img in images)), 0)
    for at, img in images:
        full.paste(img, (at, 0))
    net = png(full.width, full.height, list(full.getdata()), [(0, 0, 0), (255, 255, 255), (255, 255, 255)],
              [0, 96, 255])
    write('net_multibox_new_lowheap.spr', spr(frames, [], 0, net))
    write('ad21.bin', ints(coords))
    # corner flags 0-3 at (0, 0), (0, 32015), (24622, 0), (24622, 32015): pole base on the point
    flag = sheet(6, 30, [(0, 0, 1, 30, 1), (1, 0, 5, 4, 2)], [(0, 0, 0), (255, 255, 255), (255, 60, 0)], CLEAR)
    write('corner_flag.spr', spr([(0, 0, 6, 30, 0, -30)] * 4, [], 0, flag))
    # training cones: frames 0 / 1 for even / odd cones, 2 / 3 past map x 1192; ad23: 52 cones in
    # two lanes along the pitch, map pixels
    cone = sheet(12, 6, [(0, 0, 6, 6, 1), (6, 0, 6, 6, 2)], [(0, 0, 0), (255, 120, 0), (255, 220, 0)], CLEAR)
    write('cones.spr', spr([(0, 0, 6, 6, -3, -6), (6, 0, 6, 6, -3, -6)] * 2, [], 0, cone))
    write('ad23.bin', ints(sum((list(project(x, 2000 + 1120 * k)) for k in range(26) for x in (9000, 15622)), [])))
    # camera presets: start (x [2], y [1] for user side 0 / [0] for side 1), then [5], [4] / [3],
    # then [8], [7] / [6]; [10] the pitch y of the final pan along the stands ([9] unread)
    write('ad22.bin', ints([30015, 2000, 12311, 16007, 16007, 12311, 2000, 30015, 12311, 0, 16007]))


# ---- HUD ----
def hud(write):
    write('sfball.png', sheet(5, 5, [(1, 0, 3, 5, 1), (0, 1, 5, 3, 1)], [(0, 0, 0), (255, 255, 255)], CLEAR))
    write('bouncespot.png', png(7, 3, [0] * 21, [(0, 0, 0)], [96]))
    # pointer arrows 0-5 in palettes 0-6 (styles; 7 is offside.png)
    write('pointers_newpal.bin', palfile([[c] for c in [(255, 220, 0), (255, 255, 255), (0, 200, 255),
                                                        (0, 230, 80), (160, 160, 160), (255, 0, 255),
                                                        (255, 140, 0)]]))
    write('pointers_new.spr', spr([(0, 0, 20, 8, 0, 0)] * 6, [], 0, plain(20, 8, (255, 220, 0))))
    write('offside.png', plain(20, 8, (220, 0, 0)))
    write('mcards.spr', spr([(0, 0, 6, 8, 0, 0), (6, 0, 6, 8, 0, 0)] + [(0, 0, 6, 8, 0, 0)] * 4
                            + [(12, 0, 6, 8, 0, 0)], [], 0,
                            sheet(18, 8, [(6, 0, 6, 8, 1), (12, 0, 6, 8, 2)],
                                  [(200, 200, 200), (255, 220, 0), (220, 0, 0)])))
    for suffix, colour in (('', (20, 30, 70)), ('_bt', (70, 20, 30))):
        write('score%s.png' % suffix, plain(134, 14, colour))      # at (9, 9): names, score, clock
        write('plrname%s.png' % suffix, plain(120, 14, colour))    # at (9, 192): number, name, cards
    write('plr_bar.png', png(66, 2, [0] * 132, [(0, 220, 0)], [160]))   # over the stamina shade
    write('penalties.spr', spr([(0, 0, 10, 10, 0, 0), (10, 0, 10, 10, 0, 0), (20, 0, 10, 10, 0, 0)], [], 0,
                               sheet(30, 10, [(10, 0, 10, 10, 1), (20, 0, 10, 10, 2)],
                                     [(160, 160, 160), (220, 0, 0), (0, 200, 0)])))
    for k, colour in enumerate([(40, 80, 200), (255, 220, 0), (220, 0, 0), (0, 160, 60)]):
        write('box_icon%d.png' % k, plain(36, 36, colour))
    # replay: icons 0-1 at (3, 3); buttons 0-2 rewind / pause / forward, 3-5 pressed
    write('replay_icons.spr', spr([(0, 0, 24, 12, 0, 0)] * 2, [], 0, plain(24, 12, (220, 0, 0))))
    write('replay_buttons.spr', spr([(0, 0, 16, 16, 0, 0)] * 3 + [(16, 0, 16, 16, 0, 0)] * 3, [], 0,
                                    sheet(32, 16, [(16, 0, 16, 16, 1)], [(200, 200, 200), (255, 220, 0)])))
    # skill bar: 0 left end, 1 middle, 2 zone, 3 right end, 4 needle, 5 hot zone; 8 pixels high
    write('skill_bar.spr', spr([(0, 0, 4, 8, 0, 0), (0, 0, 4, 8, 0, 0), (4, 0, 4, 8, 0, 0), (0, 0, 4, 8, 0, 0),
                                (8, 0, 2, 8, 0, 0), (10, 0, 4, 8, 0, 0)], [], 0,
                               sheet(14, 8, [(4, 0, 4, 8, 1), (8, 0, 2, 8, 2), (10, 0, 4, 8, 3)],
                                     [(60, 60, 60), (0, 200, 0), (255, 255, 255), (255, 120, 0)])))


def write_all(write):
    players(write)
    pitch(write)
    nets(write)
    hud(write)
