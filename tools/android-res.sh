#!/usr/bin/env bash
# Android resource step for a Maven (no Gradle, no SDK) build, run by exec-maven-plugin
# in generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
#  1. unzips each AAR; puts its classes.jar (and libs/*.jar) contents on the class path:
#     main AARs -> target/classes, test-only AARs -> target/test-classes
#  2. runs Debian's aapt once over src/main/res + every AAR's res/ to make
#     R.java for the app and for every library package (same ids), and the
#     binary resource table target/android/resources.ap_ that Robolectric loads.
# Usage: android-res.sh <framework-res apk/jar for aapt -I>
set -euo pipefail
FRAMEWORK=${1:?usage: android-res.sh FRAMEWORK_RES_APK}
T=target
command -v aapt >/dev/null || { echo "android-res.sh: aapt not found; run: apt-get install -y aapt" >&2; exit 1; }

rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar/main"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/android" "$T/classes" "$T/test-classes"

# uCrop 2.2.0 is a support-library AAR: jetified once, kept beside Maven's copies.
UCROP=target/jetified/ucrop-2.2.0-jetified.aar
[ -e "$UCROP" ] || bash "$(dirname "$0")/jetify.sh" com.yalantis:ucrop:2.2.0 "$UCROP"
cp "$UCROP" "$T/aar/main/"

res_args=()
pkgs=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # a test-scope copy of a main AAR: already handled
    [ "$scope" = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    d=$T/aar-x/$name
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt2-only syntax that aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# the project's own packages that name the app's one resource set
pkgs+=(com.rentevio.smartclass.student com.rentevio.smartclass.core com.rentevio.smartclass.stuapp)
extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

# -S order = priority: the app's res first, then the libraries'.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" "${extra[@]}" \
  --output-text-symbols "$T/android" \
  -F "$T/android/resources.ap_"
