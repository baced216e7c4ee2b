#!/usr/bin/env bash
# Runs the app (the README's start command) and the device stand-in DeviceStandIn.java as two hosts:
# two network namespaces joined by a veth pair, app 10.77.0.1/24, Stick gateway .2, scene controller
# .3, hub .4, PC program .5, learn-mode PC .6; nothing routes out; both go on exit. Root, iproute2.
#   run.sh [-s SECONDS(30)] [-c TAP_TEXT] [-p TYPED_PASSWORD] [-P STICK_PASSWORD(secret)] [-t TOUCH_AT_S]
#          [-o SHOT.png] [-l LOG] [-a 'COMMAND instead of the app'] [-- stand-in options, e.g. --at ready+10:push]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
main=$(cd "$here/../.." && pwd)
seconds=30 select="" touch="" password="" devpw=secret shot="$main/target/run-screen.png" log="" cmd=""
while getopts "s:c:t:p:P:o:l:a:h" o; do
	case $o in
		s) seconds=$OPTARG ;; c) select=$OPTARG ;; t) touch=$OPTARG ;; p) password=$OPTARG ;; P) devpw=$OPTARG ;;
		o) shot=$OPTARG ;; l) log=$OPTARG ;; a) cmd=$OPTARG ;;
		*) sed -n '2,6s/^# \{0,1\}//p' "$0"; exit 2 ;;
	esac
done
shift $((OPTIND - 1))
log=${log:-$main/target/device-standin.log}
mkdir -p "$(dirname "$log")" "$(dirname "$shot")"

app=lzapp$$ dev=lzdev$$ pid=""
cleanup() {
	set +e
	[ -n "$pid" ] && kill "$pid" 2>/dev/null && wait "$pid" 2>/dev/null
	ip netns del "$app" 2>/dev/null
	ip netns del "$dev" 2>/dev/null
}
trap cleanup EXIT
trap 'exit 130' INT TERM

ip netns add "$app"
ip netns add "$dev"
ip link add lza$$ netns "$app" type veth peer name lzd$$ netns "$dev"
ip -n "$app" link set lo up
ip -n "$dev" link set lo up
ip -n "$app" addr add 10.77.0.1/24 brd + dev lza$$
ip -n "$dev" addr add 10.77.0.2/24 brd + dev lzd$$
for a in 3 4 5 6; do ip -n "$dev" addr add 10.77.0.$a/24 dev lzd$$; done
ip -n "$app" link set lza$$ up
ip -n "$dev" link set lzd$$ up

# the stand-in outlives the app's run; it is stopped when the app is done
ip netns exec "$dev" java "$here/DeviceStandIn.java" --bind 0.0.0.0 --stick 10.77.0.2 --scene 10.77.0.3 \
	--hub 10.77.0.4 --pc 10.77.0.5 --learn 10.77.0.6 --password "$devpw" --seconds $((seconds + 600)) "$@" \
	</dev/null >"$log" 2>&1 &
pid=$!
for _ in $(seq 150); do grep -q "ready for" "$log" && break; kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
grep -q "ready for" "$log" || { echo "device stand-in did not start:"; cat "$log"; exit 1; }

echo "== app (namespace $app, 10.77.0.1) =="
status=0
if [ -n "$cmd" ]; then
	ip netns exec "$app" bash -c "$cmd" || status=$?
else
	run=(mvn -q -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "-Drun.seconds=$seconds" "-Drun.shot=$shot")
	[ -n "$select" ] && run+=("-Drun.select=$select")
	[ -n "$password" ] && run+=("-Drun.password=$password")
	[ -n "$touch" ] && run+=("-Drun.touch=$touch")
	(cd "$main" && ip netns exec "$app" "${run[@]}") || status=$?
fi
sleep 1
echo "== device stand-in (namespace $dev, log $log) =="
cat "$log"
exit $status
