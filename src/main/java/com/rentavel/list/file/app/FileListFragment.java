/*
 * Binds the generic entry list screen to the local file system by building a new FileClient for
 * each context and URI it is asked for.
 */
package com.rentavel.list.file.app;

import android.content.Context;
import android.net.Uri;

import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryListFragment;
import com.rentavel.list.file.FileClient;
import com.rentavel.list.file.FileEntry;

public class FileListFragment extends EntryListFragment<FileEntry> {

    @Override
    public EntryClient<FileEntry> getEntryClient(Context context, Uri uri) {
        return new FileClient(context, uri);
    }

}
