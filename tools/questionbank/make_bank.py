#!/usr/bin/env python3
"""Builds the app's bundled data from the plain-text sources in this folder (stdlib only).

    python3 tools/questionbank/make_bank.py

Writes, under src/main/assets/:
  data/db/question.mp3                 question bank (SQLite despite the name)
  data/db/jiakao__areaschool.mp4       provinces, cities and driving schools (SQLite)
  data/intelligent_exam/e_rate_index.txt, e_rate.txt   related-question error rates

Sources: bank.json (chapters, exam quotas, knowledge tree, special-practice tags),
q_*.txt (questions), areas.csv and schools.csv.

Question lines:  T +|- stem|explain   S X stem|A|B|C|D|explain   M XY.. stem|A|B|C|D|explain
with an optional "!name" after the answer for a picture drawn below; "= id" starts a chapter,
"@ id" sets the knowledge point (0 = none) of the lines that follow, "#" starts a comment.
"""
import csv
import json
import os
import random
import re
import sqlite3
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, '..', '..', 'src', 'main', 'assets')
# Question.decodeString XORs the blob with this repeating UTF-8 key and decodes UTF-8.
KEY = '_quizbank.example_'.encode('utf-8')
BITS = {'A': 16, 'B': 32, 'C': 64, 'D': 128}
TF_OPTIONS = ('正确', '错误')  # option A (answer 16) = true, option B (answer 32) = false
LINE = re.compile(r'^([TSM])\s+(\S+)(?:\s+!(\w+))?\s+(.+)$')
SLOT = 1024  # IntelligentExamBuilder reads a 1024-byte window at each record's offset


def encode(text):
    data = text.encode('utf-8')
    return bytes(b ^ KEY[i % len(KEY)] for i, b in enumerate(data))


def decode(blob):
    return bytes(b ^ KEY[i % len(KEY)] for i, b in enumerate(blob)).decode('utf-8')


# ---- tiny PNG pictures for the image questions ----

def png(w, h, pixel):
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x + 0.5, y + 0.5)) for x in range(w)) for y in range(h))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


WHITE, RED, BLUE, YELLOW, BLACK, GREY = (255, 255, 255), (214, 32, 39), (0, 84, 166), (250, 204, 0), (0, 0, 0), (80, 80, 80)


def dist(x, y, cx=48, cy=48):
    return ((x - cx) ** 2 + (y - cy) ** 2) ** 0.5


def in_tri(x, y, a, b, c):
    def side(p, q):
        return (x - q[0]) * (p[1] - q[1]) - (p[0] - q[0]) * (y - q[1])
    s1, s2, s3 = side(a, b), side(b, c), side(c, a)
    return (s1 >= 0 and s2 >= 0 and s3 >= 0) or (s1 <= 0 and s2 <= 0 and s3 <= 0)


def in_rect(x, y, x0, y0, x1, y1):
    return x0 <= x < x1 and y0 <= y < y1


def no_entry(x, y):  # 禁止驶入: red disc with a white bar
    if dist(x, y) > 44:
        return WHITE
    return WHITE if in_rect(x, y, 20, 41, 76, 55) else RED


def no_traffic(x, y):  # 禁止通行: white disc in a red ring
    d = dist(x, y)
    return RED if 34 < d <= 44 else WHITE


def danger(x, y):  # 注意危险: yellow triangle, black border and "!"
    if not in_tri(x, y, (48, 6), (4, 86), (92, 86)):
        return WHITE
    if not in_tri(x, y, (48, 18), (14, 80), (82, 80)):
        return BLACK
    return BLACK if in_rect(x, y, 44, 36, 52, 64) or in_rect(x, y, 44, 68, 52, 76) else YELLOW


def straight(x, y):  # 直行: blue disc with a white arrow up
    if dist(x, y) > 44:
        return WHITE
    arrow = in_rect(x, y, 42, 40, 54, 78) or in_tri(x, y, (48, 16), (28, 42), (68, 42))
    return WHITE if arrow else BLUE


def red_light(x, y):  # signal head with the red lamp lit
    if not in_rect(x, y, 30, 4, 66, 92):
        return WHITE
    for cy, lit in ((20, RED), (48, GREY), (76, GREY)):
        if dist(x, y, 48, cy) <= 11:
            return lit
    return (40, 40, 40)


