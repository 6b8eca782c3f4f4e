/*
 * Drives the favorite-group screens end to end through Robolectric. Each test reaches the home
 * screen's Favorites page through home(), acts through menus, prompts and list rows, then checks
 * both the visible widgets and the JSON that saved() reads back from shared preferences.
 * namePrompt creates a favorite through the add menu and its text prompt, and pick fills one
 * recorder's channel choice through CheckBoxListActivity and hands the result back to the edit
 * screen. Tests that need recorders register them with addToPool before opening screens. The
 * second recorder is kept in a field so the @After hook can stop it even when a test fails.
 */
package com.Generic.NVRMobileV2.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.NvrTestCase;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelFavorite;
import com.Generic.NVRMobileV2.RentavelFavoriteListEntry;
import com.Generic.NVRMobileV2.app.fragment.FavoriteListFragment;
import com.Generic.NVRMobileV2.components.ChannelView;
import com.Generic.NVRMobileV2.components.RentavelSplitFragment;
import com.Generic.NVRMobileV2.node.RentavelNvr;

import nvr.Nvr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Favorite groups over two stand-in recorders, from the home screen's Favorites page. */
public class FavoriteTest extends NvrTestCase {
	/**
	 * Second recorder, started only by the tests that need two; it stays null otherwise, which
	 * stopNvr2 checks before calling stop.
	 */
	private Nvr nvr2;

	/**
	 * Runs after every test, pass or fail, so the second recorder is stopped even when an
	 * assertion failed midway.
	 */
	@After
	public void stopNvr2() {
		if (nvr2 != null) {
			nvr2.stop();
		}
	}

	/** The home screen on its Favorites page. */
	private static ActivityController<MainActivity> home() {
		// setup() runs create, start, resume and visible, so the pager already exists when its
		// page is switched.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(MainActivity.TAB_FAVORITE);
		// Runs the work posted by the page switch before callers look through the fragments for
		// the Favorites list.
		ShadowLooper.idleMainLooper();
		return c;
	}

