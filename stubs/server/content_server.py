#!/usr/bin/env python3
"""Stand-in for the app's content servers (remote config, packs config, tags, music, CDN, previews).

Serves the files under stubs/content/: a request for /<host>/<path> (the app's own URL with
https:// replaced by this server, see app.context.ContentUrls) answers with
stubs/content/<host>/<path>, or <path>.json when the path itself names no file. GET and POST
answer alike; the query string and request body are not read.

    python3 stubs/server/content_server.py PORT [CONTENT_DIR]

PORT 0 picks a free port. The first line printed is "READY <port>".
"""
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

CONTENT = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else
                          os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "content"))


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            self.rfile.read(length)
        path = os.path.normpath(os.path.join(CONTENT, unquote(urlsplit(self.path).path).lstrip("/")))
        for candidate in (path, path + ".json"):
            if candidate.startswith(CONTENT + os.sep) and os.path.isfile(candidate):
                with open(candidate, "rb") as f:
                    body = f.read()
                kind = "application/json" if candidate.endswith((".json", ".php")) else \
                    mimetypes.guess_type(candidate)[0] or "application/octet-stream"
                self.send_response(200)
                self.send_header("Content-Type", kind)
                self.send_header("Content-Length", str(len(body)))
                self.end_headers()
                self.wfile.write(body)
                return
        self.send_error(404)

    do_GET = answer
    do_POST = answer

    def log_message(self, fmt, *args):
        sys.stderr.write("content_server: " + fmt % args + "\n")


def main():
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("READY %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
