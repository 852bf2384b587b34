#!/usr/bin/env bash
# Generate-sources step of pom.xml: merges the AARs' classes into one jar, links the resources with
# Debian's aapt2 (writing R for the app and every library package) and lays out the sources to
# compile: src/main/java and stubs/, less the files named in pom.xml's build.leftout (argument 1).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
O=${BUILD_DIR:-target}  # where this run writes R, the linked resources and the sources
AAPT2=$(command -v aapt2 || echo /usr/lib/android-sdk/build-tools/debian/aapt2)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

merge_classes() { # $1 = folder of AARs, $2 = jar to write
  [ -f "$2" ] && [ -z "$(find "$1" -newer "$2" -name '*.aar')" ] && return
  local work=$T/tmp-merge; rm -rf "$work"; mkdir -p "$work/out"
  for aar in "$1"/*.aar; do
    local d=$work/$(basename "$aar" .aar); mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$work/out"; done
  done
  (cd "$work/out" && zip -qr "../../../$2" .)
  rm -rf "$work"
}
merge_classes $T/aar $T/aar-classes.jar
merge_classes $T/aar-test $T/aar-test-classes.jar

# Resources: each AAR's res compiled once, the app's every time, then one link.
mkdir -p $T/res-zips
libs=(); pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar); d=$T/aars/$name
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true; fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f $T/res-zips/$name.zip ] || "$AAPT2" compile --dir "$d/res" -o $T/res-zips/$name.zip
    libs+=(-R $T/res-zips/$name.zip)
  fi
done
mkdir -p $O; rm -f $O/app.zip
"$AAPT2" compile --dir src/main/res -o $O/app.zip
rm -rf $O/generated-sources/r; mkdir -p $O/generated-sources/r
"$AAPT2" link -o $O/app.ap_ -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --java $O/generated-sources/r --auto-add-overlay "${libs[@]}" -R $O/app.zip $([ -d src/main/assets ] && echo -A src/main/assets) \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# Sources to compile.
rm -rf $O/java-src; mkdir -p $O/java-src
cp -r src/main/java/. $O/java-src/
cp -r stubs/. $O/java-src/
for f in ${1:-}; do rm -f "$O/java-src/$f"; done
