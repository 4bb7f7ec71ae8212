#!/usr/bin/env bash
# Starts the app: the stand-in API of stubs/ on a free loopback port, then MainActivity under
# Robolectric (AppLauncher) pointed at it; the stand-in stops when the app run ends.
# Usage: bash stubs/start.sh ['midador://event/open?accountId=..&eventId=..&query=..']
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(mktemp)
python3 stubs/api_server.py --port 0 > "$out" &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$out"' EXIT
for _ in $(seq 100); do [ -s "$out" ] && break; sleep 0.1; done
api=$(head -1 "$out")
echo "API (stand-in): $api"
mvn -B -q test -Dtest=AppLauncher -Dmidador.api="$api" -Dmidador.releaseUrl="$api/downloads/latest.json" -Dmidador.open="${1:-}"
