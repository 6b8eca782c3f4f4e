/*
 * Wraps a native FFmpeg-based decoding library behind the decoder interface and tracks its
 * progress in the shared mStatus state machine. open starts a worker thread that calls nativeOpen
 * and reports through the open callback; start then runs a DecodeThread that pulls frames with
 * nativeDecodeOneFrame until it is stopped or a frame fails, and that thread closes the native
 * side itself. While decoding, this object is registered with the native layer through
 * nativeSetListener and passes decoded images and PCM on to mListeners, and bitmap requests on to
 * mBuffer. The expected order is open, wait for the opened callback, then start; stop may come at
 * any point.
 */
package com.rentavel.ffmpeg;

import com.rentavel.lib.thread.StopableThread;

import java.util.ArrayList;

public class FfmpegDecoder5 implements FfmpegDecoderInrerface, FfmpegDecoderListener, FfmpegDecoderBuffer {
	
	/**
	 * Transitions set in this class: IDLE to OPENING when the open thread runs, then OPENED on
	 * success or back to IDLE on failure; DECODING once the decode thread runs; CLOSING while the
	 * native side is closed; then IDLE again.
	 */
	private enum FfmpegDecoderStatus {
		IDLE,
		CLOSED,
		OPENING,
		OPENED,
		DECODING,
		COMPLETED,
		CLOSING,
	}
	/**
	 * Read and written by the caller's thread, the open thread and the decode thread.
	 */
	private FfmpegDecoderStatus mStatus;
	/**
	 * Only used as the suffix of the open and decode thread names, e.g. "DecodeThread-0" by
	 * default.
	 */
	private String mDecoderId = "0";

	private static FfmpegDecoder5 sInstance;

	/**
	 * Lazily creates one shared instance with the no-arg constructor, so audio starts off; the
	 * public constructors can still create separate instances.
	 */
	public static FfmpegDecoder5 getInstance() {
		if (sInstance == null) {
			sInstance = new FfmpegDecoder5();
		}
		return sInstance;
	}

	/**
	 * playAudio seeds mPlayAudio, which gates haveAudio, PCM forwarding and whether
	 * nativeDecodeOneFrame is asked to decode audio.
	 */
	public FfmpegDecoder5(boolean playAudio) {
		mStatus = FfmpegDecoderStatus.IDLE;
		mPlayAudio = playAudio;
	}

	public FfmpegDecoder5() {
		mStatus = FfmpegDecoderStatus.IDLE;
	}

	public void setViewObject(String viewObject) {
		mDecoderId = viewObject;
	}

	/**
	 * Turns audio off and drops every listener; status, buffer and any running decode thread are
	 * left as they are.
	 */
	@Override
	public void reset() {
		mPlayAudio = false;
		resetListeners();
	}

	@Override
	public void resetListeners() {
		synchronized (mListeners) {
			mListeners.clear();
		}
	}
	
