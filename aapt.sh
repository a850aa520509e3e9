#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that pom.xml copies to target/aar, puts
# their classes on the class paths and links their res with the app's in one aapt run, giving the R
# classes and the resource APK and test config that Robolectric reads.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  n=$(basename "$aar" .aar) out=$t/classes
  d=$t/aar/x/$n
  if [[ $aar == */test/* ]]; then
    [ -e "$t/aar/main/$n.aar" ] && continue
    out=$t/test-classes
  fi
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
    # aapt1 takes no <id name=".."/> shorthand
    [ ! -d "$d/res/values" ] || sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
  fi
  [ "$out" = "$t/classes" ] || continue
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=info.welrinix.www\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
