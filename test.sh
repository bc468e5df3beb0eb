#!/usr/bin/env bash
# Builds the project and runs every test, installing and starting first what the tests need:
# Debian's subversion and PostgreSQL, a test role and database, and the credentials file the code
# reads (/home/matrix/conf/matrixdb.xml, made only when missing).
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v svnadmin >/dev/null || need+=(subversion)
command -v pg_ctlcluster >/dev/null || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
read -r pgversion pgcluster _ < <(pg_lsclusters -h | head -1)
pg_ctlcluster "$pgversion" "$pgcluster" start 2>/dev/null || true
psql_admin() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
psql_admin "-tc \"SELECT 1 FROM pg_roles WHERE rolname='addon_test'\"" | grep -q 1 \
    || psql_admin "-c \"CREATE ROLE addon_test LOGIN CREATEDB PASSWORD 'addon_test'\""
psql_admin "-tc \"SELECT 1 FROM pg_database WHERE datname='addon_test'\"" | grep -q 1 \
    || psql_admin "-c \"CREATE DATABASE addon_test OWNER addon_test\""
if [ ! -f /home/matrix/conf/matrixdb.xml ]; then
    mkdir -p /home/matrix/conf
    echo '<matrixdb user="addon_test" pwd="addon_test"/>' > /home/matrix/conf/matrixdb.xml
fi
mvn -B package
