# Stand-in for the app's back-end: start-up data, sign-in and sign-up, user lists, profiles, relations and settings.
import datetime, secrets, uuid
from core import (route, ApiError, DATA, USERS, TOKENS, me, find_user, with_user, public_user, add_notification,
                  new_user, issue_token, log, add_photo, photo_url, pending, age)

PENDING = {}   # ('phone', country_id, msisdn) or ('email', email) -> sign-up fields and the code sent


def digits(n):
    return ''.join(secrets.choice('0123456789') for _ in range(n))


def open_first(users):
    users = sorted(users, key=lambda u: bool(u.get('closed')))
    return users[0] if users else None


def by_phone(country_id, msisdn):
    return open_first([u for u in USERS.values() if u.get('msisdn') and u.get('msisdn') == msisdn
                       and str(u['country_id']) == str(country_id)])


def by_email(email):
    return open_first([u for u in USERS.values() if email and u.get('email', '').lower() == email.lower()])


def signed_in(u):
    issue_token(u)
    notify_watchers(u)
    log('signed in', u['id'], u['user_name'])
    return with_user(u, {'result': True})


def notify_watchers(u):
    if u['status']['mobile_video'] == '1':
        for w in USERS.values():
            if u['id'] in w['notify_me'] and not w.get('closed'):
                add_notification(w, u, 'available', u['user_name'] + ' is available now.')


def target(p):
    u = find_user(p.get('id', ''))
    if not u or u.get('closed'):
        raise ApiError('user_not_found', 'This user could not be found.')
    return u


@route('/service/initiate')
def initiate(p):
    if p.get('token'):
        return with_user(me(p), {})
    return {'country_id': DATA['default_country'], 'guest_id': uuid.uuid4().hex, 'guest_login': True,
            'no_login': False, 'service_version': p.get('version', '')}


@route('/service/variables')
def variables(p):
    return {k: DATA[k] for k in ('country_codes', 'country_list', 'interests', 'cancellation_reason', 'gifts')}


@route('/login/guest')
def login_guest(p):
    gid = p.get('guest_id', '')
    if not gid:
        raise ApiError('guest_id_empty', 'Guest sign-in is not possible on this device.')
    u = open_first([u for u in USERS.values() if u.get('guest_id') == gid and not u.get('closed')])
    return signed_in(u or new_user(guest_id=gid, user_name='Guest ' + gid[:4]))


def social_login(kind, key):
    if not key:
        raise ApiError('login_failed', 'Sign-in was not completed.')
    u = open_first([u for u in USERS.values() if u.get(kind) == key and not u.get('closed')])
    return signed_in(u or new_user(**{kind: key, 'user_name': kind.capitalize() + ' user'}))


route('/login/facebook')(lambda p: social_login('facebook', p.get('accessToken', '')))
route('/login/google')(lambda p: social_login('google', p.get('code', '')))
route('/login/twitter')(lambda p: social_login('twitter', p.get('accessToken', '')))


def password_login(u, p):
    if not u or u['password'] != p.get('password'):
        raise ApiError('login_wrong', 'The login details are not correct.')
    if u.get('closed'):
        if p.get('login_mode') != 'activate':
            raise ApiError('account_closed', 'This membership was ended.')
        u['closed'] = False
        log('account reopened', u['id'])
    return signed_in(u)


route('/login/phone')(lambda p: password_login(by_phone(p.get('country_id'), p.get('msisdn')), p))
route('/login/email')(lambda p: password_login(by_email(p.get('email', '')), p))


def register(key, p, to):
    u = by_phone(key[1], key[2]) if key[0] == 'phone' else by_email(key[1])
    if u and not u.get('closed'):
        raise ApiError('already_registered', 'An account with these details already exists.')
    if not p.get('user_name') or not key[-1]:
        raise ApiError('register_empty_field', 'Please fill in every field.')
    PENDING[key] = dict(p, code=digits(4))
    log('would send to %s: your code is %s' % (to, PENDING[key]['code']))
    return {'result': True}


route('/register/phone')(lambda p: register(('phone', p.get('country_id', ''), p.get('msisdn', '')), p,
                                            '+%s%s' % (p.get('country_id', ''), p.get('msisdn', ''))))
route('/register/email')(lambda p: register(('email', p.get('email', '').lower()), p, p.get('email', '')))


