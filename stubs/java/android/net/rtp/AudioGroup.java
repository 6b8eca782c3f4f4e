// Stand-in for android.net.rtp.AudioGroup, which can't be had here (gone from SDK 35): reads the microphone with AudioRecord and feeds its streams 20 ms frames.
package android.net.rtp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioGroup {

	public static final int MODE_NORMAL = 2;

	private static final String TAG = "AudioGroup";
	private static final int SAMPLE_RATE = 8000;
	private static final int FRAME_SAMPLES = 160;

	private final List<AudioStream> mStreams = new CopyOnWriteArrayList<AudioStream>();
	private int mMode = MODE_NORMAL;
	private Thread mThread = null;

	public AudioGroup() {
	}

	/**
	 * Audio is sent only in MODE_NORMAL.
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * Removes all streams, which stops the microphone.
	 */
	public void clear() {
		for (AudioStream stream : mStreams) {
			stream.join(null);
		}
	}

	synchronized void add(AudioStream stream) {
		mStreams.add(stream);
		if (mThread == null) {
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					record();
				}
			}, TAG);
			mThread.start();
		}
	}

	synchronized void remove(AudioStream stream) {
		mStreams.remove(stream);
		if (mStreams.isEmpty()) {
			mThread = null;
		}
	}

	private synchronized boolean isRunning() {
		return mThread == Thread.currentThread();
	}

	private void record() {
		int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_SAMPLES * 2);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		short[] frame = new short[FRAME_SAMPLES];
		long start = System.currentTimeMillis();
		long frames = 0;
		try {
			record.startRecording();
			while (isRunning()) {
				int count = record.read(frame, 0, FRAME_SAMPLES);
				if (count <= 0) {
					Log.e(TAG, "AudioRecord read failed: " + count);
					break;
				}
				if (mMode == MODE_NORMAL) {
					for (AudioStream stream : mStreams) {
						stream.send(frame, count);
					}
				}
				// Keeps the real-time pace even if the source returns faster than it records.
				frames += count;
				long wait = start + frames * 1000 / SAMPLE_RATE - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Audio capture stopped", e);
		} finally {
			record.release();
		}
	}
}
