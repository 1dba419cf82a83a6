#!/bin/bash
# Points the hosts of the shop's servers at the stand-in (stubs/server) on this machine:
#   <outdir>/hosts          every backend host the app names -> 127.0.0.1 (-Djdk.net.hosts.file)
#   <outdir>/server.p12     the stand-in's key and certificate for those names (PKCS12, changeit)
#   <outdir>/server.crt     that certificate
#   <outdir>/truststore.p12 a trust store holding it (-Djavax.net.ssl.trustStore, changeit)
# Idempotent: nothing is redone while the host list and the stores are unchanged.
set -e
out=${1:?usage: make-certs.sh <outdir>}
hosts="mpfo.shop.example spe.shop.example static.shop.example suggestion.shop.example ddep.shop.example
images.store.example mpfo.store.example suggestion.store.example maps.googleapis.com"
mkdir -p "$out"
list=$(for h in $hosts; do echo "127.0.0.1 $h"; done)
if [ -f "$out/server.p12" ] && [ -f "$out/truststore.p12" ] && [ "$(cat "$out/hosts" 2>/dev/null)" = "$list" ]; then
    exit 0
fi
rm -f "$out/server.p12" "$out/server.crt" "$out/truststore.p12"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias shopserver -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=shop stand-in" \
    -ext "SAN=${san%,}" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias shopserver -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
keytool -importcert -noprompt -alias shopserver -file "$out/server.crt" \
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
echo "$list" > "$out/hosts"