PICTURES = {'jinzhi_shiru': no_entry, 'jinzhi_tongxing': no_traffic, 'zhuyi_weixian': danger,
            'zhixing': straight, 'hongdeng': red_light}


# ---- sources ----

def load_questions():
    questions = []
    for name in sorted(f for f in os.listdir(HERE) if f.startswith('q_') and f.endswith('.txt')):
        chapter, knowledge, numbers = None, 0, {}
        with open(os.path.join(HERE, name), encoding='utf-8') as f:
            for no, line in enumerate(f, 1):
                line = line.strip()
                where = '%s:%d' % (name, no)
                if not line or line.startswith('#'):
                    continue
                if line.startswith('='):
                    chapter = int(line[1:])
                    continue
                if line.startswith('@'):
                    knowledge = int(line[1:])
                    continue
                m = LINE.match(line)
                assert m and chapter, where
                kind, ans, picture, rest = m.groups()
                parts = [p.strip() for p in rest.split('|')]
                if kind == 'T':
                    assert len(parts) == 2 and ans in '+-', where
                    stem, explain = parts
                    options, answer = list(TF_OPTIONS), 16 if ans == '+' else 32
                else:
                    assert len(parts) == 6, where
                    stem, options, explain = parts[0], parts[1:5], parts[5]
                    assert len(set(options)) == 4 and all(options), where  # exam shuffle matches by text
                    assert (len(ans) == 1) == (kind == 'S') and all(c in BITS for c in ans), where
                    answer = sum(BITS[c] for c in set(ans))
                assert picture is None or picture in PICTURES, where
                n = numbers[chapter] = numbers.get(chapter, 0) + 1
                option_type = 'TSM'.index(kind)
                rnd = random.Random(chapter * 1000 + n)
                low, high = ((0.04, 0.35), (0.06, 0.5), (0.2, 0.72))[option_type]
                questions.append(dict(id=chapter * 1000 + n, chapter=chapter, label='%d.%d' % (chapter, n),
                                      type=option_type, stem=stem, options=options, answer=answer,
                                      explain=explain, picture=picture, knowledge=knowledge,
                                      wrong_rate=round(rnd.uniform(low, high), 4)))
    return questions


def read_csv(name):
    with open(os.path.join(HERE, name), encoding='utf-8', newline='') as f:
        return list(csv.DictReader(f))


def fresh_db(path):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('PRAGMA page_size = 1024')  # small tables: keep the asset small
    db.execute('CREATE TABLE android_metadata (locale TEXT)')
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")
    return db


def close_db(db):
    db.commit()
    db.execute('VACUUM')
    db.close()


# ---- question.mp3 ----

def check_quotas(bank, questions):
    available = {}
    for q in questions:
        key = (q['chapter'], q['type'])
        available[key] = available.get(key, 0) + 1
    chapters = {c for c, _ in bank['chapters']}
    for row in bank['regular']:
        total = 0
        for chapter, counts in row['quota'].items():
            assert int(chapter) in chapters, chapter
            for option_type, count in enumerate(counts):
                have = available.get((int(chapter), option_type), 0)
                # ExamBuilder throws when a chapter has fewer questions of a type than its quota;
                # keeping more lets "unpractised questions first" pick among them.
                assert count == 0 or have > count, (row['cars'], row['area'], chapter, option_type, have, count)
                total += count
        assert total in (50, 100), (row['cars'], row['course'], row['area'], total)


def tags_of(q, tags):
    text = q['stem'] + ''.join(q['options'])
    for tag in tags:
        if ('type' in tag and tag['type'] == q['type']) or (tag.get('image') and q['picture']) \
                or ('match' in tag and re.search(tag['match'], text)):
            yield tag['id']


def special_practice(tags):
    groups = []
    for tag in tags:
        if not groups or groups[-1]['label'] != tag['group']:
            groups.append({'label': tag['group'], 'nodes': []})
        groups[-1]['nodes'].append({'label': tag['label'], 'action': 'tag=%d' % tag['id']})
    return {'nodes': groups}


