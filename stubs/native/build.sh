#!/bin/sh
# Builds the stand-ins for the app's native decoder libraries (not in the tree): build.sh OUTDIR
# One libdecoders.so holds every class's natives; the names the Java code loads are links to it
# (one file, so the JVM loads it once), and the five FFmpeg names are links to Debian's libraries.
# Extra gcc flags may come in CFLAGS, e.g. CFLAGS=-DG726_CODEC=AV_CODEC_ID_ADPCM_G726LE.
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(dirname "$0")
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 $CFLAGS -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libdecoders.so" "$src/decoders.c" \
	-lavformat -lavcodec -lswscale -lswresample -lavutil
for n in FfmpegDecoder FfmpegDecoder1 FfmpegDecoder2 FfmpegDecoder3 FfmpegDecoder4 FfmpegDecoder5 FfmpegDecoder6 \
	FfmpegDecoder7 FfmpegDecoderSingle IMV1 H264Decoder H265Decoder MXPGDecoder AACDecoder G711Decoder G726Decoder \
	TwoWayAudioPcm2G711; do
	ln -sf libdecoders.so "$out/lib$n.so"
done
for n in avutil swresample swscale avcodec avformat; do
	ln -sf "$(readlink -f "$(gcc -print-file-name=lib$n.so)")" "$out/lib$n.so"
done
