/*
 * Drives the live-view screens under Robolectric against the recorder server inherited from
 * NvrTestCase. Each test starts with open, which adds that server to the pool, presets its split
 * mode and page, taps it in the home list and shows the activity that tap starts. The helpers
 * page, picture, tile, single and singleView then read back the fragment on a ViewPager's current
 * page and the bitmap its image view draws. The helper choose walks long-press context menus by
 * title. Pictures, sound and stream changes arrive on other threads, so the tests check them
 * through waitFor instead of asserting at once.
 */
package com.Generic.NVRMobileV2.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.NvrTestCase;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.app.fragment.MainListFragment;
import com.Generic.NVRMobileV2.app.fragment.SnapshotDialog;
import com.Generic.NVRMobileV2.components.RentavelLiveFragment;
import com.Generic.NVRMobileV2.components.RentavelSplitFragment;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.rentavel.ffmpeg.FfmpegBasePlayer;
import com.rentavel.ffmpeg.FfmpegDecoderSingle;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/** Live video from the stand-in: grid, single view, audio, stream switch, de-warp, snapshot, reconnect. */
public class LiveViewTest extends NvrTestCase {
	/**
	 * Pool entry created by open; its split mode and single page are set before the home screen
	 * starts, and the tests later read remembered pager, stream and dewarp state back from it.
	 */
	private RentavelNvr mNvr;
	/** Home screen with microphone and storage allowed, then a tap on the stand-in (split 1 = single view at page). */
	private <T extends Activity> T open(Class<T> screen, int split, int page) throws Exception {
		// Granting both permissions before the home screen is built lets sound and snapshots run
		// without a prompt.
		shadowOf(RentavelApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mNvr = addToPool(nvr);
		// Set before MainActivity exists, so the screen the tap opens starts at this layout and
		// page.
		mNvr.setSplitMode(split);
		mNvr.setSinglePager(page);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Delivers the permission callback by hand with empty arrays, since Robolectric shows no
		// prompt that would answer it.
		main.onRequestPermissionsResult(0, new String[0], new int[0]);
		// Only MainListFragment holds the NVR list; clicking position 0 taps its first row, the
		// entry just added.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MainListFragment) {
				((ListView) f.getView().findViewById(R.id.nvr_list_view)).performItemClick(null, 0, 0);
			}
		}
		// The tap only records the start intent in the shadow; show turns it into a running
		// activity of the requested class.
		return show(screen, shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Asks the pager's FragmentStatePagerAdapter for the fragment at the current position; callers
	 * read its view and fields, so they rely on getItem giving the fragment on screen.
	 */
	private static Fragment page(Activity a, int pager) {
		ViewPager p = a.findViewById(pager);
		return ((FragmentStatePagerAdapter) p.getAdapter()).getItem(p.getCurrentItem());
	}

	/** The decoded picture an image view shows, or null. */
	private static Bitmap picture(ImageView v) {
		// Yields a bitmap only for a BitmapDrawable whose bitmap exists and is not recycled, so a
		// wait for a non-null picture ends only on a drawable frame.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null
				&& !((BitmapDrawable) v.getDrawable()).getBitmap().isRecycled()
				? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	private static Bitmap tile(RentavelSplitFragment f, int i) {
		// Each entry of mChannelViews is one tile whose ImageView with id image receives that
		// channel's frames.
		return picture((ImageView) f.mChannelViews[i].findViewById(R.id.image));
	}

	private static ImageView singleView(Activity a) {
		// In single view the picture is the first child of live_layout in the current page's
		// fragment.
		return (ImageView) ((ViewGroup) page(a, R.id.single_viewpager_fragment).getView().findViewById(R.id.live_layout)).getChildAt(0);
	}

	private static Bitmap single(Activity a) {
		// A page not yet created has no view; returning null then instead of throwing lets this be
		// polled while the pager settles after a swipe.
		return page(a, R.id.single_viewpager_fragment).getView() == null ? null : picture(singleView(a));
	}

	/** Long-presses the view and picks the context menu entries with these titles, one menu after the other. */
	private static void choose(View v, String... titles) {
		// The long press opens the first menu as a dialog, and each click opens the next level as
		// the newest dialog, so every title is looked up in the latest dialog afresh.
		v.performLongClick();
		for (String title : titles) {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			ListAdapter items = d.getListView().getAdapter();
			int i = 0;
			// Titles match by exact text, so callers pass strings taken from the app's resources.
			while (!((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
				i++;
			}
			shadowOf(d).clickOnItem(i);
		}
	}

	@Test
	public void tapOnNvrShowsLiveGridWithLayoutsPagesAndSlideShow() throws Exception {
		// Interval 1 lets the slideshow turn the page within one wait.
		RentavelApplication.getInstance().setSlideInterval(1);
		SplitViewActivity a = open(SplitViewActivity.class, 4, 0);
		ViewPager pager = a.findViewById(R.id.quad_viewpager_fragment);
		RentavelSplitFragment f = (RentavelSplitFragment) page(a, R.id.quad_viewpager_fragment);
		// At split 4 one page holds every channel, so the adapter has a single page of four tiles.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(4, f.mChannelViews.length);
		waitFor(() -> tile(f, 0) != null && tile(f, 1) != null && tile(f, 2) != null);
		// Grid tiles show the sub stream at 320 pixels wide; single view and the main stream give
		// 640.
		assertEquals(320, tile(f, 0).getWidth());

		// Split 2 halves each page, so the same channels spread over two pages.
		shadowOf(a).clickMenuItem(R.id.action_split2);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Page 2", pager.getAdapter().getPageTitle(1).toString());
		RentavelSplitFragment half = (RentavelSplitFragment) page(a, R.id.quad_viewpager_fragment);
		assertEquals(2, half.mChannelViews.length);
		waitFor(() -> tile(half, 1) != null);

		shadowOf(a).clickMenuItem(R.id.slide);
		// The slide menu item starts the slideshow, which advances the pager by itself; the wait
		// ends once page 1 is current.
		waitFor(() -> pager.getCurrentItem() == 1);
		RentavelSplitFragment next = (RentavelSplitFragment) page(a, R.id.quad_viewpager_fragment);
		waitFor(() -> tile(next, 0) != null);
		// The page the slideshow reached is remembered on the entry as its split pager.
		assertEquals(1, mNvr.getSplitPager());
	}

	@Test
	public void doubleTapOnTileShowsThatChannelAloneToSwipeZoomAndFullScreen() throws Exception {
		SplitViewActivity grid = open(SplitViewActivity.class, 4, 0);
		RentavelSplitFragment f = (RentavelSplitFragment) page(grid, R.id.quad_viewpager_fragment);
		waitFor(() -> tile(f, 1) != null);
		// Two clicks in a row count as a double tap and start SingleViewActivity for tile 1.
		f.mChannelViews[1].performClick();
		f.mChannelViews[1].performClick();
		SingleViewActivity a = show(SingleViewActivity.class, shadowOf(grid).getNextStartedActivity());
		assertEquals("Parking", ((TextView) page(a, R.id.single_viewpager_fragment).getView().findViewById(R.id.ch_name)).getText().toString());
		waitFor(() -> single(a) != null);
		// Single view plays the 640-pixel main stream, unlike the 320-pixel tiles.
		assertEquals(640, single(a).getWidth());

		ImageView v = singleView(a);
		float[] before = new float[9], after = new float[9];
		v.getImageMatrix().getValues(before);
		// Two down/up pairs at the same point, 100 ms apart, form a double tap that must change
		// the scale entry (index 0) of the image matrix.
		for (int t = 0; t < 200; t += 100) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		v.getImageMatrix().getValues(after);
		assertNotEquals(before[0], after[0], 0.01f);

		((ViewPager) a.findViewById(R.id.single_viewpager_fragment)).setCurrentItem(2);
		assertEquals("Lobby", ((TextView) page(a, R.id.single_viewpager_fragment).getView().findViewById(R.id.ch_name)).getText().toString());
		waitFor(() -> single(a) != null);
		assertEquals(2, mNvr.getSinglePager());

		// Landscape is pushed both to the application and to the second screen in mScreens, the
		// way a rotation would reach them.
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		RentavelApplication.getInstance().onConfigurationChanged(land);
		mScreens.get(1).configurationChange(land);
		// Full screen hides the action bar and shows fullscreen_layout; btn_full_off hides the
		// layout at once, but the bar returns later, hence the wait.
		shadowOf(a).clickMenuItem(R.id.action_full);
		assertFalse(a.getActionBar().isShowing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.fullscreen_layout).getVisibility());
		waitFor(() -> single(a) != null);
		a.findViewById(R.id.btn_full_off).performClick();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.fullscreen_layout).getVisibility());
		waitFor(() -> a.getActionBar().isShowing());

		// two fingers spread, then move together: the picture follows them once
		ImageView z = singleView(a);
		// Fingers start 100 px either side of the centre; each of the five moves spreads them 20
		// px further apart, a pinch.
		float cx = z.getWidth() / 2f, cy = z.getHeight() / 2f;
		z.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1000, cx - 100, cy));
		z.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1010, cx - 100, cy, cx + 100, cy));
		for (int i = 1; i <= 5; i++) {
			z.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1010 + 10 * i, cx - 100 - 20 * i, cy, cx + 100 + 20 * i, cy));
		}
		float[] m = new float[9];
		z.getImageMatrix().getValues(m);
		// Translation X after the pinch is the baseline for the pan that follows.
		float x = m[Matrix.MTRANS_X];
		// After the fifth move the fingers sat at cx-200 and cx+200; here both shift right by 30
		// with the same 400 px spread, so the translation must grow by 30, within 1.
		z.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1100, cx - 170, cy, cx + 230, cy));
		z.getImageMatrix().getValues(m);
		assertEquals(x + 30, m[Matrix.MTRANS_X], 1);
	}

	@Test
	public void audioButtonPlaysTheChannelsSound() throws Exception {
		// The listener sees every AudioTrack write in the shadow: bytes sums the data lengths and
		// rate keeps the last sample rate.
		AtomicInteger bytes = new AtomicInteger(), rate = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, data, format) -> {
			bytes.addAndGet(data.length);
			rate.set(format.getSampleRate());
		};
		// The listener is registered on ShadowAudioTrack itself, so finally removes it to keep it
		// from counting in later tests.
		ShadowAudioTrack.addAudioDataListener(heard);
		try {
			SingleViewActivity a = open(SingleViewActivity.class, 1, 0);
			waitFor(() -> single(a) != null);
			ImageButton audio = a.findViewById(R.id.tab_audio);
			audio.performClick();
			// Clicking tab_audio turns sound on and swaps the icon to audio_on.
			assertEquals(R.drawable.audio_on, shadowOf(audio.getDrawable()).getCreatedFromResId());
			// Waits for more than 8000 bytes written, then expects the channel's sound at an 8000
			// Hz sample rate.
			waitFor(() -> bytes.get() > 8000);
			assertEquals(8000, rate.get());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(heard);
		}
	}

	@Test
	public void fisheyeDewarpRunsThroughTheRendererAndThePictureKeepsComing() throws Exception {
		// Opens single view on page 2, the channel whose dewarp method the menu sets below.
		SingleViewActivity a = open(SingleViewActivity.class, 1, 2);
		waitFor(() -> single(a) != null);
		// Four menu levels: Panomorph, dewarp method, ImmerVision, then the A8TRT method.
		choose(page(a, R.id.single_viewpager_fragment).getView(), a.getString(R.string.SplitMenu_Panomorph),
				a.getString(R.string.SplitMenu_DewarpMethod), a.getString(R.string.SplitMenu_ImmerVision), a.getString(R.string.SplitMenu_Method_A8TRT_UI));
		// The method is stored per channel in DewarpMethod under key 2, and the shared
		// FfmpegDecoderSingle switches into dewarp.
		assertEquals("A8TRT", mNvr.DewarpMethod.get(2));
		assertTrue(FfmpegDecoderSingle.getInstance().IsDewarp);
		// Comparing bitmap identity proves a new frame arrived after dewarp began, not only the
		// last one shown before it.
		Bitmap first = single(a);
		waitFor(() -> single(a) != null && single(a) != first);
		assertEquals(View.VISIBLE, singleView(a).getVisibility());

		// Two clicks on tab_panomorp toggle it off and on again; frames must keep coming and
		// dewarp must stay set.
		a.findViewById(R.id.tab_panomorp).performClick();
		a.findViewById(R.id.tab_panomorp).performClick();
		Bitmap later = single(a);
		waitFor(() -> single(a) != null && single(a) != later);
		assertTrue(FfmpegDecoderSingle.getInstance().IsDewarp);

		// the other stream keeps the de-warped view
		choose(page(a, R.id.single_viewpager_fragment).getView(), a.getString(R.string.SplitMenu_SwitchStream), a.getString(R.string.SplitMenu_Stream2));
		// The player can be null while the stream changes, so the wait checks for stream index 1
		// (Stream2) with dewarp still on.
		RentavelLiveFragment f = (RentavelLiveFragment) page(a, R.id.single_viewpager_fragment);
		waitFor(() -> f.getPlayer() != null && ((FfmpegBasePlayer) f.getPlayer()).getStream() == 1 && ((FfmpegBasePlayer) f.getPlayer()).getDewarp());
		Bitmap switched = single(a);
		waitFor(() -> single(a) != null && single(a) != switched);
		assertTrue(FfmpegDecoderSingle.getInstance().IsDewarp);
	}

	@Test
	public void tileMenuSwitchesToMainStreamAndRemembersIt() throws Exception {
		SplitViewActivity a = open(SplitViewActivity.class, 4, 0);
		RentavelSplitFragment f = (RentavelSplitFragment) page(a, R.id.quad_viewpager_fragment);
		waitFor(() -> tile(f, 0) != null);
		assertEquals(320, tile(f, 0).getWidth());
		// A single click selects tile 0; the activity reports the selection as its index.
		f.mChannelViews[0].performClick();
		waitFor(() -> a.getSelectView() == 0);
		// Stream1 is the main stream, so the tile's pictures grow from 320 to 640 wide.
		choose(f.mChannelViews[0], a.getString(R.string.SplitMenu_SwitchStream), a.getString(R.string.SplitMenu_Stream1));
		waitFor(() -> tile(f, 0) != null && tile(f, 0).getWidth() == 640);
		// the selected tile's sound goes on in the new stream
		AtomicInteger bytes = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, data, format) -> bytes.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(heard);
		try {
			waitFor(() -> bytes.get() > 8000);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(heard);
		}

		// View memory lives in a private Properties XML file named time id, underscore, user name,
		// .nvr; Split_Stream.0 holds 0 for tile 0, the index of Stream1.
		java.util.Properties memory = new java.util.Properties();
		memory.loadFromXML(a.openFileInput(mNvr.getTimeId() + "_" + mNvr.getmUsername() + ".nvr"));
		assertEquals("0", memory.getProperty("Split_Stream.0"));

		// back to the sub stream, and a tap beside the tiles before it opens clears the selection
		choose(f.mChannelViews[0], a.getString(R.string.SplitMenu_SwitchStream), a.getString(R.string.SplitMenu_Stream2));
		f.getView().findViewById(R.id.split_layout).performClick();
		// -1 is the activity's value for no tile selected.
		assertEquals(-1, a.getSelectView());
	}

	@Test
	public void snapshotButtonSavesTheCurrentPictureToTheGallery() throws Exception {
		SingleViewActivity a = open(SingleViewActivity.class, 1, 0);
		waitFor(() -> single(a) != null);
		// The snapshot tab opens SnapshotDialog only after capturing a frame, hence the wait.
		a.findViewById(R.id.tab_snapshot).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof SnapshotDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.action_save).performClick();

		// Saving writes into Pictures/<app name> on external storage; exactly one .jpg must
		// appear, and it decodes to the 640-wide main-stream frame.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/" + a.getString(R.string.app_name)).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		assertEquals(640, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
	}

	@Test
	public void channelThatCannotBeOpenedShowsReconnectingAndRetries() throws Exception {
		// Channel 2 of the server will not open, and page 1 of single view shows that channel.
		nvr.channel(2).online = false;
		SingleViewActivity a = open(SingleViewActivity.class, 1, 1);
		View progress = page(a, R.id.single_viewpager_fragment).getView().findViewById(R.id.progress);
		// Four seconds of wall-clock time let open attempts fail; the spinner must still show and
		// no picture exist.
		long until = System.currentTimeMillis() + 4000;
		waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertNull(single(a));

		// Back online, the channel must be picked up by a retry with no user action, after which
		// the progress view goes GONE.
		nvr.channel(2).online = true;
		waitFor(() -> single(a) != null);
		assertEquals(View.GONE, progress.getVisibility());
	}
}
