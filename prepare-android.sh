#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, merges their classes into one jar for the class path,
# and runs Debian's aapt over the app's res/ plus every AAR's res/: R classes and the resource APK.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aars; gen=target/generated-sources/r; out=target/aapt
rm -rf "$gen" "$out" "$aars/classes" && mkdir -p "$gen" "$out" "$aars/classes"
res=(-S src/main/res); pkgs=dorrarix.lib
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"; rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$aars/classes"
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
# The tests' layouts and assets (a caller of the library's widgets and fonts) go into the resource APK
# Robolectric reads.
res+=(-S src/test/res)
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml "${res[@]}" -A src/test/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" \
  --custom-package com.appstats.android --extra-packages "$pkgs"
rm -rf "$aars/classes/META-INF"; (cd "$aars/classes" && jar cf ../classes.jar .)
# The replacement server's certificate for its https host names (stubs/server), made before any test
# JVM starts: surefire names it as the JVMs' javax.net.ssl.trustStore, which a JVM reads once.
if [ ! -f target/stub-server/keystore.p12 ]; then
  mkdir -p target/stub-server
  keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=play.google.com \
    -ext SAN=dns:play.google.com,dns:api.service.example,dns:api.stats-service.example -storetype PKCS12 \
    -keystore target/stub-server/keystore.p12 -storepass changeit -keypass changeit > /dev/null
fi
