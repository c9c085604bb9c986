#!/usr/bin/env bash
# Called by maven-antrun at generate-sources (after dependency:copy-dependencies put the AARs in
# target/aar-files/{all,main}).
#  1. explodes each AAR into target/aars/<name>/ and puts its classes.jar (+ libs/*.jar) on the class
#     path by unzipping it into target/classes (compile/runtime AARs) or target/test-classes (test-only);
#  2. runs aapt (Debian's aapt1) over the app's res + every AAR's res -> one resource table:
#     target/app-resources.ap_ (for Robolectric) and R.java for the app and for every library
#     package (--extra-packages) into target/generated-sources/aapt.
set -euo pipefail
base=$1; build=$2; fw=$3; custom=${4:-}
manifest_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
files=$build/aar-files; aars=$build/aars
gen=$build/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$build/classes" "$build/test-classes" "$gen" "$aars"

for f in "$files"/all/*.aar; do
  n=$(basename "$f" .aar); d=$aars/$n
  [ -f "$d/.done" ] && [ "$d/.done" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$files/main/$n.aar" ]; then out=$build/classes; else out=$build/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  # aapt1 can't read some aapt2-era syntax found in AAR res/values: rewrite it
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
  fi
  touch "$d/.done"
done

# resources: app first (highest priority), then libraries
args=(-S "$base/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  [ -s "$d/R.txt" ] || continue                 # library without resources
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && args+=(-S "${d%/}/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vxF -e "$manifest_pkg" -e "${custom:-$manifest_pkg}" | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${args[@]}" \
  -I "$fw" \
  -J "$gen" \
  ${custom:+--custom-package "$custom"} \
  --extra-packages "$extra" \
  -F "$build/app-resources.ap_"
set +x
# android:lStar (API 31) is unknown to the API-29 framework-res.apk, so it was dropped from
# declare-styleable ColorStateListItem above; androidx.core's compiled code still reads
# R.styleable.ColorStateListItem_android_lStar: alias it to the app-namespace lStar index.
find "$gen" -name R.java -print0 | xargs -0 -r sed -i -E \
  's/^([[:space:]]*)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/'
