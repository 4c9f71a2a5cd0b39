#!/usr/bin/env bash
# Called by Maven in generate-sources. Unpacks the AARs that pom.xml copied to target/aars (test-only
# ones to target/test-aars), puts their classes on the class path, links the app's, Capacitor's and
# the AARs' resources with aapt into the APK that Robolectric loads, and writes the library packages'
# R classes. The app's own R.java is the committed one: res/values/public.xml pins its numbers.
set -euo pipefail
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  classes="$target/classes"
  case "$aar" in "$target"/test-aars/*) classes="$target/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt1 does not know the <id name="x"/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I "$target/aapt/android-all.jar" --extra-packages "$packages" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
rm "$target/generated-sources/r/com/midavel/app/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/$capacitor/assets
android_custom_package=com.midavel.app
PROPERTIES
