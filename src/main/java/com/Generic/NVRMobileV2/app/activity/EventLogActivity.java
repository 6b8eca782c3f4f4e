/*
 * Hosts an EventLogFragment for the application's current NVR, with the NVR's name as the title.
 * The first query is RentavelEventLog.URI_NEWEST. Action bar items either refresh the fragment or
 * switch it to another sort URI (time, channel, type or channel name). The activity finishes
 * itself whenever it stops.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.fragment.EventLogFragment;
import com.Generic.NVRMobileV2.data.RentavelEventLog;
import com.Generic.NVRMobileV2.util.LanguageUtil;

public class EventLogActivity extends FragmentActivity {
	
	/**
	 * Kept so the menu handlers act on the same fragment that onCreate added.
	 */
	EventLogFragment mFragment;

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(context));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_log);
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(RentavelApplication.getInstance().getNvr().getName());
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		
		mFragment = new EventLogFragment();
		mFragment.setArguments(RentavelEventLog.URI_NEWEST);
		getSupportFragmentManager().beginTransaction().add(R.id.event_log_activity, mFragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(Build.VERSION.SDK_INT<24) {
			getMenuInflater().inflate(R.menu.event_log, menu);
		} else {
			getMenuInflater().inflate(R.menu.event_log_ver24_more, menu);
		}
		return true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Finishing on every stop means leaving the screen discards it instead of keeping it on
		// the back stack.
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_refresh:
				// Each sort item passes the URI as a string, replacing the fragment's current
				// query.
				mFragment.refresh();
				break;
			case R.id.action_sort_time:
				mFragment.setUri(RentavelEventLog.URI_NEWEST.toString());
				break;
			case R.id.action_sort_channel:
				mFragment.setUri(RentavelEventLog.URI_CHANNEL.toString());
				break;
			case R.id.action_sort_type:
				mFragment.setUri(RentavelEventLog.URI_TYPE.toString());
				break;
			case R.id.action_sort_channel_name:
				mFragment.setUri(RentavelEventLog.URI_CHANNEL_NAME.toString());
				break;
		}
		return true;
	}
}
