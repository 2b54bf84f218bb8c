#!/usr/bin/env bash
# Makes the key pair the portal stand-in serves https with: the portal host names as SANs, in a
# PKCS12 file that the tests also trust (see pom.xml's surefire argLine). Made at build time.
set -e
out="$1"
[ -s "$out" ] && exit 0
mkdir -p "$(dirname "$out")"
keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=portal stand-in" \
  -ext "SAN=dns:firmware-portal.example,dns:portal.tankmonitor.example,dns:rpc.vendor.example,dns:dev.vendor.example" \
  -storetype PKCS12 -keystore "$out" -storepass changeit -keypass changeit
