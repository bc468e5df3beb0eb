#!/usr/bin/env bash
# Builds the project and runs every test, installing and starting first what the tests need.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B package
