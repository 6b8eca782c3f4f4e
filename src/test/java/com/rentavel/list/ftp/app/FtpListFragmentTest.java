package com.rentavel.list.ftp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavel.list.EntryListAdapter;
import com.rentavel.list.ErrorCode;
import com.rentavel.list.ListTestCase;

import java.util.List;

import org.junit.Test;

public class FtpListFragmentTest extends ListTestCase {
	@Test
	public void browsesFtpServerAndShowsErrorViewOnRefusedLogin() throws Exception {
		startFtp(folder("readme.txt", "pub/a.txt"));
		FtpListFragment list = show(new FtpListFragment(), ftpUri("pass", "/"));
		assertEquals(List.of("pub", "readme.txt"), titles(list));
		click(list, "pub");
		awaitLoads(2);
		assertEquals(List.of("a.txt"), titles(list));
		assertTrue(list.goParent());
		awaitLoads(3);
		assertEquals(List.of("pub", "readme.txt"), titles(list));

		FtpListFragment refused = show(new FtpListFragment(), ftpUri("wrong", "/"));
		assertTrue(errorShown(refused));
		assertEquals(ErrorCode.CONNECTION_FAILED, ((EntryListAdapter) refused.getListView().getAdapter()).getErrorCode());
	}
}
