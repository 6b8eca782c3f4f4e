/*
 * Lets the user pick a playback date, a start and end time of day, and a channel, then opens
 * PlaybackActivity with those choices. initCondition seeds a FilterCondition that holds every
 * choice as epoch seconds and a channel index. The date, time and channel dialogs write into that
 * condition and refresh the matching labels. The pickers share the single mCalendar, and the time
 * picker relies on mChooseStartTime to know which end of the range it is editing. The confirm
 * button validates the range and channel, shifts both times into the recorder's time zone, and
 * hands them on as an attribute string.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.data.FilterCondition;
import com.Generic.NVRMobileV2.util.LanguageUtil;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class PlaybackFilterActivity extends Activity implements View.OnClickListener {

	/**
	 * Channel names shown in the picker, parallel by index to mSiteID.
	 */
	private String[] mChannelNames;
	/**
	 * Site id sent for the channel at the same index in mChannelNames.
	 */
	private int[] mSiteID;
	private Context mContext;
	/**
	 * Scratch calendar reused by every picker, so each picker reloads it before changing fields.
	 */
	private Calendar mCalendar;
	private FilterCondition mCondition;

	private TextView mDate, mStart, mEnd, mChannel, mEvent;

	/**
	 * Set just before the time picker opens: true means onTimeSet writes the start time, false the
	 * end time.
	 */
	private boolean mChooseStartTime = false;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback_filter);

		mContext = this;

		ActionBar actionBar = getActionBar();

		actionBar.setTitle(R.string.action_cancel);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
		// init view
		mDate = (TextView) this.findViewById(R.id.filter_date);
		mStart = (TextView) this.findViewById(R.id.filter_start);
		mEnd = (TextView) this.findViewById(R.id.filter_end);
		mChannel = (TextView) this.findViewById(R.id.filter_channel);
		mEvent = (TextView) this.findViewById(R.id.filter_event);
		// init layout
		LinearLayout timeLo = (LinearLayout) this
				.findViewById(R.id.filter_date_layout);
		LinearLayout startLo = (LinearLayout) this
				.findViewById(R.id.filter_start_layout);
		LinearLayout endLo = (LinearLayout) this
				.findViewById(R.id.filter_end_layout);
		LinearLayout chLo = (LinearLayout) this
				.findViewById(R.id.filter_channel_layout);
		// init button
		ImageButton comfirm = (ImageButton) this.findViewById(R.id.filter_ok);

		// add listener
		timeLo.setOnClickListener(this);
		startLo.setOnClickListener(this);
		endLo.setOnClickListener(this);
		chLo.setOnClickListener(this);
		comfirm.setOnClickListener(this);

		initCondition();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	private void initCondition() {
		// Without a current recorder there is nothing to filter, so the screen closes at once.
		if (RentavelApplication.getInstance().getNvr() != null) {
			if (!RentavelApplication.getInstance().getNvr().isBackup_Server()) {
				mChannelNames = RentavelApplication.getInstance().getNvr()
						.PlaybackUserRightChannelName();
				mSiteID = RentavelApplication.getInstance().getNvr()
						.PlaybackUserRightChannelSite();
			} else {
				// A backup server reports only names, so site ids are simply numbered from 1, for
				// example three channels get ids 1, 2 and 3.
				mChannelNames = RentavelApplication.getInstance().getNvr()
						.getBackupServerChName();
				mSiteID = new int[mChannelNames.length];
				for (int i = 0; i < mChannelNames.length; i++) {
					mSiteID[i] = i + 1;
				}
			}
			// With no channels, mChannelNames[...] below would be out of range, so the label is
			// left blank instead.
			boolean defaultCH = (mChannelNames.length > 0)? true: false;
			mCondition = FilterCondition.create(Calendar.getInstance(),
					mChannelNames.length, true);
			mCalendar = Calendar.getInstance();
			// Sets hour and minute to zero but leaves the current seconds and milliseconds, so the
			// default start is a few seconds after local midnight.
			mCalendar.set(Calendar.HOUR_OF_DAY, 0);
			mCalendar.set(Calendar.MINUTE, 0);
			// Times are kept as whole seconds in an int, matching what FilterCondition stores.
			int time = (int) (mCalendar.getTimeInMillis() / 1000);
			mCondition.setStartTime(time);

			// The date is taken as the first ten characters of the formatted start time, and the
			// time of day as everything from index 11 onward.
			mDate.setText(mCondition.getStartTimeString().substring(0, 10));
			mStart.setText(mCondition.getStartTimeString().substring(11));
			mEnd.setText(mCondition.getEndTimeString().substring(11));
			if(defaultCH){
				mChannel.setText(mChannelNames[mCondition.getChannel()]);	
			}else{
				mChannel.setText("");
			}
			mEvent.setText("Normal");
		} else {
			this.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.filter_date_layout) {
			showDatePicker();
		} else if (view.getId() == R.id.filter_start_layout) {
			mChooseStartTime = true;
			showTimePicker(mCondition.getStartTime());
		} else if (view.getId() == R.id.filter_end_layout) {
			mChooseStartTime = false;
			showTimePicker(mCondition.getEndTime());
		} else if (view.getId() == R.id.filter_channel_layout) {
			showSelectChannelDialog();
		} else if (view.getId() == R.id.filter_ok) {
			// Both checks return an empty string when they pass, so the combined text is empty
			// only if both the time range and the channel are valid.
			String ErrorUI = selectedTimeError() + selectedCHError();
			if (ErrorUI.length() == 0) {
				// Converts from the device's time zone to the recorder's: raw device offset in
				// seconds minus the recorder offset in hours times 3600. For example, a device at
				// UTC+8 (28800 s) and a recorder at UTC+0 add 28800 s to both times. The raw
				// offset leaves daylight saving out.
				int timezoneDiffferenceOffset = ((TimeZone.getDefault().getRawOffset()/1000) -  
						(RentavelApplication.getInstance().getNvr().getTimeZoneOffset() * 60 * 60));
				int StartTime = mCondition.getStartTime() + timezoneDiffferenceOffset;
				int EndTime = mCondition.getEndTime() + timezoneDiffferenceOffset;
				String ch = mChannelNames[mCondition.getChannel()];
				int siteId = -1;
				// Scans by name for the channel's index. With duplicate names the last match wins,
				// and a missed lookup falls back to site 0.
				for(int i = 0; i < mChannelNames.length; i++) {
					if(mChannelNames[i].equals(ch)) {
						siteId = i;
					}
				}
				if(siteId >= 0) {
					siteId = mSiteID[siteId];
				} else {
					siteId = 0;
				}
				
				// Locale.US keeps the numbers in ASCII digits whatever the device language. The
				// result looks like StartTime="..." EndTime="..." type="0" site="..."
				// SiteName="name" MAC="00".
				String info = String.format(Locale.US, "%s=\"%d\"", "StartTime", StartTime);
				info = info + String.format(Locale.US, " %s=\"%d\"", "EndTime", EndTime);
				info = info + String.format(Locale.US, " %s=\"%d\"", "type", 0);
				info = info + String.format(Locale.US, " %s=\"%d\"", "site", siteId);
				info = info + String.format(" %s=\"%s\"", "SiteName", "name");
				info = info + String.format(" %s=\"%s\"", "MAC", "00");
				
				Intent intent = new Intent(mContext, PlaybackActivity.class);
				intent.putExtra("playback", info);
				startActivity(intent);
			} else {
				showMsgDialog(ErrorUI);
			}

		}
	}

	private void showSelectChannelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.filter_select_channel);
		// The current channel index is pre-checked, and tapping a row applies it at once through
		// channelSelected.
		builder.setSingleChoiceItems(mChannelNames,
				mCondition.getChannel(), channelSelected);
		
		builder.setNegativeButton(R.string.action_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.create().show();
	}

	DialogInterface.OnClickListener channelSelected = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mCondition.setChannel(which);
			mChannel.setText(mChannelNames[mCondition.getChannel()]);
			dialog.dismiss();
		}
	};

	private final DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The new date is written into both ends of the range, and each end keeps its own time
			// of day. That way a range like 08:00 to 17:00 moves to the chosen day intact.
			mCalendar.setTimeInMillis(mCondition.getStartTime() * 1000L);
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			int Time = (int) (mCalendar.getTimeInMillis() / 1000);
			mCondition.setStartTime(Time);

			mCalendar.setTimeInMillis(mCondition.getEndTime() * 1000L);
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			Time = (int) (mCalendar.getTimeInMillis() / 1000);
			mCondition.setEndTime(Time);

			mDate.setText(mCondition.getStartTimeString().substring(0, 10));
		}
	};

	private void showDatePicker() {
		// The dialog opens on the start time's date, so mCalendar is loaded from it first.
		mCalendar.setTimeInMillis(mCondition.getStartTime() * 1000L);
		new DatePickerDialog(mContext, onDateSet, mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DATE)) {
			// The empty onStop replaces the dialog's own onStop, so closing the dialog runs
			// nothing extra.
			@Override
			protected void onStop() {
			}
		}.show();
	}

	private final TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// Only hour and minute change, so the date and seconds come from whatever
			// showTimePicker loaded into mCalendar. This is why the time picker must be opened
			// through showTimePicker.
			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mCalendar.set(Calendar.MINUTE, minute);
			int time = (int) (mCalendar.getTimeInMillis() / 1000);
			if (mChooseStartTime) {
				mCondition.setStartTime(time);
				mStart.setText(mCondition.getStartTimeString().substring(11));
			} else {
				mCondition.setEndTime(time);
				mEnd.setText(mCondition.getEndTimeString().substring(11));
			}

		}
	};

	private void showTimePicker(int time) {
		// Loads the edited end's time so the dialog opens on its current hour and minute and keeps
		// that end's date.
		mCalendar.setTimeInMillis((time) * 1000L);

		new TimePickerDialog(mContext, onTimeSet, mCalendar
				.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true) {
			@Override
			protected void onStop() {
			}
		}.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the action bar only shows the up navigation.
		return true;
	}

	private String selectedCHError() {
		String ErrorCH = "";
		boolean selectedCH = false;

		// Passes as soon as any channel flag in the condition is true, and fails when none is.
		for (boolean b : mCondition.getChannels()) {
			if (b) {
				selectedCH = true;
				break;
			}
		}
		if (!selectedCH) {
			ErrorCH = getResources().getString(
					R.string.msg_no_choose_channel_error);
		}

		return ErrorCH;
	}

	private String selectedTimeError() {
		String ErrorTime = "";

		// Only a start strictly later than the end is rejected, so equal times pass.
		if (mCondition.getStartTime() > mCondition.getEndTime()) {
			ErrorTime = "The Start time cannot be later than the End time !\n";
		}
		return ErrorTime;
	}

	private void showMsgDialog(String errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(errorMsg);
		// The OK button only closes the dialog, leaving the filter as it was for correction.
		builder.setNegativeButton(getString(R.string.action_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

}
