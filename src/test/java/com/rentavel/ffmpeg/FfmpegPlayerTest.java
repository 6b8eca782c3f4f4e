/*
 * Exercises the nine FFmpeg decoder singletons and FfmpegImageViewPlayer against an RTSP address
 * that cannot be opened. In the first test a loopback socket accepts connections but never
 * answers. Each decoder must refuse a second open while one is pending, report the first open's
 * failure, and then accept a fresh open whose failure arrives on a thread named DecodeOpen-. The
 * second test points a player at a closed port, waits for its one error, moves it to index 8 and
 * stops it, then checks that a released player makes no further updates or errors.
 */
package com.rentavel.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentavel.lib.player.DigiMediaPlayerError;
import com.rentavel.lib.player.DigiMediaPlayerListener;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The live players' decoders on a stream that cannot be opened: a recorder port that answers nothing, then none. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegPlayerTest {
	/** Counts one open's answers and keeps the thread of the last one. */
	private static class Answer implements FfmpegDecoderOpenCallback {
		/**
		 * failed counts failure callbacks, done is released by the first answer of either kind,
		 * and thread is volatile because the decoder's thread writes it while the test thread
		 * reads it.
		 */
		final AtomicInteger failed = new AtomicInteger();
		final CountDownLatch done = new CountDownLatch(1);
		volatile String thread;

		@Override
		public void onFfmpegDecoderOpened() {
			done.countDown();
		}

		@Override
		public void onFfmpegDecoderOpenFailed() {
			// Null before this runs, so a null thread right after open shows no failure has been
			// reported yet.
			thread = Thread.currentThread().getName();
			failed.incrementAndGet();
			done.countDown();
		}
	}

	@Test
	public void eachDecoderAnswersItsOwnOpenAndOpensAgainAfterAFailedOne() throws Exception {
		FfmpegDecoderInrerface[] decoders = { FfmpegDecoder.getInstance(), FfmpegDecoder1.getInstance(), FfmpegDecoder2.getInstance(),
				FfmpegDecoder3.getInstance(), FfmpegDecoder4.getInstance(), FfmpegDecoder5.getInstance(), FfmpegDecoder6.getInstance(),
				FfmpegDecoder7.getInstance(), FfmpegDecoderSingle.getInstance() };
		// Port 0 picks a free port on loopback with a backlog of 1; nothing is ever written to the
		// accepted sockets, so each open ends in failure.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "rtsp://127.0.0.1:" + silent.getLocalPort() + "/live/1";
			for (FfmpegDecoderInrerface d : decoders) {
				Answer first = new Answer(), second = new Answer(), third = new Answer();
				// accept below returns once this decoder connects, showing the first open is in
				// progress.
				d.open(url, 0, true, false, first, 1);
				try (Socket opening = silent.accept()) {
					// a second open while the first one waits is refused at once
					d.open(url, 0, true, false, second, 1);
					assertEquals(1, second.failed.get());
				}
				// After the accepted socket is closed, the first open must fail within 10 s, and
				// the refused second open must still have failed only once.
				assertTrue(first.done.await(10, TimeUnit.SECONDS));
				assertEquals(1, first.failed.get());
				assertEquals(1, second.failed.get());

				// the failed decoder is idle again: the next open is tried, not refused
				d.open(url, 0, true, false, third, 1);
				// Unlike the refused second open, this one has not failed by the time open
				// returns.
				assertNull(third.thread);
				// Accepting the third connection and closing it at once makes that open fail, and
				// its callback must run on a DecodeOpen- thread.
				silent.accept().close();
				assertTrue(third.done.await(10, TimeUnit.SECONDS));
				assertTrue(third.thread.startsWith("DecodeOpen-"));
			}
		}
	}

	@Test
	public void gridPlayerMovedToTheSingleDecoderStopsAndAReleasedOneStaysQuiet() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FfmpegImageViewPlayer player = new FfmpegImageViewPlayer();
		player.setView(new ImageView(activity));
		player.setLinkView(new ProgressBar(activity), new TextView(activity));
		ImageView indicator = new ImageView(activity);
		player.setViewObject(0, indicator, null, null);
		AtomicInteger updates = new AtomicInteger(), errors = new AtomicInteger();
		player.addListener(new DigiMediaPlayerListener() {
			public void onPlayerComplete() {}
			public void onError(DigiMediaPlayerError type, String title, int code) { errors.incrementAndGet(); }
			public void onPlayerDestroy() {}
			public void onProgress(int current, int secondary, int total) {}
			public void onVolume(int volume, int max) {}
			public void onPlayerUpdate() { updates.incrementAndGet(); }
		});
		int closed;
		// Binding and then closing a server socket yields a port number with nothing listening on
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		String url = "rtsp://127.0.0.1:" + closed + "/live/1";
		player.setPlayerInfo(url, 0, 0, true, false);
		// Polls for up to 10 s, giving the looper 100 ms at a time so posted errors reach the
		// listener; exactly one error is expected.
		for (long end = System.currentTimeMillis() + 10000; errors.get() == 0 && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertEquals(1, errors.get());

		// the view now shows the single decoder's stream; the grid decoder it played on still stops
		player.setViewObject(8, indicator, null, null);
		// stop must still reach the grid decoder the player started on before the move.
		player.stop();

		// a released player plays no more, whether its retry was pending or not
		player.setPlayerInfo(url, 0, 0, true, false);
		// Released straight after a new setPlayerInfo; 5 s of looper time plus 500 ms of real time
		// must then bring no update and no second error.
		player.release();
		int before = updates.get();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Thread.sleep(500);
		assertEquals(before, updates.get());
		assertEquals(1, errors.get());
	}
}
