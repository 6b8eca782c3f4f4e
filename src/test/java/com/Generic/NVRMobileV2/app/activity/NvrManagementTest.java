/*
 * Exercises adding, discovering, editing, deleting and reconnecting NVRs through AddNvrActivity,
 * AutoDicoveryActivity, DeleteNvrActivity and the home list, against the Nvr server from
 * NvrTestCase. Each test changes the application's shared pool and then checks up to three views
 * of it. These are the live pool entries, a new RentavelNvrPool built from the application that
 * shows what was stored, and a row drawn by MainListFragment's adapter. Connections complete on
 * other threads, so their results are awaited with waitFor.
 */
package com.Generic.NVRMobileV2.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Generic.NVRMobileV2.NvrTestCase;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelNvrPool;
import com.Generic.NVRMobileV2.node.RentavelMotionJpegControlSocket;
import com.Generic.NVRMobileV2.node.RentavelNvr;

import java.io.File;

import nvr.Nvr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs A2-A6: adding, finding, editing, deleting and (re)connecting NVRs against the stand-in. */
public class NvrManagementTest extends NvrTestCase {

	/**
	 * setup runs the activity up to resumed, so the form has read its intent before the test types
	 * into it.
	 */
	private AddNvrActivity openAddNvr(Intent intent) {
		return Robolectric.buildActivity(AddNvrActivity.class, intent).setup().get();
	}

	/**
	 * EDIT_NVR_SN carries a mode such as ADD_NVR_NORMAL or ADD_NVR_BY_DISCOVERY; the edit test
	 * passes 0 to open the one saved NVR.
	 */
	private static Intent addIntent(int sn) {
		return new Intent(RentavelApplication.getInstance(), AddNvrActivity.class).putExtra(AddNvrActivity.EDIT_NVR_SN, sn);
	}

