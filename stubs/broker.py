#!/usr/bin/env python3
"""Stand-in for the message broker, its service registry and its OAuth server, on localhost.

Not the real broker: a small in-memory one, standard library only, serving the endpoints that
client.mq.AbstractCourierRestClient calls, so that the library and example/ can run on this
machine. Queues live in memory: a received message is locked for lockTtl ms, acked messages are
deleted, and a nacked message, or one whose lock expired, is delivered again with a higher
deliveryCount.

    python3 stubs/broker.py --port 8081 --client-id ID --client-secret SECRET \
        [--conn-app-client-id ID --conn-app-client-secret SECRET] --queue NAME[=LINKED_NAME@REGION] ...

A queue given with =LINKED_NAME@REGION reports that linked queue as its fallback.
"""
import argparse
import json
import secrets
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

API = '/api/v1'
DEFAULT_LOCK_TTL = 120000


class Queue:
    def __init__(self, name, linked=None):
        self.name = name
        self.linked = linked  # (name, region) of the fallback queue, or None
        self.messages = []  # dicts: id, body, headers, properties, lock, expiry, deliveries
        self.changed = threading.Condition()

    def send(self, message_id, message):
        with self.changed:
            self.messages = [m for m in self.messages if m['id'] != message_id]
            self.messages.append({'id': message_id, 'body': message.get('body'), 'headers': message.get('headers') or {},
                                  'properties': message.get('properties') or {}, 'lock': None, 'expiry': 0, 'deliveries': 0})
            self.changed.notify_all()
        return result(message_id, True, 'Send')

    def receive(self, batch_size, polling_time, lock_ttl):
        deadline = time.time() + polling_time / 1000.0
        with self.changed:
            while True:
                now = time.time()
                free = [m for m in self.messages if m['lock'] is None or m['expiry'] <= now]
                if free or now >= deadline:
                    break
                # Wakes on a send or nack, and in time for the first lock to expire.
                expiries = [m['expiry'] for m in self.messages if m['lock'] is not None]
                self.changed.wait(min([deadline] + expiries) - now)
            batch = free[:batch_size]
            for m in batch:
                m['lock'] = uuid.uuid4().hex
                m['expiry'] = now + lock_ttl / 1000.0
                m['deliveries'] += 1
            return [{'headers': dict(m['headers'], messageId=m['id'], lockId=m['lock'], deliveryCount=str(m['deliveries'])),
                     'properties': m['properties'], 'body': m['body']} for m in batch]

    def locked(self, message_id, lock_id):
        now = time.time()
        for m in self.messages:
            if m['id'] == message_id and m['lock'] == lock_id and m['expiry'] > now:
                return m
        return None

    def ack(self, message_id, lock_id):
        with self.changed:
            m = self.locked(message_id, lock_id)
            if m:
                self.messages.remove(m)
            return result(message_id, m is not None, 'Acknowledgement')

    def nack(self, message_id, lock_id):
        with self.changed:
            m = self.locked(message_id, lock_id)
            if m:
                m['lock'] = None
                self.changed.notify_all()
            return result(message_id, m is not None, 'Acknowledgement')

    def modify_ttl(self, message_id, lock_id, ttl):
        with self.changed:
            m = self.locked(message_id, lock_id)
            if m:
                m['expiry'] = time.time() + int(ttl) / 1000.0
                self.changed.notify_all()
            return result(message_id, m is not None, 'Acknowledgement')

    def config(self):
        fallback = {'enabled': self.linked is not None}
        if self.linked:
            fallback.update(linkedQueueName=self.linked[0], linkedQueueRegion=self.linked[1])
        return {'destinationId': self.name, 'destinationType': 'queue', 'fifo': False, 'isFallback': False, 'fallbackConfig': fallback}


def result(message_id, ok, operation):
    if ok:
        return {'messageId': message_id, 'status': 'successful', 'statusMessage': operation + ' operation successful'}
    return {'messageId': message_id, 'status': 'failed', 'statusMessage': 'No message locked with that lock id'}


