/*
 * The home screen keeps five action bar tabs and a ViewPager in step, each tab index matching a
 * page index, and each page built by its own fragment. On creation it registers itself, the
 * notification manager and the screen size on RentavelApplication, records the permission state
 * and runs the application's first-run setup. Switching pages flips the application's favorite
 * mode and rebuilds the options menu, so the NVR and favorite pages get their own add, discover
 * and delete actions. Adding a favorite asks for a name, appends it to RentavelFavorite and opens
 * EditFavoriteActivity on the new entry.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelFavorite;
import com.Generic.NVRMobileV2.app.fragment.EventNvrListFragment;
import com.Generic.NVRMobileV2.app.fragment.FavoriteListFragment;
import com.Generic.NVRMobileV2.app.fragment.MainListFragment;
import com.Generic.NVRMobileV2.app.fragment.RemoteControlFragment;
import com.Generic.NVRMobileV2.app.fragment.SettingFragment;
import com.Generic.NVRMobileV2.util.LanguageUtil;
import com.rentavel.lib.utils.DialogUtil;

/**
 * The home screen: action bar tabs over a ViewPager with the NVR, favorite, event, remote and
 * setting pages, as RemoteControlActivity pages its fragments.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
	/**
	 * Page indexes that menu and mode logic test for; they must match the positions of the NVR and
	 * favorite titles in TITLES.
	 */
	static final int TAB_NVR = 0, TAB_FAVORITE = 1;
	/**
	 * Tab order and page count both come from this array; getItem hard-codes pages 2 and 3 and
	 * sends every other index to SettingFragment, so reordering titles also means editing getItem.
	 */
	private static final int[] TITLES = {R.string.title_nvr, R.string.title_favorite,
			R.string.title_event, R.string.title_remote, R.string.title_setting};
	/**
	 * The pager; onPrepareOptionsMenu reads its current page to choose the menu.
	 */
	ViewPager mViewPager;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RentavelApplication app = RentavelApplication.getInstance();
		// Stored on the application so other classes can reach this activity, the notification
		// manager and the screen size in pixels.
		app.mainActivity = this;
		app.NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		app.Devices_width = dm.widthPixels;
		app.Devices_height = dm.heightPixels;
		String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS};
		// The request is answered asynchronously; the direct call below stores whatever is already
		// granted now, and the system callback later overwrites it with the user's answer.
		requestPermissions(permissions, 0);
		onRequestPermissionsResult(0, permissions, new int[0]);
		// init only runs while the application reports a first run, whereas createView runs on
		// every creation of this activity.
		if (app.AppFirstRun) app.init();
		app.createView();

		setContentView(R.layout.activity_main);
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter keeps each created fragment and asks getItem only for pages it has not built
		// yet, so each case returns a fresh instance.
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case TAB_NVR:
					return new MainListFragment();
				case TAB_FAVORITE:
					return new FavoriteListFragment();
				case 2:
					return new EventNvrListFragment();
				case 3:
					return new RemoteControlFragment();
				default:
					return new SettingFragment();
				}
			}

			@Override
			public int getCount() {
				return TITLES.length;
			}
		});
		// Swiping selects the matching tab here, and selecting a tab moves the pager in
		// onTabSelected, keeping the two in step in both directions.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
				// The split view of a favorite needs no current NVR.
				RentavelApplication.getInstance().IsFavoriteMode = (position == TAB_FAVORITE);
				// Forces onPrepareOptionsMenu to run again so the menu matches the new page.
				invalidateOptionsMenu();
			}
		});
		// Tabs are added in TITLES order, so a tab's position equals its page index as used by
		// onTabSelected.
		for (int title : TITLES) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		RentavelApplication app = RentavelApplication.getInstance();
		// Only audio and storage are recorded on the application; the notification permission is
		// requested but not stored.
		app.RECORD_AUDIO_PERMISSION = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		app.STORAGE_PERMISSION = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch each time; pages other than the NVR and favorite pages
		// end up with no items.
		menu.clear();
		if (mViewPager.getCurrentItem() == TAB_NVR) {
			getMenuInflater().inflate(R.menu.main_list, menu);
		} else if (mViewPager.getCurrentItem() == TAB_FAVORITE) {
			getMenuInflater().inflate(R.menu.main_favorite, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// AddNvrActivity is told through EDIT_NVR_SN to add a new NVR rather than edit an existing
		// one.
		case R.id.action_add:
			startActivity(new Intent(this, AddNvrActivity.class)
					.putExtra(AddNvrActivity.EDIT_NVR_SN, AddNvrActivity.ADD_NVR_NORMAL));
			break;
		case R.id.action_auto_discovery:
			startActivity(new Intent(this, AutoDicoveryActivity.class));
			break;
		case R.id.action_delete:
			startActivity(new Intent(this, DeleteNvrActivity.class));
			break;
		case R.id.action_add_favorite:
			addFavorite();
			break;
		case R.id.action_delete_favorite:
			startActivity(new Intent(this, DeleteFavoriteActivity.class));
			break;
		}
		// Every item, including ids not handled above, is reported as consumed.
		return true;
	}

	/**
	 * Prompts for a favorite name; an empty name shows an alert and adds nothing.
	 */
	private void addFavorite() {
		final EditText name = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.favorite_name_message).setView(name)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (name.length() == 0) {
							DialogUtil.alert(MainActivity.this, R.string.favorite_name_message, R.string.action_ok);
							return;
						}
						RentavelFavorite favorite = RentavelApplication.getInstance().getFavorite();
						// The new favorite goes to the end of the list, so its index is the list
						// length minus one, e.g. 3 existing favorites give index 3 for
						// EditFavoriteActivity.
						favorite.addFavorite(name.getText().toString());
						startActivity(new Intent(MainActivity.this, EditFavoriteActivity.class)
								.putExtra(EditFavoriteActivity.EDIT_FAVORITE_NO, favorite.getFavorite().length() - 1));
					}
				})
				.setNegativeButton(R.string.action_cancel, null).show();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// A tab's position is also its page index.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
}
