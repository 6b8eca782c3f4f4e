/*
 * Second copy of the native FFmpeg decoder wrapper, bound to its own library FfmpegDecoder2 so it
 * can run beside FfmpegDecoder1. open calls nativeOpen on a background thread and reports through
 * the open callback; start launches DecodeThread, which registers this object as the native
 * listener and decodes frame by frame. Native callbacks to onDecodeImage, onDecodePCM and
 * allocateBitmap are forwarded to listeners or mBuffer. mStatus enforces the order open, wait for
 * opened callback, start, stop, moving through IDLE, OPENING, OPENED, DECODING and CLOSING back to
 * IDLE.
 */
package com.rentavel.ffmpeg;

import com.rentavel.lib.thread.StopableThread;

import java.util.ArrayList;
import java.util.Iterator;

public class FfmpegDecoder2 implements FfmpegDecoderInrerface, FfmpegDecoderListener, FfmpegDecoderBuffer {

    /**
     * States stored in mStatus; each lifecycle method checks or sets them to decide whether a
     * transition may happen.
     */
    private enum FfmpegDecoderStatus {
        IDLE, CLOSED, OPENING, OPENED, DECODING, COMPLETED,
        CLOSING
    }

    static {
        // The FFmpeg libraries come first, then this class's own library; a missing one makes
        // class initialisation fail with UnsatisfiedLinkError.
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("FfmpegDecoder2");
    }

    /**
     * Created lazily by getInstance with audio disabled; no locking guards the first creation.
     */
    private static FfmpegDecoder2 sInstance = null;

    private String mUrl;

    private FfmpegDecoderOpenCallback mOpenCallback;
    private FfmpegDecoderStatus mStatus;

    private int mCodeType;
    private DecodeThread mDecodeThread;

    /**
     * Target of allocateBitmap; while null, native allocation requests receive null.
     */
    public FfmpegDecoderBuffer mBuffer;

    /**
     * Appears only in the names given to the open and decode threads.
     */
    private String mDecoderId = "0";

    /**
     * Passed to nativeDecodeOneFrame and checked by onDecodePCM on every frame, so mute applies
     * from the next frame.
     */
    private boolean mPlayAudio = false;
    private boolean misSuppoerHardwareDecode = false;
    private boolean misTCP = false;

    /**
     * Guarded by synchronizing on the list object in every listener method and callback loop.
     */
    public ArrayList<FfmpegDecoderListener> mListeners = new ArrayList<FfmpegDecoderListener>();

    /**
     * True only after the decode loop stopped on a failed frame; then listeners get
     * ShowRelinkView(false) once the native side is closed.
     */
    private boolean bLockRelinkPost = false; //해당값이 true일경우 relink 포스팅을 해줌

    /**
     * The only instance native: DecodeThread hands it this object before decoding and null after,
     * so callbacks arrive only while the loop runs.
     */
    private native void nativeSetListener(Object listener);
    private static native void nativeSetImageOutput(int width, int height);
    private static native boolean nativeOpen(String url, int codeType, boolean isTCP, boolean isHardwareDecode);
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
    private static native boolean nativeSeekTo(int seconds);
    private static native boolean nativeDecodeOneFrame(boolean decodeAudio);
    private static native boolean nativeHardwareDecode();
    private static native void nativeRelinkTimeOut(); // Stream Link 관련 Method
    private static native boolean nativeClose();

    public FfmpegDecoder2() {
        mStatus = FfmpegDecoderStatus.IDLE;
    }
    public FfmpegDecoder2(boolean playaudio) {
        mPlayAudio = playaudio;
        mStatus = FfmpegDecoderStatus.IDLE;
    }

    public static FfmpegDecoder2 getInstance() {
        if (sInstance == null) {
            sInstance = new FfmpegDecoder2();
        }
        return sInstance;
    }

