#!/usr/bin/env bash
# Compiles src/main/AndroidManifest.xml and src/main/res, with each AAR's res unpacked by
# ../libs, into $2/resources.ap_ and the R classes of the app and of every library package
# (Debian's aapt 1, linked against framework-res.apk). The four R.java files committed in
# src/main/java are kept: their generated twins are dropped, and res/values/public.xml pins
# their ids. Robolectric finds the apk and manifest through test_config.properties.
# It also empties the filtered source copy, so that a file put back on the exclusion list leaves it.
set -euo pipefail
root=$1
target=$2
libs="$root/libs/target"
gen="$target/generated-sources/r"
rm -rf "$gen" "$target/filtered-src"
mkdir -p "$gen" "$target/test-classes/com/android/tools"
res_args=(-S "$root/src/main/res")
for d in "$libs"/aar-res/*; do res_args+=(-S "$d"); done
packages=$(cat "$libs/aar-packages.txt" "$root/app/r-packages.txt" | grep -v '^$' | sort -u | paste -sd: -)
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_"
for committed in $(cd "$root/src/main/java" && find . -name R.java); do
    rm -f "$gen/$committed"
done
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.ixtefen.game.fcmobilevn
PROPS
