/*
 * Plays the test recorder's MJPEG stream from camera 1 into an ImageView, with frames arriving
 * before the views are on screen. A stop while a frame waits must still leave a shown frame with a
 * 640:360 ratio and the loading bar gone, and resume must bring frames back. Native graphics mode
 * lets real bitmaps be decoded.
 */
package com.rentavel.lib.connection.decoder.mjpeg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Generic.NVRMobileV2.NvrTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegImageViewPlayerTest extends NvrTestCase {
	@Test
	public void showsTheRecordersMjpegStream() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout frame = new FrameLayout(activity);
		ImageView image = new ImageView(activity);
		ProgressBar loading = new ProgressBar(activity);
		// The image is laid out at 400x300, while the shown bitmap's ratio is checked against
		// 640:360 below, so the ratio is not taken from the view size.
		frame.addView(image, 400, 300);
		frame.addView(loading);
		MjpegImageViewPlayer player = new MjpegImageViewPlayer();
		player.setView(image);
		player.setLinkView(loading, null);
		player.setPlayerInfo("http://" + ACCOUNT + ":" + PASSWORD + "@127.0.0.1:" + nvr.port + "/mjpeg?camera=1&stream=1", 0, 0, false, false);
		// frames arrive before the views are laid out, as when a caller starts the player in onCreate
		Thread.sleep(1000);
		activity.setContentView(frame);
		// The inherited waitFor polls until a frame has been set on the image after the content
		// view appears.
		waitFor(() -> image.getDrawable() != null);
		// stopped while a frame waits for the screen
		Thread.sleep(500);
		player.stop();
		ShadowLooper.idleMainLooper();
		android.graphics.Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Cross-multiplied to avoid integer division: height/width must equal 360/640, so 640x360
		// and 320x180 both pass.
		assertEquals(640 * shown.getHeight(), 360 * shown.getWidth());
		assertEquals(View.GONE, loading.getVisibility());
		// resumed, it shows frames again
		image.setImageDrawable(null);
		player.resume();
		waitFor(() -> image.getDrawable() != null);
		player.stop();
	}
}
