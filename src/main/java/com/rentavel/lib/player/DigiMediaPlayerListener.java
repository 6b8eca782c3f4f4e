package com.rentavel.lib.player;

/**
 * Callbacks a player delivers to every listener added through
 * DigiMediaPlayerInterface.addListener.
 */
public interface DigiMediaPlayerListener {
	// do something if player had complete its render task
	public void onPlayerComplete();
	
	// when protocol error or SDK error
	public void onError(DigiMediaPlayerError error_type,String title,int error_code);
	
	// when player need to release
	public void onPlayerDestroy();
	
	// when player current position changed
	public void onProgress(int current,int secondaryProgress,int total);
	
	// when player volume changed
	public void onVolume(int volume,int maxVolume);
	
	// when player basic information changed
	public void onPlayerUpdate();
}
