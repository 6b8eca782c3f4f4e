package com.rentavel.lib.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * DigiPcmPlayer on an AudioTrack; the arguments are those of the AudioTrack constructor.
 */
public class AndroidPcmPlayer implements DigiPcmPlayer {

	private final AudioTrack mTrack;
	private final int mFrameSize;
	private int mWrittenFrames = 0;

	public AndroidPcmPlayer(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) {
		mTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
		// CHANNEL_OUT_MONO has one bit set, CHANNEL_OUT_STEREO two.
		mFrameSize = Integer.bitCount(channelConfig) * (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
	}

	@Override
	public int write(byte[] data, int offset, int size) {
		int written = mTrack.write(data, offset, size);
		if (written > 0) {
			synchronized (this) {
				mWrittenFrames += written / mFrameSize;
			}
		}
		return written;
	}

	@Override
	public void play() {
		mTrack.play();
	}

	@Override
	public void pause() {
		mTrack.pause();
	}

	@Override
	public synchronized void stop() {
		mTrack.stop();
		// A stopped track starts again from head position 0.
		mWrittenFrames = 0;
	}

	@Override
	public synchronized void flush() {
		mTrack.flush();
		mWrittenFrames = 0;
	}

	@Override
	public void release() {
		mTrack.release();
	}

	@Override
	public int getPlaybackHeadPosition() {
		return mTrack.getPlaybackHeadPosition();
	}

	@Override
	public synchronized int getEndMark() {
		return mWrittenFrames;
	}

	@Override
	public int getFrameSize() {
		return mFrameSize;
	}

	@Override
	public void setNotificationMarkerPosition(int markerInFrames) {
		mTrack.setNotificationMarkerPosition(markerInFrames);
	}

	@Override
	public void setPositionNotificationPeriod(int periodInFrames) {
		mTrack.setPositionNotificationPeriod(periodInFrames);
	}

	@Override
	public void setPlaybackPositionUpdateListener(final OnPlaybackPositionUpdateListener listener) {
		if (listener == null) {
			mTrack.setPlaybackPositionUpdateListener(null);
			return;
		}
		mTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override
			public void onMarkerReached(AudioTrack track) {
				listener.onMarkerReached(AndroidPcmPlayer.this);
			}

			@Override
			public void onPeriodicNotification(AudioTrack track) {
				listener.onPeriodicNotification(AndroidPcmPlayer.this);
			}
		});
	}
}
