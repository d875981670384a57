#!/usr/bin/env bash
# Links the app's resources with those of its AARs: R.java for every package, and the binary
# resources that Robolectric loads. Also lays the sources that compile (src/main/java and stubs/,
# less the files listed in build/excluded.txt) under target/generated-sources/src.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/src
src=$out
rm -rf "$src"; mkdir -p "$src" target/classes/com/android/tools
rm -rf target/classes/com/galbetra target/classes/com/rentavan target/classes/kotlinx
cp -r src/main/java/. "$src"; [ -d stubs ] && cp -r stubs/. "$src"
grep -v '^\s*\(#\|$\)' "${EXCLUDED:-build/excluded.txt}" 2>/dev/null | while read -r f; do rm -f "$src/${f#src/main/java/}"; done || true
for aar in target/aar/*.aar; do d=${aar%.aar}; [ -d "$d" ] || unzip -qo "$aar" -d "$d"; done
for jar in target/aar/*/classes.jar target/aar/*/libs/*.jar; do [ -f "$jar" ] && (cd target/classes && unzip -qo "../../$jar"); done
res=(-S src/main/res); pkgs=()
for d in target/aar/*/; do d=${d%/}
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$out" -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F target/resources.ap_
cat > target/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galbetra.babynursing
P
