/*
 * Plays a stream through one of several shared FFmpeg decoder instances, chosen by mDecodeId, and
 * routes what it decodes: pictures go to the subclass through onImage, PCM goes to a buffered
 * Android audio track, and progress, completion and errors go to the registered listeners.
 * setPlayerInfo stores the source and arms a one-second timer whose runnable calls play, which
 * starts a PlayAsync thread that binds the decoder, opens the stream and, once it is open, sets up
 * audio and video before decoding starts. A failed open shows the relink view and re-arms the
 * timer while bRelink is true; stop and release clear that flag. The audio head position and each
 * posted frame both set mProgress, the clock that a handler chain uses to pace queued frames. For
 * decoder id 8 the dewarp and touch methods forward to the single-decoder instance.
 */
package com.rentavel.ffmpeg;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.widget.ImageView;

import com.rentavel.lib.audio.AndroidPcmPlayer;
import com.rentavel.lib.audio.BufferedPcmPlayer;
import com.rentavel.lib.audio.DigiPcmPlayer;
import com.rentavel.lib.audio.OnPlaybackPositionUpdateListener;
import com.rentavel.lib.player.DigiMediaPlayerError;
import com.rentavel.lib.player.DigiMediaPlayerInterface;
import com.rentavel.lib.player.DigiMediaPlayerListener;
import com.rentavel.lib.player.DigiMediaPlayerStatus;
import com.rentavel.lib.utils.LogUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Subclasses supply the view side (onImage, relink, recycle and dewarp messages, view readiness),
 * while this class drives the decoder, audio, frame pacing, retry timer and listener events.
 */
public abstract class FfmpegBasePlayer implements DigiMediaPlayerInterface, FfmpegDecoderListener, FfmpegDecoderBuffer, OnPlaybackPositionUpdateListener {
    
    /**
     * Passed to the decoder's open call, and multiplied by 1000 in setRestartTimer, where it gives
     * a 1 s retry delay, or 3 s after a failed open.
     */
    private static final int FFMPEG_OPEN_TIMEOUT = 1;
    /**
     * Passed to BufferedPcmPlayer as its buffer length when initAudio builds the audio output.
     */
    private static final int AUDIO_BUFFER_LENGTH = 4000;
    
    /**
     * Playback clock in seconds, taken from frame timestamps in postFrame and from the audio head
     * position in onPeriodicNotification.
     */
    protected double mProgress;
    private boolean mVideoReady = false;

    private boolean mIsTCP;
    private int mCodeType;
    private String mPlayPath;
    private int mPlayStream;
    private boolean mIsSupportHarewareDecode;
    /**
     * Cleared each time postFrame hands a frame to onImage.
     */
    public boolean bLockRelinkPost;
    /**
     * Gates ShowRelinkView's retry; stop and release clear it and setPlayerInfo sets it again, so
     * a failed open only schedules another play after setPlayerInfo.
     */
    public boolean bRelink;
    /**
     * The player's dewarp choice; startDecoder copies it into the single decoder each time
     * decoding starts, because stopDecoder clears the decoder's own flag.
     */
    boolean bDewarp;

    //audio
    protected double mProgressBase = 0;
    /**
     * Holds the decoder's sample format, which initAudio accepts only as 1 (8-bit PCM) or 2
     * (16-bit PCM).
     */
    protected int mPcmUnitSizeInBytes;
    protected int mSampleRate;
    /**
     * Null until initAudio succeeds and again after stopAudio, so startAudio knows whether to
     * build a new one.
     */
    protected DigiPcmPlayer mPcmPlayer;
    private boolean mAfterSeek = false;
    protected int mAudioBufferMinLength;
    protected int mChannels;
    protected int mChannelFormat;
    protected int mDataFormat;

    ExecutorService service = Executors.newSingleThreadExecutor();
    // Media Player
    private FfmpegDecoderInrerface mDecoderInterface = null;
    /**
     * Set by release.
     */
    boolean released = false;
    // Buffer
    int MAX_BITMAP_COUNT = 5;
    private ImageView mDecodeStatic;
    private Bitmap mHardwareDecodeOpen;
    private Bitmap mHardwareDecodeClose;
    /**
     * Selects the decoder instance in initDecoder; 0 to 7 pick the numbered decoders and 8 the
     * single decoder, the only one the dewarp methods act on.
     */
    public int mDecodeId = 0;

