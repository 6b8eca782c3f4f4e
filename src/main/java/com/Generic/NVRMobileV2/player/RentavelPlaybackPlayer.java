/*
 * Plays back a recorded interval from an NVR. setNodeAndInterval builds the data socket and a
 * buffered PCM audio player, then sets INIT. When the data socket reports a connection, a control
 * socket is built on it and the status moves to PLAY. Frames from onDataSocketImage are drawn into
 * the ImageView and turned into progress callbacks; PCM chunks reach the audio player only while
 * audio is enabled. Transport calls are forwarded to whichever sockets exist, and every status
 * change is pushed to all registered listeners.
 */
package com.Generic.NVRMobileV2.player;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.ImageView;

import com.Generic.NVRMobileV2.data.RentavelNvrPlaybackInterval;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.playback.RentavelPlaybackControlSocket;
import com.Generic.NVRMobileV2.node.playback.RentavelPlaybackDataSocket;
import com.Generic.NVRMobileV2.node.playback.RentavelPlaybackDataSocketCallback;
import com.Generic.NVRMobileV2.node.playback.RentavelPlaybackDataSocketError;
import com.Generic.NVRMobileV2.node.playback.RentavelPlaybackSpeed;
import com.rentavel.lib.audio.AndroidPcmPlayer;
import com.rentavel.lib.audio.BufferedPcmPlayer;
import com.rentavel.lib.audio.DigiPcmPlayer;
import com.rentavel.lib.player.DigiMediaPlayerError;
import com.rentavel.lib.player.DigiMediaPlayerInterface;
import com.rentavel.lib.player.DigiMediaPlayerListener;
import com.rentavel.lib.player.DigiMediaPlayerStatus;

