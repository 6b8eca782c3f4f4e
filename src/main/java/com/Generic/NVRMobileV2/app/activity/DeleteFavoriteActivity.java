/*
 * Lists the saved favorites with a delete button on each row, using DeleteFavoriteAdapter over the
 * favorite array from the application's favorite store. Deleting happens in the adapter, which
 * writes straight back to the store. This screen only sets up the list and closes on the home
 * button.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelFavorite;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.util.LanguageUtil;

public class DeleteFavoriteActivity extends Activity {


	private DeleteFavoriteAdapter mAdapter;
	private RentavelFavorite mFavorite;
	private ListView mListView;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_favorite);
		mListView = (ListView) findViewById(R.id.favorite_list_view);

		ActionBar actionBar =  getActionBar();
        // The home button is titled "done" because each deletion is already saved by the time the
        // user leaves.
        actionBar.setTitle(R.string.action_done);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);

        mFavorite = RentavelApplication.getInstance().getFavorite();
        // The adapter receives the array once; after a deletion it keeps its own rebuilt array and
        // pushes that array to the store.
        mAdapter = new DeleteFavoriteAdapter(this, mFavorite.getFavorite());
        mListView.setAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}
}
