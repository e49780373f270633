#!/usr/bin/env bash
# The app's two servers on this machine, for running and testing it here (stubs/README.md has the details):
#   the builder's API stand-in, stubs/api/server.py, on http://127.0.0.1:8380 (log /tmp/api.log), and
#   the real parse-server@8 from npm on PostgreSQL 15, on http://127.0.0.1:1337/parse/ (log /tmp/parse.log).
# Usage: bash stubs/servers.sh install|start|seed|stop
#   install  installs what a clean machine lacks (PostgreSQL with PostGIS from Debian, parse-server from npm)
#   start    starts what is not running yet and waits until both servers answer
#   seed     loads stubs/data/parse/<Class>.json into Parse (each class emptied first) and makes the role "auth"
#   stop     stops what start started (it keeps their process ids in /tmp/jalvora-servers)
set -euo pipefail

STUBS=$(cd "$(dirname "$0")" && pwd)
RUN=/tmp/jalvora-servers
APP_ID=jalvora
CLIENT_KEY=jalvora-client
MASTER_KEY=jalvora-master
PARSE_URL=http://127.0.0.1:1337/parse
API_URL=http://127.0.0.1:8380
DB_URI=postgres://parse:parse@127.0.0.1:5432/parse

answers() {
    python3 -c 'import sys, urllib.request; urllib.request.urlopen(sys.argv[1], timeout=2)' "$1" >/dev/null 2>&1
}

as_postgres() {
    runuser -u postgres -- "$@"
}

install() {
    if ! command -v pg_ctlcluster >/dev/null || ! dpkg -s postgresql-15-postgis-3 >/dev/null 2>&1; then
        apt-get update -q
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql postgresql-15-postgis-3
    fi
    if [ ! -x "$STUBS/parse/node_modules/.bin/parse-server" ]; then
        (cd "$STUBS/parse" && npm ci --no-audit --no-fund)
    fi
}

start() {
    mkdir -p "$RUN"
    if ! pg_lsclusters -h | grep -q '^15 *main .* online'; then
        pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
        pg_ctlcluster 15 main start
        touch "$RUN/postgres"
    fi
    if [ -z "$(as_postgres psql -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" ]; then
        as_postgres psql -qc "CREATE ROLE parse LOGIN PASSWORD 'parse'"
    fi
    if [ -z "$(as_postgres psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'parse'")" ]; then
        as_postgres psql -qc "CREATE DATABASE parse OWNER parse"
        as_postgres psql -d parse -qc "CREATE EXTENSION IF NOT EXISTS postgis"
    fi
    # the servers don't keep fd 3, where a caller's flock(1) holds its lock; parse-server runs in
    # /tmp, where it also makes a logs folder
    if ! answers "$PARSE_URL/health"; then
        (cd /tmp
         nohup "$STUBS/parse/node_modules/.bin/parse-server" --appId "$APP_ID" --clientKey "$CLIENT_KEY" \
            --masterKey "$MASTER_KEY" --databaseURI "$DB_URI" --port 1337 --mountPath /parse \
            --serverURL "$PARSE_URL" --allowClientClassCreation true --allowCustomObjectId true \
            --logsFolder /tmp/parse-logs >/tmp/parse.log 2>&1 3>&- &
         echo $! >"$RUN/parse.pid")
    fi
    if ! answers "$API_URL/_received"; then
        nohup python3 "$STUBS/api/server.py" >/tmp/api.log 2>&1 3>&- &
        echo $! >"$RUN/api.pid"
    fi
    for _ in $(seq 120); do
        if answers "$PARSE_URL/health" && answers "$API_URL/_received"; then
            echo "servers: API $API_URL, Parse $PARSE_URL"
            return 0
        fi
        sleep 0.5
    done
    echo "servers: not answering after 60 s; see /tmp/parse.log and /tmp/api.log" >&2
    return 1
}

seed() {
    python3 - "$STUBS/data/parse" "$PARSE_URL" "$APP_ID" "$MASTER_KEY" <<'EOF'
import glob, json, os, sys, urllib.error, urllib.parse, urllib.request
folder, url, app_id, master = sys.argv[1:]
def call(method, path, body=None):
    req = urllib.request.Request(url + path, method=method, data=json.dumps(body).encode() if body is not None else None,
                                 headers={"X-Parse-Application-Id": app_id, "X-Parse-Master-Key": master,
                                          "Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(req) as answer:
            return json.load(answer)
    except urllib.error.HTTPError as e:
        failed.append("%s %s %s: %s" % (method, path, json.dumps(body), e.read().decode()))
        return {"results": []}
failed = []
for name in sorted(glob.glob(os.path.join(folder, "*.json"))):
    cls = os.path.basename(name)[:-5]
    with open(name, encoding="utf-8") as f:
        rows = json.load(f)
    old = call("GET", "/classes/%s?limit=10000&keys=objectId" % cls)["results"]
    # one request a row: this parse-server's /batch fails on class paths
    for o in old:
        call("DELETE", "/classes/%s/%s" % (cls, o["objectId"]))
    for row in rows:
        call("POST", "/classes/" + cls, row)
    print("seed: %s, %d rows" % (cls, len(rows)))
where = urllib.parse.quote(json.dumps({"name": "auth"}))
if not call("GET", "/roles?where=" + where)["results"]:
    call("POST", "/roles", {"name": "auth", "ACL": {"*": {"read": True}}})
print("seed: role auth")
for line in failed:
    print("seed: FAILED " + line, file=sys.stderr)
sys.exit(1 if failed else 0)
EOF
}

stop() {
    # a process id is ended only while it is still the server that start started
    for name in api:server.py parse:parse-server; do
        file="$RUN/${name%%:*}.pid"
        if [ -f "$file" ]; then
            pid=$(cat "$file")
            if tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q "${name#*:}"; then
                kill "$pid"
            fi
            rm -f "$file"
        fi
    done
    if [ -f "$RUN/postgres" ]; then
        pg_ctlcluster 15 main stop || true
        rm -f "$RUN/postgres"
    fi
    echo "servers: stopped"
}

case "${1:-}" in
    install | start | seed | stop) "$1" ;;
    *) echo "usage: bash stubs/servers.sh install|start|seed|stop" >&2; exit 2 ;;
esac
