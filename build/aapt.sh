#!/usr/bin/env bash
# Build step (run by the pom): puts the AARs' classes on the class paths, makes R.java for the app
# and for every AAR package with Debian's aapt, the resource package that Robolectric loads, and
# Robolectric's test_config.properties.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t="$top/target"
gen="$t/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen" "$t/classes" "$t/test-classes/com/android/tools"
res=()
pkgs=()
rm -rf "$t/aars"; mkdir -p "$t/aars"
for f in "$t"/aar-files/*.aar; do
    d="$t/aars/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    # androidx.test:monitor comes with Robolectric: test class path only.
    case "$(basename "$d")" in monitor*|espresso*) dest="$t/test-classes" ;; *) dest="$t/classes" ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    [ "$dest" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then
        # This aapt knows no <id name="x"/> in values: write it as an item.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -A "$top/src/main/assets" -S "$top/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/app.ap_" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.garrolor.cloud
PROPS
