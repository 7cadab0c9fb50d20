#!/bin/bash
# Unpacks the npm packages the build takes its Android parts from into node_modules/:
# React Native's Maven repository (android/) and the Java sources of the WebView and
# gesture-handler packages.
set -e
cd "$(dirname "$0")/.."
mkdir -p node_modules
for spec in react-native@0.64.4 react-native-webview@11.26.1 react-native-gesture-handler@1.10.3; do
  name="${spec%@*}"; version="${spec##*@}"
  if [ -f "node_modules/$name/package.json" ] && grep -q "\"version\": \"$version\"" "node_modules/$name/package.json"; then
    continue
  fi
  tmp="$(mktemp -d)"
  (cd "$tmp" && npm pack --silent "$spec" >/dev/null && tar xzf ./*.tgz)
  rm -rf "node_modules/$name" && mv "$tmp/package" "node_modules/$name" && rm -rf "$tmp"
done