    /**
     * Field initializers, including both Handlers bound to the constructing thread's Looper, run
     * before this body. setAudio runs here with no decoder yet, so initAudio finds zero channels
     * and fails; only mPlayAudio takes effect until the stream opens.
     */
    public FfmpegBasePlayer() {
        bLockRelinkPost = false;
        bRelink = true;
        bDewarp = false;
        mDecodeId = 0;
        setAudio(false);
    }

    /**
     * Same as the no-argument constructor, except audio starts switched on when bPlayAudio is
     * true; actual output begins in onFfmpegDecoderOpened.
     */
    public FfmpegBasePlayer(boolean bPlayAudio) {
        bLockRelinkPost = false;
        bRelink = true;
        bDewarp = false;
        mDecodeId = 0;
        setAudio(bPlayAudio);
    }

    /**
     * One open attempt per instance: play creates a new one each time the retry timer fires.
     */
    private class PlayAsync extends Thread {
        private final String tUri;
        private final int codeType;
        private final boolean isSupportHarewareDecode;
        private final boolean isTCP;

        public PlayAsync(String uri, int codeType, boolean isTCP, boolean supportHardwareDecode) {
            tUri = uri;
            this.codeType = codeType;
            isSupportHarewareDecode = supportHardwareDecode;
            this.isTCP = isTCP;
            // Runs on the caller's thread, so the decoder is chosen from mDecodeId as it stands
            // when play is called, before the new thread starts.
            initDecoder();
        }

        @Override
        public void run() {
            // Any exception from this point ends the thread with no listener callback.
            try {
                notifyPlayerUpdate();
                // initDecoder leaves the interface as it was for an id outside 0 to 8, so with no
                // earlier decoder nothing is opened.
                if (mDecoderInterface != null) {
                    mDecoderInterface.open(tUri, codeType, isTCP, isSupportHarewareDecode, new FfmpegDecoderOpenCallback() {
                        @Override
                        public void onFfmpegDecoderOpened() {

                            // Audio setup runs only when the stream has an audio track; a failure
                            // tears everything down through notifyMediaPlayerError and skips
                            // video.
                            if (haveAudio() && !initAudio()) {
                                notifyMediaPlayerError("Unable to Initiate Audio");
                                return;
                            }
                            // Audio switched on before the decoder opened starts now.
                            if (mPlayAudio) {
                                // startAudio reuses the player initAudio just built, so no second
                                // AudioTrack is created here.
                                startAudio();
                            }
                            // Video
                            if (haveVideo() && !initVideo()) {
                                // initVideo blocks this callback's thread until the subclass
                                // reports its view ready.
                                notifyMediaPlayerError("Unable to Initiate Video");
                                return;
                            }
                            // Check Audio/Video
                            if (!haveVideo() && !haveAudio()) {
                                // A stream with neither track is reported as an error and decoding
                                // is not started.
                                notifyMediaPlayerError("Audio/Video not Found");
                                return;
                            }
                            // Decoder
                            startDecoder();
                        }

                        @Override
                        public void onFfmpegDecoderOpenFailed() {
                            // The error notification stops audio, video and decoder before the
                            // relink view is shown and a 3 s retry is armed.
                            notifyMediaPlayerError("Unable to Open Decoder");
                            ShowRelinkView(true);
                        }
                    }, FFMPEG_OPEN_TIMEOUT);

                    super.run();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the stored path and options, so setPlayerInfo must have run first; each call starts a
     * new thread.
     */
    public void play() {
        new PlayAsync(mPlayPath, mCodeType, mIsTCP, mIsSupportHarewareDecode).start();
    }
    @Override
    public void stop() {
        // Cancelling the pending retry first keeps onReStartTimeout from calling play again once
        // teardown has begun.
        DelRestartTimer();//stop timer

        service.shutdownNow();

        // Without this, a later failed open would re-arm the retry timer; setPlayerInfo sets it
        // back to true.
        bRelink = false;

        // Audio goes first, then the frame chain and queue, then the decoder is detached and
        // stopped.
        stopAudio();

        stopVideo();

        stopDecoder();
        // The subclass clears its view after decoding has stopped.
        onRecycleView();
        notifyPlayerUpdate();
    }

    @Override
    public void setPlayerInfo(String Path, int CodeType, int Stream, boolean isTCP, boolean supportHardwareDecode) {
        // Any current playback is torn down before the new source is stored.
        this.stop();
        mPlayPath = Path;
        mCodeType = CodeType;
        mPlayStream = Stream;
        mIsTCP = isTCP;
        mIsSupportHarewareDecode = supportHardwareDecode;
        bRelink = true;
        // Playback begins about one second later when onReStartTimeout calls play on the relink
        // handler's thread.
        setRestartTimer(FFMPEG_OPEN_TIMEOUT);
    }

    public int getStream() {
        return mPlayStream;
    }

    @Override
    public JSONObject getItem() {
        return null;
    }
    /**
     * Decoder properties below come from the current decoder, with null or -1 when none is bound
     * yet.
     */
    public String getCodec() {
        if (mDecoderInterface != null) {
            return mDecoderInterface.getCodec();
        }
        return null;
    }
    public int getBitRate() {
        if (mDecoderInterface != null) {
            return mDecoderInterface.getBitRate();
        }
        return -1;
    }
    public int getSampleRate() {
        if (mDecoderInterface != null) {
            return mDecoderInterface.getSampleRate();
        }
        return -1;
    }
    public int getChannels() {
        if (mDecoderInterface != null) {
            return mDecoderInterface.getChannels();
        }
        return -1;
    }

    /**
     * pause, resume, seekTo and setLooping do nothing, and the state queries below report fixed
     * values.
     */
    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    /**
     * Unlike stop, this neither shuts down the executor nor recycles the view or notifies
     * listeners.
     */
    @Override
    public void release() {
        // The pending retry is cancelled and retries are switched off, so no timer plays again.
        DelRestartTimer();
        bRelink = false;
        stopAudio();
        stopVideo();
        stopDecoder();
        // Set after audio, video and decoder have been stopped.
        released = true;
    }

    @Override
    public void seekTo(final int msec) {
    }

    public boolean isPrepared() {
        return false;
    }

    public boolean isStopped() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isPreparing() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public void setLooping(boolean isLooping) {
    }

    @Override
    public void getProgress() {
        // Runs on a new thread, so listeners receive onProgress on that thread rather than the
        // caller's.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // With no decoder bound, no progress event is sent at all.
                if (mDecoderInterface != null) {
                    notifyProgress(mProgress, mDecoderInterface.getDuration());
                }
            }
        }).start();
    }

