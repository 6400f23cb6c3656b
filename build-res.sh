#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class paths and makes R
# and the resource APK with Debian's aapt. Arguments: target dir, app package, framework-res.apk.
set -euo pipefail
target=$1 package=$2 framework=$3
base=$(cd "$(dirname "$0")" && pwd)
res_args=() extra=()
for kind in aar aar-test; do
  classes=$target/classes
  [ "$kind" = aar-test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    # The test copy holds the runtime AARs too: only the test-only ones are unpacked from it.
    [ "$kind" = aar-test ] && [ -e "$target/aar/$(basename "$aar")" ] && continue
    dir=$target/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ "$kind" = aar ] && [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ "$kind" = aar ] && [ -s "$dir/R.txt" ]; then
      extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p "$target/generated-sources/r"
extra_list=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" --custom-package "$package" \
  ${extra_list:+--extra-packages "$extra_list"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
