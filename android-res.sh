#!/usr/bin/env bash
# Run by Maven (exec plugin, generate-sources) from the project root, after copy-dependencies has
# put the AndroidX AARs in target/aar/main and target/aar/test. Unpacks each AAR's classes onto
# the main or test class path, compiles src/main/res together with the AARs' res/ with Debian's
# aapt into target/resources.ap_, compiles the libraries' R classes and tells Robolectric where
# the manifest and the resources are. The app's own R is the committed R.java.
set -euo pipefail
out=target/aar
rm -rf "$out/res" "$out/gen" "$out/jar"
mkdir -p "$out/res" "$out/gen" "$out/jar" target/classes target/test-classes/com/android/tools
res=()
packages=()
for aar in "$out"/main/*.aar "$out"/test/*.aar; do
    name=$(basename "$aar" .aar)
    classes=target/classes
    if [[ $aar == */test/* ]]; then
        [[ -e $out/main/$name.aar ]] && continue
        classes=target/test-classes
    fi
    unzip -qo "$aar" classes.jar -d "$out/jar/$name"
    unzip -qo "$out/jar/$name/classes.jar" -d "$classes"
    if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$out/res/$name"
        # aapt v1 knows neither android:lStar (API 31) nor the <id name=".."/> shorthand.
        find "$out/res/$name/res" -path '*/values*/*.xml' -exec sed -i \
            -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$out/res/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/res/$name/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/gen" -F target/resources.ap_ --custom-package "${packages[0]}" --extra-packages "$extra"
find "$out/gen" -name R.java -print0 | xargs -0 javac -nowarn -d target/classes
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.lannonex.samaymitra
PROPERTIES
