#!/bin/bash
# Called by pom.xml in generate-sources: bash build/aapt.sh TARGET BASEDIR.
# Unpacks the AARs that copy-dependencies left in TARGET/aar/{main,test} onto the class paths,
# packages the app's and the libraries' resources with Debian's aapt 1 (R classes for every
# library package), and writes the config Robolectric reads from the test class path.
set -euo pipefail
T=$1 B=$2 A=$1/aar G=$1/generated-sources/aapt
mkdir -p "$T" && exec 9>"$T/.aapt.lock" && flock 9
for s in main test; do
  out=$T/classes; [ $s = test ] && out=$T/test-classes
  mkdir -p "$out/META-INF/aar"
  for f in "$A/$s"/*.aar; do
    n=$(basename "$f" .aar) d=$A/x/$n
    [ $s = test ] && [ -e "$A/main/$n.aar" ] && continue
    [ -e "$out/META-INF/aar/$n" ] && continue
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$f" classes.jar 'libs/*.jar' AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || [ $? = 11 ]
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    fi
    touch "$out/META-INF/aar/$n"
  done
done

res=() pkgs=()
for f in "$A"/main/*.aar; do
  d=$A/x/$(basename "$f" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
rm -rf "$G" && mkdir -p "$G" "$T/assets"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$G" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# The app's own R is the committed src/main/java/de/bridato/eltern/R.java (public.xml pins its ids).
mv "$G/de/bridato/eltern/R.java" "$T/aapt-app-R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=de.bridato.eltern
EOF

# Key and certificate of the tests' HTTPS server (TestServer), also the tests' trust store.
[ -e "$T/test-tls.p12" ] || keytool -genkeypair -alias test -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 \
  -keystore "$T/test-tls.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
