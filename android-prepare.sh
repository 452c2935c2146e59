#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts each AAR's classes where javac and surefire see them,
# makes R and the resource file with Debian's aapt, and writes the config through which Robolectric finds the app.
set -e
cd "$(dirname "$0")"
T=target; rm -rf $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=''; PKGS=''
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename $f .aar); [ -d $d ] || unzip -qo $f -d $d
  case $d in *monitor*|*espresso*) OUT=$T/test-classes;; *) OUT=$T/classes;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $OUT -x 'META-INF/*'
  [ -d $d/res ] && RES="$RES -S $d/res"
  P=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$P" ] && PKGS="$PKGS:$P"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${PKGS#:}
B=$(pwd)
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=in.priravex.app\n' \
  $B/src/main/AndroidManifest.xml $B/src/main/assets $B/$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
