# Stand-in for the unit's shared tool plumbing: sourced by every tool stand-in in /system/bin
# (`. /system/lib/device.sh`). Not a tool of the real unit.
DEVICE_STATE=/data/device
DEVICE_LOG=/data/local/tmp/device.log

# log_call NAME ARGS... : one line per tool call in /data/local/tmp/device.log
log_call() { echo "$(date +%s) $*" >> "$DEVICE_LOG" 2>/dev/null; }

# state NAME : the path of a state file (seeded from stubs/device/state/NAME)
state() { echo "$DEVICE_STATE/$1"; }

# state_get NAME KEY [DEFAULT] : value of KEY=... in a key=value state file
state_get() {
  v=$(grep -m1 "^$2=" "$DEVICE_STATE/$1" 2>/dev/null | cut -d= -f2-)
  if [ -n "$v" ]; then echo "$v"; else [ -n "$3" ] && echo "$3"; fi
  return 0
}

# state_set NAME KEY VALUE : write KEY=VALUE into a key=value state file
state_set() {
  f="$DEVICE_STATE/$1"; touch "$f"
  grep -v "^$2=" "$f" > "$f.new"; echo "$2=$3" >> "$f.new"; mv "$f.new" "$f"
}

# not_found NAME : what the unit's shell says for a command it lacks
not_found() { echo "$1: not found" >&2; exit 127; }

# run_named NAME SCRIPT ARGS... : exec SCRIPT under process name NAME (what `pidof NAME` finds)
run_named() {
  n=$1; shift
  mkdir -p "$DEVICE_STATE/names"
  ln -sf "$1" "$DEVICE_STATE/names/$n"
  shift
  exec "$DEVICE_STATE/names/$n" "$@"
}
