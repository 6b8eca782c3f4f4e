package com.rentavel.list.file.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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

		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.parse("file://" + root + "/sub/b.jpg"), list.getEntryByPosition(0).getMimeType());
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "viewer";
		viewer.activityInfo.name = "viewer.View";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
		click(list, "b.jpg");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(view.getData(), started.getData());
		assertEquals(Intent.ACTION_VIEW, started.getAction());

		assertTrue(list.goParent());
		awaitLoads(3);
		assertEquals(List.of("a.txt", "sub"), titles(list));
		assertFalse(list.goParent());

		assertEquals(List.of("sub"), titles(show(new DirectoryListFragment(), "file://" + root)));

		// with the back entry shown, a tap on its row goes up
		FileListFragment back = new FileListFragment();
		back.setArguments("file://" + root, FileListFragment.FLAG_AS_TOP_LEVEL | FileListFragment.FLAG_SHOW_BACK_ENTRY);
		loads = 0;
		back.setOnLoadFinishedListener((f, data) -> loads++);
		add(back);
		awaitLoads(1);
		click(back, "sub");
		awaitLoads(2);
		View row = back.getListView().getChildAt(0);
		long now = SystemClock.uptimeMillis();
		back.getListView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, row.getTop() + 1, 0));
		back.getListView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, row.getTop() + 1, 0));
		awaitLoads(3);
		assertEquals(List.of("a.txt", "sub"), titles(back));

		// a list set up without arguments shows the external storage and opens its folders
		FileListFragment bare = new FileListFragment();
		loads = 0;
		bare.setOnLoadFinishedListener((f, data) -> loads++);
		add(bare);
		awaitLoads(1);
		new File(bare.getUri().getPath(), "sub").mkdirs();
		bare.refresh();
		awaitLoads(2);
		click(bare, "sub");
		awaitLoads(3);
		assertTrue(bare.getUri().getPath().endsWith("/sub"));
	}

	@Test
	public void missingFolderShowsErrorView() throws Exception {
		assertTrue(errorShown(show(new FileListFragment(), "file:///no/such/folder")));
		// a data: uri has no path and can't be listed
		SimpleEntryListFragment data = show(new SimpleEntryListFragment(), "data:text/plain;base64,aGVsbG8=");
		assertTrue(errorShown(data));
		assertFalse(data.goParent());
	}
}
