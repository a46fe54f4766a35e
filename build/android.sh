#!/usr/bin/env bash
# Generate-sources step of the Maven build: unpacks the androidx AARs, runs Debian's aidl and aapt
# (R classes and the packaged resources Robolectric reads) and builds the native stand-in.
set -euo pipefail
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/aidl $T/native
res=() pkgs=() seen=" "
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  case "$seen" in *" $name "*) continue;; esac
  seen="$seen$name "
  dest=$T/classes; [[ $aar == $T/aars/test/* ]] && dest=$T/test-classes
  x=$T/aar-x/$name; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$x/res" ]; then
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
for f in $(find src/main/aidl -name '*.aidl'); do
  aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  ${extra:+--extra-packages "$extra"} -F $T/zeo.ap_
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libhello-jniV5.so stubs/native/hello-jniV5.c
# BuildConfig: log switches SettingsActivity.enableLogger; shortK is the native transform's key, comma-separated
# decimal shorts that Utils.toShorts reads.
mkdir -p $T/generated-sources/r/com/prirara/zeo
cat > $T/generated-sources/r/com/prirara/zeo/BuildConfig.java <<'JAVA'
package com.prirara.zeo;

public final class BuildConfig {
    public static final boolean log = false;
    public static final String shortK = "4173,27,9902,311,6021,58,1337,802";
}
JAVA
