#!/bin/bash
# Stand-in server's certificate (SAN localhost, *.example, 127.0.0.1) in target/standin.p12, and a
# trust store of the JDK's own CAs plus that certificate in target/standin-trust.p12.
set -euo pipefail
T=$1/target; JAVA_HOME=$2
[ -f $T/standin-trust.p12 ] && exit 0
mkdir -p $T
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,dns:*.example,ip:127.0.0.1 \
  -keystore $T/standin.p12 -storetype PKCS12 -storepass standin -keypass standin
keytool -importkeystore -srckeystore $JAVA_HOME/lib/security/cacerts -srcstorepass changeit \
  -destkeystore $T/standin-trust.p12 -deststoretype PKCS12 -deststorepass standin -noprompt >$T/standin-cert.log 2>&1
keytool -exportcert -alias standin -keystore $T/standin.p12 -storepass standin \
  | keytool -importcert -alias standin -keystore $T/standin-trust.p12 -storepass standin -noprompt
