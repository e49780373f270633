#!/usr/bin/env bash
# Build step run by Maven (initialize phase): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes into the app's classes (androidx.test's into the test classes), runs aapt
# once over the app's and the AARs' resources (R.java for the app and every library package, and
# the binary resource package that Robolectric reads) and writes Robolectric's
# test_config.properties.
set -euo pipefail
out="$1" classes="$2" test_classes="$3"
root="$(cd "$(dirname "$0")/.." && pwd)"
rm -rf "$out/unpacked" "$out/r"
mkdir -p "$out/unpacked" "$out/r" "$classes" "$test_classes/com/android/tools"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$out/unpacked/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case "$name" in
        androidx.test*) (cd "$test_classes" && jar xf "$dir/classes.jar") ;;
        *)
            if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "$dir/classes.jar"); fi
            if [ -d "$dir/res" ]; then
                res_args+=(-S "$dir/res")
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi ;;
    esac
done
rm -rf "$classes/META-INF" "$test_classes/META-INF"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$test_classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.jalvora.id_270760132013458521
PROPS
