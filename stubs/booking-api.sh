#!/usr/bin/env bash
# Starts the booking API stand-in (stubs/BookingApi.java) on https://localhost:<port>, first making its
# self-signed certificate for localhost in stubs/localhost.p12 (password changeit) when there is none.
# Usage: stubs/booking-api.sh <port> <booking> <patient cookie> <doctor cookie> [<booking> <patient> <doctor>]…
set -e
cd "$(dirname "$0")"
[ -f localhost.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
  -ext SAN=dns:localhost -keystore localhost.p12 -storetype PKCS12 -storepass changeit -keypass changeit
exec java -Djavax.net.ssl.keyStore=localhost.p12 -Djavax.net.ssl.keyStorePassword=changeit BookingApi.java "$@"
