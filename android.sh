#!/usr/bin/env bash
# Run by Maven (generate-resources) as: android.sh <basedir> <build dir>.
# Puts the AARs' classes on the class path (target/classes), compiles the app's and the AARs'
# resources with aapt into one resource apk, compiles the libraries' R classes, and points
# Robolectric at the manifest and the apk. Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
base=$1 out=$2 x=$2/aar-x gen=$2/r-gen
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$out"/aars/*.aar; do
  d=$x/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" >/dev/null 2>&1 || true
  unzip -qo "$d/classes.jar" -d "$out/classes"
  if [ -d "$d/res" ]; then
    # aapt1 lacks aapt2's <id name="x"/> shorthand, and API 29's framework has no android:lStar
    sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
manifest=$base/src/main/AndroidManifest.xml
# API 29's framework has no android:dataExtractionRules either: aapt gets the manifest without it
mkdir -p "$out/aapt"; sed '/android:dataExtractionRules/d' "$manifest" > "$out/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$out/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$out/resources.ap_"
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
rm -f "$gen/${app//.//}/R.java"   # the app keeps its own hand-written R
javac -nowarn -d "$out/classes" $(find "$gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$manifest" "$out/resources.ap_" \
  > "$out/test-classes/com/android/tools/test_config.properties"
# The update server stand-in (stubs/) answers as vendor.example with a self-signed certificate made
# here; the tests' JVM trusts it through update-trust.p12 (surefire's argLine).
if [ ! -f "$out/update-trust.p12" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=vendor.example \
    -ext SAN=dns:vendor.example -keystore "$out/update-server.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias server -keystore "$out/update-server.p12" -storepass changeit -file "$out/update.crt"
  keytool -importcert -noprompt -alias server -file "$out/update.crt" -keystore "$out/update-trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
