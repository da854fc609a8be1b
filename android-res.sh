#!/bin/sh
# Run by exec-maven-plugin in generate-sources (cwd = project dir); needs: apt-get install -y aapt android-framework-res
# target/aar/*.aar -> unpack; classes.jar + libs/*.jar -> target/classes; res/ patched for aapt 1 + API-29 framework;
# aapt -> target/generated-sources/r (R.java for the app + every AAR package) and target/resources.ap_ for Robolectric.
set -eu
T=target; X=$T/aar/x
rm -rf $X $T/generated-sources/r; mkdir -p $X $T/classes $T/generated-sources/r $T/native $T/test-classes/com/android/tools
S=""; P=""
for f in $T/aar/*.aar; do
  d=$X/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
for f in $T/aar-test/*.aar; do  # AARs that Robolectric itself depends on (androidx.test:monitor, ...)
  if [ -f "$f" ]; then unzip -qo "$f" classes.jar -d $X/test && unzip -qo $X/test/classes.jar -d $T/test-classes; fi
done
# aapt2-era syntax that aapt 1 rejects, and API-31+ references the API-29 framework-res.apk lacks
rm -rf $X/*/res/*-v3[1-9]*
find $X -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<dimen name="\([^"]*\)">\([^<]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
grep -rl '"@id/' $X/*/res --include='*.xml' | grep -v '/values' | xargs -r sed -i 's#"@id/#"@+id/#g'
aapt package -f -m --auto-add-overlay -0 webp -A src/main/assets -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S \
  --extra-packages "${P#:}:ja.burhanrashid52.photoeditor" -J $T/generated-sources/r -F $T/resources.ap_
# Robolectric's build-system API (read by RobolectricTestRunner from the test class path)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.wastickerapps.stickerstore
EOF
# stand-in for the native library webp_wrap (stubs/native), on java.library.path
J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$J/include" -I"$J/include/linux" -o $T/native/libwebp_wrap.so stubs/native/webp_wrap.c