	@Override
	public void addListener(FfmpegDecoderListener listener) {
		synchronized (mListeners) {
			// The contains check keeps a listener from being added twice, so it receives each
			// frame once.
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}	
		}

	}
	
	@Override
	public void removeListener(FfmpegDecoderListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	@Override
	public void setBuffer(FfmpegDecoderBuffer buffer) {
		mBuffer = buffer;
	}
	
	@Override
	public void open(final String url, int codeType, boolean isTCP,
			boolean isSuppoerHardwareDecode,
			FfmpegDecoderOpenCallback openCallback, int timeout) {
		mUrl = url;
		mOpenCallback = openCallback;
		mCodeType = codeType;
		misTCP = isTCP;
		misSuppoerHardwareDecode = isSuppoerHardwareDecode;
		// Only an IDLE decoder can open; in any other status the failure callback fires at once on
		// the caller's thread and no thread starts.
		if (mStatus == FfmpegDecoderStatus.IDLE) {
			new Thread (
					new Runnable(){
						@Override
						public void run() {
							Thread.currentThread().setName("DecodeOpen-"+mDecoderId);
							mStatus = FfmpegDecoderStatus.OPENING;
		
							// The status is checked again after nativeOpen returns because stop
							// may run meanwhile: if stopDecode sees OPENING it sets CLOSING, calls
							// nativeClose and sets IDLE, so an open that then succeeds finds IDLE,
							// takes the else branch and reports failure.
							if (nativeOpen(mUrl, mCodeType, misTCP, misSuppoerHardwareDecode) && mStatus == FfmpegDecoderStatus.OPENING) {
								mStatus = FfmpegDecoderStatus.OPENED;
								// Both open callbacks run on this worker thread, not on the thread
								// that called open.
								if(openCallback != null)
									openCallback.onFfmpegDecoderOpened();
						    }
						    else {
						    	mStatus = FfmpegDecoderStatus.IDLE;
						        if(openCallback != null)
						        	openCallback.onFfmpegDecoderOpenFailed();
						    }
						}
					}
			).start();
		} else {
			if(mOpenCallback != null)
				mOpenCallback.onFfmpegDecoderOpenFailed();
		}
	}
	
	@Override
	public void start() {
		startDecode();
	}

	@Override
	public void stop() {
		stopDecode();
	}
	
	@Override
	public boolean seekTo(int step) {
		return nativeSeekTo(step);
	}

	@Override
	public void setFrameSize(int width, int height) {
		nativeSetImageOutput(width, height);
	}

	@Override
	public void mute(boolean mute_) {
		// The decode loop reads this on every frame, so muting affects the next
		// nativeDecodeOneFrame call and stops PCM forwarding at once.
		mPlayAudio = !mute_;
	}

	public boolean isDecoding() {
		// Reads the field once because the decode thread sets it to null as it finishes; true only
		// while that thread is alive.
		DecodeThread decodeThread = mDecodeThread;
		return decodeThread != null && decodeThread.isAlive();
	}
	
	/**
	 * OPENED, DECODING and COMPLETED all count as open.
	 */
	private boolean isOpened() {
		return (mStatus == FfmpegDecoderStatus.OPENED ||
				mStatus == FfmpegDecoderStatus.DECODING ||
				mStatus == FfmpegDecoderStatus.COMPLETED);
	}
	
	private boolean isClosing() {
		return (mStatus == FfmpegDecoderStatus.CLOSING);
	}
	
	/**
	 * OPENING counts as closed here, along with CLOSED.
	 */
	private boolean isClosed() {
		return (mStatus == FfmpegDecoderStatus.CLOSED ||
				mStatus == FfmpegDecoderStatus.OPENING);
	}

	
	@Override
	public boolean haveVideo() {
		return nativeHaveVideo();
	}

	@Override
	public boolean haveAudio() {
		// Reports no audio while muted, whatever nativeHaveAudio would return.
		if (mPlayAudio) {
			return nativeHaveAudio();
		} else {
			return false;
		}
	}

	@Override
	public int getSampleRate() {
		return nativeGetSampleRate();
	}
	
	@Override
	public int getChannels() {
		return nativeGetChannels();
	}
	
	@Override
	public int getSampleFormat() {
		// Maps the native code to 1 for the values 0 and 5 and to 2 for any other value; e.g. 5
		// gives 1, 1 gives 2.
		int format = nativeGetSampleFormat();
		if (format == 0) {//AV_SAMPLE_FMT_U8
			return 1;
		}
		if (format == 5) {//AV_SAMPLE_FMT_U8P
			return 1;
		} else {
			return 2;
		}
	}
	
	@Override
	public int getBitRate() {
		return nativeGetBitRate();
	}
	
	public String getCodec() {
		return nativeGetCodec();
	}
	
	@Override
	public double getDuration() {
		return nativeGetDuration();
	}
	
	@Override
	public double getAudioTimebase() {
		return nativeGetAudioTimebase();
	}
	
	@Override
	public double getVideoTimebase() {
		return nativeGetVideoTimebase();
	}
	
	@Override
	public int getWidth() {
		return nativeGetWidth();
	}
	
	@Override
	public int getHeight() {
		return nativeGetHeight();
	}

	@Override
	public boolean isHardwareDecode() {
		return nativeHardwareDecode();
	}

	private FfmpegDecoderOpenCallback mOpenCallback;
	
	private String mUrl;
	private int mCodeType;
	private boolean mPlayAudio = false;
	private boolean misSuppoerHardwareDecode = false;
	private boolean misTCP = false;
	
	/**
	 * Methods here synchronize on the list itself while reading or changing it.
	 */
	public ArrayList<FfmpegDecoderListener> mListeners = new ArrayList<FfmpegDecoderListener>();
	
    /**
     * Set by startDecode and cleared by the decode thread as its run ends, which is what lets a
     * later start create a new thread.
     */
    private DecodeThread mDecodeThread;
    public FfmpegDecoderBuffer mBuffer;
    
    
    
	@Override
	public void onDecodeImage(Object image, double timestamp) {
		// Frames only reach listeners while a decode thread is alive, so callbacks arriving after
		// it has ended are dropped.
		DecodeThread decodeThread = mDecodeThread;
		if (decodeThread != null && decodeThread.isAlive()) {
			synchronized (mListeners) {
				for (FfmpegDecoderListener listener : mListeners) {
					listener.onDecodeImage(image, timestamp);
				}
			}
		}
	}
	

	@Override
	public void onDecodePCM(byte[] pcm, int length) {
		DecodeThread decodeThread = mDecodeThread;
		// PCM additionally needs audio to be enabled.
		if (decodeThread != null && decodeThread.isAlive() && mPlayAudio) {
			synchronized (mListeners) {
				for (FfmpegDecoderListener listener : mListeners) {
					listener.onDecodePCM(pcm, length);
				}
			}
			
		}
	}
	
	@Override
	public void onDecodeComplete() {
	}

    //FfmpegDecoderListener

	@Override
	public void ShowDewarpMsg(boolean bshow) {
		
	}

	@Override
	public void ShowRelinkView(boolean showRelink) {
		
	}
	
	/**
	 * Set by the decode loop: true when a frame fails, false after each successful frame; read
	 * after the loop to decide on the relink notice.
	 */
	private boolean bLockRelinkPost = false;

	//FfmpegDecoderBuffer
	@Override
	public Object allocateBitmap(int width, int height) {
		// Delegates to the buffer given to setBuffer and returns null when none is set.
		FfmpegDecoderBuffer buffer = mBuffer;
		if (buffer != null) {
			return buffer.allocateBitmap(width, height);
		}
		return null;
	}
	
	/**
	 * One decoding session: it registers this object as the native listener, marks DECODING,
	 * decodes frames until the inherited threadRunning flag is cleared or a frame fails, then
	 * unregisters, closes the native side and returns to IDLE.
	 */
	private class DecodeThread extends StopableThread {
		public void run() {
			nativeSetListener(FfmpegDecoder5.this);
			mStatus = FfmpegDecoderStatus.DECODING;
			nativeRelinkTimeOut();
			while(threadRunning){
				if (!nativeDecodeOneFrame(mPlayAudio)) {
					bLockRelinkPost = true;
					break;
				}
				bLockRelinkPost = false;
			}
			
			nativeSetListener(null);
			mStatus = FfmpegDecoderStatus.CLOSING;
			nativeClose();
			mStatus = FfmpegDecoderStatus.IDLE;
			// decoding stopped on a failed frame: ask listeners to show the relink view
			if(bLockRelinkPost){
				synchronized (mListeners) {
					for (FfmpegDecoderListener listener : mListeners) {
						listener.ShowRelinkView(false);
					}
				}
			}
			
			// Cleared last so that, after a new open, the next start creates a fresh thread.
			mDecodeThread = null;
			super.run();
		}
    }
	
	private void startDecode() {
		// Start only acts in OPENED, so calling it before the open callback or while DECODING does
		// nothing; if it is called twice before run sets DECODING, the second call finds the
		// thread already set and tells listeners ShowRelinkView(false) instead of starting
		// another.
		if (mStatus == FfmpegDecoderStatus.OPENED) {
			if (mDecodeThread == null) {
				mDecodeThread = new DecodeThread();
				mDecodeThread.setName("DecodeThread-"+mDecoderId);
				mDecodeThread.start();
			} else {
				for (FfmpegDecoderListener listener : mListeners) {
					listener.ShowRelinkView(false);
				}	
			}
		}
		
	}

	private void stopDecode() {
		// Stop is ignored when already closing or idle; otherwise it marks CLOSING first, which
		// also makes a still-pending open report failure.
		if (mStatus == FfmpegDecoderStatus.CLOSING || mStatus == FfmpegDecoderStatus.IDLE) {
			return;
		}
		
		mStatus = FfmpegDecoderStatus.CLOSING;
		DecodeThread decodeThread = mDecodeThread;
		// With a decode thread, only stopThread is called here and that thread does the close and
		// the final IDLE; without one (opened but not started, or still opening) the native side
		// is closed here at once.
		if (decodeThread != null) {
			decodeThread.stopThread();
		} else {
			nativeClose();
			mStatus = FfmpegDecoderStatus.IDLE;
		}
		
	}
	
	static {
		// Loaded once when the class initializes; if any library cannot be loaded,
		// System.loadLibrary throws UnsatisfiedLinkError and the class is unusable.
		System.loadLibrary("avutil");
	    System.loadLibrary("swresample");
	    System.loadLibrary("swscale");
	    System.loadLibrary("avcodec");
	    System.loadLibrary("avformat");
	    System.loadLibrary("FfmpegDecoder5");
	}
	
	/**
	 * Every native here except nativeSetListener is static, so those calls carry no reference to
	 * this instance.
	 */
	private static native boolean nativeOpen(final String url, final int codeType, final boolean isTCP, boolean isSuppoerHardwareDecode);
	private static native boolean nativeDecodeOneFrame(boolean bDecodeAudio);
	private static native void nativeRelinkTimeOut();
	private static native boolean nativeSeekTo(int step);
	private static native void nativeSetImageOutput(int width, int height);
	private static native boolean nativeClose();
	private native void nativeSetListener(Object listener);
	
	private static native boolean nativeHaveVideo();
	private static native boolean nativeHaveAudio();
	private static native int nativeGetSampleRate();
	private static native int nativeGetChannels();
	private static native int nativeGetSampleFormat();
	private static native int nativeGetBitRate();
	private static native String nativeGetCodec();
	private static native double nativeGetDuration();
	private static native double nativeGetAudioTimebase();
	private static native double nativeGetVideoTimebase();
	private static native int nativeGetWidth();
	private static native int nativeGetHeight();
	private static native boolean nativeHardwareDecode();
}
