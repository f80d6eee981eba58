#!/bin/bash
# Starts or stops the server stand-ins on this machine: Debian's prosody (XMPP on localhost:5222,
# configured by stubs/prosody) and stubs/scs-server (REST over HTTPS on 9443 and 8443, and the PAUC
# bot mybuddy@localhost), with the accounts and state of stubs/scs-server/data.xml. The certificate,
# prosody's data, the logs and the pids are made afresh under target/server-run.
# Usage: stubs/server.sh start|stop   (needs prosody, openssl, java and python3)
set -euo pipefail
cd "$(dirname "$0")/.."
RUN="$PWD/target/server-run"
DATA=stubs/scs-server/data.xml
CONF=stubs/prosody/prosody.cfg.lua
export SCS_RUN="$RUN" SCS_PROSODY="$PWD/stubs/prosody"

listening() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() { # what, test command...
	local what=$1; shift
	for _ in $(seq 300); do
		if "$@"; then return 0; fi
		sleep 0.1
	done
	echo "server.sh: $what did not come up; see $RUN" >&2
	exit 1
}

stop() {
	for name in scs-server prosody; do
		if [ -f "$RUN/$name.pid" ]; then
			pid=$(cat "$RUN/$name.pid")
			kill "$pid" 2>/dev/null || true
			for _ in $(seq 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
			rm -f "$RUN/$name.pid"
		fi
	done
}

start() {
	if listening 5222 && listening 9443; then
		echo "server.sh: already running"
		return
	fi
	stop
	if [ ! -f target/test-classpath.txt ] || [ ! -f target/test-classes/scsserver/ScsServer.class ]; then
		mvn -q -B test-compile
	fi
	rm -rf "$RUN"
	mkdir -p "$RUN/data"
	openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
		-addext "subjectAltName=DNS:localhost,DNS:conference.localhost" \
		-keyout "$RUN/localhost.key" -out "$RUN/localhost.crt" 2> /dev/null
	openssl pkcs12 -export -in "$RUN/localhost.crt" -inkey "$RUN/localhost.key" -out "$RUN/localhost.p12" -passout pass:stand-in

	# an XMPP account for the bot and each user; one roster group per user with the bot in it
	python3 - "$DATA" > "$RUN/accounts" <<'PY'
import sys, xml.etree.ElementTree as ET
root = ET.parse(sys.argv[1]).getroot()
print(root.get('bot'), root.get('botPassword'))
for user in root.iter('user'):
    print(user.get('id'), user.get('imPassword'))
PY
	read -r bot _ < "$RUN/accounts"
	export SCS_BOT="$bot@localhost"
	while read -r id password; do
		prosodyctl --config "$CONF" register "$id" localhost "$password" > /dev/null
		if [ "$id" != "$bot" ]; then
			printf '[%s/%s]\n%s@localhost\n%s@localhost=MyBuddy\n' "$bot" "$id" "$id" "$bot" >> "$RUN/groups.txt"
		fi
	done < "$RUN/accounts"

	setsid prosody --config "$CONF" -F > "$RUN/prosody.out" 2>&1 < /dev/null &
	echo $! > "$RUN/prosody.pid"
	wait_for prosody listening 5222

	setsid java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" scsserver.ScsServer \
		"$DATA" "$RUN/localhost.p12" stand-in > "$RUN/scs-server.log" 2>&1 < /dev/null &
	echo $! > "$RUN/scs-server.pid"
	wait_for scs-server grep -q "available" "$RUN/scs-server.log"
	echo "server.sh: prosody on 5222, scs-server on 9443 and 8443 (logs in $RUN)"
}

case "${1:-}" in
	start) start ;;
	stop) stop ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
