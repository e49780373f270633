#!/usr/bin/env python3
"""Stand-in for the app builder's API (the real one can't be had), for running and testing the app here.

One Python 3 process, standard library only. It answers from the data files in stubs/data:
  GET  /apps/<appId>                      the app JSON (data/app.json patched by the variant)
  GET  /modules/batch/<appId>             JSON array of the module JSONs the app JSON lists
  GET  /modules/<modId>                   data/modules/<modId>.json; 404 when there is none; 304 when the
                                          request's If-Modified-Since is not older than the file's updated_at
  GET  /mods_data/<modId>/<sub>?where=J   {"<sub>": rows of data/mods_data/<modId>/<sub>.json matching J}
  GET  /files/<name>                      data/files/<name>
  POST /forms/post, /forms/mail           records the JSON body, answers {"ok": true}
  GET  /_received                         [{"path": .., "body": ..}, ...] of the recorded posts, oldest first
  POST /_variant                          {"parse", "newstyle", "layout", "modules"}: picks the app variant
  GET  /live                              websocket: "subscribe mods-<id>" / "unsubscribe mods-<id>" from the
                                          app; "update mods-<id>" / "update" when a data file changes
Usage: python3 server.py [port]   (default 8380, on 127.0.0.1). stubs/README.md has the JSON shapes.
"""
import base64
import email.utils
import hashlib
import json
import mimetypes
import os
import struct
import sys
import threading
import time
import urllib.parse
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "data")
DEFAULT_VARIANT = {"parse": False, "newstyle": True, "layout": "slideright", "modules": True}
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

variant = dict(DEFAULT_VARIANT)
received = []
sockets = {}  # websocket connection -> set of channels it subscribed to ("mods-<id>")
lock = threading.Lock()


