#!/usr/bin/env python3
"""Writes a small placeholder PNG: one solid shape on a transparent ground.

usage: png.py OUT.png SHAPE RRGGBB [SIZE]
SHAPE: circle | triangle | square | diamond
"""
import struct
import sys
import zlib


def inside(shape, x, y, n):
    c = (n - 1) / 2.0
    if shape == "circle":
        return (x - c) ** 2 + (y - c) ** 2 <= (n * 0.45) ** 2
    if shape == "triangle":  # point up
        top, bottom = n * 0.08, n * 0.9
        if y < top or y > bottom:
            return False
        half = (y - top) / (bottom - top) * n * 0.45
        return abs(x - c) <= half
    if shape == "diamond":
        return abs(x - c) + abs(y - c) <= n * 0.45
    return n * 0.1 <= x <= n * 0.9 and n * 0.1 <= y <= n * 0.9  # square


def png(path, shape, rgb, n=48):
    color = bytes.fromhex(rgb)
    rows = b"".join(b"\0" + bytes(1 if inside(shape, x, y, n) else 0 for x in range(n))
                    for y in range(n))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    data = (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", n, n, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"\0\0\0" + color)
            + chunk(b"tRNS", b"\0")
            + chunk(b"IDAT", zlib.compress(rows, 9))
            + chunk(b"IEND", b""))
    with open(path, "wb") as f:
        f.write(data)


if __name__ == "__main__":
    png(sys.argv[1], sys.argv[2], sys.argv[3], int(sys.argv[4]) if len(sys.argv) > 4 else 48)
