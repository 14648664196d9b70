#!/usr/bin/env bash
# Called by Maven (generate-sources) in target/: unpacks the AARs that Maven copied into aar/,
# puts their classes on the class path (classes/), and has aapt make R and resources.ap_.
# Arguments: project folder, framework-res.apk.
set -e
base=$1
mkdir -p classes generated-sources/r assets
pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$a")")
  if [ -f "$d/classes.jar" ]; then (cd classes && jar xf "../$d/classes.jar"); fi
  if [ -f "$d/R.txt" ]; then
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$2" \
  -S "$base/src/main/res" -S aar/com.android.support.appcompat-v7/res \
  -S aar/com.android.support.support-compat/res -S aar/com.android.support.coordinatorlayout/res \
  --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
