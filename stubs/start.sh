#!/usr/bin/env bash
# The start command: installs what a clean machine lacks, starts the two servers (stubs/servers.sh),
# builds the app and runs it under Robolectric from its launcher activity (host/AppHost), which reads
# commands from standard input, one a line. Stops the servers at the end if it started them.
# Usage: bash stubs/start.sh [--parse on|off] [--newstyle on|off] [--layout slideright|tabs] [--modules all|none] [--tablet] [--screenshots]
set -euo pipefail
cd "$(dirname "$0")/.."

props=()
while [ $# -gt 0 ]; do
    case "$1" in
        --parse | --newstyle | --layout | --modules) props+=("-D${1#--}=$2"); shift 2 ;;
        --tablet) props+=(-Dtablet=true); shift ;;
        --screenshots) props+=(-Ddo_screenshots=true); shift ;;
        *) echo "usage: bash stubs/start.sh [--parse on|off] [--newstyle on|off] [--layout slideright|tabs] [--modules all|none] [--tablet] [--screenshots]" >&2
           exit 2 ;;
    esac
done

# What the build needs (as .ci/run) and what the servers need. Their messages go to stderr, and
# none of them reads the commands meant for the app.
missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -q </dev/null >&2
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}" </dev/null >&2
fi
bash stubs/servers.sh install </dev/null >&2

# Servers that already answer are used as they are and left running.
if ! python3 -c 'import urllib.request as u; u.urlopen("http://127.0.0.1:8380/_received", timeout=2); u.urlopen("http://127.0.0.1:1337/parse/health", timeout=2)' 2>/dev/null; then
    trap 'bash stubs/servers.sh stop >&2' EXIT
    bash stubs/servers.sh start </dev/null >&2
fi
bash stubs/servers.sh seed </dev/null >&2

mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2

java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED "${props[@]}" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.jalvora.id_270760132013458521.host.AppHost |
    sed -u -e '/^JUnit version /d' -e '1,2s/^\.//' -e '/^Time: /d' -e '/^OK (1 test)$/d' -e '/^$/d'
