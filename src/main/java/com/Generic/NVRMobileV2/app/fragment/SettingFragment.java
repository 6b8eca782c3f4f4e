/*
 * Builds the settings screen from an inflated layout and wires each row's click and long-click to
 * this fragment. It then fills every label and toggle from values stored in RentavelApplication
 * through ShowSettingFragment. Toggle listeners write straight to RentavelApplication on each
 * change. The interval, notification and language dialogs preselect the stored value, save the
 * choice and refresh the labels. Most show methods detach a toggle's listener before restoring its
 * checked state, so the restore does not write back. A hidden debug gesture counts taps on two
 * rows inside a 2000 ms window; onClick, onLongClick and showTipToast share the counters and a
 * single reused toast.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.util.LanguageUtil;
import com.rentavel.lib.utils.DialogUtil;

/**
 * Settings screen that shows stored app preferences and writes changes straight back through
 * RentavelApplication. Tapping a row opens a dialog or an info alert. Long-pressing a row shows
 * its title as a toast.
 */
public class SettingFragment extends Fragment implements
		View.OnClickListener, View.OnLongClickListener {
	private final static int RECOGNIZE_SPEECH_CODE = 1;

	private ToggleButton mNotificationButton = null;

	private ToggleButton mInternetFlowButton = null;

	private ToggleButton mRelayButton = null;

	private ToggleButton mBandwidthSaverButton = null;

	private ToggleButton mHardwareButton = null;

	// Text
	private TextView mVersionText;
	private TextView mPreferredText;
	private TextView mSlideIntervalText;
	private TextView mNotificationText;
	private TextView mInternetFlowText;
	private TextView mRelayText;
	private TextView mBandwidthSaverText;
	private TextView mLanguageText;
	private TextView mDecodeStatic;

	// Variable
	private TextView mVersion;
	private TextView mSlideInterval;
	private TextView mLanguage;

	private ImageView mDecodeStaticView = null;

	/**
	 * Every lookup here must match ids in fragment_setting. ShowSettingFragment runs last because
	 * the show methods read the fields assigned above and skip any title field that is null.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);

		// version_layout is bound to the firmware row and general_layout to the version row.
		// onClick tells rows apart only by view id, so these variable names play no part in
		// behaviour.
		LinearLayout version_layout = (LinearLayout) view
				.findViewById(R.id.setting_firmware_layout);
		LinearLayout interval_layout = (LinearLayout) view
				.findViewById(R.id.setting_slideshow_layout);
		LinearLayout general_layout = (LinearLayout) view
				.findViewById(R.id.setting_version_layout);
		// 설정에 대한 세부목록 text
		mVersion = (TextView) view.findViewById(R.id.setting_version);

		general_layout.setOnClickListener(this);
		general_layout.setOnLongClickListener(this);

		mSlideInterval = (TextView) view.findViewById(R.id.setting_interval);
		version_layout.setOnClickListener(this);
		version_layout.setOnLongClickListener(this);
		interval_layout.setOnClickListener(this);
		interval_layout.setOnLongClickListener(this);

		// 설정에 대해 text title
		mVersionText = (TextView) view.findViewById(R.id.setting_versiontext);
		mPreferredText = (TextView) view
				.findViewById(R.id.settings_firmware_versiontext);
		mSlideIntervalText = (TextView) view
				.findViewById(R.id.settings_slideshowtext);
		mNotificationText = (TextView) view
				.findViewById(R.id.setting_notificationtext);
		mInternetFlowText = (TextView) view
				.findViewById(R.id.setting_internetflowtext);
		mRelayText = (TextView) view.findViewById(R.id.setting_relaytext);
		mBandwidthSaverText = (TextView) view
				.findViewById(R.id.setting_BandwidthSavertext);
		mLanguageText = (TextView) view.findViewById(R.id.setting_languagetext);

		LinearLayout notification_layout = (LinearLayout) view
				.findViewById(R.id.setting_notification_layout);

		mNotificationButton = (ToggleButton) view
				.findViewById(R.id.setting_notificationbutton);
		// Each change of this toggle is written to storage at once; the row itself opens the sound
		// and vibrate dialog instead.
		mNotificationButton
				.setOnCheckedChangeListener(new NotificationButton_OnCheckedChangeListener());
		notification_layout.setOnLongClickListener(this);
		notification_layout.setOnClickListener(this);

		// mInternetFlowButton
		LinearLayout InternetFlow_layout = (LinearLayout) view
				.findViewById(R.id.setting_InternetFlow_layout);

		mInternetFlowButton = (ToggleButton) view
				.findViewById(R.id.setting_internetflowbutton);
		mInternetFlowButton
				.setOnCheckedChangeListener(new InternetFlowButton_OnCheckedChangeListener());

		// The internet flow row is hidden and has no click handler, so its toggle cannot be
		// reached on this screen.
		InternetFlow_layout.setOnClickListener(null);
		InternetFlow_layout.setVisibility(View.GONE);
		// ----------------------------------------------------------------------------
		LinearLayout Language_layout = (LinearLayout) view
				.findViewById(R.id.setting_language_layout);
		mLanguage = (TextView) view.findViewById(R.id.setting_language);

		Language_layout.setOnClickListener(this);
		Language_layout.setOnLongClickListener(this);
		// mRelayButton
		LinearLayout Relay_layout = (LinearLayout) view
				.findViewById(R.id.setting_Relay_layout);

		mRelayButton = (ToggleButton) view.findViewById(R.id.setting_relaybutton);
		mRelayButton
				.setOnCheckedChangeListener(new RelayButton_OnCheckedChangeListener());
		// The relay row gets only a long-click tip; the setting changes only through its toggle.
		Relay_layout.setOnLongClickListener(this);

		// mBandwidthSaverButton
		LinearLayout Bandwidthsaver_layout = (LinearLayout) view
				.findViewById(R.id.setting_BandwidthSaver_layout);
		mBandwidthSaverButton = (ToggleButton) view
				.findViewById(R.id.setting_BandwidthSaverbutton);
		// showBandwidthSaver replaces this listener with its own before the view is returned,
		// since ShowSettingFragment runs at the end of this method.
		mBandwidthSaverButton
				.setOnCheckedChangeListener(new RelayButton_OnCheckedChangeListener());
		Bandwidthsaver_layout.setOnClickListener(this);
		Bandwidthsaver_layout.setOnLongClickListener(this);

		// mHardwareButton
		LinearLayout HardwareDecode_layout = (LinearLayout) view
				.findViewById(R.id.setting_HardwareDecode_layout);
		mDecodeStatic = (TextView) view
				.findViewById(R.id.setting_HardwareDeocde_Text);

		mDecodeStaticView = (ImageView) view.findViewById(R.id.setting_HardwareDeocde_View);
		// The hardware decode image is always hidden; only the text and toggle show for this row.
		mDecodeStaticView.setVisibility(ImageView.GONE);

		mHardwareButton = (ToggleButton) view
				.findViewById(R.id.setting_Hardwarebutton);
		// The toggle is always visible but is enabled only when the CPU flag is set. Without the
		// flag it also has no listener, so nothing it shows can reach storage.
		mHardwareButton.setVisibility(View.VISIBLE);
		if (RentavelApplication.getInstance().CPU_Support_HardwareDecode) {

			mHardwareButton.setEnabled(true);
			mHardwareButton
					.setOnCheckedChangeListener(new HardwareButton_OnCheckedChangeListener());
		}
		else
		{
			mHardwareButton.setEnabled(false);
			mHardwareButton
					.setOnCheckedChangeListener(null);
		}
		HardwareDecode_layout.setOnLongClickListener(this);

		ShowSettingFragment();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Refreshes every row from stored values; it runs at creation and again after a language is
	 * picked.
	 */
	private void ShowSettingFragment() {
		showVersion();
		showPreferred();
		showInterval();
		showNotification();
		showLanguage();
		showRelay();
		showBandwidthSaver();
		showHardwareDecodeStatic();
	}

	/**
	 * Reads versionName from the PackageManager. Any exception, including a detached fragment, is
	 * swallowed: the title is already set but the version value keeps its old text.
	 */
	private void showVersion() {
		if (mVersionText != null) {
			try {
				mVersionText
						.setText(getResources().getString(R.string.settings_version));
				PackageInfo info = getActivity().getPackageManager().getPackageInfo(
						getActivity().getPackageName(), 0);
				String version = info.versionName;
				mVersion.setText(version);
			} catch (Exception e) {

			}

		}
	}

	private void showPreferred() {
		if (mPreferredText != null) {
			mPreferredText
					.setText(getResources().getString(R.string.settings_firmware_version));
		}
	}

	private void showInterval() {
		if (mSlideIntervalText != null) {
			mSlideIntervalText
					.setText(getResources().getString(R.string.settings_slideshow));
			// For example, a stored 10 shows as "10 " followed by the interval string.
			String interval = RentavelApplication.getInstance().getSlideInterval()
					+ " "
					+ getResources().getString(R.string.interval);
			mSlideInterval.setText(interval);
		}
	}

	private void showSelectIntervalDialog() {
		int interval = RentavelApplication.getInstance().getSlideInterval();
		// Inverse of intervalSelected's (which + 1) * 5, so a stored 15 gives 15 / 5 - 1 = 2. A
		// stored value below 5 gives -1, which AlertDialog treats as no preselected item.
		int id = interval / 5 - 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.settings_slideshow);
		builder.setSingleChoiceItems(R.array.interval_array, id, intervalSelected);
		// The empty handler only lets Cancel close the dialog with nothing saved.
		builder.setNegativeButton(R.string.action_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Saves as soon as an item is tapped, with no confirm step: which 0 stores 5 and which 2
	 * stores 15. It then refreshes the label and closes the dialog.
	 */
	DialogInterface.OnClickListener intervalSelected = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			int interval = (which + 1) * 5;
			RentavelApplication.getInstance().setSlideInterval(interval);
			showInterval();
			dialog.dismiss();
		}
	};

	private void showNotification() {
		if (mNotificationText != null) {
			mNotificationText.setText(getResources().getString(
					R.string.settings_notification));
		}
		if (mNotificationButton != null) {
			boolean result = RentavelApplication.getInstance().getNotification();
			mNotificationButton.setChecked(result);
			mNotificationButton
					.setOnCheckedChangeListener(new NotificationButton_OnCheckedChangeListener());
		}
	}

	/**
	 * Edits only the sound and vibrate sub-settings. The dialog is not cancelable, so it closes
	 * only through Cancel, which discards changes, or Save, which reads both toggles at the moment
	 * of the press.
	 */
	private void showSettingNotificationDialog() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View mView = inflater.inflate(R.layout.notification_setting, null);

		ToggleButton notification_button = (ToggleButton) mView
				.findViewById(R.id.notificationbutton);
		// The layout's own notification toggle gets no listener and its button area is hidden,
		// leaving only the sound and vibrate toggles active.
		notification_button.setOnCheckedChangeListener(null);
		mView.findViewById(R.id.setting_button_layout).setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.settings_notification);
		builder.setView(mView);
		builder.setNegativeButton(R.string.action_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.setPositiveButton(R.string.action_save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ToggleButton sound_button = (ToggleButton) mView
								.findViewById(R.id.setting_soundbutton);
						RentavelApplication.getInstance().setNotificationSound(
								sound_button.isChecked());

						ToggleButton vibrate_button = (ToggleButton) mView
								.findViewById(R.id.setting_vibrate);
						RentavelApplication.getInstance().setNotificationVibrate(
								vibrate_button.isChecked());
					}
				});

		// These toggles are prefilled from stored values before the dialog is shown, so Save
		// writes unchanged values back when the user touches nothing.
		ToggleButton sound_button = (ToggleButton) mView
				.findViewById(R.id.setting_soundbutton);
		sound_button.setChecked(RentavelApplication.getInstance()
				.getNotificationSound());

		ToggleButton vibrate_button = (ToggleButton) mView
				.findViewById(R.id.setting_vibrate);
		vibrate_button.setChecked(RentavelApplication.getInstance()
				.getNotificationVibrate());

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Static, so it holds no fragment reference; it writes the new state to RentavelApplication on
	 * every change.
	 */
	private static class NotificationButton_OnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			RentavelApplication.getInstance().setNotification(isChecked);
		}
	}

	private void showInternetFlow() {
		if (mInternetFlowText != null) {
			mInternetFlowText.setText(getResources().getString(
					R.string.settings_InternetFlow));
		}
		if (mInternetFlowButton != null) {
			boolean result = RentavelApplication.getInstance().getInternetFlow();
			// With the listener detached, setChecked restores the stored value without calling
			// setInternetFlow again.
			mInternetFlowButton.setOnCheckedChangeListener(null);
			mInternetFlowButton.setChecked(result);
			mInternetFlowButton
					.setOnCheckedChangeListener(new InternetFlowButton_OnCheckedChangeListener());
		}
	}

	private static class InternetFlowButton_OnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			if (isChecked) {
				RentavelApplication.getInstance().setInternetFlow(isChecked);
			} else {
				RentavelApplication.getInstance().setInternetFlow(isChecked);
			}
		}
	}

	private void showLanguage() {
		if (mLanguageText != null) {
			mLanguageText.setText(getResources().getString(R.string.settings_language));
			String language = RentavelApplication.getInstance().getLanguage();
			mLanguage.setText(language);
		}
	}

	/**
	 * Finds the stored language in language_array by exact string match. If several entries match,
	 * the last one wins; if none match, id stays 0 and the first entry is preselected.
	 */
	private void showSelectLanguageDialog() {
		String language = RentavelApplication.getInstance().getLanguage();

		String languages[] = getResources().getStringArray(R.array.language_array);

		int id = 0;

		for (int i = 0; i < languages.length; i++) {
			if (language.equals(languages[i])) {
				id = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.settings_language);
		builder.setSingleChoiceItems(R.array.language_array, id, languageSelected);
		builder.setNegativeButton(R.string.action_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Stores the chosen display string itself, so showSelectLanguageDialog can match it later. On
	 * API 24 and above the activity is recreated so its resources reload in the new language; on
	 * older versions the activity is passed to LanguageUtil.attachBaseContext instead.
	 */
	DialogInterface.OnClickListener languageSelected = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String languages[] = getResources().getStringArray(R.array.language_array);
			RentavelApplication.getInstance().setLanguage(languages[which]);

			ShowSettingFragment();
			dialog.dismiss();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				getActivity().recreate();
			} else {
				LanguageUtil.attachBaseContext(getActivity());
			}

		}
	};

	private void showRelay() {
		if (mRelayText != null) {
			mRelayText.setText(getResources().getString(R.string.settings_Relay));
		}
		if (mRelayButton != null) {
			boolean result = RentavelApplication.getInstance().getRelay();
			// Detaching before setChecked stops the restore from calling setRelay with the value
			// that was just read.
			mRelayButton.setOnCheckedChangeListener(null);
			mRelayButton.setChecked(result);
			mRelayButton
					.setOnCheckedChangeListener(new RelayButton_OnCheckedChangeListener());
		}
	}

	private static class RelayButton_OnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			RentavelApplication.getInstance().setRelay(isChecked);
		}
	}

	private void showBandwidthSaver() {
		if (mBandwidthSaverText != null) {
			mBandwidthSaverText.setText(getResources().getString(
					R.string.settings_BandwidthSaver));
		}
		if (mBandwidthSaverButton != null) {
			boolean result = RentavelApplication.getInstance().getBandwidthSaver();
			mBandwidthSaverButton.setOnCheckedChangeListener(null);
			mBandwidthSaverButton.setChecked(result);
			mBandwidthSaverButton
					.setOnCheckedChangeListener(new BandwidthSaverButton_OnCheckedChangeListener());
		}
	}

	private void showHardwareDecodeStatic() {
		if (mDecodeStatic != null) {
			mDecodeStatic.setText(getResources().getString(
					R.string.settings_HardwareDecode_static));
		}
		if (mHardwareButton != null) {
			// The saved choice is shown even when the CPU flag is false, but the toggle is then
			// disabled with no listener.
			boolean result = RentavelApplication.getInstance().getHarewareDecode();

			mHardwareButton.setOnCheckedChangeListener(null);
			mHardwareButton.setChecked(result);

			if (RentavelApplication.getInstance().CPU_Support_HardwareDecode) {
				mHardwareButton
						.setOnCheckedChangeListener(new HardwareButton_OnCheckedChangeListener());
			}
			else
			{
				mHardwareButton
						.setOnCheckedChangeListener(null);
			}

			// The enabled state is applied again on each refresh, so it always follows the current
			// CPU_Support_HardwareDecode value.
			mHardwareButton.setEnabled(RentavelApplication.getInstance().CPU_Support_HardwareDecode);

		}
	}

	/**
	 * Writes the bandwidth saver choice on every change of its toggle.
	 */
	private static class BandwidthSaverButton_OnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			RentavelApplication.getInstance().setBandwidthSaver(isChecked);
		}
	}

	/**
	 * Attached only while the CPU flag is set, so setHarewareDecode is reached only on supported
	 * hardware.
	 */
	private static class HardwareButton_OnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			RentavelApplication.getInstance().setHarewareDecode(isChecked);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.setting_version_layout:
				// Two firmware taps plus five version taps within the window enable debug mode
				if (Debug_VersionClickNum == 0) {
					new Thread() {
						public void run() {
							try {
								sleep(DOUBLE_CLICK_TIME);

								Debug_FirmwareClickNum = 0;
								Debug_VersionClickNum = 0;
							} catch (Exception e) {

							}
						}
					}.start();
				}

				Debug_VersionClickNum++;

				// Example: two firmware taps and then five version taps within 2000 ms give counts
				// 2 and 5, which turns debug mode on once and shows a toast. A third firmware tap
				// makes the count 3 and the match fails. If debug mode is already on, this branch
				// only resets the counters and shows nothing.
				if (Debug_VersionClickNum == 5 && Debug_FirmwareClickNum == 2) {
					Debug_FirmwareClickNum = 0;
					Debug_VersionClickNum = 0;

					if (!RentavelApplication.getInstance().isDebugMode()) {
						RentavelApplication.getInstance().setDebugMode();
						showTipToast("Debug mode start");
					}
				} else if (Debug_VersionClickNum == 5 && RentavelApplication.getInstance().isDebugMode()) {
					showTipToast("Debug mode is in use");
				}
				break;

			case R.id.setting_firmware_layout:


				// Each firmware tap shows the info alert and also adds to the debug gesture's
				// firmware count.
				DialogUtil.alert(getActivity(),R.string.settings_firmware_version_info,
						R.string.action_ok);

				Debug_FirmwareClickNum++;
				break;
			case R.id.setting_slideshow_layout:
				showSelectIntervalDialog();
				break;
			case R.id.setting_notification_layout:
				showSettingNotificationDialog();
				break;


			case R.id.setting_language_layout:
				showSelectLanguageDialog();
				break;
			case R.id.setting_BandwidthSaver_layout:
				DialogUtil.alert(getActivity(),R.string.settings_BandwidthSaver_Info,
						R.string.action_ok);
				break;
			case R.id.setting_HardwareDecode_layout:
				// The alert text is built at runtime from CPU_Vender rather than from a string
				// resource.
				DialogUtil.alert(getActivity(),"CPU : "+RentavelApplication.getInstance().CPU_Vender,
						R.string.action_ok);
				break;

			default:
				break;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the current one instead of queueing
	 * behind it.
	 */
	private void showTipToast(String mstr) {
		if (TipToast == null) {
			TipToast = Toast.makeText(getActivity(), mstr, Toast.LENGTH_LONG);
		} else {
			TipToast.setText(mstr);
		}

		TipToast.show();


	}

	/**
	 * The window length in milliseconds for the debug tap gesture; the two counters hold taps
	 * within the current window.
	 */
	private final static int DOUBLE_CLICK_TIME = 2000;
	private int Debug_FirmwareClickNum = 0;
	private int Debug_VersionClickNum = 0;
	private Toast TipToast = null;

	@Override
	public boolean onLongClick(View view) {
		// Returns true for every view, unknown ids included, so a long press is consumed and never
		// also fires onClick.
		switch (view.getId()) {
			case R.id.setting_version_layout:
				showTipToast(getResources().getString(R.string.settings_version));
				break;
			case R.id.setting_firmware_layout:
				showTipToast(getResources().getString(R.string.settings_firmware_version));
				break;
			case R.id.setting_slideshow_layout:
				showTipToast(getResources().getString(R.string.settings_slideshow));
				break;
			case R.id.setting_notification_layout:
				showTipToast(getResources().getString(R.string.settings_notification));
				break;
			case R.id.setting_language_layout:
				showTipToast(getResources().getString(R.string.settings_language));
				break;
			case R.id.setting_Relay_layout:
				showTipToast(getResources().getString(R.string.settings_Relay));
				break;
			case R.id.setting_BandwidthSaver_layout:
				showTipToast(getResources().getString(R.string.settings_BandwidthSaver));
				break;
			case R.id.setting_HardwareDecode_layout:
				showTipToast(getResources()
						.getString(R.string.settings_HardwareDecode_static));
				break;

			default:
				break;
		}
		return true;
	}
}
