#!/bin/sh
# Run by Maven in generate-sources, from the project root: unpacks the AARs that Maven copied
# (their classes into target/classes, test-only ones into target/test-classes), makes the R
# classes and the resources apk with Debian's aapt, and writes Robolectric's test_config.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES="-S src/main/res"
PACKAGES=com.galratec.relativeui
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/test-classes $T/generated-sources/r $T/generated-test-resources/com/android/tools
for kind in aars test-aars; do
  dest=$T/classes
  [ $kind = test-aars ] && dest=$T/test-classes
  for aar in $T/$kind/*.aar; do
    [ -f "$aar" ] || continue
    dir=$T/aar-unpacked/$kind-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $dest
    done
    if [ $kind = aars ]; then
      [ -d "$dir/res" ] && RES="$RES -S $dir/res"
      PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK $RES \
  -A src/main/assets -J $T/generated-sources/r --extra-packages $PACKAGES -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lorrarix.svscanner\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/generated-test-resources/com/android/tools/test_config.properties
