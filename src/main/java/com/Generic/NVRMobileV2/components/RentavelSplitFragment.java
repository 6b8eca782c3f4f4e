/*
 * Shows several camera channels from a favorite list as a grid of video tiles and manages their
 * playback, selection, audio and per-tile menus. setTarget loads the node list and split mode,
 * onCreateView builds the grid, and start() arms a one-second timer whose runnable calls
 * startPlayer, which chooses a stream and a player for each tile. Every per-tile array is indexed
 * by view position (0 to mChannelCount-1), while the selected position lives in the callback, with
 * -1 meaning none. Selection drives the highlight, which tile has audio, and SIP and two-way
 * audio, and stop() tears all of it down.
 */
package com.Generic.NVRMobileV2.components;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelApplication.PlayerMod;
import com.Generic.NVRMobileV2.RentavelFavoriteListEntry;
import com.Generic.NVRMobileV2.RentavelNvrPool;
import com.Generic.NVRMobileV2.RentavelSplitMode;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.widget.TransformableTouchViewSplit;
import com.rentavel.ffmpeg.FfmpegBasePlayer;
import com.rentavel.ffmpeg.FfmpegImageViewPlayer;
import com.rentavel.lib.cam.SixVr;
import com.rentavel.lib.cam.SixVrCallback;
import com.rentavel.lib.player.DigiMediaPlayerError;
import com.rentavel.lib.player.DigiMediaPlayerInterface;
import com.rentavel.lib.player.DigiMediaPlayerListener;
import com.rentavel.lib.speaker.SipPlayer;
import com.rentavel.lib.twowayaudio.TwoWayAudio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentavelSplitFragment extends Fragment implements SixVrCallback {

	/**
	 * Root inflated view; tile rows are added to its split_layout child.
	 */
	private View mView;
	/**
	 * Set at the end of onCreateView; startPlayer needs both this and mPlayerReady, so playback
	 * can't begin before the tiles exist.
	 */
	private boolean mViewReady;
	/**
	 * Set by start() and cleared by startPlayer or stop(), so one start() call starts the players
	 * at most once.
	 */
	private boolean mPlayerReady = false;
	private RentavelNvrPool mNvrPool;
	/**
	 * One JSON node per tile, filled by setTarget; its length becomes mChannelCount.
	 */
	private JSONArray mNodeArray = new JSONArray();
	private int mSplitMode;
	/**
	 * Added to each tile's view index to form the tag that doubleClick passes on as a channel
	 * number.
	 */
	private int mStartChannel;
	/**
	 * Bound to the thread that creates the fragment; timers and UI updates from other methods are
	 * posted here.
	 */
	private final Handler mHandler = new Handler();
	public ChannelView[] mChannelViews;
	private int mChannelCount;
	private DigiMediaPlayerInterface[] mPlayer;
	private TransformableTouchViewSplit[] mTouchView;
	/**
	 * Per tile: whether URLs are built for the relay path, seeded in onCreateView and flipped by
	 * context item 4.
	 */
	public boolean[] isOnRelayProt;
	/**
	 * Per tile SIP URL saved by CreateSIPPlayer and read later by StartSipPlayer when that tile is
	 * selected.
	 */
	public String[] mSipPlayerUrl;
	public SipPlayer mSipPlayer = null;
	private TwoWayAudio mTwoWayAudio = null;
	private boolean IsTwoWayAudioEnable = false;
	/**
	 * Touch and menus are ignored while false; set by the start timer and after a stream switch,
	 * cleared by stop() and at the start of a switch.
	 */
	public boolean bIsReadyTouch = false;

	/**
	 * Supplies and stores the selected view index and the sliding state, and receives PTZ and
	 * channel-selection events; it must be set before start() or any click.
	 */
	RentavelSplitFragmentCallback mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Needs setTarget first, since mSplitMode, mChannelCount and mNodeArray size the grid and
		// the arrays.
		mView = inflater.inflate(R.layout.fragment_split_view, container, false);
		LinearLayout splitLayout = (LinearLayout) mView.findViewById(R.id.split_layout);
		splitLayout.setOnClickListener(Mouse_Cancel_listener);
		int row = RentavelSplitMode.getSplitRow(mSplitMode);
		int col = RentavelSplitMode.getSplitColumn(mSplitMode);
		Configuration config = RentavelApplication.getInstance().getAppConfig();
		// Split mode 6 swaps rows and columns in landscape so the grid follows the screen shape.
		if(mSplitMode == 6 && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int temp = col;
			col = row;
			row = temp;
		}

		// Split mode 2 ignores the mode table: side by side in landscape, stacked in portrait.
		if(mSplitMode == 2) {
			if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				row = 1;
				col = 2;
			} else {
				row = 2;
				col = 1;
			}
		}

		mPlayer = new DigiMediaPlayerInterface[mChannelCount];
		mChannelViews = new ChannelView[mChannelCount];
		mTouchView = new TransformableTouchViewSplit[mChannelCount];
		mSipPlayerUrl = new String[mChannelCount];
		isOnRelayProt = new boolean[mChannelCount];
		// Each row and each cell gets weight 1, so all cells share the space equally.
		for (int r=0 ; r < row ; r++) {
			LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
			LinearLayout linear = new LinearLayout(container.getContext());
			linear.setLayoutParams(rowParam);
			linear.setOrientation(LinearLayout.HORIZONTAL);

			for (int c=0 ; c < col ; c++) {
				// Cells are filled row by row: with col=3, row 1, column 2 gives index 5.
				int channelIndex = c + (col* r);
				if (channelIndex < mChannelCount) {
					TableLayout.LayoutParams colParam = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
					mChannelViews[channelIndex] = new ChannelView(container.getContext());
					mChannelViews[channelIndex].setLayoutParams(colParam);
					linear.addView(mChannelViews[channelIndex]);
				}
				else {
					TableLayout.LayoutParams colParam = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
					View v = new View(container.getContext());
					v.setLayoutParams(colParam);
					linear.addView(v);
				}
			}
			splitLayout.addView(linear);
		}

		for(int i=0; i<mChannelCount; i++) {
			JSONObject favoriteNode;
			try {
				favoriteNode = mNodeArray.getJSONObject(i);
				String id = favoriteNode.getString("favorite_nvr_id");
				RentavelNvr nvr = mNvrPool.getNvrById(id);
				int ch = favoriteNode.getInt("favorite_nvr_ch");
				String favoriteName = favoriteNode.getString("favorite_nvr_name");

				// The relay path is used only when the NVR supports it and the app-wide relay
				// setting is on.
				isOnRelayProt[i] = nvr.isSupportRelay() && RentavelApplication.getInstance().getRelay();
				mChannelViews[i].setContent(nvr, ch, i);

				// In favorite mode a non-empty saved name replaces the camera name.
				if(RentavelApplication.getInstance().IsFavoriteMode && !favoriteName.isEmpty())
					mChannelViews[i].setCameraName(favoriteName);

				mChannelViews[i].setTag(mStartChannel + i);
				// NULL while the view has no player. setAudio and StopSelectPlayer use the mode to
				// skip views without an ffmpeg player.
				mChannelViews[i].setPlayerMode(PlayerMod.NULL);
				// Each tile gets a touch overlay; PTZ mode switches the selected overlay to
				// gesture handling.
				mTouchView[i] = new TransformableTouchViewSplit(container.getContext());
				mTouchView[i].setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0));
				mChannelViews[i].addView(mTouchView[i]);
				mChannelViews[i].setOnClickListener(Mouse_listener); 
				registerForContextMenu(mChannelViews[i]);

			} catch (JSONException e) {
			}

		}
		mViewReady = true;
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void setTarget(RentavelFavoriteListEntry data, int startChannel) {
		mNvrPool = RentavelApplication.getInstance().getNvrPool();
		mSplitMode = RentavelApplication.getInstance().getSplitMode();
		mStartChannel = startChannel;
		if(!RentavelApplication.getInstance().IsFavoriteMode)
			mNodeArray = data.getNodeListArray();
		else
			mNodeArray = data.getAllNodeListArray();
		mChannelCount = mNodeArray.length();
	}

	/**
	 * Playback starts one second later through onStartTimeout, not here; an out-of-range stored
	 * selection is cleared instead of highlighted.
	 */
	public void start() {
		CreateStartTimer();
		if(mCallback.getSelectView() >= 0 && mCallback.getSelectView() < mChannelCount)
			SetSelectViewColor();
		else
			CancelSelect();
		mPlayerReady = true;
	}

	private void startPlayer() {
		if (mPlayerReady && mViewReady) {
			for (int i = 0; i < mChannelCount; i++) {
				RentavelNvr nvr = mChannelViews[i].getNvr();
				int ch = mChannelViews[i].getChannel();
				int supportStream =-1;

				// Element 0 and 1 say whether stream 1 and stream 2 exist on this channel.
				boolean[] SupportDoubleStream = nvr.isSupportDoubleStream(ch);
				if(SupportDoubleStream[0] && SupportDoubleStream[1]) {
					// With both streams present, bandwidth saver forces the small stream;
					// otherwise the per-channel choice saved in Split_Stream is used, but only
					// outside favorite mode, and a negative value falls back to the small stream.
					if(RentavelApplication.getInstance().getBandwidthSaver())	
						supportStream = nvr.getSmallStream(ch);
					else {
						if(!RentavelApplication.getInstance().IsFavoriteMode)
							supportStream = nvr.Split_Stream.get(ch);
						if(supportStream < 0) 
							supportStream = nvr.getSmallStream(ch);
					}
				} else {
					// With one stream the supported one is used; with neither, supportStream stays
					// -1 and the SIP checks below run.
					if(SupportDoubleStream[0]) {
						supportStream = 0;
					}
					if(SupportDoubleStream[1]) {
						supportStream = 1;
					}
				}

				if (supportStream >= 0) {
					// RTSP uses its own path; motion-JPEG-style HTTP sources share one URL and
					// differ only in the player mode chosen by codec.
					if(nvr.isRtsp(ch, supportStream)) {
						startPlayRtsp(ch, i, supportStream);
					}
					else if(nvr.isMotionJpeg(ch, supportStream)) {
						if(nvr.isMxPEGCoder(ch, supportStream)) 
							startPlayMXPEG(ch, i, supportStream);
						else if(nvr.isH264Coder(ch, supportStream)) {
							startPlayH264onHttp(ch, i, supportStream);
						} else 
							startPlayMotionJpeg(ch, i, supportStream);
					}
				}
				else if(nvr.isSip(ch, 0))
					CreateSIPPlayer(ch, i, 0);
				else if(nvr.isSip(ch, 1))
					CreateSIPPlayer(ch, i, 1);	
			}

			// A selection that survived from before the restart gets its highlight, audio and
			// SIP/two-way audio back now that players exist.
			if(mCallback.getSelectView() >= 0) {
				SetSelectViewColor();
				setAudio(true);
				StartSipPlayer();
				if(IsTwoWayAudioEnable)
					StartTwoWayAudio();
			}
			mPlayerReady = false;
		}
	}

	/**
	 * Pending start and stream-switch timers are cancelled first so nothing restarts playback
	 * after teardown.
	 */
	public void stop() {
		DeleteStartTimer();
		DelStartSwitchTimer();
		CancelSelectViewColor();
		mPlayerReady = false;
		bIsReadyTouch = false;
		StopPlayer();
		StopSipPlayer();
		StopTwoWayAudio();
	}

	private void StopPlayer() {
		// Called before onCreateView (for example on a configuration change) the arrays don't
		// exist yet.
		if(mChannelViews == null)
			return;

		for (int i = 0; i < mChannelCount; i++) {
			if(mPlayer[i] != null) {
				((FfmpegImageViewPlayer)mPlayer[i]).StopColorTimer();
				mPlayer[i].removeListener(mPlayerListener);
				mPlayer[i].stop();
				mPlayer[i] = null;
				mChannelViews[i].setPlayerMode(PlayerMod.NULL);
			}
			if(mChannelViews[i] != null) {
				final int postIndex = i;
				// Clearing the picture and showing the progress state is posted to the handler.
				mHandler.post(new Runnable() {
					public void run() {
						mChannelViews[postIndex].mImage.setImageDrawable(null);
						mChannelViews[postIndex].setProgressing();
					}
				});
			}
		}
	}

	public void setCallback(RentavelSplitFragmentCallback callback) {
		mCallback = callback;
	}

	// A second click within DOUBLE_CLICK_TIME counts as a double click; otherwise a single click is handled.
	OnClickListener Mouse_listener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// First click: waitDouble goes false and a thread waits DOUBLE_CLICK_TIME; if no
			// second click has set it back to true by then, the thread handles the single click.
			// Second click: the else branch sets it true, which makes the waiting thread skip, and
			// handles a double click.
			if (waitDouble) {
				waitDouble = false;
				new Thread() 
				{
					public void run() 
					{
						try { 
							sleep(DOUBLE_CLICK_TIME);
							if(!waitDouble) {	
								waitDouble = true;
								if(bIsReadyTouch && !mCallback.IsSliding())
									singleClick(view, false);          								
							}
						} catch (Exception e) {            								
						}	
					}
				}.start();
			} else {
				waitDouble = true;
				if(bIsReadyTouch && !mCallback.IsSliding())
					doubleClick(view);
			}
		}
	};

	/**
	 * Clicks on the grid background, outside any tile, drop the selection.
	 */
	OnClickListener Mouse_Cancel_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			CancelSelect();
		}
	};

	private boolean waitDouble = true;
	private static final int DOUBLE_CLICK_TIME = 350;
	/**
	 * Posted by CreateStartTimer after one second: it enables touch and starts the players.
	 */
	private Runnable onStartTimeout = new Runnable() {
		public void run() {
			bIsReadyTouch = true;
			DeleteStartTimer();
			startPlayer();
		}
	};

	/**
	 * Every callback is empty; the listener is only added and removed with each player.
	 */
	private final DigiMediaPlayerListener mPlayerListener = new DigiMediaPlayerListener() {
		@Override
		public void onPlayerUpdate() {
		}

		@Override
		public void onPlayerComplete() {
		}

		@Override
		public void onPlayerDestroy() {
		}

		@Override
		public void onError(DigiMediaPlayerError error, String extra1, int extra2) {
		}

		@Override
		public void onProgress(int progress, int max, int percent) {
		}

		@Override
		public void onVolume(int instance, int value) {
		}
	};

	private void startPlayMotionJpeg(int Ch, int SetView, int Stream) {
		RentavelNvr nvr = mChannelViews[SetView].getNvr();
		// Returns with no player when the NVR gives no URL, so the tile keeps its previous mode.
		String url =  nvr.getMotionJpegPath(Ch, Stream, isOnRelayProt[SetView]); 

		if(url == null)
			return;
		else
			CreateFfmpegBasePlayer(SetView, Ch, Stream, url, PlayerMod.MJPEG);
	}

	private void startPlayRtsp(int Ch, int SetView, int Stream) {
		RentavelNvr nvr = mChannelViews[SetView].getNvr();
		String url = nvr.getRtspPath(Ch, Stream, isOnRelayProt[SetView]);

		if(url == null)
			return;
		else
			CreateFfmpegBasePlayer(SetView, Ch, Stream, url, PlayerMod.RTSP);
	}

	private void startPlayMXPEG(int Ch, int SetView, int Stream) {
		RentavelNvr nvr = mChannelViews[SetView].getNvr();
		// MXPEG, H264-over-HTTP and MJPEG all use the motion-JPEG URL; only the PlayerMod passed
		// on differs.
		String url =  nvr.getMotionJpegPath(Ch, Stream, isOnRelayProt[SetView]); 

		if(url == null)
			return;
		else
			CreateFfmpegBasePlayer(SetView, Ch, Stream, url, PlayerMod.MXPEG);
	}

	private void startPlayH264onHttp(int Ch, int SetView, int Stream) {
		RentavelNvr nvr = mChannelViews[SetView].getNvr();
		String url =  nvr.getMotionJpegPath(Ch, Stream, isOnRelayProt[SetView]); 

		if(url == null)
			return;
		else
			CreateFfmpegBasePlayer(SetView, Ch, Stream, url, PlayerMod.H264);
	}

	private void CreateFfmpegBasePlayer(int SetView, int Ch, int Stream, String url, PlayerMod Mode) {
		if(mChannelViews[SetView] != null) {
			// The mode is recorded on the view first; setAudio, StopSelectPlayer and the two-way
			// audio code read it to tell what the tile holds.
			mChannelViews[SetView].setPlayerMode(Mode);  
			// An existing player in the slot is reused and re-pointed at the tile's views.
			if(mPlayer[SetView] == null)
				mPlayer[SetView] = new FfmpegImageViewPlayer();
			((FfmpegImageViewPlayer)mPlayer[SetView]).setView(mChannelViews[SetView].mImage);
			((FfmpegImageViewPlayer)mPlayer[SetView]).setLinkView(mChannelViews[SetView].mLoading,mChannelViews[SetView].ConnectView);
			mPlayer[SetView].setViewObject(SetView,mChannelViews[SetView].mHardwareDecodeStatic,RentavelApplication.getInstance().HardwareDecodeOpen, 
					RentavelApplication.getInstance().HardwareDecodeClose);
			boolean bTCP_Flag = false ;
			// Transport choice comes from the NVR per channel and stream.
			bTCP_Flag = mChannelViews[SetView].getNvr().isTCP(Ch, Stream);
			String Vendor = mChannelViews[SetView].getNvr().getChVendor(Ch);
			boolean supportHardwareDecode = isHardwareDecodeSupported(Vendor);	
			// Each mode maps to a fixed integer type passed to setPlayerInfo: H264 and RTSP share
			// 0, MXPEG takes 1 and MJPEG 2.
			if(Mode == PlayerMod.H264 || Mode == PlayerMod.RTSP) { 
				mPlayer[SetView].setPlayerInfo(url, 0, Stream, bTCP_Flag, supportHardwareDecode);
			} else if(Mode == PlayerMod.MXPEG) {
				mPlayer[SetView].setPlayerInfo(url, 1, Stream, bTCP_Flag, supportHardwareDecode);
			} else if(Mode == PlayerMod.MJPEG) {
				mPlayer[SetView].setPlayerInfo(url, 2, Stream, bTCP_Flag, supportHardwareDecode);
			}
			mPlayer[SetView].addListener(mPlayerListener);
		}
	}

	private void CreateSIPPlayer(int Ch, final int SetView, int Stream) {
		RentavelNvr nvr = mChannelViews[SetView].getNvr();
		// SIP tiles get no video player: the URL is stored and the tile shows a placeholder, and
		// the call is placed only by StartSipPlayer once the tile is selected.
		String url = nvr.getSipPath(Ch, Stream);
		if(url == null)
			return;
		else {
			if(mChannelViews[SetView] != null) {
				mChannelViews[SetView].setPlayerMode(PlayerMod.SIP);
				mSipPlayerUrl[SetView] = url;
				mChannelViews[SetView].mImage.post(new Runnable() {
					public void run() {
						mChannelViews[SetView].mImage.setImageResource(R.drawable.audio_no_ready);
						mChannelViews[SetView].mLoading.setVisibility(View.GONE); 
					}
				});
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation stops everything, clearing the selection highlight as well.
		stop();
	}

	private void CreateStartTimer() {
		// Removing first keeps a repeated start() from queuing two runs.
		DeleteStartTimer();
		mHandler.postDelayed(onStartTimeout, 1000);
	}
	private void DeleteStartTimer() {
		mHandler.removeCallbacks(onStartTimeout);
	}

	/**
	 * Stores the toggle so later selections also start two-way audio; turning it off stops it at
	 * once.
	 */
	public void onTwoWayAudio(boolean set) {
		IsTwoWayAudioEnable = set; 
		if(set) {
			if(mCallback.getSelectView() >= 0)
				StartTwoWayAudio();
		} else
			StopTwoWayAudio();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mCallback == null)
			return false;

		int SetView = mCallback.getSelectView();
		if (SetView < 0)
			return false;

		// Item ids match onCreateContextMenu: 1 PTZ, 2 stream 1, 3 stream 2; item 4 toggles the
		// relay path.
		switch (item.getItemId()) {
		case 1: {
			if(mCallback != null)
				mCallback.onOpenPTZ(true, mChannelViews[SetView].getNvr(), SetView);
			// While PTZ is open only the selected tile's overlay takes gestures; IsClosePTZ puts
			// all overlays back to normal.
			for (int i = 0; i < mChannelCount; i++) {
				if(i == SetView)
					mTouchView[i].setGestureOnTouch();
				else
					mTouchView[i].setNotTouch();
			}
		}
		break;

		case 2: {
			// Switches only when the player is on a different stream; outside favorite mode the
			// choice is saved to Split_Stream and written out so startPlayer picks it next time.
			if(mPlayer[SetView] != null && (((FfmpegBasePlayer) mPlayer[SetView]).getStream() != 0)) {
				if(!RentavelApplication.getInstance().IsFavoriteMode) {
					mChannelViews[SetView].getNvr().Split_Stream.set(mChannelViews[SetView].getChannel(), 0);
					mChannelViews[SetView].getNvr().WriteMemoryToXml();
				}
				switchStream1();
			}
		} 
		break; 

		case 3: {
			if(mPlayer[SetView] != null && (((FfmpegBasePlayer) mPlayer[SetView]).getStream() != 1)) {
				if(!RentavelApplication.getInstance().IsFavoriteMode) {
					mChannelViews[SetView].getNvr().Split_Stream.set(mChannelViews[SetView].getChannel(), 1);
					mChannelViews[SetView].getNvr().WriteMemoryToXml();
				}
				switchStream2();
			}
		}
		break;

		case 4: {
			// Flips the relay flag, saves it outside favorite mode, then reconnects on the current
			// stream so the new URL is used; with stream 1 or no player the restart goes to stream
			// 2.
			if(isOnRelayProt[SetView]) {
				if(!RentavelApplication.getInstance().IsFavoriteMode)
					mChannelViews[SetView].getNvr().Split_Stream_Relay.set(mChannelViews[SetView].getChannel(), 0);
				isOnRelayProt[SetView] = false;
			} else {
				if(!RentavelApplication.getInstance().IsFavoriteMode)
					mChannelViews[SetView].getNvr().Split_Stream_Relay.set(mChannelViews[SetView].getChannel(), 1);
				isOnRelayProt[SetView] = true;
			}
			if(!RentavelApplication.getInstance().IsFavoriteMode)
				mChannelViews[SetView].getNvr().WriteMemoryToXml();

			if(mPlayer[SetView] != null && (((FfmpegBasePlayer) mPlayer[SetView]).getStream() == 0))
				switchStream1();
			else {
				switchStream2();
			}
		}
		break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

		// No menu before the start timer fires or during a stream switch.
		if(!bIsReadyTouch )
			return;

		try {
			// A menu is only offered for a tile that has a player and a device and when the page
			// isn't sliding.
			if (!IsSelectViewCreateMenu(v))
				return;
			// Selects the pressed tile; bIsContext=true keeps a long press on the already-selected
			// tile from cancelling the selection.
			singleClick(v, true);
			int SetView = mCallback.getSelectView();
			if (SetView < 0)
				return;

			if(v.getId() != 0) {
				SubMenu sub = menu.addSubMenu(0, 0, 0, R.string.SplitMenu_SwitchStream);
				menu.add(0, 1, 0, R.string.SplitMenu_PTZ);
				menu.getItem(0).setEnabled(true);

				sub.setHeaderTitle("");
				boolean[] SupportDoubleStream = mChannelViews[SetView].getNvr().isSupportDoubleStream(mChannelViews[SetView].getChannel());
				// With both streams, the current stream is checked and, under bandwidth saver, the
				// other one is disabled.
				if( SupportDoubleStream[0] && SupportDoubleStream[1]) {

					if( ((FfmpegBasePlayer)mPlayer[SetView]).getStream() == 0) {
						sub.add(1, 2, 0, R.string.SplitMenu_Stream1).setChecked(true);
						if(RentavelApplication.getInstance().getBandwidthSaver())
							sub.add(1, 3, 0, R.string.SplitMenu_Stream2).setEnabled(false);
						else 
							sub.add(1, 3, 0, R.string.SplitMenu_Stream2);
					}else {
						if(RentavelApplication.getInstance().getBandwidthSaver())
							sub.add(1, 2, 0, R.string.SplitMenu_Stream1).setEnabled(false);
						else 
							sub.add(1, 2, 0, R.string.SplitMenu_Stream1);									
						sub.add(1, 3, 0, R.string.SplitMenu_Stream2).setChecked(true);
					}
				}
				else if(SupportDoubleStream[0]) {
					sub.add(1, 2, 0, R.string.SplitMenu_Stream1).setChecked(SupportDoubleStream[0]);
					sub.add(1, 3, 0, R.string.SplitMenu_Stream2).setChecked(SupportDoubleStream[1]).setEnabled(false);

				} else {
					sub.add(1, 2, 0, R.string.SplitMenu_Stream1).setChecked(SupportDoubleStream[0]).setEnabled(false);
					sub.add(1, 3, 0, R.string.SplitMenu_Stream2).setChecked(SupportDoubleStream[1]);
				}

				// Group 1 is exclusive, so the stream entries show as radio items.
				sub.setGroupCheckable(1, true, true);
				// PTZ is enabled per channel by the NVR setting.
				menu.getItem(1).setEnabled(mChannelViews[SetView].getNvr().getPTZEnable(mChannelViews[SetView].getChannel()));
				menu.add(0, 99, 0, R.string.action_cancel);
			}
		} catch(Exception e) {

		}
	}

	/**
	 * First mutes every tile whose mode carries ffmpeg audio (not NULL, MJPEG or SIP), then
	 * unmutes only the selected one if set is true, so at most one tile plays sound.
	 */
	public void setAudio(boolean set) {
		for(int i=0; i<mChannelCount; i++) {
			if(mChannelViews[i].getPlayerMode() != PlayerMod.NULL && mChannelViews[i].getPlayerMode() != PlayerMod.MJPEG &&
					mChannelViews[i].getPlayerMode() != PlayerMod.SIP) {
				if(((FfmpegBasePlayer) mPlayer[i]).haveAudio())
					((FfmpegBasePlayer) mPlayer[i]).setAudio(false);
			}
		}
		if(set) {
			int SetView = mCallback.getSelectView();
			if(SetView >= 0 && mChannelViews[SetView].getPlayerMode() != PlayerMod.NULL && 
					mChannelViews[SetView].getPlayerMode() != PlayerMod.MJPEG && 
					mChannelViews[SetView].getPlayerMode() != PlayerMod.SIP) {
				((FfmpegBasePlayer) mPlayer[SetView]).setAudio(true);
			}
		}
	}

	private void singleClick(View v, boolean bIsContext) {
		// getSelectInfo is true only when the selection changed; tapping the selected tile again
		// drops the selection, except from a long press.
		if(getSelectInfo(v)) {
			SetSelectViewColor();
			StartSipPlayer();
			if(IsTwoWayAudioEnable)
				StartTwoWayAudio();
			// Audio goes on for the new selection only if the NVR enables audio on that channel.
			setAudio(mChannelViews[mCallback.getSelectView()].getNvr().isAudioEnable(mChannelViews[mCallback.getSelectView()].getChannel()));
		} else {
			if(!bIsContext)	
				CancelSelect();
		}
	}

	private void doubleClick(View v) {
		// The tag set in onCreateView is mStartChannel plus the view index, so view 2 of a page
		// starting at 8 opens channel 10 in single-page mode.
		int ch = (Integer) v.getTag();
		if (mCallback != null) {
			stop();
			RentavelApplication.getInstance().setSplitMode(1);//SinglePageMode
			if(!RentavelApplication.getInstance().IsFavoriteMode)
				RentavelApplication.getInstance().getNvr().setSinglePager(ch);
			mCallback.onChannelSelected(ch);
		}	
	}

	public void CancelSelect() {
		// Does nothing when no tile is selected (-1).
		if(mCallback.getSelectView() >= 0) {
			StopSipPlayer();
			CancelSelectViewColor();
			StopTwoWayAudio();
			setAudio(false);
			mCallback.setSelectView(-1);
		}
	}

	public boolean getSelectInfo(View view) {
		boolean diff = false;
		// Assumes the clicked view is a ChannelView; its view index becomes the new selection.
		int selectView = ((ChannelView) view).getView();
		if(selectView != mCallback.getSelectView()) {
			diff = true;
			mCallback.setSelectView(selectView);
		}
		return diff;
	}

	public void SetSelectViewColor() {
		// Posted, so the selection is read when the runnable runs, not when this is called.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for(int i=0; i<mChannelCount; i++) {
					if(i == mCallback.getSelectView()) {
						mChannelViews[i].mCH.setBackgroundResource(R.color.blue);
						mChannelViews[i].mTitle.setBackgroundResource(R.color.blue);
					} else {
						mChannelViews[i].mCH.setBackgroundResource(0);
						mChannelViews[i].mTitle.setBackgroundResource(0);
					}
				}
			}
		});
	}

	public void CancelSelectViewColor() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for(int i=0; i<mChannelCount; i++) {
					mChannelViews[i].mCH.setBackgroundResource(0);
					mChannelViews[i].mTitle.setBackgroundResource(0);
				}
			}
		});
	}

	public boolean IsSelectViewCreateMenu(View view) {
		boolean Create = false;
		int ch = ((ChannelView) view).getChannel();
		int SetView = ((ChannelView) view).getView();
		// A tile whose slot has no player (a SIP tile, or one whose URL was null) gets no menu.
		if(mPlayer[SetView] != null) {
			if(mChannelViews[SetView].getNvr().isHaveDevices(ch) && !mCallback.IsSliding())
				Create = true;
		}
		return Create;
	}

	public void StopSelectPlayer(final int SetView) {
		if(mPlayer[SetView] != null) {
			// Dewarp is closed only for ffmpeg modes.
			if(mChannelViews[SetView].getPlayerMode() != PlayerMod.NULL && mChannelViews[SetView].getPlayerMode() != PlayerMod.SIP)
				((FfmpegBasePlayer)mPlayer[SetView]).CloseDewarp();
			mPlayer[SetView].stop();
			mPlayer[SetView] = null;
			mChannelViews[SetView].setPlayerMode(PlayerMod.NULL);
		}

		if(mChannelViews[SetView] != null) {
			// The tile shows its loading indicator, an empty picture and no connect overlay until
			// the new stream draws.
			mHandler.post(new Runnable() {
				public void run() {
					mChannelViews[SetView].mLoading.setVisibility(View.VISIBLE);
					mChannelViews[SetView].mImage.setImageDrawable(null);
					if(mChannelViews[SetView].ConnectView.getVisibility() == View.VISIBLE)
						mChannelViews[SetView].ConnectView.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Uses the same protocol and codec dispatch as startPlayer, without the SIP case, then gives
	 * audio back if this tile is selected.
	 */
	public void PlaySelectPlayer(int Ch,  int SetView, int Stream) {
		if(mChannelViews[SetView].getNvr().isRtsp(Ch, Stream))
			startPlayRtsp(Ch, SetView, Stream);
		else if(mChannelViews[SetView].getNvr().isMotionJpeg(Ch, Stream)) {
			if(mChannelViews[SetView].getNvr().isMxPEGCoder(Ch, Stream))
				startPlayMXPEG(Ch, SetView, Stream);
			else if(mChannelViews[SetView].getNvr().isH264Coder(Ch, Stream)) {
				startPlayH264onHttp(Ch, SetView, Stream);
			} else 
				startPlayMotionJpeg(Ch, SetView, Stream);
		} 
		if(mCallback.getSelectView() >= 0 && mCallback.getSelectView() == SetView)
			setAudio(true);
	}

	private Runnable onSwitchStream1 = new Runnable() {
		public void run() {
			// Reads the selection when it runs; if it was cleared during the delay nothing plays,
			// but touch is still re-enabled.
			int SetView = mCallback.getSelectView();
			if(SetView >= 0)
				PlaySelectPlayer(mChannelViews[SetView].getChannel(), SetView, 0);
			bIsReadyTouch = true;
		}
	};

	private Runnable onSwitchStream2 = new Runnable() {
		public void run() {
			int SetView = mCallback.getSelectView();
			if(SetView >= 0)
				PlaySelectPlayer(mChannelViews[SetView].getChannel(), SetView, 1);
			bIsReadyTouch = true;
		}
	};


	/**
	 * Touch stays off while the old player stops and for 500 ms until the runnable plays stream 1
	 * on the selected tile.
	 */
	public void switchStream1() {
		bIsReadyTouch = false;
		int SetView = mCallback.getSelectView();
		StopSelectPlayer(SetView);
		mHandler.postDelayed(onSwitchStream1, 500);
	}

	public void switchStream2() {
		bIsReadyTouch = false;
		int SetView = mCallback.getSelectView();
		StopSelectPlayer(SetView);
		mHandler.postDelayed(onSwitchStream2, 500);
	}

	/**
	 * Called by stop() so a pending switch can't start a player after the fragment stopped.
	 */
	private void DelStartSwitchTimer() {
		mHandler.removeCallbacks(onSwitchStream1);
		mHandler.removeCallbacks(onSwitchStream2);
	}

	/**
	 * The camera callbacks required by SixVrCallback are all empty.
	 */
	@Override
	public void onImage(SixVr camera, Bitmap image, int CH) {

	}

	@Override
	public void onError(SixVr camera, String desc, int Type) {

	}

	@Override
	public void onDisconnected(SixVr camera) {

	}

	@Override
	public void onStateChange(SixVr camera) {

	}

	/**
	 * Puts every tile's overlay back to normal touch after PTZ closes.
	 */
	public void IsClosePTZ() { 
		for (int i = 0; i < mChannelCount; i++) {
			mTouchView[i].setNormalMod();
		}
	}


	/**
	 * Any running SIP session is stopped first; a new one is created on the handler only for a SIP
	 * tile, with record-audio permission and while not sliding, using the stored URL, the NVR
	 * address and the channel IP on SIP port 5060. Returns whether a start was posted.
	 */
	public boolean StartSipPlayer() {
		boolean bshow = false;
		StopSipPlayer();
		if(mChannelViews[mCallback.getSelectView()].getPlayerMode() == PlayerMod.SIP &&
				RentavelApplication.getInstance().RECORD_AUDIO_PERMISSION && !mCallback.IsSliding()) {
			bshow = true;
			mHandler.post(new Runnable() {
				public void run() {
					int SetView = mCallback.getSelectView();
					String url = mSipPlayerUrl[SetView];				
					mSipPlayer = new SipPlayer(mChannelViews[SetView].mImage, RentavelApplication.getInstance().Speaker_On, RentavelApplication.getInstance().Speaker_Off);
					mSipPlayer.Start(url, mChannelViews[SetView].getNvr().getIP(), mChannelViews[SetView].getNvr().getPort(), 
							mChannelViews[SetView].getNvr().getChannelIp(mChannelViews[SetView].getChannel()), 5060);
				}
			});
		}
		return bshow;
	}

	/**
	 * Stopping and clearing the field happen on the handler, after the call returns; an earlier
	 * posted stop may already have cleared it.
	 */
	public void StopSipPlayer() {
		if(mSipPlayer != null) {
			mHandler.post(new Runnable() {
				public void run() {
					if(mSipPlayer == null)
						return;
					mSipPlayer.Stop();
					mSipPlayer = null;
				}
			});
		}
	}

	/**
	 * Device details are read now and the session is started on the handler; the shared
	 * TwoWayAudio instance is fetched once and kept in mTwoWayAudio.
	 */
	public void StartTwoWayAudio() {
		StopTwoWayAudio();
		int SetView = mCallback.getSelectView();
		int ch = mChannelViews[SetView].getChannel();
		// Only tiles playing through ffmpeg qualify, and only with record-audio permission; a null
		// URL leaves it off.
		if(mChannelViews[mCallback.getSelectView()].getPlayerMode() != PlayerMod.NULL && 
				mChannelViews[mCallback.getSelectView()].getPlayerMode() != PlayerMod.SIP  &&
				RentavelApplication.getInstance().RECORD_AUDIO_PERMISSION ) {

			final String url = mChannelViews[SetView].getNvr().getTwoWayAudioPath(ch, false);
			final String ip = mChannelViews[SetView].getNvr().getChannelIp(ch);
			final String Vendor= mChannelViews[SetView].getNvr().getChVendor(ch);
			final String Model = mChannelViews[SetView].getNvr().getChModel(ch);
			final String UserName = mChannelViews[SetView].getNvr().getUsername(ch);
			final String Password = mChannelViews[SetView].getNvr().getPassword(ch);

			if(url != null ) {
				mHandler.post(new Runnable() {
					public void run() {	
						if(mTwoWayAudio == null)
							mTwoWayAudio = TwoWayAudio.getInstance();
						mTwoWayAudio.Start(url, ip,Vendor,Model,UserName,Password);
					}
				});
			}
		}
	}

	/**
	 * Unlike StopSipPlayer, this stops and clears at once on the calling thread.
	 */
	public void StopTwoWayAudio() {
		if(mTwoWayAudio != null) {
			mTwoWayAudio.Stop();
			mTwoWayAudio = null;
		}
	}

	private boolean isHardwareDecodeSupported(String Vendor) {
		// False when hardware decoding is off app-wide; otherwise true unless the lowercased
		// vendor, for example "ABC" checked as "abc", is in the CPU blacklist.
		if(!RentavelApplication.getInstance().getHarewareDecode())
			return false;
		else {
			if (!RentavelApplication.getInstance().CPU_HardwareBalckList.contains(Vendor.toLowerCase()))
				return true;	        
			else
				return false; 
		}
	}
}