    public int getDuration() {
        if (mDecoderInterface != null) {
            // Rounds to the nearest whole number; 12.6 becomes 13, and with no decoder the result
            // is 0.
            return (int) Math.round(mDecoderInterface.getDuration());
        }
        return 0;
    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public void setVolume(int vol) {
    }

    /**
     * Always reports IDLE, whatever the playback state.
     */
    @Override
    public DigiMediaPlayerStatus getStatus() {
        return DigiMediaPlayerStatus.IDLE;
    }
    
	// Decoder

    @Override
    public void onDecodeImage(Object image, double timestamp) {
        // Output that arrives after the decoder stops decoding, or with no decoder bound, is
        // discarded.
        if (!isDecoding()) {
            return;
        }
        onImage((Bitmap) image, timestamp);
    }
    
    @Override
    public void onDecodePCM(byte[] data, int size) {
        // Same guard as images; PCM is written only while mPlayAudio is on and a player exists,
        // otherwise it is dropped.
        if (!isDecoding()) {
            return;
        }
        if (mPcmPlayer != null && mPlayAudio) {
            mPcmPlayer.write(data, 0, size);
        }
    }
    
    @Override
    public void onDecodeComplete() {
        // Completion of decoded audio is not reported here; it is reported when the track plays up
        // to its end mark.
        if (mPcmPlayer != null) {
            int endMark = mPcmPlayer.getEndMark();
            try {
                // Setting the marker makes the player call onMarkerReached, which notifies
                // completion; a failure here is ignored, so completion is then not reported
                // through audio.
                mPcmPlayer.setNotificationMarkerPosition(endMark);
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    public Object allocateBitmap(int width, int height) {
        // RGB_565 uses 2 bytes per pixel, so a 1920x1080 frame takes 1920 * 1080 * 2 = 4,147,200
        // bytes.
        return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    }

    /**
     * Receives each decoded picture and its timestamp, either straight from onDecodeImage or
     * through postFrame on mHandler's thread.
     */
    protected abstract void onImage(Bitmap data, double timestamp);

    /**
     * Called from ShowRelinkView before any retry is armed; onRecycleView is called from stop.
     */
    protected abstract void onRelinkView();
    protected abstract void onRecycleView();
    protected abstract void onDewarpMsg(boolean bSingle);

    // Buffer
    
    /*
     * A decoded frame. Timestamps are used
     * to decide whether a frame should be played or dropped.
     */
    private static class Frame {
        public Bitmap bitmap;
        /**
         * Compared with mProgress in frameSchedule, so it is in the same seconds.
         */
        public double timestamp;
    }

    /**
     * Builds a new buffered player from the decoder's stream parameters; returning false leaves
     * mPcmPlayer as it was.
     */
    protected boolean initAudio() {
        // Both clocks start at zero for the new stream, so onPeriodicNotification counts from the
        // start of this track.
        mProgress = 0;
        mProgressBase = 0;

        if (mDecoderInterface != null) {
            mSampleRate = mDecoderInterface.getSampleRate();
            mChannels = mDecoderInterface.getChannels();
            mPcmUnitSizeInBytes = mDecoderInterface.getSampleFormat();
            // mChannelFormat briefly holds the channel count, so the zero test below rejects a
            // stream reporting no channels before any AudioTrack call.
            mChannelFormat = mDecoderInterface.getChannels();
        }

        if (mChannelFormat == 0) {
            return false;
        }

        // Only 1 or 2 channels are accepted; for example 6 channels returns false and no player is
        // built.
        mChannelFormat = -1;
        if (mChannels == 1) {
            mChannelFormat = AudioFormat.CHANNEL_OUT_MONO;
        } else if (mChannels == 2) {
            mChannelFormat = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            return false;
        }

        // Example: a sample format of 2 gives ENCODING_PCM_16BIT; 4 returns false.
        mDataFormat = -1;
        if (mPcmUnitSizeInBytes == 1) {
            mDataFormat = AudioFormat.ENCODING_PCM_8BIT;
        } else if (mPcmUnitSizeInBytes == 2) {
            mDataFormat = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            return false;
        }

        // The smallest buffer AudioTrack accepts for these parameters, for example 44100 Hz stereo
        // 16-bit, is passed to the stream-mode track.
        mAudioBufferMinLength = AudioTrack.getMinBufferSize(mSampleRate, mChannelFormat, mDataFormat);

        // The Android track is wrapped so decoded PCM passes through an extra buffer of
        // AUDIO_BUFFER_LENGTH before reaching it.
        mPcmPlayer = new BufferedPcmPlayer(new AndroidPcmPlayer(AudioManager.STREAM_MUSIC, mSampleRate, mChannelFormat, mDataFormat, mAudioBufferMinLength, AudioTrack.MODE_STREAM),
                AUDIO_BUFFER_LENGTH);

        return true;
    }

    /**
     * Builds the player only when none exists; a failed build returns false without touching the
     * decoder.
     */
    private boolean startAudio() {
        if (mPcmPlayer == null && !initAudio()) {
            return false;
        }
        return resumeAudio();
    }
    /**
     * Unmutes the decoder before checking for an audio track, so a stream without audio is still
     * unmuted but returns false.
     */
    protected boolean resumeAudio() {
        if (mDecoderInterface != null) {
            mDecoderInterface.mute(false);
            if (!mDecoderInterface.haveAudio()) {
                return false;
            }
            if (mPcmPlayer != null) {
                // The period equals mSampleRate, the same divisor onPeriodicNotification uses to
                // turn head position into seconds.
                mPcmPlayer.setPositionNotificationPeriod(mSampleRate);
                // Registering this player lets onPeriodicNotification and onMarkerReached drive
                // progress and completion.
                mPcmPlayer.setPlaybackPositionUpdateListener(this);
                mPcmPlayer.play();
                return true;
            }
        }
        return false;
    }
    private void pauseAudio() {
        if (mPcmPlayer != null) {
            mPcmPlayer.pause();
        }
    }
    /**
     * Safe to call repeatedly: each step checks for null, and the player is set to null at the
     * end.
     */
    protected void stopAudio() {
        pauseAudio();
        if (mDecoderInterface != null) {
            // Muting keeps the decoder from producing PCM while no player exists to take it.
            mDecoderInterface.mute(true);
        }
        if (mPcmPlayer != null) {
            // The listener is detached before stop and release so no position callback reaches
            // this object for a released player.
            mPcmPlayer.setPlaybackPositionUpdateListener(null);
            mPcmPlayer.stop();
            mPcmPlayer.release();
            // Cleared so a later startAudio builds a fresh player through initAudio.
            mPcmPlayer = null;
        }
    }


	// Video

    protected abstract boolean canPlayAudio();
    protected abstract boolean canPlayVideo();
    protected abstract boolean isViewReady();

    /**
     * Clears stale frames, then waits for the subclass view; it always returns true.
     */
    private boolean initVideo() {
        flushBuffer();

        // Polls every 100 ms on the calling thread with no limit; an interrupt is printed and the
        // wait goes on.
        while (!isViewReady()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mVideoReady = false;

        return true;
    }
    /**
     * A stream with no video counts as a success; otherwise the frame chain is started.
     */
    private boolean startVideo() {
        if (mDecoderInterface != null && !mDecoderInterface.haveVideo()) {
            return true;
        }
        return resumeVideo();
    }
    private boolean resumeVideo() {
        if (mDecoderInterface != null && !mDecoderInterface.haveVideo()) {
            return true;
        }
        // Starts the pacing chain from the head of the queue; each posted or dropped frame
        // schedules the next.
        frameSchedule();
        return true;
    }
    /**
     * Clearing every callback on mHandler ends both postFrame and removeFrame chains, so no frame
     * reaches onImage afterwards.
     */
    private void pauseVideo() {
        if (mHandler != null) {
            // Remove all scheduled frames
            mHandler.removeCallbacksAndMessages(null);
        }
    }
    /**
     * Stops the chain before clearing the queue, so no scheduled runnable polls frames being
     * discarded.
     */
    protected void stopVideo() {
        pauseVideo();
        flushBuffer();
    }

    /**
     * Bound to the Looper of the thread that constructs the player; all frame pacing runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();

    /*
     * Sends a frame to the UI.
     */
    private final Runnable postFrame = new Runnable() {
        @Override
        public void run() {
            // The lock on the queue keeps poll here and peek in frameSchedule from interleaving
            // with flushBuffer.
            synchronized (frameBuffer) {
                Frame frame = frameBuffer.poll();
                if (frame != null) {
                    onImage(frame.bitmap, frame.timestamp);
                    bLockRelinkPost = false;
                    // Showing a frame moves the clock to its timestamp, and the next frame's delay
                    // is measured from there.
                    mProgress = frame.timestamp;
                    // Called while still holding the lock, which is reentrant, so the next frame
                    // is scheduled from the updated clock.
                    frameSchedule();
                }
            }
        }
    };

    /*
     * Drops the next frame.
     */
    private final Runnable removeFrame = new Runnable() {
        @Override
        public void run() {
            synchronized (frameBuffer) {
                // Takes the frame that frameSchedule judged late or out of range.
                Frame frame = frameBuffer.poll();
                LogUtil.w("Skip frame with timestamp " + frame.timestamp + "( current progress: " + mProgress +" )");
                frameSchedule();
            }
        }
    };

    /**
     * Looks at the head frame without removing it and posts postFrame or removeFrame according to
     * how far its timestamp is from mProgress.
     */
    private void frameSchedule() {
        try {
            synchronized (frameBuffer) {
                Frame frame = frameBuffer.peek();
                if (frame != null) {
                    // Example: mProgress 2.00 and a frame at 2.04 give dt 0.04, so postFrame runs
                    // after 40 ms; a frame at 1.95 gives -0.05 and is dropped.
                    double dt = frame.timestamp - mProgress;
                    // A gap of one second or more in either direction, such as a frame at 5.0 with
                    // the clock at 2.0, is not paced.
                    if (Math.abs(dt) >= 1) {
                        if (!mAfterSeek) {
                            LogUtil.w("Frame Jump? " + Math.abs(dt));
                            // With mAfterSeek false the distant frame is shown at once and the
                            // clock jumps to its timestamp.
                            mHandler.post(postFrame);
                        } else {
                            mHandler.post(removeFrame);
                        }
                    } else if (dt >= 0) {
                        // Schedule the next frame
                        mAfterSeek = false;
                        // dt is under one second here, so the delay is between 0 and 999 ms.
                        mHandler.postDelayed(postFrame, (long) (dt * 1000));
                    } else {
                        // Skip the frame!
                        mHandler.post(removeFrame);
                    }
                } else if (isDecoding()) {
                    // The queue is empty but decoding goes on, so the chain ends here until
                    // something calls frameSchedule again.
                    mVideoReady = false;
                } else {
                    // Video completed
                    stopVideo();
                    // With audio present, completion is left to onMarkerReached when the track
                    // reaches its end mark.
                    if (mDecoderInterface != null && !mDecoderInterface.haveAudio()) {
                        notifyPlayerComplete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The current decoder instance as an Object, so it can be tested for FfmpegDecoderSingle; it
     * is the same object as mDecoderInterface.
     */
    public Object mDecoderObj = null;

    /**
     * Called only after the open succeeds and audio and video are set up.
     */
    private void startDecoder() {
        if (mDecoderInterface != null) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).IsDewarp = bDewarp;
            }
            // The dewarp flag is applied before start so decoding begins in the chosen mode.
            mDecoderInterface.start();
        }
        // Updates the indicator image once the decoder has started and can report whether it
        // decodes in hardware.
        checkHWDecode();
    }

    /**
     * Maps mDecodeId to a shared decoder instance; an id outside 0 to 8 returns early and leaves
     * the current decoder as it is.
     */
    private void initDecoder() {
        if (mDecodeId == 0) {
            mDecoderObj = FfmpegDecoder.getInstance();
        } else if (mDecodeId == 1) {
            mDecoderObj = FfmpegDecoder1.getInstance();
        } else if (mDecodeId == 2) {
            mDecoderObj = FfmpegDecoder2.getInstance();
        } else if (mDecodeId == 3) {
            mDecoderObj = FfmpegDecoder3.getInstance();
        } else if (mDecodeId == 4) {
            mDecoderObj = FfmpegDecoder4.getInstance();
        } else if (mDecodeId == 5) {
            mDecoderObj = FfmpegDecoder5.getInstance();
        } else if (mDecodeId == 6) {
            mDecoderObj = FfmpegDecoder6.getInstance();
        } else if (mDecodeId == 7) {
            mDecoderObj = FfmpegDecoder7.getInstance();
        } else if (mDecodeId == 8) {
            mDecoderObj = FfmpegDecoderSingle.getInstance();
        } else {
            return;
        }
        // Each getInstance result is cast to FfmpegDecoderInrerface.
        mDecoderInterface = (FfmpegDecoderInrerface) mDecoderObj;
        if (mDecoderInterface != null) {
            if (mDecodeId != 8) {
                // Ids 0 to 7 pass their number as text, for example "3"; the single decoder gets
                // "S".
                mDecoderInterface.setViewObject(Integer.toString(mDecodeId));
            } else {
                mDecoderInterface.setViewObject("S");
            }
            // Reset before this player registers, so the shared instance starts clean for this
            // stream.
            mDecoderInterface.reset();
            mDecoderInterface.addListener(this);
            // The player becomes both listener and frame buffer of the decoder; stopDecoder undoes
            // both.
            mDecoderInterface.setBuffer(this);
        }
    }

    /**
     * Returns true when the decoder reports hardware decoding, and posts the matching indicator
     * image to the view's thread.
     */
    private boolean checkHWDecode() {
        boolean IsSoftWare = true;
        if (mDecoderInterface != null) {
            if (mDecoderInterface.isHardwareDecode()) {
                IsSoftWare = false;
            }
        }
        if (!IsSoftWare) {
            // View.post runs the change on the UI thread, since this runs on the PlayAsync thread.
            mDecodeStatic.post(new Runnable() {
                @Override
                public void run() {
                    if (mHardwareDecodeOpen != null) {
                        mDecodeStatic.setImageBitmap(mHardwareDecodeOpen);
                    }
                }
            });
        } else {
            mDecodeStatic.post(new Runnable() {
                @Override
                public void run() {
                    if (mHardwareDecodeClose != null) {
                        mDecodeStatic.setImageBitmap(mHardwareDecodeClose);
                    }
                }
            });
        }
        // Both images are optional; a null bitmap leaves the indicator unchanged.
        return !IsSoftWare;
    }

    /**
     * Synchronized so that stop, release and error teardown from different threads do not detach
     * and stop the decoder at the same time.
     */
    protected synchronized void stopDecoder() {
        if (mDecoderInterface != null) {
            // Turns dewarp off on the decoder while bDewarp keeps the player's choice for the next
            // startDecoder.
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).IsDewarp = false;
            }
            // Detached before stop so no decode callback or buffer request reaches this player
            // while the decoder shuts down.
            mDecoderInterface.removeListener(this);
            mDecoderInterface.resetListeners();
            mDecoderInterface.setBuffer(null);
            mDecoderInterface.stop();
        }

        // Whatever the decoder did, the indicator returns to the software image after a stop.
        mDecodeStatic.post(new Runnable() {
            @Override
            public void run() {
                if (mHardwareDecodeClose != null) {
                    mDecodeStatic.setImageBitmap(mHardwareDecodeClose);
                }
            }
        });
    }

    /**
     * Locks the queue so clearing cannot interleave with the pacing runnables.
     */
    private void flushBuffer() {
        synchronized (frameBuffer) {
            frameBuffer.clear();
        }
    }

    /**
     * Teardown runs before listeners are told, so a listener that restarts playback finds audio,
     * video and decoder stopped.
     */
    protected void notifyMediaPlayerError(String message) {
        stopAudio();
        stopVideo();
        stopDecoder();
        notifyError(DigiMediaPlayerError.ERROR_MEDIA_PLAYER, message);
    }

    /**
     * False when no decoder is bound, which the decode callbacks treat as discard and
     * frameSchedule treats as end of video.
     */
    private boolean isDecoding() {
        if (mDecoderInterface != null) {
            return mDecoderInterface.isDecoding();
        }
        return false;
    }

	// Thread safe queue of frames
    private final Queue<Frame> frameBuffer = new ConcurrentLinkedQueue<Frame>();

    // Listener set
    ConcurrentLinkedQueue<DigiMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<DigiMediaPlayerListener>();
    /**
     * Whether PCM should reach the audio track; set by setAudio and checked when the stream opens
     * and on each onDecodePCM.
     */
    private boolean mPlayAudio = false;

    @Override
    public Queue<DigiMediaPlayerListener> getListener() {
        return mListeners;
    }

    /**
     * Duplicates are allowed, so a listener added twice gets each event twice; removeListener
     * removes one occurrence.
     */
    @Override
    public void addListener(DigiMediaPlayerListener l) {
        mListeners.add(l);
    }

    @Override
    public void removeListener(DigiMediaPlayerListener l) {
        mListeners.remove(l);
    }

    /**
     * The listener queue iterates without ConcurrentModificationException, so listeners may add or
     * remove themselves during a callback.
     */
    protected void notifyPlayerUpdate() {
        for (DigiMediaPlayerListener l : mListeners) {
            l.onPlayerUpdate();
        }
    }

    private void notifyPlayerComplete() {
        for (DigiMediaPlayerListener l : mListeners) {
            l.onPlayerComplete();
        }
    }

    private void notifyProgress(double progess, double duration) {
        // Both values are rounded to whole numbers: mProgress 2.6 and duration 59.4 give progress
        // 3 and duration 59.
        int _duration = (int) Math.round(duration);
        int _progress = (int) Math.round(mProgress);
        notifyProgress(_progress, _progress, _duration);
    }

    /**
     * The rounded progress is passed both as id and as progress.
     */
    private void notifyProgress(int id, int progess, int duration) {
        for (DigiMediaPlayerListener l : mListeners) {
            l.onProgress(id, progess, duration);
        }
    }

    /**
     * mDecodeId goes with each error so a listener can tell which player failed.
     */
    private void notifyError(DigiMediaPlayerError errorType, String errMsg) {
        for (DigiMediaPlayerListener l : mListeners) {
            l.onError(errorType, errMsg, mDecodeId);
        }
    }

	// OnPlaybackPositionUpdateListener
    @Override
    public void onMarkerReached(DigiPcmPlayer player) {
        // Called when the track reaches the end mark set in onDecodeComplete.
        notifyPlayerComplete();
    }
    @Override
    public void onPeriodicNotification(DigiPcmPlayer player) {
        int playbackHeadPosition = player.getPlaybackHeadPosition();
        // Example: base 0, head position 88200 at 44100 Hz gives mProgress 2.0 seconds.
        mProgress = mProgressBase + (double) playbackHeadPosition / (double) mSampleRate;
        double duration = 0;
        if (mDecoderInterface != null) {
            duration = mDecoderInterface.getDuration();
        }
        notifyProgress(mProgress, duration);
    }

    /**
     * Turning audio on builds the player if needed and starts it; turning it off releases the
     * player and mutes the decoder.
     */
    public void setAudio(boolean b) {
        mPlayAudio = b;
        if (mPlayAudio) {
            startAudio();
        } else {
            stopAudio();
        }
    }

    /**
     * Reflects the current decoder's stream; false before a decoder is bound.
     */
    public boolean haveAudio() {
        if (mDecoderInterface != null) {
            return mDecoderInterface.haveAudio();
        }
        return false;
    }

    public boolean haveVideo() {
        if (mDecoderInterface != null) {
            return mDecoderInterface.haveVideo();
        }
        return false;
    }

    /**
     * Sets the decoder id read by initDecoder and the indicator view used by checkHWDecode and
     * stopDecoder, so it is called before play or stop.
     */
    @Override
    public void setViewObject(int id, ImageView Image, Bitmap open, Bitmap close) {
        mDecodeId = id;
        mDecodeStatic = Image;
        mHardwareDecodeOpen = open;
        mHardwareDecodeClose = close;
    }
    
    @Override
    public void ShowRelinkView(boolean type) {
        // The relink view is shown every time; a retry is armed only while bRelink is true.
        onRelinkView();//show relink
        if (bRelink) {
            if (type) {
                // A failed open waits three times the base delay, 3 s, before play runs again;
                // other callers wait 1 s.
                setRestartTimer(FFMPEG_OPEN_TIMEOUT * 3);
            } else {
                setRestartTimer(FFMPEG_OPEN_TIMEOUT);
            }
        }
    }

    @Override
    public void ShowDewarpMsg(boolean bSingle) {
        onDewarpMsg(bSingle);
    }

	//timer
    private final Handler mHandlerRelink = new Handler();

    /**
     * Clears itself before calling play so a retry scheduled during play is not removed by this
     * run.
     */
    private final Runnable onReStartTimeout = new Runnable() {
        @Override
        public void run() {
            DelRestartTimer();
            play();
        }
    };

    /**
     * Any pending retry is cancelled first, so at most one is queued; timer is in seconds.
     */
    private void setRestartTimer(int timer) {
        DelRestartTimer();
        mHandlerRelink.postDelayed(onReStartTimeout, timer * 1000);//ms
    }

    /**
     * removeCallbacks is a no-op when nothing is pending, so stop and release can call it freely.
     */
    private void DelRestartTimer() {
        mHandlerRelink.removeCallbacks(onReStartTimeout);
    }

    /**
     * Only the single decoder supports dewarp; for other ids the call changes nothing, not even
     * bDewarp.
     */
    public void setDewarp(boolean on) {
        if (mDecodeId == 8) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).IsDewarp = on;
            }
            // Kept even when the decoder object is not yet created, so startDecoder applies it
            // later.
            bDewarp = on;
        }
    }

    public boolean getDewarp() {
        return bDewarp;
    }
    
    public void CloseDewarp(){
        if (mDecodeId == 8) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).CloseDewarp();
            }
        }
    }

