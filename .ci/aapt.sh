#!/bin/bash
# Unpacks each AAR's classes into the class folders and compiles the app's resources, with each
# main AAR's res/, by Debian's aapt into R.java (generated-sources/r) and resources.ap_.
set -e
B=$1
cd "$(dirname "$0")/.."
res=() pkgs=()
for kind in main test; do
  out=$B/classes; [ $kind = test ] && out=$B/test-classes
  mkdir -p "$out"
  for aar in "$B"/aars/$kind/*.aar; do
    [ -f "$aar" ] || continue
    d=$B/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1
    done
    if [ $kind = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$B/generated-sources/r" -F "$B/resources.ap_"
