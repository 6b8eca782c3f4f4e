package com.Generic.NVRMobileV2.app.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.fragment.MainListAdapter;
import com.Generic.NVRMobileV2.node.RentavelNvr;

import java.util.ArrayList;

/**
 * The NVR rows of the main list (name, address, connection state) without the edit button; row
 * clicks are handled by EditFavoriteActivity.
 */
public class EditFavoriteAdapter extends MainListAdapter {

	public EditFavoriteAdapter(Context context, ArrayList<RentavelNvr> nvrList) {
		super(context, nvrList);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		View contentView = super.getView(position, view, viewGroup);
		contentView.findViewById(R.id.nvr_edit).setVisibility(View.GONE);
		return contentView;
	}
}
