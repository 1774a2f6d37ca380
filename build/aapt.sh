#!/usr/bin/env bash
# Android resource step of the Maven build (phase generate-sources):
# unpacks every AAR (classes and libs onto the class path, res and assets for aapt),
# runs Debian's aapt over src/main/res and the AARs' res (R for the app and each library),
# swaps the anim/attr type ids (build/SwapTypes.java, see android-build notes) and writes
# Robolectric's test_config.properties.  Usage: bash build/aapt.sh OUTDIR (Maven: target)
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=${1:-target}
mkdir -p "$OUT" && OUT=$(cd "$OUT" && pwd)
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAR=$OUT/aar
rm -rf "$AAR" "$OUT/generated-sources/r"
mkdir -p "$AAR" "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/r" "$OUT/robolectric-config/com/android/tools"

unpack() { # aar-path classes-dir
  local a=$1 dest=$2 d
  d=$AAR/$(basename "$a" .aar)
  [ -d "$d" ] && return 0
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'; done
  if [ "$dest" = "$OUT/classes" ] && [ -d "$d/res" ]; then
    # aapt 1 does not read some newer forms: rewrite the unpacked copies
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$d/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e \
      's#(<declare-styleable.*?</declare-styleable>)#my $s=$1; $s=~s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; $s=~s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g; $s#gse' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
}
IFS=: read -r -a MAIN <<< "$(cat target/aars.txt 2>/dev/null)"
for a in "${MAIN[@]}"; do [ -n "$a" ] && unpack "$a" "$OUT/classes"; done
IFS=: read -r -a TEST <<< "$(cat target/aars-test.txt 2>/dev/null)"
for a in "${TEST[@]}"; do [ -n "$a" ] && unpack "$a" "$OUT/test-classes"; done

RES=(-S src/main/res); ASSETS=(); PKGS=()
[ -d src/main/assets ] && ASSETS+=(-A src/main/assets)
for a in "${MAIN[@]}"; do
  [ -n "$a" ] || continue
  d=$AAR/$(basename "$a" .aar)
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PKGS+=("$p")
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$FW" \
  "${RES[@]}" "${ASSETS[@]}" -J "$OUT/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$OUT/resources.ap_"
java build/SwapTypes.java "$OUT/resources.ap_" "$OUT/generated-sources/r"

cat > "$OUT/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=de.selvolin.android.baumkontrolle
PROPS
echo "$OUT/classes:$(cat target/jars.txt)" > "$OUT/cp.txt"
echo "$OUT/test-classes:$OUT/classes:$(cat target/jars-test.txt)" > "$OUT/cp-test.txt"
