# Stand-in for the app's back-end: messages, notifications, records, payments, info pages, contact and account closing.
import html, json
from core import (route, ApiError, DATA, TOKENS, NOTIFICATIONS, RECORDS, MESSAGES, me, find_user, with_user,
                  add_notification, live_status, log, now, new_id, photo_url, push)

CONTACTS, CLICKS = [], []
RECORD_TYPES = ('call', 'video', 'voice', 'gift')


def timelabel(t):
    return t[11:16] if t[:10] == now()[:10] else '%s.%s.%s' % (t[8:10], t[5:7], t[:4])


def paged(items, p, limit):
    limit, page = max(int(p.get('limit') or limit), 1), max(int(p.get('page') or 1), 1)
    return items[(page - 1) * limit:page * limit], max(1, -(-len(items) // limit))


def other(uid):
    return find_user(uid) or {'id': uid, 'user_name': '', 'photo': photo_url('default')}


def conversation(v, oid):
    return [m for m in MESSAGES if v['id'] not in m['hidden'] and {m['from'], m['to']} == {v['id'], oid}]


@route('/message/get/sessionlist')
def session_list(p):
    v, last = me(p), {}
    for m in MESSAGES:
        if v['id'] in (m['from'], m['to']) and v['id'] not in m['hidden']:
            last[m['to'] if m['from'] == v['id'] else m['from']] = m
    rows = []
    for oid, m in sorted(last.items(), key=lambda kv: -kv[1]['id']):
        o = other(oid)
        unread = any(x['to'] == v['id'] and not x['read'] for x in conversation(v, oid))
        rows.append(dict(id=m['id'], user_id=oid, user_name=o['user_name'], photo=o['photo'], timelabel=timelabel(m['time']),
                         content=m['content'], new='1' if unread else '0', type='in' if m['to'] == v['id'] else 'out'))
    return with_user(v, {'pageCount': 1, 'sessionList': rows, 'noDataMessage': 'You have no messages yet.'})


@route('/message/remove')
def message_remove(p):
    v = me(p)
    for m in MESSAGES:
        if v['id'] in (m['from'], m['to']) and (p.get('id') == 'all' or p.get('id') in (m['from'], m['to'])):
            m['hidden'].add(v['id'])
    return with_user(v, {'result': True})


@route('/message/get/messagelist')
def message_list(p):
    v, o = me(p), find_user(p.get('id', ''))
    conv = conversation(v, p.get('id', ''))
    if int(p.get('first_message_id') or 0):
        conv = [m for m in conv if m['id'] < int(p['first_message_id'])][-40:]
    elif int(p.get('last_message_id') or 0):
        conv = [m for m in conv if m['id'] > int(p['last_message_id']) and m['to'] == v['id']]
    else:
        conv = conv[-40:]
    if p.get('focus') == '1':
        for m in conv:
            if m['to'] == v['id']:
                m['read'] = True
    today = now()[:10]
    rows = [dict(id=m['id'], user_id=m['from'], datelabel='Today' if m['time'][:10] == today else timelabel(m['time']),
                 timestamp=m['time'], timelabel=m['time'][11:16], content=m['content'],
                 type='in' if m['to'] == v['id'] else 'out', date=m['time'][:10]) for m in conv]
    read = [m['id'] for m in conversation(v, p.get('id', '')) if m['from'] == v['id'] and m['read']]
    alive = o and not o.get('closed')
    return {'otherUser': {'video_status': live_status(o, 'mobile_video') if alive else None,
                          'voice_status': live_status(o, 'mobile_voice') if alive else 0},
            'lastMessageId': rows[-1]['id'] if rows else 0, 'lastReadMessageId': max(read or [0]), 'messageList': rows}


@route('/message/send')
def message_send(p):
    v, o = me(p), find_user(p.get('id', ''))
    if not o or o.get('closed'):
        raise ApiError('user_not_found', 'This user could not be found.')
    if o['id'] in v['blocked'] or v['id'] in o['blocked'] or o['status']['message'] != '1':
        raise ApiError('6001004', 'This user does not accept messages.')
    if not v['subscription']:
        if v['credit'] < DATA['message_price']:
            raise ApiError('6001003', 'You need credit or a membership to send messages.')
        v['credit'] -= DATA['message_price']
    m = dict(id=new_id(), to=o['id'], content=p.get('content', ''), time=now(), read=False, hidden=set(), **{'from': v['id']})
    MESSAGES.append(m)
    push(o, type='message', user_id=v['id'], user_name=v['user_name'], content=m['content'])
    if not any(n['to'] == o['id'] and n['from'] == v['id'] and n['type'] == 'message' and not n['read'] for n in NOTIFICATIONS):
        add_notification(o, v, 'message', v['user_name'] + ' sent you a message.')
    return {'result': True, 'message_id': m['id']}


@route('/notification/list')
def notification_list(p):
    v = me(p)
    mine = sorted((n for n in NOTIFICATIONS if n['to'] == v['id']), key=lambda n: -n['id'])
    rows, pages = paged(mine, p, 20)
    out = []
    for n in rows:
        o = other(n['from'])
        out.append(dict(user_id=n['from'], user_name=o['user_name'], record_id=str(n['id']), photo=o['photo'],
                        timelabel=timelabel(n['time']), gift_id=str(n.get('gift_id', '')), text=n['text'],
                        new='0' if n['read'] else '1', type=n['type'],
                        unlocked=0 if not v['subscription'] and n['type'] in DATA['locked_notifications'] else 1))
    return with_user(v, {'pageCount': pages, 'notificationList': out, 'subscriptionMessage': DATA['subscription_message'],
                         'noDataMessage': 'You have no notifications yet.'})


@route('/notification/update/delete')
def notification_delete(p):
    v = me(p)
    NOTIFICATIONS[:] = [n for n in NOTIFICATIONS if n['to'] != v['id'] or p.get('id') not in ('all', str(n['id']))]
    return with_user(v, {'result': True})


@route('/notification/update/read')
def notification_read(p):
    v = me(p)
    for n in NOTIFICATIONS:
        if n['to'] == v['id'] and p.get('id') in ('all', str(n['id'])):
            n['read'] = True
    return with_user(v, {'result': True})


def record_row(r):
    o, gift = other(r['other']), str(r.get('gift_id', ''))
    kind = r['type'] if r['type'] in RECORD_TYPES else 'call'
    return dict(id=str(r['id']), user_id=o['id'], user_name=o['user_name'], timelabel=timelabel(r['time']), photo=o['photo'],
                unit=DATA['currency'], total=str(r.get('amount', 0)), gift_id=gift, amount_title='Amount',
                duration_title='Gift' if gift else 'Duration', timestamp_title='Date',
                duration='%02d:%02d' % divmod(int(r.get('duration', 0)), 60),
                type=('outgoing_' if r['out'] else 'incoming_') + kind)


@route('/log/list')
def log_list(p):
    v, t = me(p), p.get('type', 'all')
    mine = [r for r in RECORDS if r['owner'] == v['id'] and (t == 'all' or (r['out'] if t == 'outgoing' else r['type'] == t))]
    rows, pages = paged(sorted(mine, key=lambda r: -r['id']), p, 40)
    return with_user(v, {'pageCount': pages, 'logList': [record_row(r) for r in rows], 'noDataMessage': 'No records yet.'})


@route('/log/clear')
def log_clear(p):
    v = me(p)
    RECORDS[:] = [r for r in RECORDS if r['owner'] != v['id'] or ('id' in p and str(r['id']) != p['id'])]
    return with_user(v, {'result': True})


@route('/withdraw')
def withdraw(p):
    u = find_user(TOKENS.get(p.get('token', '')))
    if not u:
        body = '<p>Please sign in again.</p>'
    else:
        total = sum(r.get('amount', 0) for r in RECORDS if r['owner'] == u['id'] and not r['out'])
        body = '<p>%s, your earnings: <b>%d %s</b></p><p>Withdrawals are made to the account you give our support team.</p>' % (
            html.escape(u['user_name']), total, DATA['currency'])
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>Withdraw</title></head><body><h3>Withdraw</h3>%s'
            '<button onclick="JSInterface.closeScreen(\'Logs\')">Back to records</button></body></html>' % body)


@route('/payment/list/credit')
def payment_credit(p):
    v = me(p)
    return with_user(v, {'packList': [dict(item_id=k['item_id'], image=photo_url(k['item_id']), itemRatio=k['itemRatio'])
                                      for k in DATA['packs']], 'tariffList': DATA['tariffs'], 'packInfo': {}})


@route('/payment/list/subscription')
def payment_subscription(p):
    v = me(p)
    return with_user(v, {'subsList': [dict(item_id=k['item_id'], image=photo_url(k['item_id']), itemRatio=k['itemRatio'])
                                      for k in DATA['subs']], 'tariffList': DATA['tariffs'], 'subsInfo': {}})


@route('/payment/info/subscription')
def payment_info(p):
    me(p)
    return {'subscriptionInfo': DATA['subscription_info']}


@route('/payment/purchase')
def payment_purchase(p):
    v = me(p)
    try:
        item = json.loads(p.get('signedData', '')).get('productId', '?')
    except ValueError:
        item = '?'
    log('purchase of', item, 'by', v['id'], 'not granted: no store key here to verify its signature')
    return with_user(v, {'result': False})


@route('/payment/click')
def payment_click(p):
    v = me(p)
    CLICKS.append(dict(user=v['id'], type=p.get('type', ''), item=p.get('item', ''), time=now()))
    log('purchase click', v['id'], p.get('type'), p.get('item'))
    return {'result': True}


route('/service/info/faq')(lambda p: {'faq': DATA['faq']})
route('/service/info/terms')(lambda p: {'terms': DATA['terms']})
route('/service/info/privacy')(lambda p: {'privacy': DATA['privacy']})


@route('/service/apprate')
def app_rate(p):
    v = me(p)
    v['rate'] = p.get('rate', '')
    log('app rated', v['rate'], 'by', v['id'])
    return with_user(v, {'result': True})


@route('/contact/send')
def contact(p):
    v = me(p)
    CONTACTS.append(dict(user=v['id'], title=p.get('title', ''), email=p.get('email', ''), phone=p.get('phone', ''),
                         comment=p.get('comment', ''), time=now()))
    log('contact from', v['id'], ':', p.get('title'), '-', p.get('comment'))
    return with_user(v, {'result': True})


@route('/profile/update/cancellation')
def cancellation(p):
    v = me(p)
    if p.get('reason_id') not in DATA['cancellation_reason']:
        raise ApiError('reason_unknown', 'Please choose a reason.')
    v.update(closed=True, close_reason=p['reason_id'], close_comment=p.get('reason', ''))
    for t in [t for t, uid in TOKENS.items() if uid == v['id']]:
        del TOKENS[t]
    log('account', v['id'], 'closed, reason', p['reason_id'], p.get('reason', ''))
    return {'result': True}
