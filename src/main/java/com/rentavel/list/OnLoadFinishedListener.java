package com.rentavel.list;

import androidx.fragment.app.Fragment;

/**
 * Replaces the deprecated EntryListFragmentListener.onLoadFinished and adds the fragment that
 * loaded.
 */
public interface OnLoadFinishedListener {
	
	/**
	 * Callback when the fragment has been successfully loaded.
	 * @param fragment The EntryListFragment which has finished loading the data.
	 * @param data The data list which has been loaded into the fragment.
	 */
	void onLoadFinished(Fragment fragment, EntryList<? extends Entry> data);
}
