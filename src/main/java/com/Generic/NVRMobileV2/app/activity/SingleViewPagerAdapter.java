/*
 * Supplies one RentavelLiveFragment per favourite entry to a state-saving ViewPager. Each fragment
 * is targeted at the recorder and channel listed in the entry's node array. IsFavoriteMode picks
 * between the entry's node list and its full node list, both for the page count and for each
 * page's data. Fragments are cached by position until refreshFragment clears them and forces the
 * pager to rebuild every page.
 */
package com.Generic.NVRMobileV2.app.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelFavoriteListEntry;
import com.Generic.NVRMobileV2.components.RentavelLiveFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleViewPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Negative means not yet counted. The first getCount stores the length, and it is not
	 * recomputed afterwards.
	 */
	private int entryCount = -1;
	private final RentavelFavoriteListEntry mListEntry;
	private final HashMap<Integer, RentavelLiveFragment> mDatabase = new HashMap<Integer, RentavelLiveFragment>();

	public SingleViewPagerAdapter(FragmentManager fm, RentavelFavoriteListEntry entry) {
		super(fm);
		mListEntry = entry;
	}

	@Override
	public Fragment getItem(int position) {
		RentavelLiveFragment fragment = mDatabase
				.get(position);

		if (fragment == null) {
			fragment = new RentavelLiveFragment();
			try {
				String nvrId;
				int channel;
				String name;
				
				JSONObject object;
				// The mode must match the one getCount used, or positions would index a different
				// array than the count came from.
				if(RentavelApplication.getInstance().IsFavoriteMode == false) {
					object = mListEntry.getNodeListArray().getJSONObject(position);
				} else {
					object = mListEntry.getAllNodeListArray().getJSONObject(position);
				}
				
				nvrId = object.getString("favorite_nvr_id");
				channel = object.getInt("favorite_nvr_ch");
				name = object.getString("favorite_nvr_name");
				
				// The node's recorder id is resolved through the application's recorder pool.
				fragment.setTarget(RentavelApplication.getInstance().getNvrPool().getNvrById(nvrId), channel, name);
			} catch (JSONException e) {
				// On a bad node the fragment is still cached and returned, just without a target.
				e.printStackTrace();
			}
			
			mDatabase.put(position, fragment);
		}

		return fragment;
	}

	@Override
	public int getCount() {
		if(entryCount < 0) {
			if(RentavelApplication.getInstance().IsFavoriteMode == false) {
				entryCount = (this.mListEntry.getNodeListArray().length());
			} else {
				entryCount = (this.mListEntry.getAllNodeListArray().length());
			}
		}
		return entryCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "Page " + (position + 1);
	}

	public void refreshFragment() {
		// Reads keys 0 to size-1, so it reaches every cached fragment only while the cached
		// positions are contiguous from 0. Each fragment's teardown callbacks are called directly.
		for (int i = 0; i < mDatabase.size(); i++) {
			RentavelLiveFragment fragment = mDatabase.get(i);
			if (fragment != null) {
				fragment.onDestroyView();
				fragment.onDestroy();
				fragment.onDetach();
			}
		}
		mDatabase.clear();
		// Combined with POSITION_NONE below, this makes the pager drop and recreate every page,
		// and getItem then builds fresh fragments. entryCount is kept as it was.
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page is reported as changed, so any notifyDataSetChanged rebuilds all of them.
		return POSITION_NONE;
	}
}
