#!/usr/bin/env bash
# Android part of the Maven build: copies the sources that are not on build/kept-out.txt,
# unpacks the AAR libraries onto the class path and makes R with Debian's aapt.
set -euo pipefail
base=$(pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk

# 1. Sources, less the files kept out of the build.
rm -rf "$t/main-src"; mkdir -p "$t/main-src"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) > "$t/all-src.txt"
grep -v '^\s*#' build/kept-out.txt | sed '/^\s*$/d' | sort > "$t/kept-out.txt" || true
comm -23 "$t/all-src.txt" "$t/kept-out.txt" | while read -r f; do
  mkdir -p "$t/main-src/$(dirname "$f")"; cp "src/main/java/$f" "$t/main-src/$f"
done

# 2. AARs: classes onto the class path, resources and packages collected.
rm -rf "$t/aar-x"; mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes"
res_args=(); pkgs=()
unpack() { # $1 aar, $2 classes dir, $3 main|test
  local d="$t/aar-x/$(basename "$1" .aar)"
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  if [ "$3" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  return 0
}
for a in "$t"/aar/*.aar; do [ -e "$a" ] && unpack "$a" "$t/classes" main; done
for a in "$t"/aar-test/*.aar; do [ -e "$a" ] && unpack "$a" "$t/test-classes" test; done
# META-INF goes, but for the Kotlin module files that let kotlinc find top-level functions (e.g. lifecycleScope).
[ -d "$t/classes/META-INF" ] && find "$t/classes/META-INF" -type f ! -name '*.kotlin_module' -delete
# A stand-in in stubs/java replaces the library class of the same name (e.g. the WireGuard tunnel device).
(cd stubs/java 2>/dev/null && find . -name '*.java' | sed 's|^\./||; s|\.java$||') | while read -r c; do
  rm -f "$t/classes/$c.class" "$t/classes/$c"\$*.class
done

# 3. R and the resource table.
# The stand-ins' resources (stubs/res) are the ics-openvpn stand-in's, with its R package.
if [ -d stubs/res ]; then res_args+=(-S stubs/res); pkgs+=(de.blinkt.openvpn); fi
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
pkgs+=(com.brarilia.common)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$fw" -J "$t/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$t/resources.ap_"

# 4. Robolectric reads the app's manifest and resources from here.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.brarilia.vpn
P
