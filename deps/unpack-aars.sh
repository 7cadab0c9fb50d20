#!/bin/bash
# Unzips each AAR in $1/aars: classes.jar and libs/*.jar into $2 (default $1/classes), res/ into
# $1/aar-res/<name>/res with the AAR's package name beside it (for aapt). Skipped when the AAR list
# has not changed.
set -e
target="$1"
classes="${2:-$target/classes}"
cd "$target"
stamp="$(ls aars | md5sum)"
[ -f "$classes/.unpacked.stamp" ] && [ "$(cat "$classes/.unpacked.stamp")" = "$stamp" ] && exit 0
rm -rf aar-res aar-tmp && mkdir -p "$classes" aar-res
for aar in aars/*.aar; do
  name="$(basename "$aar" .aar)"
  rm -rf aar-tmp && mkdir aar-tmp
  unzip -q -o "$aar" -d aar-tmp || [ $? -eq 11 ]
  for jar in aar-tmp/classes.jar aar-tmp/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; fi
  done
  if [ -d aar-tmp/res ] && [ -n "$(ls aar-tmp/res)" ]; then
    # Amplify's developer menu needs navigation resources, a type that aapt (Android 10) can't read.
    rm -rf aar-tmp/res/navigation aar-tmp/res/*/*dev_menu*
    mkdir -p "aar-res/$name" && mv aar-tmp/res "aar-res/$name/res"
    grep -o 'package="[^"]*"' aar-tmp/AndroidManifest.xml | cut -d'"' -f2 > "aar-res/$name/package"
  fi
done
rm -rf aar-tmp
echo "$stamp" > "$classes/.unpacked.stamp"
