#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) from the project root.
# Generates R.java for the app + every AAR package, and a resource APK for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
# explode each copied AAR into target/aar[-test]/<groupId>.<artifactId>/ (jar ships with every JDK)
for kind in aar aar-test; do
  mkdir -p "$T/$kind"
  for a in "$T/$kind-files"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); rm -rf "$T/$kind/$n"; mkdir -p "$T/$kind/$n"
    (cd "$T/$kind/$n" && jar xf "$OLDPWD/$a")
  done
done
RES_ARGS=(-S src/main/res)
PKGS=()
for d in "$T"/aar/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -A src/main/assets \
  -I "$FW" \
  "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
set +x
# Robolectric (non-Gradle) config: com/android/tools/test_config.properties on the test class path.
# Robolectric 4.18.1 DefaultManifestFactory reads exactly these three keys (binary resource mode).
mkdir -p "$T/test-classes/com/android/tools"
ABS=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_resource_apk=$ABS/$T/resources.ap_
android_custom_package=com.lge.media.lgxboom
PROPS
