#!/bin/bash
# Unpacks the AARs that Maven copied to <target>/aar and puts their classes on the class path
# (target/classes; androidx.test's on the test class path), then links the app's resources with
# theirs (Debian's aapt): R.java for the app (unique.packagename) and for each library package that
# ships resources, the resource APK, and the test config through which Robolectric reads them.
# Usage: tools/android-resources.sh <target dir> <framework-res.apk>
set -e
target=$1
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir" classes.jar 'res/*' AndroidManifest.xml R.txt 2>/dev/null || true
    case $(basename "$dir") in
        androidx.test.*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    mkdir -p "$classes"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qqo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: an empty jar
    fi
    # androidx.core's resources repeat those of support-compat, its copy before AndroidX, in other formats:
    # its R is written from support-compat's
    [ -d "$dir/res" ] && [ "$(basename "$dir")" != androidx.core.core ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$2" \
    --custom-package unique.packagename --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=unique.packagename
PROPS
