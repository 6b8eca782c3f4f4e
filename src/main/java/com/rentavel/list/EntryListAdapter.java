package com.rentavel.list;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Row layout: an optional back entry at row 0, then each section header followed by its entries.
 */
public class EntryListAdapter extends BaseAdapter {
	
	private boolean mBackEntryEnabled = true;
	protected EntryList<? extends Entry> mList;
	private boolean mIsRoot = false;
	private int mErrorCode = ErrorCode.SUCCESS;
	
	private final ListResourceProvider mResourceProvider;
	private final Context mContext;
	
	private Class<?> mChildClass;
	private Class<?> mSectionClass;
	
	private View mBackEntryView;

	public EntryListAdapter(Context context, ListResourceProvider resourceProvider) {
		mContext = context;
		mResourceProvider = resourceProvider;
	}
	
	/**
	 * Enables or disables the header of the list. The back entry is used for 
	 * navigating up one level of user interface.
	 * @param enabled Whether the header is enabled or disabled
	 */
	public void setBackEntryEnabled(boolean enabled) {
		mBackEntryEnabled = enabled;
		notifyDataSetChanged();
	}
	
	public void setData(EntryList<? extends Entry> data, Uri uri) {
		mList = data;
		mIsRoot = false;
		if (data != null) {
		    // Root when the list's own path is root or its uri equals the uri passed in; either
		    // one hides the back entry.
		    mIsRoot |= data.isRoot();
		    mIsRoot |= data.getUri().equals(uri);
		    // With null data the previous error code is kept.
		    mErrorCode = data.getErrorCode();
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if (mList != null) {
			count = mList.size() + mList.getSectionCount();
		}
		
		if (usingBackEntry()) {
			count += 1;
		}
		return count;
	}
	
	@Override
	public Object getItem(int position) {
		if (mList == null) {
			return null;
		}

		int index = translateDataIndex(position);
		// The back entry and headers translate to negative indexes and so have no item.
		return index >= 0 ? mList.get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The back entry takes taps, to navigate up.
		if (usingBackEntry() && position == 0) {
			return true;
		}
		Object o = getItem(position);
		// Other rows without an entry, such as headers, report disabled.
		return o != null ? ((Entry) o).isEnabled() : false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (usingBackEntry() && position == 0) {
			// Built once and returned for every back entry row afterwards.
			if (mBackEntryView == null) {
				mBackEntryView = mResourceProvider.createBackEntryView(mContext);
			}
			return mBackEntryView;
		}

		// The shared back entry view must never be handed to the provider as a recycled row.
		if (convertView == mBackEntryView) {
			convertView = null;
		}
		
		View v;
		int dataIndex = translateDataIndex(position);

		if (dataIndex >= 0) {
			// A recycled view is reused only if its class matches the last entry view built, which
			// keeps entry and header views apart.
			if(convertView != null && convertView.getClass() != mChildClass) {
				convertView = null;
			}
			
			Entry entry = mList.get(dataIndex);
			v = mResourceProvider.createEntryView(dataIndex, entry, mContext, convertView, parent);
			mChildClass = v.getClass();
		} else {
			if(convertView != null && convertView.getClass() != mSectionClass) {
				convertView = null;
			}
			// Undoes the -(section + 1) encoding: -1 is section 0 and -3 is section 2.
			int sectionIndex = - (dataIndex + 1);
			v = mResourceProvider.createSectionView(sectionIndex, mList.getSection(sectionIndex), mContext, convertView, parent);
			mSectionClass = v.getClass();
		}

		return v;
	}
	
	/**
	 * Whether the back entry is used.
	 * <p>The back entry is used when user is not in the root directory of the file tree.</p>
	 * @return True if the back entry is used
	 */
	public boolean usingBackEntry() {
		return mBackEntryEnabled && !mIsRoot;
	}

	/**
	 * Whether the header is enabled or disabled.
	 * @return Whether the header is enabled or disabled.
	 */
	public boolean backEntryEnabled() {
		return mBackEntryEnabled;
	}
	
	/**
	 * Translates an adapter position to a data index; section headers give -(section + 1).
	 */
	public int translateDataIndex(int position) {
		// Needs data set. Each header at or before the position takes a row: with offsets 0 and 3
		// and no back entry, position 4 steps to 3 and hits header 1 (-2), and position 5 gives
		// data 3.
		int dataIndex = position;		
		if (usingBackEntry()) {
			dataIndex -= 1;
		}
		
		for (int i = 0; i < mList.getSectionCount(); ++i) {
			final int offset = mList.getSectionOffset(i);
			if (dataIndex > offset) {
				dataIndex -= 1;
			} else if (dataIndex == offset) {
				dataIndex = -i -1;
				break;
			} else {
				break;
			}
		}
		
		return dataIndex;
	}
	
	@Override
	public boolean isEmpty() {
		// Headers and the back entry do not count, so an adapter showing only them is empty.
		return mList == null || mList.size() == 0;
	}

	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * Gets the resource provider of this adapter.
	 * @return The resource provider of this adapter.
	 */
	public ListResourceProvider getResourceProvider() {
		return mResourceProvider;
	}

	/**
	 * Gets the data that this adapter holds.
	 * @return The data that this adapter holds.
	 */
	public EntryList<? extends Entry> getData() {
		return mList;
	}
}
