#!/usr/bin/env python3
"""Writes the game's resource archives src/main/resources/data1.bin and data2.bin.

Python 3, standard library only, deterministic. Run from anywhere: python3 tools/makedata.py
Resource id = archive << 16 | index (65536.. = data1.bin, 131072.. = data2.bin).

Archive: u16 N (highest index + 1), N+1 u32 offsets from the file start, then the data; entry i
is bytes [off[i], off[i+1]); unused indices have zero length.

Entry kinds (readers in src/main/java):
- sprite (Resources.loadData): one sequence. Boxes are given here relative to the sprite's
  reference point; the bounds x, y written are the reference point inside the box area, so
  draw(g, x, y) puts the reference point at (x, y). Records (id, x, y, w, h) stay relative
  to the reference point, as MissionScreen reads them.
- image (Resources.loadImage): descriptor [0, pixel id (4 bytes), palette]; the pixel entry
  is the next index: u16 w, u16 h, 8 unused bytes, one palette index per pixel (index 0 is
  transparent), or with palette 255: u16 w, u16 h, RGBA bytes.
- 131420 palette list: int count, count ints = ids of palette entries (3 bytes RGB each).
- 131421 anchors: 89 u16 offsets, then records [kind byte, short x, short y] (map coordinates).
- 65544 economy (ProceduralSim.readHeader/loadState), 65536..65543 MIDI tunes.
The art is a plain placeholder: boxes and simple pictures in distinct colours.
"""
import math
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')

# ----------------------------------------------------------------------------- sprites
# Items of a frame: ('r', x, y, w, h, rgb) filled rect, ('o', ...) outline rect,
# ('l', x1, y1, x2, y2, rgb) line, ('t', x1, y1, x2, y2, x3, y3, rgb) triangle,
# ('e', cx, cy, rx, ry, rgb) ellipse, ('p', id, x, y, w, h) record.
def R(x, y, w, h, c): return ('r', x, y, w, h, c)
def O(x, y, w, h, c): return ('o', x, y, w, h, c)
def L(x1, y1, x2, y2, c): return ('l', x1, y1, x2, y2, c)
def T(x1, y1, x2, y2, x3, y3, c): return ('t', x1, y1, x2, y2, x3, y3, c)
def E(cx, cy, rx, ry, c): return ('e', cx, cy, rx, ry, c)
def P(i, x, y, w=0, h=0): return ('p', i, x, y, w, h)

BOX_TYPE = {'r': 1, 'o': 2, 'l': 3, 'e': 4, 't': 5}


def extent(it):
    k = it[0]
    if k in 'ro':
        x, y, w, h = it[1:5]
        d = 1 if k == 'o' else 0
        return x, y, x + w + d, y + h + d
    if k == 'l':
        xs, ys = it[1:5:2], it[2:5:2]
        return min(xs), min(ys), max(xs) + 1, max(ys) + 1
    if k == 't':
        xs, ys = it[1:7:2], it[2:7:2]
        return min(xs), min(ys), max(xs), max(ys)
    cx, cy, rx, ry = it[1:5]
    return cx - rx - 1, cy - ry, cx + rx + 1, cy + ry + 1


def sprite(frames, delay=32767, bounds=None):
    """frames: list of item lists; delay: int or list. bounds = (left, top, w, h) relative to the
    reference point, else taken from the boxes. Equal frames share one body."""
    delays = delay if isinstance(delay, list) else [delay] * len(frames)
    assert 0 < len(frames) <= 127 and all(0 < d < 32768 for d in delays)
    exts = [extent(it) for f in frames for it in f if it[0] != 'p'] or [(0, 0, 1, 1)]
    if bounds is None:
        x0, y0 = min(e[0] for e in exts), min(e[1] for e in exts)
        bounds = (x0, y0, max(e[2] for e in exts) - x0, max(e[3] for e in exts) - y0)
    bx, by = -bounds[0], -bounds[1]
    body, seen, nshorts = b'', {}, 5 + 2 * len(frames)
    for i, f in enumerate(frames):
        key = repr(f)
        body += struct.pack('>bh', seen.get(key, -1), delays[i])
        if key in seen:
            continue
        seen[key] = i
        recs = [it for it in f if it[0] == 'p']
        boxes = [it for it in f if it[0] != 'p']
        body += struct.pack('>BB', len(boxes), len(recs))
        nshorts += 2 + 5 * len(recs)
        for _, rid, x, y, w, h in recs:
            body += struct.pack('>B4h', rid, x, y, w, h)
        for it in boxes:
            c = it[-1]
            co = list(it[1:-1])
            if it[0] != 'e':  # positions move into the box area, sizes and radii do not
                for j in range(0, len(co), 2):
                    if it[0] in 'ro' and j == 2:
                        break
                    co[j] += bx
                    co[j + 1] += by
            else:
                co[0] += bx
                co[1] += by
            body += struct.pack('>BBH', BOX_TYPE[it[0]], c >> 16, c & 0xffff)
            body += struct.pack('>%dh' % len(co), *co)
            nshorts += 9 if it[0] == 't' else 7
    assert nshorts < 1 << 14
    return struct.pack('>HB4h', 0x4000 | nshorts, len(frames), bx, by, bounds[2], bounds[3]) + body


def shift(items, dx, dy):
    out = []
    for it in items:
        k, v = it[0], list(it[1:])
        if k == 'p':
            v[1] += dx; v[2] += dy
        elif k in 'roe':
            v[0] += dx; v[1] += dy
        else:
            for j in range(0, len(v) - 1, 2):
                v[j] += dx; v[j + 1] += dy
        out.append((k,) + tuple(v))
    return out


def mirror(items):
    """Mirrors left-right about the reference point."""
    out = []
    for it in items:
        k, v = it[0], list(it[1:])
        if k in 'ro':
            v[0] = -v[0] - v[2] - (1 if k == 'o' else 0)
        elif k == 'p' or k == 'e':
            v[1 if k == 'p' else 0] = -v[1 if k == 'p' else 0]
        else:
            for j in range(0, len(v) - 1, 2):
                v[j] = -v[j]
        out.append((k,) + tuple(v))
    return out

# ----------------------------------------------------------------------------- palettes, images
PAL0 = [0xFF00FF, 0x000000, 0xFFFFFF, 0x808080, 0x404040, 0xE02020, 0x801010, 0x20C040,
        0x106020, 0x3060E0, 0x102060, 0xF0D020, 0xF08020, 0x9030C0, 0x30C0D0, 0xF070B0,
        0x704020, 0xC0C0C0, 0x182838, 0x1E4A5A,
        # floor cells, 4 brightness steps per city (city 0, 1, 2)
        0x402010, 0x803018, 0xC05020, 0xFFA040, 0x102040, 0x204080, 0x3070C0, 0x60C0FF,
        0x281040, 0x502080, 0x8030C0, 0xE070FF]
PAL1 = [0xFF00FF] + [((8 * i) << 16) | ((4 * i) << 8) | (16 + 6 * i) for i in range(32)]
(TR, BLK, WHT, GRY, DGR, RED, DRED, GRN, DGRN, BLU, DBLU, YEL, ORA, PUR, CYA, PNK, BRN, LGR,
 NAVY, TEAL) = range(20)


