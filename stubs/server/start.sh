#!/bin/bash
# Compiles and starts the stand-in server (StandInServer.java) in the background on 127.0.0.1:80
# and :443. Makes its https key and the app's trust store (target/server/truststore.jks, password
# changeit) with keytool. Stop it with stubs/server/stop.sh.
set -e
cd "$(dirname "$0")/../.."
dir=target/server
mkdir -p $dir/classes
if [ -f $dir/server.pid ] && kill -0 "$(cat $dir/server.pid)" 2>/dev/null; then
	echo "stand-in server already runs (pid $(cat $dir/server.pid))"
	exit 0
fi
if [ ! -f $dir/truststore.jks ]; then
	rm -f $dir/keystore.jks $dir/server.cer
	names=$(awk '!/^#/ && $2 != "localhost" {printf "%sdns:%s", sep, $2; sep=","}' stubs/hosts)
	keytool -genkeypair -keystore $dir/keystore.jks -storepass changeit -alias server -keyalg RSA -keysize 2048 \
		-validity 3650 -dname "CN=webauth.weatherservice.example" -ext "SAN=$names" >/dev/null 2>&1
	keytool -exportcert -keystore $dir/keystore.jks -storepass changeit -alias server -file $dir/server.cer >/dev/null 2>&1
	keytool -importcert -noprompt -keystore $dir/truststore.jks -storepass changeit -alias server -file $dir/server.cer >/dev/null 2>&1
fi
javac -d $dir/classes stubs/server/*.java
nohup java -Djava.awt.headless=true -cp $dir/classes StandInServer stubs/server $dir >$dir/server.log 2>&1 &
echo $! >$dir/server.pid
for i in $(seq 50); do
	grep -q "stand-in server:" $dir/server.log && { cat $dir/server.log; exit 0; }
	kill -0 "$(cat $dir/server.pid)" 2>/dev/null || break
	sleep 0.2
done
cat $dir/server.log
echo "stand-in server did not start" >&2
exit 1
