#!/usr/bin/env bash
# Builds the project and runs every test, installing and starting first what the tests need.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v svnadmin >/dev/null || need+=(subversion)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
mvn -B package
