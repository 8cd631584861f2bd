#!/bin/sh
# Imports an image into the server's stored data. See README.md.
. "$(dirname "$0")/common.sh"
run_tool com.hp.systinet.soa.tools.image.Import "$@"
