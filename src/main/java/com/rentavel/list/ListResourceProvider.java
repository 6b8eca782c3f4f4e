package com.rentavel.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Supplies the views for EntryListAdapter: the back entry row, each entry row, each section header
 * and the list view itself.
 */
public interface ListResourceProvider extends ResourceProvider {
	
	/**
	 * Creates the view when the entry is on the top of the list.
	 * <p>The view is used to return to the parent entry on tapping. Usually it is a label or an arrow.</p>
	 * @param context The context of the adapter.
	 * @return The view when the entry is on the top of the list.
	 */
	View createBackEntryView(Context context);
	
	/**
	 * Creates an adapter view to hold an data list.
	 * @param context The context of the adapter which the view is binded.
	 * @return The adapter view which hold an data list.
	 */
	AdapterView<ListAdapter> onCreateAdapterView(Context context);
	
	/**
	 * Creates the view for the entry with specific position.
	 * @param index The index of the entry to create view.
	 * @param entry The entry to create view.
	 * @param context The context of the adapter which the view is binded.
	 * @param convertView The old view to reuse, if possible.
	 * @param parent The parent that this view will eventually be attached to.
	 * @return The view with the specific position and content.
	 */
	View createEntryView(int index, Entry entry, Context context, View convertView, ViewGroup parent);
	
	/**
	 * Creates the view of a section of the entry list.
	 * 
	 * @param index The index of the section.
	 * @param section The section of the entry list.
	 * @param context The context of the adapter which the view is binded.
	 * @param convertView The old view to reuse, if possible.
	 * @param parent The parent that this view will eventually be attached to.
	 * @return The view of a section of the entry list.
	 */
	View createSectionView(int index, EntrySection section, Context context, View convertView, ViewGroup parent);
}
