// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which can't be had here: a Service a host or test hands messages to by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Called for each message that arrives; subclasses override it.
	 */
	public void onMessageReceived(RemoteMessage message) {
	}
}
