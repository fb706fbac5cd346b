#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the formats the canvas reads.

1 strings, 2 sounds, 10 image table, 20 data, 22 levels, 30 images. Art and sounds are blank
placeholders: flat colours of the right sizes, and silent MIDI files. Run it from the project root
after changing a text, a level or a table; the files it writes are committed.
"""
import struct
import zlib

OUT = "src/main/resources/"


def package(frames):
    """A package: frame count, then each frame's end offset after the table, then the frames."""
    head = struct.pack(">H", len(frames))
    end = 0
    for f in frames:
        end += len(f)
        head += struct.pack(">H", end)
    return head + b"".join(frames)


# ---- strings ----------------------------------------------------------------------------------
LANGUAGE_NAMES = ["English", "Fran\xe7ais", "Deutsch", "Italiano", "Espa\xf1ol", "Portugu\xeas"]
T = {
    9: ["TIME", "TEMPS", "ZEIT", "TEMPO", "TIEMPO", "TEMPO"],
    10: ["SCORE", "SCORE", "PUNKTE", "PUNTI", "PUNTOS", "PONTOS"],
    11: ["Play", "Jouer", "Spielen", "Gioca", "Jugar", "Jogar"],
    12: ["Options", "Options", "Optionen", "Opzioni", "Opciones", "Op\xe7\xf5es"],
    13: ["Help", "Aide", "Hilfe", "Aiuto", "Ayuda", "Ajuda"],
    14: ["About", "\xc0 propos", "Info", "Info", "Acerca de", "Sobre"],
    15: ["Exit", "Quitter", "Beenden", "Esci", "Salir", "Sair"],
    16: ["Pause", "Pause", "Pause", "Pausa", "Pausa", "Pausa"],
    17: ["Back", "Retour", "Zur\xfcck", "Indietro", "Volver", "Voltar"],
    18: ["Sound", "Son", "Ton", "Suono", "Sonido", "Som"],
    19: ["Hints", "Conseils", "Tipps", "Consigli", "Pistas", "Dicas"],
    20: ["Difficulty", "Difficult\xe9", "Stufe", "Difficolt\xe0", "Dificultad", "Dificuldade"],
    21: ["Language", "Langue", "Sprache", "Lingua", "Idioma", "Idioma"],
    22: ["Reset records", "Effacer records", "Rekorde l\xf6schen", "Azzera record", "Borrar r\xe9cords", "Apagar recordes"],
    23: ["On", "Oui", "An", "S\xec", "S\xed", "Sim"],
    24: ["Off", "Non", "Aus", "No", "No", "N\xe3o"],
    25: ["Easy", "Facile", "Leicht", "Facile", "F\xe1cil", "F\xe1cil"],
    26: ["Normal", "Normal", "Normal", "Normale", "Normal", "Normal"],
    27: ["Hard", "Difficile", "Schwer", "Difficile", "Dif\xedcil", "Dif\xedcil"],
    28: ["Yes", "Oui", "Ja", "S\xec", "S\xed", "Sim"],
    29: ["No", "Non", "Nein", "No", "No", "N\xe3o"],
    30: ["Stages", "\xc9tapes", "Etappen", "Tappe", "Fases", "Fases"],
    31: ["Challenges", "D\xe9fis", "Proben", "Sfide", "Retos", "Desafios"],
    32: ["Bonus", "Bonus", "Bonus", "Bonus", "Bonus", "B\xf3nus"],
    33: ["Resume", "Reprendre", "Weiter", "Riprendi", "Seguir", "Continuar"],
    34: ["Quit level", "Abandonner", "Aufgeben", "Abbandona", "Abandonar", "Desistir"],
    35: ["Next", "Suivant", "N\xe4chstes", "Avanti", "Siguiente", "Seguinte"],
    37: ["Retry", "Rejouer", "Nochmal", "Riprova", "Reintentar", "Repetir"],
    38: ["Menu", "Menu", "Men\xfc", "Menu", "Men\xfa", "Menu"],
    39: ["Select", "Choisir", "W\xe4hlen", "Scegli", "Elegir", "Escolher"],
    40: ["Press 5", "Appuyez sur 5", "Taste 5", "Premi 5", "Pulsa 5", "Prima 5"],
    41: ["Loading", "Chargement", "Laden", "Caricamento", "Cargando", "A carregar"],
    42: ["Sound on?", "Activer le son ?", "Ton an?", "Attivare il suono?", "\xbfActivar sonido?", "Ligar o som?"],
    43: ["Reset records?", "Effacer ?", "Rekorde l\xf6schen?", "Azzerare?", "\xbfBorrar r\xe9cords?", "Apagar recordes?"],
    44: ["Exit the game?", "Quitter le jeu ?", "Spiel beenden?", "Uscire?", "\xbfSalir?", "Sair do jogo?"],
    45: ["CLEARED!", "R\xc9USSI !", "GESCHAFFT!", "SUPERATO!", "\xa1SUPERADO!", "CONSEGUIDO!"],
    46: ["GAME OVER", "PERDU", "VERLOREN", "FALLITO", "FALLASTE", "FALHOU"],
    47: ["Paused", "En pause", "Pausiert", "In pausa", "En pausa", "Em pausa"],
    48: ["Blocks fall into the^columns. Take one^with 5 and swap it^with 2, 4, 6 or 8.^Line up three of a^colour to launch them.",
         "Des blocs tombent.^Prenez-en un avec 5^et \xe9changez-le avec^2, 4, 6 ou 8. Trois^d'une couleur en ligne^d\xe9collent.",
         "Bl\xf6cke fallen in die^Spalten. Nimm einen^mit 5, tausche ihn^mit 2, 4, 6 oder 8.^Drei einer Farbe in^Reihe heben ab.",
         "I blocchi cadono^nelle colonne. Prendine^uno con 5 e scambialo^con 2, 4, 6 o 8. Tre^dello stesso colore^decollano.",
         "Caen bloques en las^columnas. Toma uno^con 5 y c\xe1mbialo con^2, 4, 6 u 8. Tres de^un color en l\xednea^despegan.",
         "Caem blocos nas^colunas. Pegue um^com 5 e troque-o com^2, 4, 6 ou 8. Tr\xeas^da mesma cor em linha^descolam."],
    49: ["Score", "Score", "Punkte", "Punti", "Puntos", "Pontos"],
    50: ["Best", "Record", "Rekord", "Record", "R\xe9cord", "Recorde"],
    51: ["Game type", "Mode de jeu", "Spielart", "Modalit\xe0", "Modo", "Modo"],
    52: ["Levels", "Niveaux", "Level", "Livelli", "Niveles", "N\xedveis"],
    53: ["Paused", "Pause", "Pause", "Pausa", "Pausa", "Pausa"],
    69: ["BEST", "RECORD", "REKORD", "RECORD", "R\xc9CORD", "RECORDE"],
    84: ["HURRY!", "VITE !", "SCHNELL!", "PRESTO!", "\xa1R\xc1PIDO!", "DEPRESSA!"],
    85: ["DANGER!", "DANGER !", "GEFAHR!", "PERICOLO!", "\xa1PELIGRO!", "PERIGO!"],
    104: ["NOTICE", "NOTE", "HINWEIS", "AVVISO", "AVISO", "AVISO"],
    105: ["PAUSE", "PAUSE", "PAUSE", "PAUSA", "PAUSA", "PAUSA"],
    106: ["^^Play was stopped.", "^^Le jeu est arr\xeat\xe9.", "^^Das Spiel ruht.", "^^Gioco fermo.", "^^Juego detenido.", "^^Jogo parado."],
    107: ["Take a block with 5,^swap it with 2 4 6 8.^Three of a colour^fly off the top!",
          "Prenez un bloc (5),^\xe9changez (2 4 6 8).^Trois d'une couleur^s'envolent !",
          "Block nehmen mit 5,^tauschen mit 2 4 6 8.^Drei einer Farbe^fliegen davon!",
          "Prendi un blocco (5),^scambia con 2 4 6 8.^Tre dello stesso^colore volano via!",
          "Toma un bloque (5),^c\xe1mbialo (2 4 6 8).^Tres de un color^salen volando.",
          "Pegue um bloco (5),^troque (2 4 6 8).^Tr\xeas da mesma cor^saem a voar!"],
    113: ["Launched here!", "D\xe9collage ici !", "Start hier!", "Lancio qui!", "\xa1Lanzado aqu\xed!", "Lan\xe7ado aqui!"],
    114: ["Aim at a block", "Visez un bloc", "Ziel auf Block", "Mira un blocco", "Apunta a un bloque", "Aponte a um bloco"],
    115: ["GO!", "PARTEZ !", "LOS!", "VIA!", "\xa1YA!", "J\xc1!"],
    116: ["Press 5", "Appuyez sur 5", "Taste 5", "Premi 5", "Pulsa 5", "Prima 5"],
    126: ["NEW RECORD!", "RECORD !", "NEUER REKORD!", "NUOVO RECORD!", "\xa1R\xc9CORD!", "RECORDE!"],
    133: ["LAUNCH", "ENVOI", "START", "LANCIO", "LANZA", "LANCE"],
    134: ["LAUNCHES", "ENVOIS", "STARTS", "LANCI", "LANZAS", "LANCES"],
    136: ["GOAL!", "OBJECTIF !", "ZIEL!", "OBIETTIVO!", "\xa1META!", "META!"],
    137: ["75%!", "75 % !", "75%!", "75%!", "\xa175%!", "75%!"],
    138: ["HALFWAY!", "MI-CHEMIN !", "HALBZEIT!", "A MET\xc0!", "\xa1MITAD!", "METADE!"],
    139: ["25%!", "25 % !", "25%!", "25%!", "\xa125%!", "25%!"],
    141: ["FILL", "REMPLIR", "F\xdcLLEN", "RIEMPI", "LLENAR", "ENCHER"],
    142: ["MISSION", "MISSION", "AUFTRAG", "MISSIONE", "MISI\xd3N", "MISS\xc3O"],
    143: ["EMPTY", "VIDER", "LEEREN", "SVUOTA", "VACIAR", "ESVAZIAR"],
    144: ["TIMED", "CHRONO", "ZEIT", "A TEMPO", "CRONO", "CRONO"],
    145: ["RUSH", "COURSE", "HETZE", "CORSA", "CARRERA", "CORRIDA"],
    146: ["GLOW", "\xc9CLAT", "GLANZ", "BAGLIORE", "BRILLO", "BRILHO"],
    161: ["SEC", "S", "SEK", "SEC", "SEG", "SEG"],
    194: ["Stage", "\xc9tape", "Etappe", "Tappa", "Fase", "Fase"],
}
# String 36 (About) holds the five-byte version at versionOffsets[language] of the canvas.
VERSION_OFFSETS = [32, 32, 32, 33, 32, 31]
ABOUT = [("Falling blocks", "Version ", "^Placeholder art^and sound."),
         ("Blocs qui tombent", "Version ", "^Dessins et sons^provisoires."),
         ("Fallende Bl\xf6cke", "Version ", "^Vorl\xe4ufige Grafik^und T\xf6ne."),
         ("Blocchi che cadono", "Versione ", "^Grafica e suoni^provvisori."),
         ("Bloques que caen", "Versi\xf3n ", "^Gr\xe1ficos y sonidos^provisionales."),
         ("Blocos a cair", "Vers\xe3o ", "^Gr\xe1ficos e sons^provis\xf3rios.")]


