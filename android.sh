#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs, makes R with Debian's aapt and the resource package
# that Robolectric loads, and copies android-all without the Kotlin module files that kotlinc refuses.
# Usage: android.sh <target dir> <android-all jar>
set -euo pipefail
cd "$(dirname "$0")"
target=$1
aar=$target/aar
rm -rf "$aar/unpacked" "$target/generated-sources/r"
mkdir -p "$aar/unpacked/main" "$aar/unpacked/test" "$target/generated-sources/r" "$target/robolectric/com/android/tools"

res=()
for file in "$aar"/*.aar; do
    name=$(basename "$file" .aar)
    unzip -qo "$file" -d "$aar/$name"
    # the AARs that Robolectric brings hold test classes only, and no resources the app uses
    case $name in
        androidx.*) kind=test ;;
        *) kind=main; [ -d "$aar/$name/res" ] && res+=(-S "$aar/$name/res") ;;
    esac
    [ -f "$aar/$name/classes.jar" ] && unzip -qo "$aar/$name/classes.jar" -d "$aar/unpacked/$kind"
done
for kind in main test; do
    rm -f "$aar/$kind.jar"
    (cd "$aar/unpacked/$kind" && zip -qr "../../$kind.jar" .)
done
mv "$aar/main.jar" "$aar/classes.jar"

# the packages whose classes read their own R
packages=android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview
packages+=:android.support.compat:android.support.mediacompat:android.support.transition:com.github.clans.fab
aapt package -f -m --auto-add-overlay -S src/main/res "${res[@]}" -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"

cat > "$target/robolectric/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.telsatec.deepsketch
EOF

if [ ! -f "$target/android-all.jar" ]; then
    cp "$2" "$target/android-all.jar"
    zip -qd "$target/android-all.jar" 'META-INF/*.kotlin_module'
fi
