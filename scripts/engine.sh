#!/usr/bin/env bash
# Installs and starts the Docker engine the library and its tests drive, with no network:
# a local registry on 127.0.0.1:5000 that the engine uses as its mirror, a `busybox` image made
# from busybox-static, a TLS registry on 127.0.0.1:5443 for OCI feature tests, and the compose
# plug-in stand-in. Each step is skipped when already done.
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
state=${DOCKER_AGENT_STATE:-/tmp/docker-agent-engine}
mkdir -p "$state"

need=()
for c in dockerd:docker.io busybox:busybox-static docker-compose:docker-compose docker-registry:docker-registry \
         openssl:openssl curl:curl keytool:openjdk-17-jdk-headless; do
  command -v "${c%%:*}" >/dev/null || need+=("${c#*:}")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

wait_for() { # command, what
  for _ in $(seq 60); do eval "$1" >/dev/null 2>&1 && return 0; sleep 1; done
  echo "timed out waiting for $2" >&2; return 1
}

registry() { # name, port, extra http config
  local dir="$state/$1"
  mkdir -p "$dir/data"
  cat > "$dir/config.yml" <<CFG
version: 0.1
storage:
  filesystem:
    rootdirectory: $dir/data
  delete:
    enabled: true
http:
  addr: 127.0.0.1:$2
$3
CFG
  nohup docker-registry serve "$dir/config.yml" > "$dir/log" 2>&1 &
}

# Throwaway certificate for 127.0.0.1, with a trust store for the test JVM.
tls="$state/tls"
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=127.0.0.1 \
    -addext subjectAltName=IP:127.0.0.1,DNS:localhost -keyout "$tls/key.pem" -out "$tls/cert.pem" 2>/dev/null
  openssl pkcs12 -export -in "$tls/cert.pem" -inkey "$tls/key.pem" -out "$tls/keystore.p12" -passout pass:changeit
  keytool -importcert -noprompt -alias local -file "$tls/cert.pem" -keystore "$tls/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi

curl -fs http://127.0.0.1:5000/v2/ >/dev/null 2>&1 || registry registry 5000 ""
curl -fs --cacert "$tls/cert.pem" https://127.0.0.1:5443/v2/ >/dev/null 2>&1 ||
  registry registry-tls 5443 "  tls:
    certificate: $tls/cert.pem
    key: $tls/key.pem"
wait_for "curl -fs http://127.0.0.1:5000/v2/" "the registry"
wait_for "curl -fs --cacert $tls/cert.pem https://127.0.0.1:5443/v2/" "the TLS registry"

if ! docker version >/dev/null 2>&1; then
  nohup dockerd --registry-mirror=http://127.0.0.1:5000 > "$state/dockerd.log" 2>&1 &
  wait_for "docker version" "dockerd"
fi

if ! docker image inspect busybox >/dev/null 2>&1; then
  root="$state/busybox-root"
  rm -rf "$root"; mkdir -p "$root/bin" "$root/tmp"
  cp "$(command -v busybox)" "$root/bin/busybox"
  for applet in $("$root/bin/busybox" --list); do [ -e "$root/bin/$applet" ] || ln -s busybox "$root/bin/$applet"; done
  tar -C "$root" -c . | docker import -c 'ENV PATH=/bin' -c 'CMD ["sh"]' - busybox
fi
if ! curl -fs http://127.0.0.1:5000/v2/library/busybox/tags/list | grep -q latest; then
  docker tag busybox 127.0.0.1:5000/library/busybox
  docker push -q 127.0.0.1:5000/library/busybox
  docker rmi 127.0.0.1:5000/library/busybox >/dev/null
fi

for dir in /usr/local/lib/docker/cli-plugins /usr/libexec/docker/cli-plugins; do
  mkdir -p "$dir"; install -m 755 "$here/stubs/docker-compose" "$dir/docker-compose"
done
docker compose version >/dev/null
echo "engine ready"
