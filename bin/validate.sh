#!/bin/sh
# Validates an image. See README.md.
. "$(dirname "$0")/common.sh"
run_tool com.hp.systinet.soa.tools.image.Validate "$@"
