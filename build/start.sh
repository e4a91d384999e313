#!/usr/bin/env bash
# The start: builds, starts the licence-server stand-in on 127.0.0.1:8443, then runs the program (RunApp) under
# Robolectric for -Drun.seconds (default 10). Extra arguments go to Maven, e.g. -Drun.seconds=30.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
java -cp target/classes standin.LicenseServer & server=$!
trap 'kill $server' EXIT
mvn -B test -Dtest=RunApp "$@"
