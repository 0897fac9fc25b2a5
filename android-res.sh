#!/bin/bash
# Build helper, run by Maven in generate-sources: unpacks each AAR's classes onto the classpath
# (test-only AARs into target/test-classes), then compiles the app's and the AARs' resources with aapt
# into their R classes and target/android/resources.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar-res $T/classes $T/test-classes $T/android $T/test-config/com/android/tools
rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt
res=() pkgs=()
for aar in $T/aar/all/*.aar; do
    n=$(basename "$aar" .aar) d=$T/aar-res/$(basename "$aar" .aar) out=$T/test-classes
    [ -e $T/aar/main/$n.aar ] && out=$T/classes
    if [ ! -e $d/.done ]; then
        rm -rf $d && unzip -qo "$aar" -d $d
        for j in $d/classes.jar $d/libs/*.jar; do
            [ -f "$j" ] || continue
            unzip -qo "$j" -x 'META-INF/services/*' -d $out 2>/dev/null   # services are joined below
            for s in $(unzip -Z1 "$j" 'META-INF/services/*' 2>/dev/null | grep -v '/$'); do
                mkdir -p $out/META-INF/services && unzip -p "$j" "$s" >> $out/$s
            done
        done
        # aapt 10 reads neither the <id name="x"/> shorthand nor android:lStar (API 31)
        [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
        touch $d/.done
    fi
    [ -d $d/res ] && res+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/aapt -F $T/android/resources.ap_ -0 arsc
rm $T/generated-sources/aapt/dev/velratro/warroom/R.java   # the app's own R.java keeps its ids
sed -i 's/\(int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
    $T/generated-sources/aapt/androidx/core/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=dev.velratro.warroom\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/android/resources.ap_" > $T/test-config/com/android/tools/test_config.properties
