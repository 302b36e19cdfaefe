#!/usr/bin/env python3
"""Makes the stub content server's add-on pack archives (run from the worktree root).

The app downloads an add-on pack from the CDN as <sku>.zip (ContentItem.getUrl on PosterCdnUrls'
server) and unpacks it with ZipPackParser into a folder of its own; the ids of its stickers or fonts
are the pack's startId..endId in the packs config (config.vendor.example/packs), one per file in
name order. Both archives are encrypted as the app reads them, with the keys of the stand-in key
table psndk.PackKeyTable (hex SHA-256 of the text the app passes, each byte XORed with the key byte
at its position, the key repeating):

- stickers_party.zip (pack 301, stickers): pack.xml, the descriptor PackDescriptorParser reads, and
  each sticker image are encrypted on their own from position 0 with the SKU's key
  (NDKBridge.getKey(sku)), as PackDescriptorParser and StickersStore.getPackKey read them. Its six
  stickers are one past the five a pack gives free (StickersStore.loadPack): the sixth carries the
  pack's id, so it is locked while the pack is.
- fonts_handwritten.zip (pack 302, fonts): every byte of the archive's entries, in entry order, is one
  stream under the pack id's key (KeyStreamCipher(packId), NDKBridge.getKeyOld), which ZipPackParser
  decrypts while unpacking. The fonts are two of the bundled fonts under the pack's own names.
- textures_plain.zip (pack 303, textures of content type 5): laid out and encrypted as the sticker
  pack (pack.xml and each image on its own under the SKU's key), as PackDescriptorParser and
  TextureRepository.loadPackBitmap (getPackKey) read them; texture ids are startId..endId, one per
  file in pack.xml's order. Its three textures are plain squares of one colour each.
- gifs_fun.zip (pack 371, GIFs of content type 17, in the config's category 9001 "Fun GIFs"): laid out
  as ZipPackParser and PackDescriptorParser read a pack whose SKU names "gif": every byte of the
  entries is one stream under the pack id's key, as the font pack, and pack.xml under it is plain
  (no SKU key). GifFragment adds the pack folder's first file in pack.xml as a GIF layer: one plain
  GIF of one colour.

    python3 stubs/server/make_addon_packs.py
"""
import hashlib
import os
import struct
import zipfile
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..")
CDN = os.path.join(ROOT, "stubs", "content", "cdn.content.example")
FONTS = os.path.join(ROOT, "src", "main", "assets", "fonts")


def key_for(text):
    return hashlib.sha256(text.encode()).hexdigest().encode()


def crypt(data, key, position=0):
    out = bytes(b ^ key[(position + i) % len(key)] for i, b in enumerate(data))
    return out, (position + len(data)) % len(key)


def png(size, rgba, inner=None):
    """A size x size PNG in one colour, with an optional square of another colour in its middle."""
    rows = b""
    for y in range(size):
        row = b"\0"
        for x in range(size):
            middle = inner and size // 4 <= x < size * 3 // 4 and size // 4 <= y < size * 3 // 4
            row += bytes(inner if middle else rgba)
        rows += row

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def gif(size, rgb):
    """A size x size GIF in one colour: 2-bit LZW codes, a clear code before every two pixels so codes stay 3 bits."""
    codes = []
    for i in range(size * size):
        codes += [4, 0] if i % 2 == 0 else [0]
    codes.append(5)
    bits = sum(code << (3 * i) for i, code in enumerate(codes))
    data = bits.to_bytes((3 * len(codes) + 7) // 8, "little")
    blocks = b"".join(bytes([len(data[i:i + 255])]) + data[i:i + 255] for i in range(0, len(data), 255))
    return (b"GIF89a" + struct.pack("<HHBBB", size, size, 0x81, 0, 0) + bytes(rgb) + bytes(9)
            + b"," + struct.pack("<HHHHB", 0, 0, size, size, 0) + b"\x02" + blocks + b"\0;")


def write_zip(name, entries):
    with zipfile.ZipFile(os.path.join(CDN, name), "w", zipfile.ZIP_DEFLATED) as archive:
        for entry, data in entries:
            info = zipfile.ZipInfo(entry, date_time=(2024, 5, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            archive.writestr(info, data)


def stickers():
    write_image_pack("stickers_party", 301, {
        "balloon.png": png(48, (230, 57, 70, 255), (255, 255, 255, 255)),
        "confetti.png": png(48, (255, 193, 7, 255), (33, 150, 243, 255)),
        "star.png": png(48, (0, 0, 0, 0), (156, 39, 176, 255)),
        "heart.png": png(48, (0, 0, 0, 0), (233, 30, 99, 255)),
        "moon.png": png(48, (0, 0, 0, 0), (255, 235, 59, 255)),
        "sun.png": png(48, (255, 152, 0, 255)),
    })


def textures():
    write_image_pack("textures_plain", 303, {
        "plain1.png": png(64, (0, 150, 136, 255)),
        "plain2.png": png(64, (63, 81, 181, 255)),
        "plain3.png": png(64, (205, 220, 57, 255)),
    })


def write_image_pack(sku, pack_id, images):
    key = key_for(sku)
    lines = ['<pack sku="%s" size="%d" id="%d">' % (sku, sum(map(len, images.values())), pack_id)]
    lines += ['<file name="%s" size="%d"/>' % (name, len(data)) for name, data in sorted(images.items())]
    lines += ["</pack>", ""]
    entries = [("pack.xml", crypt("\r\n".join(lines).encode(), key)[0])]
    entries += [(name, crypt(data, key)[0]) for name, data in sorted(images.items())]
    write_zip(sku + ".zip", entries)


def fonts():
    files = {}
    for source, name in (("Lora-Regular.ttf", "Handwritten-Regular.ttf"), ("Lora-Italic.ttf", "Handwritten-Italic.ttf")):
        with open(os.path.join(FONTS, source), "rb") as f:
            files[name] = f.read()
    write_stream_pack("fonts_handwritten", 302, files)


def gifs():
    write_stream_pack("gifs_fun", 371, {"fun.gif": gif(32, (255, 87, 34))})


def write_stream_pack(sku, pack_id, files):
    key = key_for(str(pack_id))
    lines = ['<pack sku="%s" size="%d" id="%d">' % (sku, sum(map(len, files.values())), pack_id)]
    lines += ['<file name="%s" size="%d"/>' % (name, len(data)) for name, data in sorted(files.items())]
    lines += ["</pack>", ""]
    position = 0
    entries = []
    for name, data in [("pack.xml", "\r\n".join(lines).encode())] + sorted(files.items()):
        encrypted, position = crypt(data, key, position)
        entries.append((name, encrypted))
    write_zip(sku + ".zip", entries)


if __name__ == "__main__":
    stickers()
    fonts()
    textures()
    gifs()
