#!/usr/bin/env bash
# Starts the app under Robolectric, its host (see src/test/java/com/obvavel/deerprinter/StartApp.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Dport="${PORT:-18080}" \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.obvavel.deerprinter.StartApp