    @Override
    public void setViewObject(String viewid) { mDecoderId = viewid; }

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
        // contains prevents duplicates, so repeated adds register a listener once.
        synchronized (mListeners) {
            if(!mListeners.contains(listener)){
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
    public void setBuffer(FfmpegDecoderBuffer fdbuf) { mBuffer = fdbuf; }

    @Override
    public void open(final String url, final int codetype, final boolean isTCP, final boolean isHardwareDecode, FfmpegDecoderOpenCallback callback, final int timeout) {
        mUrl = url;
        mOpenCallback = callback;
        mCodeType = codetype;
        misTCP = isTCP;
        misSuppoerHardwareDecode = isHardwareDecode;
        if (mStatus == FfmpegDecoderStatus.IDLE) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("DecodeOpen-"+mDecoderId);
                    mStatus = FfmpegDecoderStatus.OPENING;
                    boolean ret = nativeOpen(mUrl, mCodeType, misTCP, misSuppoerHardwareDecode);
                    // If stop ran while nativeOpen was blocking, the status is no longer OPENING
                    // and a successful native open is still reported as failure with status IDLE.
                    if (ret && mStatus == FfmpegDecoderStatus.OPENING) {
                        mStatus = FfmpegDecoderStatus.OPENED;
                        if (callback != null) { callback.onFfmpegDecoderOpened(); }
                    } else {
                        mStatus = FfmpegDecoderStatus.IDLE;
                        if (callback != null) { callback.onFfmpegDecoderOpenFailed(); }
                    }
                }
            }).start();
        } else {
            FfmpegDecoderOpenCallback openCallback = mOpenCallback;
            if (openCallback != null) { openCallback.onFfmpegDecoderOpenFailed(); }
        }
    }

    @Override
    public void start() { startDecode(); }

    @Override
    public void stop() { stopDecode(); }

    @Override
    public boolean seekTo(int seconds) { return nativeSeekTo(seconds); }

    @Override
    public void setFrameSize(int width, int height) { nativeSetImageOutput(width, height); }

    /**
     * true mutes by clearing mPlayAudio.
     */
    @Override
    public void mute(boolean flag) { mPlayAudio = !flag; }

    @Override
    public boolean isDecoding() {
        // Local copy because the decode thread nulls the field when it ends.
        DecodeThread decodeThread = mDecodeThread;
        return decodeThread != null && decodeThread.isAlive();
    }

    private boolean isOpened() {
        return mStatus == FfmpegDecoderStatus.OPENED
                || mStatus == FfmpegDecoderStatus.DECODING
                || mStatus == FfmpegDecoderStatus.COMPLETED;
    }

    private boolean isClosing() {
        return mStatus == FfmpegDecoderStatus.CLOSING;
    }

    private boolean isClosed() {
        return mStatus == FfmpegDecoderStatus.CLOSED
                || mStatus == FfmpegDecoderStatus.OPENING;
    }

    @Override
    public boolean haveVideo() {
        return nativeHaveVideo();
    }

    @Override
    public boolean haveAudio() {
        // Returns false while muted, regardless of the stream's tracks.
        if(mPlayAudio){
            return nativeHaveAudio();
        }
        return false;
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
        int sampleformat = nativeGetSampleFormat();
        // 0(AV_SAMPLE_FMT_U8) and 5(AV_SAMPLE_FMT_U8P) map to 1, every other format to 2
        if (sampleformat == 0 || sampleformat == 5){ // AV_SAMPLE_FMT_U8
            return 1;
        } else { // other formats
            return 2;
        }
    }

    @Override
    public int getBitRate() { return nativeGetBitRate(); }

    @Override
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
    public boolean isHardwareDecode() { return nativeHardwareDecode(); }

    @Override
    public void onDecodeImage(Object bitmap, double timestamp) {
        DecodeThread decodeThread = mDecodeThread;
        if (decodeThread != null && decodeThread.isAlive()) {
            synchronized (mListeners) {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()){
                    FfmpegDecoderListener listener = (FfmpegDecoderListener) iterator.next();
                    listener.onDecodeImage(bitmap, timestamp);
                }
            }
        }
    }

    @Override
    public void onDecodePCM(byte[] data, int size) {
        DecodeThread decodeThread = mDecodeThread;
        // PCM needs both a live thread and audio enabled, so a muted decoder keeps delivering
        // images but drops audio.
        if (decodeThread != null && decodeThread.isAlive() && mPlayAudio) {
            synchronized (mListeners) {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()){
                    FfmpegDecoderListener listener = (FfmpegDecoderListener) iterator.next();
                    listener.onDecodePCM(data, size);
                }
            }
        }
    }

    @Override
    public Object allocateBitmap(int width, int height) {
        FfmpegDecoderBuffer buffer = mBuffer;
        if (buffer != null) { return buffer.allocateBitmap(width, height); }
        return null;
    }

    /**
     * Listener methods that do nothing; implementing the listener interface is what lets this
     * object be registered with nativeSetListener.
     */
    @Override
    public void ShowDewarpMsg(boolean flag) { }
    @Override
    public void ShowRelinkView(boolean flag) { }
    @Override
    public void onDecodeComplete() { }

    /**
     * Decode loop that runs while the inherited threadRunning flag holds; stopDecode stops it
     * through stopThread.
     */
    private class DecodeThread extends StopableThread {

        @Override
        public void run() {
            nativeSetListener(FfmpegDecoder2.this);
            mStatus = FfmpegDecoderStatus.DECODING;
            nativeRelinkTimeOut(); // stream 잇기위한 method.
            while (threadRunning) {
                // A failed frame ends the loop immediately and records that a relink notification
                // is due.
                if (!nativeDecodeOneFrame(mPlayAudio)) {
                    bLockRelinkPost = true;
                    break;
                } else {
                    bLockRelinkPost = false;
                }
            }
            // Unregistering before nativeClose keeps callbacks from reaching this object while the
            // stream closes.
            nativeSetListener(null);
            mStatus = FfmpegDecoderStatus.CLOSING;
            nativeClose();
            mStatus = FfmpegDecoderStatus.IDLE;
            // Only a failure exit notifies listeners; a requested stop leaves the flag false.
            if(bLockRelinkPost){
                synchronized (mListeners) {
                    Iterator iterator = mListeners.iterator();
                    while (iterator.hasNext()){
                        FfmpegDecoderListener listener = (FfmpegDecoderListener) iterator.next();
                        listener.ShowRelinkView(false);
                    }
                }
            }
            // Cleared after closing so a later open and start can create a new thread.
            mDecodeThread = null;
            super.run();
        }
    }

    private void startDecode() {
        // Only OPENED allows a start; after the thread sets DECODING, repeated calls are ignored.
        if (mStatus == FfmpegDecoderStatus.OPENED) {
            if (mDecodeThread == null) {
                mDecodeThread = new DecodeThread();
                mDecodeThread.setName("DecodeThread-"+mDecoderId);
                mDecodeThread.start();
            } else {
                // Runs when start is repeated before the new thread has changed the status to
                // DECODING.
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()){
                    FfmpegDecoderListener listener = (FfmpegDecoderListener) iterator.next();
                    listener.ShowRelinkView(false);
                }
            }
        }
    }

    private void stopDecode() {
        // IDLE and CLOSING are ignored. With a running thread, CLOSING is set and the thread
        // finishes the close; with none, the native side is closed here and the status returns to
        // IDLE, e.g. OPENED without start goes straight to IDLE.
        if (mStatus != FfmpegDecoderStatus.IDLE &&
                mStatus != FfmpegDecoderStatus.CLOSING) {
            mStatus = FfmpegDecoderStatus.CLOSING;
            DecodeThread decodeThread = mDecodeThread;
            if(decodeThread != null){
                decodeThread.stopThread();
            } else {
                nativeClose();
                mStatus = FfmpegDecoderStatus.IDLE;
            }
        }
    }

}
