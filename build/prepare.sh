#!/usr/bin/env bash
# Android part of the Maven build (called by exec-maven-plugin in generate-sources, from the
# project root): unpacks the AARs that maven-dependency-plugin copied to target/aars (their
# classes go to target/classes), links the app's and the libraries' resources with aapt
# (R.java to target/generated-sources/r, target/resources.ap_) and writes the
# test_config.properties through which Robolectric loads the app's resources.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
VPI=$T/apklib/viewpagerindicator
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools

rm -rf $VPI
unzip -qo $T/apklib/viewpagerindicator.apklib -d $VPI

res=()
pkgs=(com.viewpagerindicator)
if [ -d src/main/res ]; then res+=(-S src/main/res); fi
for aar in $T/aars/*.aar; do
	d=$T/aar/$(basename "$aar" .aar)
	rm -rf "$d"
	mkdir -p "$d"
	unzip -qo "$aar" -d "$d"
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
	done
	if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf $T/classes/META-INF
res+=(-S $VPI/res)
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
	-I $FW --auto-add-overlay --extra-packages "$extra" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zenvemex.iyc
PROPS
