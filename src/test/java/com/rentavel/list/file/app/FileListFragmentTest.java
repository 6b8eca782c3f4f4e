package com.rentavel.list.file.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.rentavel.list.ListTestCase;
import com.rentavel.list.SimpleEntryListFragment;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class FileListFragmentTest extends ListTestCase {
	@Test
	public void browsesFoldersAndOpensAFile() throws Exception {
		File root = folder("a.txt", "sub/b.jpg");
		FileListFragment list = show(new FileListFragment(), "file://" + root);
		assertEquals(List.of("a.txt", "sub"), titles(list));
		click(list, "sub");
		awaitLoads(2);
		assertEquals(List.of("b.jpg"), titles(list));

		Intent view = new Intent();
		view.setDataAndType(Uri.parse("file://" + root + "/sub/b.jpg"), list.getEntryByPosition(0).getMimeType());
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "viewer";
		viewer.activityInfo.name = "viewer.View";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
		click(list, "b.jpg");
		assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

		assertTrue(list.goParent());
		awaitLoads(3);
		assertEquals(List.of("a.txt", "sub"), titles(list));
		assertFalse(list.goParent());

		assertEquals(List.of("sub"), titles(show(new DirectoryListFragment(), "file://" + root)));
	}

	@Test
	public void missingFolderShowsErrorView() throws Exception {
		assertTrue(errorShown(show(new FileListFragment(), "file:///no/such/folder")));
		// a data: uri has no path and can't be listed
		assertTrue(errorShown(show(new SimpleEntryListFragment(), "data:text/plain;base64,aGVsbG8=")));
	}
}
