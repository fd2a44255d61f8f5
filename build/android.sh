#!/usr/bin/env bash
# Unpacks the support libraries' AARs (classes into the class path, resources for aapt) and has
# Debian's aapt build R and the resource package that Robolectric loads. Makes the replacement
# database server's self-signed key too. Run by Maven in generate-sources; $1 is target/.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/tmp" "$target/stubs"
res_args=()
for scope in compile runtime test; do
  [ -d "$aars/$scope" ] || continue
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    out=$aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$out" ]; then
      mkdir -p "$out"
      unzip -q -o "$aar" -d "$out"
    fi
    [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$dest"
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
      res_args+=(-S "$out/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
if [ ! -f "$target/stubs/truststore.jks" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=app-database.example -ext san=dns:*.firebaseio.com,dns:app-database.example \
    -keystore "$target/stubs/server.jks" -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias server -keystore "$target/stubs/server.jks" -storepass changeit \
    -file "$target/stubs/server.cer"
  keytool -importcert -alias server -file "$target/stubs/server.cer" \
    -keystore "$target/stubs/truststore.jks" -storepass changeit -noprompt
fi
