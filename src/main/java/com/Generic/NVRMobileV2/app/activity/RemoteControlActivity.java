/*
 * Hosts the remote-control pages in a ViewPager whose pages are mirrored as action-bar tabs.
 * SectionsPagerAdapter builds the fragment for each position and keeps it in a map. Swiping
 * selects the matching tab, and selecting a tab moves the pager, so the two stay in step. Because
 * getCount returns 1, only the live page gets a tab. The resync menu action reaches into that live
 * fragment.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.fragment.RemoteLiveFragment;
import com.Generic.NVRMobileV2.app.fragment.RemotePlaybackFragment;
import com.Generic.NVRMobileV2.util.LanguageUtil;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class RemoteControlActivity extends FragmentActivity implements
		ActionBar.TabListener {
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LanguageUtil.attachBaseContext(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_control);

		final ActionBar actionBar = getActionBar();
		// Tabs mode must be set before tabs are added in the loop below.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Reads the current recorder from the application, which must already be set before this
		// screen opens.
		actionBar.setTitle(RentavelApplication.getInstance().getNvr().getName());
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Keeps the selected tab in line when the user swipes between pages.
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// One tab per adapter page, titled by getPageTitle and wired back to this activity's tab
		// listener.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.remote_control, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.action_resync) {
			// The pager's own page, which after a restart is the restored fragment, not a new one.
			((RemoteLiveFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0)).getCurrentState();
		}
		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Moves the pager to the tapped tab, the reverse of the page-change listener above.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		@SuppressLint("UseSparseArrays")
		private HashMap<Integer, Fragment> mPages = new HashMap<Integer, Fragment>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = mPages.get(position);

			if (fragment == null) {
				switch (position) {
				case 0:
					// The first section of the app is the Live Fragment
					fragment = new RemoteLiveFragment();
					mPages.put(position, fragment);
					break;
				case 1:
					// The Second section of the app is the Playback Fragment
					fragment = new RemotePlaybackFragment();
					mPages.put(position, fragment);
					break;
				default:
					// Dummy Fragment
					fragment = new DummySectionFragment();
					Bundle args = new Bundle();
					args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
					fragment.setArguments(args);
					break;
				}
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Total pages.
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased using the device's default locale. Positions beyond 1 get
			// null.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_live).toUpperCase(l);
			case 1:
				return getString(R.string.title_playback).toUpperCase(l);
			}
			return null;
		}
	}

	public static class DummySectionFragment extends Fragment {
		public static final String ARG_SECTION_NUMBER = "section_number";

		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_remote_control_dummy, container, false);
			TextView dummyTextView = (TextView) rootView
					.findViewById(R.id.section_label);
			// Expects the section-number argument that getItem sets, and shows position + 1
			// (position 2 shows "3").
			dummyTextView.setText(Integer.toString(getArguments().getInt(
					ARG_SECTION_NUMBER)));
			return rootView;
		}
	}
}
