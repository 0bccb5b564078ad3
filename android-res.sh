#!/usr/bin/env bash
# Android resource + AAR step of the Maven build (exec-maven-plugin runs it in generate-sources).
#   bash android-res.sh <project basedir> <project build dir>
# Inputs : <build>/aar/main/*.aar, <build>/aar/test/*.aar   (copied there by maven-dependency-plugin)
#          src/main/AndroidManifest.xml, src/main/res, stubs/res (the stand-ins' resources), src/main/assets (optional)
# Outputs: <build>/classes/        classes.jar (+ libs/*.jar) of every main AAR, unpacked
#          <build>/test-classes/   classes.jar of every test-only AAR (androidx.test:monitor, ...)
#          <build>/generated-sources/aapt/**/R.java   app package + every AAR package that has resources
#          <build>/aapt/resources.apk                 compiled res + binary manifest + assets (for Robolectric)
#          <build>/aapt/AndroidManifest.xml           app manifest + the main AARs' permissions and components
#                                                     (tools/MergeManifest.java; Robolectric's android_merged_manifest)
#          <build>/aapt/assets/                       every main AAR's assets/, then src/main/assets (app wins)
# Support-library-era AARs (swipelayout, drag-sort-listview) are jetified in target/classes by tools/Jetify.java
# (table: tools/jetify.map); the build fails if an android/support class is neither mapped nor present.
# Needs: aapt, android-framework-res (Debian), unzip, java (env JAVA, else the one on PATH).
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
FRAMEWORK=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
JAVA=${JAVA:-java}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: unzip not found: apt-get install -y unzip" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

EXPLODED=$OUT/aar/exploded
GEN=$OUT/generated-sources/aapt
APK=$OUT/aapt/resources.apk
STAMP=$OUT/aapt/done.stamp

# Up to date? Same AAR set (names + sizes; the pom re-copies them every build) and no source newer than the stamp.
AAR_LIST=$( (cd "$OUT/aar" 2>/dev/null && find . -name '*.aar' -printf '%p %s\n') | sort || true)
INPUTS=("${BASH_SOURCE[0]}" "$BASE/src/main/AndroidManifest.xml" "$BASE/tools/Jetify.java" "$BASE/tools/jetify.map" "$BASE/tools/MergeManifest.java")
for p in "$BASE/src/main/res" "$BASE/stubs/res" "$BASE/src/main/assets"; do [ -d "$p" ] && INPUTS+=("$p"); done
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -d "$GEN" ] && [ "$(cat "$STAMP")" = "$AAR_LIST" ] \
   && [ -d "$OUT/classes/androidx" ] && { ! ls "$OUT"/aar/test/*.aar >/dev/null 2>&1 || [ -d "$OUT/test-classes/androidx" ]; } \
   && [ -z "$(find "${INPUTS[@]}" -newer "$STAMP" -print -quit)" ]; then
  exit 0
fi

rm -rf "$EXPLODED" "$GEN" "$OUT/aapt"
mkdir -p "$EXPLODED" "$GEN" "$OUT/aapt" "$OUT/classes" "$OUT/test-classes"

# 1. explode each AAR; unpack its classes.jar (+ libs/*.jar) into the given class output dir
explode() { # $1 = dir holding .aar files, $2 = class output dir; prints exploded dirs
  local f d j
  shopt -s nullglob
  for f in "$1"/*.aar; do
    d=$EXPLODED/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    echo "$d"
  done
}
MAIN_AARS=$(explode "$OUT/aar/main" "$OUT/classes")
explode "$OUT/aar/test" "$OUT/test-classes" >/dev/null

# 1b. jetify: android.support.* references -> androidx (see tools/Jetify.java)
"$JAVA" "$BASE/tools/Jetify.java" "$OUT/classes" "$BASE/tools/jetify.map"

# 1c. assets: the AARs' first, then the app's on top (libphonenumber-android keeps its metadata in assets/)
ASSETS=$OUT/aapt/assets
mkdir -p "$ASSETS"
for d in $MAIN_AARS; do [ -d "$d/assets" ] && cp -r "$d/assets/." "$ASSETS/"; done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"

# 2. aapt: app res first (first -S wins), then every AAR's res (--auto-add-overlay);
#    --extra-packages: an R class for each AAR package that has resources (its code reads <pkg>.R).
RES_ARGS=(); PKGS=()
for d in $MAIN_AARS; do
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
APP_ARGS=(-S "$BASE/src/main/res")
[ -d "$BASE/stubs/res" ] && APP_ARGS+=(-S "$BASE/stubs/res")   # the stand-in libraries' resources
[ -n "$(ls -A "$ASSETS")" ] && APP_ARGS+=(-A "$ASSETS")
EXTRA=$(IFS=:; echo "${PKGS[*]}")

# 2b. merged manifest: the AARs declare services, receivers, providers, activities and permissions
LIB_MANIFESTS=(); for d in $MAIN_AARS; do LIB_MANIFESTS+=("$d/AndroidManifest.xml"); done
"$JAVA" "$BASE/tools/MergeManifest.java" "$BASE/src/main/AndroidManifest.xml" "$OUT/aapt/AndroidManifest.xml" "${LIB_MANIFESTS[@]}"

"$AAPT" package -f -m --auto-add-overlay \
  -M "$OUT/aapt/AndroidManifest.xml" \
  "${APP_ARGS[@]}" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$APK"

echo "$(echo "$MAIN_AARS" | wc -w) main AARs; R classes: app + ${#PKGS[@]}: $EXTRA" > "$OUT/aapt/summary.txt"
printf '%s' "$AAR_LIST" > "$STAMP"
