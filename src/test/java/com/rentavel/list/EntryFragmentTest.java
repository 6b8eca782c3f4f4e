/*
 * Hosts a minimal EntryFragment subclass and counts its finished loads. setUri to another folder
 * must load that folder. refresh must then reload the folder switched to rather than the one from
 * the original arguments, so the data ends up holding b.txt.
 */
package com.rentavel.list;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;

public class EntryFragmentTest extends ListTestCase {
	/** A calling program's entry fragment: a plain content view, loads counted. */
	public static class FolderFragment extends EntryFragment<Entry> {
		/**
		 * Incremented in onLoadFinished and polled by waitFor on the test thread.
		 */
		int loads;

		@Override
		public View onCreateContentView(Context context, LayoutInflater inflater, ViewGroup container) {
			return new View(context);
		}

		@Override
		public ResourceProvider getResourceProvider() {
			return new SimpleResourceProvider();
		}

		@Override
		protected void onLoadFinished(EntryList<Entry> data) {
			loads++;
		}

		@Override
		public EntryClient<? extends Entry> getEntryClient(Context context, Uri uri) {
			// Each Uri's client is looked up in the shared EntryClientManager.
			return EntryClientManager.getInstance(context).getClient(uri);
		}
	}

	@Test
	public void refreshReloadsTheFolderSwitchedTo() throws Exception {
		File second = folder("b.txt");
		FolderFragment entries = new FolderFragment();
		entries.setArguments("file://" + folder("a.txt"));
		add(entries);
		// The counts are cumulative: 1 after the first folder loads, 2 after setUri, 3 after
		// refresh.
		waitFor(() -> entries.loads == 1);
		entries.setUri("file://" + second);
		waitFor(() -> entries.loads == 2);
		entries.refresh();
		waitFor(() -> entries.loads == 3);
		assertEquals("b.txt", entries.getData().get(0).getTitle());
	}
}
