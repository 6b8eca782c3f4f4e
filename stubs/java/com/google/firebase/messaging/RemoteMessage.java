// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which can't be had here: a push message, built by whoever delivers it.
package com.google.firebase.messaging;

public class RemoteMessage {

	public static class Notification {
		private final String mBody;

		public Notification(String body) {
			mBody = body;
		}

		public String getBody() {
			return mBody;
		}
	}

	private final String mFrom;
	private final Notification mNotification;

	/**
	 * notification is null for a data-only message.
	 */
	public RemoteMessage(String from, Notification notification) {
		mFrom = from;
		mNotification = notification;
	}

	public String getFrom() {
		return mFrom;
	}

	public Notification getNotification() {
		return mNotification;
	}
}
