#!/usr/bin/env python3
"""Stand-in for the app's update server, which can't be had here.

Run: python3 stubs/update_server.py PORT. It serves on localhost:
- GET /api/check-update?version=V answers from releases.json beside it, read again on every
  request: V's status and forceUpdate, the newest release above V that isn't for testers as
  nextVersion with its download link, and for a Testing release its testUrl. A version the
  table doesn't hold gets 404 with {"error": "unknown version"}, which the app takes as no
  answer and goes on.
- POST /api/twa keeps the body's firebaseToken for its uuid and answers 200; a body without a
  token gets 400.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

TABLE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "releases.json")
tokens = {}


def version_key(version):
    return tuple(int(part) if part.isdigit() else 0 for part in version.split("."))


def check_update(version):
    with open(TABLE, encoding="utf-8") as table:
        releases = json.load(table)
    release = next((r for r in releases if r["version"] == version), None)
    if release is None:
        return 404, {"error": "unknown version"}
    newer = [r for r in releases
             if r["status"] != "Testing" and version_key(r["version"]) > version_key(version)]
    latest = max(newer, key=lambda r: version_key(r["version"]), default=None)
    data = {"status": release["status"], "versionCode": version,
            "forceUpdate": release.get("forceUpdate", False),
            "nextVersion": latest and {"version": latest["version"], "downloadLink": latest.get("downloadLink")}}
    if release["status"] == "Testing":
        data["testUrl"] = release.get("testUrl")
    return 200, {"data": data}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        payload = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/check-update":
            return self.answer(404, {"error": "not found"})
        self.answer(*check_update(parse_qs(url.query).get("version", [""])[0]))

    def do_POST(self):
        if urlparse(self.path).path != "/api/twa":
            return self.answer(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            body = {}
        if not isinstance(body, dict) or not body.get("firebaseToken"):
            return self.answer(400, {"error": "no token"})
        tokens[body.get("uuid")] = body["firebaseToken"]
        self.answer(200, {"ok": True})


if __name__ == "__main__":
    HTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()
