#!/bin/sh
# Run by exec-maven-plugin in generate-sources (cwd = ${basedir}), after
# maven-dependency-plugin:copy-dependencies has put every resolved AAR in target/aars.
set -eu
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S="-S src/main/res"; PKGS=""
for a in $T/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'     # AAR classes -> compile + test class path
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && S="$S -S $d/res"   # library res, linked as overlays
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -I $FW \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${PKGS#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.myApps
P
