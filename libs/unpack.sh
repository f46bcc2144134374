#!/usr/bin/env bash
# Unpacks each AAR in $1/aars: classes.jar and libs/*.jar into $1/classes, res/ and the manifest
# into $1/aar-res/<name>/, and the library's package into $1/aar-res/packages.txt (for aapt).
set -euo pipefail
out=$1
rm -rf "$out/aar-res" "$out/aar-tmp"
mkdir -p "$out/classes" "$out/aar-res" "$out/aar-tmp"
: > "$out/aar-res/packages.txt"
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  tmp="$out/aar-tmp/$name"
  mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class'
  done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mkdir -p "$out/aar-res/$name"
    cp -r "$tmp/res" "$out/aar-res/$name/res"
    # aapt 1 reads <item type="id" name=".."/> where AARs write <id name=".."/>
    find "$out/aar-res/$name/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$out/aar-res/packages.txt"
  fi
done
rm -rf "$out/aar-tmp"
