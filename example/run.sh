#!/usr/bin/env bash
# Runs example/Example.java as a caller would: the built jar, its dependencies and a small distribution
# (META-INF/BEEFY/deps.zip, made here from example/dist) on the class path. Run `mvn -B package` first.
set -e
cd "$(dirname "$0")/.."
out=target/example
rm -rf "$out" && mkdir -p "$out/zip" "$out/cp/META-INF/BEEFY"
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.includeScope=runtime -Dmdep.outputFile="$out/deps.txt"
cp -r example/dist/. "$out/zip"
# hello's JAR; its content is the caller's, the installer only copies it
jar --create --file "$out/zip/org/example/hello/1.0/hello-1.0.jar" -C example Example.java
(cd "$out/zip" && jar --create --no-manifest --file ../cp/META-INF/BEEFY/deps.zip .)
java -cp "$(ls target/beefy-maven-*.jar):$(cat "$out/deps.txt"):$out/cp" example/Example.java "$out/repo"
find "$out/repo" -name '*.pom' -o -name '*.jar'
