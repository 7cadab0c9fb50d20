#!/bin/bash
# Makes R (for the app and each library package whose R the code names) and the resource APK that
# Robolectric reads, with Debian's aapt. Args: src/main, AAR resources, node_modules, target.
set -e
main="$1"; aars="$2"; npm="$3"; target="$4"
res=(-S "$main/res")
packages=com.vallalor.auth:sdk.security.common.ui
for d in "$aars"/*/; do
  res+=(-S "$d/res"); packages+=":$(cat "$d/package")"
done
res+=(-S "$npm/react-native-webview/android/src/main/res")
packages+=":com.reactnativecommunity.webview:com.swmansion.gesturehandler.react"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
