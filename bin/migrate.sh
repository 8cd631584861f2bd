#!/bin/sh
# Migrates a 3.x image to the current image version. See README.md.
. "$(dirname "$0")/common.sh"
run_tool com.hp.systinet.soa.tools.image.Migrate "$@"
