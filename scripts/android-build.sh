#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources (Maven puts no AAR on a class path):
# unpacks the AARs in target/aar into target/classes, compiles their resources and the app's with
# aapt2, links them into target/resources.ap_ (which Robolectric loads) and writes the libraries'
# R classes to target/generated-sources/r. The app's own R is the hand-written one in src/main/java.
# Usage: android-build.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=target
rm -rf "$out/aar-unpacked" "$out/flat" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/aar-unpacked" "$out/flat" "$out/generated-sources/r"
libraries=()
packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar-unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$out/flat/$name.flata"
    libraries+=(-R "$out/flat/$name.flata")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt2 compile --dir src/main/res -o "$out/flat/app.flata"
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml -A src/main/assets \
  "${libraries[@]}" -R "$out/flat/app.flata" --auto-add-overlay \
  --java "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -o "$out/resources.ap_"
rm -f "$out/generated-sources/r/com/ZalleNex/TechnoCloud/R.java"
