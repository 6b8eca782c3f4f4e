/*
 * Plays one channel of the application's current NVR in a RentavelLiveFragment and shows that
 * channel's RTSP path as text. The fragment is installed, targeted and started in onCreate. Debug
 * info is received only between onResume and onPause, and each report shows its stream id as a
 * toast.
 */
package com.Generic.NVRMobileV2;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.Generic.NVRMobileV2.components.RentavelLiveFragment;
import com.Generic.NVRMobileV2.components.RentavelLiveFragmentCallback;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.RentavelNvrInfoCallback;
import com.rentavel.lib.utils.LogUtil;

public class LiveActivity extends FragmentActivity implements RentavelNvrInfoCallback, RentavelLiveFragmentCallback {

	private RentavelLiveFragment mLiveFragment;
	private RentavelNvr mNvr;
	private TextView mLiveUrl;
	private int mChannel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_live);

		FragmentManager fm = getSupportFragmentManager();
		// commitNow runs the transaction at once, so findFragmentById on the next line finds the
		// new fragment; a plain commit() would leave it null here.
		fm.beginTransaction().replace(R.id.live_fragment, new RentavelLiveFragment()).commitNow();
		mLiveFragment = (RentavelLiveFragment) fm.findFragmentById(R.id.live_fragment);

		mNvr = RentavelApplication.getInstance().getNvr();
		// Channel index put by QuadActivity under "channel"; 0 when the extra is absent.
		mChannel = getIntent().getIntExtra("channel", 0);

		mLiveFragment.setCallback(this);
		mLiveFragment.setTarget(mNvr, mChannel, "");
		mLiveFragment.start(false,false);

		String url = mNvr.getRtspPathAuto(mChannel, false);
		mLiveUrl = (TextView) findViewById(R.id.live_url);
		// When no path is returned, the TextView keeps its layout text.
		if (url != null) {
			LogUtil.e(url);
			mLiveUrl.setText(url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The NVR is read again from the application, matching the lookup in onPause so the same
		// listener is added and removed.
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

		super.onPause();
	}

	/** The one channel shown never slides. */
	@Override
	public boolean IsSliding() {
		return false;
	}

	@Override
	public void setPanomorp(boolean panomorp) {
	}

	@Override
	public void onDeviceInfo(String streamId, String title, String msg) {
		// Only the stream id is shown; title and msg are dropped.
		Toast.makeText(this, streamId, Toast.LENGTH_LONG).show();
	}
}
