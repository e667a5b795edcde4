#!/usr/bin/env bash
# Links src/main/res with the resources of every AAR the build depends on, using Debian's aapt, and
# makes the final-int R classes. Also puts each AAR's classes on the class path (target/classes, and
# target/test-classes for the tests' own AARs) and points Robolectric at the linked resources. Run by
# Maven in generate-sources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
# Packages whose R the project's code imports, besides each AAR's own. androidx.recyclerview's R is
# the first commit's src/main/java/androidx/recyclerview/R.java, so aapt does not make it.
own_packages="com.zenvivel.dtcommon com.bytedance.sdk.openadsdk com.dalnolin.mediakit"

res_args=(-S "$root/src/main/res")
packages=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir="${aar%.aar}"
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt 0.2 does not know the <id name="..."/> tag of newer AARs.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ]; then
    packages+=("$pkg")
  fi
done
for pkg in $own_packages; do packages+=("$pkg"); done
# AARs that only the tests use (Robolectric's androidx.test parts): classes on the test class path.
mkdir -p "$target/test-classes"
for aar in "$target"/aar-test/*.aar; do
  [ -e "$aar" ] && [ ! -e "$target/aar/$(basename "$aar")" ] || continue
  unzip -q -o -p "$aar" classes.jar > "$target/aar-test/classes.jar"
  unzip -q -o "$target/aar-test/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
  rm "$target/aar-test/classes.jar"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pd.ScreenRecording
PROPS
