#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, puts their classes on the class path
# (in target/classes), links src/main/res with the AARs' res/ through Debian's aapt against
# Debian's framework-res.apk, writes app.R and the libraries' R classes, the resource apk that
# Robolectric reads, and the test_config.properties that points Robolectric at it.
set -euo pipefail
shopt -s nullglob
target=$1
top=$(cd "$target/.." && pwd)
aars=$target/aars
# target/classes starts empty each build, so that no class of a left-out file stays on the class path
rm -rf "$target/classes"
mkdir -p "$target/classes" "$aars" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/empty"
res=() pkgs=()
for a in "$target"/aar-files/*.aar; do
  d=$aars/$(basename "$a" .aar)/
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    unzip -qo "$j" -d "$target/classes"
  done
  [ -d "$d"res ] || continue
  # aapt rejects <id name="..."/> in values: the same id as an item
  { grep -rl '<id name=' "$d"res --include='*.xml' || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
  res+=(-S "${d}res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
# blelib looks its strings up in its own R by reflection
pkgs+=(com.garrobex.blelib)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package app --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
PROPS
