#!/bin/bash
# Build step run by pom.xml: unpacks each AAR's classes.jar onto the class path (test-only
# AARs onto the test class path), then links the app's resources with every AAR's res/ through
# aapt, which writes R for the app and for each library package.
# Usage: aapt.sh <aars> <test aars> <target> <src/main> <framework-res.apk>
set -e
aars=$1 testaars=$2 target=$3 main=$4 fw=$5
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() packages=()
unpack() { # aar, classes folder
    local d="$target/aar/$(basename "$1" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
}
for a in "$aars"/*.aar; do unpack "$a" "$target/classes"; done
for a in "$testaars"/*.aar; do [ -e "$a" ] && [ ! -e "$aars/$(basename "$a")" ] && unpack "$a" "$target/aar-test-classes"; done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$target/generated-sources/r" \
    -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" "${assets[@]}" -I "$fw" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$main/AndroidManifest.xml" \
    > "$target/test-classes/com/android/tools/test_config.properties"
