/*
 * Drives the Settings tab (tab index 4) of the home screen under Robolectric and checks that each
 * setting reaches the code that uses it. The slideshow interval reaches the split view's slide
 * show, and three switches are stored on the application, with the bandwidth saver making live
 * view play the small stream. A chosen language changes the app texts, and five taps on the
 * version row turn on debug mode. Helpers select tabs, read text views, fetch the latest dialog
 * and open the first recorder from the NVR tab after the inherited addToPool has put the shared
 * nvr in the pool.
 */
package com.Generic.NVRMobileV2.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Generic.NVRMobileV2.NvrTestCase;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.app.activity.MainActivity;
import com.Generic.NVRMobileV2.app.activity.SingleViewActivity;
import com.Generic.NVRMobileV2.app.activity.SplitViewActivity;
import com.Generic.NVRMobileV2.components.RentavelLiveFragment;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.util.LanguageUtil;
import com.Generic.utils.ViewPagerSlideShow;
import com.rentavel.ffmpeg.FfmpegBasePlayer;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs A25, A28, A29 and A30 on the Settings page. */
public class SettingFragmentTest extends NvrTestCase {
	/**
	 * The application singleton; tests set and read its settings directly.
	 */
	private final RentavelApplication app = RentavelApplication.getInstance();

	/** The home screen on the given tab. */
	private static MainActivity tab(MainActivity a, int tab) {
		a.getActionBar().getTabAt(tab).select();
		// Selecting a tab posts work to the main looper; idling runs it so the tab's fragment
		// views exist before callers look them up.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static MainActivity openSettings() {
		return tab(Robolectric.buildActivity(MainActivity.class).setup().get(), 4);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the first NVR on the NVR page and returns the screen it opens. */
	private static <T extends android.app.Activity> T openNvr(MainActivity a, Class<T> screen) {
		tab(a, 0);
		// Only the MainListFragment holds the recorder list; clicking row 0 makes the home screen
		// start the recorder screen, whose intent is taken from the shadow and built as the
		// requested screen type. Callers set split mode 2 before expecting the split view and 1
		// before expecting the single view.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof MainListFragment) {
				ListView list = f.getView().findViewById(R.id.nvr_list_view);
				list.performItemClick(null, 0, 0);
			}
		}
		return Robolectric.buildActivity(screen, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	@Test
	public void slideShowUsesIntervalChosenInSettings() throws Exception {
		MainActivity a = openSettings();
		a.findViewById(R.id.setting_slideshow_layout).performClick();
		// Item 1 of the interval list is expected to be 10 seconds: shown as "10 " plus the
		// interval label, and read by the slide show as 10000 ms.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("10 " + a.getString(R.string.interval), text(a, R.id.setting_interval));

		addToPool(nvr).setSplitMode(2);
		SplitViewActivity split = openNvr(a, SplitViewActivity.class);
		shadowOf(split).clickMenuItem(R.id.slide);
		// Reads the split screen's private mSlideShow, then that object's private mDuration, both
		// through the reflection helper below.
		assertEquals(10000L, field(field(split, SplitViewActivity.class, "mSlideShow"), ViewPagerSlideShow.class, "mDuration"));
	}

	private static Object field(Object o, Class<?> c, String name) throws Exception {
		// getDeclaredField sees only fields declared on c itself, so callers pass the class that
		// declares the field, not a subclass.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void switchesAreSavedAndBandwidthSaverPicksSubStream() throws Exception {
		// Set on the application before the settings screen is built; the later check expects the
		// hardware decode setting on after one click.
		app.CPU_Support_HardwareDecode = true;
		MainActivity a = openSettings();
		a.findViewById(R.id.setting_relaybutton).performClick();
		a.findViewById(R.id.setting_Hardwarebutton).performClick();
		a.findViewById(R.id.setting_BandwidthSaverbutton).performClick();
		// Tapping the bandwidth saver row, not its switch, opens an information dialog whose
		// message is compared next.
		a.findViewById(R.id.setting_BandwidthSaver_layout).performClick();
		assertEquals(a.getString(R.string.settings_BandwidthSaver_Info), shadowOf(dialog()).getMessage().toString());
		// Each switch was clicked once, and all three settings must now read true on the
		// application.
		assertTrue(app.getRelay() && app.getHarewareDecode() && app.getBandwidthSaver());

		RentavelNvr added = addToPool(nvr);
		added.setSplitMode(1);
		SingleViewActivity single = openNvr(a, SingleViewActivity.class);
		// Gives the single view 1.5 s of looper time to create its live fragment and start a
		// player.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		for (Fragment f : single.getSupportFragmentManager().getFragments()) {
			// Fragments without a player are skipped; the first one with a player must be playing
			// the recorder's small stream for channel 0, and finding none fails the test.
			if (f instanceof RentavelLiveFragment && ((RentavelLiveFragment) f).getPlayer() != null) {
				assertEquals(added.getSmallStream(0), ((FfmpegBasePlayer) ((RentavelLiveFragment) f).getPlayer()).getStream());
				return;
			}
		}
		fail("no live view");
	}

	@Test
	public void chosenLanguageShowsAppTexts() throws Exception {
		openSettings().findViewById(R.id.setting_language_layout).performClick();
		// Item 4 of the language list is expected to be German, confirmed by the settings tab
		// title.
		shadowOf(dialog()).clickOnItem(4);
		ShadowLooper.idleMainLooper();
		// The home screen is read again from app.mainActivity after the change rather than reusing
		// the one opened above.
		MainActivity de = (MainActivity) app.mainActivity;
		assertEquals("Einstellungen", de.getActionBar().getTabAt(4).getText().toString());

		String english = app.getString(R.string.settings_language);
		String[] languages = app.getResources().getStringArray(R.array.language_array);
		// Starts at 1, skipping entry 0; every other language is set in turn and must give a
		// settings_language text different from the English one read before the loop, resolved
		// through the context LanguageUtil.attachBaseContext builds, with the language named in
		// any failure message.
		for (int i = 1; i < languages.length; i++) {
			app.setLanguage(languages[i]);
			assertNotEquals(languages[i], english, LanguageUtil.attachBaseContext(app).getString(R.string.settings_language));
		}
	}

	@Test
	public void showsVersionAndFirmwareNoteAndUnlocksDebugMode() {
		MainActivity a = openSettings();
		assertEquals("3.9.18", text(a, R.id.setting_version));
		a.findViewById(R.id.setting_firmware_layout).performClick();
		assertEquals(a.getString(R.string.settings_firmware_version_info), shadowOf(dialog()).getMessage().toString());
		a.findViewById(R.id.setting_firmware_layout).performClick();
		// Five taps on the version row must turn debug mode on, confirmed both by the toast and by
		// isDebugMode.
		for (int i = 0; i < 5; i++) {
			a.findViewById(R.id.setting_version_layout).performClick();
		}
		assertEquals("Debug mode start", ShadowToast.getTextOfLatestToast());
		assertTrue(app.isDebugMode());
	}
}
