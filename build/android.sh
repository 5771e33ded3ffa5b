#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (generate-sources): unzips the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths and makes R and the resources apk with Debian's aapt2.
set -euo pipefail
T=target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/res-compiled" "$T/generated-sources/r"

packages=""
resources=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out="$T/classes"
    case "$name" in androidx.test*) out="$T/test-classes" ;; esac
    if [ -f "$dir/classes.jar" ]; then
      unzip -qo "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$out"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o "$T/res-compiled/$name.zip"
    fi
  fi
  if [ -f "$T/res-compiled/$name.zip" ]; then
    resources+=(-R "$T/res-compiled/$name.zip")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done

rm -f "$T/res-compiled/app.zip"
aapt2 compile --dir src/main/res -o "$T/res-compiled/app.zip"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml "${resources[@]}" "$T/res-compiled/app.zip" \
  --java "$T/generated-sources/r" --extra-packages "${packages#:}" -o "$T/resources.ap_"
