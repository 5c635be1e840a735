#!/bin/bash
# Setup, run as root: installs sudo and puts the stand-ins where the code runs them, under
# /usr/local/horizon (scripts/ and the log/ folder that the restart command writes to).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
if ! command -v sudo >/dev/null; then
    apt-get update
    apt-get install -y sudo
fi
install -d /usr/local/horizon/scripts /usr/local/horizon/log
install -m 755 "$here/horizonService.sh" "$here/publishCaCert.hzn" /usr/local/horizon/scripts/
