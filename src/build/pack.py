#!/usr/bin/env python3
"""Builds the game's data from the text sources in src/main/data into the jar's root.

Usage: pack.py SOURCE_DIR OUTPUT_DIR
- images.txt: `PACK NAME WIDTHxHEIGHT[xFRAMES] RRGGBB[,RRGGBB...]` lines; each makes a blank placeholder
  PNG of FRAMES frames side by side, frame k in the k-th colour (PACK "-" puts it at the jar root).
- every other file in a folder PACK/ becomes an entry of PACK.pak, named "/" + its file name:
  *.s and pair files (*.ars, *.sps, *.sks) are UTF-8 text, stored with a BOM and CR line ends;
  tables (*.arm, *.spr, *.ski) are rows of numbers, stored as a 16-bit count and 16-bit cells;
  maps (*.m) are a header line, two layers of numbers and trigger lines (see 1.m).
"""
import os, struct, sys, zlib

def png(width, height, colors):
    # frames of width x height side by side, frame k in colors[k] (the last colour repeats)
    frames = max(1, len(colors))
    row = b"".join(colors[min(k, len(colors) - 1)] * width for k in range(frames))
    raw = b"".join(b"\0" + row for _ in range(height))
    width *= frames
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def text(data):
    lines = data.decode("utf-8").splitlines()
    return b"\xef\xbb\xbf" + "\r\n".join(lines).encode("utf-8")

def pairs(data):
    # one "label|value" pair a line; every token ends in '|'
    lines = [l for l in data.decode("utf-8").splitlines() if l]
    return b"\xef\xbb\xbf" + "".join(l + "|" for l in lines).encode("utf-8")

def table(data):
    rows = [[int(v) for v in l.split()] for l in data.decode("utf-8").splitlines() if l.strip() and not l.startswith("#")]
    return struct.pack(">H", len(rows)) + b"".join(struct.pack(">%dh" % len(r), *r) for r in rows)

def tile_map(data):
    lines = [l for l in data.decode("utf-8").splitlines() if l.strip() and not l.startswith("#")]
    cols, rows, tile_w, tile_h = (int(v) for v in lines[0].split())
    cells = [[int(v) for v in l.split()] for l in lines[1:1 + 2 * rows]]
    out = struct.pack(">4b", cols, rows, tile_w, tile_h)
    for r in range(rows):
        for c in range(cols):
            out += struct.pack(">2b", cells[r][c], cells[rows + r][c])
    triggers = [l.split() for l in lines[1 + 2 * rows:]]
    out += struct.pack(">b", len(triggers))
    for col, row, name in triggers:
        out += struct.pack(">hb", int(row) * cols + int(col), len(name)) + name.encode("ascii")
    return out

KINDS = {".s": text, ".ars": pairs, ".sps": pairs, ".sks": pairs, ".arm": table, ".spr": table,
         ".ski": table, ".m": tile_map}

def pack(entries):
    index = b"".join(struct.pack(">I", len(d)) + n.encode("ascii") + b"\r" for n, d in entries)
    data = b"".join(d for _, d in entries)
    return struct.pack(">III", 12 + len(index) + len(data), len(index), len(entries)) + index + data

def main(src, out):
    packs = {}
    for line in open(os.path.join(src, "images.txt"), encoding="utf-8"):
        if not line.strip() or line.startswith("#"):
            continue
        name_pack, name, size, color = line.split()
        dims = [int(v) for v in size.split("x")] + [1]
        colors = [bytes.fromhex(c) for c in color.split(",")]
        colors += colors[-1:] * (dims[2] - len(colors))
        image = png(dims[0], dims[1], colors)
        if name_pack == "-":
            open(os.path.join(out, name), "wb").write(image)
        else:
            packs.setdefault(name_pack, []).append((name, image))
    for name_pack in sorted(os.listdir(src)):
        folder = os.path.join(src, name_pack)
        if os.path.isdir(folder):
            for name in sorted(os.listdir(folder)):
                data = open(os.path.join(folder, name), "rb").read()
                packs.setdefault(name_pack, []).append((name, KINDS[os.path.splitext(name)[1]](data)))
    for name_pack, entries in packs.items():
        open(os.path.join(out, name_pack + ".pak"), "wb").write(pack(entries))

if __name__ == "__main__":
    os.makedirs(sys.argv[2], exist_ok=True)
    main(sys.argv[1], sys.argv[2])
