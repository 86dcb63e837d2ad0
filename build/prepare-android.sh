#!/bin/bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes into target/classes (Maven leaves AARs off the class path), and
# runs Debian's aapt over the app's resources and the AARs' to write R.java and the resource APK
# that Robolectric loads.
set -euo pipefail
base=$1
out=$2
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/tmp"
res=()
packages=()
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  # aapt v1 rejects the <id> tags of lifecycle and savedstate; res/values/ids.xml declares their ids.
  case "$(basename "$dir")" in lifecycle-*|savedstate-*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
  # Every library whose classes read their own R class gets one.
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$extra" -S "$base/src/main/res" "${res[@]}" 2>&1 \
  | { grep -v 'nothing matches overlay file' || true; }
test -f "$out/resources.ap_"