def read_json(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def app_json():
    """data/app.json with the variant applied."""
    app = read_json(os.path.join(DATA, "app.json"))
    app["skip_parse"] = not variant["parse"]
    app["flag_newstyle"] = variant["newstyle"]
    app["design"]["menu"]["layout"] = variant["layout"]
    if not variant["modules"]:
        app["modules"] = []
    return app


def module_path(mod_id):
    return os.path.join(DATA, "modules", os.path.basename(mod_id) + ".json")


def parse_time(iso):
    """'2026-12-01T10:00:00.000+0000' (or ...Z) as seconds since the epoch."""
    return datetime.strptime(iso.replace("Z", "+0000"), "%Y-%m-%dT%H:%M:%S.%f%z").timestamp()


def matches(row, where):
    """Each key of where must hold: a list means the row's value is one of them, anything else equality."""
    for key, want in where.items():
        have = row.get(key)
        if isinstance(want, list):
            if str(have) not in [str(w) for w in want]:
                return False
        elif str(have) != str(want):
            return False
    return True


class Handler(BaseHTTPRequestHandler):

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), fmt % args))

    def send(self, code, body=b"", ctype="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        if code != 304:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if code != 304:
            self.wfile.write(body)

    def do_GET(self):
        path, _, query = self.path.partition("?")
        parts = [urllib.parse.unquote(p) for p in path.split("/") if p]
        if parts == ["live"] and self.headers.get("Upgrade", "").lower() == "websocket":
            return self.websocket()
        if parts == ["_received"]:
            with lock:
                return self.send(200, received)
        if len(parts) == 2 and parts[0] == "apps":
            app = app_json()
            return self.send(200, app) if parts[1] == app["id"] else self.send(404, {"error": "no app"})
        if len(parts) == 3 and parts[:2] == ["modules", "batch"]:
            app = app_json()
            if parts[2] != app["id"]:
                return self.send(404, {"error": "no app"})
            mods = [read_json(module_path(m["id"])) for m in app["modules"] if os.path.isfile(module_path(m["id"]))]
            return self.send(200, mods)
        if len(parts) == 2 and parts[0] == "modules":
            return self.module(parts[1])
        if len(parts) == 3 and parts[0] == "mods_data":
            return self.mods_data(parts[1], parts[2], query)
        if len(parts) == 2 and parts[0] == "files":
            name = os.path.join(DATA, "files", os.path.basename(parts[1]))
            if not os.path.isfile(name):
                return self.send(404, {"error": "no file"})
            with open(name, "rb") as f:
                return self.send(200, f.read(), mimetypes.guess_type(name)[0] or "application/octet-stream")
        self.send(404, {"error": "no route"})

    def module(self, mod_id):
        if not os.path.isfile(module_path(mod_id)):
            return self.send(404, {"error": "no module"})
        mod = read_json(module_path(mod_id))
        since = self.headers.get("If-Modified-Since")
        if since and mod.get("updated_at"):
            # the header has whole seconds, so the file's time is compared without its milliseconds
            if email.utils.parsedate_to_datetime(since).timestamp() >= int(parse_time(mod["updated_at"])):
                return self.send(304)
        self.send(200, mod)

    def mods_data(self, mod_id, subclass, query):
        name = os.path.join(DATA, "mods_data", os.path.basename(mod_id), os.path.basename(subclass) + ".json")
        if not os.path.isfile(name):
            return self.send(404, {"error": "no data"})
        rows = read_json(name)
        # QuerySubclasses appends the where JSON without encoding it; an encoded one works too
        where_text = query[len("where="):] if query.startswith("where=") else ""
        where_text = urllib.parse.unquote(where_text)
        try:
            where = json.loads(where_text) if where_text else {}
        except ValueError:
            return self.send(400, {"error": "bad where"})
        self.send(200, {subclass: [r for r in rows if matches(r, where)]})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8")
        try:
            body = json.loads(raw) if raw else None
        except ValueError:
            return self.send(400, {"error": "body is not JSON"})
        if self.path in ("/forms/post", "/forms/mail"):
            with lock:
                received.append({"path": self.path, "body": body})
            return self.send(200, {"ok": True})
        if self.path == "/_variant":
            with lock:
                variant.clear()
                variant.update(DEFAULT_VARIANT)
                variant.update(body or {})
                return self.send(200, variant)
        self.send(404, {"error": "no route"})

    # ---------------------------------------------------------------- websocket (RFC 6455)

    def websocket(self):
        key = self.headers.get("Sec-WebSocket-Key", "")
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                          "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
        self.wfile.flush()
        self.log_message("websocket open")
        self.close_connection = True
        self.send_lock = threading.Lock()
        with lock:
            sockets[self] = set()
        try:
            while True:
                opcode, payload = self.read_frame()
                if opcode == 8:  # close
                    self.send_frame(8, payload[:2])
                    break
                if opcode == 9:  # ping
                    self.send_frame(10, payload)
                elif opcode == 1:
                    words = payload.decode("utf-8").split()
                    with lock:
                        if len(words) == 2 and words[0] == "subscribe":
                            sockets[self].add(words[1])
                        elif len(words) == 2 and words[0] == "unsubscribe":
                            sockets[self].discard(words[1])
                    self.log_message("websocket got %r", payload.decode("utf-8"))
        except (OSError, ConnectionError, struct.error):
            pass
        finally:
            with lock:
                sockets.pop(self, None)

    def read_exact(self, n):
        data = self.rfile.read(n)
        if len(data) < n:
            raise ConnectionError("websocket closed")
        return data

    def read_frame(self):
        """One frame (the app's frames are small and unfragmented); client frames are masked."""
        b0, b1 = self.read_exact(2)
        length = b1 & 0x7F
        if length == 126:
            length = struct.unpack(">H", self.read_exact(2))[0]
        elif length == 127:
            length = struct.unpack(">Q", self.read_exact(8))[0]
        mask = self.read_exact(4) if b1 & 0x80 else b"\0\0\0\0"
        payload = bytes(b ^ mask[i % 4] for i, b in enumerate(self.read_exact(length)))
        return b0 & 0x0F, payload

    def send_frame(self, opcode, payload):
        header = bytes([0x80 | opcode])
        if len(payload) < 126:
            header += bytes([len(payload)])
        elif len(payload) < 65536:
            header += bytes([126]) + struct.pack(">H", len(payload))
        else:
            header += bytes([127]) + struct.pack(">Q", len(payload))
        with self.send_lock:
            self.wfile.write(header + payload)
            self.wfile.flush()


def broadcast(text, channel=None):
    """Sends text to the subscribers of channel, or to every open websocket when channel is None."""
    with lock:
        targets = [s for s, channels in sockets.items() if channel is None or channel in channels]
    for s in targets:
        try:
            s.send_frame(1, text.encode("utf-8"))
            s.log_message("websocket sent %r", text)
        except OSError:
            pass


def mtimes():
    """Modification times of app.json and of each module's files (its module JSON and its mods_data)."""
    times = {}
    app = os.path.join(DATA, "app.json")
    if os.path.isfile(app):
        times[None] = os.path.getmtime(app)
    modules = os.path.join(DATA, "modules")
    for name in os.listdir(modules) if os.path.isdir(modules) else []:
        if name.endswith(".json"):
            times[name[:-5]] = os.path.getmtime(os.path.join(modules, name))
    data = os.path.join(DATA, "mods_data")
    for mod_id in os.listdir(data) if os.path.isdir(data) else []:
        folder = os.path.join(data, mod_id)
        for name in os.listdir(folder) if os.path.isdir(folder) else []:
            times[mod_id] = max(times.get(mod_id, 0), os.path.getmtime(os.path.join(folder, name)))
    return times


def watch():
    """Polls the data files twice a second and tells the websockets what changed."""
    last = mtimes()
    while True:
        time.sleep(0.5)
        try:
            now = mtimes()
        except OSError:  # a file went away while it was looked at: look again next time
            continue
        for key, stamp in now.items():
            if last.get(key) != stamp:
                if key is None:
                    broadcast("update")
                else:
                    broadcast("update mods-" + key, "mods-" + key)
        last = now


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8380
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    threading.Thread(target=watch, daemon=True).start()
    sys.stderr.write("builder API stand-in on http://127.0.0.1:%d, data in %s\n" % (port, os.path.abspath(DATA)))
    server.serve_forever()


if __name__ == "__main__":
    main()
