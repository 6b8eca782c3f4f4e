/*
 * Plays live video for one channel of a recorder object in a touch-enabled image view, and offers
 * a long-press menu to switch streams, relay use and dewarp settings. The host first calls
 * setTarget, then the view is built and the stored dewarp settings are read; start then posts a
 * one-second timer whose runnable picks a stream and builds an ffmpeg-based player or a SIP audio
 * player. mPlayerMod records the chosen player kind, and player creation, audio, two-way audio and
 * SIP start all depend on it. Outside favorite mode, menu choices are written back to the recorder
 * object's per-channel lists and saved. stop cancels pending timers and tears down dewarp, the
 * player, SIP and two-way audio in that order.
 */
package com.Generic.NVRMobileV2.components;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelApplication.PlayerMod;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.widget.TransformableTouchImageView;
import com.rentavel.ffmpeg.FfmpegBasePlayer;
import com.rentavel.ffmpeg.FfmpegImageViewPlayerSingle;
import com.rentavel.lib.cam.SixVr;
import com.rentavel.lib.cam.SixVrCallback;
import com.rentavel.lib.player.DigiMediaPlayerError;
import com.rentavel.lib.player.DigiMediaPlayerInterface;
import com.rentavel.lib.player.DigiMediaPlayerListener;
import com.rentavel.lib.speaker.SipPlayer;
import com.rentavel.lib.twowayaudio.TwoWayAudio;

public class RentavelLiveFragment extends Fragment implements SixVrCallback
{
	/**
	 * Ordinals line up with the stored DisplayMode values and the SetDewarpMod arguments: PTZ is
	 * 0, QUAD is 1 and PERI is 2. SetDewarpSetting passes the ordinal straight to the player.
	 */
	public enum eDisplayMode
	{
		E_VTYPE_PTZ, 
		E_VTYPE_QUAD, 
		E_VTYPE_PERI, 
		E_VTYPE_PERI_CUSTOM
	}
	
	/**
	 * Each value other than Disable pairs with a SplitMenu_Method_* string resource. ReadXML and
	 * menu item 6 turn those strings back into these values.
	 */
	public enum eDewarpMethod
	{ 
		Disable,
		A8TRT,
		A1UST,
		B0QQV,
		B4QQV,
		B5SST,
		B6SST,
	}
	
	/**
	 * Ordinals match the stored Position values (WALL 0, CEILING 1, GROUND 2), index the PTZ
	 * coordinate entries and are passed to SetDewarpPosition.
	 */
	public enum ePosition
	{ 
		E_CPOS_WALL, 
		E_CPOS_CEILING, 
		E_CPOS_GROUND 
	}
	
	/**
	 * Passed to every path getter to choose the relay address. onCreateView sets it, and menu item
	 * 21 flips it and restarts the stream.
	 */
	public boolean isOnRelayProt;
	/**
	 * Must be set through setTarget before onCreateView, which dereferences it together with
	 * mName.
	 */
	private RentavelNvr mNvr; //reference
    private int mChannel;
    private String mName;
    /**
     * startPlayer runs only when both flags are true: mViewReady is set at the end of
     * onCreateView, and mPlayerReady is set by start and cleared by stop.
     */
    private boolean mViewReady;
    private boolean mPlayerReady;
    /**
     * Null until CreateFfmpegBasePlayer runs, and null again after stopPlayer. Most dewarp and
     * stream code casts it to FfmpegBasePlayer or FfmpegImageViewPlayerSingle.
     */
    private DigiMediaPlayerInterface mPlayer = null;
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * fragment. Start and switch timers, dewarp restores and two-way audio start and stop all pass
     * through it and run in posting order.
     */
    private final Handler mHandler = new Handler();
    private View mView = null;
    private TransformableTouchImageView mImageView;
    private ProgressBar mLoading;
    private TextView mPanomorphText;
    private ImageView mDecodeStatic;
    /**
     * stop and setDewarp check it for null, but StartSipPlayer and IsSelectViewCreateMenu call it
     * directly, so setCallback must run before those.
     */
    RentavelLiveFragmentCallback mCallback; //reference
    /**
     * These three fields hold the current dewarp state. ReadXML fills them, and the context menu
     * handlers change them.
     */
    private eDewarpMethod mDewarpMethod;
    private eDisplayMode mDisplayMode;
    private ePosition mPosition;
    /**
     * Set by each startPlay* method and by CreateSIPPlayer, and left unchanged when no stream path
     * is found.
     */
    private PlayerMod mPlayerMod;
    private TwoWayAudio mTwoWayAudio = null;
    private boolean IsTwoWayAudioEnable = false;
    
    private SipPlayer mSipPlayer = null;
    private String mSipPlayerUrl;
    /**
     * Kept even when no player exists, so startPlayer and PlaySelectStream can apply it to a
     * player built later.
     */
    public boolean mAudio = false;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mView = inflater.inflate(R.layout.fragment_live_view, container, false);
	
		LinearLayout MainView = (LinearLayout)mView.findViewById(R.id.live_layout);
		
		TextView ChName = (TextView)mView.findViewById(R.id.ch_name);
		// Outside favorite mode with a non-empty given name, the label shows the recorder's
		// channel name; otherwise it shows mName as given. mName must be non-null here.
		if(RentavelApplication.getInstance().IsFavoriteMode == false && mName.isEmpty() == false)
			ChName.setText(mNvr.getChName(mChannel));
		else
			ChName.setText(mName);
    	
		// This image is handed to the player through setViewObject and is only made visible in
		// debug mode.
		mDecodeStatic = (ImageView)mView.findViewById(R.id.decode_static_single);
		mDecodeStatic.bringToFront();
		if(RentavelApplication.getInstance().isDebugMode())
			mDecodeStatic.setVisibility(View.VISIBLE);
		else
			mDecodeStatic.setVisibility(View.GONE);
		
		mLoading = (ProgressBar)mView.findViewById(R.id.progress);
		mPanomorphText = (TextView)mView.findViewById(R.id.text_panomorph);
		// The message starts hidden; setLinkView hands this text view and the progress bar to the
		// player, which owns them from then on.
		mPanomorphText.setText(R.string.Connect_view_message);
		mPanomorphText.setVisibility(View.GONE);
		ChName.setVisibility(View.VISIBLE);
		
		// The image view is built in code and takes the whole weight of live_layout, so frames
		// fill the area and keep their aspect ratio under FIT_CENTER.
		mImageView = new TransformableTouchImageView(getActivity(), mView);
		mImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		MainView.addView(mImageView);
		
		// Relay is used only when the recorder supports it and the app-wide relay setting is on.
		isOnRelayProt = (mNvr.isSupportRelay() && RentavelApplication.getInstance().getRelay())? true:false;
		
		// This flag is set only after every view that the player and startPlayer use exists.
		mViewReady = true;
		
		// ReadXML needs getResources, which is available once the fragment is attached and
		// inflating.
		ReadXML();
		
		return mView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
    public void onPause() 
    {
        super.onPause();
    }
	