import java.util.Date;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class RentavelPlaybackPlayer implements DigiMediaPlayerInterface, RentavelPlaybackDataSocketCallback {

    /**
     * Generated once when the class loads, so every player instance passes the same id to its data
     * and control sockets.
     */
    private static final String THREADID = UUID.randomUUID().toString();

    private ImageView mImageView;

    private RentavelNvr mNode;
    private RentavelNvrPlaybackInterval mInterval;
    /**
     * Node time zone offset converted from hours to seconds; it is subtracted from frame
     * timestamps in onDataSocketImage.
     */
    private int timezoneOffset = 0;

    private RentavelPlaybackDataSocket mDataSocket;
    private RentavelPlaybackControlSocket mControlSocket;

    public enum RentavelPlayerStatus {
        INIT, PLAY, REWIND, PAUSE, STOP, ERROR
    }

    /**
     * A concurrent queue lets socket callbacks iterate over listeners while other threads add or
     * remove them; its iterators are weakly consistent and never throw
     * ConcurrentModificationException.
     */
    private final Queue<DigiMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<>();
    private RentavelPlayerStatus mStatus;

    private DigiPcmPlayer mPcmPlayer;
    private boolean mPlayAudio = false;

    /**
     * The format handed to AudioTrack: 8000 Hz, mono, 16-bit PCM samples.
     */
    private static final int G711_SAMPLE_RATE = 8000;
    private static final int G711_CHANNEL_FORMAT = AudioFormat.CHANNEL_OUT_MONO;
    private static final int G711_DATA_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private static final int AUDIO_BUFFER_LENGTH = 4000;

    /**
     * Must run before any transport call: it creates the data socket, and the other sockets and
     * the audio player depend on it. Calling it again replaces the data socket and audio player
     * without closing the previous ones.
     */
    public void setNodeAndInterval(RentavelNvr node, RentavelNvrPlaybackInterval interval) {
        mNode = node;
        mInterval = interval;
        // For example, an offset of 8 hours gives 8 * 60 * 60 = 28800 seconds.
        timezoneOffset = mNode.getTimeZoneOffset() * 60 * 60;
        // This player is passed as the callback. The control socket is not created here; it waits
        // for onDataSocketConnected.
        mDataSocket  = new RentavelPlaybackDataSocket(mNode, mInterval, this, THREADID);

        setStatus(RentavelPlayerStatus.INIT);

        // The smallest AudioTrack buffer for this format is used as the track's buffer. The
        // buffering wrapper adds its own queue on top of it.
        int bufferMin = AudioTrack.getMinBufferSize(G711_SAMPLE_RATE, G711_CHANNEL_FORMAT, G711_DATA_FORMAT);
        mPcmPlayer = new BufferedPcmPlayer(new AndroidPcmPlayer(AudioManager.STREAM_MUSIC, G711_SAMPLE_RATE, G711_CHANNEL_FORMAT, G711_DATA_FORMAT, bufferMin, AudioTrack.MODE_STREAM), AUDIO_BUFFER_LENGTH);
    }

    @Override
    public void resume() {
        if (mDataSocket != null) {
            mDataSocket.Replay();
        }
        if (mControlSocket != null) {
            mControlSocket.resume();
        }
        if (mPcmPlayer != null) {
            mPcmPlayer.play();
        }

        // PLAY is set and broadcast even when no socket exists, for example after stop has cleared
        // them.
        setStatus(RentavelPlayerStatus.PLAY);
    }

    @Override
    public void pause() {
        if (mDataSocket != null) {
            mDataSocket.Pause();
        }
        if (mControlSocket != null) {
            mControlSocket.pause();
        }
        if (mPcmPlayer != null) {
            mPcmPlayer.pause();
        }
        setStatus(RentavelPlayerStatus.PAUSE);
    }

    @Override
    public void stop() {
        if (mDataSocket != null) {
            mDataSocket.close();
        }
        // With the fields cleared, later transport calls do nothing, getDuration returns -1 and
        // getStartTime returns null.
        mDataSocket = null;

        if (mControlSocket != null) {
            mControlSocket.close();
        }
        mControlSocket = null;

        if (mPcmPlayer != null) {
            mPcmPlayer.stop();
        }
        // Once this is null, setAudio and onDataSocketPcm skip audio until setNodeAndInterval
        // creates a new player.
        mPcmPlayer = null;

        setStatus(RentavelPlayerStatus.STOP);
    }

    /**
     * Only the control socket is told to rewind. Before the connection there is none, but REWIND
     * is still set.
     */
    public void rewind() {
        if (mControlSocket != null) {
            mControlSocket.rewind();
        }
        setStatus(RentavelPlayerStatus.REWIND);
    }

    public void setSpeed(RentavelPlaybackSpeed speed) {
        if(mControlSocket != null){
            mControlSocket.setSpeed(speed);
        }
    }

    public void step(boolean forward){
        if(mControlSocket != null){
            mControlSocket.step(forward);
        }
    }

    @Override
    public void seekTo(int time) {
        if(mControlSocket != null){
            mControlSocket.seekTo(time);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isPlaying() {
        return (mStatus == RentavelPlayerStatus.PLAY);
    }

    @Override
    public boolean isPaused() {
        return (mStatus == RentavelPlayerStatus.PAUSE);
    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public DigiMediaPlayerStatus getStatus() {
        return null;
    }

    @Override
    public void setLooping(boolean loop) {

    }

    @Override
    public boolean isLooping() {
        return false;
    }

    /**
     * True only between setNodeAndInterval and the data socket's connection callback.
     */
    @Override
    public boolean isPreparing() {
        return (mStatus == RentavelPlayerStatus.INIT);
    }

    @Override
    public boolean isCompleted() {
        // STOP is treated as completed, whether stop was called explicitly or not.
        return (mStatus == RentavelPlayerStatus.STOP);
    }

    @Override
    public void setPlayerInfo(String user, int serverId, int port, boolean secure, boolean httpPort) {

    }

    @Override
    public void setViewObject(int type, ImageView imageView, Bitmap frame, Bitmap indicator) {

    }

    @Override
    public void getProgress() {

    }

    /**
     * Listeners are notified on every call, even when the status is unchanged.
     */
    private void setStatus(RentavelPlayerStatus status) {
        mStatus = status;
        notifyPlayerUpdate();
    }

    private void notifyPlayerUpdate() {
        Iterator<DigiMediaPlayerListener> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onPlayerUpdate();
        }
    }

    @Override
    public JSONObject getItem() {
        return null;
    }

    @Override
    public Queue<DigiMediaPlayerListener> getListener() {
        return mListeners;
    }

    @Override
    public void addListener(DigiMediaPlayerListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(DigiMediaPlayerListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public RentavelPlayerStatus getPlayerStatus() {
        return mStatus;
    }

    @Override
    public void onDataSocketConnected(RentavelPlaybackDataSocket sender) {
        // The control socket is built from the connected data socket, so control commands only
        // work after this callback.
        mControlSocket = new RentavelPlaybackControlSocket(mNode, mInterval, mDataSocket, THREADID);
        setStatus(RentavelPlayerStatus.PLAY);

        // Audio output starts here as well as in resume.
        if (mPcmPlayer != null) {
            mPcmPlayer.play();
        }
    }

    @Override
    public void onDataSocketImage(Bitmap bitmap, int timeStamp) {
        // The view is used directly, so setView has to be called before the first frame arrives.
        mImageView.setImageBitmap(bitmap);

        // Example: a timestamp of 1028800 with an offset of 28800 gives 1000000 s; with a start
        // time of 999000000 ms (999000 s), the progress is 1000 s. With no start time, the
        // progress equals the absolute time.
        int timeInSecond = timeStamp - timezoneOffset;
        int progressInSecond = (int) (timeInSecond - (getStartTime() != null ? getStartTime().getTime() / 1000 : 0));

        Iterator<DigiMediaPlayerListener> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onProgress(timeInSecond, progressInSecond, getDuration());
        }
    }

    @Override
    public void onDataSocketError(RentavelPlaybackDataSocketError error, String message) {
        setStatus(RentavelPlayerStatus.ERROR);

        // Each loop pass consumes one listener through the single next() in the matching case.
        // Network maps to no-connection, InvalidInfo maps to an item error, and anything else maps
        // to UNKNOWN.
        Iterator<DigiMediaPlayerListener> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            switch (error) {
                case Network:
                    iterator.next().onError(DigiMediaPlayerError.ERROR_NO_NETWORK_CONNECTION, message, 0);
                    break;

                case InvalidInfo:
                    iterator.next().onError(DigiMediaPlayerError.ERROR_ITEM, message, 0);
                    break;

                default:
                    iterator.next().onError(DigiMediaPlayerError.UNKNOWN, message, 0);
                    break;
            }
        }
    }

    public void setView(ImageView imageView) {
        mImageView = imageView;
    }

    /**
     * The socket's duration is rounded to the nearest int; -1 means there is no data socket.
     */
    public int getDuration() {
        if (mDataSocket != null) {
            return (int) Math.round(mDataSocket.getDuration());
        }

        return -1;
    }

    public Date getStartTime() {
        if (mDataSocket != null) {
            return mDataSocket.getStartTime();
        }

        return null;
    }

    public Date getEndTime() {
        if (mDataSocket != null) {
            return mDataSocket.getEndTime();
        }

        return null;
    }

    /**
     * Disabling stops the audio and drops any buffered samples. Enabling takes effect with the
     * next PCM chunk, whose write is followed by play.
     */
    public void setAudio(boolean enable) {
        mPlayAudio = enable;
        if (mPcmPlayer != null && !mPlayAudio) {
            mPcmPlayer.stop();
            mPcmPlayer.flush();
        }
    }

    @Override
    public void onDataSocketPcm(byte[] data, int timeInSecond) {
        // play is called after every write, so audio restarts after setAudio(true) without a
        // separate call.
        if (mPcmPlayer != null && mPlayAudio) {
            mPcmPlayer.write(data, 0 , data.length);
            mPcmPlayer.play();
        }
    }

}
