#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aar (and target/aar-test) and lets Debian's aapt make R
# and target/resources.ap_ from the app's manifest, res and assets with the AARs' res.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
unpack() { # aar, classes dir
    local d="$t/aar-x/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$2" -x "META-INF/*" 2>/dev/null || true; fi
    done
}
for a in "$t"/aar/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/aar-test/*.aar; do if [ -f "$a" ]; then unpack "$a" "$t/test-classes"; fi; done
res=(); pkgs=()
for d in "$t"/aar-x/*/; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
