#!/bin/bash
# The app's start: starts the stand-in backend (stubs/server) on a loopback port, then runs the app
# in Robolectric from its MAIN/LAUNCHER intent against it (the AppStart driver). Each argument is a
# text to tap next (e.g. 同意). The visible text and a PNG of every screen reached go to target/start/.
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-8787}
mkdir -p target
mvn -q -f stubs/server/pom.xml compile
mvn -q -f stubs/server/pom.xml exec:java -Dexec.args="$PORT target/start-state" > target/start-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
until curl -s "http://127.0.0.1:$PORT/api/ok" >/dev/null; do sleep 1; done
TAPS=$(IFS=,; echo "$*")
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dralvovel.api.baseUrl="http://127.0.0.1:$PORT/api/" -Dstart.taps="$TAPS" -Dstart.out=target/start
