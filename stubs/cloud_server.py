#!/usr/bin/env python3
"""Stand-in for the cloud REST server (PostgREST-style) that SupabaseCloud talks to.

Keeps each device's latest pushed row in memory: POST /rest/v1/device_settings stores
{"device_id","account","settings","stats"}; GET /rest/v1/account_stats sums it per account.
Usage: cloud_server.py PORT KEY  (listens on 127.0.0.1 only; requests must carry the key).
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROWS = {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.headers.get("apikey") == KEY:
            return True
        self.reply(401, {"message": "invalid api key"})
        return False

    def do_POST(self):
        if not self.authorized():
            return
        if self.path != "/rest/v1/device_settings":
            return self.reply(404, {"message": "no such table"})
        row = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        ROWS[row["device_id"]] = row
        self.reply(201, row)

    def do_GET(self):
        if not self.authorized():
            return
        if self.path != "/rest/v1/account_stats":
            return self.reply(404, {"message": "no such view"})
        per = {}
        for row in ROWS.values():
            acc = per.setdefault(row.get("account") or "unknown", {"account": row.get("account") or "unknown", "devices": 0, "totals": {}})
            acc["devices"] += 1
            current = (row.get("stats") or {}).get("current") or {}
            for k, v in current.items():
                if isinstance(v, (int, float)):
                    acc["totals"][k] = acc["totals"].get(k, 0) + v
        self.reply(200, sorted(per.values(), key=lambda a: a["account"]))

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    KEY = sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("ready", flush=True)
    server.serve_forever()
