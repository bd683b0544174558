#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied into <build>/aar: their classes go into
# <build>/classes, and Debian's aapt links their resources with the app's, making R for the app,
# its library package and each AAR's package, and the resource table Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$base/target}
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-x"
res=(); [ -d "$base/src/main/assets" ] && res+=(-A "$base/src/main/assets"); pkgs=cn.brarilin.field_lib:cn.brarilin.qrscaner
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$out/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
# AARs of the tests alone (Robolectric's androidx.test parts): classes only
for aar in "$out"/aar-test/*.aar; do
  [ -f "$out/aar/$(basename "$aar")" ] && continue
  mkdir -p "$out/test-classes" && unzip -p "$aar" classes.jar > "$out/aar-x/test.jar" && unzip -qo "$out/aar-x/test.jar" -d "$out/test-classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$pkgs"
