#!/bin/bash
# Copies src/main/java to target/src-main, leaving out the files named in the exclude list
# (one path a line, relative to src/main/java; "none" as the list leaves nothing out).
set -e
cd "$(dirname "$0")/.."
rm -rf target/src-main; mkdir -p target; cp -r src/main/java target/src-main
[ "$1" = none ] || [ ! -f "$1" ] || grep -v '^\s*\(#\|$\)' "$1" | while read -r f; do rm -f "target/src-main/$f"; done