	/**
	 * Only stores the references. Call this before the fragment view is created, because
	 * onCreateView and ReadXML read these fields.
	 */
	public void setTarget(RentavelNvr nvr, int channel, String name) 
	{
        mNvr = nvr;
        mChannel = channel;
        mName = name;
    }
	
	/**
	 * Turns the recorder's per-channel stored settings into the three enums. For example,
	 * DisplayMode 1 gives QUAD, and any value other than 0 or 1, such as 5, gives PERI. Position 7
	 * likewise gives GROUND. A dewarp string that matches none of the six resources becomes
	 * Disable.
	 */
	private void ReadXML() 
	{
		if (RentavelApplication.getInstance().IsFavoriteMode == false) 
		{
			String Dewarp = mNvr.DewarpMethod.get(mChannel);
			if (Dewarp.equals("Disable") == false) 
			{
				if (Dewarp.equals(getResources().getString(R.string.SplitMenu_Method_A8TRT)))
					mDewarpMethod = eDewarpMethod.A8TRT;
				else if (Dewarp.equals(getResources().getString(R.string.SplitMenu_Method_A1UST)))
					mDewarpMethod = eDewarpMethod.A1UST;
				else if (Dewarp.equals(getResources().getString(R.string.SplitMenu_Method_B0QQV)))
					mDewarpMethod = eDewarpMethod.B0QQV;
				else if (Dewarp.equals(getResources().getString(R.string.SplitMenu_Method_B4QQV)))
					mDewarpMethod = eDewarpMethod.B4QQV;
				else if (Dewarp.equals(getResources().getString(R.string.SplitMenu_Method_B5SST)))
					mDewarpMethod = eDewarpMethod.B5SST;
				else if (Dewarp.equals(getResources().getString(R.string.SplitMenu_Method_B6SST)))
					mDewarpMethod = eDewarpMethod.B6SST;
				else
					mDewarpMethod = eDewarpMethod.Disable;
			}
			else
				mDewarpMethod = eDewarpMethod.Disable;
			
			if(mNvr.DisplayMode.get(mChannel) == 0)
				mDisplayMode = eDisplayMode.E_VTYPE_PTZ;
			else if(mNvr.DisplayMode.get(mChannel) == 1)
				mDisplayMode = eDisplayMode.E_VTYPE_QUAD;
			else
				mDisplayMode = eDisplayMode.E_VTYPE_PERI;
			
			if(mNvr.Position.get(mChannel) == 0)
				mPosition = ePosition.E_CPOS_WALL;
			else if(mNvr.Position.get(mChannel) == 1)
				mPosition = ePosition.E_CPOS_CEILING;
			else
				mPosition = ePosition.E_CPOS_GROUND;
		}
		else
		{
			// In favorite mode nothing is read from the recorder, and fixed defaults are used
			// instead.
			mDewarpMethod = eDewarpMethod.Disable;
			mDisplayMode = eDisplayMode.E_VTYPE_QUAD;
			mPosition = ePosition.E_CPOS_CEILING;
		}
	}
	
	/**
	 * Playback begins on the handler one second later. mPlayerReady is set right after the post,
	 * so it is already true when onStartTime runs. A second call restarts the delay.
	 */
	public void start(boolean audio, boolean twoWayaudio) 
	{
        mAudio = audio;
        IsTwoWayAudioEnable= twoWayaudio;
		// CreateStartTimer removes any pending start first, so repeated calls leave only one start
		// queued.
		CreateStartTimer();
        mPlayerReady = true;
    }
//-----------------------------------------------------------------------------------------------------------
	private void startPlayer() 
	{
		// This does nothing until both the view and start are ready, and also does nothing when
		// the channel has no devices.
		if (mPlayerReady && mViewReady) 
		{
        	if(mNvr.isHaveDevices(mChannel)) 
        	{
        		// Index 0 and 1 tell whether the channel has a first and a second stream.
        		boolean[] Mutistream = mNvr.isSupportDoubleStream(mChannel);
        		int stream = -1;
        		if(Mutistream[0] && Mutistream[1])
        		{
        			// With both streams present, bandwidth saver forces the small stream.
        			// Otherwise the saved Single_Stream choice is used, and the big stream when
        			// that value is negative. In favorite mode the saved value is skipped, so
        			// stream stays -1 and the big stream is chosen.
        			if (RentavelApplication.getInstance().getBandwidthSaver())
        				stream = mNvr.getSmallStream(mChannel);
        			else 
        			{
        				if(RentavelApplication.getInstance().IsFavoriteMode == false)
        					stream = mNvr.Single_Stream.get(mChannel);
        				
        				if(stream < 0)
        					stream = mNvr.getBigStream(mChannel);
        			}
        		}
        		else if (Mutistream[0])
        			stream = 0;
        		else if (Mutistream[1])
        			stream = 1;
        				
        		
        		// Streams are dispatched by protocol first: RTSP, then HTTP motion streams split
        		// by codec into MxPEG, H264 and plain MJPEG. Any other type leaves mPlayerMod at
        		// NULL.
        		if (stream >= 0) 
        		{
        			if (mNvr.isRtsp(mChannel, stream))
        				startPlayRtsp(stream);
        			else if(mNvr.isMotionJpeg(mChannel, stream)) 
        			{
        				if(mNvr.isMxPEGCoder(mChannel, stream))
        					startPlayMxpeg(stream);
        				else if (mNvr.isH264Coder(mChannel, stream))
        					startPlayH264onHttp(stream);
        				else
        					startPlayMotionJpeg(stream);
					}
        			else
        				mPlayerMod = PlayerMod.NULL;
        		}
				else 
				{
					// When neither stream is usable, SIP is tried on index 0 and then index 1.
					if(mNvr.isSip(mChannel,0))
					{
						CreateSIPPlayer(0);
					}
					else if(mNvr.isSip(mChannel,1))
					{
						CreateSIPPlayer(1);
					}
				}
        		
        		// Audio and two-way audio are applied only for non-SIP players. The dewarp restore
        		// is posted so it runs after this method returns.
        		if(mPlayerMod != PlayerMod.SIP)
        		{
					setAudio(mAudio);
	        		onTwoWayAudio(IsTwoWayAudioEnable);
					if(mDewarpMethod != eDewarpMethod.Disable)
					{
						mHandler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								// Each enum is mapped back to its resource string, because the
								// player and the saved setting both use the string form.
								if (mDewarpMethod == eDewarpMethod.A8TRT)
									setDewarp(true, getResources().getString(R.string.SplitMenu_Method_A8TRT));
								else if (mDewarpMethod == eDewarpMethod.A1UST)
									setDewarp(true, getResources().getString(R.string.SplitMenu_Method_A1UST));
								else if (mDewarpMethod == eDewarpMethod.B0QQV)
									setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B0QQV));
								else if (mDewarpMethod == eDewarpMethod.B4QQV)
									setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B4QQV));
								else if (mDewarpMethod == eDewarpMethod.B5SST)
									setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B5SST));
								else if (mDewarpMethod == eDewarpMethod.B6SST)
									setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B6SST));
							}
						});
					}
        		}
        		else
        			StartSipPlayer();

				// This runs for every channel that has devices, whether or not a player was built,
				// and enables long-press menus and pinch zoom.
				registerForContextMenu(mView);
				setDigitalZoomOnTouch();
        	}
        }
	} 
