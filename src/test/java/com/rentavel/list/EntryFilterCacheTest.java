/*
 * Checks that a file list fragment with the image filter shows only image files, whatever the case
 * of their extension. It also checks that FileClient serves a cached listing from EntryCache until
 * the cache for that Uri is flushed, and that Entry.COMP_TYPE sorts entries by type.
 */
package com.rentavel.list;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.rentavel.list.file.FileClient;
import com.rentavel.list.file.FileEntry;
import com.rentavel.list.file.app.FileListFragment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EntryFilterCacheTest extends ListTestCase {
	public static class ImageListFragment extends FileListFragment {
		@Override
		protected EntryFilter<? super FileEntry> getEntryFilter() {
			// With this filter the folder of a.jpg, b.PNG and c.txt must list only the two images.
			return EntryFilter.IMG;
		}
	}

	@Test
	public void filtersImagesAndServesCachedListings() throws Exception {
		File root = folder("a.jpg", "b.PNG", "c.txt");
		assertEquals(List.of("a.jpg", "b.PNG"), titles(show(new ImageListFragment(), "file://" + root)));

		Uri uri = Uri.parse("file://" + root);
		FileClient client = new FileClient(RuntimeEnvironment.getApplication(), uri);
		EntryList<FileEntry> listed = new EntryList<>();
		client.listEntries(listed, uri);
		EntryCache.cache(uri, listed);
		new File(root, "c.txt").delete();
		EntryList<FileEntry> cached = new EntryList<>();
		// With true the client returns the cached listing, still three entries although c.txt was
		// deleted; after flush the same call lists the disk again and finds two.
		client.listEntries(cached, uri, true);
		assertEquals(3, cached.size());
		EntryCache.flush(uri);
		cached.clear();
		client.listEntries(cached, uri, true);
		assertEquals(2, cached.size());

		// the type comparator orders by type, not by title
		for (FileEntry entry : cached) entry.setType(entry.getTitle().equals("a.jpg") ? 2 : 1);
		cached.sort(Entry.COMP_TYPE);
		assertEquals("b.PNG", cached.get(0).getTitle());
	}
}
