/*
 * Wraps the native FFmpeg decoding libraries behind the decoder interface, with one status field
 * shared by the caller, an open thread and a decode thread. open() runs nativeOpen on a new thread
 * and reports the result through the open callback. start() then launches a DecodeThread that
 * decodes one frame per loop pass until the stream ends or stop() is called. While that thread is
 * alive, native code calls back into this object, which forwards images and PCM to the registered
 * listeners and bitmap requests to the buffer. Most native methods are static, so those calls
 * carry no reference to the instance that made them.
 */
package com.rentavel.ffmpeg;

import com.rentavel.lib.thread.StopableThread;

import java.util.ArrayList;

public class FfmpegDecoder7 implements FfmpegDecoderInrerface, FfmpegDecoderListener, FfmpegDecoderBuffer {
    /**
     * Created on the first getInstance() call; the constructors stay public, so other instances
     * can exist beside it.
     */
    private static FfmpegDecoder7 sInstance = null;
    private boolean misTCP;
    private String mUrl;
    private int mCodeType;
    private FfmpegDecoderOpenCallback mOpenCallback;
    private boolean misSuppoerHardwareDecode;

    static {
        // Runs once, when the class is first initialized; the FFmpeg libraries load before the
        // FfmpegDecoder7 library, and a missing one throws UnsatisfiedLinkError here.
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("FfmpegDecoder7");
    }

    /**
     * Shown transitions run IDLE → OPENING → OPENED → DECODING → CLOSING → IDLE; open() only
     * proceeds from IDLE and start() only from OPENED.
     */
    private enum FfmpegDecoderStatus {
        IDLE,
        CLOSED,
        OPENING,
        OPENED,
        DECODING,
        COMPLETED,
        CLOSING
    }

    /**
     * add, remove, reset and the image, PCM and relink broadcasts in this class lock on the list
     * itself before touching it.
     */
    public ArrayList<FfmpegDecoderListener> mListeners = new ArrayList<FfmpegDecoderListener>();  // 追踪解码状态的监听器集合

    /**
     * Written by the caller thread in stopDecode, by the open thread and by the decode thread.
     */
    private FfmpegDecoderStatus mStatus;                  // decoder状态变量
    private DecodeThread mDecodeThread;                   // decode线程
    private boolean mPlayAudio = false;                   // 是否播放audio
    /**
     * Only used to name the open and decode threads.
     */
    private  String mDecoderId = "0";
    /**
     * Set true when nativeDecodeOneFrame returns false and false after each decoded frame; if the
     * loop ends because the thread was stopped, the value from the last pass decides whether
     * listeners get ShowRelinkView(false).
     */
    private boolean bLockRelinkPost = false;

    public FfmpegDecoder7() {
        mStatus = FfmpegDecoderStatus.IDLE;
    }

    public FfmpegDecoder7(boolean playAudio) {
        mPlayAudio = playAudio;
        mStatus = FfmpegDecoderStatus.IDLE;
    }

    public static FfmpegDecoder7 getInstance() {
        if (null == sInstance)
        {
            sInstance = new FfmpegDecoder7();
        }
        return sInstance;
    }

    /**
     * Sets the ID appended to the names of threads started after this call.
     */
    public void setViewObject(String ID)
    {
        mDecoderId = ID;
    }
    @Override
    public void reset() {
        mPlayAudio = false;
        resetListeners();
    }

    @Override
    public void resetListeners() {
        synchronized (mListeners) {
            mListeners.clear();     // 移除所有监听器
        }
    }

