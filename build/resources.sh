#!/bin/bash
# Compiles the app's res/ with every unpacked AAR's res/ through Debian's aapt into the R classes
# and resources.ap_ that Robolectric loads, and unpacks the AARs' classes.jar into target/classes, where
# javac, kotlinc and the tests find them (Maven puts no AAR on a class path).
# Called by pom.xml after the AARs are copied into target/aar-files/.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
PKG=com.lanreto.ralvovel
mkdir -p $T/classes
sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
args=() pkgs=()
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*.kotlin_module' -d "$T/classes" >/dev/null
  [ -d "$d/res" ] || continue
  # aapt 1 reads neither <id name=.../>, ids used by @id/ before their @+id/, nor formats on android: attrs
  find "$d/res" -name '*.xml' -exec perl -0pi -e 's/<id name=/<item type="id" name=/g; s/\@id\//\@+id\//g if $ARGV =~ m{/layout}; s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g; s/(<attr name="android:[^"]+") format="[^"]*"/$1/g' {} +
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m -M $T/AndroidManifest.xml -S src/main/res "${args[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $FW -J $T/src-build -F $T/resources.ap_