//-----------------------------------------------------------------------------------------------------------
	/**************
	 * Start Play *
	 **************/
	private boolean startPlayMotionJpeg(final int Stream)
	{
		String url = mNvr.getMotionJpegPath(mChannel, Stream, isOnRelayProt);
		if (url != null) 
		{
			mPlayerMod = PlayerMod.MJPEG;
			CreateFfmpegBasePlayer(Stream, url);
			return true;
		}
		else
		{
			mPlayerMod = PlayerMod.NULL;
		}
		return false;
	}
	
	private boolean startPlayRtsp(final int Stream) 
	{
		String url = mNvr.getRtspPath(mChannel, Stream, isOnRelayProt);
		if (url != null) 
		{
			mPlayerMod = PlayerMod.RTSP;
			CreateFfmpegBasePlayer(Stream, url);
			return true;
		}
		else
		{
			mPlayerMod = PlayerMod.NULL;
		}
		return false;
	}
	
	private boolean startPlayMxpeg(final int Stream)
	{
		String url = mNvr.getMotionJpegPath(mChannel, Stream, isOnRelayProt);
		if (url != null) 
		{
			mPlayerMod = PlayerMod.MXPEG;
			CreateFfmpegBasePlayer(Stream, url);
			return true;
		}
		else
		{
			mPlayerMod = PlayerMod.NULL;
		}
		return false;
	}
	
	private boolean startPlayH264onHttp(final int Stream)
	{
		// MxPEG, H264-over-HTTP and MJPEG all take their address from getMotionJpegPath; only
		// mPlayerMod differs.
		String url = mNvr.getMotionJpegPath(mChannel, Stream, isOnRelayProt);
		
		if (url != null) 
		{
			mPlayerMod = PlayerMod.H264;
			CreateFfmpegBasePlayer(Stream, url);
			return true;
		}
		else
		{
			mPlayerMod = PlayerMod.NULL;
		}
		return false;
	}
	
	/*********
	 * Creat *
	 *********/
	private void CreateFfmpegBasePlayer(int stream, String url)
	{
		if (mPlayer == null)
			mPlayer = new FfmpegImageViewPlayerSingle();
		else
			mPlayer.stop();
		
		((FfmpegImageViewPlayerSingle)mPlayer).setView(mImageView);
		((FfmpegImageViewPlayerSingle)mPlayer).setLinkView(mLoading, mPanomorphText);

		mPlayer.setViewObject(8, mDecodeStatic, RentavelApplication.getInstance().HardwareDecodeOpen, RentavelApplication.getInstance().HardwareDecodeClose);

		boolean isTCP = mNvr.isTCP(mChannel, stream);
		// Hardware decoding is requested only when the global setting allows it and the channel
		// vendor is not on the blacklist.
		boolean supportHardwareDecode = isHardwareDecodeSupported(mNvr.getChVendor(mChannel));

		if((mPlayerMod == PlayerMod.H264) || (mPlayerMod == PlayerMod.RTSP))
		{
			mPlayer.setPlayerInfo(url, 0, stream, isTCP, supportHardwareDecode);
		}
		else if (mPlayerMod == PlayerMod.MXPEG)
		{
			mPlayer.setPlayerInfo(url, 1, stream, isTCP, supportHardwareDecode);
		}
		else if (mPlayerMod == PlayerMod.MJPEG)
		{
			mPlayer.setPlayerInfo(url, 2, stream, isTCP, supportHardwareDecode);
		}
		
		// stopPlayer removes this listener before stopping, so each created player has it
		// registered while it plays.
		mPlayer.addListener(mPlayerListener);
	}
	
	/**
	 * This only prepares SIP: it stores the path, sets the mode and shows an audio-not-ready
	 * image. StartSipPlayer opens the session later. A null path changes nothing.
	 */
	private void CreateSIPPlayer(final int Stream)
	{
		String url = mNvr.getSipPath(mChannel,Stream);
		if(url != null)
		{
			mSipPlayerUrl = url;
			mPlayerMod = PlayerMod.SIP;
			mHandler.post(new Runnable() 
            {
                @Override
                public void run() 
                {
                	mLoading.setVisibility(View.VISIBLE);
                	// The spinner is shown first, then a second post on the image view swaps in
                	// the placeholder image and hides the spinner.
                	mImageView.post(new Runnable() 
                	{
                		@Override
                		public void run() 
                		{
                			mImageView.setImageResource(R.drawable.audio_no_ready);
                			mLoading.setVisibility(View.GONE);
                		}
                	});
                }
			});
		}
	}
	
	/**
	 * Any earlier session is stopped first. The new session starts only with record-audio
	 * permission, while the host is not sliding, in SIP mode and with a non-empty path. It returns
	 * true only when a SipPlayer was created.
	 */
	private boolean StartSipPlayer()
	{
		StopSipPlayer();
		if(!RentavelApplication.getInstance().RECORD_AUDIO_PERMISSION)
			return false;
		if(mCallback.IsSliding())
			return false;
		if(mSipPlayer != null)
			return false;
		if(mPlayerMod != PlayerMod.SIP)
			return false;
		if(mSipPlayerUrl.isEmpty())
			return false;

		mSipPlayer = new SipPlayer(mImageView, 
								   RentavelApplication.getInstance().Speaker_On,
								   RentavelApplication.getInstance().Speaker_Off);
		mSipPlayer.Start(mSipPlayerUrl, 
						 mNvr.getIP(), 
						 mNvr.getPort(),
						 mNvr.getChannelIp(mChannel), 
						 5060);//SIP Port Default 5060 UAS

		return true;
	}
	
	private void StopSipPlayer()
	{
		if(mSipPlayer != null)
		{
			mSipPlayer.Stop();
			mSipPlayer = null;
		}
	}