def build_bank(bank, questions, areas, schools):
    db = fresh_db(os.path.join(ASSETS, 'data', 'db', 'question.mp3'))
    db.executescript('''
        CREATE TABLE t_question (question_id INTEGER PRIMARY KEY, chapter_id INTEGER, chapter INTEGER,
            section INTEGER, label TEXT, option_type INTEGER, media_type INTEGER, media_content BLOB,
            question BLOB, "explain" BLOB, answer INTEGER, option_a TEXT, option_b TEXT, option_c TEXT,
            option_d TEXT, option_e TEXT, option_f TEXT, option_g TEXT, wrong_rate REAL);
        CREATE TABLE t_chapter (_id INTEGER PRIMARY KEY, title TEXT, count INTEGER, section1 INTEGER,
            section2 INTEGER, section3 INTEGER, section4 INTEGER);
        CREATE TABLE t_exam_regular (_id INTEGER PRIMARY KEY, car_type TEXT, course TEXT, areacode TEXT,
            chapter_id INTEGER, count1 INTEGER, count2 INTEGER, count3 INTEGER);
        CREATE TABLE t_fallible_question (_id INTEGER PRIMARY KEY, question_id INTEGER, course TEXT);
        CREATE TABLE t_dictionary (_id INTEGER PRIMARY KEY, name TEXT, value BLOB);
        CREATE TABLE t_question_knowledge (question_id INTEGER, knowledge_id INTEGER);
        CREATE TABLE t_tag (question_id INTEGER, tag_id INTEGER, chapter_id INTEGER);
        CREATE TABLE t_area (areacode TEXT, areaname TEXT);
        CREATE TABLE t_jiaxiao (_id INTEGER PRIMARY KEY, jiaxiao_code TEXT, jiaxiao_name TEXT);
        CREATE TABLE t_version (version INTEGER);
    ''')
    pictures = {name: png(96, 96, draw) for name, draw in PICTURES.items()}
    for q in questions:
        picture = pictures[q['picture']] if q['picture'] else None
        options = q['options'] + [None] * (7 - len(q['options']))
        db.execute('INSERT INTO t_question VALUES (?,?,?,1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)',
                   [q['id'], q['chapter'], q['chapter'], q['label'], q['type'], 1 if picture else 0, picture,
                    encode(q['stem']), encode(q['explain']), q['answer']] + options + [q['wrong_rate']])
        if q['knowledge']:
            db.execute('INSERT INTO t_question_knowledge VALUES (?,?)', (q['id'], q['knowledge']))
        for tag in tags_of(q, bank['tags']):
            db.execute('INSERT INTO t_tag VALUES (?,?,?)', (q['id'], tag, q['chapter']))
    for chapter, title in bank['chapters']:
        count = sum(1 for q in questions if q['chapter'] == chapter)
        assert count, chapter
        db.execute('INSERT INTO t_chapter VALUES (?,?,?,0,0,0,0)', (chapter, title, count))
    for row in bank['regular']:
        for car in row['cars']:
            for chapter, (tf, single, multi) in row['quota'].items():
                db.execute('INSERT INTO t_exam_regular (car_type, course, areacode, chapter_id, count1, count2, count3)'
                           ' VALUES (?,?,?,?,?,?,?)', (car, row['course'], row['area'], int(chapter), single, tf, multi))
    for course, (chapters, count) in bank['fallible'].items():
        pool = sorted((q for q in questions if q['chapter'] in chapters), key=lambda q: (-q['wrong_rate'], q['id']))
        for q in sorted(pool[:count], key=lambda q: q['id']):
            db.execute('INSERT INTO t_fallible_question (question_id, course) VALUES (?,?)', (q['id'], course))
    dictionary = [(i + 1, name, tree) for i, (name, tree) in enumerate(sorted(bank['knowledge'].items()))]
    dictionary += [(i, name, special_practice(bank['tags'])) for i, name in bank['dictionary']]
    for i, name, value in dictionary:
        db.execute('INSERT INTO t_dictionary VALUES (?,?,?)',
                   (i, name, encode(json.dumps(value, ensure_ascii=False, separators=(',', ':')))))
    for a in areas:
        db.execute('INSERT INTO t_area VALUES (?,?)', (a['code'], a['name']))
        if a['parent_code'] == '000000':  # provinces are also looked up by their short name (北京)
            db.execute('INSERT INTO t_area VALUES (?,?)', (a['code'], re.sub('[省市]$', '', a['name'])))
    for s in schools:
        db.execute('INSERT INTO t_jiaxiao VALUES (?,?,?)', (int(s['_id']), s['jiaxiao_code'], s['jiaxiao_name']))
    db.execute('INSERT INTO t_version VALUES (?)', (bank['version'],))
    close_db(db)


