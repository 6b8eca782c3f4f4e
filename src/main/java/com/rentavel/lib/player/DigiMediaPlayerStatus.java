/*
 * States a player reports through getStatus, from idle to play or error.
 */
package com.rentavel.lib.player;

public enum DigiMediaPlayerStatus {
	IDLE,
	CONNECTING,
	CONNECTED,
	STOP,
	PLAY,
	ERROR
}
