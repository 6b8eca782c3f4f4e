/*
 * Collects an NVR's name, address, port, account and password, and saves them to the shared NVR
 * pool. The integer extra EDIT_NVR_SN picks one of three modes: a blank form (ADD_NVR_NORMAL), a
 * form prefilled from a discovered device (ADD_NVR_BY_DISCOVERY), or editing the pool entry at
 * that index. On save, checkInput validates the fields and buildNode writes them into mNodeInfo,
 * then asks a new RentavelNvr for the device's info. Only inside that callback does saveNode add
 * or update the pool entry and connect it. A non-cancelable progress dialog covers the wait
 * between the request and the callback.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelNvrPool;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.RentavelNvrInfoCallback;
import com.Generic.NVRMobileV2.util.LanguageUtil;
import com.rentavel.lib.utils.DialogUtil;
import com.rentavel.lib.utils.LogUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNvrActivity extends FragmentActivity implements View.OnTouchListener {
	/**
	 * Reused across save attempts; buildNode writes the form fields into it and the device-info
	 * callback then adds name, MAC address and firmware before it is stored.
	 */
	JSONObject mNodeInfo = new JSONObject(); // NVR info that For saving
	private Context mContext;

	public static final String ADD_NVR_NAME = "add_nvr_name";
	public static final String ADD_NVR_IP = "add_nvr_ip";
	public static final String EDIT_NVR_SN = "edit_nvr_sn";
	/**
	 * Both sentinels are negative, so saveNode treats any value below zero as "add" and any value
	 * of zero or more as a pool index to update.
	 */
	public static final int ADD_NVR_NORMAL = -1, ADD_NVR_BY_DISCOVERY = -2;

	private ProgressDialog mProgressDialog;
	private EditText mEditName, mEditIP, mEditPort, mEditAccount, mEditPassword;
	private TextView mPasswardText;
	private int mEditSN = ADD_NVR_NORMAL;

	private RentavelNvrPool mNvrPool;

	/**
	 * Carried over from the edited record so an update keeps its existing time id and MAC address;
	 * null means not known yet.
	 */
	private String mTimeId = null;
	private String mMacAdderss = null;


	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_nvr);
		mContext = this;

		ActionBar actionBar =  getActionBar();
        actionBar.setTitle(R.string.action_cancel);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);

        // Bundle.getInt returns 0 when the key is absent, which would select edit mode for pool
        // index 0, so callers must always set EDIT_NVR_SN.
        mEditSN = getIntent().getExtras().getInt(EDIT_NVR_SN); // Check editing NVR or not
		mNvrPool = RentavelApplication.getInstance().getNvrPool();

		mPasswardText = 	(TextView)  findViewById(R.id.site_setting_password_text);
		mEditName = 		(EditText)  findViewById(R.id.site_setting_name_edit);
		mEditIP = 			(EditText)  findViewById(R.id.site_setting_ip_edit);
		mEditPort = 		(EditText)  findViewById(R.id.site_setting_port_edit);
		mEditAccount =		(EditText)  findViewById(R.id.site_setting_account_edit);
		mEditPassword = 	(EditText)  findViewById(R.id.site_setting_password_edit);

		// Touching the password label toggles password visibility through onTouch.
		mPasswardText.setOnTouchListener(this);
		// Must run after the views are looked up, since it writes into the edit fields.
		initializeNodeData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_nvr, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				break;

			case R.id.action_save:
				// An empty string means every required field is filled; otherwise it holds all the
				// messages joined together.
				String error = checkInput();
				if(error.length() == 0)
					buildNode();
				else
					DialogUtil.alert(mContext, error, R.string.action_ok);
				break;
		}
		return true;
	}

	private void initializeNodeData(){
		if(mEditSN!=ADD_NVR_NORMAL){
			if (mEditSN == ADD_NVR_BY_DISCOVERY) {
				String nvrName = getIntent().getExtras().getString(ADD_NVR_NAME);
				String nvrIP = getIntent().getExtras().getString(ADD_NVR_IP);

				mEditName.setText(nvrName);
				mEditIP.setText(nvrIP);
			} else {
				// Edit Mode
				JSONObject nodeInfo = mNvrPool.getNvr(mEditSN).getNvrInfo();
				try {
					mEditName.setText(nodeInfo.getString("name"));
					mEditIP.setText(nodeInfo.getString("ip"));
					mEditPort.setText(nodeInfo.getString("port"));	
					mEditAccount.setText(nodeInfo.getString("account"));
					mEditPassword.setText(nodeInfo.getString("password"));

					// The null fallback leaves these fields null when the stored record lacks
					// them, so buildNode generates a fresh time id.
					mTimeId = nodeInfo.optString("time_id", null);
					mMacAdderss = nodeInfo.optString("mac_address", null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The name is not required, because the device-info callback fills in the device's own name
	 * when it is left empty.
	 */
	private String checkInput(){
		String error = "";

		// Checking for empty field
		if (mEditIP.length()==0) 
			error += getString(R.string.error_no_ip);
		if (mEditPort.length()==0)
			error += getString(R.string.error_no_port);
		if (mEditAccount.length()==0)
			error += getString(R.string.error_no_account);
		if (mEditPassword.length()==0)
			error += getString(R.string.error_no_password);

		return error;
	}

	private void buildNode(){
		//set Data
		final String name = mEditName.getText().toString();
		String ip = mEditIP.getText().toString();
		int port = Integer.parseInt(mEditPort.getText().toString());
		String account = mEditAccount.getText().toString();
		String password = mEditPassword.getText().toString();

		// Generated only once per screen instance, so a second save after a failed one reuses the
		// same id.
		if(mTimeId == null){
			mTimeId = RentavelNvr.SDF.format(new Date());
		}

		try {
			mNodeInfo.put("name", name);
			mNodeInfo.put("ip", ip);
			mNodeInfo.put("port", port);
			mNodeInfo.put("account", account);
			mNodeInfo.put("password", password);
			mNodeInfo.put("time_id", mTimeId);
			// When mMacAdderss is null, org.json's put removes the key instead of storing a null.
			mNodeInfo.put("mac_address", mMacAdderss);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The dialog is created only when none is showing, so a repeated save does not stack
		// dialogs; it is dismissed in the callback.
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		RentavelNvr node = new RentavelNvr(mNodeInfo);

		node.getNvrOfInfo(new RentavelNvrInfoCallback() {
			@Override
			public void onDeviceInfo(String deviceName, String macAddress, String fwVersion) {
				// name is the text captured when save was pressed, not the field's current text.
				if (name.length() == 0) {
					// No name entered: use the name reported by the device
					try {
						mEditName.setText(deviceName);
						mNodeInfo.put("name", deviceName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				try {
					// The reported MAC address and firmware overwrite the form values before
					// saving, so the stored record carries what the device itself reported.
					mNodeInfo.put("mac_address", macAddress);
					mNodeInfo.put("fw_version", fwVersion);

					saveNode();

					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void saveNode(){
		// Both add modes (normal and discovery) add a new entry; after a successful add, the code
		// treats the last index, size minus one, as the new NVR and connects it.
		if(mEditSN < 0 && mNvrPool.addNvr(mNodeInfo)){
			mNvrPool.getNvr(mNvrPool.getNvrListSize()-1).connect();
			finish();
		}else if(mEditSN >= 0 && mNvrPool.updateNvr(mEditSN, mNodeInfo)){
			mNvrPool.getNvr(mEditSN).connect();
			finish();
		}else{
			LogUtil.e("NVR save failed");
	    	Toast.makeText(mContext, "NVR save failed", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The password shows in plain text only while the label is held down, and is masked again
		// on release; returning true consumes the down event so the up event is still delivered
		// here.
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			break;

		case MotionEvent.ACTION_UP:
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		}
		return true;
	}

}
