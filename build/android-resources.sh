#!/usr/bin/env bash
# Makes the aar libraries usable by javac and surefire, and compiles the resources with Debian's
# aapt: R.java for the app and every library package, and the resource apk Robolectric loads.
# Also writes the stand-in servers' hosts file and trust store (see README.md).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
unpacked=$target/aars-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/stand-in"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
        done
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.cardview's R is one of the project's own files
    [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --custom-package au.com.soltedex.rainradar --extra-packages "$extra"

base=$(pwd)/$target
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$base/resources.ap_
android_custom_package=au.com.soltedex.rainradar
PROPS

# The code's own addresses resolve to this machine, where stubs/server answers them
echo "127.0.0.1 www.metservice.com www.bom.gov.au localhost" > "$target/stand-in/hosts"
if [ ! -f "$target/stand-in/keystore.p12" ]; then
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=www.metservice.com -ext SAN=dns:www.metservice.com,dns:www.bom.gov.au,dns:localhost \
        -storetype PKCS12 -keystore "$target/stand-in/keystore.p12" -storepass stand-in -keypass stand-in >/dev/null 2>&1
fi
