#!/usr/bin/env bash
# Stand-in for the serial scale: a pseudo-terminal at $1 (default /tmp/bascula) that sends a
# weight line such as "1.250 kg" four times a second. The weight is read from the file $1.kg when
# it exists (e.g. `echo 0.750 > /tmp/bascula.kg`), otherwise it is $2 (default 1.250).
if [ "$1" = --feed ]; then
    while true; do
        printf '%s kg\r\n' "$(cat "$2.kg" 2>/dev/null || echo "$3")"
        sleep 0.25
    done
fi
LINK=${1:-/tmp/bascula}
exec socat pty,raw,echo=0,link="$LINK" SYSTEM:"bash $0 --feed $LINK ${2:-1.250}"
