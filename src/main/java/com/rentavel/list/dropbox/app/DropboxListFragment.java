/*
 * Ties the entry list screen to a remote store reached through a DropBoxController. Building the
 * client also starts a login from the hosting activity when the controller is not logged in. Each
 * resume refreshes the list once the controller's status check passes.
 */
package com.rentavel.list.dropbox.app;

import android.content.Context;
import android.net.Uri;

import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryListFragment;
import com.rentavel.list.dropbox.DropBoxController;
import com.rentavel.list.dropbox.DropboxEntry;
import com.rentavel.list.dropbox.DropboxEntryClient;

public class DropboxListFragment extends EntryListFragment<DropboxEntry> {

	/**
	 * Stays null until getEntryClient has run, so onResume does nothing before then.
	 */
	private DropBoxController mController;
	
    @Override
    public EntryClient<DropboxEntry> getEntryClient(Context context, Uri uri) {
    	DropboxEntryClient client = new DropboxEntryClient(context, uri);
    	mController = client.getDropboxController();
    	if(mController != null && !mController.isLoggedIn()) {
    		mController.logIn(getActivity());
    	}
        return client;
    }

	@Override
	public void onResume() {
		super.onResume();
    	if(mController != null && mController.checkLogInStatus()){
    		this.refresh();
    	}
	}
    
    
}
