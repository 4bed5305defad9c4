#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs' classes, fetches turf.js, and runs aapt for R and the resource apk.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # $1 folder of .aar files, $2 classes folder
    mkdir -p "$2"
    local tmp=$target/aar/tmp
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        local stamp=$2/.unpacked-$(basename "$aar")
        [ -e "$stamp" ] && continue
        rm -rf "$tmp" && mkdir -p "$tmp/x"
        unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
        for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            [ -e "$jar" ] || continue
            unzip -q -o "$jar" -d "$tmp/x" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class'
            if [ -d "$tmp/x/META-INF/services" ]; then
                mkdir -p "$2/META-INF/services"
                for s in "$tmp"/x/META-INF/services/*; do cat "$s" >> "$2/META-INF/services/$(basename "$s")"; echo >> "$2/META-INF/services/$(basename "$s")"; done
                rm -rf "$tmp/x/META-INF/services"
            fi
            cp -r "$tmp/x/." "$2/"
            rm -rf "$tmp/x" && mkdir -p "$tmp/x"
        done
        touch "$stamp"
    done
    rm -rf "$tmp"
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

extra=$target/res-extra
if [ ! -s "$extra/raw/turf.js" ]; then
    mkdir -p "$extra/raw" "$target/npm"
    (cd "$target/npm" && npm pack --silent @turf/turf@6.5.0 >/dev/null && tar xzf turf-turf-6.5.0.tgz package/turf.min.js)
    cp "$target/npm/package/turf.min.js" "$extra/raw/turf.js"
fi

mkdir -p "$target/generated-sources/r" "$target/aapt"
aapt package -f -m --non-constant-id --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" -S "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/aapt/resources.apk"
