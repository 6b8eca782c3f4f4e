package com.rentavel.list;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Views for whole-list states rather than rows: loading, and an empty list whose error code says
 * why.
 */
public interface ResourceProvider {
	
	/**
	 * Creates a empty view, to show when the entry list is empty.
	 * @param context The context of the adapter which the view is binded.
	 * @param errorCode The error code of when loading the entry list.
	 * @param convertView The old view to reuse, if possible.
	 * @return Creates a empty view, to show when the entry list is empty.
	 */
	View onCreateEmptyView(Context context, int errorCode, View convertView, Fragment fragment);
	
	/**
	 * Creates a loading view, to show while the entry list is loading.
	 * 
	 * @param context The context of the adapter which the view is binded.
	 * @return A loading view, to show while the entry list is loading.
	 */
	View onCreateLoadingView(Context context, Fragment fragment);
}
