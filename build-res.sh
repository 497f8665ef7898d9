#!/bin/bash
# Unpacks the support library AARs (classes for javac and the tests, res for aapt), then makes R and the
# resource APK with Debian's aapt, and tells Robolectric where they are (test_config.properties).
set -e
B="$1"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
S=() ; P=()
for f in "$B"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d="$B/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then
      unzip -qo "$d/classes.jar" -d "$B/classes" -x "META-INF/*" || [ $? = 11 ]  # 11: nothing but META-INF
    fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -J "$B/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" -A src/main/assets -I "$FW" --extra-packages "$EXTRA" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zenreVex.djsholawatremix
PROPS
