#!/usr/bin/env bash
# Called by Maven (antrun, phase generate-sources) after maven-dependency-plugin copied
# every AAR of the graph to target/aars (compile+runtime) and target/test-aars (test-only).
#  1. unzips each AAR; its classes.jar (+ libs/*.jar) go into target/classes (test-only AARs
#     into target/test-classes), so they are on kotlinc's, javac's and surefire's class path;
#  2. writes res/values/public.xml from the hand-written R.java (ids pinned);
#  3. runs aapt (v1, Debian) on manifest + app res + every AAR's res -> target/resources.ap_
#     and the libraries' R.java -> target/generated-sources/aapt (app R.java is discarded
#     after checking it matches the hand-written one).
set -euo pipefail
B=${1:?basedir}; T=$B/target
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
RJAVA=$B/src/main/java/${APP_PKG//.//}/R.java
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
rm -rf "$T/aar" "$T/aapt" "$T/generated-sources/aapt"; mkdir -p "$T/aar" "$T/aapt/res" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"

unpack() { # $1 = dir of .aar files, $2 = class output dir
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$T/aar/$n; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    echo "$n" >> "$T/aar/.$(basename "$2")"
  done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

# app res (copy) + public.xml generated from R.java
mkdir -p "$T/aapt/app-res/values"; [ -d "$B/src/main/res" ] && cp -r "$B/src/main/res/." "$T/aapt/app-res/"
STYLES=$(grep -rhoE '<style +name="[^"]+"' "$T/aapt/app-res" | sed 's/.*name="//;s/"//' || true)
if [ "${ANDROID_RES_NO_PUBLIC:-}" = 1 ]; then RJAVA=/dev/null; fi  # compile-only probe of a tree without res/
awk -v styles="$STYLES" '
  BEGIN { n = split(styles, s, "\n"); for (i = 1; i <= n; i++) { k = s[i]; gsub(/\./, "_", k); sty[k] = s[i] }
          print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  /class [a-z]+ *\{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
    line = $0; sub(/.*static (final )?int /, "", line); split(line, kv, /[ =;]+/); name = kv[1]; v = kv[2]
    id = (v ~ /^0x/) ? v : sprintf("0x%08x", v)
    if (type == "style" && (name in sty)) name = sty[name]
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id }
  END { print "</resources>" }' "$RJAVA" > "$T/aapt/app-res/values/public.xml"

# library res: AARs whose R.txt is non-empty get an R class (--extra-packages); their res/ is patched for aapt v1 + API 29
PKGS=(); SARGS=(-S "$T/aapt/app-res")
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  [ -s "$d/R.txt" ] && grep -qx "$n" "$T/aar/.classes" || continue
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  r=$T/aapt/res/$n; cp -r "$d/res" "$r"
  # android:lStar (API 31, core's ColorStateListItem styleable + color selectors) is unknown to framework-res 29
  { grep -rlZ 'android:lStar' "$r" || true; } | xargs -0r sed -i -E 's/ android:lStar="[^"]*"//g; s#<attr name="android:lStar"\s*/>##g; s#<item name="android:lStar">[^<]*</item>##g'
  # aapt2-only shorthand <id name="x"/>
  find "$r" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  SARGS+=(-S "$r")
done
# the manifest as aapt v1 (framework-res of API 29) can read it: foregroundServiceType="specialUse" is API 34
sed -E 's/ android:foregroundServiceType="specialUse"//' "$B/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
set -x
aapt package -f --auto-add-overlay --no-version-vectors -m -J "$T/generated-sources/aapt" \
  -M "$T/aapt/AndroidManifest.xml" "${SARGS[@]}" "${ASSETS[@]}" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"
set +x
# the app's R.java is hand-written: check aapt gave every field the same id, then drop aapt's copy
GEN=$T/generated-sources/aapt/${APP_PKG//.//}/R.java
python_free_ids() { tr -d '\r' < "$1" | awk '/class [a-z]+ *\{/{match($0,/class [a-z]+/);t=substr($0,RSTART+6,RLENGTH-6)} /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/{l=$0;sub(/.*static (final )?int /,"",l);split(l,kv,/[ =;]+/);v=kv[2];if(v!~/^0x/)v=sprintf("0x%08x",v);print t"."kv[1]"="tolower(v)}' | sort; }
python_free_ids "$RJAVA" > "$T/aapt/ids.handwritten"; python_free_ids "$GEN" > "$T/aapt/ids.aapt"
MISMATCH=$(comm -23 "$T/aapt/ids.handwritten" "$T/aapt/ids.aapt")
[ -z "$MISMATCH" ] || { echo "R.java ids differ from aapt's resource table:" >&2; echo "$MISMATCH" >&2; exit 1; }
rm "$GEN"
echo "aapt: $(echo ${#PKGS[@]}) library R packages, $(wc -l < "$T/aapt/ids.handwritten") app ids verified"
