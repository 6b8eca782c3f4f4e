package com.rentavel.ffmpeg.decoder.video;

import android.graphics.Bitmap;

import com.rentavel.lib.utils.LogUtil;

import java.lang.ref.WeakReference;

public class DigiH265Decoder {
	public DigiH265Decoder() {
		// The weak reference lets native code call nativeGetBitmap without keeping this decoder
		// alive.
		nativeSetListener(new WeakReference<DigiH265Decoder>(this));

		nativeOpen();
	}

	// Retries until the bitmap can be allocated or the thread is interrupted
	@SuppressWarnings("unused")
	public Object nativeGetBitmap(int width, int height)
	{
		// On OutOfMemoryError it waits 500 ms, requests a collection and tries again; an interrupt
		// ends the loop and the frame is dropped with null. RGB_565 at 1920x1080 needs
		// 4,147,200 bytes.
		while(true) {
			try {
				return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			} catch(OutOfMemoryError e) {
				LogUtil.e("OutOfMemoryError");
				try {
					Thread.sleep(500L);
				}catch(InterruptedException ex) {
					Thread.currentThread().interrupt();
					return null;
				}
				System.gc();
			}
		}
	}

	public Bitmap decode(byte[] data){

		// data must not be null, and its whole length is passed.
		return (Bitmap) nativeDecode(data, data.length);
	}

	public void close(){
		nativeClose();
	}

	@SuppressWarnings({ "unused" })
	private native void nativeSetListener(Object weakRef);
	private static native boolean nativeOpen();
	private static native Object nativeDecode(byte[] data, int length);
	private static native boolean nativeClose();

	static {
		System.loadLibrary("avutil");
		System.loadLibrary("swresample");
		System.loadLibrary("swscale");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("H265Decoder");
	}
}
