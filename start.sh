#!/bin/sh
# Starts the upload stand-in, then the MIDlet in MicroEmulator's phone window.
# Usage: ./start.sh [snap|sequence|stream|connect]   (needs a display: see README.md)
set -e
cd "$(dirname "$0")"
MODE=${1:-sequence}
PORT=${PORT:-8080}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
mkdir -p target/server
cp -r stubs/www/. target/server/
sed "s/^imageUP-Mode: .*/imageUP-Mode: $MODE/" imageUP.jad > target/imageUP-$MODE.jad
CP=target/test-classes:target/classes:$(cat target/cp.txt)
java -cp "$CP" uploadserver.UploadServer "$PORT" target/server &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
     -Dvideo.snapshot.encodings="encoding=jpeg encoding=png" -Dcamera.folder=stubs/camera \
     -cp "$CP" org.microemu.app.Main --propertiesjad target/imageUP-$MODE.jad imageUP.ImageUPMidlet
