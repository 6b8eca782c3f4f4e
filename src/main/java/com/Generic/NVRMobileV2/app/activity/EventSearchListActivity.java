/*
 * Hosts one EventListFragment that lists the recordings matching the search filter held by the
 * application, with the current NVR's name as the title and an up button that closes the screen.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.fragment.EventListFragment;
import com.Generic.NVRMobileV2.util.LanguageUtil;

/**
 * Shows the recordings found for the filter that EventSearchFilterActivity set on the
 * application.
 */
public class EventSearchListActivity extends FragmentActivity {

	@Override
	protected void attachBaseContext(Context context) {
		// Wraps the base context through LanguageUtil before anything is inflated, so resources
		// resolve in the language the app selected.
		super.attachBaseContext(LanguageUtil.attachBaseContext(context));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_log);

		ActionBar actionBar = getActionBar();
		// The title comes from the NVR that RentavelApplication currently holds, which the search
		// flow is expected to have set before this screen starts.
		actionBar.setTitle(RentavelApplication.getInstance().getNvr().getName());
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		EventListFragment fragment = new EventListFragment();
		// EventEntryProvider reads the search from RentavelApplication.getFilter(), not the URI.
		fragment.setArguments("_event:///search");
		// Puts the list fragment into the layout's event_log_activity container.
		getSupportFragmentManager().beginTransaction().add(R.id.event_log_activity, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home arrow only finishes this activity, going back to whatever screen
		// started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
