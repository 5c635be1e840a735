#!/bin/bash
# Stand-in for the appliance's service control script, horizonService.sh, which starts, stops and
# restarts the appliance's services. This one only records the action it was given, with the
# time, in horizonService.actions beside it, and prints the same line.
if [ -z "${1:-}" ]; then
    echo "usage: $0 ACTION" >&2
    exit 1
fi
line="$(date '+%Y-%m-%d %H:%M:%S') $1"
echo "$line" >> "$(dirname "$0")/horizonService.actions"
echo "$line"
