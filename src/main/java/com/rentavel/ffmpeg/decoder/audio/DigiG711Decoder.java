/*
 * Wraps a native G.711 decoder whose state lives in the ByteBuffer handle from nativeInit; decode
 * and close pass that handle back, after the static block has loaded the shared libraries in
 * order.
 */
package com.rentavel.ffmpeg.decoder.audio;

public class DigiG711Decoder {
	private java.nio.ByteBuffer cInstance;

	public boolean isOpened = false;

	/**
	 * Both arguments go unchanged to nativeOpen; a null handle skips opening and leaves isOpened
	 * false.
	 */
	public DigiG711Decoder(boolean bEuLaw, int iSampleRate){
		cInstance = nativeInit();

		if(cInstance != null)
			isOpened = nativeOpen(cInstance, bEuLaw, iSampleRate);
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
		System.loadLibrary("G711Decoder");
	}

	private static native java.nio.ByteBuffer nativeInit();
	private static native boolean nativeOpen(java.nio.ByteBuffer cInstance, boolean bEuLaw, int iSampleRate);
	private static native byte[] nativeDecode(java.nio.ByteBuffer cInstance, byte[] data);
	private static native boolean nativeClose(java.nio.ByteBuffer cInstance);
}