def verify(key, p, to):
    reg = PENDING.get(key)
    if not reg or reg['code'] != p.get('code', '').strip():
        raise ApiError('code_wrong', 'The code is not correct.')
    del PENDING[key]
    fields = dict(user_name=reg['user_name'], gender=int(reg.get('gender') or 0), birthdate=birthdate(reg.get('birthdate')),
                  password=digits(6))
    if key[0] == 'phone':
        fields.update(country_id=int(key[1]), msisdn=key[2], phone='+%s%s' % key[1:])
    else:
        fields.update(email=reg['email'])
    u = new_user(**fields)
    log('would send to %s: your password is %s' % (to, u['password']))
    return signed_in(u)


route('/verify/phone')(lambda p: verify(('phone', p.get('country_id', ''), p.get('msisdn', '')), p,
                                        '+%s%s' % (p.get('country_id', ''), p.get('msisdn', ''))))
route('/verify/email')(lambda p: verify(('email', p.get('email', '').lower()), p, p.get('email', '')))


def forgot(u, to):
    if not u:
        raise ApiError('user_not_found', 'No account was found with these details.')
    u['password'] = u['password'] or digits(6)
    log('would send to %s: your password is %s' % (to, u['password']))
    return {'result': True}


route('/forgotpassword/phone')(lambda p: forgot(by_phone(p.get('country_id'), p.get('msisdn')),
                                                '+%s%s' % (p.get('country_id', ''), p.get('msisdn', ''))))
route('/forgotpassword/email')(lambda p: forgot(by_email(p.get('email', '')), p.get('email', '')))


@route('/logout')
def logout(p):
    uid = TOKENS.pop(p.get('token', ''), None)
    log('signed out', uid)
    return {'result': True}


ZODIAC_START = [20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22]   # day each month's second sign starts


def zodiac(u):
    try:
        b = datetime.date.fromisoformat(u['birthdate'])
    except ValueError:
        return None   # no birthday, no zodiac
    i = (b.month + (9 if b.day >= ZODIAC_START[b.month - 1] else 8)) % 12   # 0 = Aries ... 11 = Pisces
    return {'id': str(i + 1), 'name': DATA['zodiac'][i]}


@route('/userinfo')
def userinfo(p):
    v, u = me(p), find_user(p.get('id', ''))
    if not u or u.get('closed'):
        return with_user(v, {'userInfo': {'id': None}})
    info = public_user(u, v)
    album = [a['url'] for a in u['album'] if u is v or not pending(a)]
    info.update(content=u.get('content', ''), interests=[{'id': i, 'name': DATA['interests'].get(i, '')} for i in u['interests']],
                zodiac=zodiac(u), album=album or None,
                pendingTypes=['album'] if u is v and any(pending(a) for a in u['album']) else [])
    return with_user(v, {'userInfo': info})


