#!/bin/bash
# Build step run by Maven: unpacks the AAR dependencies, puts their classes on the class path,
# links the resources with aapt into R classes and the apk that Robolectric loads.
set -e
T=target; A=$T/aar
rm -rf $A $T/r; mkdir -p $A $T/r $T/classes $T/test-classes/com/android/tools
for f in $T/aars/*/*.aar; do
    d=$A/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x META-INF/MANIFEST.MF; done
done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/*/AndroidManifest.xml | sort -u | paste -sd:)
res=$(for d in $A/*/res; do [ -d "$d" ] && echo -n " -S $d"; done)
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -J $T/r -F $T/resources.apk --extra-packages "$pkgs" -S src/main/res $res
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
    > $T/test-classes/com/android/tools/test_config.properties
