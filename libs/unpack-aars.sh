#!/bin/bash
# Unzips each AAR copied to target/aar-files into target/aars/<group>.<artifact>-<version>/, puts its
# classes.jar and libs/*.jar into target/classes, and lists each AAR's dir and package (from its
# AndroidManifest.xml) in aar-packages.txt for the resource step.
set -e
cd "$(dirname "$0")"
mkdir -p target/aars target/classes
: > aar-packages.txt.tmp
for f in target/aar-files/*.aar; do
  d=target/aars/$(basename "$f" .aar)
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d target/classes -x module-info.class 'META-INF/MANIFEST.MF' 'META-INF/versions/*/module-info.class'
  done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  echo "$(basename "$d") $pkg" >> aar-packages.txt.tmp
done
sort aar-packages.txt.tmp > aar-packages.txt; rm aar-packages.txt.tmp