//-----------------------------------------------------------------------------------------------------------
	/*************
	 * Stop Play *
	 *************/
	public void stop() 
	{
		UnlockImage();

		DeleteStartTimer();
		DelStartSwitchTimer();
		
		stopDewarp();
		
		if(mCallback != null)
			mCallback.setPanomorp(false);
		
		stopPlayer();
		StopSipPlayer();
		StopTwoWayAudio();
        mPlayerReady = false;

		unregisterForContextMenu(mView);
    }
	
	/**
	 * The listener is removed before the stop. The drawable is cleared before the last bitmap is
	 * recycled, so the view never draws a recycled bitmap. The spinner is shown again for the next
	 * stream.
	 */
	private void stopPlayer() 
	{
        if (mPlayer != null) 
        {
            mPlayer.removeListener(mPlayerListener);
            mPlayer.stop();
            
            mImageView.setImageDrawable(null);

			if(mImageView.mLastImage != null)
				mImageView.mLastImage.recycle();
			
			mLoading.setVisibility(View.VISIBLE);
            
            mPlayer = null;
        }
    }

	/**
	 * The flag is always stored, but it reaches the player only in RTSP, MXPEG or H264 mode; NULL,
	 * MJPEG and SIP modes ignore it.
	 */
	public void setAudio(boolean on) 
	{
		mAudio = on;
		if (mPlayer != null)
		{
			if(mPlayerMod!=PlayerMod.NULL && mPlayerMod!=PlayerMod.MJPEG && mPlayerMod!=PlayerMod.SIP)
				((FfmpegBasePlayer)mPlayer).setAudio(on);
		}
    }
	
	/**
	 * Swipe gestures replace zoom, and the layout listener is removed so a layout change cannot
	 * switch zoom back on.
	 */
	public void setPTZOnTouch() 
	{
		if(mImageView!=null)
		{
            mImageView.setGestureOnTouch();//设置上下左右滑动事件
			
			//Transform off
			mImageView.removeOnLayoutChangeListener(mLayoutChangeListener);
		}
	}
	
	/**
	 * The layout listener calls setDigitalZoomOnTouch again after each layout change, so zoom
	 * handling follows the new view size.
	 */
	public void setDigitalZoomOnTouch() 
	{
		if(mImageView!=null)
		{
			mImageView.setDigitalZoomOnTouch();//设置双指缩放和拖拽
			
			//Transform on
			mImageView.addOnLayoutChangeListener(mLayoutChangeListener);
		}
	}
	
	/**
	 * These image helpers need onCreateView to have run, because they dereference mImageView.
	 */
	public void LockImage()
	{
		mImageView.LockImage();
	}
	
	public void UnlockImage()
	{
		mImageView.UnlockImage();
	}
	
	public Bitmap getLastImage()
	{
		return mImageView.getLastImage();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// A configuration change fully stops playback, and the host must call start again to
		// resume.
		super.onConfigurationChanged(newConfig);
		stop();
	}
	
	/*********
	 * Timer *
	 *********/    
	private void CreateStartTimer() 
	{
        DeleteStartTimer();
        // The start runs one second after the request.
        mHandler.postDelayed(onStartTime, 1000);
    }
	
	private void DeleteStartTimer() 
	{
        mHandler.removeCallbacks(onStartTime);
    }
	
	public void setCallback(RentavelLiveFragmentCallback callback) 
	{
        mCallback = callback; 
    }
	
	public DigiMediaPlayerInterface getPlayer()
	{
		return mPlayer;
	}
	
	/**
	 * Item ids match those added in onCreateContextMenu, and id 99 (cancel) falls to default. The
	 * handler requires both a player and a callback, otherwise it returns false. Outside favorite
	 * mode each change is saved to the recorder through WriteMemoryToXml before it takes effect.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) 
	{		
		if ((mPlayer != null) && (mCallback != null))
		{
			switch(item.getItemId()) 
			{

			// Ids 2 and 3 select stream 0 or 1, and act only when that stream is not already
			// playing. The restart happens 500 ms later through switchStream1 or switchStream2.
			case 2:
				if(mChannel >= 0 && mPlayer != null)
				{
					if(((FfmpegBasePlayer)mPlayer).getStream() != 0)
					{
						if(RentavelApplication.getInstance().IsFavoriteMode == false)
						{
							mNvr.Single_Stream.set(mChannel, 0);
							mNvr.WriteMemoryToXml();
						}
						
						switchStream1();
					}
				}
				break;
			case 3:
				if(mChannel >= 0 && mPlayer != null)
				{
					if(((FfmpegBasePlayer)mPlayer).getStream() != 1)
					{
						if(RentavelApplication.getInstance().IsFavoriteMode == false)
						{
							mNvr.Single_Stream.set(mChannel, 1);
							mNvr.WriteMemoryToXml();
						}
						
						switchStream2();
					}
				}
				break;
			// Writing "Disable" through setDewarp stores a value that ReadXML maps back to
			// Disable.
			case 5:
				{
					setDewarp(false, "Disable");
					
					mDewarpMethod = eDewarpMethod.Disable;
				}
				break;
			case 6:
				{
					// The method is re-read from the recorder. A string matching none of the six
					// resources leaves mDewarpMethod as it was, and dewarp is then re-applied for
					// that method.
					String Method = mNvr.isDewarpEnable(mChannel);
					if (Method.equals(getResources().getString(R.string.SplitMenu_Method_A8TRT)))
						mDewarpMethod = eDewarpMethod.A8TRT;
					else if (Method.equals(getResources().getString(R.string.SplitMenu_Method_A1UST)))
						mDewarpMethod = eDewarpMethod.A1UST;
					else if (Method.equals(getResources().getString(R.string.SplitMenu_Method_B0QQV)))
						mDewarpMethod = eDewarpMethod.B0QQV;
					else if (Method.equals(getResources().getString(R.string.SplitMenu_Method_B4QQV)))
						mDewarpMethod = eDewarpMethod.B4QQV;
					else if (Method.equals(getResources().getString(R.string.SplitMenu_Method_B5SST)))
						mDewarpMethod = eDewarpMethod.B5SST;
					else if (Method.equals(getResources().getString(R.string.SplitMenu_Method_B6SST)))
						mDewarpMethod = eDewarpMethod.B6SST;
					
					if (mDewarpMethod == eDewarpMethod.A8TRT)
						setDewarp(true, getResources().getString(R.string.SplitMenu_Method_A8TRT));
					else if (mDewarpMethod == eDewarpMethod.A1UST)
						setDewarp(true, getResources().getString(R.string.SplitMenu_Method_A1UST));
					else if (mDewarpMethod == eDewarpMethod.B0QQV)
						setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B0QQV));
					else if (mDewarpMethod == eDewarpMethod.B4QQV)
						setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B4QQV));
					else if (mDewarpMethod == eDewarpMethod.B5SST)
						setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B5SST));
					else if (mDewarpMethod == eDewarpMethod.B6SST)
						setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B6SST));
				}
				break;
			case 7:
				setDewarp(true, getResources().getString(R.string.SplitMenu_Method_A8TRT));
				
				mDewarpMethod = eDewarpMethod.A8TRT;
				break;
			case 8:
				setDewarp(true, getResources().getString(R.string.SplitMenu_Method_A1UST));
				
				mDewarpMethod = eDewarpMethod.A1UST;
				break;
			case 9:
				setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B0QQV));
				
				mDewarpMethod = eDewarpMethod.B0QQV;
				break;
			case 10:
				setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B4QQV));
				
				mDewarpMethod = eDewarpMethod.B4QQV;
				break;
			case 11:
				setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B5SST));
				
				mDewarpMethod = eDewarpMethod.B5SST;
				break;
			case 12:
				setDewarp(true, getResources().getString(R.string.SplitMenu_Method_B6SST));
				
				mDewarpMethod = eDewarpMethod.B6SST;
				break;
			// Ids 14, 15 and 16 pick PTZ, PERI and QUAD, and send codes 0, 2 and 1 to both the
			// saved DisplayMode and SetDewarpMod. SetDewarpSetting then re-applies the coordinates
			// for the new mode.
			case 14:
				{
					if(mPlayer != null && mDisplayMode != eDisplayMode.E_VTYPE_PTZ)
					{
						if(RentavelApplication.getInstance().IsFavoriteMode == false)
						{
							mNvr.DisplayMode.set(mChannel, 0);
							mNvr.WriteMemoryToXml();
						}
						
						((FfmpegImageViewPlayerSingle)mPlayer).SetDewarpMod(0);
						mDisplayMode = eDisplayMode.E_VTYPE_PTZ;
						SetDewarpSetting();
					}
				}
				break;
			case 15:
				{
					if(mPlayer != null && mDisplayMode != eDisplayMode.E_VTYPE_PERI)
					{						
						if(RentavelApplication.getInstance().IsFavoriteMode == false)
						{
							mNvr.DisplayMode.set(mChannel, 2);
							mNvr.WriteMemoryToXml();
						}
						
						((FfmpegImageViewPlayerSingle)mPlayer).SetDewarpMod(2);
						mDisplayMode = eDisplayMode.E_VTYPE_PERI;
						SetDewarpSetting();
					}
				}
				break;
			case 16:
				{
					if(mPlayer != null && mDisplayMode != eDisplayMode.E_VTYPE_QUAD)
					{
						if(RentavelApplication.getInstance().IsFavoriteMode == false)
						{
							mNvr.DisplayMode.set(mChannel, 1);
							mNvr.WriteMemoryToXml();
						}
						
						((FfmpegImageViewPlayerSingle)mPlayer).SetDewarpMod(1);
						mDisplayMode = eDisplayMode.E_VTYPE_QUAD;
						SetDewarpSetting();
					}
				}
				break;
			// Ids 18 to 20 pick the wall, ceiling or ground position, save it as 0 to 2 and
			// re-apply the coordinates.
			case 18:
				{
					if(mPlayer != null && mPosition != ePosition.E_CPOS_WALL)
					{
						if(RentavelApplication.getInstance().IsFavoriteMode == false)
						{
							mNvr.Position.set(mChannel, 0);
							mNvr.WriteMemoryToXml();
						}
						
						mPosition = ePosition.E_CPOS_WALL;
						SetDewarpSetting();
					}
				}
				break;
			case 19:
				{
					if(mPlayer != null && mPosition != ePosition.E_CPOS_CEILING)
					{
						if(RentavelApplication.getInstance().IsFavoriteMode == false)
						{
							mNvr.Position.set(mChannel, 1);
							mNvr.WriteMemoryToXml();
						}
						
						mPosition = ePosition.E_CPOS_CEILING;
						SetDewarpSetting();
					}
				}
				break;
			case 20:
				{
					if(mPlayer != null && mPosition != ePosition.E_CPOS_GROUND)
					{
						if(RentavelApplication.getInstance().IsFavoriteMode == false)
						{
							mNvr.Position.set(mChannel, 2);
							mNvr.WriteMemoryToXml();
						}
						
						mPosition = ePosition.E_CPOS_GROUND;
						SetDewarpSetting();
					}
				}
				break;
			case 21:
				if(mPlayer != null && mChannel >= 0)
                {
                    // Toggling relay also switches the stream. If stream 1 is playing, stream 0
                    // starts on the new route; if stream 0 is playing, stream 1 starts. The saved
                    // Single_Stream_Relay becomes 1 or 0.
                    isOnRelayProt = isOnRelayProt ? false : true;
                    if (!RentavelApplication.getInstance().IsFavoriteMode)
                    {
                        if (isOnRelayProt)
                            mNvr.Single_Stream_Relay.set(mChannel, 1);
                        else
                            mNvr.Single_Stream_Relay.set(mChannel, 0);

                        mNvr.WriteMemoryToXml();
                    }

                    if (mPlayer != null && ((FfmpegBasePlayer) mPlayer).getStream() != 0)
                        switchStream1();
                    else
                        switchStream2();
                }
				break;
			default:
				break;
			}
			// For every handled id the final result comes from the base class.
			return super.onContextItemSelected(item);
		}
		else
		{
			return false;
		}
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// Any exception while building the menu is swallowed, so the base class still receives the
		// menu.
		try
		{
			if (IsSelectViewCreateMenu() && (v != null))
			{
				// Top-level ids 0 and 1 are the stream and panomorph submenus. Group 1 inside each
				// submenu holds the exclusive checkable choices, and id 99 is a cancel entry with
				// no action.
				SubMenu subSwitchStream = menu.addSubMenu(0, 0, 0, R.string.SplitMenu_SwitchStream);
				
				boolean[] s = mNvr.isSupportDoubleStream(mChannel);
				// With two streams, the playing one is checked, and under bandwidth saver the
				// other is disabled. With one stream, that stream's checked state follows support
				// and the missing stream is disabled.
				if (s[0] && s[1]) 
				{
					if(mPlayer!=null && ((FfmpegBasePlayer)mPlayer).getStream() == 0)
					{
						subSwitchStream.add(1, 2, 0, R.string.SplitMenu_Stream1).setChecked(true);
						if (RentavelApplication.getInstance().getBandwidthSaver())
							subSwitchStream.add(1, 3, 0, R.string.SplitMenu_Stream2).setEnabled(false);
						else
							subSwitchStream.add(1, 3, 0, R.string.SplitMenu_Stream2);
					}
					else
					{
						if (RentavelApplication.getInstance().getBandwidthSaver())
							subSwitchStream.add(1, 2, 0, R.string.SplitMenu_Stream1).setEnabled(false);
						else
							subSwitchStream.add(1, 2, 0, R.string.SplitMenu_Stream1);
						subSwitchStream.add(1, 3, 0, R.string.SplitMenu_Stream2).setChecked(true);
					}
				}
				else if (s[0])
				{
					subSwitchStream.add(1, 2, 0, R.string.SplitMenu_Stream1).setChecked(s[0]);
					subSwitchStream.add(1, 3, 0, R.string.SplitMenu_Stream2).setChecked(s[1]).setEnabled(false);
				}
				else
				{
					subSwitchStream.add(1, 2, 0, R.string.SplitMenu_Stream1).setChecked(s[0]).setEnabled(false);
					subSwitchStream.add(1, 3, 0, R.string.SplitMenu_Stream2).setChecked(s[1]);
				}
				
				subSwitchStream.setGroupCheckable(1, true, true);
				
				SubMenu subPanomorph = menu.addSubMenu(0, 1, 0, R.string.SplitMenu_Panomorph);
				subPanomorph.setHeaderTitle("");
				{
					// Supported is true only when the recorder names one of the six known methods.
					// In that case only that method is offered; otherwise all six are listed.
					String Method = mNvr.isDewarpEnable(mChannel);
					boolean Supported = false; 
					if (Method != null) 
					{
						if (Method.equals(getResources().getString(R.string.SplitMenu_Method_A8TRT))
								|| Method.equals(getResources().getString(R.string.SplitMenu_Method_A1UST))
								|| Method.equals(getResources().getString(R.string.SplitMenu_Method_B0QQV))
								|| Method.equals(getResources().getString(R.string.SplitMenu_Method_B4QQV))
								|| Method.equals(getResources().getString(R.string.SplitMenu_Method_B5SST))
								|| Method.equals(getResources().getString(R.string.SplitMenu_Method_B6SST)))
							Supported = true;
					}
					
					SubMenu subMethod = subPanomorph.addSubMenu(1, 4, 0, R.string.SplitMenu_DewarpMethod);
					subMethod.setHeaderTitle("");
					{
						subMethod.add(0, 5, 0, R.string.SplitMenu_Disable).setChecked(
								(mDewarpMethod == eDewarpMethod.Disable) ? true : false);
						subMethod.setGroupCheckable(0, true, true);
						
						SubMenu menuImmerVision = subMethod.addSubMenu(1, 99, 0, R.string.SplitMenu_ImmerVision);
						{
							// Supported == false is tested first, so a null Method never reaches
							// equals.
							if (Supported == false 
									|| Method.equals(getResources().getString(R.string.SplitMenu_Method_A8TRT)))
							{
								if (mDewarpMethod == eDewarpMethod.A8TRT)
									menuImmerVision.add(1, 7, 0, R.string.SplitMenu_Method_A8TRT_UI).setChecked(true);
								else
									menuImmerVision.add(1, 7, 0, R.string.SplitMenu_Method_A8TRT_UI);
							}
							
							if (Supported == false 
									|| Method.equals(getResources().getString(R.string.SplitMenu_Method_A1UST)))
							{
								if (mDewarpMethod == eDewarpMethod.A1UST)
									menuImmerVision.add(1, 8, 0, R.string.SplitMenu_Method_A1UST_UI).setChecked(true);
								else
									menuImmerVision.add(1, 8, 0, R.string.SplitMenu_Method_A1UST_UI);
							}
							
							if (Supported == false 
									|| Method.equals(getResources().getString(R.string.SplitMenu_Method_B0QQV)))
							{
								if (mDewarpMethod == eDewarpMethod.B0QQV)
									menuImmerVision.add(1, 9, 0, R.string.SplitMenu_Method_B0QQV_UI).setChecked(true);
								else
									menuImmerVision.add(1, 9, 0, R.string.SplitMenu_Method_B0QQV_UI);
							}
							if (Supported == false 
									|| Method.equals(getResources().getString(R.string.SplitMenu_Method_B4QQV)))
							{
								if (mDewarpMethod == eDewarpMethod.B4QQV)
									menuImmerVision.add(1, 10, 0, R.string.SplitMenu_Method_B4QQV_UI).setChecked(true);
								else
									menuImmerVision.add(1, 10, 0, R.string.SplitMenu_Method_B4QQV_UI);
							}
							
							if (Supported == false 
									|| Method.equals(getResources().getString(R.string.SplitMenu_Method_B5SST)))
							{
								if (mDewarpMethod == eDewarpMethod.B5SST)
									menuImmerVision.add(1, 11, 0, R.string.SplitMenu_Method_B5SST_UI).setChecked(true);
								else
									menuImmerVision.add(1, 11, 0, R.string.SplitMenu_Method_B5SST_UI);
							}
							
							if (Supported == false 
									|| Method.equals(getResources().getString(R.string.SplitMenu_Method_B6SST)))
							{
								if (mDewarpMethod == eDewarpMethod.B6SST)
									menuImmerVision.add(1, 12, 0, R.string.SplitMenu_Method_B6SST_UI).setChecked(true);
								else
									menuImmerVision.add(1, 12, 0, R.string.SplitMenu_Method_B6SST_UI);
							}
							
							menuImmerVision.setGroupCheckable(1, true, true);
							menuImmerVision.add(0, 99, 0, R.string.action_cancel);
						}
						menuImmerVision.setHeaderTitle("");
						
						subMethod.add(0, 99, 0, R.string.action_cancel);
					}
					
					SubMenu subDisplayMode = subPanomorph.addSubMenu(1, 13, 0, R.string.SplitMenu_DisplayMode);
					subDisplayMode.setHeaderTitle("");
					{
						if(mDisplayMode == eDisplayMode.E_VTYPE_PTZ)
							subDisplayMode.add(1, 14, 0, R.string.SplitMenu_DisplayMode_PTZ).setChecked(true);
						else
							subDisplayMode.add(1, 14, 0, R.string.SplitMenu_DisplayMode_PTZ);
							
						if(mDisplayMode == eDisplayMode.E_VTYPE_PERI)
							subDisplayMode.add(1, 15, 0, R.string.SplitMenu_DisplayMode_Perimeter).setChecked(true);
						else
							subDisplayMode.add(1, 15, 0, R.string.SplitMenu_DisplayMode_Perimeter);
						
						if((mDisplayMode == eDisplayMode.E_VTYPE_QUAD))
							subDisplayMode.add(1, 16, 0, R.string.SplitMenu_DisplayMode_QUAD).setChecked(true);
						else
							subDisplayMode.add(1, 16, 0, R.string.SplitMenu_DisplayMode_QUAD);
						
						subDisplayMode.setGroupCheckable(1, true, true);
						
						subDisplayMode.add(0, 99, 0, R.string.action_cancel);
					}
					
					SubMenu subCameraPosition = subPanomorph.addSubMenu(1, 17, 0, R.string.SplitMenu_CameraPosition);
					subCameraPosition.setHeaderTitle("");
					{
						if(mPosition == ePosition.E_CPOS_WALL)
							subCameraPosition.add(1, 18, 0, R.string.SplitMenu_CameraPosition_Wall).setChecked(true);
						else
							subCameraPosition.add(1, 18, 0, R.string.SplitMenu_CameraPosition_Wall);
						
						if(mPosition == ePosition.E_CPOS_CEILING)
							subCameraPosition.add(1, 19, 0, R.string.SplitMenu_CameraPosition_Ceiling).setChecked(true);
						else
							subCameraPosition.add(1, 19, 0, R.string.SplitMenu_CameraPosition_Ceiling);
						
						if(mPosition == ePosition.E_CPOS_GROUND)
							subCameraPosition.add(1, 20, 0, R.string.SplitMenu_CameraPosition_Ground).setChecked(true);
						else
							subCameraPosition.add(1, 20, 0, R.string.SplitMenu_CameraPosition_Ground);
						
						subCameraPosition.setGroupCheckable(1, true, true);
						
						subCameraPosition.add(0, 99, 0, R.string.action_cancel);
					}
					
					subPanomorph.add(0, 99, 0, R.string.action_cancel);
				}

				menu.add(0, 99, 0, R.string.action_cancel);
			}
		}
		catch (Exception e) 
		{

		}
        
        super.onCreateContextMenu(menu, v, menuInfo);
    }
	
	/**
	 * The menu is built only with a live player, a channel that has devices and a host that is not
	 * sliding.
	 */
	public boolean IsSelectViewCreateMenu() 
	{
		if (mPlayer == null) 
			return false;
		
		if (!mNvr.isHaveDevices(mChannel)) 
			return false;

		boolean close = mCallback.IsSliding();
		if (close)
			return false;

		return true;
    }
	
	/**
	 * Active dewarp is closed before the player stops, and the new stream starts 500 ms later
	 * through onSwitchStream1. mPlayer must be non-null here, which the menu handlers check.
	 */
	private void switchStream1()
	{
		if(((FfmpegImageViewPlayerSingle)mPlayer).getDewarp())
			SwitchPauseDewarp();
		
		stopPlayer();
		mHandler.postDelayed(onSwitchStream1, 500);
	}
	
	private void switchStream2()
	{
		if(((FfmpegImageViewPlayerSingle)mPlayer).getDewarp())
			SwitchPauseDewarp();
		
		stopPlayer();
		mHandler.postDelayed(onSwitchStream2, 500);
	}
	
	/**
	 * Both switch runnables are cancelled, so stop leaves no queued replay.
	 */
	private void DelStartSwitchTimer() 
	{
        mHandler.removeCallbacks(onSwitchStream1);
        mHandler.removeCallbacks(onSwitchStream2);
    }
	
	/**
	 * This repeats the protocol and codec dispatch of startPlayer for a fixed stream, without the
	 * SIP fallback. When no type matches, no player is built and mPlayerMod keeps its old value.
	 * Audio is re-applied only when it is on.
	 */
	private void PlaySelectStream(int stream)
	{
		if (mNvr.isRtsp(mChannel, stream))
			startPlayRtsp(stream);
		else if (mNvr.isMotionJpeg(mChannel, stream))
		{
			if(mNvr.isMxPEGCoder(mChannel, stream))
				startPlayMxpeg(stream);
			else if (mNvr.isH264Coder(mChannel, stream))
				startPlayH264onHttp(stream);
			else
				startPlayMotionJpeg(stream);
		}
		
		setDigitalZoomOnTouch();
		
		// The new player starts without dewarp, so the kept method says whether to restore it.
		if(mDewarpMethod != eDewarpMethod.Disable)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					setDewarp(true, mDewarpMethod.toString());
				}
			});
		}
		
		if(mAudio)
			setAudio(mAudio);
	}
	
	/**
	 * With a callback set and no player, the call returns before saving anything. Without a
	 * callback, the method string is saved first. When enabling, the method and coordinates are
	 * sent before dewarp is switched on; disabling also stops the color timer, hides the connect
	 * view and resets index to 0.
	 */
	private void setDewarp(boolean dewarp, String method)
	{
		if(mCallback != null)
		{
			if(mPlayer == null)
				return;

			mCallback.setPanomorp(dewarp);
		}
		
		if(RentavelApplication.getInstance().IsFavoriteMode == false)
		{
			mNvr.DewarpMethod.set(mChannel, method);
			mNvr.WriteMemoryToXml();
		}
		
		if(dewarp)
		{
			((FfmpegImageViewPlayerSingle)mPlayer).SetDewarpMethod(method);
			SetDewarpSetting();
			((FfmpegImageViewPlayerSingle)mPlayer).setDewarp(true);
		}
		else
		{
			((FfmpegBasePlayer)mPlayer).setDewarp(false);
			((FfmpegImageViewPlayerSingle)mPlayer).StopColorTimer();
			((FfmpegImageViewPlayerSingle)mPlayer).mConnectView.setVisibility(View.GONE);
			((FfmpegImageViewPlayerSingle)mPlayer).index = 0;
		}
	}
	
	/**
	 * Needs a live player, so stop calls it before stopPlayer.
	 */
	private void stopDewarp()
	{
        if(mPlayer != null)
		{
			((FfmpegBasePlayer)mPlayer).setDewarp(false);
			((FfmpegBasePlayer)mPlayer).CloseDewarp();
			((FfmpegImageViewPlayerSingle)mPlayer).index = 0;
			((FfmpegImageViewPlayerSingle)mPlayer).StopColorTimer();
			((FfmpegImageViewPlayerSingle)mPlayer).mConnectView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs the same steps as stopDewarp before a stream switch. mDewarpMethod is kept, so
	 * PlaySelectStream can turn dewarp back on.
	 */
	private void SwitchPauseDewarp()
	{
        if(mPlayer != null)
		{
			((FfmpegBasePlayer)mPlayer).setDewarp(false);
			((FfmpegBasePlayer)mPlayer).CloseDewarp();
			((FfmpegImageViewPlayerSingle)mPlayer).index = 0;
			((FfmpegImageViewPlayerSingle)mPlayer).StopColorTimer();
			((FfmpegImageViewPlayerSingle)mPlayer).mConnectView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Outside favorite mode, saved coordinates are parsed as ';'-separated "x,y,z" entries and
	 * sent per slot, then the mode and position ordinals. An entry list of the wrong length skips
	 * the coordinates but still sends mode and position. Text that is not a float makes parseFloat
	 * throw.
	 */
	private void SetDewarpSetting()
	{
		float x, y, z;
		
		if(RentavelApplication.getInstance().IsFavoriteMode == false)
		{
			if(mDisplayMode == eDisplayMode.E_VTYPE_PTZ) 
			{
				// one "x,y,z" entry per camera position, separated by ';'
				String[] coordinate = mNvr.PTZ_Position.get(mChannel).split(";");
				
				if(coordinate.length == 3)
				{
					// For example, with position CEILING (ordinal 1) and "0,0,1;10,20,2;5,5,3",
					// the second entry gives x=10, y=20, z=2, which is sent as slot 1.
					String[] DewarpXYZ = coordinate[mPosition.ordinal()].split(",");
					x = Float.parseFloat(DewarpXYZ[0]);
					y = Float.parseFloat(DewarpXYZ[1]);
					z = Float.parseFloat(DewarpXYZ[2]);

					((FfmpegBasePlayer)mPlayer).SetCoordinate(x, y, z, 1);
				}
			} 
			else if(mDisplayMode == eDisplayMode.E_VTYPE_QUAD) 
			{
				String[] coordinate = null;
				if(mPosition == ePosition.E_CPOS_WALL)
				{
					coordinate = mNvr.QUAD_Position_Wall.get(mChannel).split(";"); 
				} 
				else if(mPosition == ePosition.E_CPOS_CEILING)
				{
					coordinate = mNvr.QUAD_Position_Ceiling.get(mChannel).split(";");
				} 
				else if(mPosition == ePosition.E_CPOS_GROUND)
				{
					coordinate = mNvr.QUAD_Position_Ground.get(mChannel).split(";");
				}
				
				// QUAD keeps one saved string per position, each with four entries that go to
				// slots 0 to 3 in order.
				if(coordinate.length == 4)
				{
					for(int i = 0; i < 4; i++)
					{
						String[] DewarpXYZ = coordinate[i].split(",");
						x = Float.parseFloat(DewarpXYZ[0]);
						y = Float.parseFloat(DewarpXYZ[1]);
						z = Float.parseFloat(DewarpXYZ[2]);

						((FfmpegBasePlayer)mPlayer).SetCoordinate(x, y, z, i);
					}
				}
			} 
			else if(mDisplayMode == eDisplayMode.E_VTYPE_PERI) 
			{
				String[] coordinate = mNvr.PERI_Position.get(mChannel).split(";");
				
				if(coordinate.length == 2)
				{
					String[] DewarpXYZ;
					// PERI keeps two entries: WALL uses the first, and CEILING and GROUND share
					// the second. Both are sent as slot 1.
					if(mPosition.ordinal() == 0)
						DewarpXYZ = coordinate[0].split(",");
					else
						DewarpXYZ =  coordinate[1].split(",");
					
					x = Float.parseFloat(DewarpXYZ[0]);
					y = Float.parseFloat(DewarpXYZ[1]);
					z = Float.parseFloat(DewarpXYZ[2]);

					((FfmpegBasePlayer)mPlayer).SetCoordinate(x, y, z, 1);
				}
			}
			
			((FfmpegBasePlayer)mPlayer).SetDewarpDisplayMode(mDisplayMode.ordinal());
			((FfmpegBasePlayer)mPlayer).SetDewarpPosition(mPosition.ordinal());
		}
		else
		{
			// In favorite mode no coordinates are sent; the codes are the same numbers as the enum
			// ordinals.
			if(mDisplayMode == eDisplayMode.E_VTYPE_PTZ) 
				((FfmpegBasePlayer)mPlayer).SetDewarpDisplayMode(0);
			if(mDisplayMode == eDisplayMode.E_VTYPE_PERI) 
				((FfmpegBasePlayer)mPlayer).SetDewarpDisplayMode(2);
			if((mDisplayMode == eDisplayMode.E_VTYPE_QUAD))
				((FfmpegBasePlayer)mPlayer).SetDewarpDisplayMode(1);
			
			if(mPosition == ePosition.E_CPOS_WALL)
				((FfmpegBasePlayer)mPlayer).SetDewarpPosition(0);
			if(mPosition == ePosition.E_CPOS_CEILING)
				((FfmpegBasePlayer)mPlayer).SetDewarpPosition(1);
			if(mPosition == ePosition.E_CPOS_GROUND)
				((FfmpegBasePlayer)mPlayer).SetDewarpPosition(2);
		}
	}
	
	/**
	 * GetPosition is called before the per-slot getters are read. QUAD writes all four slots back
	 * to the recorder, and every other mode writes slot 1 only. mPlayer must be non-null.
	 */
	public void UpdataCoordinate()
	{
        ((FfmpegBasePlayer)mPlayer).GetPosition();
        
		if(mDisplayMode == eDisplayMode.E_VTYPE_QUAD)
        {
            for(int i = 0; i < 4; i++)
                mNvr.UpdataCoordinate(mChannel, ((FfmpegBasePlayer)mPlayer).GetPositionX(i), ((FfmpegBasePlayer)mPlayer).GetPositionY(i), ((FfmpegBasePlayer)mPlayer).GetPositionZ(i), i);
        }
        else
            mNvr.UpdataCoordinate(mChannel, ((FfmpegBasePlayer)mPlayer).GetPositionX(1), ((FfmpegBasePlayer)mPlayer).GetPositionY(1), ((FfmpegBasePlayer)mPlayer).GetPositionZ(1), 1);
	}
	
	public void onTwoWayAudio(boolean on)
	{
		IsTwoWayAudioEnable = on;
		if(on)
			StartTwoWayAudio();
		else
			StopTwoWayAudio();
	}
	
	/**
	 * The stop runnable is posted before this start runnable on the same handler, so any old
	 * session ends before the new one begins. Connection details are read on the calling thread;
	 * only the start itself runs on the handler. SIP or NULL mode, missing permission or a null
	 * path start nothing.
	 */
	public void StartTwoWayAudio()
	{
		StopTwoWayAudio();
		if(mPlayerMod == PlayerMod.SIP || mPlayerMod == PlayerMod.NULL)
			return;
		if(!RentavelApplication.getInstance().RECORD_AUDIO_PERMISSION)
			return;
		
		final String url = mNvr.getTwoWayAudioPath(mChannel, false);
		final String ip = mNvr.getChannelIp(mChannel);
		final String Vendor = mNvr.getChVendor(mChannel);
		final String Model = mNvr.getChModel(mChannel);
		final String UserName = mNvr.getUsername(mChannel);
		final String Password = mNvr.getPassword(mChannel);

		if(url != null)
		{
			mHandler.post(new Runnable() 
			{
				@Override
				public void run()
				{
					if(mTwoWayAudio == null)
						mTwoWayAudio = TwoWayAudio.getInstance();
					
					mTwoWayAudio.Start(url, ip, Vendor, Model, UserName, Password);
				}
			});
		}
	}
	
	/**
	 * Stop runs on a later turn of mHandler, which also clears the field. The field is checked
	 * again there, since an earlier posted stop may already have cleared it.
	 */
	public void StopTwoWayAudio()
	{
		if(mTwoWayAudio != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(mTwoWayAudio == null)
						return;
					mTwoWayAudio.Stop();
					mTwoWayAudio = null;
				}
			});
		}
	}
	
	/*************
	 * Runnables *
	 *************/
	private final Runnable onStartTime = new Runnable() 
	{
        @Override
        public void run() 
        {
        	DeleteStartTimer();
            startPlayer();
        }
    };
    
    /**
     * These two runnables replay stream 0 or stream 1 after the 500 ms switch delay.
     */
    private final Runnable onSwitchStream1 = new Runnable()
    { 
    	@Override
		public void run()
    	{
			PlaySelectStream(0);
		}
	};
	
	private final Runnable onSwitchStream2 = new Runnable()
    { 
    	@Override
		public void run()
    	{
			PlaySelectStream(1);
		}
	};
    
    /* re-apply digital zoom handling whenever the layout changes */
	View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener()
	{

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			mImageView.setDigitalZoomOnTouch();
		}
	};
	
	/************
	 * Callback *
	 ************/
	private final DigiMediaPlayerListener mPlayerListener = new DigiMediaPlayerListener() 
	{
        @Override
        public void onPlayerUpdate() 
        {

        }

        @Override
        public void onPlayerDestroy() 
        {

        }

        @Override
        public void onProgress(int current, int duration, int percent) 
        {

        }

        @Override
        public void onPlayerComplete() 
        {

        }

        @Override
        public void onError(DigiMediaPlayerError error, String message, int errorCode) 
        {

        }

		@Override
		public void onVolume(int volume, int maxVolume) 
		{
			
		}
    };
//--------------------------
	private boolean isHardwareDecodeSupported(String vendor)
	{
		boolean isSupported = false;
		if(RentavelApplication.getInstance().getHarewareDecode() == false)
		{
			return isSupported;
		}
				
		if(RentavelApplication.getInstance().CPU_HardwareBalckList.contains(vendor))
		{
			isSupported = false;
		}
		else
		{
			isSupported = true;
		}
		return isSupported;
	}

	/**
	 * These SixVrCallback handlers leave the fragment's state unchanged.
	 */
	@Override
	public void onDisconnected(SixVr vr)
	{

	}

	@Override
	public void onError(SixVr vr, String message, int code)
	{

	}

	@Override
	public void onImage(SixVr vr, Bitmap bitmap, int index)
	{

	}

	@Override
	public void onStateChange(SixVr vr)
	{
	
	}
}
