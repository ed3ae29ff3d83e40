#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aars-main (compile+runtime scope) and target/aars-test (test scope, e.g. androidx.test:monitor from Robolectric).
# 1. unpack AARs; classes.jar -> target/classes (or target/test-classes)
# 2. aapt2 (Debian's aapt package) -> target/generated-sources/r/**/R.java + target/app.ap_
#    (aapt2, not aapt1: res/values/public.xml pins attrs at type 0x04 as app/AttrIds holds them; aapt1 only puts attr at 0x01)
# 3. Robolectric "build system API" file: target/test-classes/com/android/tools/test_config.properties
set -euo pipefail; shopt -s nullglob
T=target; PKG=com.bridelin.musiccreator
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/app.ap_ $T/aar $T/flat $T/generated-sources/r && mkdir -p $T/aar $T/flat $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES=(); PKGS=()
for f in $T/aars-main/*.aar $T/aars-test/*.aar; do
  d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
  case $f in $T/aars-main/*) out=$T/classes;; *) out=$T/test-classes;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  if [ -d $d/res ]; then
    # aapt1 compatibility (semantics-preserving): <id name=x/> -> <item type="id">, drop format= on
    # re-declared android: attrs (constraintlayout 2.x), forward "@id/" refs -> "@+id/" (material 1.3+)
    find $d/res -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#"@id/#"@+id/#g' {} +
    aapt2 compile --dir $d/res -o $T/flat/$(basename $d).zip
    RES+=(-R $T/flat/$(basename $d).zip); PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/main.zip
# generated raw sample sounds
[ -f $T/generated-res/raw/piano_c4.wav ] || python3 gen-samples.py $T/generated-res/raw
aapt2 compile --dir $T/generated-res -o $T/flat/generated.zip
# the database asset (name = R.string.DBNAME) built from the readable SQL in src/main/db
DB=src/main/assets/$(sed -n 's/.*name="DBNAME"[^>]*>\([^<]*\)<.*/\1/p' src/main/res/values/strings_data.xml)
mkdir -p src/main/assets && rm -f $DB && cat src/main/db/schema.sql src/main/db/data.sql | sqlite3 -bail $DB
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt2 link -o $T/app.ap_ -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay "${RES[@]}" -R $T/flat/main.zip -R $T/flat/generated.zip \
  "${ASSETS[@]}" --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${PKGS[*]}")" 2>&1 | grep -v "warn: generated id" || true
test -f $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$PKG
P
