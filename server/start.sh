#!/bin/bash
# Starts the test Prosody on 127.0.0.1:5222 unless something already answers.
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
up && exit 0
dir=$(cd "$(dirname "$0")" && pwd)
export PROSODY_TMP=$(mktemp -d)
nohup prosody --config "$dir/prosody.cfg.lua" -F >"$PROSODY_TMP/prosody.log" 2>&1 &
for i in $(seq 60); do up && exit 0; sleep 0.5; done
cat "$PROSODY_TMP/prosody.log"; exit 1
