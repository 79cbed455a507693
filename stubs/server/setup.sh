#!/bin/bash
# Stand-in for the app's backend, which can't be had here: makes its TLS key, hosts file and data in <outdir>.
set -e
out="${1:?usage: setup.sh <outdir>}"
here="$(cd "$(dirname "$0")" && pwd)"
hosts="api-host.example api.app.example api.example api.kindergarten.example api.nursery.example api.sample-school.example
api.school-app.example api.school.example app-server.example app.example app.kindergarten.example app.school-album.example
app.school.example res.app.example res.example res.kindergarten.example res.school.example upload-host.example"
mkdir -p "$out"
if [ ! -f "$out/keystore.p12" ]; then
	san=""
	for h in $hosts; do san="${san}dns:$h,"; done
	keytool -genkeypair -keyalg RSA -keysize 2048 -storetype PKCS12 -keystore "$out/keystore.p12" -storepass changeit \
		-keypass changeit -alias server -dname CN=backend -validity 3650 -ext "SAN=${san}ip:127.0.0.1" >/dev/null 2>&1
fi
: > "$out/hosts"
for h in $hosts; do echo "127.0.0.1 $h" >> "$out/hosts"; done
cp "$here/districts.json" "$out/districts.json"
