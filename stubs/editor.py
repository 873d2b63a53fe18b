#!/usr/bin/env python3
# Stand-in for the game's editor: writes the data files that the game loads
# into src/main/resources/bin (game.bin, scene*.bin, anim.bin, map.bin,
# flyer.bin, ud, ur). The art is placeholder: plain coloured blocks.
# Run from the project root: python3 stubs/editor.py
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'bin')


class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, *v):
        for x in v:
            self.b += struct.pack('>b', x)
        return self

    def short(self, *v):
        for x in v:
            self.b += struct.pack('>h', x)
        return self

    def int(self, *v):
        for x in v:
            self.b += struct.pack('>i', x)
        return self

    def raw(self, data):
        self.b += data
        return self

    def utf(self, s):
        data = s.encode('utf-8')
        return self.short(len(data)).raw(data)


def table(parts, count='byte'):
    """Offset table (the count as a byte, a short or not at all, then count+1 offsets from the
    table's end) followed by the parts."""
    o = Out()
    if count:
        getattr(o, count)(len(parts))
    pos = 0
    for p in parts:
        o.int(pos)
        pos += len(p)
    o.int(pos)
    for p in parts:
        o.raw(p)
    return bytes(o.b)


# ---------------------------------------------------------------- sprites
# each sprite: list of frames (w, h, colour)
TILE, BUILD, PLAYER, ENEMY, SHOOTER, FX, SCENERY = range(7)
SPRITES = [
    [(16, 16, 0x4a8a3a), (16, 16, 0x707070), (16, 16, 0x3060c0), (16, 16, 0x9a8a5a)],
    [(16, 8, 0x505050), (16, 12, 0x2a5a2a)],
    [(12, 18, 0x2050e0), (8, 6, 0xf0c090), (10, 3, 0xf0f000), (3, 10, 0xf0f000), (5, 5, 0xf0f000), (12, 6, 0x102070)],
    [(12, 18, 0xc02020), (8, 6, 0xe0a080), (10, 3, 0xc0c0c0), (3, 10, 0xc0c0c0), (5, 5, 0xc0c0c0), (12, 6, 0x601010)],
    [(12, 18, 0x9020a0), (8, 6, 0xe0a080), (10, 3, 0x404040), (3, 10, 0x404040), (5, 5, 0x404040), (12, 6, 0x401050)],
    [(4, 4, 0xffff60), (6, 6, 0xffa020), (8, 8, 0x800000), (6, 6, 0xff2020), (6, 6, 0xffff00), (6, 6, 0x20ff20),
     (2, 2, 0xffffff)],
    [(16, 16, 0x8a5a2a), (16, 32, 0x909090), (12, 12, 0x20d0d0), (16, 16, 0x202020), (12, 20, 0xd0a060),
     (16, 24, 0x6a4a1a), (24, 12, 0xaa7a3a)],
]


def sprite(frames):
    o = Out().byte(len(frames))
    for w, h, c in frames:
        o.byte(w, h)
    o.byte(1)
    for w, h, c in frames:
        o.int(c)
    return bytes(o.b)


# ---------------------------------------------------------------- animations
def frame(parts, box1, box2, count=1, step=0, event=0, low=0, second=0):
    return dict(parts=parts, box1=box1, box2=box2, count=count,
                flags=(event << 12) | (step << 8) | (second << 4) | low)


def action(frames):
    """An action starts with a zero-count frame whose boxes become the collision box."""
    first = dict(frames[0])
    first['count'] = 0
    first['flags'] = 0
    return [first] + frames


