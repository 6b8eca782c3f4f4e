/*
 * A reusable multi-select screen. The caller builds the launch intent with createIntent, passing a
 * tag, the item labels and the initial checked flags. This activity builds one checkbox per label
 * and offers select-all and unselect-all buttons. On OK it returns the tag, the updated flags and
 * the labels with RESULT_OK, while the home button returns RESULT_CANCELED. The caller reads the
 * result with getIntentTag, getCheckResult and getNameResult, and the tag tells it which list the
 * result belongs to.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.util.LanguageUtil;

public class CheckBoxListActivity extends Activity implements View.OnClickListener{
	/**
	 * The same three extra keys are used for the launch intent, the result intent and the static
	 * readers.
	 */
	private static final String TAG = "CheckBoxListTag";
	private static final String ITEMS = "ItemList";
	private static final String CKECKED = "CheckedList";
	private String mItems[], mTag;
	/**
	 * Parallel to mItems: flag i belongs to label i, so it must be at least as long as mItems.
	 */
	private boolean mChecked[];

	private CheckBox[] mCheckbox;
	private Context mContext;

	private Button mSelectAll, mUnselectAll;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_check_box_list);
		LinearLayout layout = (LinearLayout)findViewById(R.id.ckeckbox_list);

		mSelectAll = (Button)findViewById(R.id.check_select_all);
		mUnselectAll = (Button)findViewById(R.id.check_unselect_all);

		mTag = getIntent().getStringExtra(TAG);
		mItems = getIntent().getStringArrayExtra(ITEMS);
		mChecked = getIntent().getBooleanArrayExtra(CKECKED);

		ActionBar actionBar =  getActionBar();
        actionBar.setTitle(R.string.action_cancel);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);

		// Sized to the label count; with no labels no rows are built and the select buttons loop
		// over an empty array.
		mCheckbox = new CheckBox[mItems.length];
		if(mItems.length > 0){

			for (int i = 0; i < mItems.length; i++) {
				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				LinearLayout linearLayout = new LinearLayout(mContext);
				linearLayout.setLayoutParams(linearLayoutParams);
				linearLayout.setBackgroundResource(R.drawable.list_item_bg_normal);

				TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);

				mCheckbox[i] = new CheckBox(mContext);
				mCheckbox[i].setLayoutParams(tableLayoutParams);
				mCheckbox[i].setTextColor(getResources().getColor(android.R.color.white));
				// A checkbox is created for every index, but a null label is never added to the
				// layout. It still sits in mCheckbox, so indices stay aligned with mItems: labels
				// {"A", null, "C"} give three checkboxes, two visible rows and three result flags.
				mCheckbox[i].setChecked(mChecked[i]);

				if(mItems[i] != null){
					mCheckbox[i].setText(mItems[i]);
					linearLayout.addView(mCheckbox[i]);
					layout.addView(linearLayout);
				}
			}
		}

		mSelectAll.setOnClickListener(this);
		mUnselectAll.setOnClickListener(this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.check_box_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()){
			case android.R.id.home:
				this.setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case R.id.action_ok:
				//grab the information
				checkBoxs();

				Intent intent = new Intent();
				intent.putExtra(TAG, mTag);
				intent.putExtra(CKECKED, mChecked);
				intent.putExtra(ITEMS, mItems);
				this.setResult(Activity.RESULT_OK, intent);
				finish();
				break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_select_all:
			for ( CheckBox i:mCheckbox) {
				i.setChecked(true);
			}

			break;

		case R.id.check_unselect_all:

			for ( CheckBox i:mCheckbox) {
				i.setChecked(false);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Sets flag i from checkbox i, so the returned flags line up with the returned labels.
	 */
	private void checkBoxs(){
		for (int i = 0; i < mCheckbox.length; i++) {
			if(mCheckbox[i].isChecked())
				mChecked[i] = true;
			else
				mChecked[i] = false;
		}
	}

	/**
	 * Creates the intent to launch the check box list screen
	 * @return
	 */
	public static final Intent createIntent(Context context, String tag, String items[], boolean listChecked[]){
		// The tag comes back unchanged in the result, so a caller that launches several lists can
		// tell the results apart.
		final Intent intent = new Intent(context, CheckBoxListActivity.class);
		intent.putExtra(TAG, tag);
		intent.putExtra(ITEMS, items);
		intent.putExtra(CKECKED, listChecked);
		return intent;
	}

	public static String getIntentTag(Intent intent){
		// Returns null if the intent has no tag extra.
		return intent.getStringExtra(TAG);
	}

	public static boolean[] getCheckResult(Intent intent) {
		return intent.getBooleanArrayExtra(CKECKED);
	}

	public static String[] getNameResult(Intent intent) {
		return intent.getStringArrayExtra(ITEMS);
	}
}
