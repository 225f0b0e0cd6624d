# Stand-in for the app's back-end: the call state machine (direct, random and live-mode calls), in-call chat and gifts.
import itertools, random, secrets, threading, time
from core import (route, ApiError, DATA, USERS, LOCK, me, find_user, with_user, add_notification, add_record,
                  live_status, log, new_id, push)

CALLS = {}    # call_key -> call: status ringing -> accepted -> running -> ended
LIVES = {}    # live_id -> a live-mode user's waiting session
CHANGED = threading.Condition(LOCK)   # polls hold on it until a call changes (the app polls back to back)
HOLD = 1.0    # longest hold of a poll reply, seconds
RING = 70     # a call nobody answers ends as noReply after this many seconds (the caller gives up at 60)
GIFT = '|~`§'  # gift marker inside a chat line: GIFT + gift_id + GIFT
# Call prices follow data.json's tariffs (coin per minute). max_time, the longest call the caller can pay for, is
# credit * 60 // price seconds, worked out afresh on every ping; the caller pays ceil(seconds * price / 60) at the end.
PRICE = {'video': 10, 'voice': 5}
_lids = itertools.count(1)   # chat line ids (the app's lid)


def key():
    return secrets.token_hex(8)


def max_time(c):
    return find_user(c['caller'])['credit'] * 60 // PRICE[c['type']]


def brief(u):
    return dict(id=u['id'], user_name=u['user_name'], photo=u['photo'])


def free_live(u):
    return next((l for l in LIVES.values() if l['user'] == u['id'] and l['active'] and not l['call']), None)


def own_live(v):
    return next((l for l in LIVES.values() if l['user'] == v['id'] and l['active']), None)


def sweep():
    for c in CALLS.values():
        if c['status'] in ('ringing', 'accepted') and time.time() - c['created'] > RING:
            end(c, 'noReply')


def start(v, o, ctype):
    # Rings o (or joins o's live-mode session) for a call from v; the reply is the caller's callInfo.
    if not o or o is v or o.get('closed'):
        raise ApiError('user_not_found', 'This user could not be found.')
    if o['id'] in v['blocked'] or v['id'] in o['blocked']:
        raise ApiError('user_blocked', 'You cannot call this user.')
    if live_status(o, 'mobile_' + ctype) != 1:
        raise ApiError('user_unavailable', '%s is not available for a %s call now.' % (o['user_name'], ctype))
    if v['credit'] * 60 // PRICE[ctype] < 1:
        raise ApiError('6001003', 'You need credit to make a call.')
    live = free_live(o)
    c = dict(key=key(), type=ctype, caller=v['id'], callee=o['id'], status='accepted' if live else 'ringing',
             session_id=live['session_id'] if live else 'session-' + key(), created=time.time(), started=None,
             tokens={v['id']: 'T1==' + key(), o['id']: 'T1==' + key()}, subscribed=set(), chat=[],
             live_id=live['id'] if live else None)
    CALLS[c['key']] = c
    if live:
        live['call'] = c['key']
    else:
        push(o, type='call', call_type=ctype, user_id=v['id'], user_name=v['user_name'], photo=v['photo'])
    v['busy'] = o['busy'] = True
    CHANGED.notify_all()
    return {'result': True, 'callInfo': dict(call_type=ctype, session_id=c['session_id'], call_token=c['tokens'][v['id']],
                                             call_key=c['key'], userInfo=brief(o))}