@route('/userlist')
def userlist(p):
    v = me(p)
    likes = lambda u: sum(1 for w in USERS.values() if u['id'] in w['liked'])
    users = [u for u in USERS.values() if u is not v and not u.get('closed') and u['complete'] and u['status']['is_listed'] == '1'
             and u['id'] not in v['blocked'] and v['id'] not in u['blocked']]
    if p.get('sub') == 'friends':
        users = [u for u in users if u['id'] in v['favorites']]
    if p.get('user_name'):
        users = [u for u in users if p['user_name'].lower() in u['user_name'].lower()]
    elif 'minage' in p:
        lo, hi, g, photo = int(p['minage']), int(p.get('maxage') or 55), int(p.get('gender') or 3), int(p.get('photo') or 3)
        v['listOption'] = dict(gender=g, country_id=p.get('country_id', '999'), minage=lo, maxage=hi, photo=photo)
        users = [u for u in users if (age(u) is None or lo <= age(u) and (hi >= 55 or age(u) <= hi))
                 and (g == 3 or u['gender'] == g) and (photo != 1 or any(not pending(a) for a in u['album']))]
    if p.get('country_id', '999') not in ('999', 'null', '') and not p.get('user_name'):
        users = [u for u in users if str(u['country_id']) == p['country_id']]
    sorter = p.get('sorter', '')
    key = {'sortNew': lambda u: -int(u['id']),
           'sortVideo': lambda u: (-(public_user(u, v)['video_status'] == 1), -likes(u)),
           'sortVoice': lambda u: (-(public_user(u, v)['voice_status'] == 1), -likes(u))}.get(sorter, lambda u: -likes(u))
    users.sort(key=key)
    limit, page = max(int(p.get('limit') or 40), 1), max(int(p.get('page') or 1), 1)
    reply = {'pageCount': max(1, -(-len(users) // limit)),
             'usersList': [public_user(u, v) for u in users[(page - 1) * limit:page * limit]]}
    return with_user(v, reply)


def relation(key, add, ntype=None, text=''):
    def f(p):
        v, u = me(p), target(p)
        if add and u['id'] not in v[key] and ntype:
            add_notification(u, v, ntype, v['user_name'] + text)
        (v[key].add if add else v[key].discard)(u['id'])
        return with_user(v, {'result': True})
    return f


route('/relation/addLike')(relation('liked', True, 'like', ' liked you.'))
route('/relation/addFriend')(relation('favorites', True, 'favorite', ' added you to favourites.'))
route('/relation/removeFriend')(relation('favorites', False))
route('/relation/addAvailable')(relation('notify_me', True))
route('/relation/removeAvailable')(relation('notify_me', False))
route('/relation/addBlock')(relation('blocked', True))
route('/relation/removeBlock')(relation('blocked', False))


@route('/settings')
def settings(p):
    v, t, a = me(p), p.get('type', ''), '1' if p.get('action') == '1' else '0'
    group = 'status' if t in ('is_listed', 'message', 'mobile_video', 'mobile_voice') else 'notification'
    if t not in v[group]:
        raise ApiError('setting_unknown', 'Unknown setting: ' + t)
    v[group][t] = a
    if t == 'mobile_video' and a == '1':
        notify_watchers(v)
    return with_user(v, {'result': True})


def birthdate(text):
    try:
        return datetime.date(*[int(x) for x in (text or '').split('-')]).isoformat()
    except (ValueError, TypeError):
        return ''


@route('/profile/update/info')
def profile_update(p):
    v = me(p)
    if p.get('gender') in ('1', '2'):
        v['gender'] = int(p['gender'])
    if p.get('interest_gender') in ('1', '2', '3'):
        v['gender_pref'] = int(p['interest_gender'])
    for k in ('content', 'email', 'location', 'latitude', 'longitude'):
        if k in p:
            v[k] = p[k]
    if birthdate(p.get('birthdate')):
        v['birthdate'] = birthdate(p['birthdate'])
    if 'interests' in p:
        v['interests'] = [i.strip() for i in p['interests'].split(',') if i.strip() in DATA['interests']][:10]
    v['complete'] = v['gender'] in (1, 2) and v['gender_pref'] in (1, 2, 3)
    return with_user(v, {'result': True})


@route('/profile/update/password')
def password_update(p):
    v = me(p)
    if p.get('old', '') != v['password']:
        raise ApiError('password_wrong', 'The current password is not correct.')
    if not p.get('new'):
        raise ApiError('password_empty', 'Please enter a new password.')
    if p['new'] != p.get('new2'):
        raise ApiError('password_mismatch', 'The new passwords do not match.')
    v['password'] = p['new']
    return with_user(v, {'result': True})


@route('/profile/update/photo')
def photo_update(p):
    v = me(p)
    a = next((a for a in v['album'] if a['id'] == p.get('id')), None)
    if not a:
        raise ApiError('photo_not_found', 'This photo could not be found.')
    if p.get('action') == 'setprofile':
        v['photo'] = a['url']
    elif p.get('action') == 'remove':
        v['album'].remove(a)
        if v['photo'] == a['url']:
            v['photo'] = v['album'][0]['url'] if v['album'] else photo_url('default')
    else:
        raise ApiError('action_unknown', 'Unknown photo action.')
    return with_user(v, {'result': True})


@route('/profile/upload/album')
def album_upload(p):
    v = me(p)
    if not p.get('_files'):
        raise ApiError('file_empty', 'No photo was sent.')
    for ctype, data in p['_files']:
        pid = add_photo(data, ctype)
        v['album'].append(dict(id=pid, url=photo_url(pid), pending=True, uploaded=datetime.datetime.now()))
        if v['photo'].endswith('/photo/default'):
            v['photo'] = photo_url(pid)
        log('album photo', pid, 'of', v['id'], 'stored,', len(data), 'bytes, pending review')
    return with_user(v, {'result': True})
