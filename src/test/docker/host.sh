#!/usr/bin/env bash
# Readies the Docker test host for the tests, and is safe to run again: installs Debian's
# docker.io, docker-registry, mmdebstrap and jq where missing; starts dockerd with the project's
# runtime wrapper (runc-wrapper.sh) and a registry on loopback; builds the test image once, tags it
# locally as :latest and pushes a tagged copy to the registry. The pids of the daemon and the
# registry that it starts are left in $STATE/dockerd.pid and $STATE/registry.pid.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
STATE=${TMPDIR:-/tmp}/docker-utils-host
REGISTRY=127.0.0.1:5000
IMAGE=taltenex/test-image
TAG=1.0
mkdir -p "$STATE"

missing=()
for package in docker.io docker-registry mmdebstrap jq; do
  dpkg -s "$package" > /dev/null 2>&1 || missing+=("$package")
done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
fi

if ! docker info > /dev/null 2>&1; then
  cp "$HERE/runc-wrapper.sh" "$STATE/runc-wrapper.sh"
  chmod +x "$STATE/runc-wrapper.sh"
  dockerd --add-runtime "caps-runc=$STATE/runc-wrapper.sh" --default-runtime caps-runc \
    > "$STATE/dockerd.log" 2>&1 &
  echo $! > "$STATE/dockerd.pid"
  for _ in $(seq 60); do docker info > /dev/null 2>&1 && break; sleep 1; done
  docker info > /dev/null
fi

if ! (exec 3<> "/dev/tcp/${REGISTRY/://}") 2> /dev/null; then
  mkdir -p "$STATE/registry"
  cat > "$STATE/registry.yml" <<YML
version: 0.1
storage:
  filesystem:
    rootdirectory: $STATE/registry
http:
  addr: $REGISTRY
YML
  docker-registry serve "$STATE/registry.yml" > "$STATE/registry.log" 2>&1 &
  echo $! > "$STATE/registry.pid"
  for _ in $(seq 30); do (exec 3<> "/dev/tcp/${REGISTRY/://}") 2> /dev/null && break; sleep 1; done
fi

# The image's one process prints a line with START_MESSAGE from its environment, then stays up
# until SIGTERM ends it.
if ! docker image inspect "$IMAGE:latest" > /dev/null 2>&1; then
  mmdebstrap --variant=minbase --include=iptables,dsniff,procps bookworm - \
    | docker import -c 'CMD ["/bin/sh", "-c", "echo \"started $START_MESSAGE\"; trap \"exit 0\" TERM; while :; do sleep 1; done"]' \
      - "$IMAGE:latest"
fi
docker tag "$IMAGE:latest" "$REGISTRY/$IMAGE:$TAG"
docker push -q "$REGISTRY/$IMAGE:$TAG"
