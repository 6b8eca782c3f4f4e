// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which can't be had here: a failed Dropbox call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}
}
