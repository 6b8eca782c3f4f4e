/*
 * Builds a FilterCondition for event search from a time range, channels and event types. Channel
 * names and site IDs come from the current NVR: its playback user-right channels, or, for a backup
 * server, its channel names. A time row opens a date picker, then a time picker, which write
 * seconds into the condition. The channel and event rows open CheckBoxListActivity and are told
 * apart by tag on return. OK validates everything, stores the condition in the application and
 * starts EventSearchListActivity; otherwise one dialog lists every error.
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

public class EventSearchFilterActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Intent extra set by createIntent; onCreate defaults it to FILTER_EVENT_SEARCH.
	 */
	public static final String FILTER_TYPE = "filter_type";
	public static final int FILTER_EVENT_SEARCH = 0;
	public static final int FILTER_PLAYBACK = 1;
	/**
	 * Tags sent to CheckBoxListActivity so onActivityResult can tell which list returned.
	 */
	private static final String CHECK_CH = "checkChannels";
	private static final String CHECK_EVENT = "checkEvents";
	/**
	 * Both checkbox lists share this request code; the returned tag decides which one it was.
	 */
	public static final int REQUEST_CHECK_LIST = 11;
	
	private int mFilterMode;

	private Context mContext; 
	private TextView mStart, mEnd, mChannel, mEvent;
	private String[] mChannelNames, mEventNames;
	private int[] mSiteIDs;
	private FilterCondition mCondition;
	/**
	 * Created fresh by showDatePicker and shared by the date and time callbacks that follow it.
	 */
	private Calendar mCalendar;
	/**
	 * Set in onClick before a picker opens; tells onTimeSet whether to write the start or the end
	 * time.
	 */
	private boolean mChooseStartTime = false;

	public static final Intent createIntent(Context context, int filterType) {
		Intent intent = new Intent(context, EventSearchFilterActivity.class);
		intent.putExtra(FILTER_TYPE, filterType);
		return intent;
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(context));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);
		mContext = EventSearchFilterActivity.this;
		mFilterMode = this.getIntent().getIntExtra(FILTER_TYPE, FILTER_EVENT_SEARCH);
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.action_cancel);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		mStart = (TextView) findViewById(R.id.filter_start);
		mEnd = (TextView) findViewById(R.id.filter_end);
		mChannel = (TextView) findViewById(R.id.filter_channel);
		mEvent = (TextView) findViewById(R.id.filter_event);
		LinearLayout startLayout = (LinearLayout)findViewById(R.id.filter_start_layout);
		LinearLayout endLayout = (LinearLayout)findViewById(R.id.filter_end_layout);
		LinearLayout channelLayout = (LinearLayout)findViewById(R.id.filter_channel_layout);
		LinearLayout eventLayout = (LinearLayout)findViewById(R.id.filter_event_layout);
		ImageButton ok = (ImageButton) findViewById(R.id.filter_ok);
		startLayout.setOnClickListener(this);
		endLayout.setOnClickListener(this);
		channelLayout.setOnClickListener(this);
		eventLayout.setOnClickListener(this);
		ok.setOnClickListener(this);
		
		initCondition();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	private void initCondition() {
		if(!RentavelApplication.getInstance().getNvr().isBackup_Server()) {
			mChannelNames = RentavelApplication.getInstance().getNvr().PlaybackUserRightChannelName();
			mSiteIDs = RentavelApplication.getInstance().getNvr().PlaybackUserRightChannelSite();
		} else {
			mChannelNames = RentavelApplication.getInstance().getNvr().getBackupServerChName();
			mSiteIDs = new int[mChannelNames.length];
			// backup server site IDs are 1-based
			for(int i=0; i<mChannelNames.length; i++) mSiteIDs[i]=i+1;
		}
		
		int channelCount = mChannelNames.length;
		mEventNames = this.getResources().getStringArray(R.array.event_type_array);
		// Sized to the channel count so checkbox indices line up with mChannelNames and mSiteIDs.
		mCondition = FilterCondition.create(Calendar.getInstance(), channelCount, false);
		mCondition.setChannelSiteID(mSiteIDs);
		mStart.setText(mCondition.getStartTimeString());
		mEnd.setText(mCondition.getEndTimeString());
		mChannel.setText(getSelectedString(true, mCondition.getChannels()));
		mEvent.setText(getSelectedString(false, mCondition.getEventTypes()));
	}
	
	
	/**
	 * Joins the names at true positions with ", ", e.g. [true,false,true] over A,B,C gives "A, C";
	 * all false gives "". The names array must be at least as long as b.
	 */
	private String getSelectedString(boolean channel, boolean[] b) {
		StringBuilder sb = new StringBuilder();
		String[] array = channel? mChannelNames : mEventNames;
		for(int i=0; i<b.length; i++) {
			if(b[i]) {
				if(sb.length()>0) sb.append(", ");
				sb.append(array[i]);
			}
		}
		return sb.toString();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the only action is the home button handled
		// below.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return true;
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.filter_start_layout:
				mChooseStartTime = true;
				// Start and end times are seconds; showDatePicker converts them to milliseconds.
				showDatePicker(mCondition.getStartTime());
				break;
			case R.id.filter_end_layout:
				mChooseStartTime = false;
				showDatePicker(mCondition.getEndTime());
				break;
			case R.id.filter_channel_layout: {
				Intent intent = CheckBoxListActivity.createIntent(mContext, CHECK_CH, mChannelNames, mCondition.getChannels());
				this.startActivityForResult(intent, REQUEST_CHECK_LIST);
				break;
			}
			case R.id.filter_event_layout: {
				Intent intent = CheckBoxListActivity.createIntent(mContext, CHECK_EVENT, mEventNames, mCondition.getEventTypes());
				this.startActivityForResult(intent, REQUEST_CHECK_LIST);
				break;
			}
			case R.id.filter_ok: {
				// The messages are concatenated so one dialog reports every failed check; an empty
				// result means all checks passed.
				String errorMsg = selectedTimeError() + selectedCHError() + selectedEventError(); 
				if(errorMsg.length()==0) {
					Intent intent = new Intent(this, EventSearchListActivity.class);
					// The condition is handed over through the application singleton, not the
					// intent.
					RentavelApplication.getInstance().setFilter(mCondition);
					this.startActivity(intent);
				}else showMsgDialog(errorMsg);

				break;
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQUEST_CHECK_LIST && resultCode==RESULT_OK) {
			String tag = CheckBoxListActivity.getIntentTag(data);
			boolean[] array = CheckBoxListActivity.getCheckResult(data);
			// The tag decides which array the result replaces; any other tag is ignored.
			if(tag.equals(CHECK_CH)) {
				mCondition.setChannels(array);
				mChannel.setText(getSelectedString(true, mCondition.getChannels()));
			} else if(tag.equals(CHECK_EVENT)) {
				mCondition.setEventTypes(array);
				mEvent.setText(getSelectedString(false, mCondition.getEventTypes()));
			}
		}
	}
	
	private String selectedTimeError() {
		String msg = "";
		// Equal start and end times pass; only a start after the end fails.
		if(mCondition.getStartTime()>mCondition.getEndTime()) msg = this.getResources().getString(R.string.msg_time_error);
		return msg;
	}

	private String selectedCHError() {
		String msg = "";
		boolean[] b = mCondition.getChannels();
		boolean select = false;
		// Passes as soon as one channel is checked; no channels or all unchecked fail.
		for(boolean i : b) if(i) {
			select = true;
			break;
		}
		if(!select) msg = this.getResources().getString(R.string.msg_no_choose_channel_error);
		return msg;
	}
	
	private String selectedEventError() {
		String msg = "";
		boolean[] b = mCondition.getEventTypes();
		boolean select = false;
		for(boolean i : b) if(i) {
			select = true;
			break;
		}
		if(!select) msg = this.getResources().getString(R.string.msg_no_event_type_error);
		return msg;
	}

	
	private void showMsgDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(msg);
		// The listener does nothing; the button's click still dismisses the dialog.
		builder.setNegativeButton(this.getString(R.string.action_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// Chains into a 24-hour time picker seeded from the same calendar, so the date chosen
			// here is kept.
			TimePickerDialog timePicker = new TimePickerDialog(mContext, onTimeSet, 
					mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true) {
				@Override
				protected void onStop() {}
			};
			timePicker.show();
		}
	};
	
	private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			mCalendar.set(Calendar.HOUR_OF_DAY, hour);
			mCalendar.set(Calendar.MINUTE, minute);
			// Only hour and minute were set, so seconds carry over from the opening time. Dividing
			// by 1000 truncates, e.g. 90,500 ms gives 90.
			int temp = (int) (mCalendar.getTimeInMillis()/1000);
			if(mChooseStartTime) {
				mCondition.setStartTime(temp);
				mStart.setText(mCondition.getStartTimeString());
			} else {
				mCondition.setEndTime(temp);
				mEnd.setText(mCondition.getEndTimeString());
			}
		}
	};
	

	private void showDatePicker(int time) {
		mCalendar = Calendar.getInstance();
		// Casts to long before multiplying so seconds times 1000 does not overflow int.
		mCalendar.setTimeInMillis((long)time*1000);
		DatePickerDialog datePicker = new DatePickerDialog(mContext, onDateSet,
				mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)) {
			@Override
			protected void onStop() {}
		};
		datePicker.show();
	}
}
