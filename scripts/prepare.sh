#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support library's AARs and the ViewPagerIndicator
# apklib that maven-dependency-plugin copied to target/aars, puts their classes where javac and
# surefire read them, and makes R.java and target/resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/apklib
res=() pkgs=()
for aar in $T/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  out=$T/classes
  case "${aar##*/}" in androidx.test.*) out=$T/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for apklib in $T/aars/*.apklib; do
  [ -f "$apklib" ] || continue
  rm -rf $T/apklib; mkdir -p $T/apklib; unzip -q -o "$apklib" -d $T/apklib
  # only CirclePageIndicator is used; the other indicators don't compile against support 28
  find $T/apklib/src -name '*.java' ! -name CirclePageIndicator.java ! -name PageIndicator.java -delete
  res+=(-S $T/apklib/res)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/apklib/AndroidManifest.xml | head -1)")
done
mkdir -p src/main/assets src/main/res
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra"
# src/main/java/zenrivan/ricetteitaliane/Manifest.java is the project's own
rm -f $T/generated-sources/r/zenrivan/ricetteitaliane/Manifest.java
# The stand-in servers' HTTPS key (api.twitter.com), and the trust store that the test and start
# JVMs are given, made once per build folder.
if [ ! -f $T/standin-trust.p12 ]; then
  rm -f $T/standin-key.p12 $T/standin.crt
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.twitter.com" \
    -ext "SAN=dns:api.twitter.com,dns:localhost,ip:127.0.0.1" -keystore $T/standin-key.p12 -storetype PKCS12 \
    -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias standin -keystore $T/standin-key.p12 -storepass changeit -file $T/standin.crt -noprompt
  keytool -importcert -alias standin -file $T/standin.crt -keystore $T/standin-trust.p12 -storetype PKCS12 \
    -storepass changeit -noprompt
fi
