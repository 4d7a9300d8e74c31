#!/usr/bin/env python3
"""Stand-in for the WolfOS web site (the app's WolfosSite.base), for runs and tests on this machine.

One small HTTP server on 127.0.0.1, serving what it computes from the files in its data folder:
  POST /api/v1/cars/check                      licence check: always refuses (the VIN it was sent is not active)
  GET  /api/v1/public/releases/latest          latest release of ?brand=&channel= from data/releases/, or 204
  GET  /api/v1/library/apps|wallpapers         catalogue pages (?limit=&cursor=) from data/library/
  GET  /api/v1/library/apps|wallpapers/count   catalogue counts
  GET  /files/<path under data>                the files themselves; honours Range (206/416)

Start:  python3 stubs/site/site.py [--port 8765] [--data stubs/site/data]
        (--port 0 picks a free port). It prints "LISTENING http://127.0.0.1:<port>" once ready.
Point the app at it with the JVM property -Dwolfos.site=http://127.0.0.1:<port>.
"""

import argparse
import datetime
import hashlib
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

VIN_ALLOWED = re.compile(r"^[A-HJ-NPR-Z0-9]{17}$")
RELEASE_NAME = re.compile(r"^wolfos-(?P<name>[^-]+)-(?P<code>\d+)\.apk$")
VIDEO_EXTENSIONS = {"mp4", "webm", "mkv", "mov", "m4v", "3gp"}
DEFAULT_LIMIT = 24
MAX_LIMIT = 100


