/*
 * Serves local directories as entry lists by reading the URI's path straight from the file system;
 * retrieval has no transfer to do.
 */
package com.rentavel.list.file;

import android.content.Context;
import android.net.Uri;

import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryList;
import com.rentavel.list.ErrorCode;

import java.io.File;

public class FileClient extends EntryClient<FileEntry> {

	public FileClient(Context context, Uri uri) {
		super(context, uri);
	}


	@Override
	public void listEntries(EntryList<? super FileEntry> list, Uri uri) {
		File dir = new File(uri.getPath());
		// Null when the path is not a readable directory, which leaves the list empty with no
		// error code set.
		File[] entries = dir.listFiles();
		if(entries != null){
			for(File f : entries){
				list.add(new FileEntry(f));
			}
		}
	}

	@Override
	public int retrieveFile(File file, Uri uri) {
		if(!file.exists()){
			if(file.getAbsolutePath().equals(uri.getPath())){
				
			}
		}
		// Every path ends here, so local retrieval always reports success.
		return ErrorCode.SUCCESS;
	}

}
