#!/usr/bin/env bash
# Build step run by Maven in generate-sources: compiles the JNI halves in src/main/jni into
# target/native under the names com.velraria.jni loads (System.loadLibrary).
set -euo pipefail
base=$1
jdk=$2
out=$base/target/native
mkdir -p "$out"
cc() { # output name, source, libraries
  local name=$1 src=$2; shift 2
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/$name" "$base/src/main/jni/$src" "$@"
}
cc libmp3lame.so lame.c -lmp3lame
cc libFLAC.so flac.c -lFLAC
cc libvorbis-jni.so vorbis.c -lvorbisenc -lvorbisfile -lvorbis -logg
cc libmpg123.so mpg123.c -lmpg123
