# Stand-in plumbing for the app's daemons run through app_process (sourced by their stand-ins in
# /system/app). Not a tool of the real unit. A real daemon has the app's APK mapped, which the
# app's liveness check reads (`grep -F '<apk>' /proc/<pid>/maps`); map_apk re-runs the calling
# stand-in with an interpreter whose path names the APK, so its maps line does the same, and keeps
# the process name pidof finds.
# The named process only waits: the stand-in's work runs in a worker of another name, so the shell's
# own forks never show up under the daemon's name (a Java daemon has none) and `pidof NAME` finds
# the one process the app's checks expect.
# map_apk ARGS... : call first thing, with the stand-in's own arguments.
map_apk() {
  [ -n "$WOLFOS_WORKER" ] && return 0
  name=$(basename "$0")
  if [ -n "$APP_CLASSPATH" ] && [ -z "$WOLFOS_APK_MAPPED" ]; then
    d="/data/device/apk$APP_CLASSPATH.d"
    mkdir -p "$d"
    [ -x "$d/sh" ] || ln /bin/busybox "$d/sh" 2>/dev/null || cp /bin/busybox "$d/sh"
    { echo "#!$d/sh"; tail -n +2 "$0"; } > "$d/$name"
    chmod 755 "$d/$name"
    WOLFOS_APK_MAPPED=1 exec "$d/$name" "$@"
  fi
  w="$(dirname "$0")/w_$name"
  cp "$0" "$w"; chmod 755 "$w"
  WOLFOS_WORKER=1 "$w" "$@" &
  worker=$!
  trap 'kill $worker 2>/dev/null; exit 0' TERM INT HUP
  wait $worker
  exit $?
}

# parent_alive : in a worker's loop, ends the worker once its named process is gone
parent_alive() { [ -z "$WOLFOS_WORKER" ] || kill -0 "$PPID" 2>/dev/null || exit 0; }

# drain NAME : prints and empties the queue state file NAME (lines a test or tool put there)
drain() {
  f="$DEVICE_STATE/$1"
  [ -s "$f" ] || return 0
  mv "$f" "$f.out" 2>/dev/null || return 0
  cat "$f.out"
  rm -f "$f.out"
}
