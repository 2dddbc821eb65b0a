#!/bin/bash
# Unpacks the androidx AARs into target/aar, makes R (the app's and each AAR package's) and the
# resource apk that Robolectric reads with Debian's aapt, and writes the class paths that kotlinc
# and surefire take (target/android.properties).
# Arguments: the build directory, framework-res.apk, then the ':'-separated AAR files, main jars and
# test jars.
set -euo pipefail
t=$1 fw=$2 aars=$3 main=$4 test=$5
rm -rf "$t/aar" "$t/generated-sources/r" "$t/test-manifest"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/test-manifest"
jars=() res=() pkgs=()
IFS=: read -ra list <<< "$aars"
for a in "${list[@]}"; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qq -o "$a" classes.jar "libs/*" "res/*" AndroidManifest.xml -d "$d" 2>/dev/null || [ $? -eq 11 ]
  [ -f "$d/classes.jar" ] && jars+=("$d/classes.jar")
  for l in "$d"/libs/*.jar; do [ -f "$l" ] && jars+=("$l"); done
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither <id name=.../> nor the API 31 attr android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="lStar" format="float"/>#g' \
      -e 's#"android:lStar"#"lStar"#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
mkdir -p "$t/test-classes/com/android/tools"
# The tests' manifest: the app's plus the activity that createComposeRule() starts.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$t/test-manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -I "$fw" -S src/main/res "${res[@]}" \
  -M src/main/AndroidManifest.xml -m -J "$t/generated-sources/r" --extra-packages "$extra"
aapt package -f --auto-add-overlay --no-version-vectors -I "$fw" -S src/main/res "${res[@]}" \
  -M "$t/test-manifest/AndroidManifest.xml" -F "$t/resources.ap_"
aarcp=$(printf '%s\n' "${jars[@]}" | paste -sd:)
{
  echo "kt.main=$main:$aarcp"
  echo "kt.test=$t/classes:$test:$aarcp"
  echo "aar.jars=$(printf '%s\n' "${jars[@]}" | paste -sd,)"
} > "$t/android.properties"
{
  echo "android_resource_apk=$t/resources.ap_"
  echo "android_merged_manifest=$t/test-manifest/AndroidManifest.xml"
  echo "android_custom_package=am.ds.brokerx8"
} > "$t/test-classes/com/android/tools/test_config.properties"
