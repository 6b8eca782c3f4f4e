// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which can't be had here: a session whose sign-in completes on this device, with a locally made token.
package com.dropbox.client2.session;

import android.content.Context;

import java.util.UUID;

public class Session {

	public enum AccessType {
		DROPBOX, APP_FOLDER
	}

	private final String mAppKey;
	private final String mAppSecret;
	private final AccessType mAccessType;
	private String mAccessToken = null;
	private boolean mAuthenticated = false;

	public Session(String appKey, String appSecret, AccessType accessType) {
		mAppKey = appKey;
		mAppSecret = appSecret;
		mAccessType = accessType;
	}

	public boolean isLinked() {
		return mAccessToken != null;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	/**
	 * There is no Dropbox sign-in page here: the user counts as signed in at once.
	 */
	public void startAuthentication(Context context) {
		mAuthenticated = mAppKey != null && mAppSecret != null;
	}

	public boolean authenticationSuccessful() {
		return mAuthenticated;
	}

	/**
	 * Links the session and returns its new access token.
	 */
	public String finishAuthentication() {
		if (!mAuthenticated) {
			throw new IllegalStateException("Authentication not completed");
		}
		mAuthenticated = false;
		mAccessToken = mAccessType + ":" + UUID.randomUUID();
		return mAccessToken;
	}
}
