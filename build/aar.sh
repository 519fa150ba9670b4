#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, their resources are linked with the app's own by Debian's aapt, which writes R
# for the app and for every library package, and the resource APK that Robolectric reads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
resources=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  unzip -qo "$aar" -d "$dir"
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  # The WeChat SDK's classes are Java 7 class files without the stack map frames a JVM verifies
  # (Android never does); marked as Java 6 they are verified by type inference instead.
  if [[ $name == wechat-sdk-android-* ]]; then
    unzip -Z1 "$dir/classes.jar" '*.class' | while read -r class; do
      printf '\x00\x32' | dd of="$target/classes/$class" bs=1 seek=6 conv=notrunc status=none
    done
  fi
  for jar in "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$target/classes"; done
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    # Debian's aapt reads <item type="id"> but not <id>, and its framework predates android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' \
      -e 's# android:lStar="[^"]*"##g' -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"/d' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resources[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar, dropped above with the attribute:
# the library's own lStar index stands in for it.
find "$target/generated-sources/r" -name R.java -exec sed -i -E \
  's#^( *)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.braletor.android.letstube
PROPS
