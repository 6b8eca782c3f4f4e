/*
 * Shows a motion JPEG URL in an ImageView through the media player interface. setPlayerInfo stores
 * the URL and starts a background thread that opens the stream and decodes frames scaled to the
 * view's current size. Each frame is posted to the UI thread, and after a failure the thread
 * reconnects following a one-second pause until stop or pause clears its flags. bLockPost keeps at
 * most one posted frame pending, and frames decoded meanwhile are recycled. The thread reads the
 * image view and loading bar without null checks, so setView and setLinkView come first.
 */
package com.rentavel.lib.connection.decoder.mjpeg;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentavel.lib.player.DigiMediaPlayerInterface;
import com.rentavel.lib.player.DigiMediaPlayerListener;
import com.rentavel.lib.player.DigiMediaPlayerStatus;
import com.rentavel.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * This class directly reads the MotionJpeg stream and puts it in the imageView
 *
 */
public class MjpegImageViewPlayer implements DigiMediaPlayerInterface {
	private Handler mHandler = new Handler();
	private DecodeMotionJpegThread mDecodeThread;
	private String mUrl;
	private ProgressBar mLoading;
	private ImageView mImageView;
	private TextView mConnectView;
	private boolean isPlaying = false;
	/**
	 * True while a posted frame is not yet shown. The decode thread sets it, and the posted
	 * runnable or the error path clears it.
	 */
	boolean bLockPost = false;
	public boolean unLockMsg = true;

	private Queue<DigiMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<DigiMediaPlayerListener>();

	@Override
	public void release() {
		stop();
	}

	@Override
	public Queue<DigiMediaPlayerListener> getListener() {
		return mListeners;
	}

	@Override
	public void addListener(DigiMediaPlayerListener listener) {
		mListeners.add(listener);
	}
	
	@Override
	public void removeListener(DigiMediaPlayerListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void setViewObject(int decodeId, ImageView hardwareDecodeView,
			Bitmap hardwareDecodeOnBitmap, Bitmap hardwareDecodeOffBitmap) {
	}
	
	@Override
	public void setPlayerInfo(String url, int codecType, int stream,
			boolean isTCP, boolean supportHardwareDecode) {
		// Only the URL is used, and playback starts at once.
		mUrl = url;
		this.resume();
	}

	@Override
	public void pause() {
		this.stop();
	}

	@Override
	public void resume() {
		// Does nothing while a thread exists, so repeated calls never start a second decoder.
		if (mDecodeThread == null) {
			mDecodeThread = new DecodeMotionJpegThread();
			mDecodeThread.start();
		}
	}

	@Override
	public void setVolume(int volume) {
	}

	@Override
	public void seekTo(int msec) {
	}

	@Override
	public void setLooping(boolean looping) {
	}

	@Override
	public boolean isPlaying() {
		return isPlaying;
	}

	@Override
	public boolean isPaused() {
		return true;
	}

	@Override
	public boolean isLooping() {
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
	public void stop() {
		// Only clears the thread's flags. The old thread finishes its current read, and may still
		// be running when a later resume starts a new one.
		if (mDecodeThread != null)
			mDecodeThread.stopThread();
		mDecodeThread = null;
	}
	
	public void setView(ImageView image) {
		mImageView = image;
	}

	public void setLinkView(ProgressBar loadingView, TextView connectView) {
		mLoading = loadingView;
		mConnectView = connectView;
	}

	public void UnLockPost() {
		bLockPost = false;
	}



	@Override
	public DigiMediaPlayerStatus getStatus() {
		return null;
	}

	@Override
	public int getVolume() {
		return 0;
	}

	private class DecodeMotionJpegThread extends Thread {
		/**
		 * Decoding ends the inner frame loop and ReLink ends the outer reconnect loop. stopThread
		 * clears both.
		 */
		private boolean Decoding = true;
		private boolean ReLink = true;

		public void stopThread() {
			ReLink = false;
			Decoding = false;
		}

		public void run() {

			Bitmap bitmap;
			MjpegInputStream mjis;
			InputStream is;
			
			// With no URL the thread returns at once.
			if (mUrl != null) {
				while (ReLink) {
					is = null;
					mjis = null;
					try {
						// Connection errors are swallowed and leave is null. The outer loop then
						// retries straight away, without the one-second sleep.
						InputStream connection = UrlUtil.getInputStream(mUrl);
						mjis = new MjpegInputStream(connection);
						Decoding = true;
						is = connection;
					} catch (Exception e) {

					}
					if (is != null) {
						while (Decoding) {
							try {
								bitmap = mjis.readMjpegFrame(mImageView.getWidth(), mImageView.getHeight());
								// A frame arriving while another is still pending is not posted.
								if (bitmap != null && (!bLockPost) ) {
									bLockPost = true;

									final Drawable frameDrawable = new BitmapDrawable(bitmap);
									mImageView.post(new Runnable() {
										public void run() {
											// Checked on the UI thread so that a frame posted just
											// before stop or an error is not shown afterwards.
											if (Decoding) {
												mImageView.setImageDrawable(frameDrawable);
												frameDrawable.setCallback(null);
												if (mLoading
														.getVisibility() == View.VISIBLE)
													mLoading.setVisibility(View.GONE);
											}
											// Runs whether or not the frame was shown, so posting
											// can resume.
											UnLockPost();
										}

									});
								} else if (bitmap != null) {
									// Dropped frames are recycled at once to free their pixel
									// memory.
									bitmap.recycle();
									System.gc();
								}

							} catch (Exception e) {
								// Any exception, including end of stream or a missing frame start,
								// clears the lock and shows the loading bar. It also ends the
								// inner loop, which leads to a reconnect.
								UnLockPost();
								if (mLoading.getVisibility() == View.GONE)
									mHandler.post(new Runnable() {
										public void run() {
											mImageView.setImageDrawable(null);
											mLoading.setVisibility(View.VISIBLE);

										}
									});
								Decoding = false;
							}
						} // end of while(decode)

						// Both the parser and the raw connection are closed before reconnecting.
						try {
							mjis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						System.gc();

						try {
							// One-second back-off between reconnects after a successful
							// connection.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} // end of while(relink)
			}
			super.run();
		}
	}

	@Override
	public JSONObject getItem() {
		return null;
	}

	@Override
	public void getProgress() {
		
	}


}
