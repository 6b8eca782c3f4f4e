/*
 * Keeps one FFmpeg-backed decoder session and hands its output to registered listeners. open()
 * runs the native open on a short-lived thread and reports through the open callback. start() then
 * launches a DecodeThread that pulls one frame per loop iteration and closes the native side when
 * the loop ends. The native layer calls back into onDecodeImage/onDecodePCM/allocateBitmap, which
 * fan out to mListeners or delegate to mBuffer. mStatus is written from the caller thread, the
 * open thread and the decode thread, and it gates which calls have any effect.
 */
package com.rentavel.ffmpeg;

import com.rentavel.lib.thread.StopableThread;

import java.util.ArrayList;

public class FfmpegDecoderSingle implements FfmpegDecoderInrerface, FfmpegDecoderListener, FfmpegDecoderBuffer {
    private static FfmpegDecoderSingle sInstance = null;

    /**
     * Created lazily on the first call and reused after that. The constructors stay public, so
     * callers can also build separate instances.
     */
    public static FfmpegDecoderSingle getInstance() {
        if (sInstance == null) {
            sInstance = new FfmpegDecoderSingle();
        }
        return sInstance;
    }

    private String mUrl;
    private int mCodeType;

    /**
     * Used only to name the open and decode threads. The default is "0" until setViewObject is
     * called.
     */
    private String mDecoderId = "0";
    private FfmpegDecoderOpenCallback mOpenCallback;
    private boolean mPlayAudio = false;
    public FfmpegDecoderBuffer mBuffer;
    /**
     * Read on every decode-loop iteration, so changing it switches between panomorph and plain
     * decoding from the next frame on.
     */
    public boolean IsDewarp = false; // 是否為全景影像

    public FfmpegDecoderSingle() {
        mStatus = FfmpegDecoderStatus.IDLE;
    }


    public FfmpegDecoderSingle(boolean isPlayAudio) {
        mPlayAudio = isPlayAudio;
        mStatus = FfmpegDecoderStatus.IDLE;
    }

    //設定解碼器ID
    @Override
    public void setViewObject(String viewID) {
        mDecoderId = viewID;
    }

    @Override
    public void reset() {
        // Turns audio off and drops every listener, but leaves mStatus and any running
        // DecodeThread untouched.
        mPlayAudio = false;
        resetListeners();
    }

    // 重置Listern,釋放沒用到的Listern
    @Override
    public void resetListeners() {
        // Every access to mListeners locks the list itself, so adding or removing a listener waits
        // for an in-progress callback fan-out to finish.
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    // 加入Listern
    @Override
    public void addListener(FfmpegDecoderListener listener) {
        synchronized (mListeners) {
            // Duplicate registrations are ignored, so each listener receives each callback once.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    // 將Listern移除
    @Override
    public void removeListener(FfmpegDecoderListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    // 加入Buffer
    @Override
    public void setBuffer(FfmpegDecoderBuffer buffer) {
        mBuffer = buffer;
    }

    //Open Ffmpeg 的 解碼
    @Override
    public void open(final String url, final int codeType, boolean isTCP, boolean isSupoerHardwareDecode, FfmpegDecoderOpenCallback openCallback, int timeout) {
        mUrl = url;
        mOpenCallback = openCallback;
        mCodeType = codeType;
        misTCP = isTCP;
        misSuppoerHardwareDecode = isSupoerHardwareDecode;
        // Only an IDLE decoder starts a new open. In any other state the stored callback is told
        // of failure at once, on the caller's thread.
        if (mStatus == FfmpegDecoderStatus.IDLE) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("DecodeOpen-" + mDecoderId);
                    // The open thread sets OPENING itself, not the caller. The caller returns
                    // before the native open has run.
                    mStatus = FfmpegDecoderStatus.OPENING;
                    // Success needs both a true nativeOpen and mStatus still OPENING. If
                    // stopDecode runs meanwhile it moves the status to CLOSING and then IDLE, so
                    // this check fails and the failed callback fires.
                    if (nativeOpen(mUrl, mCodeType, misTCP, misSuppoerHardwareDecode) && mStatus == FfmpegDecoderStatus.OPENING) {
                        mStatus = FfmpegDecoderStatus.OPENED;
                        if (openCallback != null) {
                            openCallback.onFfmpegDecoderOpened();
                        }
                    } else {
                        // Any failure returns the decoder to IDLE, so another open() is accepted
                        // afterwards.
                        mStatus = FfmpegDecoderStatus.IDLE;
                        if (openCallback != null) {
                            openCallback.onFfmpegDecoderOpenFailed();
                        }
                    }
                }
            }).start();
        } else {
            if (mOpenCallback != null) {
                mOpenCallback.onFfmpegDecoderOpenFailed();
            }
        }
    }

