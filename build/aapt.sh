#!/usr/bin/env bash
# Builds target/resources.ap_ from src/main/res with Debian's aapt2, at the ids of the committed R.java.
set -euo pipefail
out=${1:-target}
cd "$(dirname "$0")/.."
mkdir -p "$out/aapt"
awk '/public static final class/{t=$5} /public static final int/{split($5,a,"=");sub(";","",a[2]);print "com.cyvevio.patient:" t "/" a[1] " = " a[2]}' \
  src/main/java/com/cyvevio/patient/R.java > "$out/aapt/ids.txt"
rm -f "$out/aapt/res.zip"
aapt2 compile --dir src/main/res -o "$out/aapt/res.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --stable-ids "$out/aapt/ids.txt" -A src/main/assets --auto-add-overlay -o "$out/resources.ap_" "$out/aapt/res.zip"
