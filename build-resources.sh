#!/usr/bin/env bash
# Unpacks the support aars (classes into target/classes, res for aapt), runs aapt once for R.java
# and the resource apk, and writes the config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
target=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/exploded"
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
	dir=$target/exploded/$(basename "$aar" .aar)
	rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
	for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
# Test-only aars (Robolectric's) go to the test classes alone.
for aar in "$target"/test-aars/*.aar; do
	[ -f "$target/aars/$(basename "$aar")" ] && continue
	unzip -p "$aar" classes.jar > "$target/exploded/test.jar" && unzip -qo "$target/exploded/test.jar" -d "$target/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
	-I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
	${extra:+--extra-packages "$extra"}
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.bratador.barat.pilihan.ngono
PROPS