	private static void type(AddNvrActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The loopback address and the server's port reach the in-process Nvr; saving from the menu
	 * stores the entry and starts its connection.
	 */
	private void fillAndSave(AddNvrActivity a, String password) {
		type(a, R.id.site_setting_ip_edit, "127.0.0.1");
		type(a, R.id.site_setting_port_edit, String.valueOf(nvr.port));
		type(a, R.id.site_setting_account_edit, ACCOUNT);
		type(a, R.id.site_setting_password_edit, password);
		shadowOf(a).clickMenuItem(R.id.action_save);
	}

	/** The first row of the NVR page, as MainListFragment's adapter draws it. */
	private static View nvrRow() {
		// A fresh MainActivity per call draws the row from the pool's current state, and the
		// adapter is asked for row 0 directly, without a layout pass.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.nvr_list_view);
		return list.getAdapter().getView(0, null, list);
	}

	private static int stateIcon(View row) {
		// getCreatedFromResId tells which drawable resource the state icon was loaded from.
		return shadowOf(((ImageView) row.findViewById(R.id.nvr_state)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void addsTypedNvrWhichConnectsAndIsKept() throws Exception {
		AddNvrActivity a = openAddNvr(addIntent(AddNvrActivity.ADD_NVR_NORMAL));
		fillAndSave(a, PASSWORD);
		// Saving finishes the form; the pool's first entry is then the new NVR.
		waitFor(a::isFinishing);
		RentavelNvr added = RentavelApplication.getInstance().getNvrPool().getNvr(0);
		// Name and channel count come from the server at login, so they are checked only once
		// connected.
		waitFor(added::isConnected);
		assertEquals(nvr.name, added.getName());
		assertEquals(nvr.channels.size(), added.getChannelCount());
		View row = nvrRow();
		assertEquals(nvr.name, ((TextView) row.findViewById(R.id.nvr_name)).getText().toString());
		assertEquals(R.drawable.state_connected, stateIcon(row));

		// A new pool reads back what was stored, which shows that the MAC reported by the server
		// and the port were persisted.
		RentavelNvr restored = new RentavelNvrPool(RentavelApplication.getInstance()).getNvr(0);
		assertEquals(nvr.mac, restored.getMacAddress());
		assertEquals(nvr.port, restored.getPort());
	}

	@Test
	public void emptyAddressIsRefused() {
		AddNvrActivity a = openAddNvr(addIntent(AddNvrActivity.ADD_NVR_NORMAL));
		type(a, R.id.site_setting_port_edit, "80");
		type(a, R.id.site_setting_account_edit, ACCOUNT);
		type(a, R.id.site_setting_password_edit, PASSWORD);
		shadowOf(a).clickMenuItem(R.id.action_save);
		// The alert text is compared by contains against the trimmed error_no_ip string; the form
		// stays open and the pool stays empty.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains(a.getString(R.string.error_no_ip).trim()));
		assertFalse(a.isFinishing());
		assertEquals(0, RentavelApplication.getInstance().getNvrPool().getNvrListSize());
	}

	@Test
	public void discoveryListsStandInAndOpensAddNvrFilledIn() throws Exception {
		AutoDicoveryActivity a = Robolectric.buildActivity(AutoDicoveryActivity.class).setup().get();
		ListView list = a.findViewById(R.id.auto_dicovery_fragment);
		// Refresh, and again every 3 s while the list stays empty, as a user would: a reply that
		// comes before the app listens is lost.
		long[] again = {0};
		// The lambda both resends refresh at most every 3 seconds and reports whether a row has
		// appeared.
		waitFor(() -> {
			if (System.currentTimeMillis() > again[0]) {
				shadowOf(a).clickMenuItem(R.id.action_refresh);
				again[0] = System.currentTimeMillis() + 3000;
			}
			return list.getAdapter().getCount() > 0;
		});
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		// Picking a found recorder opens AddNvrActivity in discovery mode, prefilled with its name
		// and address.
		assertEquals(AddNvrActivity.ADD_NVR_BY_DISCOVERY, next.getIntExtra(AddNvrActivity.EDIT_NVR_SN, 0));
		AddNvrActivity add = openAddNvr(next);
		assertEquals(nvr.name, ((EditText) add.findViewById(R.id.site_setting_name_edit)).getText().toString());
		assertEquals("127.0.0.1", ((EditText) add.findViewById(R.id.site_setting_ip_edit)).getText().toString());
	}

	@Test
	public void editedNvrIsSavedAndReconnects() throws Exception {
		RentavelNvr saved = addToPool(nvr);
		// The saved entry gets a wrong password under its own time_id, so the form opens on the
		// same NVR with credentials that fail.
		saved.setNvrInfo(info(nvr, "wrong").put("time_id", saved.getTimeId()));
		AddNvrActivity a = openAddNvr(addIntent(0));
		type(a, R.id.site_setting_name_edit, "Renamed");
		type(a, R.id.site_setting_password_edit, PASSWORD);
		shadowOf(a).clickMenuItem(R.id.action_save);
		waitFor(a::isFinishing);
		RentavelNvr edited = RentavelApplication.getInstance().getNvrPool().getNvr(0);
		waitFor(edited::isConnected);
		// The new name is checked in a freshly built pool, that is, in storage.
		assertEquals("Renamed", new RentavelNvrPool(RentavelApplication.getInstance()).getNvr(0).getName());
		// the session from before the edit is closed: only the new one stays
		waitFor(edited::isSocketConnected);
		// RentavelMotionJpegControlSocket is a Thread, so live sessions are counted among all
		// threads; exactly one must be left.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof RentavelMotionJpegControlSocket).count() == 1);
	}

	@Test
	public void deletedNvrLeavesPoolFavoritesAndViewMemory() throws Exception {
		RentavelNvr saved = addToPool(nvr);
		// Writing the memory file first gives the delete a file to remove.
		saved.WriteMemoryToXml();
		File memory = RentavelApplication.getInstance().getFileStreamPath(saved.getTimeId() + "_" + saved.getmUsername() + ".nvr");
		assertTrue(memory.exists());
		// Favorite group F lists channel 0 of this NVR by its time id, so deletion must strip that
		// id from the favorites.
		RentavelApplication.getInstance().getFavorite().addFavorite("F");
		RentavelApplication.getInstance().getFavorite().updateFavorite(0, new org.json.JSONObject(
				"{\"favorite_name\":\"F\",\"favorite_list\":[{\"favorite_nvr_id\":\"" + saved.getTimeId()
						+ "\",\"favorite_nvr_ch_list\":[0],\"favorite_nvr_name_list\":[]}]}"));

		DeleteNvrActivity a = Robolectric.buildActivity(DeleteNvrActivity.class).setup().get();
		ListView list = a.findViewById(R.id.nvr_list_view);
		// The delete button on row 0 removes the NVR at once, from the live pool and from storage,
		// together with its memory file and favorite entry.
		list.getAdapter().getView(0, null, list).findViewById(R.id.nvr_delete).performClick();
		assertEquals(0, RentavelApplication.getInstance().getNvrPool().getNvrListSize());
		assertEquals(0, new RentavelNvrPool(RentavelApplication.getInstance()).getNvrListSize());
		assertFalse(memory.exists());
		assertFalse(RentavelApplication.getInstance().getFavorite().getFavorite().toString().contains(saved.getTimeId()));

		// left and shown again, the list is redrawn once for each change of the pool
		ActivityController<DeleteNvrActivity> c = Robolectric.buildActivity(DeleteNvrActivity.class).setup();
		int[] redraws = {0};
		((ListView) c.get().findViewById(R.id.nvr_list_view)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		// After pause and resume, adding one NVR must notify the adapter exactly once, not once
		// per time the screen was shown.
		c.pause().resume();
		RentavelApplication.getInstance().getNvrPool().addNvr(info(nvr, PASSWORD));
		assertEquals(1, redraws[0]);
	}

	@Test
	public void rowFollowsStateAndReconnectsFromRow() throws Exception {
		RentavelNvr saved = addToPool(nvr);
		waitFor(saved::isSocketConnected);
		// Stopping the server drops the connection, and the row then shows state_disconnected.
		nvr.stop();
		waitFor(saved::isDisconnected);
		assertEquals(R.drawable.state_disconnected, stateIcon(nvrRow()));

		// A new server on the same port with the same account lets a tap on the row reconnect the
		// saved entry.
		nvr = new Nvr(nvr.port, ACCOUNT, PASSWORD).start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.nvr_list_view);
		list.performItemClick(null, 0, 0);
		waitFor(saved::isConnected);
		assertEquals(R.drawable.state_connected, stateIcon(nvrRow()));
	}

	@Test
	public void wrongPasswordLeavesRowNotConnected() throws Exception {
		RentavelNvrPool pool = RentavelApplication.getInstance().getNvrPool();
		pool.addNvr(info(nvr, "wrong"));
		RentavelNvr saved = pool.getNvr(0);
		// The wait ends when connecting stops, whatever the outcome, so the wrong password must
		// leave the entry unconnected with the disconnected icon.
		saved.connect();
		waitFor(() -> !saved.isConnecting());
		assertFalse(saved.isConnected());
		assertEquals(R.drawable.state_disconnected, stateIcon(nvrRow()));
	}
}