def strings(lang):
    texts = [""] * 204
    for i in range(6):
        texts[i] = LANGUAGE_NAMES[i]
    for k, v in T.items():
        texts[k] = v[lang]
    first, label, rest = ABOUT[lang]
    pad = VERSION_OFFSETS[lang] - len(first) - 1 - len(label)
    assert pad >= 0, lang
    texts[36] = first + " " * pad + "^" + label + "00000" + rest
    data = b""
    offsets = []
    for t in texts:
        offsets.append(len(data))
        data += t.encode("latin-1")
    offsets.append(len(data))
    return b"".join(struct.pack(">H", o) for o in offsets) + data


# ---- sounds -----------------------------------------------------------------------------------
def midi(ticks):
    """A silent MIDI file: one track that only waits, then ends."""
    track = bytes([0x81, ticks & 0x7F, 0xFF, 0x2F, 0x00]) if ticks >= 128 else bytes([ticks, 0xFF, 0x2F, 0x00])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


# ---- images -----------------------------------------------------------------------------------
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png_parts(width, height, pixels, colours, transparent=False):
    """An indexed PNG as head (signature, IHDR), palette (PLTE, tRNS) and pixel section (IDAT, IEND)."""
    head = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    palette = chunk(b"PLTE", b"".join(struct.pack(">I", c)[1:] for c in colours))
    if transparent:
        palette += chunk(b"tRNS", b"\x00")
    raw = b"".join(b"\x00" + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))
    body = chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    return head, palette, body


