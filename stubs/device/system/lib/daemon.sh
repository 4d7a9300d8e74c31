# Stand-in plumbing for the app's daemons run through app_process (sourced by their stand-ins in
# /system/app). Not a tool of the real unit. A real daemon has the app's APK mapped, which the
# app's liveness check reads (`grep -F '<apk>' /proc/<pid>/maps`); map_apk re-runs the calling
# stand-in with an interpreter whose path names the APK, so its maps line does the same, and keeps
# the process name pidof finds.
# map_apk ARGS... : call first thing, with the stand-in's own arguments.
map_apk() {
  [ -n "$APP_CLASSPATH" ] && [ -z "$WOLFOS_APK_MAPPED" ] || return 0
  d="/data/device/apk$APP_CLASSPATH.d"
  mkdir -p "$d"
  [ -x "$d/sh" ] || ln /bin/busybox "$d/sh" 2>/dev/null || cp /bin/busybox "$d/sh"
  name=$(basename "$0")
  { echo "#!$d/sh"; tail -n +2 "$0"; } > "$d/$name"
  chmod 755 "$d/$name"
  WOLFOS_APK_MAPPED=1 exec "$d/$name" "$@"
}

# drain NAME : prints and empties the queue state file NAME (lines a test or tool put there)
drain() {
  f="$DEVICE_STATE/$1"
  [ -s "$f" ] || return 0
  mv "$f" "$f.out" 2>/dev/null || return 0
  cat "$f.out"
  rm -f "$f.out"
}
