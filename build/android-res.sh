#!/usr/bin/env bash
# Does under Maven what the Android Gradle plugin does: unpacks the AARs that Maven copied, puts
# their classes on the class paths, makes R.java for the app and each library with Debian's aapt,
# and makes the resource package and test_config.properties that Robolectric loads.
set -euo pipefail
top=$(pwd)
target=$top/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resources=(-S src/main/res)
packages=()
for file in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    aar=${file%.aar}
    case "$file" in
        # The test copy holds the main AARs too; only the test-only ones are taken from it.
        */aar/test/*) [ ! -e "$target/aar/main/${file##*/}" ] || continue; classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
    done
    [ "$classes" = "$target/classes" ] || continue
    if [ -d "$aar/res" ]; then
        # aapt v1 knows neither android:lStar nor the short <id name="x"/> form.
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
            -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        resources+=(-S "$aar/res")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ir.valnelor.basina
PROPERTIES
