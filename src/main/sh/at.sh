#!/system/bin/sh
# Sends AT commands to a modem's control port: at.sh TTY COMMAND...
# For each command it prints "> COMMAND", then the answer through its final OK, ERROR or
# +CME ERROR line. The port is shared through a lock beside this script: when it is not had
# within AT_LOCK_WAIT seconds (default 5), WWAN_AT_BUSY is printed and the exit is 75.
# Exit 0 only when every command was answered; each answer is given AT_TIMEOUT seconds (3).
[ $# -ge 2 ] || { echo "usage: at.sh TTY COMMAND..." >&2; exit 64; }
tty=$1; shift
wait=${AT_LOCK_WAIT:-5}
exec 9>>"$(dirname "$0")/at.lock" || exit 1
if [ "$wait" -gt 0 ]; then timeout "$wait" flock 9; else flock -n 9; fi ||
    { echo WWAN_AT_BUSY; exit 75; }
[ -c "$tty" ] && exec 3<>"$tty" || exit 1
stty raw -echo <&3 || exit 1
cr=$(printf '\r')
for cmd in "$@"; do
    echo "> $cmd"
    printf '%s\r' "$cmd" >&3
    # The reader takes one byte at a time, so nothing past the final line is lost.
    timeout "${AT_TIMEOUT:-3}" sh -c '
        while IFS= read -r line; do
            line=${line%"$1"}
            [ -n "$line" ] && echo "$line"
            case $line in OK|ERROR|"+CME ERROR"*) exit 0;; esac
        done; exit 1' sh "$cr" <&3 || exit 1
done
