#!/usr/bin/env bash
# Generate-sources step of the Maven build: links the app's and the AARs' resources with Debian's
# aapt2, generates the libraries' R classes (the app keeps its own R.java), unpacks each AAR's
# classes for the class paths, and makes the backend stand-in's self-signed key store.
set -euo pipefail
framework="$1"
target=target
work=$target/aapt
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/flat" "$work/unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

links=() packages=()
for aar in "$target"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/unpacked/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
    links+=(-R "$work/flat/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# AARs that only the tests use (androidx.test:monitor) go to the test class path.
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] && continue
  dir=$work/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$target/test-classes"
done

aapt2 compile --dir src/main/res -o "$work/flat/app.zip"
# The ids that the app's R.java gives stay pinned.
awk '/class [a-z]+ \{/ { type = $5 } /public static int/ { sub(/;/, "", $6); if (type == "style") gsub(/_/, ".", $4); print "it.quavedor.app:" type "/" $4 " = " $6 }' \
  src/main/java/it/quavedor/app/R.java > "$work/stable-ids.txt"
extra=$(IFS=:; echo "${packages[*]:1}")
# This aapt2 predates the manifest's <queries> element (API 30), so its validation only warns.
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay --warn-manifest-validation \
  "${links[@]}" -R "$work/flat/app.zip" --stable-ids "$work/stable-ids.txt" \
  --custom-package "${packages[0]}" --extra-packages "$extra" \
  -o "$target/resources.ap_" --java "$target/generated-sources/r"

keystore=$target/stand-in-keystore.p12
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass quavedor -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
    -ext SAN=dns:api.service.example,dns:api-staging.service.example >/dev/null 2>&1
fi
