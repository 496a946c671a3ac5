#!/usr/bin/env bash
# Builds the stand-in game (stubs/game) and lays out a launcher home with it, the way the launcher
# reads one: versions/<id>, seed/versions/<id> and launcher/bundled.properties.
# Usage: stubs/make-home.sh HOME [--mqtt]   (--mqtt points the server card at 127.0.0.1:1883)
set -euo pipefail
home=${1:?usage: stubs/make-home.sh HOME [--mqtt]}
bin=${JAVA_HOME:+$JAVA_HOME/bin/}
stubs=$(cd "$(dirname "$0")" && pwd)
build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT
"${bin}javac" -d "$build/classes" "$stubs/game/Game.java"
"${bin}jar" --create --file "$build/game.jar" --main-class Game -C "$build/classes" .
mkdir -p "$home/launcher"
: > "$home/launcher/bundled.properties"
for id in 0.0.6 0.0.5.8; do
  for dir in "$home/versions/$id" "$home/seed/versions/$id"; do
    mkdir -p "$dir"
    cp "$build/game.jar" "$dir/game.jar"
    printf 'name=Cytato\ndate=2026-08-01\ndescription=Замена игры для проверки лаунчера\nchannel=local\n' > "$dir/version.properties"
  done
  echo "$id.sha256=$(sha256sum "$build/game.jar" | cut -d' ' -f1)" >> "$home/launcher/bundled.properties"
done
if [ "${2:-}" = "--mqtt" ]; then
  mkdir -p "$home/versions/.launcher"
  echo "serverAddress=127.0.0.1:1883" >> "$home/versions/.launcher/launcher.properties"
fi
echo "home laid out in $home"
