#!/usr/bin/env bash
# Builds the app's resources the way Android's build would: unpacks each AAR that Maven
# copied into TARGET/aars, puts its classes into TARGET/classes, compiles its res/ and the
# app's with aapt2, links them into TARGET/app.ap_ with the ids of the app's R.java, and
# points Robolectric at that file. Usage: resources.sh TARGET
set -euo pipefail
target=$1
work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/compiled" "$target/classes" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"

overlays=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$work/$name"
    for jar in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$work/$name/res" ]; then
        aapt2 compile --dir "$work/$name/res" -o "$work/compiled/$name.zip"
        overlays+=(-R "$work/compiled/$name.zip")
    fi
    if [ -s "$work/$name/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$work/$name/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

aapt2 compile --dir src/main/res -o "$work/compiled/app.zip"

# The first commit's R.java holds the app's ids; aapt2 keeps them (style names take dots).
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; id = $6; sub(";", "", id)
                           if (type == "style") gsub("_", ".", name)
                           printf "com.weltanex.nefesokey:%s/%s = 0x%08x\n", type, name, id }' \
    src/main/java/com/weltanex/nefesokey/R.java > "$work/stable-ids.txt"

aapt2 link -I "$target/android-all.jar" --manifest src/main/AndroidManifest.xml \
    -o "$target/app.ap_" "${overlays[@]}" -R "$work/compiled/app.zip" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids "$work/stable-ids.txt" \
    --java "$target/generated-sources/r"
rm "$target/generated-sources/r/com/weltanex/nefesokey/R.java"

echo "android_resource_apk=$(cd "$target" && pwd)/app.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