class Broker(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        self.handle_request('GET')

    def do_POST(self):
        self.handle_request('POST')

    def do_PUT(self):
        self.handle_request('PUT')

    def do_DELETE(self):
        self.handle_request('DELETE')

    def do_PATCH(self):
        self.handle_request('PATCH')

    def handle_request(self, method):
        url = urlsplit(self.path)
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length).decode('utf-8') if length else ''
        if method == 'GET' and url.path == API + '/serviceRegistry':
            return self.reply(200, {'authenticationServer': {'url': 'http://localhost:%d/accounts' % self.server.server_port}})
        if method == 'POST' and url.path in ('/accounts/oauth2/token', '/accounts/api/v2/oauth2/token'):
            return self.token(url.path.startswith('/accounts/api/v2'), parse_qs(body))
        # Each segment is decoded on its own: an escaped "/" in a message id stays in the id.
        parts = [unquote(p) for p in url.path[len(API):].strip('/').split('/')] if url.path.startswith(API + '/') else []
        if len(parts) < 6 or parts[0] != 'organizations' or parts[2] != 'environments' or parts[4] != 'destinations':
            return self.reply(400, {'message': 'Unknown path ' + url.path})
        if self.headers.get('Authorization', '')[len('Bearer '):] not in self.server.tokens:
            return self.reply(401, {'message': 'Unauthorized'})
        queue = self.server.queues.get(parts[5])
        if queue is None:
            return self.reply(404, {'message': 'Destination %s not found' % parts[5]})
        self.destination(method, queue, parts[6:], parse_qs(url.query), json.loads(body) if body else None)

    def token(self, connected_app, form):
        client_id, secret = form.get('client_id', [None])[0], form.get('client_secret', [None])[0]
        args = self.server.args
        if connected_app:
            ok = client_id == args.conn_app_client_id and secret == args.conn_app_client_secret
        elif args.conn_app_client_id and client_id == args.conn_app_client_id:
            return self.reply(422, {'message': 'Connected app clients use the v2 token endpoint'})
        else:
            ok = client_id == args.client_id and secret == args.client_secret
        if not ok:
            return self.reply(401, {'message': 'Bad client credentials'})
        token = secrets.token_hex(16)
        self.server.tokens.add(token)
        self.reply(200, {'access_token': token, 'token_type': 'bearer'})

    def destination(self, method, queue, rest, query, payload):
        if not rest and method == 'GET':
            return self.reply(200, queue.config())
        if not rest or rest[0] != 'messages':
            return self.reply(400, {'message': 'Unknown path'})
        rest = rest[1:]
        if method == 'GET' and not rest:
            messages = queue.receive(int(query.get('batchSize', ['1'])[0]), int(query.get('pollingTime', ['0'])[0]),
                                     int(query.get('lockTtl', [str(DEFAULT_LOCK_TTL)])[0]))
            return self.reply(200, messages) if messages else self.reply(204, None)
        if method == 'PUT' and not rest:
            return self.reply(200, [queue.send(m['headers']['messageId'], m) for m in payload])
        if method == 'PUT' and len(rest) == 1:
            return self.reply(200, queue.send(rest[0], payload))
        if method == 'DELETE' and not rest:
            return self.reply(200, [queue.ack(lock['messageId'], lock['lockId']) for lock in payload])
        if method == 'DELETE' and rest == ['locks']:
            return self.reply(200, [queue.nack(lock['messageId'], lock['lockId']) for lock in payload])
        if method == 'PATCH' and rest == ['locks']:
            return self.reply(200, [queue.modify_ttl(t['messageId'], t['lockId'], t['ttl']) for t in payload])
        if method == 'DELETE' and len(rest) == 1:
            return self.reply(200, queue.ack(rest[0], payload['lockId']))
        if method == 'DELETE' and len(rest) == 3 and rest[1] == 'locks':
            return self.reply(200, queue.nack(rest[0], rest[2]))
        if method == 'PATCH' and len(rest) == 3 and rest[1] == 'locks':
            return self.reply(200, queue.modify_ttl(rest[0], rest[2], payload['ttl']))
        self.reply(400, {'message': 'Unknown operation'})

    def reply(self, status, payload):
        data = json.dumps(payload).encode('utf-8') if payload is not None else b''
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description='In-memory stand-in for the message broker')
    parser.add_argument('--port', type=int, default=8081)
    parser.add_argument('--client-id', required=True)
    parser.add_argument('--client-secret', required=True)
    parser.add_argument('--conn-app-client-id')
    parser.add_argument('--conn-app-client-secret')
    parser.add_argument('--queue', action='append', required=True, help='NAME or NAME=LINKED_NAME@REGION')
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Broker)
    server.daemon_threads = True
    server.args = args
    server.tokens = set()
    server.queues = {}
    for spec in args.queue:
        name, _, linked = spec.partition('=')
        server.queues[name] = Queue(name, tuple(linked.split('@', 1)) if linked else None)
    print('Stand-in broker on http://localhost:%d%s with queues %s' % (args.port, API, ', '.join(server.queues)), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
