/*
 * Wraps a native AAC decoder whose state lives in the ByteBuffer handle from nativeInit; decode
 * and close pass that handle back. The static block loads the shared libraries in the listed order
 * before any native call.
 */
package com.rentavel.ffmpeg.decoder.audio;

public class DigiAACDecoder {
	private java.nio.ByteBuffer cInstance;

	public boolean isOpened = false;

	public DigiAACDecoder(){
		cInstance = nativeInit();

		// A null handle skips opening, leaving isOpened false.
		if(cInstance != null)
			isOpened = nativeOpen(cInstance);
	}

	public byte[] decode(byte[] data){
		return nativeDecode(cInstance, data);
	}

	public void close(){
		nativeClose(cInstance);
	}

	static {
		System.loadLibrary("avutil");
		System.loadLibrary("swresample");
		System.loadLibrary("swscale");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("AACDecoder");
	}

	private static native java.nio.ByteBuffer nativeInit();
	private static native boolean nativeOpen(java.nio.ByteBuffer cInstance);
	private static native byte[] nativeDecode(java.nio.ByteBuffer cInstance, byte[] data);
	private static native boolean nativeClose(java.nio.ByteBuffer cInstance);
}
