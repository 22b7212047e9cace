#!/usr/bin/env bash
# Build step run by Maven in generate-sources: opens the AARs that copy-dependencies left in
# target/aar (and target/aar-test), puts their classes on the class paths, runs Debian's aapt over
# the app's and the AARs' resources to make R.java and the resources .ap_, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
base=$1
target=$base/target
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
extra=androidx.fragment:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.gms.common:com.google.android.gms.base

open_aars() { # folder of copied AARs, class folder to fill
  local dir=$1 classes=$2
  [ -d "$dir" ] || return 0
  mkdir -p "$classes"
  for aar in $(find "$dir" -name '*.aar'); do
    local out=${aar%.aar}
    [ -d "$out/x" ] || { mkdir -p "$out/x"; (cd "$out/x" && jar xf "$aar"); }
    for jar in "$out"/x/classes.jar "$out"/x/libs/*.jar; do
      [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
  done
  rm -rf "$classes/META-INF"
}
open_aars "$target/aar" "$target/classes"
open_aars "$target/aar-test" "$target/test-classes"

res=()
for r in $(find "$target/aar" -type d -path '*/x/res' | sort); do
  # aapt v1 reads neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31)
  find "$r" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
  res+=(-S "$r")
done
mkdir -p "$target/generated-sources/aapt" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" -I "$framework" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.velraria.dictomate
PROPS
