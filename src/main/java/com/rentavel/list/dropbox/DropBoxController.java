package com.rentavel.list.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * One Dropbox session for the app. The access token is kept in the preferences, so a login
 * survives restarts.
 */
public class DropBoxController {

	private static final String TAG = "DropBoxController";
	private static final String PREFS_NAME = "dropbox";

	private static DropBoxController sInstance = null;

	private final Context mContext;
	private final String mAppKey;
	private final Session.AccessType mAccessType;
	private final DropboxAPI mApi;
	private boolean mLoggingIn = false;

	private DropBoxController(Context context, String appKey, String appSecret, Session.AccessType accessType) {
		mContext = context.getApplicationContext();
		mAppKey = appKey;
		mAccessType = accessType;
		Session session = new Session(appKey, appSecret, accessType);
		String token = getPreferences().getString(appKey + "_" + accessType, null);
		if (token != null) {
			session.setAccessToken(token);
		}
		mApi = new DropboxAPI(session);
	}

	/**
	 * The current controller, or null if none was made yet.
	 */
	public static DropBoxController getInstance() {
		return sInstance;
	}

	public static synchronized DropBoxController getInstance(Context context, String appKey, String appSecret, Session.AccessType accessType) {
		if (sInstance == null || !sInstance.mAppKey.equals(appKey) || sInstance.mAccessType != accessType) {
			sInstance = new DropBoxController(context, appKey, appSecret, accessType);
		}
		return sInstance;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean isLoggedIn() {
		return mApi.getSession().isLinked();
	}

	public void logIn(Activity activity) {
		mLoggingIn = true;
		mApi.getSession().startAuthentication(activity);
	}

	/**
	 * Finishes a login started with logIn. True only when it has just completed.
	 */
	public boolean checkLogInStatus() {
		Session session = mApi.getSession();
		if (!mLoggingIn || !session.authenticationSuccessful()) {
			return false;
		}
		mLoggingIn = false;
		String token = session.finishAuthentication();
		getPreferences().edit().putString(mAppKey + "_" + mAccessType, token).commit();
		return true;
	}

	/**
	 * The contents of the folder at path; empty on failure.
	 */
	public List<DropboxAPI.Entry> listEntries(String path) {
		try {
			return mApi.metadata(path).contents;
		} catch (DropboxException e) {
			Log.e(TAG, "List " + path + " failed", e);
			return new ArrayList<DropboxAPI.Entry>();
		}
	}

	public boolean downloadFile(File dest, String path) {
		try {
			FileUtils.copyInputStreamToFile(mApi.getFileStream(path), dest);
			return true;
		} catch (DropboxException e) {
			Log.e(TAG, "Download " + path + " failed", e);
		} catch (IOException e) {
			Log.e(TAG, "Download " + path + " failed", e);
		}
		return false;
	}

	public InputStream open(String path) throws DropboxException {
		return mApi.getFileStream(path);
	}
}
