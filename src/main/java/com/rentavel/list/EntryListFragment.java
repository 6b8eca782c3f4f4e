/*
 * Builds the loader for a list fragment and by default draws it with SimpleResourceProvider. The
 * nested loader passes listing to the subclass's client, or flags NOT_SUPPORTED_URI when there is
 * none.
 */
package com.rentavel.list;

import android.content.Context;
import android.net.Uri;

public abstract class EntryListFragment<E extends Entry> extends BaseEntryListFragment<E> {

	@Override
	public ListResourceProvider getResourceProvider() {
		// Each call creates a new provider; subclasses override this method to supply other views.
		return new SimpleResourceProvider();
	}

	@Override
	public final EntryListLoader<E> onCreateListLoader(Uri uri) {
		Context context = getActivity().getApplicationContext();
		// The uri is turned into a string here, and EntryListLoader parses it back on the
		// background thread.
		return new ListLoader<E>(getActivity(), uri.toString(), getEntryClient(context, uri));
	}
	
	public abstract EntryClient<? extends E> getEntryClient(Context context, Uri uri);
	
	private static class ListLoader<E extends Entry> extends EntryListLoader<E> {
		
		private final EntryClient<? extends E> mClient;
		
		public ListLoader(Context context, String uriString, EntryClient<? extends E> client) {
			super(context, uriString);
			mClient = client;
		}

		@Override
		protected void listEntriesInBackground(EntryList<E> dataHolder, Uri uri) {
			// With no client, the loaded list is empty and its error code tells the empty view
			// why.
			if (mClient != null) {
				mClient.listEntries(dataHolder, uri);
			} else {
				dataHolder.setErrorCode(ErrorCode.NOT_SUPPORTED_URI);
			}
		}
	}
}
