#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs.
#   usage: android-res.sh <project dir> <java.home>
#  - classes.jar (+ libs/*.jar) of each AAR -> target/classes (test-only AARs -> target/test-classes)
#  - aapt: app res + AAR res -> R.java for the app and every library package, target/resources.ap_
#  - target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
cd "$1"
JAVA_HOME=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: needs aapt + framework-res.apk: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

if command -v unzip >/dev/null; then   # extract <absolute zip> <into>
  extract() { unzip -qo "$1" -d "$2"; }
else                                   # no unzip: the JDK's jar tool (8x slower)
  extract() { mkdir -p "$2" && (cd "$2" && "$JAVA_HOME/bin/jar" xf "$1"); }
fi
unpack() {   # unpack <folder of .aar files> <class output folder>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && extract "$PWD/$aar" "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then extract "$PWD/$jar" "$2"; fi
    done
  done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes

res=(-S src/main/res)          # the first -S wins: app resources override library ones
pkgs=()
for manifest in $T/aar/*/AndroidManifest.xml; do
  dir=$(dirname "$manifest")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()               # the app's web code, and the page-side Cordova stand-in (stubs/assets)
for dir in src/main/assets stubs/assets; do
  if [ -d $dir ]; then assets+=(-A $dir); fi
done

set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/resources.ap_
{ set +x; } 2>/dev/null

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
