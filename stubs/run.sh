#!/usr/bin/env bash
# Builds the plugin jar and starts the stand-in proxy (stubs/standin) in run/, with the jar copied
# into run/plugins/. Standard input feeds the stand-in; arguments go to java as options, for
# example -Dspigot.updater.url=http://127.0.0.1:8765/
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package >&2
mkdir -p run
cd run
exec java "$@" -cp "../target/test-classes:$(cat ../target/classpath.txt)" standin.StandInProxy ../target/report-1.0.jar
