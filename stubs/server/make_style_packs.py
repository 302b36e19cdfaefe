#!/usr/bin/env python3
"""Makes the stub content server's served style packs and their previews (run from the worktree root).

Each style pack is stubs/content/cdn.content.example/biz/20/biz_style_v9_<id>.zip, the URL the app
downloads a style from (AppPackage.buildZipPath on the CDN of PosterCdnUrls): descriptor.json (the Style
JSON that StyleParser reads) and its page's files under 1/ (a page's folder). The descriptor and the
poster image are encrypted as the app reads them: each byte XORed with the repeating key of the
stand-in key table psndk.PackKeyTable, hex SHA-256 of the style id's text (NDKBridge.getKey(id)). The
preview is biz/previews/3/style_preview_<id>.jpg; a video style (the config's category video_styles)
also has a one-second video preview, style_preview_<id>.mp4, encrypted the same way (its preview
dialog plays it through the key). Images and the video are made with ffmpeg.

    python3 stubs/server/make_style_packs.py
"""
import hashlib
import json
import os
import subprocess
import tempfile
import zipfile

CONTENT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "content", "cdn.content.example", "biz")

# id: (background, photo colour, text, text colour)
STYLES = {
    1000103: (0xFF6A1B9A, "0xF06292", "Happy birthday", "#ffd400"),
    1000104: (0xFF0D47A1, "0x4FC3F7", "Summer sale", "#ff5722"),
    1000105: (0xFF1B5E20, "0xAED581", "Page one", "#ffffff"),
    1000106: (0xFF37474F, "0xFFB300", "Quarterly report", "#ffffff"),
    1000109: (0xFF1B5E20, "0xFFB74D", "Party night", "#ffffff"),
}
VIDEO_STYLES = (1000109,)

# id: (background, text, text colour) of a second page, which has no files
SECOND_PAGES = {
    1000105: (0xFFB71C1C, "Page two", "#ffeb3b"),
}


def crypt(data, style_id):
    key = hashlib.sha256(str(style_id).encode()).hexdigest().encode()
    return bytes(b ^ key[i % len(key)] for i, b in enumerate(data))


def draw(out, size, colour, boxes=()):
    filters = ",".join("drawbox=x=%d:y=%d:w=%d:h=%d:color=%s:t=fill" % box for box in boxes) or "null"
    subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=%s:s=%s" % (colour, size),
                    "-vf", filters, "-frames:v", "1", "-q:v", "3", "-bitexact", out], check=True)
    with open(out, "rb") as f:
        return f.read()


def main():
    os.makedirs(os.path.join(CONTENT, "20"), exist_ok=True)
    for style_id, (background, photo, text, text_colour) in STYLES.items():
        descriptor = {
            "original_id": style_id,
            # the colour the style recommends for what is added to it (Style.colors)
            "recommended_colors": [int(text_colour[1:], 16) - (1 << 24)],
            "pages": [{
                "id": 0, "width": 1080, "height": 1350,
                "background": {"color": background - (1 << 32)},
                "files": [{"file": "#2_image.jpg", "typeName": "FREE_PHOTO",
                           "x1": 240, "y1": 150, "x2": 840, "y2": 750}],
                "strings": [{"text": text, "font_size": 120, "color": text_colour, "alignment": "center",
                             "x1": 90, "y1": 900, "x2": 990, "y2": 1150, "layerIndex": 3}],
            }],
        }
        if style_id in SECOND_PAGES:
            background2, text2, text_colour2 = SECOND_PAGES[style_id]
            descriptor["pages"].append({
                "id": 1, "width": 1080, "height": 1350, "background": {"color": background2 - (1 << 32)},
                "strings": [{"text": text2, "font_size": 120, "color": text_colour2, "alignment": "center",
                             "x1": 90, "y1": 600, "x2": 990, "y2": 850, "layerIndex": 2}],
            })
        with tempfile.TemporaryDirectory() as tmp:
            image = draw(os.path.join(tmp, "image.jpg"), "64x64", photo)
        draw(os.path.join(CONTENT, "previews", "3", "style_preview_%d.jpg" % style_id), "96x120",
                       "0x%06X" % (background & 0xFFFFFF),
                       [(21, 13, 54, 54, photo), (8, 85, 80, 16, text_colour.replace("#", "0x"))])
        if style_id in VIDEO_STYLES:
            with tempfile.TemporaryDirectory() as tmp:
                out = os.path.join(tmp, "preview.mp4")
                subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                                "color=c=0x%06X:s=96x120:r=10:d=1" % (background & 0xFFFFFF),
                                "-vf", "drawbox=x=8+t*40:y=40:w=40:h=40:color=%s:t=fill" % photo,
                                "-c:v", "mpeg4", "-q:v", "5", "-movflags", "+faststart",
                                "-fflags", "+bitexact", "-flags:v", "+bitexact", out], check=True)
                with open(out, "rb") as f:
                    video = f.read()
            with open(os.path.join(CONTENT, "previews", "3", "style_preview_%d.mp4" % style_id), "wb") as f:
                f.write(crypt(video, style_id))
        with zipfile.ZipFile(os.path.join(CONTENT, "20", "biz_style_v9_%d.zip" % style_id), "w") as pack:
            for name, data in (("descriptor.json", json.dumps(descriptor, indent=1).encode()),
                               ("1/#2_image.jpg", image)):
                pack.writestr(zipfile.ZipInfo(name, (2024, 5, 1, 0, 0, 0)), crypt(data, style_id))


if __name__ == "__main__":
    main()
