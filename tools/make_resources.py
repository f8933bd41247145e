#!/usr/bin/env python3
"""Writes the binary resources of src/main/resources and lists every file in /flen.txt.

Formats: ../shared notes on resources; /flen.txt lines are `name size` + CR LF, every file read
by size (readAll, readShorts, readInts, lookupValue) must be listed with its leading '/'.
"""
import math, os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def tables():
    # 64 x LE16 quarter-wave sine, 256 angle units per turn
    write('sintab.bin', b''.join(struct.pack('<H', round(65536 * math.sin(2 * math.pi * k / 256)))
                                 for k in range(64)))
    # 8 segment (start, delta) pairs, one 64-bit step mask, the four diagonal answers
    f = [round(math.atan((k + 0.5) / 64) * 128 / math.pi) for k in range(65)]
    bits = ''.join(str(f[n + 1] - f[n]) for n in range(64))
    mask = bytes(int(bits[i:i + 8], 2) for i in range(0, 64, 8))
    head = bytes.fromhex('40ff0001c00100ff400180ffc0ff8001')
    write('atan.bin', head + mask + bytes([32, 0, 224, 0, 96, 0, 160, 0]))


def flen():
    names = sorted(n for n in os.listdir(OUT) if n != 'flen.txt')
    lines = ''.join('/%s %d\r\n' % (n, os.path.getsize(os.path.join(OUT, n))) for n in names)
    write('flen.txt', lines.encode('latin-1'))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    tables()
    flen()
