#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root. Maven puts no AAR on a class path and has no
# resource linker, so this unzips each AAR that dependency:copy-dependencies left in target/aar into the
# class output, links the app's resources with the libraries' through Debian's aapt into
# target/resources.ap_ (the resource APK Robolectric reads) and compiles the libraries' R classes.
set -euo pipefail
shopt -s nullglob
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/res-gen && mkdir -p $T/aar-x $T/res-gen $T/classes $T/test-classes/com/android/tools

for aar in $T/aar/*/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  out=$T/classes; [[ $aar == $T/aar/test/* ]] && out=$T/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qqo "$jar" -d $out; done
done

# aapt v1 reads none of these aapt2-only forms.
find $T/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find $T/aar-x -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

# Debian's framework (API 29) lacks android:lStar, which androidx.core's ColorStateListItem declares;
# a one-attribute framework package gives it its real id (android.R.attr.lStar) beside Debian's.
mkdir -p $T/lstar/res/values
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/lstar/res/values/public.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk

res=() packages=()
for d in $T/aar-x/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
# aapt warns at each use of the added attribute; its output is shown only when it fails.
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FRAMEWORK -I $T/lstar.apk -F $T/resources.ap_ -J $T/res-gen --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }

# The project's own R.java keeps its numbers (res/values/public.xml gives them); the libraries' R classes are compiled.
rm $T/res-gen/com/alnodor/app/R.java
find $T/res-gen -name R.java -exec javac -nowarn -d $T/classes {} +

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alnodor.app
PROPS
