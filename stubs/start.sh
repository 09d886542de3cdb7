#!/usr/bin/env bash
# Starts the stand-ins in the background on this machine: server.js (database, storage, product
# grid page), the scale's pseudo-terminal /tmp/bascula (scale.sh, when socat is installed) and,
# when CUPS is installed, the PDF printer "PDF" as the default printer.
cd "$(dirname "$0")"
up() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
up 9000 || nohup node server.js > "${TMPDIR:-/tmp}/stubs.log" 2>&1 &
if command -v socat > /dev/null && [ ! -e /tmp/bascula ]; then
    nohup bash scale.sh /tmp/bascula > /dev/null 2>&1 &
fi
if [ -x /usr/sbin/cupsd ]; then
    pgrep -x cupsd > /dev/null || /usr/sbin/cupsd
    for i in $(seq 50); do lpstat -r > /dev/null 2>&1 && break; sleep 0.2; done
    lpstat -p PDF > /dev/null 2>&1 || lpadmin -p PDF -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd -E
    lpoptions -d PDF > /dev/null
fi
for i in $(seq 100); do up 9000 && up 9199 && up 8081 && exit 0; sleep 0.2; done
echo "stand-ins did not start, see ${TMPDIR:-/tmp}/stubs.log" >&2
exit 1
