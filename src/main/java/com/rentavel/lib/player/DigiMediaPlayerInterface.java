package com.rentavel.lib.player;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Queue;

import org.json.JSONObject;

/**
 * Contract for a player addressed by NVR IP, port and channel. State comes from getStatus or the
 * is* queries, and events go to listeners registered through addListener.
 */
public interface DigiMediaPlayerInterface {
	public void setPlayerInfo(String nvr_ip, int devicePort, int channelnum, boolean isSpeeker, boolean isMute);
	public boolean isPreparing();
	public boolean isPlaying();
	public boolean isPaused();
	public boolean isCompleted();
	public DigiMediaPlayerStatus getStatus();
	public void setViewObject(int device_type, ImageView volumeView,Bitmap volumeOnBitmap,Bitmap volumeOffBitmap);
	public void addListener(DigiMediaPlayerListener listener);
	public void removeListener(DigiMediaPlayerListener listener);
	public void release();
	public void stop();
	public void setLooping(boolean flag);
	public boolean isLooping();	
	public void pause();
	public void resume();
	public void getProgress();
	public void seekTo(int msec);
	public void setVolume(int volume);
	public int getVolume();
	public JSONObject getItem();
	public Queue<DigiMediaPlayerListener> getListener();
}
