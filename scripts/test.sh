#!/usr/bin/env bash
# Installs the Debian tools that the Android build needs when they are missing (aapt2, the API 29
# framework-res.apk, unzip), then builds the app and runs its tests. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt2 >/dev/null || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi
mvn -B test "$@"
