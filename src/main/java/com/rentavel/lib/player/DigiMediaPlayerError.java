/*
 * Kinds of failure a player reports through a listener's onError.
 */
package com.rentavel.lib.player;

public enum DigiMediaPlayerError {
	UNKNOWN,
	ERROR_MEDIA_PLAYER,
	ERROR_ITEM,
	ERROR_UNSUPPORT_OPERATION,
	ERROR_UPNP,
	ERROR_NO_NETWORK_CONNECTION,
	ERROR_EXCEPTION
}
