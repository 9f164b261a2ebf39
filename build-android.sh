#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) in target/: unpacks the AARs that copy-dependencies put
# in target/aar, makes R and resources.ap_ with aapt, builds the native engine stand-in and writes
# Robolectric's test_config.properties.
# Arguments: project dir, framework-res.apk, Java home.
set -e
base=$1 framework=$2 javahome=$3
mkdir -p classes test-classes/com/android/tools generated-sources/r native
res=() pkgs=
for aar in $(find aar -name '*.aar' | sort); do
  # Each AAR in its own folder: two of them are named runtime-1.1.1.aar.
  x=aar-x/${aar#aar/}
  rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
  out=classes
  case $aar in */androidx/test/*) out=test-classes ;; esac
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $out -x 'META-INF/*'
  done
  if [ $out = classes ] && [ -d "$x/res" ]; then
    res+=(-S "$x/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
gcc -shared -fPIC -I"$javahome/include" -I"$javahome/include/linux" -o native/libjniproxy.so \
  "$base/stubs/native/jniproxy.c"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.Cytatra.LT2REU\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
