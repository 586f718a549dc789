#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs were copied to target/aar: unpacks them, puts
# their classes on the class path, links the app's and the libraries' resources with Debian's aapt
# into target/zensania.ap_, compiles the libraries' R classes and tells Robolectric where it all is.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/lstar/res/values"

for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
  # aapt 1 reads only <item type="id" .../>, not the <id name=".."/> shorthand.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  fi
done

# The API 29 framework lacks android:lStar (API 31), which core declares: a tiny package adds it.
cat > "$out/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$out/lstar/res/values/values.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -I "$framework" -F "$out/lstar.apk" \
  2>&1 | { grep -Ev "entry count inconsistent" || true; }

res=(-S src/main/res)
packages=()
for dir in "$out"/aar/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager's R is committed in src/main/java.
  [ -n "$package" ] && [ "$package" != androidx.viewpager ] && packages+=("$package")
done
rm -rf "$out/aapt-r"
mkdir -p "$out/aapt-r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -I "$out/lstar.apk" \
  "${res[@]}" -J "$out/aapt-r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/zensania.ap_" \
  2>&1 | { grep -Ev 'is beyond type entryCount|entry count inconsistent' || true; }
# The committed src/main/java/dev/zensania/R.java stays the app's R.
rm -f "$out/aapt-r/dev/zensania/R.java"
find "$out/aapt-r" -name R.java > "$out/aapt-r/sources.txt"
javac -nowarn -d "$out/classes" @"$out/aapt-r/sources.txt"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/zensania.ap_
android_custom_package=dev.zensania
PROPS
