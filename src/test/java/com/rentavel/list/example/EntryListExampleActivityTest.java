package com.rentavel.list.example;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.rentavel.list.ListTestCase;
import com.rentavel.list.SimpleEntryListFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EntryListExampleActivityTest extends ListTestCase {
	@Test
	public void listsLocalAndFtpFolders() throws Exception {
		startFtp(folder("pub/a.txt"));
		Intent intent = new Intent().putExtra(EntryListExampleActivity.EXTRA_FILE, "file://" + folder("b.txt"))
				.putExtra(EntryListExampleActivity.EXTRA_FTP, ftpUri("pass", "/pub"));
		EntryListExampleActivity example = Robolectric.buildActivity(EntryListExampleActivity.class, intent).setup().get();
		List<Fragment> lists = example.getSupportFragmentManager().getFragments();
		assertEquals(2, lists.size());
		waitFor(() -> titles((SimpleEntryListFragment) lists.get(0)).equals(List.of("b.txt"))
				&& titles((SimpleEntryListFragment) lists.get(1)).equals(List.of("a.txt")));
	}
}