def block(width, height, pixels, palettes, transparent=False):
    """One shape in several colours: three lengths, the head, the pixel section, the palettes."""
    parts = [png_parts(width, height, pixels, p, transparent) for p in palettes]
    head, _, body = parts[0]
    size = len(parts[0][1])
    out = struct.pack("<HHH", len(head), len(body), size) + b"\0\0" + head + body + b"\0\0"
    return out + b"".join(p[1] for p in parts)


def flat(width, height, border=False):
    return [1 if border and 0 < x < width - 1 and 0 < y < height - 1 else 0
            for y in range(height) for x in range(width)]


def shade(c, f):
    return (int((c >> 16) * f) << 16) | (int((c >> 8 & 255) * f) << 8) | int((c & 255) * f)


BLOCK_COLOURS = [0xE04040, 0x40A0E0, 0x50C050, 0xE0C030, 0xB060D0, 0xE08030]
BACKGROUNDS = [0x101838, 0x182810, 0x281010, 0x102828, 0x201030, 0x282010, 0x181818, 0x0C0C20]
KEY_COLOURS = [0x8080FF, 0xFFFFFF, 0xFF8080, 0xFFFFFF, 0x80FF80, 0xFFFFFF, 0xFFFF80, 0xFFFFFF,
               0x80FFFF, 0xFFFFFF, 0xFF80FF, 0xFFFFFF]


