package com.rentavel.lib.audio;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Queues written PCM and feeds the target player from its own thread, so write never blocks the
 * caller. At most bufferLength writes are queued; when full, the oldest is dropped.
 */
public class BufferedPcmPlayer implements DigiPcmPlayer {

	private final DigiPcmPlayer mTarget;
	private final int mBufferLength;
	private final LinkedList<byte[]> mQueue = new LinkedList<byte[]>();
	private int mQueuedBytes = 0;
	private Thread mThread = null;

	public BufferedPcmPlayer(DigiPcmPlayer target, int bufferLength) {
		mTarget = target;
		mBufferLength = bufferLength;
	}

	@Override
	public synchronized int write(byte[] data, int offset, int size) {
		if (mQueue.size() >= mBufferLength) {
			mQueuedBytes -= mQueue.removeFirst().length;
		}
		mQueue.addLast(Arrays.copyOfRange(data, offset, offset + size));
		mQueuedBytes += size;
		notifyAll();
		return size;
	}

	@Override
	public synchronized void play() {
		mTarget.play();
		if (mThread == null) {
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					feed();
				}
			}, "BufferedPcmPlayer");
			mThread.start();
		}
	}

	private void feed() {
		while (true) {
			byte[] data;
			synchronized (this) {
				while (mThread == Thread.currentThread() && mQueue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mThread != Thread.currentThread()) {
					return;
				}
				data = mQueue.removeFirst();
				mQueuedBytes -= data.length;
			}
			// Blocks while the target's own buffer is full.
			mTarget.write(data, 0, data.length);
		}
	}

	@Override
	public void pause() {
		mTarget.pause();
	}

	/**
	 * Ends the feeding thread; play starts a new one.
	 */
	@Override
	public void stop() {
		synchronized (this) {
			mThread = null;
			notifyAll();
		}
		mTarget.stop();
	}

	@Override
	public void flush() {
		synchronized (this) {
			mQueue.clear();
			mQueuedBytes = 0;
		}
		mTarget.flush();
	}

	@Override
	public void release() {
		synchronized (this) {
			mThread = null;
			mQueue.clear();
			mQueuedBytes = 0;
			notifyAll();
		}
		mTarget.release();
	}

	@Override
	public int getPlaybackHeadPosition() {
		return mTarget.getPlaybackHeadPosition();
	}

	/**
	 * The target's end mark plus the frames still queued here.
	 */
	@Override
	public synchronized int getEndMark() {
		return mTarget.getEndMark() + mQueuedBytes / mTarget.getFrameSize();
	}

	@Override
	public int getFrameSize() {
		return mTarget.getFrameSize();
	}

	@Override
	public void setNotificationMarkerPosition(int markerInFrames) {
		mTarget.setNotificationMarkerPosition(markerInFrames);
	}

	@Override
	public void setPositionNotificationPeriod(int periodInFrames) {
		mTarget.setPositionNotificationPeriod(periodInFrames);
	}

	@Override
	public void setPlaybackPositionUpdateListener(OnPlaybackPositionUpdateListener listener) {
		mTarget.setPlaybackPositionUpdateListener(listener);
	}
}
