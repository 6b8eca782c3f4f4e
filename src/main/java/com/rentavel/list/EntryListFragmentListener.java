package com.rentavel.list;

/**
 * The use of this interface is deprecated. Please use <code>OnEntryClickListener</code> and <code>OnLoadFinishedListener</code> instead.
 * @deprecated
 */
@Deprecated
public interface EntryListFragmentListener {
	
	/**
	 * @see OnEntryClickListener#onEntryClick(int, Entry)
	 * @deprecated Please use <code>OnEntryClickListener</code> to handle click event of the list.
	 */
	boolean onEntryClick(int position, Entry entry);
	
	/**
	 * @see OnLoadFinishedListener#onLoadFinished(androidx.fragment.app.Fragment, EntryList)
	 * @deprecated Please use <code>OnLoadFinishedListener</code> to handle loaded finished event of the list.
	 */
	void onLoadFinished(EntryList<? extends Entry> data);
}
