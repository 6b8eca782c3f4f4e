/*
 * Resolves a client for each uri through EntryClientManager. The first lookup that yields a
 * Dropbox client starts a login if needed. "source" uris are redirected to their configured
 * target, and the list reloads on resume when the Dropbox login check succeeds.
 */
package com.rentavel.list;

import android.content.Context;
import android.net.Uri;

import com.rentavel.list.dropbox.DropBoxController;
import com.rentavel.list.dropbox.DropboxEntryClient;
import com.rentavel.list.setting.SourceEntry;
import com.rentavel.list.setting.SourceManager;

/**
 * A basic adaptation of <code>EntryListFragment</code> which takes Entry as type parameter.
 */
public class SimpleEntryListFragment extends EntryListFragment<Entry> {

    private boolean mFirstLoad = true;
    
    @Override
    public EntryClient<? extends Entry> getEntryClient(Context context, Uri uri) {
        EntryClient<? extends Entry> client = EntryClientManager.getInstance(context).getClient(uri);
        
        // mFirstLoad is cleared only after a Dropbox client has been seen, so later lookups never
        // prompt for login again, even after a logout.
        if (mFirstLoad && client instanceof DropboxEntryClient) {
            DropboxEntryClient dropboxClient = (DropboxEntryClient) client;
            DropBoxController dropbox = dropboxClient.getDropboxController();
            if (!dropbox.isLoggedIn()) {
                dropbox.logIn(getActivity());
            }
            mFirstLoad = false;
        }
        
        return client;
    }
    
    @Override
    protected Uri onRedirectUri(Uri uri) {
        
        // An unknown source path, or an entry without a target, leaves the uri unchanged.
        if ("source".equals(uri.getScheme())) {
            SourceEntry entry = SourceManager.getInstance(getActivity()).getBookshelfEntry(uri.getPath());
            if (entry != null) {
                Uri targetUri = entry.getTargetUri();
                if (targetUri != null) {
                    uri = targetUri;
                }
            }
        }
        
        return uri;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        DropBoxController db = DropBoxController.getInstance();
        // The null check covers the case where getInstance returns null; refresh runs only when
        // checkLogInStatus reports true.
        if (db != null && db.checkLogInStatus()) {
            refresh();
        }
    }
}
