#!/usr/bin/env bash
# Unzips the AARs onto the class paths and makes R and the resource apk with Debian's aapt.
# $1: the build directory (target). Main AARs go to classes, test-only AARs to test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for f in "$out"/aars/test/*.aar; do
	name=$(basename "$f" .aar)
	dir=$out/aar/$name
	dest=$out/test-classes
	[ -f "$out/aars/main/$name.aar" ] && dest=$out/classes
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
		[ -f "$dir/res/values/values.xml" ] && sed -i 's#<id name=#<item type="id" name=#g' "$dir/res/values/values.xml"
	fi
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
	done
	if [ "$dest" = "$out/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
	${extra:+--extra-packages "$extra"} -F "$out/resources.ap_"
