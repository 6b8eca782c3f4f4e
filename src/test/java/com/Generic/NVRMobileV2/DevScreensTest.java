package com.Generic.NVRMobileV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Generic.NVRMobileV2.components.RentavelSplitFragment;
import com.Generic.NVRMobileV2.node.RentavelNvr;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The developer screens QuadActivity and LiveActivity, opened by their Intents against the stand-in. */
public class DevScreensTest extends NvrTestCase {

	private RentavelNvr current() throws Exception {
		RentavelNvr n = addToPool(nvr);
		RentavelApplication.getInstance().setNvr(n);
		return n;
	}

	private static boolean showsPicture(View v) {
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (showsPicture(((ViewGroup) v).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void quadShowsLivePicturesAndOpensLiveForADoubleTappedChannel() throws Exception {
		current();
		Intent i = new Intent(RentavelApplication.getInstance(), QuadActivity.class).putExtra("channel", 0);
		QuadActivity a = show(QuadActivity.class, i);
		RentavelSplitFragment f = (RentavelSplitFragment) a.getSupportFragmentManager().findFragmentById(R.id.quad_fragment);
		waitFor(() -> showsPicture(f.mChannelViews[0]) && showsPicture(f.mChannelViews[2]));
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_auto_discovery));

		RentavelApplication.getInstance().RECORD_AUDIO_PERMISSION = true;
		f.mChannelViews[3].performClick();
		f.mChannelViews[3].performClick();
		Intent live = shadowOf(a).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(3, live.getIntExtra("channel", -1));
		show(LiveActivity.class, live);
		waitFor(() -> nvr.sipAcks == 1);
	}

	@Test
	public void liveShowsTheRtspPathPlaysAndShowsDebugMessages() throws Exception {
		RentavelNvr n = current();
		Intent i = new Intent(RentavelApplication.getInstance(), LiveActivity.class).putExtra("channel", 2);
		LiveActivity a = show(LiveActivity.class, i);
		String url = ((TextView) a.findViewById(R.id.live_url)).getText().toString();
		assertTrue(url, url.matches("rtsp://admin:1234@127\\.0\\.0\\.1:\\d+/live/3"));
		waitFor(() -> showsPicture(a.findViewById(R.id.live_fragment)));

		nvr.stop();
		n.connect();
		waitFor(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
	}
}
