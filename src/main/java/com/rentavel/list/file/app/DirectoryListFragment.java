/*
 * Gives the same local file listing as FileListFragment, narrowed by the EntryFilter.DIR filter it
 * returns.
 */
package com.rentavel.list.file.app;

import com.rentavel.list.EntryFilter;
import com.rentavel.list.file.FileEntry;

public class DirectoryListFragment extends FileListFragment {

	@Override
	protected EntryFilter<? super FileEntry> getEntryFilter() {
		return EntryFilter.DIR;
	}
	
	
}
