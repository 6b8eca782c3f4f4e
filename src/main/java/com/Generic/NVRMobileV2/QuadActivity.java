/*
 * Shows every channel of the application's current NVR in a split-view fragment and opens
 * LiveActivity for a channel the user selects. onCreate builds a favorite-list entry that lists
 * all channel indices and passes its first page to the fragment. Streaming and the debug listener
 * run only between onResume and onPause. Sliding, PTZ, dewarp and view selection are not used
 * here.
 */
package com.Generic.NVRMobileV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.Generic.NVRMobileV2.components.RentavelSplitFragment;
import com.Generic.NVRMobileV2.components.RentavelSplitFragmentCallback;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.RentavelNvrInfoCallback;

import org.json.JSONArray;

public class QuadActivity extends FragmentActivity implements RentavelSplitFragmentCallback, RentavelNvrInfoCallback {

	private RentavelSplitFragment mQuadFragment;

	private RentavelNvr mNvr;
	private int mChannel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_quad);

		FragmentManager fm = getSupportFragmentManager();
		// commitNow, so the fragment can be found on the next line.
		fm.beginTransaction().replace(R.id.quad_fragment, new RentavelSplitFragment()).commitNow();
		mQuadFragment = (RentavelSplitFragment) fm.findFragmentById(R.id.quad_fragment);

		mNvr = RentavelApplication.getInstance().getNvr();
		mChannel = getIntent().getIntExtra("channel", 0);
		mQuadFragment.setCallback(this);
		// Channel indices 0 to count-1; a 4-channel NVR gives [0,1,2,3].
		JSONArray nodes = new JSONArray();
		for (int i = 0; i < mNvr.getChannelCount(); i++) {
			nodes.put(i);
		}
		RentavelFavoriteListEntry entry = new RentavelFavoriteListEntry();
		// The NVR's time id keys the entry; the second array is passed empty.
		entry.setChArray(mNvr.getTimeId(), nodes, new JSONArray());
		// Only page 0 is requested, for the application's current split mode.
		mQuadFragment.setTarget(entry.getNVRListArrayInPage(0, RentavelApplication.getInstance().getSplitMode()), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Started here and stopped in onPause, so streams play only while the activity is visible.
		mQuadFragment.start();
		RentavelNvr nvr = RentavelApplication.getInstance().getNvr();
		if (nvr != null) {
			nvr.addDebugListener(this);
		}
	}

	@Override
	protected void onPause() {
		RentavelNvr nvr = RentavelApplication.getInstance().getNvr();
		if (nvr != null) {
			nvr.removeDebugListener(this);
		}
		// The listener is removed and the fragment stopped before super.onPause.
		mQuadFragment.stop();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_list, menu);
		return true;
	}

	@Override
	public void onChannelSelected(int channel) {
		Intent startIntent = new Intent(this, LiveActivity.class);
		// Same "channel" key that LiveActivity reads.
		startIntent.putExtra("channel", channel);
		startActivity(startIntent);
	}

	@Override
	public boolean IsSliding() {
		return false;
	}

	@Override
	public int getSelectView() {
		// Always reports view 0; setSelectView ignores its index.
		return 0;
	}

	@Override
	public void setSelectView(int index) {

	}

	@Override
	public void onDeviceInfo(String streamId, String title, String msg) {
		// Only the stream id is shown.
		Toast.makeText(this, streamId, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onOpenPTZ(boolean bOpen, RentavelNvr nvr, int ch) {
	}

	@Override
	public void onDewarp(boolean bOpen, RentavelNvr nvr, int track) {
	}

	@Override
	public void onStopSetDefault() {

	}
}
