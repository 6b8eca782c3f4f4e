/*
 * Binds the generic entry list screen to FTP servers by creating a new FtpEntryClient per call.
 * Server, port and credentials come later from the URIs passed to that client.
 */
package com.rentavel.list.ftp.app;

import android.content.Context;
import android.net.Uri;

import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryListFragment;
import com.rentavel.list.ftp.FtpEntry;
import com.rentavel.list.ftp.FtpEntryClient;

public class FtpListFragment extends EntryListFragment<FtpEntry> {

	/* (non-Javadoc)
	 * @see com.rentavel.list.EntryListFragment#getEntryClient(android.content.Context, android.net.Uri)
	 */
	@Override
	public EntryClient<FtpEntry> getEntryClient(Context context, Uri uri) {
		return new FtpEntryClient(context, uri);
	}

}
