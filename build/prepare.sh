#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the AARs are copied to target/aars:
# unpacks each AAR's classes onto the class path, links the app's res/ with the libraries'
# res/ through Debian's aapt (making R for the app and every library), and writes the
# Robolectric test config that points at the packaged resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-exploded" "$T/generated-sources/r"
mkdir -p "$T/aar-exploded" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

unpack_classes() { # aar-dir dest
    for jar in "$1"/classes.jar "$1"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qqo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -le 11 ]; }   # 11: nothing under META-INF
    done
    return 0
}

res_args=(); packages=()
for aar in $(find "$T/aars/main" -name '*.aar' | sort); do
    dir="$T/aar-exploded/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" "$T/classes"
    case "$aar" in */com/android/support/*|*/android/arch/*) continue;; esac   # classes only
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know <id name="x"/> in values
        { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$dir/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in $(find "$T/aars/test" -name '*.aar' 2>/dev/null | sort); do
    [ -f "$T/aars/main/${aar#$T/aars/test/}" ] && continue   # already on the main class path
    dir="$T/aar-exploded/test-$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"

# Certificate of the stand-in servers (stubs/server) and the trust store that the tests' JVM gets
if [ ! -f "$T/stub-truststore.jks" ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
        -ext SAN=dns:scp-wiki.wikidot.com,dns:www.scp-wiki.net,dns:scpreader.example \
        -keystore "$T/stub-keystore.p12" -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias standin -keystore "$T/stub-keystore.p12" -storepass changeit -file "$T/stub.crt"
    keytool -importcert -noprompt -alias standin -file "$T/stub.crt" -keystore "$T/stub-truststore.jks" -storepass changeit
fi

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=ca.pelriria.scpreader
PROPS
