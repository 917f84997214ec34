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
exec "$java" -cp "$jar:$(cat .classpath)" standin.Main "$@"
