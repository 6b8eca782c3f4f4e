// Stand-in for Firebase Instance ID (com.google.firebase.iid), which can't be had here: the push token is made on this device; no Firebase server is asked.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

	private String mToken = null;

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	/**
	 * Fails with no token while the system property "firebase.iid.offline" is "true" (as without
	 * a network); otherwise gives the token, making a new one after deleteInstanceId.
	 */
	public synchronized Task<InstanceIdResult> getInstanceId() {
		if (Boolean.getBoolean("firebase.iid.offline")) {
			return new Task<InstanceIdResult>(null, new IOException("SERVICE_NOT_AVAILABLE"));
		}
		if (mToken == null) {
			mToken = UUID.randomUUID().toString();
		}
		return new Task<InstanceIdResult>(new InstanceIdResult(mToken), null);
	}

	public synchronized void deleteInstanceId() throws IOException {
		mToken = null;
	}
}
