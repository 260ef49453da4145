#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs, puts their
# classes on the class paths, and makes R and the resource package (target/app.ap_) with aapt.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/tmp" "$target/aar/x"

res_args=()
packages=()
for aar in "$target"/aar/test/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar/x/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    # Main AARs go on every class path; the ones only tests use (androidx.test) on the tests'.
    if [ -f "$target/aar/main/$name.aar" ]; then
        classes="$target/classes"
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        package="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)"
        [ -n "$package" ] && packages+=("$package")
    else
        classes="$target/test-classes"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
done

mkdir -p "$target/generated-sources/r"
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.midato.cpumeter
PROPS
