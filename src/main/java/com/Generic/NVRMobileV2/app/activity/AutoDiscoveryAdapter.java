/*
 * Shows discovered devices as list rows, one per entry, with the device name and IP address in the
 * same row layout as the main NVR list.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.autodiscovery.RentavelAutoDiscoveredNode;

import java.util.ArrayList;

public class AutoDiscoveryAdapter extends BaseAdapter {

	/**
	 * Holds the caller's list by reference, so entries the owner adds appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<RentavelAutoDiscoveredNode> mDiscoveredList;

	public AutoDiscoveryAdapter(ArrayList<RentavelAutoDiscoveredNode> discoveredList) {
		mDiscoveredList = discoveredList;
	}
	
	@Override
	public int getCount() {
		return mDiscoveredList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDiscoveredList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids cannot tell entries apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A new row is inflated on every call, and the passed-in convertView is replaced.
		convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_main_item, null); 
		TextView address, name;
		name = (TextView) convertView.findViewById(R.id.nvr_name);
		address = (TextView) convertView.findViewById(R.id.nvr_addr);

		name.setText(mDiscoveredList.get(position).name);
		address.setText(mDiscoveredList.get(position).ip);

		return convertView;
	}
}
