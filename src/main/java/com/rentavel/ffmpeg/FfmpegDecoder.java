/*
 * Wraps a native FFmpeg decoder. open() runs nativeOpen on a short-lived thread and reports
 * through the callback; start() then launches DecodeThread, which registers this object with the
 * native side and decodes frame by frame until it is stopped or a frame fails. Decoded images and
 * PCM arrive through the FfmpegDecoderListener methods and are passed on to the registered
 * listeners, while allocateBitmap is delegated to mBuffer. mStatus is shared by the caller, open
 * and decode threads and gates each step: open needs IDLE, start needs OPENED, and the decode
 * thread returns it to IDLE after nativeClose. Most native methods are static and take no handle
 * to this instance.
 */
package com.rentavel.ffmpeg;

import com.rentavel.lib.thread.StopableThread;

import java.util.ArrayList;

public class FfmpegDecoder implements FfmpegDecoderInrerface, FfmpegDecoderListener, FfmpegDecoderBuffer {
	
	static
	{
		//load the ffmpeg codec and wrapper library
		System.loadLibrary("avutil");
		System.loadLibrary("swresample");
		System.loadLibrary("swscale");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("FfmpegDecoder");
	}
	
	/**
	 * Shared instance created lazily by getInstance; the public constructors can still make
	 * others.
	 */
	private static FfmpegDecoder sInstance = null;
	private String mUrl;
	/**
	 * Only used in the names of the open and decode threads.
	 */
	private String mDecoderId = "0";
	private DecodeThread mDecodeThread;
	private FfmpegDecoderOpenCallback mOpenCallback;
	
	private int mCodeType;
	private boolean mPlayAudio = false;
	private boolean misSuppoerHardwareDecode = false;
	private boolean misTCP = false;
	private FfmpegDecoderStatus mStatus;
	
	/**
	 * Add, remove, clear and the decode callbacks lock on the list itself.
	 */
	public ArrayList<FfmpegDecoderListener> mListeners = new ArrayList<FfmpegDecoderListener>();
	public FfmpegDecoderBuffer mBuffer;
	
	//set when decoding stopped on a failed frame, so listeners are told to show the relink view
	private boolean bLockRelinkPost = false;
	
	public static FfmpegDecoder getInstance() {
		if(sInstance == null)
			sInstance = new FfmpegDecoder();
		return sInstance;
	}
	
	public FfmpegDecoder( ) {
		mStatus = FfmpegDecoderStatus.IDLE;
	}
	
	public FfmpegDecoder( boolean PlayAudio ) {
		mPlayAudio = PlayAudio;
		mStatus = FfmpegDecoderStatus.IDLE;
	}

	public void setViewObject(String vo) {
		mDecoderId = vo;
	}

	public void reset() {
		mPlayAudio = false;
		resetListeners( );
	}

	public void resetListeners() {
		synchronized (mListeners) {
			mListeners.clear( );
		}
	}
	
	public void addListener( FfmpegDecoderListener listener ) {
		synchronized (mListeners) {
	    	// Duplicates, judged by equals, are ignored, so a listener gets each frame once.
	    	if( !mListeners.contains(listener)) {
	    		mListeners.add(listener);
			}
		}
    }
	
