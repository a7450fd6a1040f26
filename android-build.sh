#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build folder as its argument. Opens the AARs that the
# dependency plugin copied: their classes go into the classes folder, and Debian's aapt makes R and
# the resource apk from this project's resources and those of appcompat-v7 and the libraries that
# its resources use. Robolectric finds manifest and resource apk through test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
target=$(cd "$1" && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

cd "$target/aar"
for aar in *.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir "$dir"
    (cd "$dir" && jar xf "../$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$target/aar/$dir/classes.jar")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    -S com.android.support.appcompat-v7-*/res \
    -S com.android.support.support-compat-*/res \
    -S com.android.support.coordinatorlayout-*/res \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.belrarix.nativeuart.nativeuart
PROPERTIES
