/*
 * Wraps a native FFmpeg-based decoder behind the decoder, listener and buffer interfaces. open
 * runs nativeOpen on a short-lived thread and reports through the open callback; start then
 * launches DecodeThread, which registers this object with the native side and decodes one frame
 * per nativeDecodeOneFrame call. During decoding, the native code calls back into onDecodeImage,
 * onDecodePCM and allocateBitmap, which fan out to the listener list or delegate to mBuffer. The
 * shared mStatus field orders the lifecycle (IDLE, OPENING, OPENED, DECODING, CLOSING, IDLE), so
 * callers must wait for the opened callback before start, and stop returns the decoder to IDLE.
 */
package com.rentavel.ffmpeg;

import com.rentavel.lib.thread.StopableThread;

import java.util.ArrayList;
import java.util.Iterator;

public class FfmpegDecoder1 implements FfmpegDecoderInrerface, FfmpegDecoderListener, FfmpegDecoderBuffer {

    /**
     * Lifecycle states kept in mStatus; open, startDecode, stopDecode and DecodeThread each check
     * or set them to decide which transition is allowed.
     */
    private enum FfmpegDecoderStatus {
        IDLE, CLOSED, OPENING, OPENED, DECODING, COMPLETED,
        CLOSING
    }

    static {
        // The FFmpeg libraries are loaded before the class's own native library; if any is
        // missing, first use of the class fails with UnsatisfiedLinkError.
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("FfmpegDecoder1");
    }

    /**
     * Shared instance created on the first getInstance call with the no-argument constructor, so
     * audio starts disabled.
     */
    private static FfmpegDecoder1 sInstance = null;

    private String mUrl;

    private FfmpegDecoderOpenCallback mOpenCallback;
    private FfmpegDecoderStatus mStatus;

    private int mCodeType;
    private DecodeThread mDecodeThread;

    /**
     * Receives allocateBitmap requests from native code; while null, allocateBitmap returns null.
     */
    public FfmpegDecoderBuffer mBuffer;

    /**
     * Only used to name the open and decode threads.
     */
    private String mDecoderId = "0";

    /**
     * Read again on every frame by DecodeThread and onDecodePCM, so mute takes effect from the
     * next decoded frame.
     */
    private boolean mPlayAudio = false;
    private boolean misSuppoerHardwareDecode = false;
    private boolean misTCP = false;

    /**
     * Every iteration and change in the listener methods synchronizes on this list itself, which
     * is the lock a listener must expect to be held during callbacks.
     */
    public ArrayList<FfmpegDecoderListener> mListeners = new ArrayList<FfmpegDecoderListener>();

    /**
     * Left true only when the decode loop ended because a frame failed to decode, which is what
     * triggers the ShowRelinkView notification after closing.
     */
    private boolean bLockRelinkPost = false; //해당값이 true일경우 relink 포스팅을 해줌

