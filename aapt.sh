#!/usr/bin/env bash
# Compiles the app's resources with those of Capacitor and the AARs (target/aar/*.aar) into one
# resource apk, writes R for every package, merges the assets and tells Robolectric where they are.
# Each AAR's classes (classes.jar and libs/*.jar) go to target/classes, as an apk's dex holds them.
# Usage: bash aapt.sh [APP_ID]   (the installed package name, as a build variant's applicationId)
set -euo pipefail
cd "$(dirname "$0")"
app_id=${1:-com.leo.restaurantpos.kiosk}
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
framework=/usr/share/android-framework-res/framework-res.apk

res_args=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for file in "$out"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -d "$aar/res" ] || continue
  # aapt1 reads no aapt2-style <id name="x"/>.
  grep -rl '<id name=' "$aar/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
  res_args+=(-S "$aar/res")
done

rm -rf "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/assets" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
cp -r "$cap/assets/." "$out/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors -I "$framework" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$out/assets" \
  --extra-packages "$packages" --rename-manifest-package "$app_id" \
  -J "$out/generated-sources/r" -F "$out/resources.apk"

here=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/$out/assets
android_resource_apk=$here/$out/resources.apk
android_custom_package=com.leo.restaurantpos.kiosk
PROPS
