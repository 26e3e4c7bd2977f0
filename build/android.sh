#!/bin/bash
# Generate-sources step of the Maven build (pom.xml): puts the classes of the AARs that
# maven-dependency-plugin copied into target/aar (and target/aar-test) on the class paths, makes
# R (com.velvavio.app and com.velvavio.browser) and target/android-res.apk with Debian's aapt,
# and the AIDL interfaces' Java with Debian's aidl.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aapt $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/aidl

unpack() { # $1 aar folder, $2 classes folder
  for aar in $T/$1/*.aar; do
    d=$T/unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    if [ -d "$d/res" ]; then
      { grep -rlE '<id name="[^"]*"\s*/>' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g'
    fi
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}
unpack aar $T/classes
unpack aar-test $T/test-classes

RES=(-S src/main/res)
PKGS=com.velvavio.browser
for a in $T/aar/*.aar; do
  d=$T/unpacked/$(basename "$a" .aar)
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    RES+=(-S "$d/res")
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
# Debian's framework-res.apk (API 29) has no "specialUse" service type (API 34): aapt gets the
# manifest without it; Robolectric reads src/main/AndroidManifest.xml itself.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I $FW -J $T/generated-sources/r -F $T/android-res.apk --extra-packages "$PKGS"

AIDL=$(find src/main/aidl -name '*.aidl' 2>/dev/null || true)
[ -n "$AIDL" ] && aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl $AIDL

# Stand-in servers (stubs/server, test JVM only): a hosts file pointing the code's built-in
# *.example names at this machine and a fresh self-signed certificate for those names (server key
# store and trust store in target/standin; pom.xml hands both to the test JVM).
S=$T/standin; mkdir -p $S
NAMES=$(grep -rhoE 'https://[a-z0-9.-]+\.example' src/main/java | sed 's#https://##' | sort -u)
HOSTS=$(printf '127.0.0.1 localhost\n'; for n in $NAMES; do echo "127.0.0.1 $n"; done)
if [ "$HOSTS" != "$(cat $S/hosts 2>/dev/null)" ] || [ ! -f $S/trust.p12 ]; then
  echo "$HOSTS" > $S/hosts; rm -f $S/server.p12 $S/trust.p12
  SAN=$(for n in $NAMES; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
  keytool -genkeypair -keyalg EC -groupname secp256r1 -alias standin -dname CN=standin -validity 3650 \
    -ext "SAN=$SAN" -keystore $S/server.p12 -storetype PKCS12 -storepass standin >/dev/null
  keytool -exportcert -alias standin -keystore $S/server.p12 -storepass standin -rfc -file $S/cert.pem >/dev/null
  keytool -importcert -noprompt -alias standin -file $S/cert.pem -keystore $S/trust.p12 -storetype PKCS12 \
    -storepass standin >/dev/null
fi
exit 0
