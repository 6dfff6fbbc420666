#!/usr/bin/env bash
# Jetifies a support-library AAR from Maven Central (android.support.* -> androidx.*).
# usage: jetify.sh G:A:V OUT.aar   (jetifier-processor 1.0.0-beta10, run through tools/Jetify.java)
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
IFS=: read -r g a v <<< "$1"
OUT=$2
W=$(mktemp -d)
cat > "$W/pom.xml" <<'POM'
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>jetify</artifactId><version>1</version>
  <dependencies><dependency><groupId>com.android.tools.build.jetifier</groupId>
    <artifactId>jetifier-processor</artifactId><version>1.0.0-beta10</version></dependency></dependencies>
</project>
POM
mvn -B -q -f "$W/pom.xml" dependency:build-classpath -Dmdep.outputFile="$W/cp.txt"
mvn -B -q -f "$W/pom.xml" dependency:copy -Dartifact="$g:$a:$v:aar" -DoutputDirectory="$W/in"
mkdir -p "$(dirname "$OUT")"
java -cp "$(cat "$W/cp.txt")" "$HERE/Jetify.java" "$W/in/$a-$v.aar" "$OUT"
rm -rf "$W"
