# Stand-in for the app's back-end: HTTP handling, body parsing, in-memory state and the user model.
import datetime, itertools, json, os, secrets, struct, threading, traceback, urllib.parse, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.RLock()
DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json'), encoding='utf-8'))
USERS, TOKENS, NOTIFICATIONS, RECORDS, MESSAGES = {}, {}, [], [], []
PHOTOS = {}          # photo id -> (content type, bytes), served at GET /photo/<id>
ROUTES = {}
HOST = '127.0.0.1:8180'   # host:port the current request came in on; photo URLs are built with it
REVIEW_SECONDS = 60       # an uploaded album photo is pending review this long
_ids = itertools.count(2001)


class ApiError(Exception):
    def __init__(self, code, msg):
        Exception.__init__(self, msg)
        self.code, self.msg = code, msg


def route(path):
    def deco(f):
        ROUTES[path] = f
        return f
    return deco


def log(*args):
    print(*args, flush=True)


def push(u, **data):
    # What would go to FCM for u's phone: one JSON object a line, sent only to a token that the app has given.
    if u.get('push_token'):
        log('push', json.dumps(dict(to=u['push_token'], data=data)))


def now():
    return datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S')


def new_id():
    return next(_ids)


def _id(x):
    return x['id'] if isinstance(x, dict) else str(x)


def find_user(uid):
    return USERS.get(str(uid))


def me(p):
    u = USERS.get(TOKENS.get(p.get('token', '')))
    if not u or u.get('closed'):
        raise ApiError('token_invalid', 'Your session has ended. Please sign in again.')
    if p.get('pushToken'):
        u['push_token'] = p['pushToken']
    return u


def issue_token(u):
    u['token'] = secrets.token_hex(16)
    TOKENS[u['token']] = u['id']
    return u['token']


def png(color, size=64):
    r, g, b = int(color[1:3], 16), int(color[3:5], 16), int(color[5:7], 16)
    raw = (b'\0' + bytes([r, g, b]) * size) * size
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def add_photo(data, ctype='image/png', pid=None):
    pid = str(pid or new_id())
    PHOTOS[pid] = (ctype, data)
    return pid


def photo_url(pid):
    return 'http://%s/photo/%s' % (HOST, pid)


def new_user(**kw):
    u = dict(id=str(new_id()), user_name='', gender=0, gender_pref=0, birthdate='', photo=photo_url('default'),
             email='', phone='', country_id=DATA['default_country'], password='', credit=DATA['start_credit'],
             subscription=False, content='', location='', album=[], interests=[], created=now(),
             status=dict(mobile_video='1', mobile_voice='1', message='1', is_listed='1', live_mode='1'),
             notification=dict(notification_all='1', notification_gift='1', notification_like='1',
                               notification_missedcall='1', notification_message='1'),
             listOption=dict(gender=3, country_id='999', minage=18, maxage=55, photo=3),
             liked=set(), favorites=set(), blocked=set(), notify_me=set(), live=False, closed=False)
    u.update(kw)
    u['complete'] = u['gender'] in (1, 2) and u['gender_pref'] in (1, 2, 3)
    USERS[u['id']] = u
    return u


def pending(a):
    return a.get('pending') and (datetime.datetime.now() - a['uploaded']).total_seconds() < REVIEW_SECONDS


def age(u):
    try:
        b, t = datetime.date.fromisoformat(u.get('birthdate', '')), datetime.date.today()
        return t.year - b.year - ((t.month, t.day) < (b.month, b.day))
    except ValueError:
        return None


def online(u):
    return bool(u.get('online')) or any(uid == u['id'] for uid in TOKENS.values())


def live_status(u, key):
    if not online(u) or u['status'][key] != '1':
        return 0
    return 2 if u.get('busy') else 1


def user_payload(u):
    unread_msgs = sum(1 for m in MESSAGES if m['to'] == u['id'] and not m['read'] and u['id'] not in m['hidden'])
    earned = {t: sum(r.get('amount', 0) for r in RECORDS if r['owner'] == u['id'] and not r['out'] and r['type'] == t)
              for t in ('video', 'voice', 'gift')}
    total = sum(earned.values())
    out = dict(
        auth=dict(token=u.get('token', ''), complete=u['complete'], password_updateability='1' if u.get('password') else '0'),
        info=dict(id=u['id'], user_name=u['user_name'], photo=u['photo'], location=u.get('location', ''),
                  country_id=int(u['country_id']), birthdate=u.get('birthdate', ''), gender=u['gender'],
                  gender_pref=u['gender_pref'], photo_count=len(u['album']), email=u.get('email', ''),
                  phone=u.get('phone', ''), content=u.get('content', ''),
                  album=[dict(id=a['id'], url=a['url']) for a in u['album']], listOption=dict(u['listOption'])),
        status=dict(u['status']),
        finance=dict(credit=str(u['credit']), currency=DATA['currency'], subscription=bool(u['subscription']), restore=False),
        counts=dict(friend=len(u['favorites']), message=unread_msgs,
                    notification=sum(1 for n in NOTIFICATIONS if n['to'] == u['id'] and not n['read'])),
        notification=dict(u['notification']),
        revenue=dict(video=str(earned['video']), voice=str(earned['voice']), gift=str(earned['gift']), total=str(total),
                     showRevenue=total > 0))
    if u.get('urlx'):
        out.update(urlx=u['urlx'], urlx_trigger_scrollpos=int(u.get('urlx_trigger_scrollpos', 0)))
    return out


