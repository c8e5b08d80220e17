#!/usr/bin/env bash
# Starts the status server stand-in (stubs/status_server.py) on this machine, then the app in
# Robolectric, its host, pointed at it. Extra arguments go to the server (see its --help).
set -euo pipefail
cd "$(dirname "$0")"
port="${PORT:-8765}"
python3 stubs/status_server.py "$port" --interval 2 "$@" &
server=$!
trap 'kill $server' EXIT
mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dserver.url="http://127.0.0.1:$port/status.json"
