package com.rentavel.lib.player;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Queue;

import org.json.JSONObject;

/**
 * Contract for a player given a stream path, codec type and stream. State comes from getStatus or the
 * is* queries, and events go to listeners registered through addListener.
 */
public interface DigiMediaPlayerInterface {
	public void setPlayerInfo(String path, int codecType, int stream, boolean isTCP, boolean supportHardwareDecode);
	public boolean isPreparing();
	public boolean isPlaying();
	public boolean isPaused();
	public boolean isCompleted();
	public DigiMediaPlayerStatus getStatus();
	public void setViewObject(int decodeId, ImageView hardwareDecodeView,Bitmap hardwareDecodeOnBitmap,Bitmap hardwareDecodeOffBitmap);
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