    //Start
    @Override
    public void start() {
        startDecode();
    }

    //Stop
    @Override
    public void stop() {
        stopDecode();
    }

    //SeekTo
    @Override
    public boolean seekTo(int msec) {
        return nativeSeekTo(msec);
    }

    //解碼後圖片的大小
    @Override
    public void setFrameSize(int width, int height) {
        nativeSetImageOutput(width, height);
    }

    //是否有聲音
    @Override
    public void mute(boolean mute) {
        // Besides gating haveAudio and onDecodePCM, mPlayAudio is passed to the native decode call
        // on every frame, so muting takes effect on the next frame.
        mPlayAudio = !mute;
    }

    // 狀態
    private enum FfmpegDecoderStatus {
        IDLE,
        CLOSED,
        OPENING,
        OPENED,
        DECODING,
        COMPLETED,
        CLOSING,
    }

    private FfmpegDecoderStatus mStatus;


    @Override
    public boolean isDecoding() {
        // The field is copied first because the decode thread sets it to null as it exits; the
        // local copy cannot change between the null check and isAlive.
        DecodeThread decodeThread = mDecodeThread;
        return decodeThread != null && decodeThread.isAlive();
    }

    private boolean isOpened() {
        // A decoder counts as opened while it is merely opened, while decoding and after
        // completion.
        return mStatus == FfmpegDecoderStatus.OPENED ||
                mStatus == FfmpegDecoderStatus.DECODING ||
                mStatus == FfmpegDecoderStatus.COMPLETED;
    }

    private boolean isClosing() {
        return mStatus == FfmpegDecoderStatus.CLOSING;
    }

    private boolean isClosed() {
        // OPENING counts as closed here, because nothing can be decoded before the open thread
        // finishes.
        return mStatus == FfmpegDecoderStatus.CLOSED || mStatus == FfmpegDecoderStatus.OPENING;
    }

    @Override
    public boolean haveVideo() {
        return nativeHaveVideo();
    }

