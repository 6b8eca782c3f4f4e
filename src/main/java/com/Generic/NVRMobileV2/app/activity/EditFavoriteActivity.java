/*
 * Edits one saved favorite list, picked by the index passed as an intent extra. It loads that JSON
 * entry from the application's favorite store, shows its name and lists the NVRs from the pool.
 * Tapping a connected NVR opens a checkbox list of its channels, pre-checked from the channel
 * indices stored under that NVR's time id. The result is written back into the entry under the
 * same key. Changes stay in mFavoriteListEntry until save, which needs a non-empty name and writes
 * the entry back at its original index.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelFavorite;
import com.Generic.NVRMobileV2.RentavelFavoriteListEntry;
import com.Generic.NVRMobileV2.RentavelNvrPool;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.util.LanguageUtil;
import com.rentavel.lib.utils.DialogUtil;
import com.rentavel.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditFavoriteActivity extends Activity {

	/**
	 * Intent extra holding the favorite's index; a missing extra means index 0.
	 */
	public static final String EDIT_FAVORITE_NO = "edit_favorite_no";
	/**
	 * Request code for CheckBoxListActivity; onActivityResult acts only on this code.
	 */
	public static final int REQUEST_SELECT_LIST = 12;

	private Context mContext;
	private ListView mListView;
	private EditText mEditText;
	private EditFavoriteAdapter mAdapter;
	private RentavelNvrPool mNvrPool;
	private RentavelFavorite mFavorite;
	private RentavelFavoriteListEntry mFavoriteListEntry;
	private ArrayList<RentavelNvr> mNvrList;
	private int mEditNo = 0;

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(context));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = EditFavoriteActivity.this;
		setContentView(R.layout.activity_edit_favorite);
		mEditText = (EditText) findViewById(R.id.favorite_name);
		mListView = (ListView) findViewById(R.id.nvr_list_view);
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.action_cancel);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		
		Intent intent = this.getIntent();
		mEditNo = intent.getIntExtra(EDIT_FAVORITE_NO, 0);
		
		mFavorite = RentavelApplication.getInstance().getFavorite();
		mNvrPool = RentavelApplication.getInstance().getNvrPool();
		// On a JSONException the trace is printed and the name field is left empty.
		try {
			JSONObject object = mFavorite.getFavorite().getJSONObject(mEditNo);
			mFavoriteListEntry = new RentavelFavoriteListEntry(object);
			mEditText.setText(mFavoriteListEntry.getListName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Adapter positions equal indices into mNvrList, which the click listener relies on.
		mNvrList = mNvrPool.getNvrList();
		mAdapter = new EditFavoriteAdapter(this, mNvrList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_favorite, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_save:
			// An empty name shows an alert and keeps the activity open without saving.
			if (mEditText.length() == 0) {
				DialogUtil.alert(mContext, R.string.favorite_name_message, R.string.action_ok);
				break;
			}
			saveFavorite();
			break;
		}
		return true;
	}
	
	
	private void saveFavorite() {
		mFavoriteListEntry.setListName(mEditText.getText().toString());
		// Writes the entry back at the same index it was read from.
		mFavorite.updateFavorite(mEditNo, mFavoriteListEntry.getObjectInJson());
		this.finish();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result leaves the entry unchanged.
		if(requestCode==REQUEST_SELECT_LIST && resultCode==RESULT_OK) {
			// The tag is the NVR time id passed to createIntent, so the result is stored under the
			// NVR that was tapped.
			String timeId = CheckBoxListActivity.getIntentTag(data);
			boolean[] array = CheckBoxListActivity.getCheckResult(data);
			LogUtil.d("Favorite result", transBooleanArray(array).toString());
			String[] chNames = CheckBoxListActivity.getNameResult(data);
			// Stores both the checked indices and their names, e.g. checks [true,false,true] with
			// names A,B,C give [0,2] and ["A","C"].
			mFavoriteListEntry.setChArray(timeId, transBooleanArray(array), transStringArray(array, chNames));
		}
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RentavelNvr nvr = mNvrList.get(position);
			// Either connection flag is enough; otherwise only an offline alert is shown.
			if(nvr.isConnected() || nvr.isSocketConnected()) {
				JSONObject object;
				String timeId = nvr.getTimeId();
				// An NVR without a time id gets one formatted from the current time by SDF. The id
				// is put into its info JSON and saved to the pool at the same position, so later
				// taps find the same key.
				if(timeId==null) {
					try {
						timeId = RentavelNvr.SDF.format(new Date());
						object = nvr.getNvrInfo();
						object.put("time_id", timeId);
						mNvrPool.updateNvr(position, object);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				JSONArray array = mFavoriteListEntry.getChArray(timeId);
				boolean[] b = transArray(nvr.getChannelCount(), array);
				
				Intent intent = CheckBoxListActivity.createIntent(mContext, timeId, nvr.getNotNullChName(), b);
				((Activity) mContext).startActivityForResult(intent, REQUEST_SELECT_LIST);
			} else {
				DialogUtil.alert(mContext, R.string.favorite_nvr_offline, R.string.action_ok);
			}
		}
	};
	
	
	/**
	 * Builds a count-length array with true at each stored index, e.g. count 4 and [1,5] give
	 * [false,true,false,false], because 5 is not below count. Unreadable entries are logged and
	 * skipped, and a null array gives all false.
	 */
	private boolean[] transArray(int count, JSONArray array) {
		boolean[] b = new boolean[count];
		if(array!=null) {
			for(int i=0; i<array.length(); i++) {
				try {
					int ch = array.getInt(i);
					if(ch < count) b[ch]=true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}
	
	/**
	 * Inverse of transArray, returning the indices of true entries, e.g. [true,false,true] gives
	 * [0,2].
	 */
	private JSONArray transBooleanArray(boolean[] b) {
		JSONArray array = new JSONArray();
		for(int i=0; i<b.length; i++) {
			if(b[i]) array.put(i);
		}
		return array;
	}
	
	/**
	 * Walks the names' length, so b must be at least as long as names.
	 */
	private JSONArray transStringArray(boolean[] b, String[] names) {
		JSONArray array = new JSONArray();
		for(int i=0; i<names.length; i++) {
			if(b[i]) array.put(names[i]);
		}
		return array;
	}
	
}