    /**
     * Instance method, unlike the other natives: DecodeThread passes this object before decoding
     * and null afterwards, bounding when native callbacks can arrive.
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

    public FfmpegDecoder1() {
        mStatus = FfmpegDecoderStatus.IDLE;
    }
    public FfmpegDecoder1(boolean playaudio) {
        mPlayAudio = playaudio;
        mStatus = FfmpegDecoderStatus.IDLE;
    }

    /**
     * Not synchronized, so concurrent first calls can each create an instance.
     */
    public static FfmpegDecoder1 getInstance() {
        if (sInstance == null) {
            sInstance = new FfmpegDecoder1();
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
        // Duplicates are skipped through contains, so a listener added twice is notified once and
        // one removeListener call detaches it.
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
                    boolean ret = FfmpegDecoder1.nativeOpen(mUrl, mCodeType, misTCP, misSuppoerHardwareDecode);
                    // Requiring OPENING after the native call lets a stop during opening win:
                    // stopDecode sets CLOSING, closes and sets IDLE, so a later success still
                    // falls into the failure branch.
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
     * flag true means muted, so mPlayAudio becomes false.
     */
    @Override
    public void mute(boolean flag) { mPlayAudio = !flag; }

    @Override
    public boolean isDecoding() {
        // Copied to a local because DecodeThread sets the field to null as it finishes.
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
        return FfmpegDecoder1.nativeHaveVideo();
    }

    @Override
    public boolean haveAudio() {
        // A muted decoder reports no audio even when the stream contains an audio track.
        if(mPlayAudio){
            return FfmpegDecoder1.nativeHaveAudio();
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
        // PCM is forwarded only while a decode thread is alive and audio is enabled, so muting
        // drops audio without stopping video.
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
     * Listener callbacks with no effect here; the class implements the listener interface so it
     * can be handed to nativeSetListener.
     */
    @Override
    public void ShowDewarpMsg(boolean flag) { }
    @Override
    public void ShowRelinkView(boolean flag) { }
    @Override
    public void onDecodeComplete() { }

    /**
     * Runs the decode loop, polling the inherited threadRunning flag; stopDecode ends the loop
     * through stopThread.
     */
    private class DecodeThread extends StopableThread {

        @Override
        public void run() {
            nativeSetListener(FfmpegDecoder1.this);
            mStatus = FfmpegDecoderStatus.DECODING;
            FfmpegDecoder1.nativeRelinkTimeOut(); // stream 잇기위한 method.
            while (threadRunning) {
                // A false return ends decoding at once and marks the failure for the relink
                // notification.
                if (!FfmpegDecoder1.nativeDecodeOneFrame(mPlayAudio)) {
                    bLockRelinkPost = true;
                    break;
                } else {
                    bLockRelinkPost = false;
                }
            }
            // The listener is cleared before nativeClose so no image or PCM callbacks reach this
            // object during teardown.
            nativeSetListener(null);
            mStatus = FfmpegDecoderStatus.CLOSING;
            FfmpegDecoder1.nativeClose();
            mStatus = FfmpegDecoderStatus.IDLE;
            // Listeners are told only when decoding ended by failure, not when stop was requested.
            if(bLockRelinkPost){
                synchronized (mListeners) {
                    Iterator iterator = mListeners.iterator();
                    while (iterator.hasNext()){
                        FfmpegDecoderListener listener = (FfmpegDecoderListener) iterator.next();
                        listener.ShowRelinkView(false);
                    }
                }
            }
            // Cleared last so startDecode can create a fresh thread after the next successful
            // open.
            mDecodeThread = null;
            super.run();
        }
    }

    private void startDecode() {
        // Starting is allowed only from OPENED; once the thread has set DECODING, further start
        // calls do nothing.
        if (mStatus == FfmpegDecoderStatus.OPENED) {
            if (mDecodeThread == null) {
                mDecodeThread = new DecodeThread();
                mDecodeThread.setName("DecodeThread-"+mDecoderId);
                mDecodeThread.start();
            } else {
                // Reached when start is called again before the new thread has switched the status
                // to DECODING.
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()){
                    FfmpegDecoderListener listener = (FfmpegDecoderListener) iterator.next();
                    listener.ShowRelinkView(false);
                }
            }
        }
    }

    private void stopDecode() {
        // With a running thread, the status becomes CLOSING and the thread itself closes the
        // native side and returns to IDLE. Without one (opened but never started, or still
        // opening), nativeClose runs here; for example, OPENED with no thread goes straight to
        // IDLE and a new open is accepted.
        if (mStatus != FfmpegDecoderStatus.IDLE &&
                mStatus != FfmpegDecoderStatus.CLOSING) {
            mStatus = FfmpegDecoderStatus.CLOSING;
            DecodeThread decodeThread = mDecodeThread;
            if(decodeThread != null){
                decodeThread.stopThread();
            } else {
                FfmpegDecoder1.nativeClose();
                mStatus = FfmpegDecoderStatus.IDLE;
            }
        }
    }

}
