/*
 * Shows the shared pool's NVR list through DeleteNvrAdapter. While the screen is resumed it
 * listens for the pool's add, remove and update events and redraws the list on each. The adapter
 * is given the list from getNvrList once, so a redraw only re-reads that same list.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelNvrPool;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.OnNvrListUpdateListener;
import com.Generic.NVRMobileV2.util.LanguageUtil;
import com.rentavel.lib.cam.SixVr;

import java.util.ArrayList;

public class DeleteNvrActivity extends Activity implements OnNvrListUpdateListener {

	private RentavelNvrPool mNvrPool;
	private ArrayList<RentavelNvr> mNvrList;
	private DeleteNvrAdapter mNvrListAdapter;
	private ListView mNvrListView;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_nvr);

		ActionBar actionBar = this.getActionBar();
		actionBar.setTitle(R.string.action_done);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);

		mNvrPool = RentavelApplication.getInstance().getNvrPool();
		mNvrList = mNvrPool.getNvrList();
		mNvrListAdapter = new DeleteNvrAdapter(this, mNvrList);
		mNvrListView = (ListView) findViewById(R.id.nvr_list_view);
		mNvrListView.setAdapter(mNvrListAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and removed on pause, so pool changes reach this screen while
		// it is visible.
		mNvrPool.addOnNvrListUpdateListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here stops pool callbacks once the screen is no longer in front.
		mNvrPool.removeOnNvrListUpdateListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return true;
	}

	@Override
	public void onAddNvr(SixVr newSixVr) {
		if(mNvrListAdapter!=null)
			mNvrListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRemoveNvr(SixVr removedSixVr) {
		if(mNvrListAdapter!=null)
			mNvrListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onUpdateNvr(SixVr updatedSixVr) {
		if(mNvrListAdapter!=null)
			mNvrListAdapter.notifyDataSetChanged();
	}

}
