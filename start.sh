#!/usr/bin/env bash
# Starts WolfOS here: the stand-ins of stubs/ (the car's head unit on 127.0.0.1:5555, the web site on a free
# port), then the app under Robolectric as Android would (Application and MainActivity from the manifest), and
# prints the screen's text. Usage: bash start.sh [DESTINATION]   (a Destination name, e.g. SETTINGS)
set -euo pipefail
cd "$(dirname "$0")"
logs=target/start; mkdir -p "$logs"
pids=()
trap 'for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done' EXIT

wait_for() { # $1 = log file, $2 = pattern
  for _ in $(seq 1 100); do grep -q "$2" "$1" 2>/dev/null && return 0; sleep 0.1; done
  echo "stand-in did not start: $1" >&2; cat "$1" >&2; return 1
}
if [ -f stubs/device/adbd.py ]; then
  python3 stubs/device/adbd.py --port 5555 --root /tmp/wolfos-device --reset > "$logs/device.log" 2>&1 & pids+=($!)
  wait_for "$logs/device.log" READY
fi
site=""
if [ -f stubs/site/site.py ]; then
  python3 stubs/site/site.py --port 0 > "$logs/site.log" 2>&1 & pids+=($!)
  wait_for "$logs/site.log" LISTENING
  site=$(sed -n 's/^LISTENING //p' "$logs/site.log" | head -1)
fi
mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  ${site:+-Dwolfos.site=$site} -Dwolfos.destination="${1:-}" > "$logs/mvn.log" 2>&1 \
  || { tail -60 "$logs/mvn.log"; exit 1; }
cat target/start-screen.txt