    public void SetDewarpMethod(String m) {
        if (mDecodeId == 8) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).SetDewarpMethod(m);
            }
        }
    }

    /**
     * A display mode of 1 sets isQUAD; other modes leave it as it is.
     */
    public void SetDewarpDisplayMode(int m){
        if (mDecodeId == 8) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).SetDewarpDisplayMode(m);
            }
            if (m == 1) {//Quad
                isQUAD = true;
            }
        }
    }

    public void SetDewarpPosition(int m){
        if (mDecodeId == 8) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).SetDewarpPosition(m);
            }
        }
    }
    /**
     * Read by the touch and coordinate methods; when false they replace the caller's view index
     * with 1.
     */
    private boolean isQUAD = false;

    /**
     * Example: with isQUAD false a move sent for curFOV 3 is applied to view 1.
     */
    public void SetTouchMove(int ax, int ay, int curFOV) {
        if (mDecodeId == 8) {
            if (!isQUAD) {
                curFOV = 1;//single,force to main
            }
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).SetTouchMove(ax, ay, curFOV);
            }
        }
    }

    public void SetTouchZoom(int iChange, int cFOV) {
        if (mDecodeId == 8) {
            if (!isQUAD) {
                cFOV = 1;//single,force to main
            }
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).SetTouchZoom(iChange, cFOV);
            }

        }
    }

    public void SetTouchExit() {
        if (mDecodeId == 8) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).SetTouchExit();
            }
        }
    }

    public void SetCoordinate(float a, float b, float c, int FOVIndex) {
        if (mDecodeId == 8) {
            if (!isQUAD) {
                FOVIndex = 1;//single,force to main
            }
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).SetCoordinate(a, b, c, FOVIndex);
            }
        }
    }

    public void GetPosition() {
        if (mDecodeId == 8) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                ((FfmpegDecoderSingle) mDecoderObj).GetPosition();
            }
        }
    }

    /**
     * GetPositionX, GetPositionY and GetPositionZ return 0 unless decoder id 8 is bound to the
     * single decoder.
     */
    public float GetPositionX(int FOVIndex) {
        if (mDecodeId == 8) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                return ((FfmpegDecoderSingle) mDecoderObj).GetPositionX(FOVIndex);
            }
        }
        return 0;
    }

    public float GetPositionY(int FOVIndex) {
        if (mDecodeId == 8) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                return ((FfmpegDecoderSingle) mDecoderObj).GetPositionY(FOVIndex);
            }
        }
        return 0;
    }

    public float GetPositionZ(int FOVIndex) {
        if (mDecodeId == 8) {
            if (mDecoderObj instanceof FfmpegDecoderSingle) {
                return ((FfmpegDecoderSingle) mDecoderObj).GetPositionZ(FOVIndex);
            }
        }
        return 0;
    }
    
}