class Canvas:
    def __init__(self, w, h, fill=0):
        self.w, self.h, self.px = w, h, [fill] * (w * h)

    def rect(self, x, y, w, h, c):
        for j in range(max(y, 0), min(y + h, self.h)):
            for i in range(max(x, 0), min(x + w, self.w)):
                self.px[j * self.w + i] = c
        return self

    def frame(self, x, y, w, h, c):
        return self.rect(x, y, w, 1, c).rect(x, y + h - 1, w, 1, c).rect(x, y, 1, h, c).rect(x + w - 1, y, 1, h, c)

    def disc(self, cx, cy, r, c):
        for j in range(self.h):
            for i in range(self.w):
                if (i + .5 - cx) ** 2 + (j + .5 - cy) ** 2 <= r * r:
                    self.px[j * self.w + i] = c
        return self

    def diamond(self, c, border=None):
        for j in range(self.h):
            half = (self.w / 2) * (1 - abs(j + .5 - self.h / 2) / (self.h / 2))
            for i in range(self.w):
                d = abs(i + .5 - self.w / 2)
                if d <= half:
                    self.px[j * self.w + i] = border if border is not None and d > half - 1.5 else c
        return self

    def plot(self, pts, c):
        for x, y in pts:
            self.rect(x, y, 1, 1, c)
        return self

    def data(self):
        return struct.pack('>HH8x', self.w, self.h) + bytes(self.px)


def rgba_image(w, h, fn):
    return struct.pack('>HH', w, h) + b''.join(struct.pack('>I', fn(x, y)) for y in range(h) for x in range(w))


def glyph(cv, rows, x, y, c):
    """Draws a small picture given as strings ('#' sets a pixel)."""
    for j, row in enumerate(rows):
        cv.plot([(x + i, y + j) for i, ch in enumerate(row) if ch == '#'], c)
    return cv

