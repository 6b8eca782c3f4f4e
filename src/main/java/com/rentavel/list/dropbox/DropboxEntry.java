package com.rentavel.list.dropbox;

import com.rentavel.list.Entry;
import com.dropbox.client2.DropboxAPI;

/**
 * Entry representation for a file (or folder) on Dropbox
 */
public class DropboxEntry extends Entry {

    public static final String SCHEMA = "dropbox://";
    private final String mTitle;
    private boolean mIsDirectory;
    private String mMimeType;

    /**
     * Create from Dropbox api Entry
     */
    public DropboxEntry(String accountId, DropboxAPI.Entry dbxEntry) {
        super(SCHEMA + accountId + dbxEntry.path);
        mTitle = dbxEntry.fileName();
        mIsDirectory = dbxEntry.isDir;
        mMimeType = dbxEntry.mimeType;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isDirectory() {
        return mIsDirectory;
    }

    @Override
    public String getMimeType() {
        // Uses the base class result when Dropbox reported no MIME type.
        return mMimeType != null ? mMimeType : super.getMimeType();
    }

}
