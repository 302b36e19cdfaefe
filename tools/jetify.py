#!/usr/bin/env python3
"""What the Android Gradle plugin's jetifier does for a library built on the pre-AndroidX support
library (Mosby 3): rewrites the support class names in a jar's class files to their AndroidX names.

    python3 tools/jetify.py classes.jar     (rewritten in place)

Only the names below are mapped (the ones such libraries use); class files keep their layout, only
CONSTANT_Utf8 entries change.
"""
import struct
import sys
import zipfile

MAP = [  # longest prefix first
    ("android/support/v7/app/AppCompatActivity", "androidx/appcompat/app/AppCompatActivity"),
    ("android/support/v4/util/ArrayMap", "androidx/collection/ArrayMap"),
    ("android/support/v4/view/AbsSavedState", "androidx/customview/view/AbsSavedState"),
    ("android/support/v4/os/", "androidx/core/os/"),
    ("android/support/v4/app/", "androidx/fragment/app/"),
    ("android/support/annotation/", "androidx/annotation/"),
]


def remap(text):
    for old, new in MAP:
        text = text.replace(old.encode(), new.encode()) if isinstance(text, bytes) else text.replace(old, new)
    return text


def jetify_class(data):
    out = bytearray(data[:10])
    count = struct.unpack(">H", data[8:10])[0]
    pos, i = 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:  # Utf8: u2 length + bytes
            n = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            s = remap(data[pos + 3:pos + 3 + n])
            out += bytes([1]) + struct.pack(">H", len(s)) + s
            pos += 3 + n
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5,
                    19: 3, 20: 3}[tag]
            out += data[pos:pos + size]
            pos += size
            if tag in (5, 6):  # long and double take two slots
                i += 1
        i += 1
    return bytes(out + data[pos:])


def main(path):
    with zipfile.ZipFile(path) as z:
        entries = [(e, z.read(e)) for e in z.infolist()]
    with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as z:
        for e, data in entries:
            name = e.filename
            if name.endswith(".class") and b"android/support/" in data:
                data, name = jetify_class(data), remap(name)
            z.writestr(name, data)


if __name__ == "__main__":
    main(sys.argv[1])