def markers():
    """66 x 32: filled icons (yellow) over empty ones (grey), 11 px apart, then the cursor ring
    (white), the taken ring (red) and the bar glint (white)."""
    w, h = 66, 32
    px = [0] * (w * h)
    for y in range(20):
        for x in range(w):
            if x % 11 != 10:
                px[y * w + x] = 1 if y < 10 else 2
    for y in range(12):
        for x in range(24):
            if min(x % 12, y, 11 - x % 12, 11 - y) < 2:
                px[(20 + y) * w + x] = 3 if x < 12 else 4
    for y in range(3):
        for x in range(24, 39):
            px[(20 + y) * w + x] = 3
    return block(w, h, px, [[0, 0xFFD040, 0x606060, 0xFFFFFF, 0xFF3030]], True)


def images():
    frames = [
        block(10, 10, flat(10, 10, True), [[shade(c, 0.5), c] for c in BLOCK_COLOURS]),
        markers(),
        b"".join(png_parts(100, 24, flat(100, 24, True), [0x2040A0, 0x4080E0])),
        block(128, 112, flat(128, 112), [[c] for c in BACKGROUNDS]),
        block(8, 8, flat(8, 8), [[c] for c in KEY_COLOURS]),
    ]
    return package(frames)


def image_table():
    """65 entries: package << 9 | frame << 4 | part, the load mask, a flag byte."""
    entries = [(0, 0)] * 65
    for c in range(6):
        entries[c] = ((30 << 9) | c, 0xFF00)
    entries[6] = ((30 << 9) | (1 << 4), 0xFF00)
    entries[7] = ((30 << 9) | (2 << 4) | 15, 1 | 4 | 8 | 16)
    for w in range(8):
        entries[45 + w] = ((30 << 9) | (3 << 4) | w, 256 << w)
    for k in range(12):
        entries[53 + k] = ((30 << 9) | (4 << 4) | k, 0xFF00)
    return b"".join(struct.pack(">HHB", i, m, 0) for i, m in entries)


# ---- data (20) --------------------------------------------------------------------------------
def sheets():
    """27 sprite sheets: image slot, frame count, then x, y, width, height per frame."""
    out = b""
    for c in range(6):
        out += bytes([c, 1, 0, 0, 10, 10])
    frames = [(0, 0, 0, 0)] * 23
    frames[0] = (0, 20, 12, 12)
    frames[1] = (12, 20, 12, 12)
    frames[2] = (24, 20, 15, 3)
    frames[18] = (0, 0, 10, 6)
    frames[19] = (0, 0, 66, 10)
    frames[20] = (0, 10, 66, 10)
    frames[21] = (0, 0, 10, 10)
    frames[22] = (0, 10, 10, 10)
    out += bytes([6, len(frames)]) + b"".join(bytes(f) for f in frames)
    out += bytes([65, 0]) * 20
    return out.ljust(2796, b"\0")


def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)


START, BACK, SOUND, HINTS, DIFFICULTY, LANGUAGE, CONFIRM, GAME_TYPE = 1, 2, 3, 4, 5, 6, 7, 8
RESUME, QUIT, NEXT, RETRY, MENU, SOUND_SET, OPEN = 10, 11, 12, 13, 14, 15, 32