	public void removeListener( FfmpegDecoderListener listener ) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
    }
	
	public void setBuffer( FfmpegDecoderBuffer buffer ) {
		mBuffer = buffer;
	}

	public void open(String url, int type, boolean bTCP, boolean bHardwareDecode, FfmpegDecoderOpenCallback callback, int timeout) {
		// Parameters are stored before the status check, so a rejected call still replaces them.
		mUrl = url;
		mOpenCallback = callback; 
		mCodeType = type;
		misTCP = bTCP;
		misSuppoerHardwareDecode = bHardwareDecode;
		if( mStatus == FfmpegDecoderStatus.IDLE ) {
			(new Thread(new Runnable() {			
				@Override
				public void run() {
					Thread.currentThread().setName( "DecodeOpen-" + mDecoderId );
					mStatus = FfmpegDecoderStatus.OPENING;
					// A stop() during opening moves the status away from OPENING, so a successful
					// nativeOpen is then reported as a failure and the status returns to IDLE.
					// Callbacks run on this open thread.
					if( nativeOpen(mUrl, mCodeType, misTCP, misSuppoerHardwareDecode) && mStatus == FfmpegDecoderStatus.OPENING )
					{
						mStatus = FfmpegDecoderStatus.OPENED;
						if( callback != null )
							callback.onFfmpegDecoderOpened( );
					}
					else
					{
						mStatus = FfmpegDecoderStatus.IDLE;
						if( callback != null )
							callback.onFfmpegDecoderOpenFailed( );
					}
				}
			})).start();
		} else {
			// When not IDLE, the call fails at once on the caller's thread without touching the
			// native decoder.
			if( mOpenCallback != null )
				mOpenCallback.onFfmpegDecoderOpenFailed( );
		}
	}

	public void start() {
		startDecode( );
	}

	public void stop() {
		stopDecode( );
	}

	public boolean seekTo(int position) {
		return nativeSeekTo( position );
	}

	public void setFrameSize( int width, int height ) {
		nativeSetImageOutput( width, height );
	}
	
	public void mute( boolean mute ) {
		// Read by the decode loop on every frame and by onDecodePCM, so a change takes effect from
		// the next frame.
		mPlayAudio = !mute;
	}

   public boolean isDecoding() {
	    if( mDecodeThread != null && mDecodeThread.isAlive() )
	    	return true;
		return false;
   }
   
   private boolean isOpened( ) {
	   return mStatus == FfmpegDecoderStatus.OPENED ||
			   mStatus == FfmpegDecoderStatus.DECODING ||
			   mStatus == FfmpegDecoderStatus.COMPLETED;
   }
   private boolean isClosing( ) {
	   return mStatus == FfmpegDecoderStatus.CLOSING;
   }
   
   private boolean isClosed( ) {
	   return mStatus == FfmpegDecoderStatus.CLOSED || mStatus == FfmpegDecoderStatus.OPENING;
   }
   
    public boolean haveVideo()
    {
    	return nativeHaveVideo( );
    }
    public boolean haveAudio()
    {
	   // A muted decoder reports no audio even if the stream has it.
	   if(mPlayAudio) {
		   return nativeHaveAudio( );
		} else {
			return false;
		}
    }
    
    public int getSampleRate()
    {
		return nativeGetSampleRate( );
    	
    }
    
    public int getChannels( )
    {
    	return nativeGetChannels( );
    }
    /**
     * Returns bytes per sample: native format 0 gives 1, and format 1 gives 2.
     */
    public int getSampleFormat()
    {
    	int format = nativeGetSampleFormat( );
    	// native formats 0 and 5 are 8-bit samples, all others are output as 16-bit
    	switch( format )
    	{
    	case 0:
    	case 5:
    		return 1;
    	default:
    		break;
    	}
    	return 2;
	}
    
    public int getBitRate()
    {
    	return nativeGetBitRate( );
    }
    public String getCodec()
    {
    	return nativeGetCodec( );
    }
    public double getDuration() {
    	return nativeGetDuration( );
    }
    public double getAudioTimebase()
    {
    	return nativeGetAudioTimebase();
    }
    public double getVideoTimebase()
    {
    	return nativeGetVideoTimebase();
    }
    
    
    public int getWidth()
    {
    	return nativeGetWidth( );
    }
    
    public int getHeight()
    {
    	return nativeGetHeight( );
    }
    
    public boolean isHardwareDecode()
    {
    	return nativeHardwareDecode( );
    }
    
    @Override
    public void ShowDewarpMsg(boolean bshow) {}

	@Override
	public void ShowRelinkView(boolean bshow) {}

	@Override
	public void onDecodeComplete() {}

	@Override
	public void onDecodeImage(final Object image, final double timestamp) {
		// Frames are forwarded only while the decode thread runs; listeners are called on the
		// calling thread with the list locked, so add and remove wait until dispatch finishes.
		if( mDecodeThread != null && mDecodeThread.isAlive() ) {
			synchronized (mListeners) {
				for(FfmpegDecoderListener listener : mListeners) {
					listener.onDecodeImage(image, timestamp);
				}
			}
		}
	}

	@Override
	public void onDecodePCM(final byte[] buffer, final int size) {
		// PCM also needs audio on, so muting drops it here as well as in the decode call.
		if( mDecodeThread != null && mDecodeThread.isAlive() && mPlayAudio ) {
			synchronized (mListeners) {
				for(FfmpegDecoderListener listener : mListeners) {
					listener.onDecodePCM( buffer, size );
				}
			}
		}		
	}

	@Override
	public Object allocateBitmap(int width, int height) {
		// Without a buffer, null goes back to the caller.
		if( mBuffer != null )
			return mBuffer.allocateBitmap(width, height);
		return null;
	}
	

	private void startDecode( ) {
		// Runs only from OPENED; once DecodeThread sets DECODING, further calls do nothing until a
		// new open.
		if( mStatus == FfmpegDecoderStatus.OPENED ) {
			if( mDecodeThread == null ) {
				mDecodeThread = new DecodeThread( );
				mDecodeThread.setName( "DecodeThread-" + mDecoderId );
				mDecodeThread.start();
			} else {
				//restart recover
				for(FfmpegDecoderListener listener : mListeners) {
					listener.ShowRelinkView(false);
				}
			}
		}
	}
	private void stopDecode( ) {
		// Ignored while already CLOSING or when IDLE. A running decode thread is asked to stop and
		// closes the native side itself; otherwise, for example while opening, the close happens
		// here at once.
		if( mStatus != FfmpegDecoderStatus.CLOSING ) {
			if( mStatus != FfmpegDecoderStatus.IDLE ) { 
				mStatus = FfmpegDecoderStatus.CLOSING;
				if( mDecodeThread != null )
						mDecodeThread.stopThread( );
				else {
					nativeClose( );
					mStatus = FfmpegDecoderStatus.IDLE;
				}
			}
		}
	}
	
	

	//Native methods
	private static native boolean nativeOpen( String url, int type, boolean bTCP, boolean bHardwareDecode);
	/**
	 * Decodes the next frame; false ends the decode loop.
	 */
	private static native boolean nativeDecodeOneFrame( boolean bPlayAudio );
	private static native boolean nativeSeekTo(int time);
	private static native boolean nativeClose();
	private native void nativeSetListener( Object listener );
	private static native boolean nativeHaveVideo();
	private static native boolean nativeHaveAudio();
	private static native int nativeGetSampleRate();
	private static native int nativeGetChannels();
	private static native int nativeGetSampleFormat();
	private static native int nativeGetBitRate();
	
	private static native String nativeGetCodec();
	private static native double nativeGetDuration();
	private static native double nativeGetAudioTimebase();	 //audio timebase
	private static native double nativeGetVideoTimebase();
	private static native int nativeGetWidth();
	private static native int nativeGetHeight();
	private static native void nativeSetImageOutput(int width, int height);
	private static native boolean nativeHardwareDecode();
	private static native void nativeRelinkTimeOut();
	
	
    private class DecodeThread extends StopableThread
    {

		@Override
		public void run( ) {
				// Registers this object with the native side before decoding; it is cleared again
				// before nativeClose.
				nativeSetListener( FfmpegDecoder.this );

				mStatus = FfmpegDecoderStatus.DECODING;
				
				nativeRelinkTimeOut();
				// threadRunning is the StopableThread flag; the loop ends on a stop or on the
				// first failed frame, and bLockRelinkPost records which.
				while( threadRunning ) {
					if( !nativeDecodeOneFrame( mPlayAudio ) ) {
						bLockRelinkPost = true;
						break;
					}else {
						bLockRelinkPost = false;
					}
				}
				
				nativeSetListener( null );
				// Status passes through CLOSING to IDLE, so a later open() is accepted.
				mStatus = FfmpegDecoderStatus.CLOSING;
				nativeClose();
				mStatus = FfmpegDecoderStatus.IDLE;
				
				// Only a failed frame notifies listeners, each with ShowRelinkView(false).
				if(bLockRelinkPost) {
					synchronized (mListeners) {
						for(FfmpegDecoderListener listener : mListeners) {
							listener.ShowRelinkView(false);
						}
					}
				}
			// Clearing the reference lets the next start() create a fresh thread.
			mDecodeThread = null;
				
			super.run();
		}    	
    }
	
	
	/**
	 * Lifecycle states of the decoder; isOpened groups OPENED, DECODING and COMPLETED, and
	 * isClosed groups CLOSED and OPENING.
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

}
