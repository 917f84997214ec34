#!/bin/sh
# Stand-in server (GalteVik's, not Paper): runs the built plug-in in run/ at the repo root; standard input is the
# console. Arguments name the stand-in plug-ins to load (e.g. LuckPerms WorldGuard). Builds nothing: first
#   mvn -q -f stubs/pom.xml install -DskipTests && mvn -q package -DskipTests
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
jar=$(ls "$root"/target/galtevik-*.jar 2>/dev/null | grep -v -e '-sources' -e '-javadoc' | head -n 1)
[ -n "$jar" ] || { echo "No target/galtevik-*.jar: build the plug-in first" >&2; exit 1; }
mkdir -p run
# The plug-in's compile and provided dependencies: the stand-in jar (installed in ~/.m2) and the libraries.
mvn -q -B dependency:build-classpath -DincludeScope=compile -Dmdep.outputFile="$root/run/.classpath"
java=java
[ -n "$JAVA_HOME" ] && java="$JAVA_HOME/bin/java"
cd run
# First run: GalteVik's config points at the stand-ins below; every other key keeps the plug-in's default.
if [ ! -f plugins/GalteVik/config.yml ]; then
  mkdir -p plugins/GalteVik
  printf 'network:\n  enabled: true\n  url: ws://127.0.0.1:8093/\ndiscord:\n  webhook: http://127.0.0.1:8091/webhook\nupdates:\n  url: http://127.0.0.1:8092/version\nskins:\n  mojang-api: http://127.0.0.1:8094\n  session-server: http://127.0.0.1:8094\n' \
    > plugins/GalteVik/config.yml
fi
# Discord webhook receiver and update server (standin.WebStandins); run/plugins/GalteVik/config.yml points at them:
#   discord.webhook: http://127.0.0.1:8091/webhook   updates.url: http://127.0.0.1:8092/version
web="-Dstandin.discord.port=8091 -Dstandin.update.port=8092 -Dstandin.update.version=${UPDATE_VERSION:-9.9.9}"
# GalteVik Network relay and Mojang stand-ins (standin.NetworkStandins):
#   network.url: ws://127.0.0.1:8093/   skins.mojang-api and skins.session-server: http://127.0.0.1:8094
web="$web -Dstandin.relay.port=8093 -Dstandin.mojang.port=8094"
exec "$java" $web -cp "$jar:$(cat .classpath)" standin.Main "$@"
