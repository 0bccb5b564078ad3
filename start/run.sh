#!/usr/bin/env bash
# The app's start (README, "Start"): builds, then runs start/StartApp.java, which starts the stand-in
# servers on 127.0.0.1 and MainActivity under Robolectric, prints the screens' texts and saves PNGs
# in target/start/. MVN may name the Maven command (default: mvn).
set -euo pipefail
cd "$(dirname "$0")/.."
MVN=${MVN:-mvn}
$MVN -B -q test-compile
$MVN -B -q dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test -Dmdep.excludeTypes=aar
CP="target/classes:target/test-classes:$(cat target/test-cp.txt)"
mkdir -p target/start
javac -d target/start -cp "$CP" start/StartApp.java
java -Drobolectric.usePreinstrumentedJars=false -Dstart.out=target/start -cp "target/start:$CP" org.junit.runner.JUnitCore StartApp
