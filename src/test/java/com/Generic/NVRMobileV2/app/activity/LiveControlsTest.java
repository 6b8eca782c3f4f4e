/*
 * Exercises the live-view controls against the recorder set up by NvrTestCase. Each test calls
 * open, which registers the recorder, sets its split mode and starting page, grants the microphone
 * and taps its home-list row to reach SingleViewActivity or SplitViewActivity. The checks then
 * poll the recorder's recorded state with waitFor rather than reading it once, because the app
 * changes that state asynchronously. This state covers pan, tilt, zoom and movement, audio byte
 * count, SIP ack and bye counts, and RTP packets. find, page, swipeLeft and longPress locate views
 * and feed them synthetic touches. pickPreset compares the shown preset list with the channel's
 * presets before recalling one.
 */
package com.Generic.NVRMobileV2.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.NvrTestCase;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.fragment.MainListFragment;
import com.Generic.NVRMobileV2.components.RentavelSplitFragment;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.widget.TransformableTouchImageView;
import com.Generic.NVRMobileV2.widget.TransformableTouchViewSplit;

import java.util.concurrent.TimeUnit;

import nvr.Nvr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** PTZ and presets, talk-back and SIP speaker channels from the live views, against the stand-in. */
public class LiveControlsTest extends NvrTestCase {

