#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs of the class path, makes R and the
# resource table with Debian's aapt, writes Robolectric's test_config.properties, and
# gathers the app sources, less those listed in build/excluded-sources.txt.
set -euo pipefail
T=$1; CP=$2
BASE=$(cd "$(dirname "$0")/.." && pwd)
LIBS=$T/android-libs; RES=$T/aar-res; GEN=$T/generated-sources/r; SRC=$T/app-src
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ "$(cat "$T/android-libs.cp" 2>/dev/null)" != "$CP" ]; then
  rm -rf "$LIBS" "$RES" "$T/aars"; mkdir -p "$LIBS" "$RES" "$T/aars"
  : > "$T/aar-packages"
  for f in ${CP//:/ }; do
    case $f in *.aar) ;; *) continue ;; esac
    name=$(basename "$f" .aar); d=$T/aars/$name
    unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then
        unzip -qqo "$j" -d "$LIBS" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' || [ $? -eq 11 ]
      fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$RES/$name"
      # Debian's aapt refuses the short <id/> tag and knows no API 31 attribute lStar.
      find "$RES/$name" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> "$T/aar-packages"
  done
  echo "$CP" > "$T/android-libs.cp"
fi

rm -rf "$GEN" "$T/generated-sources/kapt" "$T/kaptStubs"; mkdir -p "$GEN"
pkgs=$(sort -u "$T/aar-packages" | grep -v '^app\.zaldebex' | paste -sd: -)
args=()
for r in "$RES"/*; do args+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -J "$GEN" -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${args[@]}" --custom-package app.zaldebex.player \
  --extra-packages "$pkgs" -I "$FRAMEWORK" -F "$T/resources.apk"

mkdir -p "$T/test-config/com/android/tools"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.apk
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_custom_package=app.zaldebex.player
PROPS

rm -rf "$SRC"; mkdir -p "$SRC"
cp -r "$BASE/src/main/java/." "$SRC/"
{ grep -v '^\s*\(#\|$\)' "$BASE/build/excluded-sources.txt" || true; } | while read -r p; do rm -f "$SRC/$p"; done