def animation(actions):
    tiles = sorted({p[0] for a in actions for f in a for p in f['parts']})
    ops, regions, boxes1, boxes2, links, starts = [], [], [], [], [], []
    pairs = []
    for a in actions:
        starts.append(len(links))
        for f in a:
            for box, boxes in ((f['box1'], boxes1), (f['box2'], boxes2)):
                if box not in boxes:
                    boxes.append(box)
            key = (tuple(f['parts']), boxes1.index(f['box1']), boxes2.index(f['box2']))
            if key not in regions:
                regions.append(key)
            links += [(f['count'] << 10) | regions.index(key), f['flags']]
    o = Out().short(len(tiles)).short(*tiles)
    for t in tiles:
        o.short(0)
    for t in tiles:
        o.byte(0)
    region_pairs = []
    for parts, b1, b2 in regions:
        region_pairs.append(len(pairs))
        for spr, fr, dx, dy, effect in parts:
            op = (spr << 16) | fr
            if op not in ops:
                ops.append(op)
            pairs.append((effect << 28) | (ops.index(op) << 18) | ((dx & 0x1ff) << 9) | (dy & 0x1ff))
    region_pairs.append(len(pairs))
    o.short(len(ops)).int(*ops)
    o.short(len(regions))
    for parts, b1, b2 in regions:
        o.byte(b1, b2)
    for parts, b1, b2 in regions:
        o.byte(len(parts))
    o.short(*region_pairs)
    o.short(len(pairs)).int(*pairs)
    o.short(len(actions))
    o.byte(*([0] * len(actions)))
    o.byte(*[len(a) for a in actions])
    o.short(*(starts + [len(links)]))
    o.short(len(links) // 2).short(*links)
    o.short(len(boxes1), len(boxes2))
    for b in boxes1 + boxes2:
        o.short(*b)
    o.short(0)
    return bytes(o.b)


FOOT = (-6, -4, 6, 2)
BODY = (-8, -24, 8, 2)
# facing: 0 left (mirrored for right), 2 up, 3 down, 4 up-left, 6 down-left
GUN = {0: (2, -14, -12), 2: (3, 2, -34), 3: (3, -2, -4), 4: (4, -10, -28), 6: (4, -10, -6)}
MUZZLE = {0: (-26, -8, -18, -2), 2: (-4, -28, 4, -20), 3: (-4, 10, 4, 18), 4: (-20, -24, -12, -16), 6: (-20, 4, -12, 12)}


def figure(spr, facing, lift=0, gun=True):
    parts = [(spr, 0, -6, -20 - lift, 0), (spr, 1, -4, -26 - lift, 0)]
    if gun:
        g, dx, dy = GUN[facing]
        if facing == 2:
            parts.insert(0, (spr, g, dx, dy - lift, 0))
        else:
            parts.append((spr, g, dx, dy - lift, 0))
    return parts


def lying(spr):
    return [(spr, 5, -6, -6, 0), (spr, 1, -14, -6, 0)]


def idle(spr, f):
    return action([frame(figure(spr, f), FOOT, BODY, count=4), frame(figure(spr, f, 1), FOOT, BODY, count=4)])


def walk(spr, f, step):
    return action([frame(figure(spr, f, 0), FOOT, BODY, step=step, count=2),
                   frame(figure(spr, f, 2), FOOT, BODY, step=step, count=2)])


def player_anim():
    dirs5, dirs3 = [0, 2, 3, 4, 6], [0, 2, 3]
    acts = [idle(PLAYER, f) for f in dirs5]                                   # 0-4 idle
    acts += [walk(PLAYER, f, 4) for f in dirs3]                               # 5-7 walk
    acts += [action([frame(figure(PLAYER, f), FOOT, BODY, count=2)]) for f in dirs5]  # 8-12 aim
    acts += [action([frame(figure(PLAYER, f), FOOT, BODY, count=1),                    # 13-17 fire
                     frame(figure(PLAYER, f), FOOT, MUZZLE[f], count=1, event=2),
                     frame(figure(PLAYER, f, 1), FOOT, BODY, count=2)]) for f in dirs5]
    acts += [action([frame(figure(PLAYER, f, 0, False), FOOT, BODY, count=6),          # 18-22 reload
                     frame(figure(PLAYER, f), FOOT, BODY, count=6)]) for f in dirs5]
    acts += [action([frame(figure(PLAYER, f, 2), FOOT, BODY, count=3, step=3)]) for f in dirs3]  # 23-25 hit
    acts += [action([frame(figure(PLAYER, f), FOOT, BODY, count=3),                    # 26-28 die
                     frame(lying(PLAYER), FOOT, BODY, count=8)]) for f in dirs3]
    acts += [idle(PLAYER, f) for f in dirs5]                                  # 29-33
    return acts


# the enemies' shots start from the middle of the type-1 box's bottom, which is never mirrored
AIM = {0: (-4, -36, 4, -30), 2: (-4, -36, 4, -30), 3: (-4, 8, 4, 12)}
STRIKE = (-26, -18, 26, 14)


def melee(spr):
    return lambda f: action([frame(figure(spr, f, 2), FOOT, BODY, count=3),
                             frame(figure(spr, f), STRIKE, BODY, count=3, event=1),
                             frame(figure(spr, f), FOOT, BODY, count=3, second=1)])


def ranged(spr, lift=2):
    return lambda f: action([frame(figure(spr, f, lift), FOOT, BODY, count=3),
                             frame(figure(spr, f), AIM[f], BODY, count=3, event=2),
                             frame(figure(spr, f), FOOT, BODY, count=3)])


def enemy_anim(spr, attack, extra=()):
    dirs = [0, 2, 3]
    acts = [idle(spr, f) for f in dirs]                                        # 0-2 idle
    acts += [walk(spr, f, 2) for f in dirs]                                    # 3-5 walk
    acts += [attack(f) for f in dirs]                                          # 6-8 attack
    for make in extra:                                                         # the shooter's own actions
        acts += [make(f) for f in dirs]
    acts += [action([frame(figure(spr, f, 3), FOOT, BODY, count=3, step=3)]) for f in dirs]  # hit
    acts += [action([frame(figure(spr, f), FOOT, BODY, count=3),                # die
                     frame(lying(spr), FOOT, BODY, count=8)]) for f in dirs]
    return acts


def shooter_anim():
    return enemy_anim(SHOOTER, ranged(SHOOTER), (
        ranged(SHOOTER, 0),                                                              # 9-11 second attack
        lambda f: action([frame(figure(SHOOTER, f, 4), FOOT, BODY, count=4)]),           # 12-14 wind up
        lambda f: action([frame(figure(SHOOTER, f, 2), FOOT, BODY, count=4)])))          # 15-17 reappear


def effect_anim(frames_per_action):
    return [action([frame([(FX, fr, -s // 2, -s // 2, 0)], (0, 0, 0, 0), (0, 0, 0, 0))])
            for fr, s in frames_per_action]


def misc_anim():
    cursor = lambda fr: action([frame([(FX, fr, -3, -3 - d, 0)], (0, 0, 0, 0), (0, 0, 0, 0)) for d in (0, 2, 4)])
    return [cursor(3), cursor(3), cursor(3), cursor(3), cursor(5), cursor(4)]   # 3 low, 4 high, 5 middle health


def block(fr, w, h, box):
    return action([frame([(SCENERY, fr, -w // 2, -h, 0)], box, box, count=4)])


def prop_anim():
    """Prop.frameTable: actions 0-2 (and 3-5) by facing left/right, up, down."""
    crates = [block(0, 16, 16, (-8, -8, 8, 0)), block(5, 16, 24, (-8, -8, 8, 0)), block(6, 24, 12, (-12, -8, 12, 0))]
    return crates + crates


def scenery_anim():
    return [
        block(0, 16, 16, (-8, -8, 8, 0)),      # 0 crate
        block(1, 16, 32, (-8, -8, 8, 0)),      # 1 barrier
        block(2, 12, 12, (-6, -6, 6, 0)),      # 2 switch
        block(3, 16, 16, (-8, -8, 8, 0)),      # 3 exit marker
        action([frame([(SCENERY, 4, -6, -20 - d, 0)], (-6, -4, 6, 0), (-6, -20, 6, 0), count=2, step=2)
                for d in (0, 1)]),             # 4 villager, walking
        action([frame([(SCENERY, 4, -6, -20 + d, 0)], (-6, -4, 6, 0), (-6, -20, 6, 0), count=3)
                for d in (0, 4)]),             # 5 villager, bowing
    ]


ANIMS = [
    player_anim(),                                             # 0 player
    enemy_anim(ENEMY, melee(ENEMY)),                           # 1 bandit
    shooter_anim(),                                            # 2 shooter
    effect_anim([(0, 4), (1, 6), (0, 4), (6, 2)]),            # 3 hit effect, 3: particle
    misc_anim(),                                               # 4 cursor
    effect_anim([(2, 8)] * 5),                                 # 5 death marks
    scenery_anim(),                                            # 6 scenery
    enemy_anim(ENEMY, ranged(ENEMY)),                          # 7 archer
    prop_anim(),                                               # 8 props
]

# ---------------------------------------------------------------- classes, strings
# class id: (class code, class flags)
CLASSES = [(90, 1 | 64), (91, 1 | 2 | 64), (93, 1 | 4 | 64), (97, 16 | 64), (94, 16),
           (95, 16 | 64), (96, 16), (98, 16), (99, 16)]
C_PLAYER, C_ENEMY, C_SHOOTER, C_PROP, C_CAMERA, C_BARRIER, C_EXIT, C_SWITCH, C_PANEL = range(9)
COLORS = [0xffffff, 0xff6060, 0xffd040]
STRINGS = [u'\u5c71\u8d3c', u'\u5f13\u624b',
           u'\u5c11\u4fa0\uff0c\u6b22\u8fce\u6765\u5230\u6c5f\u6e56\u3002&\u6709\u4e8b\u53ef\u6765\u627e\u6211\u3002',
           u'\u968f\u6211\u6765\uff0c\u5e26\u4f60\u770b\u770b\u3002',
           u'\u5c71\u8d3c\u5df2\u88ab\u60ca\u52a8\uff0c\u5c0f\u5fc3\uff01']


# ---------------------------------------------------------------- maps
def map_layers(w, h, walls, water, builds):
    tiles, build, data = [], [], []
    for y in range(h):
        for x in range(w):
            edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
            if edge or (x, y) in walls:
                tiles.append(1), data.append(1)
            elif (x, y) in water:
                tiles.append(2), data.append(2)
            else:
                tiles.append(0 if (x + y) % 7 else 3), data.append(0)
            build.append(builds.get((x, y), -1))
    return bytes(b & 0xff for b in tiles), bytes(b & 0xff for b in build), bytes(data)


def rect(x0, y0, x1, y1):
    return {(x, y) for x in range(x0, x1) for y in range(y0, y1)}


MAPS = [
    (30, 40, rect(10, 14, 20, 15) | rect(5, 25, 6, 33), rect(20, 26, 26, 32), {(12, 10): 1, (17, 10): 1, (8, 30): 1}),
    (40, 30, rect(25, 5, 26, 12), rect(8, 20, 14, 25), {(30, 3): 1, (5, 12): 1}),
]


def map_bin():
    maps = []
    for w, h, walls, water, builds in MAPS:
        layers = map_layers(w, h, walls, water, builds)
        maps.append(bytes(Out().byte(w, h, 16, 16, 0, 0).raw(b''.join(layers)).b))
    group = Out().byte(1).short(TILE).short(0)
    group.byte(4).raw(bytes([TILE, 0, TILE, 1, TILE, 2, TILE, 3]))
    group.byte(4).raw(bytes([0, 0, 1, 0, 2, 0, 3, 0]))
    obj = Out().byte(1).short(BUILD).short(0)
    obj.byte(2).raw(bytes([BUILD, 0, BUILD, 1]))
    obj.byte(2).byte(2).raw(bytes([0, 0, 0, 8, 1, 0, 0, 0])).byte(1).raw(bytes([1, 0, 0, 4]))
    sections = [table(maps), table([bytes(group.b)]), table([bytes(obj.b)])]
    sections.append(table([sprite(s) for s in SPRITES], None))
    head = 1 + 4 * (len(sections) + 1)
    toc = Out().byte(len(sections))
    pos = head
    for s in sections:
        toc.int(pos)
        pos += len(s)
    toc.int(pos)
    return bytes(toc.b) + b''.join(sections)


# ---------------------------------------------------------------- scenes
def stats(cls, aid, flags, anim, anim_action, x, y, facing, size=24, bounds=(0, 0, 0, 0), extra=None):
    s = [0] * size
    s[0], s[1], s[2], s[5], s[6], s[7], s[8], s[9], s[15] = cls, aid, flags, -1, anim, anim_action, x, y, facing
    s[10:14] = bounds
    for i, v in (extra or {}).items():
        s[i] = v
    return s


def player(x, y):
    return stats(C_PLAYER, 0, 8 | 16, 0, 2, x, y, 3, extra={19: 60, 20: 20, 21: 500, 23: 90})


def prop(aid, x, y, facing=0):
    return stats(C_PROP, aid, 8 | 16, 8, 0, x, y, facing)


def exit_to(aid, x0, y0, x1, y1):
    return stats(C_EXIT, aid, 0, -1, 0, (x0 + x1) // 2, (y0 + y1) // 2, 3, bounds=(x0, y0, x1, y1))


def barrier(aid, x, y):
    return stats(C_BARRIER, aid, 8 | 16, 6, 1, x, y, 3)


def camera_zone(aid, bounds, sides, enter_flag, leave_flag):
    """sides: left, right, top, bottom limits that the zone sets."""
    s = stats(C_CAMERA, aid, 0, -1, 0, 0, 0, sides[2], bounds=bounds)
    s[16], s[17], s[18], s[19], s[20] = sides[3], sides[0], sides[1], enter_flag, leave_flag
    return s


def arena(aid, bounds, condition, value, target, open_flag, close_flag):
    """A switch: closes (then action 8) on condition 1 target dead, 2 claimed dead, 3 flag, 4 seconds."""
    x0, y0, x1, y1 = bounds
    s = stats(C_SWITCH, aid, 16, 6, 2, (x0 + x1) // 2, (y0 + y1) // 2, 1, size=25, bounds=bounds)
    s[16], s[17], s[18], s[19], s[20] = condition, value, target, open_flag, close_flag
    s[21:25] = [1, 1, 1, 1]
    return s


def script(kind, flag, value, *commands):
    """Header (0 runs by itself, 1 when the player talks; event flag and value, flag -1 for none), commands, end."""
    return [kind, flag, value] + [b for c in commands for b in c] + [0]


def short(v):
    return [(v >> 8) & 255, v & 255]


def dialog(text, layout=0): return [1] + short(text) + [layout]
def move(actor, x, y, facing): return [2, actor] + short(x) + short(y) + [facing]
def play(actor, anim, loops): return [3, actor, anim, loops]
def path(actor, number): return [4, actor, number]
def pan(x, y, speed): return [5] + short(x) + short(y) + [speed]
def wait(frames): return [6, frames]
def set_flag(index, value): return [7, index, value]
def set_counter(index, value): return [8, index, value]


def schedule(*entries):
    """Entries (time, animation action, x, y, flags): flags 1 faces right, 2 hides, 8 ends."""
    return [b for t, anim, x, y, f in entries for b in struct.pack('>hBBhhB', t, anim, 0, x, y, f)]


def enemy(cls, aid, anim, x, y, facing, trigger=(0, 0, -1), hp=600, attack=60, defence=10, sight=(120, 120),
          reach=(24, 90), cooldown=10, area=-1, delay=0, mark=0, counter=-1, path=-1):
    """A sleeping enemy: trigger is (params[14] kind, params[15], params[16])."""
    s = stats(cls, aid, 8, anim, 0, x, y, facing, size=40, bounds=(x - 40, y - 40, x + 40, y + 40))
    s[16], (s[17], s[18], s[19]), s[20], s[21], s[22] = 4, trigger, path, -1, counter
    s[24], s[25], s[26], s[27], s[28] = hp, reach[0], reach[1], sight[0], sight[1]
    s[29], s[30], s[31], s[32], s[33], s[34], s[36] = attack, defence, cooldown, -1, area, delay, mark
    return s


def area(aid, x0, y0, x1, y1):
    return stats(C_PANEL, aid, 8, -1, 0, (x0 + x1) // 2, (y0 + y1) // 2, 3, bounds=(x0, y0, x1, y1))


SCENES = [
    dict(map=0, anims=[0, 1, 2, 3, 4, 5, 6, 7, 8], slots=16,
         actors=[player(120, 200), prop(1, 152, 232), prop(2, 168, 232),
                 enemy(C_ENEMY, 3, 1, 210, 120, 0, counter=1),
                 enemy(C_ENEMY, 4, 1, 260, 300, 0, trigger=(2, 0, -1), area=6, delay=3, mark=1),
                 enemy(C_SHOOTER, 5, 2, 200, 420, 2, trigger=(4, 40, -1), reach=(110, 90), sight=(200, 360)),
                 area(6, 200, 260, 320, 340),
                 enemy(C_ENEMY, 7, 7, 90, 560, 2, trigger=(5, 1, -1), reach=(110, 90), sight=(180, 120)),
                 exit_to(8, 420, 600, 470, 630), barrier(9, 300, 250),
                 (stats(C_PANEL, 10, 0, 6, 4, 60, 100, 3), 0, []), prop(11, 60, 380, 2),
                 (stats(C_PANEL, 12, 16, 6, 4, 60, 260, 3, bounds=(30, 220, 100, 300), extra={5: 0}), -1, [
                     script(0, 10, 0, dialog(2), set_flag(10, 1)),
                     script(1, 10, 1, dialog(3), move(12, 90, 260, 3), play(12, 5, 2), path(12, 1),
                            pan(240, 360, 12), wait(10), set_counter(3, 1), set_flag(11, 1), dialog(4))]),
                 enemy(C_ENEMY, 13, 1, 300, 380, 0, trigger=(5, 3, -1))],
         schedules=[schedule((5, 4, 60, 100, 0), (25, 4, 200, 100, 1), (45, 4, 200, 160, 2 | 8))],
         exits=[(8, 1, 60, 80, 3)]),
    dict(map=1, anims=[0, 1, 3, 4, 5, 6, 8], slots=8,
         actors=[player(60, 80), exit_to(1, 20, 20, 100, 50),
                 camera_zone(2, (0, 0, 400, 480), (0, 1, 0, 0), 4, 5),
                 arena(3, (440, 160, 620, 440), 2, 0, -1, 6, 7),
                 enemy(C_ENEMY, 4, 1, 560, 300, 0, trigger=(1, 0, 3)),
                 enemy(C_ENEMY, 5, 1, 200, 300, 1, path=0)],
         schedules=[], exits=[(1, 0, 440, 560, 2)],
         particles=((0, 0, 640, 20), (0, 0, 640, 480), 0, 3, 2, -1, 1, 0, 1, 20, 3, 3)),
]


def scene_bin(sc):
    o = Out().byte(sc['map']).short(len(sc['anims'])).short(*sc['anims'])
    o.short(3, 5, 4)
    o.short(sc['slots']).short(len(sc['actors']))
    for a in sc['actors']:
        s, schedule, scripts = (a, -1, []) if isinstance(a, list) else a
        o.short(len(s)).short(*s).short(schedule).short(len(scripts))
        for script in scripts:
            o.short(len(script)).raw(bytes(b & 0xff for b in script))
    o.short(len(sc['schedules']))
    for sched in sc['schedules']:
        o.short(len(sched)).raw(bytes(sched))
    o.short(len(sc['exits']))
    for link in sc['exits']:
        o.short(*link)
    particles = sc.get('particles')
    o.byte(1 if particles else 0)
    if particles:
        o.short(*(particles[0] + particles[1] + particles[2:]))
    return bytes(o.b)


def game_bin():
    o = Out().short(len(SPRITES)).short(len(CLASSES))
    for code, flags in CLASSES:
        o.short(code, flags)
    o.short(len(COLORS)).int(*COLORS)
    o.short(len(STRINGS))
    for s in STRINGS:
        o.utf(s)
    o.short(16, 16, len(ANIMS), len(SCENES))
    return bytes(o.b)


def anim_bin():
    return table([animation(a) for a in ANIMS], 'short')


# ---------------------------------------------------------------- paths
PATHS = [[(0, 4, 3), (1, 4, 5)], [(0, 2, 4), (1, 2, 4)]]     # segments: (offset list, repeats, animation action)
OFFSETS = [[(2, 0)] * 8, [(0, 2)] * 8]


def flyer_bin():
    o = Out().short(0, 0, 0, len(OFFSETS))
    for offs in OFFSETS:
        o.short(len(offs))
        for dx, dy in offs:
            o.byte(dx, dy)
    o.short(len(PATHS))
    for p in PATHS:
        o.short(len(p))
        for seg in p:
            o.short(*seg)
    return bytes(o.b)


# ---------------------------------------------------------------- UI
def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


# sub images: [image, x, y, w, h] or placeholder rects [-1, 0, 0, 0, w, h]
UD_SPRITES = [[0, 0, 0, 240, 20], [-1, 0, 0, 0, 200, 24], [-1, 0, 0, 0, 100, 8], [-1, 0, 0, 0, 60, 16],
              [-1, 0, 0, 0, 220, 76], [-1, 0, 0, 0, 80, 24]]
UD_GROUPS = [
    [[[0, 0, 0]]],
    [[[4, 0, 98]], [[4, 0, -102]], [[5, -70, 42, 4, 0, 98]]],
    [[[1, 0, -48, 1, 0, -8, 1, 0, 32]]],
    [[[0, 0, 150, 2, -62, 150, 3, 22, 150]]],
]


def ud():
    o = Out().short(len(UD_SPRITES))
    for s in UD_SPRITES:
        o.short(len(s)).short(*s)
    o.short(len(UD_GROUPS))
    for g in UD_GROUPS:
        o.short(len(g))
        for state in g:
            o.short(len(state))
            for f in state:
                o.short(len(f)).short(*f)
    return bytes(o.b)


def ur():
    image = png(240, 20, 0x303030)
    return bytes(Out().short(1, 1, 0).int(len(image)).raw(image).b)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    files = {'game.bin': game_bin(), 'anim.bin': anim_bin(), 'map.bin': map_bin(), 'flyer.bin': flyer_bin(),
             'ud': ud(), 'ur': ur()}
    for i, sc in enumerate(SCENES):
        files['scene%d.bin' % i] = scene_bin(sc)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
