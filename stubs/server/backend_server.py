#!/usr/bin/env python3
"""Stand-in for the company backend and the KvadAI image service (not the real servers).

Answers what the app's clients call, computed from each request:
  POST /auth/jwt/login       AuthData JSON -> {"access_token", "refresh_token"} (HS256 JWTs)
  POST /auth/jwt/refresh     Authorization: Bearer <refresh token> -> {"access_token"}
  POST /ai/v1/img2msk        multipart data + image (JPEG or PNG), Bearer access token ->
                             a mask PNG: white where a pixel's colour is far from the border colour
  POST /image/generate       X-API-Key, {"prompt", "width", "height", ...} -> a queued task
  GET  /image/status/<id>    the task, completed, with the URL of its image
  GET  /image/files/<id>.png a gradient whose colours come from the prompt's SHA-256
A token that is expired, badly signed or of the wrong type gets 422. The signing secret is made
at start, so tokens of an earlier run are invalid.

Usage: backend_server.py PORT [--access-ttl SECONDS] [--refresh-ttl SECONDS]
"""
import argparse
import base64
import hashlib
import hmac
import json
import math
import os
import struct
import threading
import time
import uuid
import zlib
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SECRET = os.urandom(32)
ACCESS_TTL = 900
REFRESH_TTL = 86400
TASKS = {}
LOCK = threading.Lock()


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def unb64url(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def make_token(subject, kind, ttl):
    now = int(time.time())
    header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    payload = b64url(json.dumps({"sub": subject, "type": kind, "iat": now, "exp": now + ttl,
                                 "jti": uuid.uuid4().hex}).encode())
    signature = hmac.new(SECRET, f"{header}.{payload}".encode(), hashlib.sha256).digest()
    return f"{header}.{payload}.{b64url(signature)}"


def check_token(authorization, kind):
    """The token's claims, or None when it is missing, badly signed, expired or of another type."""
    if not authorization or not authorization.startswith("Bearer "):
        return None
    try:
        header, payload, signature = authorization[7:].split(".")
        expected = hmac.new(SECRET, f"{header}.{payload}".encode(), hashlib.sha256).digest()
        if not hmac.compare_digest(expected, unb64url(signature)):
            return None
        claims = json.loads(unb64url(payload))
    except ValueError:
        return None
    if claims.get("type") != kind or claims.get("exp", 0) <= time.time():
        return None
    return claims


# ---- images --------------------------------------------------------------------------------

def encode_png(width, height, rows, colour_type):
    """rows: one bytes object per row (RGB for colour type 2, grey for 0)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\x00" + row for row in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, colour_type, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def decode_png(data):
    """8-bit grey, RGB or RGBA PNG -> (width, height, [(r, g, b), ...])."""
    pos, idat = 8, b""
    while pos < len(data):
        length, kind = struct.unpack(">I4s", data[pos:pos + 8])
        body = data[pos + 8:pos + 8 + length]
        if kind == b"IHDR":
            width, height, depth, colour_type = struct.unpack(">IIBB", body[:10])
        elif kind == b"IDAT":
            idat += body
        pos += 12 + length
    channels = {0: 1, 2: 3, 6: 4}[colour_type]
    if depth != 8:
        raise ValueError("only 8-bit PNG")
    raw, stride, prev, pixels = zlib.decompress(idat), width * channels, bytearray(width * channels), []
    for y in range(height):
        kind, line = raw[y * (stride + 1)], bytearray(raw[y * (stride + 1) + 1:(y + 1) * (stride + 1)])
        for i in range(stride):
            a = line[i - channels] if i >= channels else 0
            b, c = prev[i], prev[i - channels] if i >= channels else 0
            if kind == 1:
                line[i] = (line[i] + a) & 255
            elif kind == 2:
                line[i] = (line[i] + b) & 255
            elif kind == 3:
                line[i] = (line[i] + (a + b) // 2) & 255
            elif kind == 4:
                p = a + b - c
                pa, pb, pc = abs(p - a), abs(p - b), abs(p - c)
                line[i] = (line[i] + (a if pa <= pb and pa <= pc else b if pb <= pc else c)) & 255
        prev = line
        for x in range(width):
            px = line[x * channels:x * channels + channels]
            pixels.append((px[0], px[0], px[0]) if channels == 1 else tuple(px[:3]))
    return width, height, pixels


ZIGZAG = [0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27,
          20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
          58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63]
COS = [[(math.sqrt(0.5) if u == 0 else 1.0) * math.cos((2 * x + 1) * u * math.pi / 16) / 2
        for u in range(8)] for x in range(8)]


class BitReader:
    def __init__(self, data, pos):
        self.data, self.pos, self.bits, self.count = data, pos, 0, 0

    def bit(self):
        if self.count == 0:
            byte = self.data[self.pos]
            self.pos += 1
            if byte == 0xFF:
                self.pos += 1  # stuffed 0x00
            self.bits, self.count = byte, 8
        self.count -= 1
        return (self.bits >> self.count) & 1

    def receive(self, n):
        value = 0
        for _ in range(n):
            value = (value << 1) | self.bit()
        return value

    def restart(self):
        self.count = 0
        while not (self.data[self.pos] == 0xFF and 0xD0 <= self.data[self.pos + 1] <= 0xD7):
            self.pos += 1
        self.pos += 2


def extend(value, size):
    return value - (1 << size) + 1 if size and value < (1 << (size - 1)) else value


def decode_jpeg(data):
    """Baseline (sequential Huffman) JPEG -> (width, height, [(r, g, b), ...])."""
    pos, quant, huff, restart_interval = 2, {}, {}, 0
    while True:
        marker = data[pos + 1]
        length = struct.unpack(">H", data[pos + 2:pos + 4])[0]
        seg, pos = data[pos + 4:pos + 2 + length], pos + 2 + length
        if marker == 0xDB:
            i = 0
            while i < len(seg):
                wide, table = seg[i] >> 4, seg[i] & 15
                size = 128 if wide else 64
                raw = seg[i + 1:i + 1 + size]
                quant[table] = [struct.unpack(">H", raw[k * 2:k * 2 + 2])[0] for k in range(64)] if wide else list(raw)
                i += 1 + size
        elif marker == 0xC4:
            i = 0
            while i < len(seg):
                counts, codes, code, k = seg[i + 1:i + 17], {}, 0, i + 17
                for bits in range(1, 17):
                    for _ in range(counts[bits - 1]):
                        codes[(bits, code)] = seg[k]
                        code, k = code + 1, k + 1
                    code <<= 1
                huff[(seg[i] >> 4, seg[i] & 15)] = codes
                i = k
        elif marker in (0xC0, 0xC1):
            height, width = struct.unpack(">HH", seg[1:5])
            comps = [dict(id=seg[6 + 3 * c], h=seg[7 + 3 * c] >> 4, v=seg[7 + 3 * c] & 15, q=seg[8 + 3 * c])
                     for c in range(seg[5])]
        elif 0xC2 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            raise ValueError("only baseline JPEG")
        elif marker == 0xDD:
            restart_interval = struct.unpack(">H", seg[:2])[0]
        elif marker == 0xDA:
            for c in range(seg[0]):
                comp = next(x for x in comps if x["id"] == seg[1 + 2 * c])
                comp["dc"], comp["ac"] = huff[(0, seg[2 + 2 * c] >> 4)], huff[(1, seg[2 + 2 * c] & 15)]
            break
    hmax, vmax = max(c["h"] for c in comps), max(c["v"] for c in comps)
    mcux, mcuy = (width + 8 * hmax - 1) // (8 * hmax), (height + 8 * vmax - 1) // (8 * vmax)
    for c in comps:
        c["w"], c["pred"] = mcux * c["h"] * 8, 0
        c["plane"] = bytearray(c["w"] * mcuy * c["v"] * 8)
    reader = BitReader(data, pos)

    def symbol(codes):
        code, bits = 0, 0
        while True:
            code, bits = (code << 1) | reader.bit(), bits + 1
            if (bits, code) in codes:
                return codes[(bits, code)]

    for mcu in range(mcux * mcuy):
        if restart_interval and mcu and mcu % restart_interval == 0:
            reader.restart()
            for c in comps:
                c["pred"] = 0
        my, mx = divmod(mcu, mcux)
        for c in comps:
            q = quant[c["q"]]
            for by in range(c["v"]):
                for bx in range(c["h"]):
                    coef = [0] * 64
                    size = symbol(c["dc"])
                    c["pred"] += extend(reader.receive(size), size)
                    coef[0] = c["pred"] * q[0]
                    k = 1
                    while k < 64:
                        rs = symbol(c["ac"])
                        if rs == 0:
                            break
                        k += rs >> 4
                        if k > 63:
                            break
                        coef[ZIGZAG[k]] = extend(reader.receive(rs & 15), rs & 15) * q[k]
                        k += 1
                    rows = [[sum(COS[x][u] * coef[v * 8 + u] for u in range(8)) for x in range(8)] for v in range(8)]
                    x0, y0 = (mx * c["h"] + bx) * 8, (my * c["v"] + by) * 8
                    for y in range(8):
                        out = c["plane"]
                        base = (y0 + y) * c["w"] + x0
                        for x in range(8):
                            value = sum(COS[y][v] * rows[v][x] for v in range(8)) + 128
                            out[base + x] = 0 if value < 0 else 255 if value > 255 else int(value + 0.5)
    pixels = []
    for y in range(height):
        for x in range(width):
            s = [c["plane"][(y * c["v"] // vmax) * c["w"] + x * c["h"] // hmax] for c in comps]
            if len(s) == 1:
                pixels.append((s[0], s[0], s[0]))
                continue
            yy, cb, cr = s[0], s[1] - 128, s[2] - 128
            rgb = (yy + 1.402 * cr, yy - 0.344136 * cb - 0.714136 * cr, yy + 1.772 * cb)
            pixels.append(tuple(0 if v < 0 else 255 if v > 255 else int(v + 0.5) for v in rgb))
    return width, height, pixels


def foreground_mask(width, height, pixels):
    """Grey rows: 255 where a pixel is far from the mean border colour, 0 where it is close."""
    border = [pixels[y * width + x] for y in range(height) for x in range(width)
              if x in (0, width - 1) or y in (0, height - 1)]
    mean = [sum(p[i] for p in border) / len(border) for i in range(3)]
    return [bytes(255 if sum((p[i] - mean[i]) ** 2 for i in range(3)) > 48 ** 2 else 0
                  for p in pixels[y * width:(y + 1) * width]) for y in range(height)]


def prompt_image(prompt, width, height):
    """A diagonal gradient from the colour of the prompt hash's bytes 0-2 to that of bytes 3-5."""
    digest = hashlib.sha256(prompt.encode()).digest()
    start, end, span = digest[0:3], digest[3:6], max(width + height - 2, 1)
    rows = []
    for y in range(height):
        row = bytearray()
        for x in range(width):
            t = (x + y) / span
            row += bytes(int(start[i] + (end[i] - start[i]) * t + 0.5) for i in range(3))
        rows.append(bytes(row))
    return encode_png(width, height, rows, 2)


# ---- HTTP ------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body, content_type="application/json"):
        data = json.dumps(body).encode() if content_type == "application/json" else body
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def task_json(self, task_id):
        task = TASKS[task_id]
        host = self.headers.get("Host")
        result = None
        if task["state"] == "completed":
            expires = time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(time.time() + 3600))
            result = {"url": f"http://{host}/image/files/{task_id}.png", "content_type": "image/png",
                      "content_length": len(task["png"]), "expires_at": expires,
                      "width": task["width"], "height": task["height"]}
        return {"id": task_id, "state": task["state"], "result": result, "error": None}

    def do_POST(self):
        path = self.path.split("?")[0]
        if path == "/auth/jwt/login":
            try:
                user = json.loads(self.body())["user_id"]
            except (ValueError, KeyError, TypeError):
                return self.send(422, {"msg": "user_id is required", "type": "validation_error"})
            return self.send(200, {"access_token": make_token(user, "access", ACCESS_TTL),
                                   "refresh_token": make_token(user, "refresh", REFRESH_TTL)})
        if path == "/auth/jwt/refresh":
            self.body()
            claims = check_token(self.headers.get("Authorization"), "refresh")
            if claims is None:
                return self.send(422, {"msg": "Invalid or expired refresh token", "type": "token_error"})
            return self.send(200, {"access_token": make_token(claims["sub"], "access", ACCESS_TTL)})
        if path == "/ai/v1/img2msk":
            started = time.time()
            form = BytesParser(policy=HTTP).parsebytes(
                b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + self.body())
            if check_token(self.headers.get("Authorization"), "access") is None:
                return self.send(422, {"msg": "Invalid or expired access token", "type": "token_error"})
            parts = {p.get_param("name", header="content-disposition"): p.get_payload(decode=True)
                     for p in form.iter_parts()} if form.is_multipart() else {}
            image = parts.get("image") or b""
            try:
                decode = decode_png if image.startswith(b"\x89PNG") else decode_jpeg
                width, height, pixels = decode(image)
            except (ValueError, IndexError, KeyError, StopIteration, UnboundLocalError, struct.error):
                return self.send(422, {"msg": "image must be a baseline JPEG or an 8-bit PNG", "type": "validation_error"})
            mask = encode_png(width, height, foreground_mask(width, height, pixels), 0)
            return self.send(200, {"id": uuid.uuid4().hex,
                                   "metadata": {"service": "rmbg", "execution_time": int((time.time() - started) * 1000),
                                                "extra": None},
                                   "artifacts": [{"mime": "image/png", "base64": base64.b64encode(mask).decode()}]})
        if path == "/image/generate":
            if not self.headers.get("X-API-Key"):
                return self.send(401, {"detail": "X-API-Key is required"})
            params = json.loads(self.body() or b"{}")
            if not isinstance(params.get("prompt"), str):
                return self.send(422, {"detail": "prompt is required"})
            width, height = params.get("width") or 512, params.get("height") or 512
            task_id = uuid.uuid4().hex
            with LOCK:
                TASKS[task_id] = {"state": "completed", "width": width, "height": height,
                                  "png": prompt_image(params["prompt"], width, height)}
            answer = self.task_json(task_id)
            answer.update(state="queued", result=None)
            return self.send(200, answer)
        self.body()
        self.send(404, {"detail": "Not Found"})

    def do_GET(self):
        path = self.path.split("?")[0]
        if path.startswith("/image/status/") and path[14:] in TASKS:
            if not self.headers.get("X-API-Key"):
                return self.send(401, {"detail": "X-API-Key is required"})
            return self.send(200, self.task_json(path[14:]))
        if path.startswith("/image/files/") and path[13:-4] in TASKS:
            return self.send(200, TASKS[path[13:-4]]["png"], "image/png")
        self.send(404, {"detail": "Not Found"})

    def log_message(self, *args):
        pass


def main():
    global ACCESS_TTL, REFRESH_TTL
    parser = argparse.ArgumentParser()
    parser.add_argument("port", type=int)
    parser.add_argument("--access-ttl", type=int, default=ACCESS_TTL)
    parser.add_argument("--refresh-ttl", type=int, default=REFRESH_TTL)
    args = parser.parse_args()
    ACCESS_TTL, REFRESH_TTL = args.access_ttl, args.refresh_ttl
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"backend stand-in listening on {args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