    @Override
    public boolean haveAudio() {
        // Reports audio only when playback is enabled, even if the stream carries an audio track.
        return mPlayAudio && nativeHaveAudio();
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
        int format = nativeGetSampleFormat();
        // Collapses the native code to 1 or 2: codes 0 and 5 give 1, any other code (for example
        // 3) gives 2.
        if (format == 0) {
            return 1;
        } else if (format == 5) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getBitRate() {
        return nativeGetBitRate();
    }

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
    public boolean isHardwareDecode() {
        return nativeHardwareDecode();
    }


    @Override
    public void onDecodeImage(Object image, double timestamp) {
        DecodeThread decodeThread = mDecodeThread;
        // Frames that arrive when no live decode thread exists are dropped and not forwarded.
        if (decodeThread == null || !decodeThread.isAlive()) {
            return;
        }
        synchronized (mListeners) {
            for (FfmpegDecoderListener listener : mListeners) {
                listener.onDecodeImage(image, timestamp);
            }
        }
    }

    @Override
    public void onDecodePCM(byte[] buffer, int size) {
        // When audio is muted, PCM data is discarded here as well as at the native decode call.
        if (mPlayAudio) {
            synchronized (mListeners) {
                for (FfmpegDecoderListener listener : mListeners) {
                    listener.onDecodePCM(buffer, size);
                }
            }
        }
    }

    @Override
    public void onDecodeComplete() {

    }

    @Override
    public void ShowDewarpMsg(boolean isShow) {

    }

    @Override
    public void ShowRelinkView(boolean isShow) {

    }

    public ArrayList<FfmpegDecoderListener> mListeners = new ArrayList<FfmpegDecoderListener>();


    @Override
    public Object allocateBitmap(int width, int height) {
        // Reads mBuffer once so that a concurrent setBuffer cannot change it between the check and
        // the call. With no buffer set, the native side receives null.
        FfmpegDecoderBuffer buffer = mBuffer;
        return buffer != null ? buffer.allocateBitmap(width, height) : null;
    }

    private boolean misTCP = false;
    private boolean misSuppoerHardwareDecode = false;


    // 解碼的執行緒，並開始執行nativeSetListener
    private DecodeThread mDecodeThread;

    /**
     * Runs the frame loop for one opened session, then unregisters the callback and closes the
     * native decoder. The loop continues while the inherited threadRunning flag is set, or until a
     * decode call reports an error.
     */
    private class DecodeThread extends StopableThread {
        @Override
        public void run() {
            // Registers this object so the native side can reach the callbacks below. It is
            // cleared again before nativeClose.
            nativeSetListener(FfmpegDecoderSingle.this);

            mStatus = FfmpegDecoderStatus.DECODING;
            nativeRelinkTimeOut();
            while (threadRunning) {
                if (IsDewarp) {
                    int nDecRtn = nativeDecodePanomorphFrame(mPlayAudio);
                    // A panomorph return of 0 hides the dewarp message and 1 shows it. Any other
                    // value ends the loop and marks the exit as a failure.
                    if (nDecRtn == 0) {
                        bLockRelinkPost = false;
                        synchronized (mListeners) {
                            for (FfmpegDecoderListener listener : mListeners) {
                                listener.ShowDewarpMsg(false);
                            }
                        }
                    } else if (nDecRtn == 1) {
                        bLockRelinkPost = false;
                        synchronized (mListeners) {
                            for (FfmpegDecoderListener listener : mListeners) {
                                listener.ShowDewarpMsg(true);
                            }
                        }
                    } else {
                        bLockRelinkPost = true;
                        break;
                    }
                } else {
                    // A false result from a plain decode ends the loop the same way as a panomorph
                    // error.
                    if (!nativeDecodeOneFrame(mPlayAudio)) {
                        bLockRelinkPost = true;
                        break;
                    } else {
                        bLockRelinkPost = false;
                    }
                }
            }

            // The listener is removed before closing, so no frame or PCM callbacks reach the
            // listeners during nativeClose.
            nativeSetListener(null);
            mStatus = FfmpegDecoderStatus.CLOSING;
            nativeClose();
            mStatus = FfmpegDecoderStatus.IDLE;

            // The relink view is shown only when the loop ended on a decode failure. After
            // stopThread, the flag keeps the value from the last successful frame, which is false.
            if (bLockRelinkPost) {
                synchronized (mListeners) {
                    for (FfmpegDecoderListener listener : mListeners) {
                        listener.ShowRelinkView(false);
                    }
                }


            }

            // Clearing the field lets a later startDecode create a fresh thread and makes
            // isDecoding report false.
            mDecodeThread = null;
            super.run();
        }
    }

    private boolean bLockRelinkPost = false;// 解碼失敗時是否通知重新連線

    //開始解碼
    private void startDecode() {
        // Decoding starts only from OPENED. If a thread already exists, listeners get
        // ShowRelinkView(false) and no new thread is made.
        if (mStatus == FfmpegDecoderStatus.OPENED) {
            if (mDecodeThread == null) {
                mDecodeThread = new DecodeThread();
                mDecodeThread.setName("DecodeThread-" + mDecoderId);
                mDecodeThread.start();
            } else {
                for (FfmpegDecoderListener listener : mListeners) {
                    listener.ShowRelinkView(false);
                }


            }
        }
    }

    //停止解碼
    private void stopDecode() {
        // A decoder already CLOSING or IDLE is left alone. A running thread is asked to stop and
        // performs the native close itself. Without a thread, for example while OPENED or OPENING,
        // the close happens here on the caller's thread.
        if (mStatus != FfmpegDecoderStatus.CLOSING && mStatus != FfmpegDecoderStatus.IDLE) {
            mStatus = FfmpegDecoderStatus.CLOSING;
            DecodeThread decodeThread = mDecodeThread;
            if (decodeThread != null) {
                decodeThread.stopThread();
            } else {
                nativeClose();
                mStatus = FfmpegDecoderStatus.IDLE;
            }
        }
    }

    //關閉全景
    public void CloseDewarp() {
        // This and the panomorph methods below call straight into native code and never check
        // mStatus.
        nativePanomorphFree();
    }

    //設置解析方式
    public void SetDewarpMethod(String MethodName) {
        nativePanomorphMethod(MethodName);
    }

    //設置展開模式
    public void SetDewarpDisplayMode(int Mode) {
        nativePanomorphDisplayMode(Mode);
    }

    //設置鏡頭位置
    public void SetDewarpPosition(int nPosition) {
        nativePanomorphPosition(nPosition);
    }

    //觸控模式 - 移動
    public void SetTouchMove(int x, int y, int nPoint) {
        nativePanomorphOnTouchMove(x, y, nPoint);
    }

    //觸控模式 -放大縮小
    public void SetTouchZoom(int change, int index) {
        nativePanomorphOnTouchZoom(change, index);
    }

    //離開觸控模式
    public void SetTouchExit() {
        nativePanomorphExitTouch();
    }

    public void SetCoordinate(float x, float y, float z, int Mode) {
        nativePanomorphSetCoordinate(x, y, z, Mode);
    }

    public void GetPosition() {
        nativeGetPosition();
    }

    public float GetPositionX(int Mode) {
        return nativeGetPositionX(Mode);
    }

    public float GetPositionY(int Mode) {
        return nativeGetPositionY(Mode);
    }

    public float GetPositionZ(int Mode) {
        return nativeGetPositionZ(Mode);
    }


    private static native boolean nativeOpen(String url, int codetype, boolean isTCP, boolean isSupoerHardwareDecode);

    private static native boolean nativeClose();

    private static native boolean nativeSeekTo(int msec);

    private native void nativeSetListener(Object callback);

    private static native void nativeSetImageOutput(int width, int height);

    private static native String nativeDecodedUrl();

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

    private static native boolean nativeHaveAudio();

    private static native boolean nativeHaveVideo();

    private static native boolean nativeDecodeOneFrame(boolean playAudio);

    private static native boolean nativeHardwareDecode();

    private static native void nativeRelinkTimeOut();

    private static native int nativeDecodePanomorphFrame(boolean playAudio);

    private static native void nativePanomorphFree();

    private static native void nativePanomorphMethod(String method);

    private static native void nativePanomorphDisplayMode(int mode);

    private static native void nativePanomorphPosition(int nPositon);

    private static native void nativePanomorphOnTouchZoom(int change, int index);

    private static native void nativePanomorphOnTouchMove(int x, int y, int nPoint);

    private static native void nativePanomorphExitTouch();

    private static native void nativePanomorphSetCoordinate(float x, float y, float z, int index);

    private static native void nativeGetPosition();

    private static native float nativeGetPositionX(int index);

    private static native float nativeGetPositionY(int index);

    private static native float nativeGetPositionZ(int index);

    static {
        // Runs once when the class is initialized, before any native method is called. It loads
        // the FFmpeg libraries first, then FfmpegDecoderSingle and IMV1.
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");

        System.loadLibrary("avformat");
        System.loadLibrary("FfmpegDecoderSingle");
        System.loadLibrary("IMV1");
    }
}
