#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the library AARs that Maven copied to
# target/aars, puts their classes on the class paths (compile AARs into target/classes, test AARs
# into target/test-classes), and runs Debian's aapt over the app's and the libraries' resources.
# aapt writes R for the app and each library package, and target/resources.ap_, which Robolectric
# reads through target/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)

# unzip exits 1 on warnings and 11 when nothing matched (support-v4's empty classes.jar).
unz() {
    local rc=0
    unzip -qo "$@" || rc=$?
    [ "$rc" -eq 0 ] || [ "$rc" -eq 1 ] || [ "$rc" -eq 11 ]
}

mkdir -p target/classes target/test-classes target/generated-sources/r target/unpacked
res_args=()
asset_args=()
packages=()
for scope in compile test; do
    [ -d "target/aars/$scope" ] || continue
    dest=target/classes
    [ "$scope" = test ] && dest=target/test-classes
    for aar in target/aars/"$scope"/*.aar; do
        dir=target/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        unz "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unz "$jar" -d "$dest" -x 'META-INF/*'
        done
        if [ "$scope" = compile ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ -n "$pkg" ] && packages+=("$pkg")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets "${asset_args[@]}" \
    -J target/generated-sources/r \
    --extra-packages "$extra" \
    -F target/resources.ap_

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.dorvenor.app
EOF