# ----------------------------------------------------------------------------- tunes
def midi(notes, program, tempo=400000):
    """Type 0 Standard MIDI File; notes: (pitch or 0 for a rest, length in eighths)."""
    def vlq(n):
        out = [n & 0x7f]
        while n > 0x7f:
            n >>= 7
            out.insert(0, (n & 0x7f) | 0x80)
        return bytes(out)
    trk = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big') + bytes([0, 0xc0, program])
    wait = 0
    for pitch, length in notes:
        if pitch:
            trk += vlq(wait) + bytes([0x90, pitch, 96]) + vlq(48 * length - 4) + bytes([0x80, pitch, 64])
            wait = 4
        else:
            wait += 48 * length
    trk += vlq(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def tune(text, program, tempo=400000):
    return midi([(int(n), int(d)) for n, d in (t.split(':') for t in text.split())], program, tempo)

SOUNDS = {  # 65536..65543
    0: tune('55:2 59:2 62:2 67:2 66:2 62:2 59:4 57:2 60:2 64:2 62:6', 24),     # style item 31
    1: tune('50:1 50:1 62:2 50:1 50:1 60:2 50:1 50:1 58:2 57:2 55:4', 38),     # style item 32
    2: tune('60:2 64:2 67:2 64:2 65:2 69:2 67:4 64:2 62:2 60:2 62:2 60:8', 4),  # menu and city
    3: tune('48:2 55:2 60:2 64:4 67:4 72:8', 61, 300000),                      # title
    4: tune('45:2 57:2 45:2 57:2 48:2 60:2 50:2 62:2', 33),                    # rhythm game
    5: tune('64:1 64:1 0:1 64:1 0:1 60:1 64:2 67:4 55:4', 81),                 # style item 29
    6: tune('57:3 60:1 64:2 62:2 60:3 57:1 55:4 57:8', 11),                    # style item 30
    7: tune('72:2', 0, 500000),                                                # volume sample
}

# ----------------------------------------------------------------------------- economy (65544)
# Config: income, decay, reserve, commit, expense scales (x/256) and the income baseline (8.8).
CONFIG = dict(income=256, decay=64, reserve=16, commit=16, expense=2, baseline=20 << 8)
# Event rules: (kind, weight, chance, param, target type, target arg); see ProceduralSim.
RULES = [
    (0, 1, 800, 0, 2, 0),         # tired staff after the special: a building is lost
    (1, 3, 500, 0, 1, 0),         # crowd above the tier limit: troublemakers (45-47) arrive
    (2, 0, 65535, 2048, 15, 0),   # income rose: the crowd cheers (alarm flag)
    (2, 0, 65535, 6144, 16, 0),   # income rose a lot: the doorman warns (warn flag)
    (6, 1, 500, 25000, 7, 1500),  # rich: cash stolen
    (7, 1, 2000, 200, 5, 400),    # broke: a small grant
    (8, 1, 3000, 0, 14, 0),       # troublemakers stay long: a building is wrecked
    (9, 0, 9000, 0, 10, 0),       # doorman present: troublemakers thrown out
    (10, 0, 120, 0, 13, 0),       # now and then a random rule
    (10, 1, 40, 0, 8, 0),         # rare attack (popEvent needs missionIndex >= 2 and 300 s)
    (10, 1, 40, 0, 9, 0),         # rare defence
]
# 48 units: cost, slot, income (ramps in over 'ramp' turns), income later (blended to over
# 'blend' turns; field 3 is also the slot's share of getMaxHealth), commitment and commitment
# later (added to the reserve for cash and population), cash per turn and later (negative is a
# running cost), ramp, blend, spread (lifetime = ramp + blend + random(spread + 1); -1 =
# permanent), expiry event (0: "item wore out" message). Unused units sit in slot 23, all zero.
# Per turn: reserve -> 4 x income, cash += (reserve + commitment) / 16 + cash items,
# score += (income - 20) * 2 / 256; city 0 turns every 1 s, city 1 every 1.33 s, city 2 1.67 s.
PERM = (-1, 0)
U = {}
def unit(i, cost, slot, inc=(0, 0), upk=(0, 0), cash=(0, 0), ramp=0, blend=0, life=PERM):
    U[i] = (cost, slot) + tuple(inc) + tuple(upk) + tuple(cash) + (ramp, blend) + tuple(life)
for k, (c, a, b) in enumerate([(200, 25, 30), (1500, 55, 65), (6000, 100, 115)]):
    unit(k, c, 0, (a, b), ramp=20, blend=60)                                  # heads 0-2
for k, (c, a, b, u, v, m) in enumerate([(5000, 50, 60, 100, 200, 10), (9000, 80, 90, 150, 300, 20),
                                        (14000, 110, 120, 200, 400, 30)]):
    unit(3 + k, c, 1, (a, b), (u, v), (m, m + 10), 20, 120)                   # hub, one a city
for k, (c, a, b) in enumerate([(2500, 40, 45), (6000, 75, 85), (12000, 115, 130)]):
    unit(6 + k, c, 2, (a, b), ramp=20, blend=60)                              # light rig 6-8
unit(9, 3000, 3, (120, 100), ramp=20, blend=400, life=(400, 0))
unit(10, 8000, 4, (160, 140), ramp=20, blend=400, life=(400, 0))
unit(11, 15000, 5, (220, 200), ramp=20, blend=400, life=(400, 0))
for k, (c, a, b) in enumerate([(800, 30, 35), (3000, 60, 70), (9000, 100, 120), (20000, 160, 180)]):
    unit(12 + k, c, 6, (a, b), ramp=20, blend=60)                             # floor 12-15
for k, (c, a, b) in enumerate([(400, 20, 25), (2000, 45, 55), (7000, 80, 90), (16000, 130, 150)]):
    unit(16 + k, c, 7, (a, b), ramp=20, blend=60)                             # speakers 16-19
unit(20, 6000, 8, (60, 60), ramp=30)
unit(21, 4000, 9, (50, 50), ramp=30)
unit(22, 10000, 10, (80, 80), ramp=30)
unit(23, 8000, 16)                                                          # shield: a flag
for k in range(4):
    unit(29 + k, 1000, 11, (200, 160), ramp=10, blend=300, life=(300, 0))    # styles 29-32
unit(38, 0, 21, (150, 0), ramp=5, blend=40, life=(0, 0))                    # the special
unit(39, 2500, 12, cash=(-15, -15), ramp=1, blend=400, life=(400, 0))       # doorman
unit(40, 3500, 13, (70, 60), ramp=20, blend=400, life=(400, 0))
unit(41, 1500, 14, upk=(100, 150), ramp=20, blend=400, life=(400, 0))
unit(42, 2000, 15, upk=(150, 250), ramp=20, blend=400, life=(400, 0))
for k in range(3):
    unit(45 + k, 0, 18 + k, (-20, -50), ramp=10, blend=80, life=(90, 0))    # troublemakers
UNITS = [U.get(i, (0, 23) + (0,) * 10) for i in range(48)]
# Unlocked at the start: item 0 for the tutorial, plus every item that no code path unlocks
# (chain tops 2, 7, 8, 14, 15, 18, 19; styles 29-32 for tab 4; 39, 40, 41). MissionScreen
# unlocks 16, 12 (tutorial), 6, 1, 13, 17 (tab 4 step), mission items and 23 (with city 127).
# unitData is static: the flags of the last block read (city 0) are the ones that count.
START_ACTIVE = {0, 2, 7, 8, 14, 15, 18, 19, 29, 30, 31, 32, 39, 40, 41}
CITY_START = [(300, 256), (6000, 256), (15000, 256)]   # balance, reserve per city (whole units)


def economy():
    cfg = struct.pack('>6Hh', CONFIG['income'], CONFIG['decay'], CONFIG['reserve'], CONFIG['commit'],
                      CONFIG['expense'], CONFIG['baseline'], len(RULES))
    cfg += b''.join(struct.pack('>HHHhHH', *r) for r in RULES)
    out = struct.pack('>h', len(cfg)) + cfg + struct.pack('>h', 48)
    out += b''.join(struct.pack('>12h', *u) for u in UNITS) + struct.pack('>h', 112)
    for bal, res in CITY_START:
        out += struct.pack('>48h', *[int(i in START_ACTIVE) for i in range(48)])
        out += struct.pack('>4i', bal << 8, 0, res, 0)
    return out

# ----------------------------------------------------------------------------- anchors (131421)
# Points 0..88 on the 144x160 map; MissionScreen uses each for one part (see pointX/pointY).
FLOOR = (72, 104)                      # centre of the dance floor, the same for every size
ANCHORS = {
    45: (66, 65), 17: (66, 71), 21: (66, 77), 35: (66, 83),         # floor grid tops 15,14,13,12
    0: (72, 143), 8: (72, 137), 1: (72, 131), 9: (72, 125),         # floor front lights 15..12
    26: (60, 81), 42: (84, 81), 50: (68, 93), 37: (86, 95), 30: (50, 101),   # guests 0-4 (floor 15)
    49: (92, 107), 16: (42, 111), 55: (74, 113), 4: (64, 125), 5: (98, 121),  # guests 5-9
    19: (18, 8), 53: (36, 8), 48: (54, 8), 24: (72, 8), 52: (90, 8), 47: (108, 8), 65: (126, 8),
    71: (72, 20), 10: (72, 22), 32: (72, 54), 64: (44, 52), 43: (100, 52),    # rig, booth, heads
    20: (48, 30), 6: (96, 30), 88: (136, 26),                                  # item 9, item 21
    34: (12, 76), 59: (132, 76), 67: (12, 82), 7: (132, 82),                   # speakers 16, 17
    12: (12, 88), 15: (132, 88), 46: (12, 94), 33: (132, 94),                  # speakers 18, 19
    13: (26, 64), 38: (72, 60), 31: (118, 64), 23: (26, 64),                   # style decor
    54: (24, 134), 60: (120, 134), 51: (40, 156), 68: (104, 156),              # items 10, 11
    58: (136, 146), 39: (128, 116),                                            # items 39, 40
    44: (22, 152), 22: (122, 152), 11: (22, 152),                              # bars of city 0,1,2
    27: (6, 70), 28: (138, 70), 70: (8, 124), 72: (136, 124), 73: (44, 150),   # city 0 decor
    74: (100, 150), 29: (124, 152),
    75: (8, 66), 76: (136, 66), 77: (8, 112), 78: (8, 126), 79: (8, 140),      # city 1 decor
    80: (136, 112), 81: (136, 126), 82: (54, 156), 83: (90, 156), 84: (136, 140),
    85: (6, 52), 86: (138, 52), 87: (40, 144),
    57: (124, 152), 25: (12, 128), 3: (132, 126),                              # city 2 decor
    2: FLOOR, 14: (8, 8), 18: (136, 8), 36: (72, 60), 40: (40, 150), 41: (104, 150),  # spare
    56: (10, 40), 61: (20, 100), 62: (124, 100), 63: (72, 40), 66: (30, 20), 69: (114, 20),
}


def anchors():
    table, recs = b'', b''
    for i in range(89):
        table += struct.pack('>H', 2 * 89 + len(recs))
        recs += struct.pack('>Bhh', 0, *ANCHORS[i])
    return table + recs

# ----------------------------------------------------------------------------- sprite art
CITY_RGB = [0xF08020, 0x30C0D0, 0xC050F0]          # city 0, 1, 2
STYLE_RGB = [0xE03030, 0x3070F0, 0x30C050, 0xA040D0]  # styles 29..32 and guest types 0..3
CITY_POS = [(-46, 0), (2, -52), (46, 8)]            # cities on the overview, from the centre
SEG = {'a': (0, -4, 5, 1), 'b': (4, -4, 1, 5), 'c': (4, 0, 1, 5), 'd': (0, 4, 5, 1),
       'e': (0, 0, 1, 5), 'f': (0, -4, 1, 5), 'g': (0, 0, 5, 1)}
DIGITS = ['abcdef', 'bc', 'abdeg', 'abcdg', 'bcfg', 'acdfg', 'acdefg', 'abc', 'abcdefg', 'abcdfg']


def blink(a, b, d=300):
    return sprite([a, b], d)


def guest(rgb, arms_up, step, rec):
    """A dancer standing on (0, 0), 7 wide and 15 tall; rec is its icon record."""
    leg = 1 if step else 0
    body = [R(-1, -15, 3, 3, 0xF0C090), R(-2, -12, 5, 6, rgb), R(-2, -6, 2, 6 - leg, 0x303050),
            R(1, -6, 2, 5 + leg, 0x303050)]
    arms = [R(-3, -15, 1, 4, rgb), R(3, -15, 1, 4, rgb)] if arms_up else [R(-3, -11, 1, 4, rgb), R(3, -11, 1, 4, rgb)]
    return [rec] + body + arms


def speaker(h, rgb, pulse):
    w = 8 + h // 8
    cone = 2 + pulse
    out = [R(-w // 2, -h, w, h, 0x202020), O(-w // 2, -h, w - 1, h - 1, rgb)]
    for y in range(-h + 4, -3, 8):
        out.append(E(0, y, cone, cone, 0x808080))
    return out


def gauge(n, x, y, w, h, rgb):
    """n frames of a bar filled k/(n-1), frame by frame."""
    return sprite([[R(x, y, w, h, 0x202020), O(x - 1, y - 1, w + 1, h + 1, 0xFFFFFF)] +
                   ([R(x, y + h - h * k // (n - 1), w, h * k // (n - 1), rgb)] if k else [])
                   for k in range(n)], 200)


def wave_frames():
    frames = []
    for k in range(4):
        f = []
        for s in range(0, 16, 2):
            a0 = math.radians(s * 22.5 + k * 11.25)
            a1 = a0 + math.radians(22.5)
            f.append(T(0, 0, round(140 * math.cos(a0)), round(140 * math.sin(a0)),
                       round(140 * math.cos(a1)), round(140 * math.sin(a1)), 0xC02020))
        frames.append(f)
    return frames


def eq_bars(n, phase, x0, base):
    """n equaliser bars standing on y = base."""
    out = []
    for i in range(n):
        h = 6 + (i * 7 + phase * 5) % 17
        out.append(R(x0 + i * 7, base - h, 5, h, STYLE_RGB[i % 4]))
    return out


def tab(symbol, locked):
    bg, fg = (0x505050, 0x909090) if locked else (0x283858, 0xF0D020)
    f = [R(3, 0, 21, 22, bg), O(3, 0, 20, 21, 0xFFFFFF)] + shift(symbol(fg), 13, 11)
    if locked:
        f += [R(15, 12, 7, 6, 0xC0C0C0), O(16, 8, 4, 4, 0xC0C0C0)]
    return f

TAB_SYMBOLS = [  # shop, minor shop, extras, special, styles, missions, overview, rhythm game
    lambda c: [E(0, 0, 5, 5, c), R(-1, -3, 2, 6, 0x283858)],
    lambda c: [R(-5, -2, 10, 7, c), O(-3, -5, 5, 3, c)],
    lambda c: [R(-5, -5, 10, 6, c), T(-5, 1, 5, 1, 0, 6, c)],
    lambda c: [T(1, -6, -4, 1, 0, 1, c), T(0, -1, 4, -1, -1, 6, c)],
    lambda c: [E(-2, 3, 3, 2, c), R(0, -6, 2, 9, c), R(0, -6, 5, 2, c)],
    lambda c: [R(-4, -6, 1, 12, c), R(-3, -6, 8, 5, c)],
    lambda c: [T(0, -6, -6, 0, 6, 0, c), R(-4, 0, 8, 6, c)],
    lambda c: [E(0, 1, 6, 4, c), L(-4, -6, 0, 0, 0xFFFFFF), L(4, -6, 0, 0, 0xFFFFFF)],
]


def city_map(city):
    wall, trim = [(0x503020, 0x806040), (0x203850, 0x4070A0), (0x402050, 0x7040A0)][city]
    f = [R(0, 0, 144, 58, wall), R(0, 56, 144, 2, trim), R(0, 0, 144, 2, trim),
         R(0, 58, 4, 102, trim), R(140, 58, 4, 102, trim), O(0, 0, 143, 159, 0x101010)]
    f += [R(10 + 26 * i, 14, 16, 22, 0x000000 if i % 2 else trim) for i in range(5)]   # windows
    f += [R(56, 150, 32, 10, 0x303030), O(56, 150, 31, 9, trim)]                      # door
    return sprite([f])


def bar(city):
    rgb = CITY_RGB[city]
    base = [R(-14, -12, 28, 12, 0x5A3418), R(-14, -14, 28, 2, rgb), O(-14, -12, 27, 11, 0x2A1408)]
    bottles = lambda o: [R(-11 + 4 * i, -20 + (i + o) % 2, 2, 6, [GRN_, BLU_, RED_][i % 3]) for i in range(6)]
    return sprite([base + bottles(0), base + bottles(1)], 400)

GRN_, BLU_, RED_ = 0x30C050, 0x3070F0, 0xE03030


def decor(kind, rgb):
    return sprite([{
        'plant': [R(-3, -4, 6, 4, 0x804020), E(0, -8, 4, 4, 0x30A040), E(-2, -11, 2, 2, 0x50C060)],
        'table': [E(0, -6, 6, 3, rgb), R(-1, -4, 2, 4, 0x604020)],
        'stool': [R(-3, -7, 6, 2, rgb), R(-1, -5, 2, 5, 0x606060)],
        'lamp': [R(-1, -14, 2, 14, 0x808080), T(-4, -14, 4, -14, 0, -19, rgb)],
        'sofa': [R(-10, -8, 20, 8, rgb), R(-10, -12, 20, 4, 0x602040)],
    }[kind]])


def build_sprites():
    S = {}
    # --- overview (state 7): drawn at the screen centre; records give each city's place
    S[65558] = sprite(wave_frames(), 120)                                   # dialog waves
    S[65559] = sprite([[E(3, 0, 3, 3, 0xF0D020), R(2, -2, 2, 4, 0x806000)]])   # cash icon
    S[65561] = sprite([[E(2, -1, 2, 2, 0xF03030), E(6, -1, 2, 2, 0xF03030), T(0, 0, 9, 0, 4, 5, 0xF03030)]])
    S[65563] = sprite([[T(0, 2, 8, 2, 4, -5, 0xF0D020), T(0, -2, 8, -2, 4, 5, 0xF0D020)]])  # total
    S[65564] = sprite([[P(0, 0, 0, 7, 9)] + [R(*SEG[s], 0xFFFFFF) for s in d] for d in DIGITS],
                      bounds=(0, -4, 7, 9))
    arrow = [T(-3, 0, 3, -4, 3, 5, 0xF0E040)]
    S[65575], S[65577] = sprite([arrow]), sprite([mirror(arrow)])          # left, right
    S[65578] = sprite([[T(0, -3, -4, 3, 5, 3, 0xF0E040)]])                  # up
    S[65580] = sprite([[T(0, 4, -4, -2, 5, -2, 0xF0E040)]])                 # down
    # title animation: bars rise one by one; never use 1 in bounds y/w/h or delays (see DCRock)
    S[65581] = sprite([eq_bars(k, 0, -42, 20) + [R(-44, 22, 4 + 12 * k, 3, 0xFFFFFF)] for k in range(1, 13)] +
                      [eq_bars(12, 0, -42, 20) + [O(-48, -30, 95, 58, 0xF0D020)]], [300] * 12 + [900])
    banner = [R(-74, 0, 148, 40, 0x281848), O(-74, 0, 147, 39, 0xF0D020), O(-72, 2, 143, 35, 0xF070B0)]
    S[65599] = sprite([banner + eq_bars(20, p, -69, 36) for p in range(4)], 250)  # menu title, top centre
    icon = [R(-6, -6, 12, 12, 0xF03030), O(-7, -7, 13, 13, 0xFFFFFF), R(-1, -4, 2, 5, 0xFFFFFF), R(-1, 3, 2, 2, 0xFFFFFF)]
    S[65603] = sprite([icon, shift(icon, 0, -2)], 150)                      # target icon: flying
    S[65605] = sprite([[O(-4 * k, -4 * k, 8 * k, 8 * k, 0xF04020), R(-2, -2, 4, 4, 0xF0D020)] for k in range(1, 7)], 200)
    S[65607] = sprite([[O(-7, -7, 13, 13, 0x30F050), R(-k, -k, 2 * k, 2 * k, 0x30C050)] for k in range(6, 0, -1)], 200)
    ltab = [T(0, 7, 10, 0, 10, 14, 0xF0D020), R(10, 3, 8, 8, 0x283858), O(10, 3, 7, 7, 0xF0D020)]
    lpress = shift(ltab, -2, 0) + [R(12, 5, 4, 4, 0xFFFFFF)]
    S[65610], S[65612] = blink(ltab, shift(ltab, 1, 0), 400), sprite([lpress, lpress, ltab], 100)
    S[65614], S[65615] = blink(mirror(ltab), mirror(shift(ltab, 1, 0)), 400), sprite([mirror(lpress)] * 2 + [mirror(ltab)], 100)
    roads = [L(CITY_POS[a][0], CITY_POS[a][1], CITY_POS[b][0], CITY_POS[b][1], 0x708890) for a, b in ((0, 1), (1, 2), (2, 0))]
    S[65616] = sprite([[R(-80, -84, 160, 134, 0x1E4A5A), O(-80, -84, 159, 133, 0x90B0C0)] + roads +
                       [O(x - 9, y - 9, 18, 18, 0x406070) for x, y in CITY_POS]])
    recs = [P(i, x, y, 0, 0) for i, (x, y) in enumerate(CITY_POS)]
    S[65617] = sprite([recs + [R(-60, 40, 120, 5, 0x103040), R(-60, 40, 120 * k // 11, 5, 0x30F0A0),
                               O(-61, 39, 121, 6, 0xFFFFFF)] for k in range(12)], 500)
    S[65632] = sprite([[O(-80, -84, 159, 133, 0x604040)]] +
                      [[O(-80 + k, -84 + k, 159 - 2 * k, 133 - 2 * k, 0xF02020), R(-3, -30, 6, 22, 0xF02020),
                        R(-3, -4, 6, 6, 0xF02020)] for k in (0, 2, 4)], 200)
    ids = [(65644, 65646, None, 65653), (65656, 65657, 65664, 65666), (65667, 65668, 65672, 65673)]
    for c, (base, sel, lock, gau) in enumerate(ids):
        x, y = CITY_POS[c]
        rgb = CITY_RGB[c]
        S[base] = blink([R(x - 8, y - 2, 5, 8, rgb), R(x - 2, y - 7, 5, 13, rgb), R(x + 4, y - 4, 4, 10, rgb)],
                        [R(x - 8, y - 2, 5, 8, rgb), R(x - 2, y - 7, 5, 13, rgb), R(x + 4, y - 4, 4, 10, rgb),
                         R(x - 1, y - 5, 1, 1, 0xFFFF80), R(x + 5, y - 2, 1, 1, 0xFFFF80)], 700)
        mark = lambda col, d: [O(x - 11, y - 11, 22, 22, col), T(x - 4, y - 18 - d, x + 4, y - 18 - d, x, y - 13 - d, col)]
        S[sel] = blink(mark(0xFFFFFF, 0), mark(0xFFFFFF, 2))
        if lock:
            S[lock] = blink(mark(0x909090, 0) + [R(x - 3, y - 1, 7, 6, 0xC0C0C0), O(x - 2, y - 4, 4, 3, 0xC0C0C0)],
                            mark(0x909090, 2) + [R(x - 3, y - 1, 7, 6, 0xC0C0C0), O(x - 2, y - 4, 4, 3, 0xC0C0C0)])
        S[gau] = gauge(8, x + 12, y - 8, 3, 16, rgb)
    S[65674] = blink([R(-3, -6, 6, 6, 0x606060), R(-2, -9, 4, 3, 0x60F0FF)], [R(-3, -6, 6, 6, 0x606060), R(-3, -10, 6, 4, 0xC0FFFF)], 150)
    # --- city map (state 1), archive 2
    S[131073] = sprite([[R(-3, -6, 6, 6, 0x606060), R(-2, -8, 4, 2, 0x305060)]])   # beam emitter, idle
    S[131074] = blink([T(-5, 2, 5, 2, 0, -6, 0xF0D020), T(-5, -3, 5, -3, 0, 5, 0xF0D020)],
                      [T(-4, 2, 4, 2, 0, -5, 0xFFFFFF), T(-4, -2, 4, -2, 0, 4, 0xFFFFFF)], 400)  # item 21
    puff = lambda k: [E(-3 + k, -12 - 3 * k, 2 + k // 2, 2 + k // 2, 0xD0D0D0)]
    machine = [R(-6, -8, 12, 8, 0x505060), O(-6, -8, 11, 7, 0x9090A0), R(-2, -10, 4, 2, 0x9090A0)]
    S[131077] = sprite([machine + puff(k) for k in range(3)], 150)         # special: start
    S[131081] = sprite([machine + puff(2) + puff(3), machine + puff(3)], 150)   # repeat
    S[131084] = sprite([machine + puff(4 - k) for k in range(3)], 150)     # end
    S[131089] = sprite([machine + [R(-4, -6, 8, 2, 0xF0D020)]])            # unlocked, at rest
    S[131090] = blink([R(-3, -3, 6, 6, 0xF0D020), O(-3, -3, 5, 5, 0x000000)], [R(-2, -2, 4, 4, 0xFFFFFF)])  # new
    S[131096] = sprite([[R(-1, -1, 2 + k % 2, 2 + k % 2, [0xA0E0FF, 0xFFFFFF, 0x80C0FF, 0xC0FFFF][k])] for k in range(4)], 120)
    for sid, ph in ((131102, 0), (131109, 2)):                             # smoke, two phases
        S[sid] = sprite([[E(-2 + (k + ph) % 4, -2 - 2 * ((k + ph) % 4), 2 + (k + ph) % 4 // 2, 2, 0x707070)] for k in range(4)], 180)
    S[131112] = blink([R(-1, -6, 3, 6, 0xF02020), R(-1, 1, 3, 2, 0xF02020)], [R(-1, -6, 3, 6, 0xFFFFFF), R(-1, 1, 3, 2, 0xFFFFFF)])
    S[131114] = blink([R(-55, -2, 110, 4, 0x707070)] + [R(-50 + 20 * i, 2, 4, 3, 0xF0D020) for i in range(6)],
                      [R(-55, -2, 110, 4, 0x707070)] + [R(-50 + 20 * i, 2, 4, 3, 0xF07020 if i % 2 else 0xF0D020) for i in range(6)], 500)
    S[131115] = blink([R(-45, -2, 90, 4, 0x8080A0)] + [R(-40 + 20 * i, 2, 4, 4, 0x60C0FF) for i in range(5)],
                      [R(-45, -2, 90, 4, 0x8080A0)] + [R(-40 + 20 * i, 2, 4, 4, 0xC060FF) for i in range(5)], 500)
    S[131116] = sprite([[R(-2, -2, 5, 5, 0x202020), R(-1, -1, 3, 3, (40 + 50 * k) << 16 | (40 + 50 * k) << 8 | 20)] for k in range(5)], 100)
    S[131121] = blink([R(-1, -1, 3, 3, 0xFFFFFF)], [R(0, -1, 1, 3, 0xC0C0FF), R(-1, 0, 3, 1, 0xC0C0FF)], 200)
    for sid, i, col in ((131124, 0, 0xF04040), (131129, 1, 0x4080FF), (131132, 2, 0x40F060), (131135, 0, 0xF0F040)):
        S[sid] = sprite([[P(i, 0, -16), O(-9 - k, -9 - k, 18 + 2 * k, 18 + 2 * k, col), R(-4, -4, 8, 8, col)] for k in range(3)], 150)
    S[131138] = sprite([[E(-1, -1, 1, 1, 0xF04060), E(2, -1, 1, 1, 0xF04060), T(-3, 0, 4, 0, 0, 4, 0xF04060)]])  # heart
    S[131140] = sprite([[E(-1, 2, 2, 1, 0x60A0FF), R(0, -4, 1, 6, 0x60A0FF), R(0, -4, 3, 1, 0x60A0FF)]])        # note
    S[131141] = sprite([[T(-3, 1, 3, 1, 0, -4, 0xF0E040), T(-3, -1, 3, -1, 0, 4, 0xF0E040)]])                   # star
    S[131157] = sprite([guest(0x404040, k % 2, k % 2, P(k % 3, 0, -19)) + [R(-2, -13, 5, 1, 0xF02020)] for k in range(2)], 400)
    S[131160] = sprite([guest(0x404040 + 0x202020 * k, 0, k % 2, P(0, 0, -19)) for k in range(4)], 200)  # leaving
    for k in range(8):
        S[131161 + 3 * k] = sprite([tab(TAB_SYMBOLS[k], False), tab(TAB_SYMBOLS[k], True)], 500, (0, 0, 24, 22))
    booth = lambda w, col, on: ([R(-w // 2, -12, w, 12, 0x303040), O(-w // 2, -12, w - 1, 11, col)] +
                                [R(-w // 2 + 3 + 5 * i, -9, 3, 3, col if (i + on) % 2 else 0x202020) for i in range(w // 5 - 1)])
    S[131185] = sprite([booth(20, 0x808080, 0)])
    for sid, w, col in ((131187, 26, 0x30C0F0), (131189, 32, 0xF0D020), (131192, 40, 0xF060C0)):
        S[sid] = blink(booth(w, col, 0) + [R(-3, -18, 6, 6, 0x202020), E(0, -15, 2, 2, col)], booth(w, col, 1) + [R(-3, -18, 6, 6, 0x202020)], 250)
    for c, (hub, mp, floors, decs) in enumerate([(131193, 131200, 131201, [(131205, 'plant'), (131207, 'table'), (131209, 'stool'), (131211, 'lamp'), (131213, 'sofa')]),
                                                 (131215, 131220, 131221, [(131225, 'table'), (131227, 'plant')]),
                                                 (131229, 131240, 131241, [(131245, 'sofa'), (131247, 'table'), (131248, 'lamp')])]):
        S[hub], S[mp] = bar(c), city_map(c)
        for k in range(4):   # floor front lights, one per floor size
            w = 16 + 4 * k
            S[floors + k] = blink([R(-w // 2, 1, w, 3, 0x202020)] + [R(-w // 2 + 1 + 4 * i, 2, 2, 1, CITY_RGB[c]) for i in range(w // 4)],
                                  [R(-w // 2, 1, w, 3, 0x202020)] + [R(-w // 2 + 3 + 4 * i, 2, 2, 1, 0xFFFFFF) for i in range(w // 4 - 1)], 300)
        for sid, kind in decs:
            S[sid] = decor(kind, CITY_RGB[c])
    S[131250] = sprite([[E(0, 0, 5, 5, 0xB0B0C0), L(0, -12, 0, -5, 0x808080)] +
                        [R(round(4 * math.cos(a)), round(4 * math.sin(a)), 1, 1, 0xFFFFFF) for a in (k * 0.8, k * 0.8 + 3.1)] for k in range(8)], 120)
    heads = [(131253, 131262, 12, 0x30C0F0), (131258, 131263, 16, 0xF0D020), (131261, 131264, 20, 0xF060C0)]
    for a, b, h, col in heads:   # wall lights; the records are where the twinkles show
        lamp = lambda on: [R(-4, -h, 8, h, 0x303040), O(-4, -h, 7, h - 1, col)] + [E(0, -h + 4 + 6 * i, 2, 2, col if (i + on) % 2 else 0xFFFFFF) for i in range(h // 6)]
        pts = [P(0, 0, -h - 2 - 3 * i) for i in range(h // 6)]
        S[a], S[b] = sprite([pts + lamp(0), pts + lamp(1)], 300), sprite([mirror(pts + lamp(1)), mirror(pts + lamp(0))], 300)
    for sid, h, col in ((131266, 14, 0x30C0F0), (131272, 18, 0x30F060), (131274, 22, 0xF0D020), (131276, 22, 0xF0D020),
                        (131275, 26, 0xF060C0), (131277, 26, 0xF060C0)):
        S[sid] = blink(speaker(h, col, 0), speaker(h, col, 1), 200)
    S[131278] = sprite([[R(0, -3, 30, 6, 0x202020), R(0, -3, 30 * k // 8, 6, 0x30F050), O(-1, -4, 31, 7, 0xFFFFFF)] for k in range(9)], 200)
    S[131283] = sprite([[T(0, 3, 6, 3, 3, -3, 0x30F050)]])
    S[131285] = sprite([[T(0, -3, 6, -3, 3, 3, 0xF03030)]])
    # style decorations: rows of buttonRows (items 29..32) at points 13, 38, 31
    rows = [(131314, 131317, 131320), (131307, 131308, 131311), (131298, 131301, 131304), (131288, 131291, 131295)]
    for r, ids3 in enumerate(rows):
        col = STYLE_RGB[r]
        for j, sid in enumerate(ids3):
            if j == 1:
                art = lambda on: [R(-16, -6, 32, 8, 0x202020), O(-16, -6, 31, 7, col)] + [R(-13 + 6 * i, -4, 4, 4, col if (i + on) % 2 else 0xFFFFFF) for i in range(5)]
            else:
                art = lambda on: [R(-5, -12, 10, 12, col), O(-5, -12, 9, 11, 0xFFFFFF), E(0, -6, 2 + on, 2 + on, 0xFFFFFF)]
            S[sid] = sprite([[P((r + j) % 3, 0, -16)] + art(0), [P((r + j) % 3, 0, -16)] + art(1)], 350 + 50 * j)
    S[131321] = sprite([[O(-5 - k, -5 - k, 10 + 2 * k, 10 + 2 * k, 0xFFF080)] for k in range(3)], 120)
    for t in range(4):   # guests: slot sprites, happy ones, icon record above the head
        S[131324 + 3 * t] = sprite([guest(STYLE_RGB[t], 0, k, P(t % 3, 0, -19)) for k in range(2)], 300)
        S[131347 + t] = sprite([guest(STYLE_RGB[t], k, k, P(t % 3, 0, -19)) for k in range(2)], 200)
    S[131336] = sprite([guest(0x909090, 0, k, P(2, 0, -19)) for k in range(2)], 500)
    S[131340] = blink([R(-8, -10, 16, 10, 0x602040), R(-6, -14, 4, 4, 0xF0D020), R(2, -14, 4, 4, 0x30C0F0)],
                      [R(-8, -10, 16, 10, 0x602040), R(-6, -13, 4, 3, 0xF0D020), R(2, -13, 4, 3, 0x30C0F0)], 400)
    S[131343] = sprite([guest(0x202020, 0, 0, P(0, 0, -19))])
    S[131345] = blink(guest(0x202020, 1, 0, P(0, 0, -19)), guest(0x202020, 0, 1, P(0, 0, -19)), 250)
    S[131346] = blink(guest(0xC02020, 1, 0, P(0, 0, -19)), guest(0x202020, 1, 0, P(0, 0, -19)), 200)
    # rhythm game (state 10); the note's first record w is the lane height
    S[131353] = sprite([[R(0, 0, 32, 3, 0x283858)] + [R(2 * i, 3 - abs(i % 8 - 4) // 2, 2, 1, 0x60C0FF) for i in range(16)]])
    note = lambda r, col: [P(0, 0, 0, 16, 16), E(0, 0, r, r, col), E(-1, -1, r // 2, r // 2, 0xFFFFFF)]
    S[131359] = sprite([note(5 + k % 2, [0xF0D020, 0xF0B020, 0xF09020, 0xF0B020][k]) for k in range(4)], 150)
    for sid, col in ((131361, 0x808080), (131364, 0x30F050), (131368, 0xFFF060)):
        S[sid] = sprite([[P(0, 0, 0, 16, 16), O(-3 - 3 * k, -3 - 3 * k, 6 + 6 * k, 6 + 6 * k, col)] for k in range(3)], 90)
    S[131375] = sprite([[R(0, 0, 8, 8, 0xB08010), R(0, 2, 8, 4, 0xF0D020)]])
    S[131377] = sprite([[R(0, 0, 8, 8, 0xF0F0F0), R(0, 2, 8, 4, 0x30F050)]])
    S[131379] = blink([O(-9, -9, 18, 18, 0xF0D020)], [O(-7, -7, 14, 14, 0xFFFFFF)], 100)
    car = lambda dy, col: [R(-7, -4 + dy, 14, 8, col), R(-4, -6 + dy, 8, 2, 0xC0E0FF), E(-4, 4 + dy, 2, 2, 0x202020), E(4, 4 + dy, 2, 2, 0x202020)]
    S[131382] = blink(car(0, 0xF03060), car(-1, 0xF03060), 120)            # on the notes
    S[131385] = sprite([car(d, 0x808080) for d in (-2, 2, -1, 0)], 80)     # miss
    S[131387] = sprite([car(0, 0xFFFFFF), car(0, 0xF03060)] * 2, 60)        # hit
    S[131388] = sprite([car(-k, 0xF03060) for k in range(3)], 100)          # into a note run
    S[131391] = sprite([car(k - 2, 0xF03060) for k in range(3)], 100)       # out of it
    S[131392] = blink(car(0, 0xC02850), car(1, 0xC02850), 400)              # idle
    return S


def build_images():
    """id -> (pixel data, palette); the pixel data goes to id + 1."""
    I = {}
    sp = Canvas(120, 80, NAVY)                                       # 65546 splash
    for i in range(12):
        h = 10 + (i * 13) % 40
        sp.rect(8 + i * 9, 70 - h, 7, h, [RED, BLU, GRN, PUR, YEL, ORA][i % 6])
    sp.frame(0, 0, 120, 80, YEL).frame(2, 2, 116, 76, PNK).rect(8, 72, 104, 2, WHT)
    I[65546] = (sp.data(), 0)
    spk = Canvas(24, 24).rect(3, 8, 6, 8, LGR).plot([(9 + i, 8 - i + j) for i in range(6) for j in range(8 + 2 * i)], LGR)
    I[65548] = (spk.rect(18, 7, 1, 10, WHT).rect(21, 4, 1, 16, WHT).data(), 0)   # sound prompt
    I[65556] = (Canvas(16, 16).plot([(3, 3), (11, 11), (12, 4), (4, 12)], TEAL).data(), 0)  # background tile
    icons = [['#....', '###..', '#####', '###..', '#....'], ['#.#.#', '#.#.#', '#.#.#', '..#.#', '....#'],
             ['.###.', '#...#', '#.#.#', '#...#', '.###.'], ['..#..', '.###.', '#####', '.#.#.', '#...#'],
             ['.###.', '...#.', '..#..', '.....', '..#..'], ['####.', '#..#.', '####.', '#..#.', '####.'],
             ['..#..', '.....', '..#..', '..#..', '..#..']]
    for k, g in enumerate(icons):                                   # 65585..65597 menu icons
        cv = Canvas(12, 12).rect(0, 0, 12, 12, [RED, YEL, GRY, PNK, CYA, GRN, BLU][k]).frame(0, 0, 12, 12, BLK)
        I[65585 + 2 * k] = (glyph(cv, [''.join(c * 2 for c in row) for row in g for _ in (0, 1)], 1, 1, WHT).data(), 0)
    I[131143] = (Canvas(9, 9).disc(4.5, 4.5, 4.5, ORA).disc(4.5, 4.5, 2, YEL).data(), 0)     # badge item 41
    I[131145] = (Canvas(9, 9).rect(0, 0, 9, 9, PUR).frame(0, 0, 9, 9, WHT).rect(3, 3, 3, 3, WHT).data(), 0)  # item 42
    I[131147] = (glyph(Canvas(9, 9).disc(4.5, 4.5, 4.5, YEL), ['#........', '.#.......', '..#......', '...#.....', '....#....',
                                                               '.....#...', '......#..', '.......#.', '........#'], 0, 0, RED).data(), 0)
    I[131149] = (glyph(Canvas(9, 9), ['........#', '.......##', '......##.', '#....##..', '##..##...', '.####....',
                                      '..##.....', '.........', '.........'], 0, 0, GRN).data(), 0)
    I[131151] = (Canvas(9, 9).frame(2, 0, 5, 5, LGR).rect(1, 4, 7, 5, LGR).rect(4, 5, 1, 2, BLK).data(), 0)
    I[131153] = (Canvas(6, 4).rect(0, 0, 5, 4, YEL).data(), 0)                        # step filled
    I[131155] = (Canvas(6, 4).frame(0, 0, 5, 4, GRY).data(), 0)                       # step empty
    bd = Canvas(16, 16, NAVY).rect(0, 0, 8, 8, DBLU).rect(8, 8, 8, 8, DBLU)
    I[131286] = (bd.data(), 0)                                                         # backdrop tile
    I[131351] = (Canvas(5, 8).rect(0, 0, 3, 8, YEL).rect(3, 2, 2, 4, YEL).data(), 0)   # note tail
    for city in range(3):                                           # floor cells, darkest first
        base = [131410, 131402, 131394][city]
        for k in range(4):
            I[base + 2 * k] = (Canvas(12, 5).diamond(20 + 4 * city + k, 20 + 4 * city).data(), 0)
    I[131418] = (rgba_image(48, 48, lambda x, y: 0 if (x - 24) ** 2 + (y - 24) ** 2 > 576 else
                            ((40 + 4 * x) << 24 | (60 + 3 * y) << 16 | 200 << 8 | 255)), 255)   # about
    return I


SPRITE_IDS = set()


def build():
    a1, a2 = {}, {}

    def put(rid, data):
        arc = a1 if rid >> 16 == 1 else a2
        assert rid & 0xffff not in arc, 'id %d used twice' % rid
        arc[rid & 0xffff] = data
    for k, snd in SOUNDS.items():
        put(65536 + k, snd)
    put(65544, economy())
    for rid, data in build_sprites().items():
        SPRITE_IDS.add(rid)
        put(rid, data)
    for rid, (pixels, pal) in build_images().items():
        put(rid, struct.pack('>BIB', 0, rid + 1, pal))
        put(rid + 1, pixels)
    pals = [bytes(b for c in pal for b in c.to_bytes(3, 'big')) for pal in (PAL0, PAL1)]
    put(131420, struct.pack('>%di' % (len(pals) + 1), len(pals), *[131422 + i for i in range(len(pals))]))
    put(131421, anchors())
    for i, p in enumerate(pals):
        put(131422 + i, p)
    return a1, a2


def pack(entries):
    n = max(entries) + 1
    offs, data = [], b''
    for i in range(n + 1):
        offs.append(2 + 4 * (n + 1) + len(data))
        data += entries.get(i, b'')
    return struct.pack('>H%dI' % (n + 1), n, *offs) + data

# ----------------------------------------------------------------------------- read back, as Java does
def load_sequence(src):
    """Resources.loadData, step by step (bytes are signed in Java)."""
    sb = lambda i: src[i] - 256 if src[i] > 127 else src[i]
    s16 = lambda i: struct.unpack_from('>h', src, i)[0]
    flags = sb(0) << 8 | src[1]
    assert not flags & 0x8000, 'one-byte coordinates are not used here'
    n = struct.unpack('>h', struct.pack('>H', flags & 0x3fff))[0]
    data = [0] * n
    pos = 2
    assert flags & 0x4000
    data[4] = sb(pos); pos += 1
    data[0:4] = [s16(pos + 2 * k) for k in range(4)]; pos += 8
    j = 5 + 2 * data[4]
    for i in range(data[4]):
        start = j
        source, delay = sb(pos), s16(pos + 1); pos += 3
        assert delay > 0, 'delays must be positive'
        if source == -1:
            boxes, polys = src[pos], src[pos + 1]; pos += 2
            data[j] = polys; j += 1
            for _ in range(polys):
                data[j] = src[pos]; pos += 1
                data[j + 1:j + 5] = [s16(pos + 2 * k) for k in range(4)]; pos += 8; j += 5
            data[j] = boxes; j += 1
            for _ in range(boxes):
                t = src[pos] & 7; pos += 1
                assert t in (1, 2, 3, 4, 5)
                data[j] = t
                data[j + 1] = sb(pos); data[j + 2] = s16(pos + 1); pos += 3
                m = 6 if t == 5 else 4
                data[j + 3:j + 3 + m] = [s16(pos + 2 * k) for k in range(m)]; pos += 2 * m
                j += 3 + m
            data[5 + 2 * i] = start
        else:
            assert 0 <= source < i
            data[5 + 2 * i] = data[5 + 2 * source] | 0x8000
        data[6 + 2 * i] = delay
    assert j == n and pos == len(src), 'sequence length mismatch'
    return data


def frame_records(seq, f):
    off = seq[5 + 2 * f] & 0x7fff
    return [tuple(seq[off + 1 + 5 * k: off + 6 + 5 * k]) for k in range(seq[off])]


def verify(d1, d2, sprite_ids):
    def unpack(blob):
        n = struct.unpack_from('>H', blob)[0]
        offs = struct.unpack_from('>%dI' % (n + 1), blob, 2)
        assert offs[0] == 2 + 4 * (n + 1) and offs[-1] == len(blob) and list(offs) == sorted(offs)
        return {i: blob[offs[i]:offs[i + 1]] for i in range(n) if offs[i + 1] > offs[i]}
    arcs = {1: unpack(d1), 2: unpack(d2)}
    get = lambda rid: arcs[rid >> 16].get(rid & 0xffff)
    java, src = '', os.path.join(ROOT, 'src', 'main', 'java')
    for name in sorted(os.listdir(src) if os.path.isdir(src) else []):
        if name.endswith('.java') and name not in ('ProceduralSim.java', 'Resources.java'):
            java += open(os.path.join(src, name)).read()   # ids the callers name (not constants)
    import re
    used = {int(x) for x in re.findall(r'\b(65[5-6]\d\d|131[0-4]\d\d)\b', java)} | {65575, 65577, 65578, 65580, 131420}
    missing = sorted(i for i in used if not get(i))
    assert not missing, 'missing ids: %s' % missing
    seqs = {rid: load_sequence(get(rid)) for rid in sprite_ids}
    # numbers the code reads from sprites
    digits = seqs[65564]
    assert digits[4] == 10 and all(frame_records(digits, f)[0][3] > 0 for f in range(10))
    assert all(sorted(r[0] for r in frame_records(seqs[65617], f)) == [0, 1, 2] for f in range(seqs[65617][4]))
    assert seqs[65617][4] > 2 and frame_records(seqs[131359], 0)[0][3] > 0
    iconed = [131324, 131327, 131330, 131333, 131347, 131348, 131349, 131350, 131336, 131157, 131160,
              131124, 131129, 131132, 131135, 131314, 131317, 131320, 131307, 131308, 131311, 131298,
              131301, 131304, 131288, 131291, 131295]   # paintUnits / paintSlotBars read record 0
    for rid in iconed:
        for f in range(seqs[rid][4]):
            recs = frame_records(seqs[rid], f)
            assert recs and 0 <= recs[0][0] <= 2, rid
    assert all(seqs[131161 + 3 * k][4] == 2 for k in range(8))
    for rid in (65653, 65666, 65673, 131278, 131116, 65632):
        assert seqs[rid][4] >= 3, rid
    t = seqs[65581]   # DCRock reads getData()[frameIndex + 1] as a background selector: keep it black
    assert all(t[i + 1] != 1 for i in range(t[4])) and sum(t[6::2][:t[4]]) < 8000
    for rid in (131375, 131377, 131353, 65599, 65616):
        assert seqs[rid][2] > 0 and seqs[rid][3] > 0
    assert 30 <= seqs[65599][3] <= 48
    # images
    npal = struct.unpack_from('>i', get(131420))[0]
    pals = [get(struct.unpack_from('>i', get(131420), 4 + 4 * k)[0]) for k in range(npal)]
    assert all(p and len(p) % 3 == 0 for p in pals)
    image_ids = [65546, 65548, 65556] + list(range(65585, 65598, 2)) + [131143, 131145] + \
        list(range(131147, 131156, 2)) + [131286, 131351] + list(range(131394, 131417, 2)) + [131418]
    for rid in image_ids:
        desc = get(rid)
        pid, pal = struct.unpack_from('>I', desc, 1)[0], desc[5]
        px = get(pid)
        w, h = struct.unpack_from('>HH', px)
        if pal >= 254:
            assert len(px) == 4 + 4 * w * h
        else:
            assert len(px) == 12 + w * h and max(px[12:]) < len(pals[pal]) // 3, rid
    # anchors
    an = get(131421)
    for i in range(89):
        off = struct.unpack_from('>H', an, 2 * i)[0]
        x, y = struct.unpack_from('>hh', an, off + 1)
        assert 0 <= x < 144 and 0 <= y < 160, i
    # economy, as readHeader + loadState read it
    eco = get(65544)
    header = struct.unpack_from('>h', eco)[0]
    count = struct.unpack_from('>h', eco, 14)[0]
    assert header == 14 + 12 * count
    saved = header + 2
    for city in range(3):
        pos = saved + 2 + 48 * 12 * 2
        rec = struct.unpack_from('>h', eco, pos)[0]
        pos += 2 + city * rec
        assert rec == 112 and pos + 112 <= len(eco)
    assert pos + 112 == len(eco)
    assert all(get(65536 + k)[:4] == b'MThd' for k in range(8))
    return len(seqs)


def main():
    a1, a2 = build()
    d1, d2 = pack(a1), pack(a2)
    n = verify(d1, d2, SPRITE_IDS)
    os.makedirs(OUT, exist_ok=True)
    for name, blob in (('data1.bin', d1), ('data2.bin', d2)):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(blob)
    print('data1.bin %d bytes, data2.bin %d bytes, %d sprites checked' % (len(d1), len(d2), n))


if __name__ == '__main__':
    sys.exit(main())
