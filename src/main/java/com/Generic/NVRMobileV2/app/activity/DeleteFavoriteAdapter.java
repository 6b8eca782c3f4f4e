/*
 * Builds one row per favorite entry in a JSONArray, showing its favorite_name and a delete button,
 * and hides the address line that the shared row layout also holds. Deleting rebuilds the array
 * without that entry, saves it to the application's favorite store and redraws the list.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteFavoriteAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Replaced with a new array on each deletion rather than edited in place.
	 */
	private JSONArray mFavoriteArray;

	public DeleteFavoriteAdapter(Context context, JSONArray favorite) {
		mContext = context;
		mFavoriteArray = favorite;
	}
	@Override
	public int getCount() {
		return mFavoriteArray.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so the visibility of both views is set again on every bind.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_main_item, null);

		TextView name = (TextView) convertView.findViewById(R.id.nvr_name);
		TextView address = (TextView) convertView.findViewById(R.id.nvr_addr);
		ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.nvr_delete);
		
		address.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		
		try {
			// If an entry has no favorite_name, the exception is logged and the row text is left
			// unchanged.
			name.setText(mFavoriteArray.getJSONObject(position).getString("favorite_name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The listener captures this bind's position; the redraw after a deletion rebinds every
		// row, so positions stay current.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					deleteItem(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		return convertView;
	}

	/**
	 * Copies every entry except the one at position: [a, b, c] with position 1 gives [a, c].
	 */
	private void deleteItem(int position) throws JSONException{
		Log.e("deleteItem", Integer.toString(position));
		JSONArray newArray = new JSONArray();

		for (int i = 0; i < mFavoriteArray.length(); i++) {
			if(i==position)
				continue;
			newArray.put(mFavoriteArray.getJSONObject(i));
		}
		mFavoriteArray = newArray;

		// The store is updated before the redraw, and getCount then reads the shorter array.
		RentavelApplication.getInstance().getFavorite().setFavorite(mFavoriteArray);
		notifyDataSetChanged();
	}
}
