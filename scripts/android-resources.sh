#!/usr/bin/env bash
# Puts the support libraries' AARs on the class paths and makes R.java and the resource apk with
# aapt. Maven runs it in generate-sources, after dependency:build-classpath wrote target/aars.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-libs" "$out/generated-sources/r"
res=()
n=0
IFS=: read -ra aars < "$out/aars.txt" || true  # the file ends without a newline
for aar in "${aars[@]}"; do
    n=$((n + 1))
    dir="$out/aar/$n"   # two different AARs share the name runtime-1.1.1.aar: one folder each
    unzip -qo "$aar" -d "$dir"
    dest="$out/classes"
    case "$aar" in */androidx/test/*) dest="$out/test-libs" ;; esac  # test scope: surefire adds it
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages android.support.compat:android.support.constraint:android.support.coordinatorlayout:android.support.design:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"