    @Override
    public void addListener(FfmpegDecoderListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);   // 没有重复添加新的监听器
            }
        }
    }

    @Override
    public void removeListener(FfmpegDecoderListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);    // 移除一个监听器
        }
    }

    /**
     * Gives native code the object to call back with images, PCM and bitmap requests; the decode
     * thread sets it to this and back to null.
     */
    private native void nativeSetListener(Object listener);

    private static native boolean nativeOpen(String path, int codeType, boolean isTCP, boolean isSupportHardwareDecode);

    private static native boolean nativeClose();

    public FfmpegDecoderBuffer mBuffer;

    @Override
    public void setBuffer(FfmpegDecoderBuffer buffer) {
        mBuffer = buffer;
    }

    @Override
    public void open(final String url, final int codeType, boolean isTCP, boolean isSupportHardwareDecode,FfmpegDecoderOpenCallback cb,int timeout) {
        mUrl = url;
        mOpenCallback = cb;
        mCodeType = codeType;
        misTCP = isTCP;
        misSuppoerHardwareDecode = isSupportHardwareDecode;
        if (mStatus == FfmpegDecoderStatus.IDLE) {
            // nativeOpen runs here so the caller is not blocked; the callback is invoked on this
            // thread too.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("DecodeOpen-" + mDecoderId);
                    mStatus = FfmpegDecoderStatus.OPENING;
                    // A successful open counts only if the status is still OPENING. If stop() ran
                    // in the meantime it set CLOSING, so a successful nativeOpen is still reported
                    // as failed.
                    if (nativeOpen(mUrl, mCodeType,misTCP, misSuppoerHardwareDecode) && mStatus == FfmpegDecoderStatus.OPENING) {
                        mStatus = FfmpegDecoderStatus.OPENED;
                        if (null != cb) {
                            cb.onFfmpegDecoderOpened();
                        }
                    } else {
                        // Failure, or a stop while opening, returns the status to IDLE, so a later
                        // open() is allowed.
                        mStatus = FfmpegDecoderStatus.IDLE;
                        if (null != cb){
                            cb.onFfmpegDecoderOpenFailed();
                        }
                    }
                }
            }).start();
        } else {
            // Refused because status is not IDLE; mOpenCallback was just set to cb, so the failure
            // is reported on the caller's thread.
            if (null != mOpenCallback){
                mOpenCallback.onFfmpegDecoderOpenFailed();
            }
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

    private native static boolean nativeSeekTo(int msec);

    @Override
    public boolean seekTo(int msec) {
        return nativeSeekTo(msec);
    }

    private native static void nativeSetImageOutput(int width, int height);

    @Override
    public void setFrameSize(int width, int height) {
        nativeSetImageOutput(width, height);
    }

    @Override
    public void mute(boolean mute) {
        // Takes effect on the next PCM callback and the next decoded frame, because both read
        // mPlayAudio each time.
        mPlayAudio = !mute;
    }

    @Override
    public boolean isDecoding() {
        // Stays true through native close, because the decode thread clears mDecodeThread only
        // after its teardown.
        return (mDecodeThread != null) && mDecodeThread.isAlive();
    }

    private boolean isOpened() {
        return (mStatus == FfmpegDecoderStatus.OPENED) || (mStatus == FfmpegDecoderStatus.DECODING) ||
                (mStatus == FfmpegDecoderStatus.COMPLETED);
    }

    private boolean isClosing() {
        return mStatus == FfmpegDecoderStatus.CLOSING;
    }

    private boolean isClosed() {
        return (mStatus == FfmpegDecoderStatus.CLOSED)
                || (mStatus == FfmpegDecoderStatus.OPENING);
    }

    private native static boolean nativeHaveVideo();

    @Override
    public boolean haveVideo() {
        return nativeHaveVideo();
    }

    private native static boolean nativeHaveAudio();

    @Override
    public boolean haveAudio() {
        // Reports false whenever muted, whatever the stream holds.
        return mPlayAudio ? nativeHaveAudio() : false;
    }

    private native static int nativeGetSampleRate();

    @Override
    public int getSampleRate() {
        return nativeGetSampleRate();
    }  // audio sample rate.

    private native static int nativeGetChannels();

    @Override
    public int getChannels() {
        return nativeGetChannels();
    }  // audio channels.

    private native static int nativeGetSampleFormat();

    @Override
    public int getSampleFormat() { // 通过实际数据格式获得输出数据格式
        // Maps the native value to 1 for 0 or 5 and to 2 for anything else; for example 5 gives 1
        // and 1 gives 2.
        int sampleFormat = nativeGetSampleFormat();
        if (sampleFormat == 0) sampleFormat = 1;
        else if (sampleFormat == 5) sampleFormat = 1;
        else sampleFormat = 2;

        return sampleFormat;
    }

    private native static int nativeGetBitRate();

    @Override
    public int getBitRate() {
        return nativeGetBitRate();
    }  // audio bit rate.

    private native static String nativeGetCodec();

    @Override
    public String getCodec() {
        return nativeGetCodec();
    } // audio codec.

    private native static double nativeGetDuration();

    @Override
    public double getDuration() {
        return nativeGetDuration();
    }

    private native static double nativeGetAudioTimebase();

    @Override
    public double getAudioTimebase() {
        return nativeGetAudioTimebase();
    }

    private native static double nativeGetVideoTimebase();

    @Override
    public double getVideoTimebase() {
        return nativeGetVideoTimebase();
    }

    private native static int nativeGetWidth();

    @Override
    public int getWidth() {
        return nativeGetWidth();
    }

    private native static int nativeGetHeight();

    @Override
    public int getHeight() {
        return nativeGetHeight();
    }

    private native static boolean nativeHardwareDecode();

    @Override
    public boolean isHardwareDecode() {
        return nativeHardwareDecode();
    }

    /**
     * Called once at the start of each decode thread, before the frame loop.
     */
    private native static void nativeRelinkTimeOut();

    /**
     * Returns false when decoding ends, which stops the decode loop.
     */
    private native static boolean nativeDecodeOneFrame(boolean audio);

    @Override
    public void onDecodeImage(Object bitmap, double pts) {
        // Images arriving when no decode thread is alive are dropped.
        if ((mDecodeThread != null) && mDecodeThread.isAlive()) {
            synchronized (mListeners) {
                for (FfmpegDecoderListener ls : mListeners) {
                    ls.onDecodeImage(bitmap, pts);
                }
            }
        }
    }

    @Override
    public void onDecodePCM(byte[] pcm, int len) {
        // PCM also needs mPlayAudio, so muted audio never reaches listeners.
        if ((mDecodeThread != null) && mDecodeThread.isAlive() && mPlayAudio) {
            synchronized (mListeners) {
                for (FfmpegDecoderListener ls : mListeners) {
                    ls.onDecodePCM(pcm, len);
                }
            }
        }
    }


    @Override
    public void onDecodeComplete() {

    }

    @Override
    public void ShowRelinkView(boolean bshow) {

    }

    @Override
    public void ShowDewarpMsg(boolean bshow) {

    }



    @Override
    public Object allocateBitmap(int width, int height) {

        if (mBuffer != null) {
            return mBuffer.allocateBitmap(width,height);
        }

        return null;
    }

    /**
     * threadRunning and stopThread come from StopableThread; stopThread ends the loop after the
     * frame in progress.
     */
    private class DecodeThread extends StopableThread {
        @Override
        public void run() {
            // Registered before the status changes, so callbacks during the first frame reach
            // listeners.
            nativeSetListener(FfmpegDecoder7.this);
            mStatus = FfmpegDecoderStatus.DECODING;
            nativeRelinkTimeOut();
            while (threadRunning) {
                if (!nativeDecodeOneFrame(mPlayAudio)) {// 解码已完成
                    bLockRelinkPost = true;
                    break;
                }else {
                    bLockRelinkPost = false;
                }
            }

            // Teardown order: unregister the native listener, close natively under CLOSING, return
            // to IDLE, send the relink notice, then drop the thread reference.
            nativeSetListener(null);
            mStatus = FfmpegDecoderStatus.CLOSING;
            nativeClose();
            mStatus = FfmpegDecoderStatus.IDLE;
            // Only a stream that ended by itself, not a stopped one, triggers the relink notice.
            if (bLockRelinkPost) {
                // 解码中断时显示relink画面
                synchronized (mListeners) {
                    for (FfmpegDecoderListener ls : mListeners) {
                        ls.ShowRelinkView(false);
                    }
                }
            }
            // Clearing the reference lets a later startDecode create a new thread, but only after
            // another open() has brought the status back to OPENED.
            FfmpegDecoder7.this.mDecodeThread = null;
            super.run();
        }
    }

    // 开启一个Decode线程
    private void startDecode() {
        // Nothing happens unless OPENED; if a decode thread still exists, listeners only get
        // ShowRelinkView(false).
        if (mStatus == FfmpegDecoderStatus.OPENED) {
            if (mDecodeThread == null) {
                mDecodeThread = new DecodeThread();
                mDecodeThread.setName("DecodeThread-" + mDecoderId);
                mDecodeThread.start();
            } else {
                for (FfmpegDecoderListener ls : mListeners) {
                    ls.ShowRelinkView(false);
                }
            }
        }
    }

    // 停止当前的Decode线程
    private void stopDecode() {
        // Ignored when already CLOSING or IDLE. With a decode thread, that thread does the native
        // close; otherwise, as after opening without start(), it is done here.
        if ((mStatus != FfmpegDecoderStatus.CLOSING) && (mStatus != FfmpegDecoderStatus.IDLE)) {
            mStatus = FfmpegDecoderStatus.CLOSING;
            if (mDecodeThread != null) {
                mDecodeThread.stopThread();
            } else {            // when Decoder is no Decode thread, close Decoder here.
                nativeClose();
                mStatus = FfmpegDecoderStatus.IDLE;
            }
        }
    }
}
