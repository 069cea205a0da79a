#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for: installs Capacitor from npm, unpacks
# the AARs that Maven copied to target/aar (classes into target/classes), links every resource with
# Debian's aapt into target/resources.apk and the libraries' R classes, merges the assets, and tells
# Robolectric where all of it is. Run by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf "$t/aar-x" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=() packages=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt is older than these libraries: it reads ids only as items, and knows no API 31 lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$d/res")
  fi
done

cp -r src/main/assets/. "$t/assets/"
cp "$cap/assets/native-bridge.js" "$t/assets/"

# The app's R is the committed R.java, so aapt writes its own R under Capacitor's package and one
# for each library.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.apk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_merged_assets=$PWD/$t/assets
PROPS
