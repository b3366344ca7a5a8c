#!/usr/bin/env bash
# Resource step of the build: puts the classes of the unpacked AARs on the class path, runs Debian's aapt on the app's res
# and the AARs' res (R.java for the app and each library package), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; aars=$t/aars
mkdir -p $t/classes $t/aar-test-classes/com/android/tools $t/generated-sources/r
for aar in $(find $aars -name '*.aar'); do
  [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
for jar in $(find $aars -name classes.jar -o -path '*/libs/*.jar' | sort); do
  case "$jar" in $aars/androidx/*) dest=$t/aar-test-classes ;; *) dest=$t/classes ;; esac
  [ -e "$jar.feito" ] || { unzip -qo "$jar" -d "$dest"; touch "$jar.feito"; }
done
res=(-S src/main/res); pkgs=()
for dir in $(find $aars -maxdepth 8 -type d -name res -not -path "$aars/androidx/*" | sort); do
  [ -n "$(ls -A "$dir")" ] || continue
  res+=(-S "$dir")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$dir")/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/jimi-res.apk
cat > $t/aar-test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/jimi-res.apk
android_custom_package=net.telvovel.jimi
PROPS
echo "$(tr : "\n" < $t/deps-cp.txt | grep -v "\.aar$" | paste -sd:):$PWD/$t/classes" > $t/cp.txt
