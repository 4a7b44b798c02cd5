#!/usr/bin/env bash
# Unpacks the Android libraries that Ivy retrieved onto Maven's class paths and builds R and the
# resource package with Debian's aapt (no Android Gradle plugin here). Called by pom.xml.
set -euo pipefail
base="$1"; t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
stamp=$( (ls -l "$t/deps/main" "$t/deps/test"; cat "$base/build/prepare.sh" "$base/src/main/AndroidManifest.xml"; find "$base/src/main/res" -type f | sort | xargs md5sum) | md5sum | cut -c1-32)
if [ -f "$t/prepare.stamp" ] && [ "$(cat "$t/prepare.stamp")" = "$stamp" ] && [ -f "$t/classes/nl/evsator/app/R.class" ]; then
  exit 0
fi
rm -rf "$t/aar" "$t/gen-r" "$t/aarres"; mkdir -p "$t/aar" "$t/gen-r" "$t/aarres" "$t/classes" "$t/test-classes"

unpack() { # $1 = archive, $2 = class folder
  unzip -qo "$1" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' -d "$2" 2>/dev/null || true
}
declare -A mainnames=()
for f in "$t"/deps/main/*; do mainnames["$(basename "$f")"]=1; done
pkgs=(); resargs=()
for conf in main test; do
  dest="$t/classes"; [ "$conf" = test ] && dest="$t/test-classes"
  for f in "$t"/deps/$conf/*; do
    n=$(basename "$f")
    if [ "$conf" = test ] && [ -n "${mainnames[$n]:-}" ]; then continue; fi
    case "$n" in
      *.aar)
        d="$t/aar/${n%.aar}"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unpack "$d/classes.jar" "$dest"
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$dest"; done
        if [ "$conf" = main ] && [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
          p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
          [ -n "$p" ] && pkgs+=("$p")
          r="$t/aarres/${n%.aar}"; cp -r "$d/res" "$r"
          resargs+=(-S "$r")
        fi ;;
      *.jar) unpack "$f" "$dest" ;;
    esac
  done
done

# framework-res.apk is API 29: drop newer qualifiers and attributes it lacks, and the short id form
aapt dump resources "$fw" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$t/fw-attrs.txt"
find "$t/aarres" -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -prune -exec rm -rf {} +
grep -rhoE '("|\?)android:(attr/)?[A-Za-z0-9_]+"?|android:[A-Za-z0-9_]+=' "$t/aarres" | grep -E '"$|=$|^\?' | sed -E 's/^.*android:(attr\/)?//; s/[="]$//' | sort -u > "$t/aar-attrs.txt"
comm -23 "$t/aar-attrs.txt" "$t/fw-attrs.txt" | grep "^[a-z]" > "$t/missing-attrs.txt" || true
if [ -s "$t/missing-attrs.txt" ]; then
  pat=$(sed 's/^/android:(attr\/)?/; s/$/([="]|$)/' "$t/missing-attrs.txt" | paste -sd'|')
  grep -rlE "$pat" "$t/aarres" | xargs -r sed -i -E "\\#($pat)#d"
fi
grep -rl '<id name=' "$t/aarres" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resargs[@]}" -I "$fw" -J "$t/gen-r" -F "$t/resources.ap_" \
  --extra-packages "$extra" > "$t/aapt.log" 2>&1 || { cat "$t/aapt.log"; exit 1; }
find "$t/gen-r" -name R.java > "$t/r-sources.txt"
rm -rf "$t/r-classes"; mkdir -p "$t/r-classes"
javac -nowarn -encoding UTF-8 -source 17 -target 17 -d "$t/r-classes" @"$t/r-sources.txt" 2>&1 | grep -v '^Note:' || true
cp -r "$t/r-classes/." "$t/classes/"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=nl.evsator.app
PROPS
echo "$stamp" > "$t/prepare.stamp"
