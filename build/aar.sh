#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the .aar libraries that Maven resolved,
# puts their classes into target/classes, and has aapt make R.java for the app and every library
# package, and the resource package (target/app.ap_) that Robolectric reads.
# Arguments: target directory, local Maven repository, framework-res.apk.
set -e
target=$1; repo=$2; frameworkres=$3
classes=$target/classes
mkdir -p "$classes" "$target/aar" "$target/generated-sources/r" "$target/test-aar-classes"
resargs=(); pkgs=()
for f in $(tr ':' '\n' < "$target/main-classpath.txt" | grep '\.aar$'); do
    art=$(dirname "$(dirname "${f#$repo/}")")
    dir=$target/aar/$(dirname "$art" | tr / .).$(basename "$art")
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$f" -d "$dir"
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$classes" -x 'META-INF/MANIFEST.MF'; fi
        done
    fi
    if [ -d "$dir/res" ]; then resargs+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
for f in "$target"/test-aar/*.aar; do
    if [ -f "$f" ]; then
        unzip -p "$f" classes.jar > "$target/test-aar/classes.tmp"
        unzip -qo "$target/test-aar/classes.tmp" -d "$target/test-aar-classes"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
    -A src/main/assets -I "$frameworkres" -J "$target/generated-sources/r" -F "$target/app.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
