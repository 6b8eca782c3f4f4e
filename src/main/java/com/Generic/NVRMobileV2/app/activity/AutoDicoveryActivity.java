/*
 * Hosts the auto-discovery fragment and registers itself as the fragment's click listener. The
 * refresh menu action asks the fragment to rebuild its list. Tapping a discovered device opens
 * AddNvrActivity in discovery mode with that device's name and IP prefilled, and this screen stays
 * on the back stack underneath.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.fragment.AutoDicoveryFragment;
import com.Generic.NVRMobileV2.autodiscovery.RentavelAutoDiscoveredNode;
import com.Generic.NVRMobileV2.util.LanguageUtil;

public class AutoDicoveryActivity extends FragmentActivity implements AutoDicoveryFragment.AutoDiscoveryNvrClickedListener{
	AutoDicoveryFragment mFragment;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_dicovery);

		// The fragment is declared in the layout, so it exists right after setContentView; the
		// listener must be set before any list click can reach onDiscoveredNvrClicked.
		mFragment = (AutoDicoveryFragment) getSupportFragmentManager().findFragmentById(R.id.auto_dicovery_fragment);
		mFragment.setListener(this);
		
		ActionBar actionBar =  getActionBar();
        actionBar.setTitle(R.string.action_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.auto_dicovery, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				break;
			case R.id.action_refresh:
				mFragment.refreshList();
				break;
		}
		return true;
	}
	
	@Override
	public void onDiscoveredNvrClicked(RentavelAutoDiscoveredNode node) {
		Intent intent = new Intent(this, AddNvrActivity.class);
		// ADD_NVR_BY_DISCOVERY makes AddNvrActivity prefill the name and IP and later add a new
		// pool entry rather than update one.
		intent.putExtra(AddNvrActivity.EDIT_NVR_SN, AddNvrActivity.ADD_NVR_BY_DISCOVERY);
		intent.putExtra(AddNvrActivity.ADD_NVR_NAME, node.name);
		intent.putExtra(AddNvrActivity.ADD_NVR_IP, node.ip);
		startActivity(intent);
	}
}
