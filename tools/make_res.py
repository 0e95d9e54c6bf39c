#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/res (formats: see the readers in
module.utils, module.ekernel, rpg.basic.scene, rpg.extend.db).  Art is flat placeholder
images, music is silent MIDI.  Run: python3 tools/make_res.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

def S(fmt, *a): return struct.pack('>' + fmt, *a)
def utf(s): b = s.encode('utf-8'); return S('H', len(b)) + b

def put(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f: f.write(data)

def pack(entries):
    """int32 LE count, count x int32 LE offset (from the end of the table), then the data."""
    offs, pos = [], 0
    for e in entries: offs.append(pos); pos += len(e)
    return struct.pack('<%di' % (len(entries) + 1), len(entries), *offs) + b''.join(entries)

def colour(i): return ((i * 97) % 180 + 50, (i * 57) % 180 + 50, (i * 151) % 180 + 50)

def png(w, h, c):
    """A w x h PNG of one flat colour: an RGB tuple, or colour(c) for a number."""
    def chunk(tag, data): return S('I', len(data)) + tag + data + S('I', zlib.crc32(tag + data))
    raw = (b'\0' + bytes(c if isinstance(c, tuple) else colour(c)) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', S('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# ---- sprite sets (/res/spt.bin) and animations (/res/ani.bin) ----
# id -> (frame w, h, frame count); every frame is the whole image
SETS = {65: (32, 32, 4), 66: (16, 16, 4), 78: (12, 12, 2), 80: (16, 16, 1), 91: (16, 16, 13),
        114: (16, 16, 131), 119: (10, 14, 42), 121: (8, 12, 4)}
# map and battle actors: 20 actions x 8 frames, with collision bounds
CHARS = dict([(i, (24, 32)) for i in range(9)] + [(40, (48, 48)), (41, (48, 48)), (109, (32, 24)), (115, (24, 20))])
# portraits, effects, icons: 10 actions x 6 frames
OTHERS = dict([(i, (80, 100)) for i in range(59, 65)] + [(i, (32, 32)) for i in range(70, 76)]
              + [(81, (16, 16)), (97, (32, 32)), (102, (16, 16)), (104, (24, 12)), (108, (12, 12)),
                 (110, (16, 16)), (114, (16, 16)), (120, (40, 40)), (121, (8, 12))])

def spt(i, w, h, n):
    return S('h', n) + S('4h', 0, 0, w, h) * n + png(w, h, i)

def ani(i, w, h, actions, frames):
    part = b'\x01' + S('ihh', 0, -(w // 2), -h)          # frame 0, top-left relative to the foot point
    out = S('h', actions) + (S('h', frames) + part * frames) * actions
    width = w // 2 if 59 <= i <= 64 else w               # portraits: drawn at 320 - width
    out += S('5h', -(w // 2), w - w // 2, -h, 0, width) + S('bb', 0, i if i < 4 else 0)
    if i in CHARS:
        box = (-10, 10, -8, 0) if i == 115 else (-8, 8, -8, 0)
        out += b'\x01' + S('4h', *box) * actions
    else:
        out += b'\x00'
    out += b'\x00'                                       # no hit boxes
    if i < 4:   # heroes: binding table for sprite types 1 and 75 (one empty frame, every tick)
        out += b'\x01' + S('bbbh', 2, 1, 75, 1) + S('bbbbb', 2, 1, -1, 1, -1) + S('h', actions) \
            + (S('b', frames) + S('h', 0) * frames) * actions
    else:
        out += b'\x00'
    return out

def make_graphics():
    anims, sets = [b''] * 122, [b''] * 122
    for i, (w, h, n) in SETS.items(): sets[i] = spt(i, w, h, n)
    for group, counts in ((CHARS, (20, 8)), (OTHERS, (10, 6))):
        for i, (w, h) in group.items():
            anims[i] = ani(i, w, h, *counts)
            if not sets[i]: sets[i] = spt(i, w, h, 1)
    put('ani.bin', pack(anims))
    put('spt.bin', pack(sets))

# ---- /res/data.bin: 11 tables, field codes as DataManager.layouts ----
LAYOUT = {0: [2, 1, 1, 1, 0], 4: [3, 1, 2, 1, 1, 4, 1, 4, 4, 0, 0], 5: [3, 0, 0, 0, 0, 3, 0, 0, 1, 1, 1, 4, 0, 4, 4, 4, 4],
          6: [3, 3, 0, 0, 0, 1, 1, 0, 1, 1, 0], 7: [3, 3, 4, 4, 0, 0, 1, 1, 0, 0], 8: [3, 3, 0, 0, 0], 9: [3, 3, 0], 10: [4]}
FIELD = {0: lambda v: S('b', v), 1: lambda v: S('h', v), 2: lambda v: S('i', v), 3: utf,
         4: lambda v: S('b', len(v)) + S('%dh' % len(v), *v)}

def table(t, records):
    codes = LAYOUT[t if t >= 4 else 0]
    return S('b', len(records)) + b''.join(
        S('b', rid) + b''.join(FIELD[c](v) for c, v in zip(codes, rec)) for rid, rec in records)

# hero: hp, hp/rank, mp, mp/rank, atk, atk/rank, def, def every 2 ranks
HEROES = [(120, 15, 30, 5, 12, 3, 3), (100, 12, 40, 6, 10, 3, 2), (90, 10, 50, 8, 8, 2, 2), (110, 14, 35, 5, 11, 3, 3)]
ENEMIES = [('山贼', 10, 30, 6, 1, [0], 20, [0, 1, 101, 100], [10, 3, 5, 3], 40, 0),   # 101 金创药 on itself, 100 flee
           ('恶狼', 12, 40, 7, 1, [0, 1], 25, [0, 1], [10, 3], 41, 0)]
def skill(name, hero, rank, kind, desc, turns, target, mp, sp, power, effect, seq, mode=1):
    return (name, hero, rank, 0, kind, desc, turns, target, mp, sp, power, [16], 29, [effect], [seq], [mode], [2])
# kind: 1 silence, 2 stun, 3 defence, 5 attack, 9 revive, 10 heal, 11 damage, 12 cure, 15 max HP, 16 max MP;
# target: 1 ally, 2 party, 3 enemy, 4 column, 5 line, 6 cross, 7 all enemies; ids 9, 12, 15 wind up (BattleConfig.isPassive),
# 7 and 12 are combos with hero 0 (isSpecial: 30 SP on top of field 9)
SKILLS = [skill('无', -1, 99, 0, '', 0, 3, 0, 0, 0, 72, 2),
          skill('火球术', 0, 1, 11, '以内力化作火焰，攻击一个敌人', 0, 3, 5, 0, 15, 72, 2),
          skill('回春术', 0, 1, 10, '恢复一名同伴三成体力', 0, 1, 5, 0, 3, 71, 0),
          skill('流云剑', 1, 1, 11, '剑气纵横，攻击一个敌人', 0, 3, 4, 0, 12, 72, 2),
          skill('清心咒', 2, 1, 10, '恢复全体同伴两成体力', 0, 2, 8, 0, 2, 71, 0),
          skill('拂穴手', 3, 1, 2, '点中穴道，使一个敌人晕眩两回合', 2, 3, 6, 0, 0, 72, 5),
          skill('葵花剑法', 0, 99, 11, '剑谱所载绝学，攻击全体敌人', 0, 7, 12, 0, 20, 72, 2),
          skill('双剑合璧', 0, 1, 11, '与同伴合力出招，攻击全体敌人', 0, 7, 10, 0, 25, 72, 2),
          skill('封穴手', 1, 1, 1, '封住一列敌人的穴道，为期两回合', 2, 4, 6, 0, 0, 72, 5),
          skill('横扫千军', 0, 1, 11, '横扫一排敌人', 0, 5, 10, 0, 15, 73, 2),
          skill('金钟罩', 0, 2, 3, '三回合内一名同伴防御提升五成', 3, 1, 6, 0, 5, 71, 0),
          skill('清心诀', 1, 1, 12, '解除一名同伴的封穴与晕眩', 0, 1, 4, 0, 0, 71, 0),
          skill('比翼双飞', 1, 1, 11, '与任昊天合力，攻击十字内的敌人', 0, 6, 10, 0, 20, 72, 2),
          skill('易筋诀', 1, 3, 5, '三回合内一名同伴攻击提升五成', 3, 1, 6, 0, 5, 71, 0),
          skill('金刚体', 0, 1, 15, '两回合内全体体力上限提升五成', 2, 2, 8, 0, 5, 71, 0, 6),
          skill('归元诀', 1, 1, 16, '两回合内全体内力上限提升五成', 2, 2, 8, 0, 5, 71, 0)]
CONSUMABLES = [('金创药', '恢复一名同伴三成体力', 1, 10, 0, 3, 0, 0, 20, 10, 72),
               ('回气丹', '恢复一名同伴三成内力', 1, 10, 0, 0, 3, 0, 30, 15, 72),
               ('还魂丹', '救活一名倒下的同伴', 1, 9, 0, 3, 0, 0, 80, 40, 72),
               ('大还丹', '恢复全体同伴五成体力', 2, 10, 0, 5, 0, 0, 120, 60, 72)]
STATS = ['体力', '内力', '攻击', '防御', '运气']
SLOTS = [('剑', 2, 3), ('甲', 3, 2), ('盔', 0, 20), ('靴', 3, 1), ('佩', 1, 10)]   # noun, stat, bonus per tier

def equipment():   # ids 0..24: five tiers of the five slots; shop kind 2 sells 0..21, kind 1 sells 22..24
    out = []
    for i in range(25):
        tier, slot = divmod(i, 5)
        noun, stat, step = SLOTS[slot]
        price = 50 * (tier + 1) + 10 * slot
        out.append(('铁钢银金玄'[tier] + noun, '%s+%d' % (STATS[stat], step * (tier + 1)),
                    [stat], [step * (tier + 1)], slot, tier * 3 + 1, price, price // 2, 73, 6))
    return out

def make_data():
    curves = [[(r, (0x7FFFFFFF if r == 60 else 20 * r + 10 * r * r), hp + dhp * (r - 1), mp + dmp * (r - 1),
                atk + datk * (r - 1), df + (r - 1) // 2) for r in range(1, 61)]
              for hp, dhp, mp, dmp, atk, datk, df in HEROES]
    tables = [[(r[0], r[1:]) for r in c] for c in curves] + [list(enumerate(t)) for t in (
        ENEMIES, SKILLS, CONSUMABLES, equipment(), [('剑谱残页', '记载葵花剑法的残页，任昊天可学', 0, 6, 74)],
        [('黑木令', '日月神教的令牌', 71), ('书信', '无名侠士托付的书信', 71)])] + [[(65, ([0, 1],)), (3, ([0, 1],))]]
    put('data.bin', pack([table(t, recs) for t, recs in enumerate(tables)]))

# ---- scripts (ScriptCommand: u8 op, u8 argc, argc x s16, UTF for TEXT/MSG) ----
END, TEXT, MSG, RUNCMD, COLLECT, USE, STORY, PARTY, FACE, SHOW = range(10)
PATH, TELEPORT, BATTLE, SHOP, WAIT, LABEL, SPAWN, WAITPARTY, GOTO = 11, 13, 14, 15, 16, 19, 29, 39, 40

def c(op, *args, text=None):
    return S('BB', op, len(args)) + S('%dh' % len(args), *args) + (utf(text) if text is not None else b'')
def say(tone, text, side=2): return c(TEXT, tone, side, 0, text=text)   # tone: speaker*10+face

def case(cmds, kind=0, cond=None):
    """cond {(row, col): v}: row 0 story slot 0 (col 0 >, 1 ==, 2 <), row 1 grid cell (v = cell*5+value)."""
    cond = cond or {}
    flags = b''.join(b'\x01' + S('b', cond[k]) if k in cond else b'\x00' for k in [(r, q) for r in range(3) for q in range(3)])
    return flags + S('bbb', 0, kind, len(cmds)) + b''.join(cmds)

def actor(eid, tx, ty, typ, prio=1, cases=(), hidden=False):   # at the centre of tile (tx, ty)
    vis = b'\0\0\1\0' if hidden else bytes(3)                    # hidden: shown only while slot 0 < 0
    return S('ihhh', eid, tx * 16 + 8, ty * 16 + 8, typ) + bytes(5) + vis + S('b?b', prio, False, len(cases)) + b''.join(cases)

def area(eid, x, y, box, cases):                  # box: left, right, top, bottom around (x, y)
    return S('ihhh4h', eid, x, y, -1, *box) + S('b?6bb', 0, True, 1, 0, 0, 0, 0, 0, len(cases)) + b''.join(cases)

def scene(name, mapno, size, anims, enter, glob, leaves, events):
    """size: section w, h (px); anims: (type, slots, spare slots for SPAWN); leaves: the actor ids of each section."""
    ints = lambda ids, f: S(f, len(ids)) + S('%di' % len(ids), *ids)
    return (S('hh', *size) + utf(name) + S('Bbb', 0, 0, mapno) + S('B', len(anims))
            + b''.join(S('Bbb', *(a + (0,))[:3]) for a in anims) + ints(enter, 'b') * len(leaves) + ints(glob, 'b')
            + b''.join(ints(ids, 'B') for ids in leaves) + S('b', len(events)) + b''.join(events))

OPENING = [  # scene 0: a new game starts here; after the opening (no script runs during it) the
    actor(0, 10, 10, 0, 0),     # party goes on to the village
    area(1, 168, 168, (-24, 24, -24, 24), [case([c(WAIT, 1), c(TELEPORT, 65, 10, 10, 0)])]),
]
VILLAGE = [  # scene 65 (半边崖): hero (event 0 = character 0) at tile (10,10)
    actor(0, 10, 10, 0, 0),
    actor(1, 9, 10, 1, 0, hidden=True),   # 杨欣凝 (character 1): WAITPARTY looks up every party member
    area(2, 168, 168, (-24, 24, -24, 24), [case([c(STORY, 0, 1), c(PARTY, 1, 0),
         say(10, '任昊天：这里就是半边崖了，先四处走走，找人打听打听消息。', 4)], 0, {(0, 1): 0})]),
    actor(3, 14, 8, 4, cases=[case([
        say(20, '村长：少侠远道而来，辛苦了。半边崖地势险要，东边的山路通往黑木崖，路上常有山贼和恶狼出没。'
                '村里有药铺、铁匠铺和首饰铺，东头还有客栈可以歇脚。若是缺钱，不妨去找树下那位无名侠士，他正缺人手。'
                '客栈的酱牛肉是一绝，少侠不妨尝尝。'),
        say(10, '任昊天：多谢村长指点。', 4)])]),
    actor(4, 20, 6, 5, cases=[case([say(50, '药铺掌柜：客官要买些伤药吗？'), c(SHOP, 0)])]),
    actor(5, 23, 6, 5, cases=[case([say(50, '铁匠：刀剑盔甲，样样齐全。'), c(SHOP, 2)])]),
    actor(6, 26, 6, 5, cases=[case([say(50, '首饰铺老板：上好的玄铁器物，别处可买不到。'), c(SHOP, 1)])]),
    actor(7, 30, 10, 6, cases=[case([say(40, '店小二：客官住店吗？一晚二十文钱。'), c(RUNCMD, 1, 20, 1),
        c(MSG, text='休息了一晚，体力和内力都恢复了。'), c(GOTO, 2), c(LABEL, 1), c(MSG, text='钱不够了!'), c(LABEL, 2)])]),
    actor(8, 6, 20, 115, cases=[case([c(COLLECT, 6, 0, 3), c(COLLECT, 11, 1, 0), c(FACE, 8, 1, 0),
        c(MSG, text='打开宝箱，获得金创药×3、一百文钱。')])]),
    actor(9, 14, 16, 7, cases=[
        case([say(30, '无名侠士：快去黑木崖吧，路上小心。')]),
        case([say(30, '无名侠士：你来得正好。这把铁剑、五百文钱和这页剑谱都送给你，再替我把这块黑木令和书信带去黑木崖。'
                      '我的师妹杨欣凝也随你同去，路上好有个照应。'),
              c(COLLECT, 7, 0, 1), c(COLLECT, 11, 5, 0), c(COLLECT, 8, 0, 0), c(COLLECT, 9, 0, 0), c(COLLECT, 9, 1, 0),
              c(STORY, 0, 5), c(STORY, 1, 6), c(PARTY, 1, 1),
              c(MSG, text='获得铁剑、五百文钱、剑谱残页、黑木令、书信。'), c(MSG, text='杨欣凝加入了队伍！')], 1, {(0, 1): 1})]),
    area(10, 616, 240, (-16, 8, -48, 48), [case([c(TELEPORT, 3, 5, 15, 0)])]),
    actor(11, 22, 22, 4, cases=[
        case([say(20, '车夫：要坐车吗？想去哪里都行。'), c(RUNCMD, 0, 0, 0)]),
        case([say(20, '车夫：我常跑黑木崖这条路，以后想去，找我就是。'), c(RUNCMD, 0, 1, 3), c(STORY, 1, 101),
              c(RUNCMD, 0, 0, 0)], 1, {(1, 1): 100})]),
]
CLIFF = [  # scene 3 (黑木崖): hero arrives at tile (5,15) from the village, (16,16) by coach
    actor(0, 16, 16, 0, 0),
    actor(1, 15, 16, 1, 0, hidden=True),
    area(2, 24, 240, (-8, 16, -48, 48), [case([c(TELEPORT, 65, 34, 15, 0)])]),
    actor(3, 30, 7, 109, 0),
    actor(4, 25, 22, 8, cases=[case([say(60, '黑衣人：站住！要想从此过，留下买路财！'), c(RUNCMD, 7, 3, 4),
        c(BATTLE, 0, 1, -1, 0, 1), say(10, '任昊天：哼，不过如此。', 4)])]),
    actor(5, 9, 11, 8, cases=[  # after the 无名侠士's gifts: takes them, the fight, flees along a path
        case([say(60, '护法：黑木崖重地，闲人免进！')]),
        case([say(60, '护法：站住！你就是替那侠士送信的？书信拿来！铁剑和剑谱也留下，再交一百文买路钱！'),
              c(USE, 9, 1), c(USE, 7, 0, 1), c(USE, 8, 0), c(USE, 10, 1), c(MSG, text='交出了书信、铁剑、剑谱残页和一百文钱。'),
              say(10, '任昊天：欺人太甚！杨师妹，一起上！', 4), c(RUNCMD, 2, 4, 1), c(RUNCMD, -1, 2, 1), c(WAIT, 6),
              c(RUNCMD, -1, 2, 2), c(RUNCMD, 2, 0, 0), c(RUNCMD, -1, 5, 1), c(WAIT, 20),
              say(60, '护法：好一招双剑合璧！东西我收下了，后会有期！'), c(PATH, 5, 9, 2), c(WAITPARTY),
              c(SPAWN, 97, 9, 2, 0, 2), c(SHOW, 5, 0), c(RUNCMD, 7, 3, 5), c(RUNCMD, -1, 3, 1), c(WAIT, 12),
              c(RUNCMD, -1, 3, 0), c(MSG, text='护法带着东西逃得无影无踪。')], 1, {(0, 1): 5})]),
]

def make_scenes():
    put('scene0.bin', pack([
        scene('半边崖', 0, (640, 480), [(0, 1)], [1], [0], [[]], OPENING),
        b'', b'',
        scene('黑木崖', 3, (640, 480), [(0, 1), (1, 1), (8, 2), (97, 0, 1), (109, 1)], [2], [0, 1, 4, 5], [[3]], CLIFF)]))
    put('scene6.bin', pack([b''] * 5 + [
        scene('半边崖', 0, (320, 240), [(0, 1), (1, 1), (4, 2), (5, 3), (6, 1), (7, 1), (115, 1)], [2, 10], [0, 1, 8],
              [[3, 4, 5, 6, 7, 9, 11], [4, 5, 6, 7, 11], [9, 11], [11]], VILLAGE)]))
    # maps: 40 x 30 cells of 16 px; tile set 0 = ground (320x240), 1 = wall, 2 = slope (16x16)
    # blocks (x0, y0, x1, y1, cell): 1 wall; 7 slope where up/left walk up-left, 6 where up/right walk up-right
    for mapno, blocks in ((0, [(18, 2, 28, 4, 1), (2, 26, 8, 27, 7), (31, 26, 37, 27, 6)]),
                          (3, [(10, 20, 12, 26, 1), (20, 3, 24, 4, 1)])):
        grid = [[1 if x in (0, 39) or y in (0, 29) else 0 for x in range(40)] for y in range(30)]
        for x0, y0, x1, y1, v in blocks:
            for y in range(y0, y1 + 1): grid[y][x0:x1 + 1] = [v] * (x1 - x0 + 1)
        tiles = [(0, x, y) for y in (0, 240) for x in (0, 320)] + \
                [(min(grid[y][x], 2), x * 16, y * 16) for y in range(30) for x in range(40) if grid[y][x]]
        res = ['/g%d.bin' % mapno, '/wall.bin', '/slope.bin']
        put('m%d.tlmbin' % mapno, S('iiih', 0, 0, 0, len(res)) + b''.join(utf(p) + S('ii', 22, 0) for p in res)
            + S('hhbbb', 40, 30, 16, 16, 2) + b'\x00' + bytes(sum(grid, [])) + b'\x01' + S('h', len(tiles))
            + b''.join(S('hhh', *t) for t in tiles))
        ground = png(320, 240, ((96, 160, 80), (150, 120, 80))[mapno // 3])
        put('g%d.bin' % mapno, S('iiih', len(ground), 0, 0, 0) + ground)
    for name, rgb in (('wall', (60, 60, 70)), ('slope', (170, 150, 110))):
        tile = png(16, 16, rgb)
        put(name + '.bin', S('iiih', len(tile), 0, 0, 0) + tile)

# ---- images, texts, music ----
LOGO_SIZES = [(160, 40), (200, 24), (200, 120), (8, 8), (8, 8)] + [(40, 40)] * 6 + [(40, 16)] * 2 + [(200, 60), (240, 120)]
GAMELOGO_SIZES = [(320, 240), (200, 60)] + [(80, 40)] * 6 + [(120, 30)] * 5 + [(320, 240)] + [(240, 120)] * 3
HELP = ['方向键或2468：行走', '5或确定键：对话、确认', '左软键：系统菜单', '右软键：任务菜单、返回',
        '*键：切换队伍领队', '*和#键：翻页', '与人物相邻时按确定键', '可以对话或打开宝箱。',
        '走到地图边缘的路口', '可以前往别的地方。', '山野间的怪物一碰到', '就会进入战斗。',
        '战斗中每人轮流选择：', '攻击、技能、物品、防御、逃跑。', '打赢可得经验与金钱，', '升级后能学会新技能。', '系统菜单里可以存档，', '标题画面里可以读档。']
ABOUT = ['角色扮演游戏', '屏幕：320x240', '运行于MicroEmulator', '美术与音乐均为占位素材', '图片为单色方块', '音乐为无声MIDI']

def string_entry(lines): return S('4h', 9, 0, 52, 16) + utf('\r\n'.join(lines))

def midi():   # one track, two seconds of silence
    return b'MThd' + S('IHHH', 6, 0, 1, 96) + b'MTrk' + S('I', 5) + b'\x83\x00\xff\x2f\x00'

def make_misc():
    put('logoPng.bin', pack([png(w, h, i) for i, (w, h) in enumerate(LOGO_SIZES)]))
    put('gamelogo.bin', pack([png(w, h, 20 + i) for i, (w, h) in enumerate(GAMELOGO_SIZES)]))
    put('image.bin', pack([png(320, 120, 40 + i) for i in range(4)]))
    put('string.bin', pack([string_entry(HELP), string_entry(ABOUT)]))
    for n in (4, 5, 6): put('bk/0%d.png' % n, png(320, 240, 60 + n))
    for name in ['%d.mid' % i for i in range(7)] + ['g+.mid']: put(name, midi())

if __name__ == '__main__':
    make_graphics(); make_data(); make_scenes(); make_misc()
