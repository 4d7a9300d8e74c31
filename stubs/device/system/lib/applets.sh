# Stand-in plumbing, not a tool of the real unit: busybox sh runs its own applets before PATH, so a
# stand-in in /system/bin named like an applet (e.g. the unit's toybox `ls`) is reached through a
# shell function of the same name, defined here before each command the unit's shell runs.
_applets=" $(/bin/busybox --list | tr '\n' ' ') "
for _tool in /system/bin/*; do
  _name=${_tool##*/}
  case "$_name" in sh|*[!A-Za-z0-9_]*) continue ;; esac
  case "$_applets" in *" $_name "*) eval "$_name() { $_tool \"\$@\"; }" ;; esac
done
unset _applets _tool _name