def iso(seconds):
    return datetime.datetime.fromtimestamp(seconds, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def sha256_of(path):
    digest = hashlib.sha256()
    with open(path, "rb") as f:
        for block in iter(lambda: f.read(65536), b""):
            digest.update(block)
    return digest.hexdigest()


def read_table(path):
    """Rows of a tab-separated table; '#' lines are comments, the first other line names the columns."""
    if not os.path.isfile(path):
        return []
    with open(path, encoding="utf-8") as f:
        lines = [l.rstrip("\n") for l in f if l.strip() and not l.startswith("#")]
    if not lines:
        return []
    columns = lines[0].split("\t")
    return [dict(zip(columns, line.split("\t"))) for line in lines[1:]]


def text_without_comments(path):
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        body = "".join(l for l in f if not l.startswith("#")).strip()
    return body or None


class Site:
    def __init__(self, data):
        self.data = os.path.abspath(data)

    def file_url(self, base, path):
        rel = os.path.relpath(path, self.data).replace(os.sep, "/")
        return f"{base}/files/{quote(rel)}"

    # Licence -------------------------------------------------------------------------------
    def check(self, body):
        try:
            request = json.loads(body or b"{}")
        except ValueError:
            return 400, {"code": "bad_request", "message": "body is not JSON"}
        raw = request.get("vin") if isinstance(request, dict) else None
        vin = re.sub(r"[\s-]", "", raw).upper() if isinstance(raw, str) else ""
        if not VIN_ALLOWED.match(vin):
            return 400, {"code": "invalid_vin", "message": "vin must be 17 characters, no I, O or Q"}
        # Nothing here can hold a licence: every car is answered as not active.
        sys.stderr.write(f"site: licence check for {vin}: not active\n")
        return 200, {"vin": vin, "active": False, "plan": None, "checkedAt": iso(datetime.datetime.now().timestamp())}

    # Releases ------------------------------------------------------------------------------
    def latest_release(self, base, brand, channel):
        if not brand or "/" in brand or brand.startswith("."):
            return 400, {"code": "bad_request", "message": "brand is required"}
        folder = os.path.join(self.data, "releases", brand, channel)
        best = None
        if os.path.isdir(folder):
            for name in os.listdir(folder):
                m = RELEASE_NAME.match(name)
                if m and (best is None or int(m.group("code")) > int(best[1].group("code"))):
                    best = (os.path.join(folder, name), m)
        if best is None:
            return 204, None
        path, m = best
        return 200, {
            "versionCode": int(m.group("code")),
            "versionName": m.group("name"),
            "channel": channel,
            "apkUrl": self.file_url(base, path),
            "sha256": sha256_of(path),
            "sizeBytes": os.path.getsize(path),
            "changelog": text_without_comments(path[: -len(".apk")] + ".txt"),
            "publishedAt": iso(os.path.getmtime(path)),
        }

    # Library -------------------------------------------------------------------------------
    def apps(self, base):
        folder = os.path.join(self.data, "library", "apps")
        rows = []
        for row in read_table(os.path.join(folder, "apps.tsv")):
            apk = os.path.join(folder, row["id"] + ".apk")
            if not os.path.isfile(apk):
                continue
            icon = os.path.join(folder, row["id"] + ".png")
            rows.append({
                "id": row["id"],
                "name": row.get("name"),
                "apk_url": self.file_url(base, apk),
                "package_name": row.get("package_name"),
                "version_name": row.get("version_name"),
                "version_code": int(row.get("version_code") or 0),
                "category": row.get("category"),
                "size_bytes": os.path.getsize(apk),
                "icon_url": self.file_url(base, icon) if os.path.isfile(icon) else None,
                "description": row.get("description"),
                "sha256": sha256_of(apk),
            })
        return rows

    def wallpapers(self, base):
        folder = os.path.join(self.data, "library", "wallpapers")
        rows = []
        for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            path = os.path.join(folder, name)
            stem, _, ext = name.rpartition(".")
            if not stem or not os.path.isfile(path) or ".thumb" in stem:
                continue
            video = ext.lower() in VIDEO_EXTENSIONS
            thumb = os.path.join(folder, stem + ".thumb.png")
            rows.append({
                "id": stem,
                "name": stem.replace("-", " ").title(),
                "url": self.file_url(base, path),
                "kind": "video" if video else "image",
                "thumb_url": self.file_url(base, thumb) if os.path.isfile(thumb) else (None if video else self.file_url(base, path)),
                "size_bytes": os.path.getsize(path),
                "sha256": sha256_of(path),
            })
        return [r for r in rows if r["kind"] in ("image", "video")]

    def page(self, rows, query):
        try:
            limit = max(1, min(MAX_LIMIT, int(query.get("limit", [DEFAULT_LIMIT])[0])))
            start = int(query.get("cursor", ["0"])[0] or 0)
        except ValueError:
            return 400, {"code": "bad_request", "message": "bad limit or cursor"}
        items = rows[start:start + limit]
        following = start + limit
        return 200, {"items": items, "nextCursor": str(following) if following < len(rows) else None}

    def counts(self, rows, with_kinds):
        body = {"count": len(rows)}
        if with_kinds:
            body["images"] = sum(1 for r in rows if r["kind"] == "image")
            body["videos"] = sum(1 for r in rows if r["kind"] == "video")
        return 200, body


class Handler(BaseHTTPRequestHandler):
    site = None
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("site: " + (fmt % args) + "\n")

    def base(self):
        return "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])

    def send_json(self, status, body):
        if status == 204:
            self.send_response(204)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        payload = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def not_found(self):
        self.send_json(404, {"code": "not_found", "message": "no such path"})

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path == "/api/v1/cars/check":
            self.send_json(*self.site.check(body))
        else:
            self.not_found()

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        path = url.path
        if path == "/api/v1/public/releases/latest":
            self.send_json(*self.site.latest_release(
                self.base(), query.get("brand", [""])[0], query.get("channel", ["STABLE"])[0]))
        elif path in ("/api/v1/library/apps", "/api/v1/library/wallpapers"):
            rows = self.site.apps(self.base()) if path.endswith("apps") else self.site.wallpapers(self.base())
            self.send_json(*self.site.page(rows, query))
        elif path in ("/api/v1/library/apps/count", "/api/v1/library/wallpapers/count"):
            wallpapers = "wallpapers" in path
            rows = self.site.wallpapers(self.base()) if wallpapers else self.site.apps(self.base())
            self.send_json(*self.site.counts(rows, wallpapers))
        elif path.startswith("/files/"):
            self.send_file(unquote(path[len("/files/"):]), head)
        else:
            self.not_found()

    def send_file(self, rel, head):
        target = os.path.abspath(os.path.join(self.site.data, rel))
        if not target.startswith(self.site.data + os.sep) or not os.path.isfile(target):
            return self.not_found()
        size = os.path.getsize(target)
        start, end, status = 0, size - 1, 200
        wanted = self.headers.get("Range")
        if wanted:
            m = re.match(r"^bytes=(\d*)-(\d*)$", wanted.strip())
            if m and (m.group(1) or m.group(2)):
                if m.group(1):
                    start = int(m.group(1))
                    end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
                else:  # suffix range: the last N bytes
                    start = max(0, size - int(m.group(2)))
                if start >= size or start > end:
                    self.send_response(416)
                    self.send_header("Content-Range", f"bytes */{size}")
                    self.send_header("Content-Length", "0")
                    self.end_headers()
                    return
                status = 206
        length = end - start + 1 if size else 0
        self.send_response(status)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(length))
        if status == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        self.end_headers()
        if head or not length:
            return
        with open(target, "rb") as f:
            f.seek(start)
            self.wfile.write(f.read(length))


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the WolfOS web site.")
    parser.add_argument("--port", type=int, default=8765, help="port on 127.0.0.1 (0 picks a free one)")
    parser.add_argument("--data", default=os.path.join(here, "data"), help="data folder")
    args = parser.parse_args()
    Handler.site = Site(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"LISTENING http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
