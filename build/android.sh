#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), then has
# Debian's aapt make R for the app and each library and pack the resources Robolectric loads.
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
out=$root/target
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r"
res=""
packages=""
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S stubs/res $res -A src/main/assets \
    --extra-packages "${packages#:}" -J "$out/generated-sources/r" -F "$out/resources.ap_"
# The app keeps its own Manifest.java.
rm -f "$out/generated-sources/r/marathon/marathon/Manifest.java"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=marathon.marathon
PROPERTIES
