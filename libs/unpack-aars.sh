#!/usr/bin/env bash
# Unpacks each AAR in $1/aars: its classes into $1/classes (packaged as this module's jar),
# its res/ into $1/aar-res/<name> made readable by Debian's aapt 1, and its manifest package
# into $1/aar-packages.txt (for aapt's --extra-packages). androidx.test's AARs, which only
# the tests need, go into $1/test-libs.jar instead.
set -euo pipefail
target=$1
rm -rf "$target/aar-res" "$target/aar-tmp"
rm -rf "$target/test-classes-aar"
mkdir -p "$target/classes" "$target/aar-res" "$target/aar-tmp" "$target/test-classes-aar"
: > "$target/aar-packages.txt"
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    tmp="$target/aar-tmp/$name"
    mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    out="$target/classes"
    case "$name" in androidx.test.*) out="$target/test-classes-aar";; esac
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'; fi
    done
    [ "$out" = "$target/classes" ] || continue
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        mv "$tmp/res" "$target/aar-res/$name"
        find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    fi
    sed -n -E 's/.*package="([^"]+)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$target/aar-packages.txt"
done
rm -rf "$target/aar-tmp"
(cd "$target/test-classes-aar" && zip -q -r ../test-libs.jar .)