def end(c, reason):
    if c['status'] == 'ended':
        return
    caller, callee = find_user(c['caller']), find_user(c['callee'])
    secs = int(time.time() - c['started']) if c['started'] else 0
    cost = min(caller['credit'], -(-secs * PRICE[c['type']] // 60))
    caller['credit'] -= cost
    c.update(status='ended', reason=reason)
    caller['busy'] = callee['busy'] = False
    if c['live_id'] and LIVES[c['live_id']]['call'] == c['key']:
        LIVES[c['live_id']]['call'] = None
    add_record(caller, callee, c['type'], True, duration=secs, amount=cost)
    add_record(callee, caller, c['type'], False, duration=secs, amount=cost)
    if not c['started']:
        add_notification(callee, caller, 'missedcall', 'You missed a %s call from %s.' % (c['type'], caller['user_name']))
    log('call', c['key'], 'ended:', reason, secs, 's,', cost, DATA['currency'])
    CHANGED.notify_all()


def hold(steady):
    # A poll whose answer would not change waits a little for a change before it is answered.
    if steady:
        CHANGED.wait(HOLD)
        sweep()


@route('/call/initiate/video')
def initiate_video(p):
    sweep()
    return start(me(p), find_user(p.get('id', '')), 'video')


@route('/call/initiate/voice')
def initiate_voice(p):
    sweep()
    return start(me(p), find_user(p.get('id', '')), 'voice')


@route('/call/random')
def random_call(p):
    v = me(p)
    sweep()
    users = [u for u in USERS.values() if u is not v and not u.get('closed') and u['complete']
             and u['status']['is_listed'] == '1' and u['id'] not in v['blocked'] and v['id'] not in u['blocked']
             and 1 in (live_status(u, 'mobile_video'), live_status(u, 'mobile_voice'))]
    users = [u for u in users if free_live(u)] or users   # live-mode users are waiting for exactly this
    if not users:
        raise ApiError('no_user', 'Nobody is available right now. Please try again later.')
    o = random.choice(users)
    return start(v, o, 'video' if live_status(o, 'mobile_video') == 1 else 'voice')


@route('/call/poke')
def poke(p):
    v = me(p)
    sweep()
    ringing = lambda: [c for c in CALLS.values() if c['callee'] == v['id'] and c['status'] == 'ringing']
    hold(ringing())
    calls = ringing()
    if not calls:
        return with_user(v, {'result': False})
    c = calls[-1]
    return with_user(v, {'result': True, 'callInfo': dict(call_key=c['key'], call_type=c['type'],
                                                          userInfo=brief(find_user(c['caller'])))})


@route('/call/accept')
def accept(p):
    v, c = me(p), CALLS.get(p.get('call_key', ''))
    sweep()
    if not c or c['callee'] != v['id'] or c['status'] != 'ringing':
        return {'result': False}
    c['status'] = 'accepted'
    CHANGED.notify_all()
    return {'result': True, 'callInfo': dict(session_id=c['session_id'], call_token=c['tokens'][v['id']])}


def status(c, v):
    if c is None or v['id'] not in (c['caller'], c['callee']):
        return {}
    if c['status'] != 'ended':
        return {'call_status': 'running' if c['status'] == 'running' else 'waiting'}
    return {'call_status': 'declined'} if c['reason'] == 'reject' else {}


def next_chat(c, v, lid):
    return next((m for m in c['chat'] if m['from'] != v['id'] and m['lid'] > lid), None)


@route('/call/update')
def update(p):
    v, action = me(p), p.get('action', '')
    sweep()
    c, live = CALLS.get(p.get('call_key', '')), LIVES.get(p.get('live_id', ''))
    if live and live['user'] != v['id']:
        live = None
    if action == 'waiting':
        hold(status(c, v).get('call_status') == 'waiting')
        return {'callInfo': status(c, v)}
    if action == 'reject':
        ok = bool(c) and c['callee'] == v['id'] and c['status'] == 'ringing'
        if ok:
            end(c, 'reject')
        return {'result': ok, 'callInfo': {}}
    if action == 'subscribed':
        if live and live['call']:
            c = CALLS[live['call']]
        if not c or v['id'] not in (c['caller'], c['callee']):
            return {'callInfo': {}}
        if c['status'] == 'ended':
            return {'callInfo': dict(call_status='stopped', call_key=c['key'])}
        c['subscribed'].add(v['id'])
        if len(c['subscribed']) == 2 and c['status'] != 'running':
            c['status'] = 'running'
            if not c['live_id']:   # a live-mode call counts from liveAccept
                c['started'] = time.time()
        CHANGED.notify_all()
        other = find_user(c['callee'] if v['id'] == c['caller'] else c['caller'])
        return {'callInfo': dict(call_status='running', call_key=c['key'], userInfo=brief(other))}
    if action == 'ping':
        if not c or v['id'] not in (c['caller'], c['callee']):
            return {'callInfo': {}}
        lid = int(p['lid']) if p.get('lid', '').isdigit() else None
        hold(c['status'] != 'ended' and (lid is None or not next_chat(c, v, lid)))
        if c['status'] == 'ended':
            return {'callInfo': dict(call_status='stopped', message='The call has ended.')}
        info = dict(call_status='running', max_time=max_time(c))
        m = lid is not None and next_chat(c, v, lid)
        if m:
            info.update(chat=m['text'], lid=str(m['lid']))
        return {'callInfo': info}
    if action == 'sendText':
        if not c or c['status'] == 'ended' or v['id'] not in (c['caller'], c['callee']):
            return {'result': False, 'callInfo': {}}
        c['chat'].append({'lid': next(_lids), 'from': v['id'], 'text': p.get('text', '')})
        CHANGED.notify_all()
        return {'result': True, 'callInfo': {'lid': str(c['chat'][-1]['lid'])}}
    if action == 'idle':
        hold(live and live['active'])
        return {'callInfo': {'call_status': 'waiting'} if live and live['active'] else {}}
    if action in ('liveAccept', 'liveNotFound'):
        c = live and live['call'] and CALLS[live['call']]
        if c and action == 'liveAccept':
            c['started'] = c['started'] or time.time()
            CHANGED.notify_all()
        elif c:
            end(c, 'liveNotFound')
        return {'result': bool(c), 'callInfo': {}}
    if action in ('callClosed', 'callerCancelled', 'noReply', 'maxTimeout', 'streamDestroyed'):
        if live:   # the live-mode user ends the current call and keeps waiting
            if live['call']:
                end(CALLS[live['call']], action)
            return with_user(v, {'result': True, 'callInfo': {}})
        if c and v['id'] in (c['caller'], c['callee']):
            end(c, action)
        mine = own_live(v)
        if mine and (p.get('call_key') == mine['call_key'] or c and c['live_id'] == mine['id']):
            if mine['call']:
                end(CALLS[mine['call']], action)
            mine['active'] = v['live'] = False
            CHANGED.notify_all()
        return with_user(v, {'result': True, 'callInfo': {'call_status': 'stopped'}})
    raise ApiError('action_unknown', 'Unknown call action: ' + action)


@route('/call/live')
def live_mode(p):
    v = me(p)
    old = own_live(v)
    if old:
        old['active'] = False
        if old['call']:
            end(CALLS[old['call']], 'callClosed')
    l = dict(id=str(new_id()), user=v['id'], session_id='session-' + key(), call_key=key(), token='T1==' + key(),
             call=None, active=True)
    LIVES[l['id']] = l
    v['live'] = True
    CHANGED.notify_all()
    return {'result': True, 'callInfo': dict(call_type='video', session_id=l['session_id'], call_token=l['token'],
                                             call_key=l['call_key'], live_id=l['id'])}


@route('/gift/send')
def gift_send(p):
    v, o = me(p), find_user(p.get('id', ''))
    gift = next((g for grp in DATA['gifts'] for g in grp['gifts'] if str(g['gift_id']) == p.get('gift_id')), None)
    if not o or o.get('closed') or o is v:
        raise ApiError('user_not_found', 'This user could not be found.')
    if not gift:
        raise ApiError('gift_not_found', 'This gift is no longer available.')
    if v['credit'] < gift['gift_price']:
        raise ApiError('6001003', 'You do not have enough credit for this gift.')
    v['credit'] -= gift['gift_price']
    gid = str(gift['gift_id'])
    add_record(v, o, 'gift', True, gift_id=gid, amount=gift['gift_price'])
    add_record(o, v, 'gift', False, gift_id=gid, amount=gift['gift_price'])
    add_notification(o, v, 'gift', '%s sent you a %s.' % (v['user_name'], gift['gift_name']), gift_id=gid)
    for c in CALLS.values():
        if c['status'] != 'ended' and {c['caller'], c['callee']} == {v['id'], o['id']}:
            text = p.get('content') or '(%s) sent a gift' % gift['gift_name']
            c['chat'].append({'lid': next(_lids), 'from': v['id'], 'text': text + GIFT + gid + GIFT})
            CHANGED.notify_all()
    return with_user(v, {'result': True})
