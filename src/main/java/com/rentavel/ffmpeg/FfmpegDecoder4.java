/*
 * Drives a native FFmpeg decoder through a Java state machine with open, start and stop, binding
 * to its own JNI library named FfmpegDecoder4. open performs the native open on a background
 * thread and reports success or failure to the callback. After OPENED, start creates a single
 * DecodeThread that pulls frames from the native side until it is stopped or a frame fails. During
 * decoding, the native side calls back into this object, which fans images and PCM out to the
 * listeners and sends bitmap requests to the buffer. Status, thread reference and audio flag are
 * shared across the caller, open and decode threads.
 */
package com.rentavel.ffmpeg;

import com.rentavel.lib.thread.StopableThread;

import java.util.ArrayList;

public class FfmpegDecoder4 implements FfmpegDecoderInrerface, FfmpegDecoderListener, FfmpegDecoderBuffer
{
    /**
     * Loads the FFmpeg libraries before the FfmpegDecoder4 JNI library, once per class load; any
     * missing library raises UnsatisfiedLinkError during class initialisation.
     */
    static
    {
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("FfmpegDecoder4");
    }

    /**
     * Created on the first getInstance call with audio off; instances made with the constructors
     * are separate from it.
     */
    private static FfmpegDecoder4 sInstance = null;

    private String mUrl;
    private int mCodeType;
    private FfmpegDecoderOpenCallback mOpenCallback;
    /**
     * Only used to name the open and decode threads, e.g. "DecodeOpen-0" by default.
     */
    private String  mDecoderId = "0";
    /**
     * Checked by haveAudio and onDecodePCM and passed to nativeDecodeOneFrame on each loop pass,
     * so mute applies from the next frame.
     */
    private boolean mPlayAudio = false;
    private boolean misSuppoerHardwareDecode = false;
    private boolean misTCP = false;

    public FfmpegDecoderBuffer mBuffer;

    /**
     * Its own monitor guards add, remove, clear and frame dispatch, so changing listeners waits
     * for an in-progress delivery.
     */
    public ArrayList<FfmpegDecoderListener> mListeners  = new ArrayList<>();
    private DecodeThread mDecodeThread;
    /**
     * Records whether the last native frame call failed; the decode thread reads it after leaving
     * its loop.
     */
    private boolean bLockRelinkPost = false;

    private enum FfmpegDecoderStatus
    {
        IDLE, CLOSED, OPENING, OPENED, DECODING, COMPLETED, CLOSING
    }

    /**
     * IDLE becomes OPENING on the open thread, then OPENED or IDLE again; the decode thread sets
     * DECODING, and closing moves through CLOSING back to IDLE.
     */
    private FfmpegDecoderStatus mStatus;

    public FfmpegDecoder4()
    {
        mStatus = FfmpegDecoderStatus.IDLE;
    }

    public FfmpegDecoder4(boolean playAudio)
    {
        mPlayAudio = playAudio;
        mStatus = FfmpegDecoderStatus.IDLE;
    }

    public static FfmpegDecoder4 getInstance()
    {
        if(sInstance == null)
        { sInstance = new FfmpegDecoder4(); }

        return sInstance;
    }

    @Override
    public void setViewObject(String view_id)
    { mDecoderId = view_id; }

    /**
     * Mutes audio and clears every listener, leaving status, buffer and any decode thread as they
     * are.
     */
    @Override
    public void reset()
    {
        mPlayAudio = false;
        resetListeners();
    }

    @Override
    public void resetListeners()
    {
        synchronized(mListeners)
        { mListeners.clear(); }
    }

    /**
     * Duplicates are skipped by equals, so a listener added twice still gets each frame once.
     */
    @Override
    public void addListener(FfmpegDecoderListener listener)
    {
        synchronized(mListeners)
        {
            if(!mListeners.contains(listener))
            { mListeners.add(listener); }
        }
    }

    @Override
    public void removeListener(FfmpegDecoderListener listener)
    {
        synchronized(mListeners)
        { mListeners.remove(listener); }
    }

    @Override
    public void setBuffer(FfmpegDecoderBuffer buffer)
    { mBuffer = buffer; }