def menus():
    items = []
    records = []
    offsets = [-1] * 24

    def screen(ids, title, body, entries):
        first = len(items)
        items.extend((a << 8) | t for a, t in entries)
        for s in ids:
            offsets[s] = len(records)
        records.append((title, body, (first << 8) | len(entries)))

    screen([0], -1, -1, [(START, 40)])
    screen([1], 42, -1, [(SOUND_SET, 23), (SOUND_SET, 24)])
    screen([2], 41, -1, [])
    screen([6], -1, -1, [(OPEN + 5, 11), (OPEN + 7, 12), (OPEN + 9, 13), (OPEN + 10, 14), (OPEN + 12, 15)])
    screen([5], 51, -1, [(GAME_TYPE, 30), (GAME_TYPE, 31), (GAME_TYPE, 32), (BACK, 17)])
    screen([7], 12, -1, [(SOUND, 18), (HINTS, 19), (DIFFICULTY, 20), (OPEN + 4, 21), (OPEN + 11, 22), (BACK, 17)])
    screen([23], 12, -1, [(SOUND, 18), (HINTS, 19), (DIFFICULTY, 20), (OPEN + 17, 21), (BACK, 17)])
    screen([4, 17], 21, -1, [(LANGUAGE, i) for i in range(6)] + [(BACK, 17)])
    screen([8], 52, -1, [(BACK, 17)])
    screen([9], 13, 48, [(BACK, 17)])
    screen([10], 14, 36, [(BACK, 17)])
    screen([11], 43, -1, [(CONFIRM, 28), (BACK, 29)])
    screen([12], 44, -1, [(CONFIRM, 28), (BACK, 29)])
    screen([16], -1, -1, [(NEXT, 35), (RETRY, 37), (MENU, 38)])
    screen([20], 53, -1, [(RESUME, 33), (OPEN + 23, 12), (QUIT, 34)])
    table = [v for r in records for v in r]
    return shorts(table + [0] * (51 - len(table))) + shorts(offsets) + shorts(items + [0] * (60 - len(items)))


def data():
    out = sheets()
    out += bytes(1092)                                       # blockTable: no rule reads it
    out += shorts([10, 14, 18, 14, 20, 26, 20, 28, 36])      # speedTable: px/s, difficulty x speed
    out += bytes([1, 1, 1, 4])                               # effectLengths: frames per effect
    values = [0] * 32
    values[0], values[8], values[16] = 0, 1, 2
    values[24:28] = [21, 22, 21, 22]
    out += shorts(values)                                    # effectFrames: the frames
    out += bytes([1, 1, 0x11, 2])                            # effectFlags: hold, bit 4 slides
    out += shorts([0] * 4)
    out += menus()
    out += shorts([0] * 728)                                 # levelTable: no rule reads it
    assert len(out) == 2796 + 1092 + 18 + 4 + 64 + 4 + 8 + 102 + 48 + 120 + 1456
    return out


# ---- levels (22) ------------------------------------------------------------------------------
def level(game_type, mode, world, stage, goal, colours, speed, key):
    # The canvas picks the soft key images of a world from the record numbered as the world, so
    # record n holds n % 5.
    p = [0] * 20
    p[0] = mode
    p[1] = 11 if mode == 1 else (8 if world < 4 else 9)
    p[2] = 99 if mode == 1 else goal
    p[3] = {3: 100, 4: 120}.get(mode, 0)
    p[4] = colours
    p[5] = 3 + world // 2 if mode == 1 else 0
    for i in range(colours):
        p[6 + i] = 10 * (i + 1)
    p[12] = 1500 - 60 * world
    p[13] = speed
    p[14] = 2 if mode == 5 else 0
    p[17] = 300 + 100 * world
    p[19] = 10
    order = [1, 3, 4, 0, 2, 5, 6, 7, 8, 9, 10, 11, 18, 12, 15, 13, 14, 16, 17, 19]
    out = bytes([world, stage, 0, 0]) + shorts([p[i] for i in order])
    presets = [(c, c % colours) for c in range(p[1])]
    out += bytes([game_type]) + shorts([100 + 50 * world]) + bytes([key, len(presets)])
    return out + b"".join(bytes(x) for x in presets)


def levels():
    records = []
    for w in range(8):
        for s in range(3):
            mode = [0, 2, 1][s] if w % 2 == 0 else [3, 5, 4][s]
            records.append(level(0, mode, w, s, 15 + 3 * w + 3 * s, 3 if w < 2 else 4 if w < 5 else 5, s, len(records) % 5))
    for k in range(20):
        records.append(level(1, k % 6, k % 8, k % 5, 25 + k, 4 if k < 10 else 5, 1 + k // 10, len(records) % 5))
    records.append(level(2, 0, 7, 0, 0, 4, 1, len(records) % 5))
    out = struct.pack(">H", len(records))
    end = 0
    for r in records:
        end += len(r)
        out += struct.pack(">H", end)
    return out + b"".join(records)


def write(name, content):
    with open(OUT + name, "wb") as f:
        f.write(content)


write("1", package([strings(i) for i in range(6)]))
write("2", package([midi(96 * (4 if i < 2 else 1)) for i in range(8)]))
write("10", image_table())
write("20", data())
write("22", levels())
write("30", images())
