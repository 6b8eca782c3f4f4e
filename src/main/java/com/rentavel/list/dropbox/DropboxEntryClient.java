/*
 * Lists, downloads and opens Dropbox content for URIs whose user info holds two colon-separated
 * values and whose host chooses full-Dropbox or app-folder access. The constructor obtains a
 * DropBoxController from the root URI once. Listing, downloading and opening then pass URI paths
 * to that controller. Listing requires a logged-in controller, wraps each API entry as a
 * DropboxEntry and sorts the result by name.
 */
package com.rentavel.list.dropbox;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.rentavel.list.Entry;
import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryList;
import com.rentavel.list.ErrorCode;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DropboxEntryClient extends EntryClient<DropboxEntry> {

    public static final String URI_HOST_ALL = "dropbox";
    public static final String URI_HOST_APP_FOLDER = "app";

    private static final String TAG = "DropboxEntryClient";

    private final DropBoxController mDropBoxController;

    public DropboxEntryClient(Context context, Uri rootUri) {
        super(context, rootUri);
        mDropBoxController = getDropboxController(context, rootUri);
    }

    @Override
    public void listEntries(EntryList<? super DropboxEntry> entryList, Uri uri) {

        if (mDropBoxController.isLoggedIn()) {
            // The authority includes the user info and host, so each entry's URI carries the same
            // credentials and access host as the listed URI.
            final String auth = uri.getAuthority();
            final List<DropboxAPI.Entry> dbxEntryList = mDropBoxController.listEntries(uri.getPath());
            for (int i = 0; i < dbxEntryList.size(); i++) {
                final DropboxAPI.Entry dbxEntry = dbxEntryList.get(i);
                final DropboxEntry entry = new DropboxEntry(auth, dbxEntry);
                entryList.add(entry);
            }
        } else {
            entryList.setErrorCode(ErrorCode.NOT_LOGGED_IN);
            Log.w(TAG, "Dropbox not logged in yet");
        }

        // Sorting also runs after a login failure, when this method has added no entries.
        entryList.sort(Entry.COMP_NAME);
    }

    @Override
    public int retrieveFile(File destFile, Uri srcUri) {
        // Only the URI path is passed to the controller. User info and host were already applied
        // when the controller was chosen.
        final String path = srcUri.getPath();
        if (mDropBoxController.downloadFile(destFile, path)) {
            return ErrorCode.SUCCESS;
        }
        return -1;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        final String path = uri.getPath();
        try {
            mDropBoxController.open(path);
        } catch (DropboxException e) {
            e.printStackTrace();
        }
        return super.open(uri);
    }

    public DropBoxController getDropboxController() {
        return mDropBoxController;
    }

    /**
     * Derives the controller from a URI without needing an instance, which is how the constructor
     * sets its field.
     */
    public static DropBoxController getDropboxController(Context context, Uri uri) {
        final String[] userInfo = uri.getUserInfo().split(":");
        final String host = uri.getHost();
        Session.AccessType accessType = Session.AccessType.DROPBOX;
        if (host.equals(URI_HOST_APP_FOLDER)) {
            accessType = Session.AccessType.APP_FOLDER;
        }
        return DropBoxController.getInstance(context, userInfo[0], userInfo[1], accessType);
    }
}