	private static ListView favorites(MainActivity main) {
		// Scans every attached fragment for the FavoriteListFragment, because only its view holds
		// the list. It returns null when that page was never created, and callers then fail on the
		// null.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof FavoriteListFragment) {
				return f.getView().findViewById(R.id.nvr_list_view);
			}
		}
		return null;
	}

	private static String row(ListView list, int position) {
		// Builds a fresh row view from the adapter rather than reading the ListView's children,
		// because a list that was never laid out in the test may have no children.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.nvr_name)).getText().toString();
	}

	/** The favorites as saved, read back as a restarted app reads them. */
	private static JSONArray saved() throws Exception {
		// Reads the same preferences file and key the app writes. With nothing saved, the default
		// "{}" makes optJSONArray return null, so callers that index it fail rather than see an
		// empty list.
		String s = RentavelApplication.getInstance().getSharedPreferences("rentavel_key", Context.MODE_PRIVATE).getString("rentavel_favorite", "{}");
		return new JSONObject(s).optJSONArray("rentavel_favorite_list");
	}

	private static void namePrompt(MainActivity main, String name) {
		// clickMenuItem returns false when the item is missing or disabled, so the assert also
		// proves the add action is on the current menu.
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_add_favorite));
		// The newest dialog is the name prompt the menu action just showed, and its custom view is
		// cast to the EditText.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(name);
		// Idling after the positive button lets any activity start or follow-up dialog it posts
		// happen before the test inspects them.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void createsFavoriteFromMenu() throws Exception {
		MainActivity main = home().get();
		namePrompt(main, "Lobby");
		// getNextStartedActivity consumes the intent, so the same intent is reused below rather
		// than fetched again.
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditFavoriteActivity.class.getName(), edit.getComponent().getClassName());
		// Index 0 because the store started empty. The -1 default makes a missing extra fail the
		// check.
		assertEquals(0, edit.getIntExtra(EditFavoriteActivity.EDIT_FAVORITE_NO, -1));
		assertEquals("Lobby", saved().getJSONObject(0).getString(RentavelFavorite.JSON_FAVORITE_NAME));
		// Building the edit screen from the same intent checks that the stored name reaches its
		// name field.
		EditFavoriteActivity a = Robolectric.buildActivity(EditFavoriteActivity.class, edit).setup().get();
		assertEquals("Lobby", ((EditText) a.findViewById(R.id.favorite_name)).getText().toString());
	}

	@Test
	public void emptyNameIsRefused() throws Exception {
		MainActivity main = home().get();
		// An empty name creates nothing: a message dialog appears and the store keeps length 0.
		namePrompt(main, "");
		assertEquals(main.getString(R.string.favorite_name_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, RentavelApplication.getInstance().getFavorite().getFavorite().length());

		// Second case: a stored favorite whose name is cleared on the edit screen and then saved.
		RentavelApplication.getInstance().getFavorite().addFavorite("Lobby");
		EditFavoriteActivity edit = Robolectric.buildActivity(EditFavoriteActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.favorite_name)).setText("");
		assertTrue(shadowOf(edit).clickMenuItem(R.id.action_save));
		assertEquals(edit.getString(R.string.favorite_name_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The screen stays open and storage still says "Lobby", so a refused save writes nothing.
		assertFalse(edit.isFinishing());
		assertEquals("Lobby", saved().getJSONObject(0).getString(RentavelFavorite.JSON_FAVORITE_NAME));
	}

	/** Taps the NVR row of the edit screen and checks the given channels in the check list. */
	private static void pick(EditFavoriteActivity edit, int row, int... channels) {
		((ListView) edit.findViewById(R.id.nvr_list_view)).performItemClick(null, row, 0);
		// Tapping an NVR row starts CheckBoxListActivity for a result. The recorded request intent
		// is used to build that activity so its check list can be driven directly.
		ShadowActivity.IntentForResult req = shadowOf(edit).getNextStartedActivityForResult();
		CheckBoxListActivity list = Robolectric.buildActivity(CheckBoxListActivity.class, req.intent).setup().get();
		// Each child of the check list is a row whose first child is the CheckBox. Channel numbers
		// are used as row positions, so channel 2 is the third row.
		LinearLayout boxes = list.findViewById(R.id.ckeckbox_list);
		for (int ch : channels) {
			((CheckBox) ((LinearLayout) boxes.getChildAt(ch)).getChildAt(0)).setChecked(true);
		}
		assertTrue(shadowOf(list).clickMenuItem(R.id.action_ok));
		// Returns the picked channels to the edit screen as a RESULT_OK result. The request's own
		// intent lets Robolectric match the original request code.
		shadowOf(edit).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
	}

	@Test
	public void editsNameAndChannelsPerNvr() throws Exception {
		// Two recorders: the saved data below shows that edit-screen row 0 is a and row 1 is b,
		// following the order of addToPool.
		nvr2 = startNvr(1);
		RentavelNvr a = addToPool(nvr), b = addToPool(nvr2);
		RentavelApplication.getInstance().getFavorite().addFavorite("Lobby");
		ActivityController<MainActivity> c = home();
		MainActivity main = c.get();
		ListView list = favorites(main);
		// The row's edit button, not a row click, starts EditFavoriteActivity; a row click opens
		// the live view instead.
		list.getAdapter().getView(0, null, list).findViewById(R.id.nvr_edit).performClick();
		EditFavoriteActivity edit = Robolectric.buildActivity(EditFavoriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Channels 0 and 2 on the first recorder, channel 1 on the second.
		pick(edit, 0, 0, 2);
		pick(edit, 1, 1);
		((EditText) edit.findViewById(R.id.favorite_name)).setText("Entrance");
		assertTrue(shadowOf(edit).clickMenuItem(R.id.action_save));
		// Only a save with a valid name finishes the edit screen.
		assertTrue(edit.isFinishing());

		// Saved channels are keyed per recorder by getTimeId(). The name list for a holds the
		// names of its channels 0 and 2, in the order picked.
		RentavelFavoriteListEntry f = new RentavelFavoriteListEntry(saved().getJSONObject(0));
		assertEquals("Entrance", f.getListName());
		assertEquals("[0,2]", f.getChArray(a.getTimeId()).toString());
		assertEquals("[\"Front door\",\"Lobby\"]", f.getNameArray(a.getTimeId()).toString());
		assertEquals("[1]", f.getChArray(b.getTimeId()).toString());
		// The row is read again after a pause and resume, checking that the home list shows the
		// new name when it returns to the front.
		c.pause().resume();
		assertEquals("Entrance", row(favorites(main), 0));
	}

	@Test
	public void watchesChannelsOfBothNvrs() throws Exception {
		nvr2 = startNvr(1);
		RentavelNvr a = addToPool(nvr), b = addToPool(nvr2);
		RentavelFavorite store = RentavelApplication.getInstance().getFavorite();
		store.addFavorite("Lobby");
		RentavelFavoriteListEntry f = new RentavelFavoriteListEntry(store.getFavorite().getJSONObject(0));
		// The favorite is filled through the store instead of the edit screen: three channels on a
		// and two on b, five in all, with empty name lists.
		f.setChArray(a.getTimeId(), new JSONArray("[0,1,2]"), new JSONArray());
		f.setChArray(b.getTimeId(), new JSONArray("[0,2]"), new JSONArray());
		store.updateFavorite(0, f.getObjectInJson());
		MainActivity main = home().get();
		// A plain row click opens the favorite in SplitViewActivity, titled with the favorite's
		// name.
		favorites(main).performItemClick(null, 0, 0);
		SplitViewActivity split = show(SplitViewActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("Lobby", split.getActionBar().getTitle().toString());

		ViewPager pager = split.findViewById(R.id.quad_viewpager_fragment);
		// Five channels at four tiles a page give two pages. Page 0 holds a's 0, 1 and 2 and then
		// b's 0, and page 1 holds b's 2.
		assertEquals(2, pager.getAdapter().getCount());
		ChannelView[] tiles = ((RentavelSplitFragment) ((SplitViewPagerAdapter) pager.getAdapter()).getItem(0)).mChannelViews;
		RentavelNvr[] nvrs = {a, a, a, b};
		int[] chs = {0, 1, 2, 0};
		for (int i = 0; i < 4; i++) {
			assertEquals(nvrs[i], tiles[i].getNvr());
			assertEquals(chs[i], tiles[i].getChannel());
		}
		// Polls until the first tile of each recorder has drawn an image, so both recorders must
		// stream at once.
		waitFor(() -> ((ImageView) tiles[0].findViewById(R.id.image)).getDrawable() != null
				&& ((ImageView) tiles[3].findViewById(R.id.image)).getDrawable() != null);

		pager.setCurrentItem(1);
		// Idling lets the pager build page 1's fragment before its tiles are read.
		ShadowLooper.idleMainLooper();
		ChannelView[] next = ((RentavelSplitFragment) ((SplitViewPagerAdapter) pager.getAdapter()).getItem(1)).mChannelViews;
		assertEquals(1, next.length);
		assertEquals(b, next[0].getNvr());
		assertEquals(2, next[0].getChannel());
		waitFor(() -> ((ImageView) next[0].findViewById(R.id.image)).getDrawable() != null);

		// back from single view (split mode 1), a favorite that still names a recorder no longer in
		// the list opens with the others' channels, one a page
		RentavelFavoriteListEntry g = new RentavelFavoriteListEntry();
		g.setListName("Lobby");
		// The id "gone" matches no recorder in the pool, so only b's channels 0 and 2 can be
		// shown.
		g.setChArray("gone", new JSONArray("[0]"), new JSONArray());
		g.setChArray(b.getTimeId(), new JSONArray("[0,2]"), new JSONArray());
		store.updateFavorite(0, g.getObjectInJson());
		MainActivity again = home().get();
		// Split mode 1 shows one channel a page, so b's two channels give two pages and the first
		// shows b's channel 0.
		RentavelApplication.getInstance().setSplitMode(1);
		favorites(again).performItemClick(null, 0, 0);
		SplitViewActivity single = show(SplitViewActivity.class, shadowOf(again).getNextStartedActivity());
		ViewPager pages = single.findViewById(R.id.quad_viewpager_fragment);
		assertEquals(2, pages.getAdapter().getCount());
		ChannelView[] one = ((RentavelSplitFragment) ((SplitViewPagerAdapter) pages.getAdapter()).getItem(0)).mChannelViews;
		assertEquals(1, one.length);
		assertEquals(b, one[0].getNvr());
		assertEquals(0, one[0].getChannel());

		// no list entry given: the screen closes
		ActivityController<SplitViewActivity> none = Robolectric.buildActivity(SplitViewActivity.class).create();
		assertTrue(none.get().isFinishing());
		none.destroy();
	}

	@Test
	public void deletesFavorite() throws Exception {
		RentavelFavorite store = RentavelApplication.getInstance().getFavorite();
		store.addFavorite("Lobby");
		store.addFavorite("Yard");
		ActivityController<MainActivity> c = home();
		// The delete action on the home menu starts DeleteFavoriteActivity, which is built from
		// that intent.
		assertTrue(shadowOf(c.get()).clickMenuItem(R.id.action_delete_favorite));
		DeleteFavoriteActivity del = Robolectric.buildActivity(DeleteFavoriteActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
		ListView list = del.findViewById(R.id.favorite_list_view);
		// Row 0's delete button removes "Lobby" at once, with no dialog in between, from both the
		// list and storage, leaving "Yard" at index 0.
		list.getAdapter().getView(0, null, list).findViewById(R.id.nvr_delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, saved().length());
		assertEquals("Yard", saved().getJSONObject(0).getString(RentavelFavorite.JSON_FAVORITE_NAME));

		// After the home screen comes back to the front, its list also holds only "Yard".
		c.pause().resume();
		assertEquals(1, favorites(c.get()).getAdapter().getCount());
		assertEquals("Yard", row(favorites(c.get()), 0));
	}
}
