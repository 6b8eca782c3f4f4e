package com.rentavel.list;

/**
 * Replaces the onEntryClick of the deprecated EntryListFragmentListener.
 */
public interface OnEntryClickListener {
	
	/**
	 * Callback when an entry of the list has been clicked.
	 * @param position The position of the entry in the data list.
	 * @param entry The entry has been clicked.
	 * @return If the implementation consumes the touch event.
	 * Usually it should return false, so the parent will open the clicked entry. 
	 */
	boolean onEntryClick(int position, Entry entry);
}
