#!/bin/bash
# Unzips each AAR copied to target/aar-files into target/aars/<group>.<artifact>-<version>/ (the
# resource step reads their res/, R.txt and manifests there) and puts its classes.jar and
# libs/*.jar into target/classes.
set -e
cd "$(dirname "$0")"
mkdir -p target/aars target/classes
for f in target/aar-files/*.aar; do
  d=target/aars/$(basename "$f" .aar)
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then
      unzip -qo "$j" -d target/classes -x module-info.class 'META-INF/MANIFEST.MF' 'META-INF/versions/*/module-info.class'
    fi
  done
done
