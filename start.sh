#!/usr/bin/env bash
# Starts the stand-ins of stubs/ (H2 database, LDAP directory, WAPI server) and then EDSA at
# http://localhost:8080/edsa. Ctrl-C stops both.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" com.telnelio.edsa.stubs.StandIns &
stubs=$!
trap 'kill $stubs 2>/dev/null' EXIT
for port in 9092 10389 8091; do
	for i in $(seq 60); do (echo > /dev/tcp/localhost/$port) 2>/dev/null && break; sleep 1; done
done
mvn -B jetty:run
