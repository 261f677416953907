#!/bin/sh
# The test host's container runtime: a wrapper around runc, nothing more. The test machines'
# capability bounding set lacks CAP_SYS_RESOURCE, and a privileged container (runContainer always
# creates them) asks for every capability, so plain runc fails with "unable to apply caps:
# operation not permitted". This drops CAP_SYS_RESOURCE from the JSON that runc is handed (the
# bundle's config.json, and the --process file of an exec), then runs runc with the same arguments.
prev=
for arg in "$@"; do
  case "$prev" in
    --bundle|-b) file="$arg/config.json" ;;
    --process|-p) file="$arg" ;;
    *) file= ;;
  esac
  if [ -n "$file" ] && [ -f "$file" ]; then
    jq 'walk(if type == "array" then map(select(. != "CAP_SYS_RESOURCE")) else . end)' "$file" \
      > "$file.tmp" && mv "$file.tmp" "$file"
  fi
  prev=$arg
done
exec runc "$@"
