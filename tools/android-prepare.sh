#!/usr/bin/env bash
# Prepares everything the Android Gradle plugin would normally do, for a plain Maven build.
# Run by Maven (exec-maven-plugin, phase initialize) after dependency:build-classpath wrote
# target/aar-paths.txt (all AAR dependencies, every scope, transitive, in Maven's order).
#   1. stage src/main/java minus tools/compile-excludes.txt        -> target/staged-src
#   2. unpack every AAR once, patch its res/ for Debian's aapt (v1) -> target/aar/<name>/
#   3. put every AAR's classes.jar + libs/*.jar on the class path   -> target/classes
#   4. aapt: R.java for the app and every library package, binary resource apk
#   5. Robolectric's build-system config                            -> target/generated-test-resources/...
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T=$BASE/target
[ -f "$BASE/src/main/AndroidManifest.xml" ] || { echo "missing src/main/AndroidManifest.xml" >&2; exit 1; }
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
FW=/usr/share/android-framework-res/framework-res.apk
# Debian's aapt (Android 10) + framework-res.apk (API 29): installed here when missing (CI runs as root)
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-prepare: apt-get install aapt android-framework-res unzip" >&2
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -qq aapt android-framework-res unzip >&2 \
      || { apt-get update -qq >&2 && apt-get install -y -qq aapt android-framework-res unzip >&2; }
  fi
  command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] \
    || { echo "need Debian packages: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
fi

# ---- 1. subset of src/main/java ------------------------------------------------------
SRC=$BASE/src/main/java; STAGE=$T/staged-src; EXCL=$BASE/tools/compile-excludes.txt
rm -rf "$STAGE"; mkdir -p "$STAGE"
# patterns -> anchored regexes ('.' literal, '*' any chars)
grep -v -e '^\s*#' -e '^\s*$' "$EXCL" 2>/dev/null | sed -e 's/[.[\^$+?(){}|]/\\&/g' -e 's/\*\{1,\}/.*/g' -e 's/^/^/' -e 's/$/$/' > "$T/compile-excludes.re" || true
(cd "$SRC" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort > "$T/all-sources.txt")
if [ -s "$T/compile-excludes.re" ]; then grep -v -E -f "$T/compile-excludes.re" "$T/all-sources.txt" > "$T/compiled-sources.txt" || true
else cp "$T/all-sources.txt" "$T/compiled-sources.txt"; fi
(cd "$SRC" && xargs -r -d '\n' cp -p --parents -t "$STAGE" < "$T/compiled-sources.txt")
echo "android-prepare: staged $(wc -l < "$T/compiled-sources.txt") of $(wc -l < "$T/all-sources.txt") sources"

# ---- 2./3. AARs ------------------------------------------------------------------------
UN=$T/aar
# another AAR set than last time (version bump, removed dependency): drop the old classes and unpacks
if ! cmp -s "$T/aar-paths.txt" "$T/aar-paths.done"; then rm -rf "$UN" "$T/classes"; fi
mkdir -p "$UN" "$T/classes"
RES_ARGS=(); PKGS=(); PKG_RTXT=()
mapfile -t AARS < <(tr ':' '\n' < "$T/aar-paths.txt")
for aar in "${AARS[@]}"; do
  [ -n "$aar" ] || continue
  v=$(basename "$(dirname "$aar")"); a=$(basename "$(dirname "$(dirname "$aar")")")
  d=$UN/$a-$v
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    if [ -d "$d/res" ]; then
      # aapt v1 (Android 10) vs resources compiled for aapt2 / newer SDKs:
      rm -rf "$d"/res/*-v3[1-9] "$d"/res/*-v3[1-9]-* "$d"/res/*-v[4-9][0-9]* # API 31+ qualifiers (android:color/system_* etc.)
      find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"\/>/d' \
        -e 's#<attr format="(enum|flags)" name=#<attr name=#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g'
      # aapt v1 refuses an enum/flag attr that an earlier AAR already defined (exoplayer-ui vs media3-ui):
      # keep the first definition; later ones become plain references inside styleables, else go
      find "$d/res" -path '*/values*' -name '*.xml' | while read -r f; do
        awk -v seenf="$UN/enum-attrs.seen" -v me="$a" '
          BEGIN { while ((getline l < seenf) > 0) { split(l, w, " "); seen[w[1]] = w[2] } }
          /<declare-styleable/ { ds = 1 } /<\/declare-styleable>/ { ds = 0 }
          skip { if ($0 ~ /<\/attr>/) skip = 0; next }
          match($0, /<attr name="[^"]+">/) { n = substr($0, RSTART + 12, RLENGTH - 14)
            if ((n in seen) && seen[n] != me) { if (ds) print "    <attr name=\"" n "\"/>"; if ($0 !~ /<\/attr>/) skip = 1; next }
            seen[n] = me; print n " " me >> seenf }
          { print }' "$f" > "$f.tmp" && mv "$f.tmp" "$f"
      done
      # aapt2 accepts forward @id/ references, aapt v1 wants @+id/ (outside values/)
      find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g'
      # inline <macro> (aapt2-only) values into their @macro/ references
      mfiles=$(grep -l '<macro ' "$d"/res/values*/*.xml 2>/dev/null || true)
      if [ -n "$mfiles" ]; then
        sed -n -E 's#^\s*<macro name="([^"]+)">([^<]*)</macro>.*#s|@macro/\1([^A-Za-z0-9_.])|\2\\1|g#p' $mfiles > "$d/macros.sed"
        sed -i -E '/<macro /d' $mfiles
        for _ in 1 2 3; do { grep -rl "@macro/" "$d/res" || true; } | xargs -r sed -i -E -f "$d/macros.sed"; done  # nested macros
        if grep -rq '@macro/' "$d/res"; then echo "unresolved @macro in $d" >&2; exit 1; fi
      fi
    fi
    # Mosby 3 is built on the pre-AndroidX support library: jetify it, as the Gradle plugin does
    case "$aar" in */com/hannesdorfmann/*) python3 "$BASE/tools/jetify.py" "$d/classes.jar" ;; esac
    (cd "$T/classes" && for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j"; done; true)
    touch "$d/.done"
  fi
  # the pre-AndroidX support library (two files use its classes) redefines AndroidX's attrs: classes only
  case "$aar" in */com/android/support/*) continue ;; esac
  if [ -d "$d/res" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && { PKGS+=("$p"); PKG_RTXT+=("$d/R.txt"); }  # a package may repeat
  fi
done

# ---- 4. aapt ----------------------------------------------------------------------------
GEN=$T/generated-sources/aapt; OUT=$T/android; rm -rf "$GEN" "$OUT"; mkdir -p "$GEN" "$OUT/aapt-r"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
APP_RES=(); [ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
# -S order = overlay priority (first wins): the app, then the AARs in Maven's order
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$OUT/aapt-r" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"
# Compact R classes from R.txt (aapt's own R.java carries every symbol plus javadoc, ~2.5 MB per
# package): the app's R gets every symbol; each library's R only the symbols of its own R.txt,
# with the final values. Library classes look their ids up in <their package>.R at run time.
gen_r() { # package symbol-filter-R.txt (appended to when several AARs share one package)
  local out="$GEN/${1//.//}/R.java" filter="$OUT/filter-$1.txt"; mkdir -p "$(dirname "$out")"
  cat "$2" >> "$filter"
  awk -v pkg="$1" '
    NR == FNR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      t = $2; if (!(t in body)) order[++n] = t
      if ($1 == "int[]") { v = $0; sub(/^[^{]*[{]/, "", v); sub(/[}].*$/, "", v)
                           body[t] = body[t] "    public static final int[] " $3 " = {" v "};\n" }
      else body[t] = body[t] "    public static final int " $3 " = " $4 ";\n"
    }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$filter" "$OUT/R.txt" > "$out"
}
# The android:lStar attr (API 31) is unknown to Debian's framework-res (API 29), so it was cut
# from the AARs' styleables; androidx.core still reads R.styleable.ColorStateListItem_android_lStar.
# Put it back into R: insert its id into each such styleable array and shift the indexes.
LSTAR=0x01010647   # android.R.attr.lStar
cat "${PKG_RTXT[@]}" /dev/null | sed -n 's/^int styleable \(.*\)_android_lStar .*/\1/p' | sort -u > "$OUT/lstar-styleables.txt"
if [ -s "$OUT/lstar-styleables.txt" ]; then
  awk -v L="$LSTAR" '
    FNR == 1 { f++ }
    f == 1 { need[$1] = 1; next }
    f == 2 { if ($1 == "int[]" && ($3 in need)) { v = $0; sub(/^[^{]*[{] */, "", v); sub(/ *[}].*$/, "", v)
                            n = split(v, a, / *, */); p = 0; for (i = 1; i <= n; i++) if (a[i] < L) p++; pos[$3] = p }
                          next }
    $1 == "int[]" && ($3 in need) { v = $0; sub(/^[^{]*[{] */, "", v); sub(/ *[}].*$/, "", v); n = split(v, a, / *, */)
        out = ""; for (i = 1; i <= n; i++) { if (i == pos[$3] + 1) out = out L ", "; out = out a[i] (i < n ? ", " : "") }
        if (pos[$3] == n) out = out ", " L
        print "int[] styleable " $3 " { " out " }"; print "int styleable " $3 "_android_lStar " pos[$3]; next }
    $1 == "int" && $2 == "styleable" { for (x in need) if (index($3, x "_") == 1 && ($4 + 0) >= pos[x]) { $4 = $4 + 1; break } }
    { print }' "$OUT/lstar-styleables.txt" "$OUT/R.txt" "$OUT/R.txt" > "$OUT/R.fixed.txt"
  mv "$OUT/R.fixed.txt" "$OUT/R.txt"
fi
gen_r "$APP_PKG" "$OUT/R.txt"
for i in "${!PKGS[@]}"; do gen_r "${PKGS[$i]}" "${PKG_RTXT[$i]}"; done
cp "$T/aar-paths.txt" "$T/aar-paths.done"
# target/classes holds the AAR classes and the app's compiled classes: drop the app's, so that a class whose source
# is no longer staged (excluded, moved) can't linger there and hide a missing class
for aar in "${AARS[@]}"; do
  [ -n "$aar" ] || continue
  d=$UN/$(basename "$(dirname "$(dirname "$aar")")")-$(basename "$(dirname "$aar")")
  [ -f "$d/classes.list" ] || for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -Z1 "$j" | grep -v '/$'; done > "$d/classes.list"
  cat "$d/classes.list"
done | sed 's#^#./#' | sort -u > "$T/classes-aar.txt"
(cd "$T/classes" && find . -type f | sort) | comm -23 - "$T/classes-aar.txt" | (cd "$T/classes" && xargs -r -d '\n' rm -f)
echo "android-prepare: aapt -> $OUT/resources.ap_; R for $APP_PKG + ${#PKGS[@]} library packages ($(du -sh "$GEN" | cut -f1))"

# ---- 5. Robolectric: where the manifest and the binary resources are ----------------------
CFG=$T/generated-test-resources/robolectric/com/android/tools; mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
