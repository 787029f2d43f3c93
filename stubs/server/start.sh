#!/usr/bin/env bash
# Starts the local backend: PostgreSQL 15 (with PostGIS) and then the Parse Server of server.js on
# 127.0.0.1:1337, and waits until the server answers. Installs what a new machine lacks. Run as root.
set -euo pipefail
cd "$(dirname "$0")"

if ! dpkg -s postgresql-15-postgis-3 >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 postgresql-15-postgis-3
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

pg_lsclusters -h | grep -q '^15 \+main ' || pg_createcluster 15 main
if ! pg_lsclusters -h | grep -q '^15 \+main .* online'; then
    pg_ctlcluster 15 main start
    touch postgres.started
fi
for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done

psql_postgres() { su postgres -c "PGOPTIONS='--client-min-messages=warning' psql -q -v ON_ERROR_STOP=1 $*"; }
[ "$(psql_postgres "-tAc \"SELECT 1 FROM pg_roles WHERE rolname = 'parse'\"")" = 1 ] ||
    psql_postgres "-c \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
[ "$(psql_postgres "-tAc \"SELECT 1 FROM pg_database WHERE datname = 'parse'\"")" = 1 ] ||
    psql_postgres "-c \"CREATE DATABASE parse OWNER parse\""
psql_postgres "-d parse -c \"CREATE EXTENSION IF NOT EXISTS postgis\""

if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then
    echo "Parse Server already running (pid $(cat server.pid))"
    exit 0
fi
rm -f server.pid
nohup node server.js > server.log 2>&1 &
for _ in $(seq 1 60); do
    if curl -sf http://127.0.0.1:1337/parse/health | grep -q '"ok"'; then
        echo "Parse Server running (pid $(cat server.pid))"
        exit 0
    fi
    sleep 1
done
echo "Parse Server did not start; server.log:" >&2
cat server.log >&2
exit 1
