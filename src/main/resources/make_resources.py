#!/usr/bin/env python3
# Writes the game's resources beside this file: the language files, the .pak files
# (blank placeholder art, short MIDI sounds, the pitch's tile layers), the tactics and
# the set-piece places. Run it from anywhere: python3 make_resources.py
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))
THEME = [[3501582, 16777215, 1728805, 2180132, 16777215, 16777215, 16653340],
         [10183479, 16777215, 6437918, 4469796, 16777215, 16777215, 4885718],
         [14798189, 16777215, 7756054, 12225308, 16777215, 16777215, 8508971],
         [14915462, 16777215, 8139568, 13263710, 16777215, 16777215, 3205072],
         [7429212, 16777215, 5784130, 5454137, 16777215, 16777215, 11551487]]


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, color, corner=None):
    """a plain w x h RGB image; corner, if given, colours the top-left pixel"""
    rows = []
    for y in range(h):
        row = bytearray([0]) + bytearray(struct.pack('>I', color)[1:]) * w
        if corner is not None and y == 0:
            row[1:4] = struct.pack('>I', corner)[1:]
        rows.append(bytes(row))
    ihdr = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
    return ihdr, chunk(b'IDAT', zlib.compress(b''.join(rows)))


def sheet(frames, cell, palettes=None, span=None):
    """the stream SpriteSheet(InputStream) reads: frames are (w, h, colour[, corner])"""
    out = bytes([len(frames)]) + struct.pack('>HH', *cell)
    props = []
    if palettes:  # type -1: per palette its frame delay and frames
        data = bytes([len(palettes)])
        for delay, seq in palettes:
            data += bytes([delay & 255, len(seq)]) + bytes(f & 255 for f in seq)
        props.append(b'\xff' + struct.pack('>H', len(data)) + data)
    if span:  # type 1: anchor x, y and the size that collisions use, shared by all frames
        props.append(bytes([1, 4]) + bytes(span))
    out += bytes([len(props)]) + b''.join(props)
    for f in frames:
        ihdr, rest = png(*f)
        out += bytes([0, 0, 0]) + struct.pack('>I', len(ihdr) + len(rest)) + ihdr + rest
    return out


