#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and builds the app's resources with Debian's aapt,
# keeping the ids of the committed R.java (see README).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/android-gen $T/android-public
mkdir -p $T/aar $T/classes $T/test-classes $T/android-gen $T/android-public/values

# Unpack each AAR; its classes go to target/classes (compile scope) or target/test-classes (the rest).
unpack() { # $1 = aar, $2 = classes dir
  local name dir; name=$(basename "$1" .aar); dir=$T/aar/$name
  [ -d "$dir" ] && return 0
  mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do unpack "$aar" $T/test-classes; done

# aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar in the libraries' values.
res_args=() packages=()
for aar in $T/aars/main/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# public.xml from the committed R.java, for the names that res/ defines.
java tools/PublicXml.java src/main/java/com/lanrania/aispace/R.java src/main/res > $T/android-public/values/public.xml

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res -S $T/android-public "${res_args[@]}" \
  -F $T/resources.ap_ -J $T/android-gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The committed R.java is the app's R; the libraries' R classes are compiled here.
rm -f $T/android-gen/com/lanrania/aispace/R.java
find $T/android-gen -name R.java > $T/android-gen/sources.txt
javac -nowarn -d $T/classes @$T/android-gen/sources.txt

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lanrania.aispace
PROPS