def with_user(u, reply):
    reply['user'] = user_payload(u)
    return reply


def flag(b):
    return '1' if b else '0'


def public_user(u, viewer):
    v = viewer or {}
    blocked = u['id'] in v.get('blocked', ()) or v.get('id') in u['blocked']
    a = age(u)
    return dict(id=u['id'], user_name=u['user_name'], location=u.get('location', ''), photo=u['photo'],
                gender=str(u['gender']), photo_count=len([x for x in u['album'] if not pending(x)]),
                video_status=live_status(u, 'mobile_video'), voice_status=live_status(u, 'mobile_voice'),
                chat_status=flag(u['status']['message'] == '1' and not blocked), age='' if a is None else str(a),
                is_friend=flag(u['id'] in v.get('favorites', ())), is_liked=flag(u['id'] in v.get('liked', ())),
                is_blocked=flag(u['id'] in v.get('blocked', ())),
                is_available_notification=flag(u['id'] in v.get('notify_me', ())))


def add_notification(to, frm, ntype, text, **extra):
    n = dict(id=new_id(), to=_id(to), **{'from': _id(frm)}, type=ntype, text=text, time=now(), read=False)
    n.update(extra)
    NOTIFICATIONS.append(n)
    return n


def add_record(owner, other, rtype, out, **extra):
    r = dict(id=new_id(), owner=_id(owner), other=_id(other), type=rtype, out=bool(out), time=now())
    r.update(extra)
    RECORDS.append(r)
    return r


def parse_pairs(text):
    return dict(urllib.parse.parse_qsl(text, keep_blank_values=True))


def parse_multipart(body, ctype):
    p, files = {}, []
    boundary = ctype.split('boundary=', 1)[1].split(';')[0].strip('"').encode()
    for part in body.split(b'--' + boundary)[1:]:
        if b'\r\n\r\n' not in part:
            continue
        head, data = part.split(b'\r\n\r\n', 1)
        data = data[:-2] if data.endswith(b'\r\n') else data
        head = head.decode('utf-8', 'replace')
        name = head.split('name="', 1)[1].split('"', 1)[0] if 'name="' in head else ''
        if 'filename=' in head:
            ct = [l.split(':', 1)[1].strip() for l in head.split('\r\n') if l.lower().startswith('content-type:')]
            files.append((ct[0] if ct else 'image/jpeg', data))
        else:
            p[name] = data.decode('utf-8', 'replace')
    return p, files


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_request(b'')

    def do_POST(self):
        if 'chunked' not in self.headers.get('Transfer-Encoding', ''):
            return self.handle_request(self.rfile.read(int(self.headers.get('Content-Length') or 0)))
        body = b''
        while True:
            n = int(self.rfile.readline().split(b';')[0], 16)
            body += self.rfile.read(n)
            self.rfile.readline()
            if n == 0:
                return self.handle_request(body)

    def handle_request(self, body):
        global HOST
        path, _, query = self.path.partition('?')
        path = path.rstrip('/') or '/'
        with LOCK:
            HOST = self.headers.get('Host') or HOST
            if path.startswith('/photo/') and path[7:] in PHOTOS:
                return self.send(200, *PHOTOS[path[7:]])
            ctype = self.headers.get('Content-Type', '')
            p = parse_pairs(query)
            if ctype.startswith('multipart/form-data'):
                fields, p['_files'] = parse_multipart(body, ctype)
                p.update(fields)
            else:
                p.update(parse_pairs(body.decode('utf-8', 'replace')))
            f = ROUTES.get(path)
            try:
                if not f:
                    raise ApiError('not_found', 'Unknown address: ' + path)
                reply = f(p)
            except ApiError as e:
                reply = {'errorcode': e.code, 'errormsg': e.msg}
            except Exception:
                traceback.print_exc()
                reply = {'errorcode': 'server_error', 'errormsg': 'The server could not handle this request.'}
            log(self.command, path, reply.get('errorcode', 'ok') if isinstance(reply, dict) else 'page')
            if isinstance(reply, str):
                return self.send(200, 'text/html; charset=utf-8', reply.encode('utf-8'))
            self.send(200, 'application/json; charset=utf-8', json.dumps(reply, ensure_ascii=False).encode('utf-8'))

    def send(self, code, ctype, data):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def seed():
    add_photo(png('#9e9e9e'), pid='default')
    for s in DATA['users']:
        s = dict(s)
        color, s['liked'], s['favorites'] = s.pop('color'), set(), set()
        u = new_user(**s)
        pid = add_photo(png(color))
        u['album'] = [dict(id=pid, url=photo_url(pid), pending=False)]
        u['photo'] = photo_url(pid)
    for pack in DATA['packs'] + DATA['subs']:
        add_photo(png(pack['color']), pid=pack['item_id'])


def serve(port):
    global HOST
    HOST = '127.0.0.1:%d' % port
    seed()
    httpd = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    httpd.daemon_threads = True
    log('listening on 127.0.0.1:%d' % port)
    httpd.serve_forever()
