#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml), after dependency:build-classpath listed the AARs.
#  - classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test scope)
#  - aapt (v1): app res + each AAR's res -> R.java for the app and every library package + resource APK
#  - target/test-classes/com/android/tools/test_config.properties: where Robolectric finds them
set -euo pipefail
cd "${1:-.}"
MIN_SDK=21 TARGET_SDK=35
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-prep: run 'apt-get install -y aapt android-framework-res' first" >&2; exit 1
fi
T=target A=target/android
rm -rf $A $T/generated-sources/aapt
mkdir -p $A/aar $T/generated-sources/aapt $T/classes $T/test-classes/com/android/tools

# Resources written for aapt2, made acceptable to aapt v1:
#  <id name="x"/> -> <item type="id" name="x"/>;  no format= on android: attrs (declare-styleable);
#  "@id/x" -> "@+id/x" outside values/ (aapt v1 rejects forward references to ids).
aapt1_fix() {
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
}

# The "merged" manifest: the app's own, plus <uses-sdk> (Gradle would add it; Robolectric reads it)
if grep -q '<uses-sdk' src/main/AndroidManifest.xml; then cp src/main/AndroidManifest.xml $A/; else
  sed "0,/<application/s//<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" \/>\n    &/" \
    src/main/AndroidManifest.xml > $A/AndroidManifest.xml
fi

cp -r src/main/res $A/res
aapt1_fix $A/res
res=(-S $A/res) pkgs=()
unpack() { # $1: file listing AAR paths (':'-separated), $2: dir for their classes, $3: 1 = use their res
  [ -s "$1" ] || return 0
  local aar d jar
  mapfile -t aars < <(tr ':' '\n' < "$1")
  for aar in "${aars[@]}"; do
    d=$A/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ "$3" = 1 ] && [ -d "$d/res" ]; then aapt1_fix "$d/res"; res+=(-S "$d/res"); fi
    if [ "$3" = 1 ] && [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack $T/aars-main.txt $T/classes 1
unpack $T/aars-test.txt $T/test-classes 0
# The WeChat OpenSDK's classes are Java 7 class files without stack maps (dx takes them so); marked
# Java 6, the JVM verifies them by type inference instead of refusing them.
find $T/classes/com/tencent/mm/opensdk -name '*.class' -exec perl -e \
  'for (@ARGV) { open(my $f, "+<:raw", $_) or die; seek($f, 7, 0); print $f "\x32"; close($f) }' {} +

assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
# The app's own library packages that hold an R of their own
pkgs+=(cc.dormerex.lib_print cc.dormerex.lib_audio)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
set -x
aapt package -f -m --auto-add-overlay -M $A/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" -J $T/generated-sources/aapt --extra-packages "$extra" -F $A/resources.ap_
{ set +x; } 2>/dev/null
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$A/AndroidManifest.xml
android_resource_apk=$PWD/$A/resources.ap_
PROPS
