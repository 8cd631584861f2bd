#!/bin/sh
# Exports the server's stored data into an image. See README.md.
. "$(dirname "$0")/common.sh"
run_tool com.hp.systinet.soa.tools.image.Export "$@"
