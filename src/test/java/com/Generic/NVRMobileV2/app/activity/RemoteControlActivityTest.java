/*
 * Drives the remote control screen, which sends display commands to the recorder, against the Nvr
 * server whose fields record what arrived (screenMode, selected, mute, fullscreen, sequential,
 * per-channel tilt and moving, digitalZoom, snapshots). openRemote reaches RemoteControlActivity
 * from the home screen's Remote page and keeps its controller, so a test can recreate the
 * activity. button, shows, touch and mode press and read its controls. Most steps check both ends,
 * the server field and the button icon or mode label, inside waitFor because replies come back on
 * other threads.
 */
package com.Generic.NVRMobileV2.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.NvrTestCase;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.app.fragment.RemoteControlFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class RemoteControlActivityTest extends NvrTestCase {
	private RemoteControlActivity activity;
	/**
	 * activity is replaced after screen.recreate(), so the helpers always read the current one
	 * from the field.
	 */
	private ActivityController<RemoteControlActivity> screen;

	/** Home screen, Remote page, tap the stand-in: the activity it starts, with its one tab. */
	private void openRemote() throws Exception {
		addToPool(nvr);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof RemoteControlFragment) {
				ListView list = f.getView().findViewById(R.id.nvr_list_view);
				list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			}
		}
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(RemoteControlActivity.class.getName(), started.getComponent().getClassName());
		screen = Robolectric.buildActivity(RemoteControlActivity.class, started).setup();
		activity = screen.get();
		ActionBar bar = activity.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(1, bar.getTabCount());
		assertEquals(activity.getString(R.string.title_live).toUpperCase(), bar.getTabAt(0).getText().toString());
	}

	private ImageButton button(int id) {
		return activity.findViewById(id);
	}

	private boolean shows(int id, int drawable) {
		return shadowOf(button(id).getDrawable()).getCreatedFromResId() == drawable;
	}

	/**
	 * Sends a bare touch event at the origin, then advances the main looper by 400 ms so handlers
	 * posted with a delay run.
	 */
	private void touch(int id, int action) {
		button(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private String mode() {
		return ((TextView) activity.findViewById(R.id.display_mode)).getText().toString();
	}

	@Test
	public void drivesTheRecordersDisplay() throws Exception {
		openRemote();
		// Labels share the dialog's item order, so item 19 and item 0 show modes[19] and modes[0];
		// the server starts in the mode labeled modes[3].
		String[] modes = activity.getResources().getStringArray(R.array.display_mode_array);
		waitFor(() -> mode().equals(modes[3]));

		activity.findViewById(R.id.display_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(19);
		// Item 19 sets the server's screenMode to 64 and item 0 sets it to 1.
		waitFor(() -> nvr.screenMode == 64 && mode().equals(modes[19]));
		activity.findViewById(R.id.display_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> nvr.screenMode == 1 && mode().equals(modes[0]));

		// Right and left move the selection between channels 1 and 2; channel 2 shows ptz_disable,
		// channel 1 ptz_off.
		touch(R.id.btn_right, MotionEvent.ACTION_DOWN);
		waitFor(() -> nvr.selected == 2 && shows(R.id.btn_ptz, R.drawable.ptz_disable));
		touch(R.id.btn_left, MotionEvent.ACTION_DOWN);
		waitFor(() -> nvr.selected == 1 && shows(R.id.btn_ptz, R.drawable.ptz_off));

		button(R.id.btn_audio).performClick();
		waitFor(() -> nvr.mute && shows(R.id.btn_audio, R.drawable.audio_mute));
		button(R.id.btn_audio).performClick();
		waitFor(() -> !nvr.mute && shows(R.id.btn_audio, R.drawable.audio_on));

		button(R.id.btn_fullscreen).performClick();
		waitFor(() -> nvr.fullscreen && shows(R.id.btn_fullscreen, R.drawable.btn_fullsrceen_off));
		// In full screen the snapshot button has no click listener.
		assertFalse(button(R.id.btn_snapshot).hasOnClickListeners());
		button(R.id.btn_fullscreen).performClick();
		waitFor(() -> !nvr.fullscreen && shows(R.id.btn_fullscreen, R.drawable.btn_fullsrceen));

		button(R.id.btn_autoplay).performClick();
		waitFor(() -> nvr.sequential && shows(R.id.btn_autoplay, R.drawable.autoplay_on));
		button(R.id.btn_autoplay).performClick();
		waitFor(() -> !nvr.sequential && shows(R.id.btn_autoplay, R.drawable.autoplay_off));

		button(R.id.btn_ptz).performClick();
		assertEquals(true, shows(R.id.btn_ptz, R.drawable.ptz_on));
		touch(R.id.btn_up, MotionEvent.ACTION_DOWN);
		// With PTZ on, pressing up tilts channel 1 and releasing sends stop.
		waitFor(() -> nvr.channel(1).tilt == 1 && nvr.channel(1).moving.equals("up"));
		touch(R.id.btn_up, MotionEvent.ACTION_UP);
		waitFor(() -> nvr.channel(1).moving.equals("stop"));
		button(R.id.btn_ptz).performClick();

		touch(R.id.btn_zoom_in, MotionEvent.ACTION_DOWN);
		// Zoom in reacts to a touch like the arrows, and snapshot is counted on the server.
		waitFor(() -> nvr.digitalZoom == 1);
		button(R.id.btn_snapshot).performClick();
		waitFor(() -> nvr.snapshots == 1);

		// turned, the screen is made again: Resync asks the recorder for the mode changed on it
		screen.recreate();
		activity = screen.get();
		waitFor(() -> mode().equals(modes[0]));
		// Set on the server only, screenMode 64 reaches the label only after Resync asks for it.
		nvr.screenMode = 64;
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_resync));
		waitFor(() -> mode().equals(modes[19]));
	}

	@Test
	public void recorderWithoutRemoteDisplayDisablesTheControls() throws Exception {
		// With localDisplay false the full-screen button and mode row lose their listeners, the
		// mode label stays empty and snapshot shows snapshot_disable.
		nvr.localDisplay = false;
		openRemote();
		waitFor(() -> !button(R.id.btn_fullscreen).hasOnClickListeners());
		assertEquals("", mode());
		assertFalse(activity.findViewById(R.id.display_layout).hasOnClickListeners());
		assertEquals(true, shows(R.id.btn_snapshot, R.drawable.snapshot_disable));

		// the home screen left and shown again: its Remote list is redrawn as often as before for a change of the pool
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewPager) home.get().findViewById(R.id.pager)).setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		int[] redraws = {0};
		for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof RemoteControlFragment) {
				((ListView) f.getView().findViewById(R.id.nvr_list_view)).getAdapter().registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						redraws[0]++;
					}
				});
			}
		}
		RentavelApplication.getInstance().getNvrPool().addNvr(info(nvr, PASSWORD));
		// once is the redraw count for one pool change; after pause and resume a second change
		// must add exactly as many, giving 2 * once.
		int once = redraws[0];
		assertTrue(once > 0);
		home.pause().resume();
		RentavelApplication.getInstance().getNvrPool().addNvr(info(nvr, PASSWORD));
		assertEquals(2 * once, redraws[0]);
	}
}
