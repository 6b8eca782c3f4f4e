/*
 * Plays back a recorded interval for one camera: onCreate builds a playback player from the
 * statement string passed in the intent, then calls onConfigurationChanged, which inflates the
 * layout, adds a zoomable image view and hands it to the player. Player callbacks update the time
 * labels, the seek bar and a cached copy of the last frame, and post updateUI to switch which
 * buttons show. Buttons drive resume, rewind, pause, frame stepping and a speed ladder held in
 * mSpeed. Audio is allowed only while playing at normal speed, and the options menu is rebuilt to
 * match.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.data.RentavelNvrPlaybackInterval;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.playback.RentavelPlaybackSpeed;
import com.Generic.NVRMobileV2.player.RentavelPlaybackPlayer;
import com.Generic.NVRMobileV2.util.LanguageUtil;
import com.Generic.NVRMobileV2.widget.TransformableTouchImageViewPlayback;
import com.rentavel.lib.player.DigiMediaPlayerError;
import com.rentavel.lib.player.DigiMediaPlayerListener;
import com.rentavel.lib.utils.DialogUtil;
import com.rentavel.lib.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

public class PlaybackActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Shared by every instance and re-zoned in each onCreate; positions 0 to 9 of its output hold
	 * the date, position 10 the space and 11 onward the time, which the substring calls rely on.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Static and set on each layout inflation; it picks the options menu variant and decides
	 * whether the full-screen exit button is wired.
	 */
	private static ScreenType sScreenType;

	private Context mContext;

	// Input
	private RentavelPlaybackPlayer mPlayer;
	public static final String KEY_PLAYBACK_STATEMENT = "playback";
	private RentavelNvrPlaybackInterval mInterval;

	// Output
	private TransformableTouchImageViewPlayback mPlayview;
	private TextView mChName;
	private TextView mImageDate;
	private TextView mImageTime;
	private TextView mImageEnd;
	private SeekBar mSeekBar;
	private TextView mTextViewSpeed;

	private LinearLayout mBtnLayout;
	private LinearLayout mControlLayout;
	private ImageButton mBtnPlayback;
	private ImageButton mBtnPlay;
	private ImageButton mBtnPause;
	private ImageButton mBtnPre;
	private ImageButton mBtnNext;
	private ImageButton mBtnBackward;
	private ImageButton mBtnForward;
	private ImageButton mFullOff;
	private boolean mAudio;
	public static final String KEY_PLAYBACK_AUDIO = "audio";

	private ProgressDialog mProgressDialog;

	/**
	 * These cached values outlive the view hierarchy, so onConfigurationChanged can refill freshly
	 * inflated views without waiting for the next player callback.
	 */
	private Bitmap mImage;
	private String mDate;
	private String mTimestamp;
	private int mProgress;
	private int mDuration;
	private String mEndTime;

	/**
	 * Frames counted since the last GetFPS tick; only incremented in debug mode.
	 */
	private int FPS = 0;
	private Handler mFPSHandler = new android.os.Handler();

	private final Handler mHandler = new Handler();
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_PLAYBACK_AUDIO, mAudio);
		// The activity is finished right after the audio flag is stored.
		finish();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext = this;

		RentavelNvr nvr = RentavelApplication.getInstance().getNvr();
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle(nvr.getName());
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE);

		if (savedInstanceState != null) {
			mAudio = savedInstanceState.getBoolean(KEY_PLAYBACK_AUDIO, false);
		}

		// The offset is in hours and is turned into milliseconds for SimpleTimeZone, for example 8
		// becomes 28,800,000.
		final int offset = (int) (nvr.getTimeZoneOffset() * 60 * 60 * 1000L);
		DATE_FORMAT.setTimeZone(new SimpleTimeZone(offset, ""));

		final String playbackStatement = getIntent().getStringExtra(
				KEY_PLAYBACK_STATEMENT);

		// Without a statement no player or interval is created; later null checks on mPlayer and
		// mInterval depend on this.
		if (playbackStatement != null) {
			if (mProgressDialog == null) {
				// The dialog can be cancelled by the user and is dismissed by the first progress
				// or error callback.
				mProgressDialog = ProgressDialog.show(mContext, "", "Loading",
						false, true);
			}

			mInterval = new RentavelNvrPlaybackInterval(playbackStatement);
			mPlayer = new RentavelPlaybackPlayer();
			mPlayer.setNodeAndInterval(nvr, mInterval);
		}

		// Runs after the player exists so the layout step can attach the view and listener to it.
		onConfigurationChanged(getResources().getConfiguration());

		if (RentavelApplication.getInstance().isDebugMode())
			mFPSHandler.postDelayed(GetFPS, 1000L);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The orientation is read from the application's config rather than from newConfig.
		if (RentavelApplication.getInstance().getAppConfig().orientation == Configuration.ORIENTATION_PORTRAIT) {
			sScreenType = ScreenType.PORTRAIT;
			setContentView(R.layout.activity_playback);
		} else {
			sScreenType = ScreenType.LANDSCAPE_NORMAL;
			setContentView(R.layout.activity_playback_land);
		}
		getActionBar().show();

		// Adding imageView
		LinearLayout layout = (LinearLayout) findViewById(R.id.play_layout);
		// A new image view is built on each inflation, so the player must be pointed at it again
		// below.
		mPlayview = new TransformableTouchImageViewPlayback(mContext);
		mPlayview.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		layout.addView(mPlayview);

		mChName = (TextView) findViewById(R.id.ch_name);
		mImageDate = (TextView) findViewById(R.id.play_date);
		mImageTime = (TextView) findViewById(R.id.play_time);
		mImageEnd = (TextView) findViewById(R.id.play_endtime);
		mSeekBar = (SeekBar) findViewById(R.id.play_seek);
		mSeekBar.setOnSeekBarChangeListener(this);
		mTextViewSpeed = (TextView) findViewById(R.id.play_speed);

		mControlLayout = (LinearLayout) findViewById(R.id.player_control_layout);

		mBtnLayout = (LinearLayout) findViewById(R.id.btn_layout);
		mBtnPlay = (ImageButton) findViewById(R.id.btn_play);
		mBtnPlayback = (ImageButton) findViewById(R.id.btn_playback);
		mBtnPause = (ImageButton) findViewById(R.id.btn_pause);
		mBtnPre = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_next);
		mBtnBackward = (ImageButton) findViewById(R.id.btn_backward);
		mBtnForward = (ImageButton) findViewById(R.id.btn_forward);

		mBtnPlay.setOnClickListener(this);
		mBtnPlayback.setOnClickListener(this);
		mBtnPause.setOnClickListener(this);
		mBtnPre.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		mBtnBackward.setOnClickListener(this);
		mBtnForward.setOnClickListener(this);

		// The full-screen exit button is looked up only for the landscape layout; mFullOff stays
		// null in portrait.
		if (sScreenType == ScreenType.LANDSCAPE_NORMAL) {
			mFullOff = (ImageButton) findViewById(R.id.btn_full_off);
			mFullOff.setOnClickListener(this);
		}
		
		if (mInterval != null) {
			// Init information
			int cameraIndex = mInterval.cameraIndex - 1;
			mChName.setText(RentavelApplication.getInstance().getNvr()
					.getPBChName(cameraIndex));
		}

		// Refills the new views from the cached fields and re-registers the player listener and
		// view, which is needed after every rebuild.
		if (mPlayer != null) {

			// Restore the last frame and playback info into the new views
			mPlayview.setImageBitmap(mImage);

			mImageDate.setText(mDate);
			mImageEnd.setText(mEndTime);
			mImageTime.setText(mTimestamp);
			mSeekBar.setProgress(mProgress);
			mSeekBar.setMax(mDuration);

			mPlayer.setView(mPlayview);
			mPlayer.addListener(mPlayerListener);
		}
		// Posted so the button row matches the player status even before any player update
		// arrives.
		mHandler.post(updateUI);
		refreshSpeedView();
		mPlayview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Digital zoom is reset only when the view's bounds actually change, not on every
				// layout pass.
				if (left != oldLeft || top != oldTop || right != oldRight
						|| bottom != oldBottom) {
					mPlayview.setDigitalZoomOnTouch();
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		if (mPlayer != null)
			mPlayer.stop();
		if (RentavelApplication.getInstance().isDebugMode())
			mFPSHandler.removeCallbacks(GetFPS);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		// Picks one of eight menus by orientation, by whether audio is currently allowed (playing
		// at normal speed) and by the audio flag.
		if (sScreenType == ScreenType.LANDSCAPE_NORMAL) {
			if (mPlayer != null && mPlayer.getPlayerStatus() == RentavelPlaybackPlayer.RentavelPlayerStatus.PLAY
					&& mSpeed == RentavelPlaybackSpeed.NORMAL) {
				if (mAudio)
					getMenuInflater().inflate(R.menu.playback_audio_on_w_land,
							menu);
				else
					getMenuInflater().inflate(R.menu.playback_audio_off_w_land,
							menu);
			} else {
				if (mAudio)
					getMenuInflater().inflate(R.menu.playback_audio_on_d_land,
							menu);
				else
					getMenuInflater().inflate(
							R.menu.playback_audio_off_d_land, menu);
			}
		} else {
			if (mPlayer != null && mPlayer.getPlayerStatus() == RentavelPlaybackPlayer.RentavelPlayerStatus.PLAY
					&& mSpeed == RentavelPlaybackSpeed.NORMAL) {
				if (mAudio)
					getMenuInflater().inflate(R.menu.playback_audio_on_w, menu);
				else
					getMenuInflater().inflate(R.menu.playback_audio_off_w, menu);
			} else {
				if (mAudio)
					getMenuInflater().inflate(R.menu.playback_audio_on_d, menu);
				else
					getMenuInflater().inflate(R.menu.playback_audio_off_d, menu);
			}
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_audio:
			// The toggle is ignored outside playing at normal speed, the same condition
			// refreshSpeedView uses to force audio off.
			if (mPlayer != null && mPlayer.getPlayerStatus() == RentavelPlaybackPlayer.RentavelPlayerStatus.PLAY
					&& mSpeed == RentavelPlaybackSpeed.NORMAL) {
				mAudio = !mAudio;
				mPlayer.setAudio(mAudio);
				invalidateOptionsMenu();
			}
			break;
		case R.id.action_full:
			getActionBar().hide();
			mControlLayout.setVisibility(View.GONE);
			mFullOff.setVisibility(View.VISIBLE);
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_play:
			// Keeps the current speed but re-evaluates audio and the speed label, and re-enables
			// the seek bar that pause disables.
			resetSpeed(false, false);
			mSeekBar.setEnabled(true);
			mPlayer.resume();
			break;
		case R.id.btn_backward:
			slowDown();
			break;
		case R.id.btn_forward:
			speedUp();
			break;
		case R.id.btn_playback:
			resetSpeed(false, false);
			mSeekBar.setEnabled(true);
			mPlayer.rewind();
			break;
		case R.id.btn_prev:
			// Stepping resets the stored speed to normal for the label only; the player is not
			// given a new speed here.
			resetSpeed(true, false);
			mPlayer.step(false);
			break;
		case R.id.btn_next:
			resetSpeed(true, false);
			mPlayer.step(true);
			break;
		case R.id.btn_pause:
			// The first call refreshes audio while the status may still be playing; the second
			// sets mSpeed back to NORMAL without telling the player, so the speed label hides.
			resetSpeed(false, false);
			mSeekBar.setEnabled(false);
			mPlayer.pause();
			resetSpeed(true, false);
			break;
		case R.id.btn_full_off:
			getActionBar().show();
			mControlLayout.setVisibility(View.VISIBLE);
			mFullOff.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * Moves one step up the ladder SLOW_4, SLOW_2, NORMAL, FAST_2, FAST_4, FAST_8, FAST_16 and
	 * stays at FAST_16; for example FAST_4 becomes FAST_8.
	 */
	private void speedUp() {
		RentavelPlaybackSpeed newSpeed = RentavelPlaybackSpeed.NORMAL;
		switch (mSpeed) {
		case SLOW_4:
			newSpeed = RentavelPlaybackSpeed.SLOW_2;
			break;
		case SLOW_2:
			newSpeed = RentavelPlaybackSpeed.NORMAL;
			break;
		case NORMAL:
			newSpeed = RentavelPlaybackSpeed.FAST_2;
			break;
		case FAST_2:
			newSpeed = RentavelPlaybackSpeed.FAST_4;
			break;
		case FAST_4:
			newSpeed = RentavelPlaybackSpeed.FAST_8;
			break;
		case FAST_8:
			newSpeed = RentavelPlaybackSpeed.FAST_16;
			break;
		case FAST_16:
			newSpeed = RentavelPlaybackSpeed.FAST_16;
			break;
		}

		mPlayer.setSpeed(newSpeed);
		mSpeed = newSpeed;
		refreshSpeedView();
	}

	/**
	 * Mirror of speedUp: one step down the same ladder, staying at SLOW_4.
	 */
	private void slowDown() {
		RentavelPlaybackSpeed newSpeed = RentavelPlaybackSpeed.NORMAL;
		switch (mSpeed) {
		case SLOW_4:
			newSpeed = RentavelPlaybackSpeed.SLOW_4;
			break;
		case SLOW_2:
			newSpeed = RentavelPlaybackSpeed.SLOW_4;
			break;
		case NORMAL:
			newSpeed = RentavelPlaybackSpeed.SLOW_2;
			break;
		case FAST_2:
			newSpeed = RentavelPlaybackSpeed.NORMAL;
			break;
		case FAST_4:
			newSpeed = RentavelPlaybackSpeed.FAST_2;
			break;
		case FAST_8:
			newSpeed = RentavelPlaybackSpeed.FAST_4;
			break;
		case FAST_16:
			newSpeed = RentavelPlaybackSpeed.FAST_8;
			break;
		}

		mPlayer.setSpeed(newSpeed);
		mSpeed = newSpeed;
		refreshSpeedView();
	}

	/**
	 * The speed last chosen in this activity; the player's own speed is not read back.
	 */
	private RentavelPlaybackSpeed mSpeed = RentavelPlaybackSpeed.NORMAL;

	private final DigiMediaPlayerListener mPlayerListener = new DigiMediaPlayerListener() {

		@Override
		public void onError(DigiMediaPlayerError errorType, String errMessage,
				int errNo) {
			// Any error drops the loading dialog and shows a blocking alert whose OK button ends
			// the activity.
			LogUtil.e("Player Error: " + errorType.name() + " " + errMessage);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			int msgId = R.string.error_no_video;
			// Only a lost network connection gets its own message; every other error type reports
			// missing video.
			if (errorType == DigiMediaPlayerError.ERROR_NO_NETWORK_CONNECTION)
				msgId = R.string.connection_lost;

			DialogUtil.alert(mContext, msgId, R.string.action_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}

		@Override
		public void onVolume(int currentVolume, int maxVolume) {
		}

		@Override
		public void onProgress(int timestamp, int frameNum, int frameTotal) {
			// The timestamp is in seconds; multiplying by 1000L widens to long before the
			// multiply, so large values do not overflow int.
			mTimestamp = DATE_FORMAT.format(Long.valueOf(timestamp * 1000L))
					.substring(11);
			// The seek bar works in frame numbers, matching the max set from getDuration in
			// onPlayerUpdate.
			mProgress = frameNum;

			mImageTime.setText(mTimestamp);
			mSeekBar.setProgress(mProgress);
			// Keeps the latest frame so a layout rebuild can show it immediately.
			mImage = mPlayview.getLastImage();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (RentavelApplication.getInstance().isDebugMode())
				FPS++;
		}

		@Override
		public void onPlayerComplete() {
		}

		@Override
		public void onPlayerDestroy() {
		}

		@Override
		public void onPlayerUpdate() {
			// Start and end times are applied only when the player has them; a negative duration
			// leaves the previous seek bar max in place.
			if (mPlayer.getStartTime() != null) {
				mDate = DATE_FORMAT.format(mPlayer.getStartTime())
						.substring(0, 10);
				mImageDate.setText(mDate);
			}
			if (mPlayer.getEndTime() != null) {
				mEndTime = DATE_FORMAT.format(mPlayer.getEndTime())
						.substring(11);
				mImageEnd.setText(mEndTime);
			}
			if (mPlayer.getDuration() >= 0) {
				mDuration = mPlayer.getDuration();
				mSeekBar.setMax(mDuration);
			}
			mHandler.post(updateUI);
			// The menu depends on player status, so it is rebuilt whenever the player reports an
			// update.
			invalidateOptionsMenu();
		}
	};

	private final Runnable updateUI = new Runnable() {
		@Override
		public void run() {
			if (mPlayer == null) {
				return;
			}

			// PLAY shows rewind, pause and speed buttons; PAUSE shows play, rewind and the step
			// buttons; REWIND shows play, pause and speed buttons. STOP, ERROR and INIT hide the
			// row but keep its space because INVISIBLE is used.
			switch (mPlayer.getPlayerStatus()) {
			case PLAY:
				mBtnLayout.setVisibility(View.VISIBLE);
				mBtnPlay.setVisibility(View.GONE);
				mBtnPlayback.setVisibility(View.VISIBLE);
				mBtnPause.setVisibility(View.VISIBLE);
				mBtnPre.setVisibility(View.GONE);
				mBtnNext.setVisibility(View.GONE);
				mBtnBackward.setVisibility(View.VISIBLE);
				mBtnForward.setVisibility(View.VISIBLE);
				break;
			case PAUSE:
				mBtnLayout.setVisibility(View.VISIBLE);
				mBtnPlay.setVisibility(View.VISIBLE);
				mBtnPlayback.setVisibility(View.VISIBLE);
				mBtnPause.setVisibility(View.GONE);
				mBtnPre.setVisibility(View.VISIBLE);
				mBtnNext.setVisibility(View.VISIBLE);
				mBtnBackward.setVisibility(View.GONE);
				mBtnForward.setVisibility(View.GONE);
				break;
			case REWIND:
				mBtnLayout.setVisibility(View.VISIBLE);
				mBtnPlay.setVisibility(View.VISIBLE);
				mBtnPlayback.setVisibility(View.GONE);
				mBtnPause.setVisibility(View.VISIBLE);
				mBtnPre.setVisibility(View.GONE);
				mBtnNext.setVisibility(View.GONE);
				mBtnBackward.setVisibility(View.VISIBLE);
				mBtnForward.setVisibility(View.VISIBLE);
				break;
			case STOP:
				mBtnLayout.setVisibility(View.INVISIBLE);
				break;
			case ERROR:
				mBtnLayout.setVisibility(View.INVISIBLE);
				break;
			case INIT:
				mBtnLayout.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};

	private final Runnable GetFPS = new Runnable() {
		public void run() {
			// The count is copied before the reset so the posted label shows the frames of the
			// second just ended; the runnable then reschedules itself every second until onDestroy
			// removes it.
			final int temp = FPS;
			mImageDate.post(new Runnable() {
				public void run() {
					mImageDate.setText(mDate + "\nFPS:" + temp);
				}
			});
			FPS = 0;
			mFPSHandler.postDelayed(this, 1000L);
		}
	};

	private void refreshSpeedView() {
		// Outside playing at normal speed, audio is switched off on the player and the flag is
		// cleared, so the menu later shows the disabled variant.
		if (mPlayer != null && mPlayer.getPlayerStatus() == RentavelPlaybackPlayer.RentavelPlayerStatus.PLAY
				&& mSpeed == RentavelPlaybackSpeed.NORMAL) {
			mPlayer.setAudio(mAudio);
		} else {
			if (mPlayer != null)
				mPlayer.setAudio(false);
			mAudio = false;
		}
		invalidateOptionsMenu();

		String text = null;
		switch (mSpeed) {
		case SLOW_4:
			text = "1/4X";
			break;
		case SLOW_2:
			text = "1/2X";
			break;
		// Normal speed leaves text null, which hides the label instead of showing 1X.
		case NORMAL:
			break;
		case FAST_2:
			text = "2X";
			break;
		case FAST_4:
			text = "4X";
			break;
		case FAST_8:
			text = "8X";
			break;
		case FAST_16:
			text = "16X";
			break;
		}
		if (text != null) {
			mTextViewSpeed.setText(text);
			mTextViewSpeed.setVisibility(View.VISIBLE);
		} else {
			mTextViewSpeed.setVisibility(View.INVISIBLE);
		}
	}

	private enum ScreenType {
		PORTRAIT, LANDSCAPE_NORMAL, LANDSCAPE_BUTTONS
	}

	/**
	 * setToNormal changes only the stored speed; the player hears about it only when
	 * shouldChangePlayerSpeed is true, and every caller in this class passes false.
	 */
	private void resetSpeed(final boolean setToNormal,
			final boolean shouldChangePlayerSpeed) {
		if (setToNormal) {
			mSpeed = RentavelPlaybackSpeed.NORMAL;
		}
		if (shouldChangePlayerSpeed) {
			mPlayer.setSpeed(mSpeed);
		}
		refreshSpeedView();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks to the frame number under the thumb; if the player reports paused afterwards,
		// pause is called again.
		int progress = seekBar.getProgress();
		mPlayer.seekTo(progress);
		if (mPlayer.getPlayerStatus() == RentavelPlaybackPlayer.RentavelPlayerStatus.PAUSE) {
			mPlayer.pause();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; every key returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

}
