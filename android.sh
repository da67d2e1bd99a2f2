#!/bin/bash
# Run by Maven before compiling: puts the AARs' classes on the class paths, links their resources
# with the app's (Debian's aapt2), compiles the libraries' R classes and tells Robolectric where the
# linked resources are. The app's own R.java is committed and keeps its ids (--stable-ids).
set -e
T=$PWD/target X=$PWD/target/x
rm -rf "$X" && mkdir -p "$X/res" "$T/classes" "$T/test-classes/com/android/tools"
pk=()
for a in "$T"/aar/*.aar; do
  n=$X/$(basename "$a" .aar); unzip -qo "$a" -d "$n"
  for j in "$n"/classes.jar "$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml"))
  if [ -d "$n/res" ]; then
    grep -rl 'android:lStar' "$n/res" | xargs -r sed -i '/android:lStar/d'   # not in API 29's framework
    aapt2 compile --dir "$n/res" -o "$X/res/$(basename "$n").zip"
  fi
done
aapt2 compile --dir src/main/res -o "$X/app.zip"
awk '/ class /{t=$5} /static int/{n=$4; if (t=="style") gsub("_", ".", n); printf "com.velvario.app:%s/%s = 0x%x\n", t, n, $6}' \
  src/main/java/com/velvario/app/R.java > "$X/ids.txt"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --stable-ids "$X/ids.txt" --auto-add-overlay --java "$X/gen" -o "$T/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" "$X/app.zip" $(printf -- '-R %s ' "$X"/res/*.zip)
rm "$X/gen/com/velvario/app/R.java"
javac -nowarn -d "$T/classes" $(find "$X/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.velvario.app\n' \
  "$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