# ---- e_rate_index.txt / e_rate.txt ----

def build_error_rates(questions):
    """For each question with a knowledge point: up to 8 related questions (same point, most often
    wrong first) and the percent chance of also missing them. One record per 1024-byte slot, padded
    with spaces, so the reader's fixed window never reaches the next record."""
    by_point = {}
    for q in questions:
        if q['knowledge']:
            by_point.setdefault(q['knowledge'], []).append(q)
    index, records = [], []
    for q in sorted((q for q in questions if q['knowledge']), key=lambda q: q['id']):
        related = sorted((r for r in by_point[q['knowledge']] if r is not q), key=lambda r: (-r['wrong_rate'], r['id']))[:8]
        if not related:
            continue
        record = '\t'.join('%d\t%d' % (r['id'], round(100 * (0.25 + 0.6 * r['wrong_rate']))) for r in related)
        assert len(record) < SLOT
        index.append('%d\t%d' % (q['id'], len(records) * SLOT))
        records.append(record.ljust(SLOT - 1) + '\n')
    folder = os.path.join(ASSETS, 'data', 'intelligent_exam')
    os.makedirs(folder, exist_ok=True)
    # one line, ending in a tab so a reader that appends a newline still parses the last offset
    with open(os.path.join(folder, 'e_rate_index.txt'), 'w', encoding='ascii', newline='') as f:
        f.write('\t'.join(index) + '\t')
    with open(os.path.join(folder, 'e_rate.txt'), 'w', encoding='ascii', newline='') as f:
        f.write(''.join(records))
    return len(records)


# ---- jiakao__areaschool.mp4 ----

def build_area_school(areas, schools):
    db = fresh_db(os.path.join(ASSETS, 'data', 'db', 'jiakao__areaschool.mp4'))
    db.executescript('''
        CREATE TABLE t_area (_id INTEGER PRIMARY KEY, name TEXT, code TEXT, pinyin TEXT, firstletter TEXT,
            parent_code TEXT, shengzhixia INTEGER, zhixiashi INTEGER);
        CREATE TABLE t_jiaxiao (_id INTEGER PRIMARY KEY, jiaxiao_name TEXT, jiaxiao_code TEXT, city_code TEXT,
            weight INTEGER, first_letter TEXT);
        CREATE TABLE t_version (version INTEGER);
        INSERT INTO t_version VALUES (8);
    ''')
    for a in areas:
        db.execute('INSERT INTO t_area (name, code, pinyin, firstletter, parent_code, shengzhixia, zhixiashi)'
                   ' VALUES (?,?,?,?,?,?,?)', (a['name'], a['code'], a['pinyin'], a['firstletter'],
                                               a['parent_code'], int(a['shengzhixia']), int(a['zhixiashi'])))
    for s in schools:
        db.execute('INSERT INTO t_jiaxiao VALUES (?,?,?,?,?,?)', (int(s['_id']), s['jiaxiao_name'], s['jiaxiao_code'],
                                                                 s['city_code'], int(s['weight']), s['first_letter']))
    close_db(db)


def main():
    with open(os.path.join(HERE, 'bank.json'), encoding='utf-8') as f:
        bank = json.load(f)
    questions = load_questions()
    assert len({q['id'] for q in questions}) == len(questions)
    assert all(decode(encode(q['stem'])) == q['stem'] for q in questions)
    check_quotas(bank, questions)
    areas, schools = read_csv('areas.csv'), read_csv('schools.csv')
    build_bank(bank, questions, areas, schools)
    records = build_error_rates(questions)
    build_area_school(areas, schools)
    print('%d questions, %d error-rate records, %d areas, %d schools' % (len(questions), records, len(areas), len(schools)))


if __name__ == '__main__':
    main()
