#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes into the class path, resources for aapt)
# and runs Debian's aapt over src/main/res and every AAR's res/, writing R and target/resources.ap_.
set -e
top=$(pwd)
t=${1:-$top/target}
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-x"
res=(-S "$top/src/main/res")
pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar-x/$name
  if [ ! -d "$x" ]; then mkdir -p "$x"; (cd "$x" && unzip -qo "$aar"); fi
  case "$name" in
    androidx.test*) dest=$t/test-classes ;;
    *) dest=$t/classes
       [ -d "$x/res" ] && res+=(-S "$x/res")
       p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
       [ -n "$p" ] && pkgs+=("$p") ;;
  esac
  [ -f "$x/classes.jar" ] && (cd "$dest" && unzip -qo "$x/classes.jar")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.android.DroidLiveLite
P
