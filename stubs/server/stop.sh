#!/usr/bin/env bash
# Stops what start.sh started: the Parse Server by the pid it wrote, and PostgreSQL only if
# start.sh was the one that started it.
cd "$(dirname "$0")"
if [ -f server.pid ]; then
    pid=$(cat server.pid)
    kill "$pid" 2>/dev/null
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    rm -f server.pid
fi
if [ -f postgres.started ]; then
    pg_ctlcluster 15 main stop
    rm -f postgres.started
fi
exit 0
