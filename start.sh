#!/usr/bin/env bash
# Starts the update server's stand-in (stubs/update_server.py) on a port, 8090 unless one is
# given, and launches the app against it as Android's launcher would (AppLauncher).
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-8090}
python3 stubs/update_server.py "$port" &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dbasina.api.url="http://localhost:$port/"
