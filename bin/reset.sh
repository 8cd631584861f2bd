#!/bin/sh
# Deletes the server's stored data of the selected components. See README.md.
. "$(dirname "$0")/common.sh"
run_tool com.hp.systinet.soa.tools.image.Reset "$@"
