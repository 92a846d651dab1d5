#!/bin/sh
# Run by the build (maven-antrun-plugin): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes beside the app's (test-only ones beside the tests'), runs aapt over the app's
# and their resources, and tells Robolectric where the manifest and resources are.
set -e
t=$1
res=""; pkgs=""
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for a in "$t"/aar/test/*.aar; do
    n=$(basename "$a" .aar); d="$t/aar/unpacked/$n"
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    if [ -f "$t/aar/main/$n.aar" ]; then out="$t/classes"; else out="$t/test-classes"; fi
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    if [ "$out" = "$t/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "${pkgs#:}"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=xyz.raldalix.spotifydownloader
END
