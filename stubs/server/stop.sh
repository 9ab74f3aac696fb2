#!/bin/bash
# Stops the stand-in server that stubs/server/start.sh started.
cd "$(dirname "$0")/../.."
if [ -f target/server/server.pid ]; then
	kill "$(cat target/server/server.pid)" 2>/dev/null
	rm -f target/server/server.pid
fi
