/*
 * Represents one remote file or directory. Its URI joins the parent path and the file name onto
 * the server address, and its name and directory flag are copied from the listing at construction.
 */
package com.rentavel.list.ftp;

import com.rentavel.list.Entry;
import com.rentavel.list.utils.UriUtils;

import org.apache.commons.net.ftp.FTPFile;

public class FtpEntry extends Entry {
	private final String fileName;
	private final boolean mIsDirectory;

	public FtpEntry(FtpClientInfo clientInfo, FTPFile file, String parentPath) {
		super(clientInfo.toUriString(UriUtils.join(parentPath, file.getName())));
		fileName = file.getName();
		mIsDirectory = file.isDirectory();
	}

	@Override
	public String getTitle() {
		return fileName;
	}

	@Override
	public boolean isDirectory() {
		return mIsDirectory;
	}
	
}
