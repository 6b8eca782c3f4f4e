/*
 * Backs a list of NVRs in which each row shows the NVR's name, its IP address and a delete button.
 * Tapping the button asks the application to remove the device. The fourth flag depends on whether
 * the NVR reports a firmware version and push-server support. The row's entry is then dropped from
 * the application's NVR pool at that row's position.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.node.RentavelNvr;

import java.util.ArrayList;

public class DeleteNvrAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Static field, so every adapter instance reads whichever list the most recent constructor
	 * stored.
	 */
	private static ArrayList<RentavelNvr> mNvrList;

	public DeleteNvrAdapter(Context context, ArrayList<RentavelNvr> list) {
		mContext = context;
		mNvrList = list;
	}

	public int getCount() {
		return mNvrList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflate only when no recycled row is supplied; a recycled row is rebound by the code
		// below.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.list_main_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.nvr_name);
		TextView addr = (TextView) convertView.findViewById(R.id.nvr_addr);
		ImageButton delete = (ImageButton) convertView.findViewById(R.id.nvr_delete);
		delete.setVisibility(View.VISIBLE);

		final RentavelNvr nvr = mNvrList.get(position);
		name.setText(nvr.getName());
		addr.setText(nvr.getIP());
		delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fourth argument is true only when the firmware version is known and push
                // server is supported; in every other case it is false.
                if(nvr.getFWVersion() != null && nvr.isSupportPushServer()) {
                    RentavelApplication.getInstance().RemoveDevice(nvr.getIP(), nvr.getPort(), nvr.getMacAddress(), true, true);
                } else {
                    RentavelApplication.getInstance().RemoveDevice(nvr.getIP(), nvr.getPort(), nvr.getMacAddress(), false, true);
                }
				// Uses the position captured when the row was bound, applied to the pool rather
				// than to mNvrList.
				RentavelApplication.getInstance().getNvrPool().removeNvr(position);
            }
        });
		return convertView;
	}

}
