#!/usr/bin/env bash
# Builds the app's JNI libraries (libhost, libHearBySee) into target/native, the folder that
# surefire's java.library.path names.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/native
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
INC=(-I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")
mkdir -p $OUT
gcc -shared -fPIC -O2 "${INC[@]}" src/main/cpp/host.c -o $OUT/libhost.so
# libHearBySee hands on to speexdsp, libFLAC and webrtc-audio-processing (Debian's -dev packages).
PKGS="speexdsp flac webrtc-audio-processing"
g++ -shared -fPIC -O2 "${INC[@]}" $(pkg-config --cflags $PKGS) src/main/cpp/hearbysee/*.cpp \
    $(pkg-config --libs $PKGS) -o $OUT/libHearBySee.so