    /**
     * Every argument is stored even when the open is refused. Only IDLE starts an open; any other
     * state makes the callback receive onFfmpegDecoderOpenFailed immediately on the calling
     * thread.
     */
    @Override
    public void open(String url, int codectype, boolean isTCP, boolean isHardwareDecode, FfmpegDecoderOpenCallback callback, int timeout)
    {
        mUrl = url;
        mOpenCallback = callback;
        mCodeType = codectype;
        misTCP = isTCP;
        misSuppoerHardwareDecode = isHardwareDecode;

        if (mStatus == FfmpegDecoderStatus.IDLE)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Thread.currentThread().setName("DecodeOpen-" + mDecoderId);

                    mStatus = FfmpegDecoderStatus.OPENING;
                    // If stop ran during the open, stopDecode saw OPENING, closed natively and set
                    // IDLE, so a successful nativeOpen still ends in the failure branch.
                    if(nativeOpen(mUrl, mCodeType, misTCP, misSuppoerHardwareDecode) && mStatus == FfmpegDecoderStatus.OPENING)
                    {
                        mStatus = FfmpegDecoderStatus.OPENED;
                        // Both outcomes are reported on the DecodeOpen thread, not the caller's
                        // thread.
                        if (callback != null) { callback.onFfmpegDecoderOpened(); }
                    }
                    else
                    {
                        mStatus = FfmpegDecoderStatus.IDLE;
                        if (callback != null) { callback.onFfmpegDecoderOpenFailed(); }
                    }

                }
            }).start();
        }
        else
        {
            if (mOpenCallback != null)
            { mOpenCallback.onFfmpegDecoderOpenFailed(); }
        }
    }

    @Override
    public void start()
    { startDecode(); }

    @Override
    public void stop()
    { stopDecode(); }

    @Override
    public boolean seekTo(int time)
    { return nativeSeekTo(time); }

    @Override
    public void setFrameSize(int width, int height)
    { nativeSetImageOutput(width, height); }

    @Override
    public void mute(boolean mute)
    { mPlayAudio = !mute; }

    @Override
    public boolean isDecoding()
    {
        // One read of the field, since the decode thread sets it to null as it exits and a second
        // read could differ.
        DecodeThread decodeThread = mDecodeThread;
        return(decodeThread != null && decodeThread.isAlive());
    }

    private boolean isOpened()
    { return mStatus == FfmpegDecoderStatus.OPENED || mStatus == FfmpegDecoderStatus.DECODING || mStatus == FfmpegDecoderStatus.COMPLETED; }

    private boolean isClosing()
    { return mStatus == FfmpegDecoderStatus.CLOSING; }

    private boolean isClosed()
    { return mStatus == FfmpegDecoderStatus.CLOSED || mStatus == FfmpegDecoderStatus.OPENING; }


    //======================================================================
    // Ffmpeg native method
    //=====================================================================

    @Override
    public boolean haveVideo()
    { return nativeHaveVideo(); }

    @Override
    public boolean haveAudio()
    { return(mPlayAudio) ? nativeHaveAudio() : false; }

    @Override
    public int getSampleRate()
    { return nativeGetSampleRate(); }

    @Override
    public int getChannels()
    { return nativeGetChannels(); }

    @Override
    public int getSampleFormat()
    {
        // Returns 1 for the two unsigned 8-bit formats and 2 for everything else; e.g. native 0
        // gives 1, while a 32-bit or float format still gives 2.
        int format = nativeGetSampleFormat();
        // AV_SAMPLE_FMT_U8 (0) or AV_SAMPLE_FMT_U8P (5)
        if(format == 0 || format == 5)
        { return 1; }
        else
        { return 2; }
    }

    @Override
    public int getBitRate()
    { return  nativeGetBitRate(); }

    @Override
    public String getCodec()
    { return nativeGetCodec(); }

    @Override
    public double getDuration()
    { return nativeGetDuration(); }

    @Override
    public double getAudioTimebase()
    { return nativeGetAudioTimebase(); }

    @Override
    public double getVideoTimebase()
    { return nativeGetVideoTimebase(); }

    @Override
    public int getWidth()
    { return nativeGetWidth(); }

    @Override
    public int getHeight()
    { return nativeGetHeight(); }

    @Override
    public boolean isHardwareDecode()
    { return nativeHardwareDecode(); }

    private static native boolean nativeOpen(String url, int codectype, boolean isTCP, boolean isHardwareDecode);

    private static native boolean nativeClose();

    private static native boolean nativeDecodeOneFrame(boolean decodeAudio);

    private native void nativeSetListener(Object listener);

    private static native void nativeSetImageOutput(int width, int height);

    private static native void  nativeRelinkTimeOut();

    private static native boolean nativeHaveVideo();

    private static native boolean nativeHaveAudio();

    private static native double nativeGetDuration();

    private static native double nativeGetAudioTimebase();

    private static native double nativeGetVideoTimebase();

    private static native int nativeGetWidth();

    private static native int nativeGetHeight();

    private static native int nativeGetSampleRate();

    private static native int nativeGetChannels();

    private static native int nativeGetSampleFormat();

    private static native int nativeGetBitRate();

    private static native String nativeGetCodec();

    private static native boolean nativeHardwareDecode();

    private static native boolean nativeSeekTo(int msec);



    //=====================================================================
    //Transform
    //=======================================================================

    @Override
    public void onDecodeImage(Object img, double timestamp)
    {
        // Called back once nativeSetListener has registered this object; frames arriving with no
        // live decode thread are discarded, and listeners run under the listener lock.
        DecodeThread decodeThread = mDecodeThread;
        if(decodeThread != null && decodeThread.isAlive())
        {
            synchronized(mListeners)
            {
                for(FfmpegDecoderListener listener : mListeners)
                { listener.onDecodeImage(img, timestamp); }
            }
        }
    }

    @Override
    public void ShowRelinkView(boolean IsRelink)
    {
    }

    @Override
    public void ShowDewarpMsg(boolean bshow)
    {
    }


    @Override
    public void onDecodePCM(byte[] pcm, int size)
    {
        // Like onDecodeImage, but PCM is also discarded while muted.
        DecodeThread decodeThread = mDecodeThread;
        if(decodeThread != null && decodeThread.isAlive())
        {
            if(mPlayAudio)
            {
                synchronized(mListeners)
                {
                    for(FfmpegDecoderListener listener : mListeners)
                    { listener.onDecodePCM(pcm, size); }
                }
            }
        }
    }

    @Override
    public void onDecodeComplete()
    { }

    /**
     * Serves native bitmap requests from the setBuffer buffer, or null without one; mBuffer is
     * read once so a concurrent change cannot land between test and call.
     */
    @Override
    public Object allocateBitmap(int width, int height)
    {
        FfmpegDecoderBuffer buffer = mBuffer;
        if(buffer != null)
        { return buffer.allocateBitmap(width, height); }
        else
        { return null; }
    }

    /**
     * Acts only in OPENED, so start before the open callback or after decoding began is ignored.
     * When OPENED and a thread reference still exists, listeners get ShowRelinkView(false) and no
     * second thread starts.
     */
    private void startDecode()
    {
        if(mStatus == FfmpegDecoderStatus.OPENED)
        {
            if(mDecodeThread == null)
            {
                mDecodeThread = new DecodeThread();
                mDecodeThread.setName("DecodeThread-" + mDecoderId);
                mDecodeThread.start();
            }
            else
            {
                for(FfmpegDecoderListener listener : mListeners)
                {listener.ShowRelinkView(false);}
            }
        }
    }


    /**
     * Does nothing in CLOSING or IDLE. A running decode thread is only asked to stop and closes
     * the native side itself; with no thread, e.g. opened but never started, the close happens
     * here on the caller's thread.
     */
    private void stopDecode()
    {
        if(mStatus != FfmpegDecoderStatus.CLOSING && mStatus != FfmpegDecoderStatus.IDLE)
        {
            mStatus = FfmpegDecoderStatus.CLOSING;
            DecodeThread decodeThread = mDecodeThread;
            if(decodeThread != null)
            { decodeThread.stopThread(); }
            else
            {
                nativeClose();
                mStatus = FfmpegDecoderStatus.IDLE;
            }
        }
    }

    //======================================================================
    private class DecodeThread extends StopableThread
    {
        @Override
        public void run()
        {
            nativeSetListener(FfmpegDecoder4.this);

            mStatus = FfmpegDecoderStatus.DECODING;
            nativeRelinkTimeOut();

            // A failed frame ends decoding and asks the listeners to show the relink view
            while(threadRunning)
            { if(!nativeDecodeOneFrame(mPlayAudio)) { bLockRelinkPost = true; break; } else { bLockRelinkPost = false;}}

            // Unregistered before nativeClose so the native side no longer holds this object as
            // its listener while it is being closed.
            nativeSetListener(null);
            /// native編解碼線程清理資源
            mStatus = FfmpegDecoderStatus.CLOSING;
            nativeClose();
            mStatus = FfmpegDecoderStatus.IDLE;

            // Only a failed frame leaves this true; a loop ended by threadRunning going false
            // after a good frame posts nothing.
            if(bLockRelinkPost)
            { synchronized(mListeners) { for(FfmpegDecoderListener listener : mListeners) { listener.ShowRelinkView(false); } } }

            // Cleared after the status reaches IDLE, so isDecoding stays true through cleanup;
            // starting again needs a new open, which then creates a fresh thread.
            mDecodeThread = null;
            super.run();
        }
    }
}
