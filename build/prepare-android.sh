#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AAR dependencies that Maven lists in
# target/aars.txt (their classes into target/classes), links the app's and the libraries'
# resources with Debian's aapt2 into R classes and a resource apk, and tells Robolectric where
# the manifest and resources are.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/res-flat" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/res-flat" "$target/generated-sources/r" "$target/classes" \
	"$target/test-classes/com/android/tools"

overlays=()
packages=()
IFS=: read -r -a aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
	name=$(basename "$aar" .aar)
	dir=$target/aar/$name
	unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
	done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		aapt2 compile --dir "$dir/res" -o "$target/res-flat/$name.zip"
		overlays+=(-R "$target/res-flat/$name.zip")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

aapt2 compile --dir "$base/src/main/res" -o "$target/res-flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
	-o "$target/app-res.apk" --java "$target/generated-sources/r" --extra-packages "$extra" \
	--auto-add-overlay "${overlays[@]}" -R "$target/res-flat/app.zip"

mkdir -p "$target/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/app-res.apk
android_custom_package=com.brivolio.qibilivraison
PROPS
