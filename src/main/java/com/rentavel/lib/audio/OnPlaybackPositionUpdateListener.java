package com.rentavel.lib.audio;

public interface OnPlaybackPositionUpdateListener {

	/**
	 * The head reached the position set with setNotificationMarkerPosition.
	 */
	public void onMarkerReached(DigiPcmPlayer player);

	/**
	 * Called each time the head has moved by the period set with setPositionNotificationPeriod.
	 */
	public void onPeriodicNotification(DigiPcmPlayer player);
}
