package com.rentavel.list.dropbox.app;

import com.rentavel.list.ListTestCase;

import java.util.List;

import org.junit.Test;

public class DropboxListFragmentTest extends ListTestCase {
	@Test
	public void signsInAndBrowsesDropbox() throws Exception {
		System.setProperty("dropbox.root", folder("notes.txt", "Photos/x.jpg").getPath());
		// the first load runs before sign-in finishes; resuming after it reloads
		DropboxListFragment list = show(new DropboxListFragment(), "dropbox://key4:secret@app/");
		waitFor(() -> titles(list).equals(List.of("Photos", "notes.txt")));
		click(list, "Photos");
		waitFor(() -> titles(list).equals(List.of("x.jpg")));
	}
}