def midi(notes, length=96):
    """a one-track standard MIDI file playing the notes one after another"""
    track = b''
    for n in notes:
        track += bytes([0, 0x90, n, 100]) + bytes([length, 0x80, n, 0])
    track += bytes([0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def pak(name, entries):
    """entries are (version, id, bytes): 5 a sprite sheet, 3 a sound, others raw"""
    table = b''.join(struct.pack('>IBB', len(d), v, i) for v, i, d in entries)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('>IH', len(table), len(entries)) + table + b''.join(d for v, i, d in entries))


def plain(count, w, h, color, palettes=None, span=None):
    return sheet([(w, h, color)] * count, (w, h), palettes, span)


def darker(color):
    return (color >> 1) & 0x7f7f7f


# a player sheet: five directions (up to down; the left ones are mirrored) of six frames:
# 1-4 running (4 standing), 5 falling, 6 acting
def player(color):
    offsets = [1, 7, 13, 19, 25, -19, -13, -7]
    return plain(30, 10, 16, color, [(0, offsets), (2, [1, 2, 3, 4]), (2, [5]), (3, [6])], [5, 15, 6, 16])


pak('Splash.pak', [(5, 0, sheet([(120, 60, 0x2060c0), (120, 60, 0x30a030)], (120, 60))),
                   (5, 4, plain(5, 20, 12, 0xe0e0e0))])
pak('Menu.pak', [(5, 0, sheet([(160, 30, 0x2060c0), (160, 30, 0xc06020)], (160, 30))),
                 (5, 1, sheet([(20, 20, THEME[t][6]) for t in range(5)], (20, 20))),
                 (3, 2, midi([60, 64, 67, 72, 67, 64] * 4, 48))])
pak('Game.pak', [(5, 3, sheet([(136, 24, 0xffffff)] * 2 + [(8, 16, 0xffff00)] * 21, (0, 0))),
                 (5, 4, plain(1, 6, 6, 0xffffff, None, [3, 5, 4, 6])),
                 (5, 5, plain(1, 12, 4, 0xffff00)),
                 (5, 6, plain(1, 14, 6, 0xffff00, [(4, [1]), (4, [1, 1, 0])], [7, 3, 6, 6])),
                 (5, 7, plain(1, 2, 2, 0xc0c0c0, [(3, [1])])),
                 (5, 8, plain(1, 16, 20, 0xffe080, None, [8, 18, 8, 20])),
                 (5, 9, plain(5, 14, 14, 0xff8000, None, [7, 13, 7, 14])),
                 (5, 10, plain(13, 6, 8, 0xffffff)),
                 (5, 11, plain(10, 8, 12, 0xffffff)),
                 (5, 12, plain(10, 24, 12, 0xffff80))]
        + [(3, 14 + i, midi([48 + 3 * i, 55 + 3 * i], 24)) for i in range(10)])
# the items' animations on each world's sheet 1: none, seekers, launchers (a frame a direction), lasers, blinkers
ITEM_PALETTES = [None, None, [(0, [1, 2, 3, 4])], [(3, [1, 2]), (3, [3]), (3, [4])], [(3, [1, 2])]]
for w in range(5):
    t = THEME[w]
    pak('World%d.pak' % w, [(5, 0, sheet([(8, 24, t[2]), (2, 2, (t[0] + 0x101010) & 0xffffff, t[3])], (0, 0))),
                            (5, 1, plain(4, 16, 8, t[6], ITEM_PALETTES[w], [8, 7, 8, 8])),
                            (5, 2, plain(4, 16, 8, t[2], [(3, [1, 2]), (3, [3, 4])])),
                            (3, 3, midi([40 + w, 47 + w], 24))])
for t in range(5):
    extra = []
    if t == 3:
        extra = [(5, 2, plain(2, 6, 6, 0x202020, None, [3, 5, 4, 6]))]
    elif t == 4:
        extra = [(5, 2, plain(4, 12, 18, THEME[t][6], None, [6, 17, 6, 18]))]
    pak('Team%d.pak' % t, [(5, 0, player(THEME[t][6])), (5, 1, player(darker(THEME[t][6])))]
        + extra + [(3, 17, midi([70 - 2 * t], 24))])


# the pitch's decor: tile id, x and y in 8 pixel steps; 1 and 2 the goals, 3 the corner flags, 24 the stands
def layer(tiles):
    return struct.pack('>HH', 0, len(tiles)) + b''.join(bytes([i & 255, x, y]) for i, x, y in tiles) + bytes([0, 0])


pak('Field.pak', [(0, 0, layer([(24, 0, 52), (24, 87, 52), (24, 0, 60), (24, 87, 60)])),
                  (0, 1, layer([(1, 36, 6), (2, 36, 106), (3, 8, 7), (3, 80, 7), (3, 8, 104), (3, 80, 104)]))])


def clamp(v):
    return max(0, min(15, int(round(v))))


def place(x, y):
    return bytes([clamp(x) << 4 | clamp(y)])


# tactics: five field players in 16ths of the field for the side defending the top goal,
# rows 0-4 without the ball and 5-9 with it, for each of the 35 cells the ball can be in
TACTICS = [([(4, 3), (12, 3), (8, 5), (5, 8), (11, 8)], 2, 0.4),
           ([(4, 4), (12, 4), (8, 7), (4, 10), (12, 10)], 3, 0.5),
           ([(5, 5), (11, 5), (8, 9), (4, 12), (12, 12)], 3, 0.5),
           ([(3, 4), (13, 4), (8, 6), (1, 11), (15, 11)], 4, 0.6)]
for n, (base, push, follow) in enumerate(TACTICS):
    data = b''
    for attack in (0, 1):
        for x, y in base:
            for cell in range(35):
                bx, by = (cell % 5 + 0.5) * 16 / 5, (cell // 5 + 0.5) * 16 / 7
                data += place(x + (bx - 8) * 0.4, y + push * attack + (by - 8) * follow)
    open(os.path.join(OUT, '%d.tac' % n), 'wb').write(data)

# set pieces: per player, throw-ins on the left (0-6) and right (7-13) by the ball's band,
# 14 kick-off, 15 goal kick, 16/17 corners on the left and right; rows 5-9 the team that restarts
BASE = [(4, 4), (12, 4), (8, 7), (4, 10), (12, 10)]
KICKOFF = [[(4, 3), (12, 3), (8, 5), (4, 6), (12, 6)], [(4, 4), (12, 4), (7, 7), (3, 7), (13, 7)]]
GOALKICK = [[(4, 7), (12, 7), (8, 10), (5, 12), (11, 12)], [(3, 5), (13, 5), (8, 8), (4, 11), (12, 11)]]
CORNER = [[(6, 2), (10, 2), (8, 3), (5, 4), (11, 4)], [(5, 9), (11, 9), (8, 12), (6, 14), (10, 14)]]
sit = b''
for serving in (0, 1):
    for p in range(5):
        x, y = BASE[p]
        for side in (0, 1):
            for band in range(7):
                by = (band + 0.5) * 16 / 7
                sit += place(x + (-2 if side == 0 else 2) + (p == 0 and side == 0 and serving) * -3
                             + (p == 1 and side == 1 and serving) * 3, y + (by - 8) * 0.6)
        sit += place(*KICKOFF[serving][p]) + place(*GOALKICK[serving][p])
        for side in (0, 1):
            cx, cy = CORNER[serving][p]
            if serving and p == 3 + side:
                cx, cy = (1, 15) if side == 0 else (15, 15)
            sit += place(cx, cy)
open(os.path.join(OUT, 'sit.sit'), 'wb').write(sit)

HELP = ('Move with 2, 4, 6, 8 or the arrows. 5 or fire: with the ball, pass to the mate you face '
        'or shoot when you face the goal; without it, your team\'s special move. '
        'The keeper picks a mate with left and right, 5 throws.\\n'
        'Power-ups hover over the pitch: frozen ball, power shot, sprint, speed and solo run.\\n'
        'The right soft key pauses the match: view the pitch, tactic, options, autoplay, help or quit.')
HILFE = ('Laufen mit 2, 4, 6, 8 oder den Pfeiltasten. 5 oder Feuer: mit Ball Pass zum Mitspieler in '
         'Blickrichtung oder Schuss aufs Tor; ohne Ball der Spezialzug deines Teams. '
         'Der Torwart w\u00e4hlt mit links und rechts einen Mitspieler, 5 wirft.\\n'
         'Extras schweben \u00fcber dem Platz: Ball gesperrt, Gewaltschuss, Sprint, Tempo und Alleingang.\\n'
         'Die rechte Softtaste h\u00e4lt das Spiel an: Platz ansehen, Taktik, Optionen, Autoplay, Hilfe oder Beenden.')
TEXTS = [
    {0: 'English', 1: 'Play', 2: 'Your team', 3: 'Opponent', 4: 'Pitch', 5: 'Sound on?', 6: HELP, 7: 'Options',
     8: 'Reset all saved data?', 9: 'Paused', 10: 'Final score', 11: 'Reset data', 12: 'Exit', 14: 'Volume',
     15: 'Vibration', 16: 'On', 17: 'Off', 18: 'Difficulty', 19: 'Easy', 20: 'Normal', 21: 'Hard', 22: 'Sound',
     24: 'Rotation', 25: 'Minimap', 26: 'Red Bulls', 27: 'Blue Magnets', 28: 'Green Twisters', 29: 'Cyan Bombers',
     30: 'Purple Jumpers', 31: 'Stadium', 32: 'Mud Field', 33: 'Beach', 34: 'Canyon', 35: 'Moon Base', 57: 'Tactic',
     58: 'Defensive', 59: 'Balanced', 60: 'Offensive', 61: 'Wing play', 62: 'Match minutes', 76: 'Language',
     80: 'Goal!', 81: 'Corner', 82: 'Throw-in', 83: 'Half time', 84: 'Full time', 85: 'Goal kick', 86: 'Kick-off',
     87: 'View pitch', 88: 'Autoplay', 89: 'Help', 110: 'Quit match', 111: 'Quit the match?'},
    {0: 'Deutsch', 1: 'Spielen', 2: 'Dein Team', 3: 'Gegner', 4: 'Platz', 5: 'Ton an?', 6: HILFE, 7: 'Optionen',
     8: 'Alle gespeicherten Daten l\u00f6schen?', 9: 'Pause', 10: 'Endstand', 11: 'Daten l\u00f6schen', 12: 'Beenden',
     14: 'Lautst\u00e4rke', 15: 'Vibration', 16: 'An', 17: 'Aus', 18: 'Schwierigkeit', 19: 'Leicht', 20: 'Normal',
     21: 'Schwer', 22: 'Ton', 24: 'Drehung', 25: 'Minikarte', 26: 'Rote Bullen', 27: 'Blaue Magnete',
     28: 'Gr\u00fcne Wirbel', 29: 'T\u00fcrkise Bomber', 30: 'Lila Springer', 31: 'Stadion', 32: 'Schlammacker',
     33: 'Strand', 34: 'Schlucht', 35: 'Mondbasis', 57: 'Taktik', 58: 'Defensiv', 59: 'Ausgewogen', 60: 'Offensiv',
     61: 'Fl\u00fcgelspiel', 62: 'Spielminuten', 76: 'Sprache', 80: 'Tor!', 81: 'Ecke', 82: 'Einwurf',
     83: 'Halbzeit', 84: 'Abpfiff', 85: 'Absto\u00df', 86: 'Ansto\u00df', 87: 'Platz ansehen', 88: 'Autoplay',
     89: 'Hilfe', 110: 'Spiel beenden', 111: 'Das Spiel beenden?'}]
for n, texts in enumerate(TEXTS):
    with open(os.path.join(OUT, 'lang%d' % n), 'wb') as f:
        f.write(b'\xef\xbb\xbf' + ''.join(texts.get(i, '') + '\n' for i in range(115)).encode('utf-8'))
