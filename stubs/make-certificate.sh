#!/usr/bin/env bash
# Makes the TLS files of the update server's stand-in (stubs/UpdateServer.java), once, into FOLDER:
# app-host.p12, a key and certificate for app-host.example that the stand-in serves with, and
# truststore.p12, that certificate alone, which the test JVM trusts. Both use the password changeit.
# Usage: make-certificate.sh FOLDER
set -euo pipefail
out=$1
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/app-host.p12" "$out/app-host.cer"
keytool -genkeypair -alias app-host -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app-host.example \
  -ext SAN=dns:app-host.example -storetype PKCS12 -keystore "$out/app-host.p12" -storepass changeit
keytool -exportcert -alias app-host -keystore "$out/app-host.p12" -storepass changeit -file "$out/app-host.cer"
keytool -importcert -noprompt -alias app-host -file "$out/app-host.cer" -storetype PKCS12 \
  -keystore "$out/truststore.p12" -storepass changeit
