package com.rentavel.lib.audio;

/**
 * PCM output in the manner of android.media.AudioTrack. Positions are in frames (one sample per
 * channel).
 */
public interface DigiPcmPlayer {

	public int write(byte[] data, int offset, int size);

	public void play();

	public void pause();

	public void stop();

	/**
	 * Discards data written but not yet played.
	 */
	public void flush();

	public void release();

	public int getPlaybackHeadPosition();

	/**
	 * The head position reached once everything written so far has played.
	 */
	public int getEndMark();

	/**
	 * Bytes in one frame, e.g. 4 for 16-bit stereo.
	 */
	public int getFrameSize();

	public void setNotificationMarkerPosition(int markerInFrames);

	public void setPositionNotificationPeriod(int periodInFrames);

	public void setPlaybackPositionUpdateListener(OnPlaybackPositionUpdateListener listener);
}