	/** Home screen with the microphone allowed, then a tap on the stand-in in split mode (1 = single view at page). */
	private <T extends Activity> T open(Class<T> screen, int split, int page) throws Exception {
		// Granted on the application before MainActivity is built, so any RECORD_AUDIO check made
		// later succeeds.
		shadowOf(com.Generic.NVRMobileV2.RentavelApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		RentavelNvr n = addToPool(nvr);
		// Split mode and page are set on the pool entry before the row tap, so the live screen
		// opens in that layout at that page.
		n.setSplitMode(split);
		n.setSinglePager(page);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
		// Replays the home screen's last permission request as granted. Both result entries are
		// granted because PERMISSION_GRANTED is 0.
		main.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, 0});
		// Row 0 of the home list is the recorder just added, and tapping it starts the live
		// screen.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MainListFragment) {
				((ListView) f.getView().findViewById(R.id.nvr_list_view)).performItemClick(null, 0, 0);
			}
		}
		return show(screen, shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Depth-first search that returns the first view, the root included, that is an instance of
	 * type, or null when none is.
	 */
	private static <V extends View> V find(View v, Class<V> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		// The loop condition re-checks instanceof on each round, so a leaf view ends the loop at
		// once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Fragment page(Activity a, int pager) {
		ViewPager p = a.findViewById(pager);
		// Returns the adapter's fragment for the pager's current page. The cast assumes a
		// support-library state pager adapter.
		return ((androidx.fragment.app.FragmentStatePagerAdapter) p.getAdapter()).getItem(p.getCurrentItem());
	}

	/** A finger drawn 200 px to the left across the view. */
	private static void swipeLeft(View v) {
		// Event times are 0, 50, 100 and 150 ms, and y stays at 200, so the gesture is purely
		// horizontal and ordered.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, 100, 200, 0));
	}

	/** Long-presses a grid tile and returns its context menu's PTZ item. */
	private static MenuItem longPress(View tile) {
		tile.performLongClick();
		// The context menu is an AlertDialog whose list adapter holds MenuItems. Index 1 is taken,
		// so the PTZ entry must stay second.
		return (MenuItem) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(1);
	}

	private static String[] presets(Nvr.Ch c) {
		// Preset names in the channel map's own order, which the dialog must match entry for
		// entry.
		return c.presets.keySet().toArray(new String[0]);
	}

	/** Opens the preset list and picks the entry at index. */
	private void pickPreset(Activity a, Nvr.Ch c, int index) throws Exception {
		// Clears the dialog record first, so waitFor sees only the preset dialog opened by this
		// click, not an older one.
		ShadowAlertDialog.reset();
		a.findViewById(R.id.ptz_preset).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		String[] shown = new String[d.getItems().length];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = d.getItems()[i].toString();
		}
		assertArrayEquals(presets(c), shown);
		d.clickOnItem(index);
		int[] to = c.presets.get(shown[index]);
		// Each preset maps to pan, tilt and zoom in that order, and the wait ends once the channel
		// reaches all three.
		waitFor(() -> c.pan == to[0] && c.tilt == to[1] && c.zoom == to[2]);
	}

	@Test
	public void singleViewPtzMovesZoomsGoesHomeAndRecallsPresets() throws Exception {
		SingleViewActivity a = open(SingleViewActivity.class, 1, 0);
		// Page 0 of the single view drives nvr.channel(1), the channel all checks below watch.
		Nvr.Ch c = nvr.channel(1);
		a.findViewById(R.id.tab_ptz).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ptz_layout).getVisibility());

		swipeLeft(find(page(a, R.id.single_viewpager_fragment).getView(), TransformableTouchImageView.class));
		// A left swipe pans one step, to pan 1, and ends with a stop once the finger lifts.
		waitFor(() -> c.pan == 1 && c.moving.equals("stop"));
		View zoomIn = a.findViewById(R.id.ptz_zoomin);
		// Holding zoom-in sends a zoomin move, and lifting sends stop.
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> c.zoom == 1 && c.moving.equals("zoomin"));
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> c.moving.equals("stop"));
		// Home returns pan and zoom to 0.
		a.findViewById(R.id.ptz_home).performClick();
		waitFor(() -> c.pan == 0 && c.zoom == 0);
		pickPreset(a, c, 1);

		// a swipe and a pinch that the system cancels stop the camera; the next swipe moves it again
		View v = find(page(a, R.id.single_viewpager_fragment).getView(), TransformableTouchImageView.class);
		// The current pan is saved so the checks are relative: the cancelled swipe adds one step,
		// and the full swipe after the cancelled pinch adds one more.
		int pan = c.pan;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150, 200, 0));
		// ACTION_CANCEL instead of UP, and the camera must still receive its stop.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_CANCEL, 150, 200, 0));
		waitFor(() -> c.pan == pan + 1 && c.moving.equals("stop"));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 200));
		// Second finger down as pointer index 1, shifted into the action's index bits. The pinch
		// is cancelled before any move.
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 100, 200, 200, 200));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 20, 100, 200, 200, 200));
		swipeLeft(v);
		waitFor(() -> c.pan == pan + 2 && c.moving.equals("stop"));
	}

	@Test
	public void gridTilePtzMenuSteersOnlyAPtzCamera() throws Exception {
		// Split mode 4 gives a grid of tiles. Idling one second of main-looper time lets delayed
		// tile work run before the tiles are pressed.
		SplitViewActivity a = open(SplitViewActivity.class, 4, 0);
		Nvr.Ch c = nvr.channel(1);
		RentavelSplitFragment f = (RentavelSplitFragment) page(a, R.id.quad_viewpager_fragment);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Tile 2's channel has no PTZ, so its entry is disabled. The dialog is dismissed before
		// the next long-press.
		assertFalse(longPress(f.mChannelViews[2]).isEnabled());
		ShadowDialog.getLatestDialog().dismiss();

		MenuItem ptz = longPress(f.mChannelViews[0]);
		assertTrue(ptz.isEnabled());
		assertEquals(a.getString(R.string.SplitMenu_PTZ), ptz.getTitle().toString());
		// Choosing item 1 on tile 0 shows the PTZ panel.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ptz_layout).getVisibility());

		// The swipe goes to the tile's own touch view, and it steers channel 1 just as the single
		// view did.
		swipeLeft(find(f.mChannelViews[0], TransformableTouchViewSplit.class));
		waitFor(() -> c.pan == 1 && c.moving.equals("stop"));
		// Preset 0 here, then home must bring all three axes back to 0.
		pickPreset(a, c, 0);
		a.findViewById(R.id.ptz_home).performClick();
		waitFor(() -> c.pan == 0 && c.tilt == 0 && c.zoom == 0);
	}

	@Test
	public void talkBackSendsSoundOnlyWhileOn() throws Exception {
		SingleViewActivity a = open(SingleViewActivity.class, 1, 0);
		shadowOf(a).clickMenuItem(R.id.twoway_audio);
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.twoway_on), shadowOf(a).getOptionsMenu().findItem(R.id.twoway_audio).getTitle().toString());
		// More than 8000 bytes reaching the recorder shows microphone sound is being sent.
		waitFor(() -> nvr.audioBytes.get() > 8000);

		shadowOf(a).clickMenuItem(R.id.twoway_audio);
		ShadowLooper.idleMainLooper();
		// Half a second lets in-flight audio arrive, and the count must then stay fixed for a full
		// second.
		Thread.sleep(500);
		long heard = nvr.audioBytes.get();
		Thread.sleep(1000);
		assertEquals(heard, nvr.audioBytes.get());

		// switched off and left at once: both stops run
		shadowOf(a).clickMenuItem(R.id.twoway_audio);
		waitFor(() -> nvr.audioBytes.get() > heard + 8000);
		shadowOf(a).clickMenuItem(R.id.twoway_audio);
		// Back is pressed straight after the off tap, before idling, so both the toggle's stop and
		// the screen's exit path run. The byte count must again freeze.
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		ShadowLooper.idleMainLooper();
		Thread.sleep(500);
		long last = nvr.audioBytes.get();
		Thread.sleep(1000);
		assertEquals(last, nvr.audioBytes.get());
	}

	@Test
	public void talkBackFromASelectedGridTile() throws Exception {
		SplitViewActivity a = open(SplitViewActivity.class, 4, 0);
		RentavelSplitFragment f = (RentavelSplitFragment) page(a, R.id.quad_viewpager_fragment);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Tapping tile 0 selects it, and talk-back then uses the selected tile's recorder.
		f.mChannelViews[0].performClick();
		waitFor(() -> a.getSelectView() == 0);
		shadowOf(a).clickMenuItem(R.id.twoway_audio);
		waitFor(() -> nvr.audioBytes.get() > 8000);
		shadowOf(a).clickMenuItem(R.id.twoway_audio);
	}

	@Test
	public void sipSpeakerTileCallsWhileSelected() throws Exception {
		SplitViewActivity a = open(SplitViewActivity.class, 4, 0);
		RentavelSplitFragment f = (RentavelSplitFragment) page(a, R.id.quad_viewpager_fragment);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Tile 3 is the SIP speaker channel. Selecting it places a call, seen as one ACK and more
		// than 10 RTP packets.
		f.mChannelViews[3].performClick();
		waitFor(() -> nvr.sipAcks == 1 && nvr.rtpPackets.get() > 10);
		// the speaker hangs up: the call ends and is placed again
		nvr.hangUp();
		// A second ACK means the call was placed again after the hang-up.
		waitFor(() -> nvr.sipAcks == 2);
		// started again while a call runs, as start() does for a selection: the old call ends
		f.StartSipPlayer();
		waitFor(() -> nvr.sipAcks == 3 && nvr.sipByes == 1);
		// Tapping the selected tile deselects it and ends the call, giving the second BYE.
		f.mChannelViews[3].performClick();
		waitFor(() -> nvr.sipByes == 2);

		// deselected by a tap beside the tiles and left at once: the call ends
		f.mChannelViews[3].performClick();
		// Selecting it again places the fourth call.
		waitFor(() -> nvr.sipAcks == 4);
		f.getView().findViewById(R.id.split_layout).performClick();
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		ShadowLooper.idleMainLooper();
		waitFor(() -> nvr.sipByes == 3);
	}

	@Test
	public void sipSpeakerPageCallsInSingleViewUntilLeft() throws Exception {
		// Opened at page 3, the speaker channel. The call starts without any tap, and leaving
		// sends the BYE.
		SingleViewActivity a = open(SingleViewActivity.class, 1, 3);
		waitFor(() -> nvr.sipAcks == 1 && nvr.rtpPackets.get() > 10);
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		waitFor(() -> nvr.sipByes == 1);
	}

	@Test
	public void channelWithoutPtzOrAudioOffersNeither() throws Exception {
		SingleViewActivity a = open(SingleViewActivity.class, 1, 0);
		ImageButton ptz = a.findViewById(R.id.tab_ptz);
		// Page 0 has PTZ, so the icon is ptz_off. On page 2, which has no PTZ, the icon turns
		// ptz_disable and a click leaves the panel hidden.
		assertEquals(R.drawable.ptz_off, shadowOf(ptz.getDrawable()).getCreatedFromResId());
		((ViewPager) a.findViewById(R.id.single_viewpager_fragment)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.ptz_disable, shadowOf(ptz.getDrawable()).getCreatedFromResId());
		ptz.performClick();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ptz_layout).getVisibility());
		// Page 2 also lacks audio: the audio tab shows audio_off_d and the two-way menu item is
		// disabled.
		assertEquals(R.drawable.audio_off_d, shadowOf(((ImageButton) a.findViewById(R.id.tab_audio)).getDrawable()).getCreatedFromResId());
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.twoway_audio).isEnabled());
	}
}
