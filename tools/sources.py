#!/usr/bin/env python3
"""Lays out the app's sources for the compilers, leaving out the first commit's files that are
still out of the build.

Usage: sources.py SRC_DIR OUT_OF_BUILD_LIST DEST_DIR
Each non-blank line of the list that is not a comment is a path relative to SRC_DIR; a path that
ends in '/' leaves out a whole folder. DEST_DIR is laid anew with hard links (copies where links
fail)."""
import os, shutil, sys

src, listing, dest = sys.argv[1:4]
out = set()
with open(listing) as f:
    for line in f:
        line = line.split('#', 1)[0].strip()
        if line:
            out.add(line)
folders = tuple(p for p in out if p.endswith('/'))
shutil.rmtree(dest, ignore_errors=True)
kept = 0
for root, _, files in os.walk(src):
    for name in files:
        path = os.path.join(root, name)
        rel = os.path.relpath(path, src)
        if rel in out or rel.startswith(folders):
            continue
        target = os.path.join(dest, rel)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        try:
            os.link(path, target)
        except OSError:
            shutil.copy2(path, target)
        kept += 1
print(f'sources.py: {kept} files in the build, {len(out)} entries out')
