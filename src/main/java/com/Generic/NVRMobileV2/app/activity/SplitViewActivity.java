/*
 * Shows a saved list entry's channels as pages of split-screen fragments in a ViewPager. It also
 * offers a timed slide show, a choice of 2, 4 or 6 views per page, a two-way audio toggle, and a
 * PTZ control mode for one selected channel view. onCreate parses the list entry JSON, picks the
 * start page, then calls onConfigurationChanged, which rebuilds every view, the adapter and the
 * slide show, and starts the current page's fragment. Each page or split change stops the old
 * fragment (start and stop fetch it from the adapter and set or clear this activity as its
 * callback) before starting the new one. The flags mSliding, bIsTwoWayAudio, bIsPTZMod and
 * bIsShowMenu, with sScreenType, decide which button bar is visible and which menu
 * onPrepareOptionsMenu inflates.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelFavoriteListEntry;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.components.RentavelSplitFragment;
import com.Generic.NVRMobileV2.components.RentavelSplitFragmentCallback;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.RentavelNvrPresetPointCallback;
import com.Generic.NVRMobileV2.util.LanguageUtil;
import com.Generic.NVRMobileV2.widget.SixGestureDetector;
import com.Generic.utils.ViewPagerSlideShow;

import org.json.JSONException;
import org.json.JSONObject;

public class SplitViewActivity extends FragmentActivity
		implements View.OnClickListener, SixGestureDetector.SixGestureDetectorListener, RentavelSplitFragmentCallback,
		View.OnTouchListener
{
	//region ====== Public member variable ======
	public static final String INTENT_LIST_ENTRY	= "list_entry";
	/**
	 * Extra keys. The list entry key also names the saved-state value and the extra handed to
	 * SingleViewActivity. The favorite flag changes where the start page is read from and hides
	 * the tab buttons.
	 */
	public static final String INTENT_FAVORITE		= "favorite_mode";
	
	//region ====== Private member variable ======
	private Context						mContext;
	/**
	 * Raw JSON of the list entry, kept so onSaveInstanceState can store it and a recreated
	 * activity can parse it again.
	 */
	String listEntryString;
	
	/**
	 * Static, so it is shared by every instance. onConfigurationChanged sets it, and the arrow
	 * menu items switch it between the two landscape values. onPrepareOptionsMenu picks its menu
	 * from it.
	 */
	private static ScreenType			sScreenType;
	private boolean						mFavoriteMode	= false;
	/**
	 * True while the slide show runs. In that state the back key and the two-way audio item are
	 * ignored, and onConfigurationChanged and onResume restart the show.
	 */
	private boolean						mSliding		= false;
	/**
	 * Index of the page whose fragment is currently started. start, stop and setPTZ all read it.
	 */
	private int							mCurrentPage;
	private PagerTabStrip				pagerStrip		= null;
	private ViewPager					mViewPager;
	private SplitViewPagerAdapter		mPagerAdapter;
	private ViewPagerSlideShow			mSlideShow;
	private RentavelFavoriteListEntry	mListEntry;
	
	private LinearLayout mPTZLayout;  	/* PTZ only */
	private LinearLayout mBtnLayout;	/* Tab Layout */
	private LinearLayout mPanomorpLayout;	/* Panomorp only */
	
	/**
	 * Set on the first ACTION_DOWN of a zoom button so a repeated down does not resend the zoom
	 * command. It is cleared on ACTION_UP.
	 */
	private boolean LockZoom							= false;
	/**
	 * Fragment of the current page, refreshed by start and stop. The menu handlers and
	 * goNormalMode use it directly.
	 */
	private RentavelSplitFragment		mFragment;
	private RentavelNvr mNvr							= null;
	/**
	 * Index into the current fragment's mChannelViews of the view under PTZ control, or -1 when
	 * none is selected. setPTZ, the preset dialog and JudgePTZJoyseick index the array with it
	 * unchecked.
	 */
	public int	gSelectView								= -1;
	/**
	 * True between goPTZMode and goNormalMode.
	 */
	public boolean bIsPTZMod							= false;
	/**
	 * Whether the tab button bar may be shown. It is true in portrait, and in landscape only after
	 * the arrow_up item.
	 */
	public boolean bIsShowMenu							= false;
	
	private String nvrName;
	
	//Tab
	private ImageButton mBtnEventSearch;   /* Event Search */
	private ImageButton mBtnPlayback;		  /* Playback */

	//PTZ
	private ImageButton mBtnPTZ;
	private ImageButton mPtzZoomIn;
	private ImageButton mPtzZoomOut;
	private ImageButton mPtzHome;
	private ImageButton mPtzPreset;
	private ImageButton mBtnPanomorpClose;
	
	private boolean bIsTwoWayAudio		= false;
	/**
	 * Raised during setSplitMode so onPageSelected ignores the page change that setCurrentItem
	 * triggers there.
	 */
	private boolean bIsSetSplit			= false;
	/**
	 * Names from the last preset query. The dialog's item index maps straight into this array.
	 */
	private String[] mPresetPoints		= null;
	/**
	 * A single static toast, reused so each new PTZ message replaces the text shown instead of
	 * queueing another toast.
	 */
	private static Toast				mToast;

	private enum ScreenType {
		PORTRAIT,
		LANDSCAPE_NORMAL,
		LANDSCAPE_BUTTONS
	}
	
	//region====== Overrided public method(s) ======

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate prefers this saved value over the intent extra.
		outState.putString (INTENT_LIST_ENTRY, listEntryString);
	}
	
	@Override
	protected void attachBaseContext (Context context) {
		super.attachBaseContext (LanguageUtil.attachBaseContext (context));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the live views are shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mContext = this;
		mFavoriteMode = getIntent().getBooleanExtra(INTENT_FAVORITE, false);
		listEntryString = getIntent().getStringExtra(INTENT_LIST_ENTRY);
		
		if(savedInstanceState != null)
		{
			// After recreation the saved string replaces the intent's value.
			listEntryString = savedInstanceState.getString(INTENT_LIST_ENTRY);
		}
		
		try
		{
			// A bad or missing entry finishes the activity before any view, adapter or slide show
			// exists; onDestroy relies on that.
			mListEntry = new RentavelFavoriteListEntry(
					new JSONObject(listEntryString));
		}
		catch(JSONException | NullPointerException e)
		{
			// A missing extra makes the parser throw NullPointerException.
			finish();
			return;
		}
		
		nvrName = mListEntry.getListName();
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(nvrName);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		
		// In favorite mode the start page comes from an application field that onStop resets to 0;
		// otherwise it comes from the NVR's stored split page.
		if (mFavoriteMode)
		{
			mCurrentPage = RentavelApplication.getInstance().FavoriteModeSplitPage;
		}
		else
		{
			mCurrentPage = RentavelApplication.getInstance().getNvr().getSplitPager();
		}
		
		// The configuration handler doubles as the initial layout builder, so the first layout,
		// adapter, slide show and fragment start all happen here.
		onConfigurationChanged(getResources().getConfiguration());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Orientation is read from the application's config object, not from newConfig. Any
		// non-portrait value gives LANDSCAPE_NORMAL, so a rebuild always resets landscape to the
		// hidden-buttons state.
		if (RentavelApplication.getInstance().getAppConfig().orientation
				== Configuration.ORIENTATION_PORTRAIT)
			sScreenType = ScreenType.PORTRAIT;
		else
			sScreenType = ScreenType.LANDSCAPE_NORMAL;
		
		if (sScreenType == ScreenType.PORTRAIT)
		{
			// setContentView replaces the whole view tree, so every view field below is looked up
			// again and its listener rebound.
			setContentView(R.layout.activity_split_view);
		}
		else
			setContentView(R.layout.activity_split_view_land);
		
		// Stops the show bound to the old ViewPager before a new one is built further down.
		if (mSlideShow != null)
		{
			mSlideShow.stopSlideShow();
		}
		
		invalidateOptionsMenu();
		
		mBtnLayout = (LinearLayout)findViewById(R.id.tab_layout);
		mBtnEventSearch = (ImageButton)findViewById(R.id.tab_event_search);
		mBtnPlayback = (ImageButton)findViewById(R.id.tab_playback);
		
		mBtnEventSearch.setOnClickListener(this);
		mBtnPlayback.setOnClickListener(this);
		
		mPTZLayout = (LinearLayout)findViewById(R.id.ptz_layout);
		mPtzZoomIn = (ImageButton)findViewById(R.id.ptz_zoomin);
		mPtzZoomOut = (ImageButton)findViewById(R.id.ptz_zoomout);
		mPtzHome = (ImageButton)findViewById(R.id.ptz_home);
		mPtzPreset = (ImageButton)findViewById(R.id.ptz_preset);
		mBtnPTZ = (ImageButton)findViewById(R.id.tab_ptz);
		
		mPtzZoomIn.setOnTouchListener(this);
		mPtzZoomOut.setOnTouchListener(this);
		mPtzHome.setOnClickListener(this);
		mPtzPreset.setOnClickListener(this);
		mBtnPTZ.setOnClickListener(this);
		mPTZLayout.setVisibility(View.GONE);
		
		mPanomorpLayout = (LinearLayout)findViewById(R.id.panomorp_layout);
		mBtnPanomorpClose = (ImageButton)findViewById(R.id.panomorp_touch_close);
		mBtnPanomorpClose.setOnClickListener(this);

		mPanomorpLayout.setVisibility(View.GONE);
		
		mViewPager = (ViewPager) findViewById(R.id.quad_viewpager_fragment);
		
		// Only the portrait layout's strip is looked up. goNormalMode and goPTZMode check
		// pagerStrip for null before using it.
		if(sScreenType == ScreenType.PORTRAIT)
		{
			pagerStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
			pagerStrip.setTabIndicatorColorResource(R.color.blue);

			if(mFavoriteMode)
			{	
				/*Not support Event Search & Playback*/
				mBtnLayout.setVisibility(View.GONE);
			}
			
			if (mFavoriteMode)
				mPTZLayout.setVisibility(View.GONE);
			if (mFavoriteMode)
				mPanomorpLayout.setVisibility(View.GONE);

			// With this true, goNormalMode re-shows the tab bar. Landscape starts with the bar
			// hidden until arrow_up.
			bIsShowMenu = true;
		}
		else
		{
			bIsShowMenu = false;
		}
		
		// The adapter is created once with the list entry. On later rebuilds the same adapter is
		// refreshed and attached to the new ViewPager.
		if (mPagerAdapter != null)
		{
			mPagerAdapter.refreshFragment();
		}
		else
		{
			mPagerAdapter = new SplitViewPagerAdapter(getSupportFragmentManager()
					, mListEntry);
		}
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(mCurrentPage);
		
		// Initialize automatic Slide Show
		int interval = RentavelApplication.getInstance().getSlideInterval();
		// The interval is in seconds and is converted to milliseconds, e.g. 5 gives 5000L. The
		// page listener is handed to the new show.
		mSlideShow  = new ViewPagerSlideShow (mViewPager,
				interval * 1000L, mViewPagerListener);

		// Resumes a show that was running before the rebuild.
		if (mSliding)
			mSlideShow.startSlideShow();
		
		// On launch this runs from onCreate and then again from onResume.
		start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and re-inflated on every invalidateOptionsMenu. The resource depends
		// on screen type, slide state and two-way audio.
		menu.clear();
		switch(sScreenType)
		{
		case PORTRAIT:
			// The slide-on menu breaks out early, so the two-way audio variants are skipped while
			// sliding.
			if (mSliding)
			{
				getMenuInflater().inflate(R.menu.split_view_slide_on, menu);
				break;
			}
			if (bIsTwoWayAudio)
				getMenuInflater().inflate(R.menu.split_view_slide_off_twoway_on, menu);
			else
				getMenuInflater().inflate(R.menu.split_view_slide_off_twoway_off, menu);
			break;
			
		case LANDSCAPE_NORMAL:
			if(mSliding)
				getMenuInflater().inflate(R.menu.split_view_land_up_slide_on, menu);
			else
			{
				if (bIsTwoWayAudio)
				{
					getMenuInflater().inflate(
							R.menu.split_view_land_up_slide_off_twoway_on, menu);
				}
				else
				{
					getMenuInflater().inflate(
							R.menu.split_view_land_up_slide_off_twoway_off, menu);
				}
			}
			// Favorite mode removes the up arrow, so the tab bar can never be shown in landscape.
			if(mFavoriteMode)
				menu.removeItem(R.id.arrow_up);
			
			break;
		
		case LANDSCAPE_BUTTONS:
			if (mSliding)
				getMenuInflater().inflate(R.menu.split_view_land_down_slide_on, menu);
			else
			{
				if (bIsTwoWayAudio)
				{
					getMenuInflater().inflate(
							R.menu.split_view_land_down_slide_off_twoway_on, menu);
				}
				else
				{
					getMenuInflater().inflate(
							R.menu.split_view_land_down_slide_off_twoway_off, menu);
				}
			}
			
			// Removes the down arrow, as for the up arrow in favorite mode.
			if(mFavoriteMode)
				menu.removeItem(R.id.arrow_down);
			
			break;
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		if (item.getItemId() == android.R.id.home)
		{
			// Stops the current page's fragment before leaving.
			mFragment = (RentavelSplitFragment) mPagerAdapter.getItem(mCurrentPage);
			mFragment.stop();
			finish();
		}
		else if (item.getItemId() == R.id.slide)
		{
			// Turning the show on forces two-way audio off and cancels the fragment's selection.
			// Either way goNormalMode leaves PTZ mode and the menu is swapped.
			mSliding = !mSliding;
			if (mSliding)
			{
				mSlideShow.startSlideShow();
				bIsTwoWayAudio = false; /* Close TwoWay Audio */
				mFragment.CancelSelect();
				mFragment.onTwoWayAudio(bIsTwoWayAudio);
			}
			else
				mSlideShow.stopSlideShow();

			goNormalMode();
			invalidateOptionsMenu();

		}
		else if (item.getItemId() == R.id.action_split2)
		{
			// Only acts when the mode changes. The old mode is passed as origin so setSplitMode
			// can map the page.
			int mode = RentavelApplication.getInstance().getSplitMode();
			if (mode != 2)
			{
				goNormalMode();
				setSplitMode(mode, 2);
			}

		}
		else if (item.getItemId() == R.id.action_split4)
		{
			int mode = RentavelApplication.getInstance().getSplitMode();
			if (mode != 4)
			{
				goNormalMode();
				setSplitMode(mode, 4);
			}

		}
		else if (item.getItemId() == R.id.action_split6)
		{
			int mode = RentavelApplication.getInstance().getSplitMode();
			if (mode != 6)
			{
				goNormalMode();
				setSplitMode(mode, 6);
			}
			
		}
		else if(item.getItemId() == R.id.arrow_up)
		{ 
			// Shows the tab buttons (or the PTZ buttons in PTZ mode) in landscape mode
			bIsShowMenu = true;
			// The next menu preparation then inflates the down-arrow variant.
			sScreenType = ScreenType.LANDSCAPE_BUTTONS;
			mBtnLayout.setVisibility(View.VISIBLE);

			// In PTZ mode the PTZ bar is shown in place of the tab bar.
			if (bIsPTZMod)
			{
				mBtnLayout.setVisibility(View.GONE);
				mPTZLayout.setVisibility(View.VISIBLE);
			}
			invalidateOptionsMenu();

		}
		else if(item.getItemId() == R.id.arrow_down)
		{
			bIsShowMenu = false;
			sScreenType = ScreenType.LANDSCAPE_NORMAL;
			mBtnLayout.setVisibility(View.GONE);

			// Because bIsShowMenu is now false, goNormalMode hides the PTZ bar without re-showing
			// the tab bar.
			if(bIsPTZMod)
				goNormalMode();
			invalidateOptionsMenu();
		}
		else if (item.getItemId() == R.id.twoway_audio)
		{
			// Checks if pager sliding is enabled or disabled.
			if (mSliding) return true;

			// Enable or disable the twoway audio
			bIsTwoWayAudio = !bIsTwoWayAudio;
			// The new flag is pushed to the running fragment, and the menu is rebuilt to show the
			// matching two-way item.
			mFragment.onTwoWayAudio(bIsTwoWayAudio);
			invalidateOptionsMenu();
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the show if it was on and starts the current fragment again.
		if (mSliding) mSlideShow.startSlideShow();

		start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the show and detaches and stops the current fragment while the activity is not in
		// front.
		mSlideShow.stopSlideShow();
		stop();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Makes the next favorite-mode session start at page 0.
		RentavelApplication.getInstance().FavoriteModeSplitPage = 0;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nothing was built when onCreate finished early on a bad list entry.
		if (mSlideShow == null)
			return;
		// Stops the show and refreshes the adapter before both references are dropped.
		mSlideShow.stopSlideShow();
		mSlideShow = null;
		
		mPagerAdapter.refreshFragment();
		mPagerAdapter = null;
		
		System.gc();
	}

	//endregion
	
	private void setSplitMode (int origin, int mode)
	{
		// Stops the old fragment before the split count changes the adapter's pages.
		stop ();
		bIsSetSplit = true;
		// Maps the first shown view across modes. For example, page 2 of a 4-split with view 1
		// selected is view 2*4+1=9, which in a 6-split is page 9/6=1. With no selection, view 0 is
		// used. With a selection, gSelectView becomes 0.
		int sNo = gSelectView;
		if (sNo < 0)
			sNo = 0;
		else
			gSelectView = 0;

		RentavelApplication
			.getInstance().setSplitMode(mode);
		mPagerAdapter.refreshFragment();
		int page = (mCurrentPage * origin + sNo) / mode;
		if (mCurrentPage != page)
		{
			mCurrentPage = page;
			mViewPager.setCurrentItem(mCurrentPage);
			// This reads the application's IsFavoriteMode, not mFavoriteMode, to decide whether to
			// store the page on the NVR.
			if (RentavelApplication.getInstance().IsFavoriteMode == false)
				RentavelApplication.getInstance().getNvr().setSplitPager(mCurrentPage);
		}

		// Cleared before start so later swipes are handled by onPageSelected again.
		bIsSetSplit = false;
		start ();
	}
	
	private void start()
	{
		// Fetches the current page's fragment, makes this activity its callback and gives it the
		// two-way audio state before starting it.
		mFragment = (RentavelSplitFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setCallback (this);
		mFragment.onTwoWayAudio(bIsTwoWayAudio);
		mFragment.start();
	}
	
	private void stop()
	{
		mFragment = (RentavelSplitFragment) mPagerAdapter.getItem(mCurrentPage);
		// The callback is cleared before stopping, so the stopped fragment no longer reaches this
		// activity.
		mFragment.setCallback (null);
		mFragment.stop();
	}
	
	private final ViewPager.OnPageChangeListener mViewPagerListener =
			new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}
		
		@Override
		public void onPageSelected(int position)
		{
			// Do not refresh while setting split mode.
			if (bIsSetSplit) return;

			// Closes any opened window.
			goNormalMode();

			// Stops currently fragment.
			stop();
			
			// Runs after stop, so stop acts on the old page's fragment before mCurrentPage moves
			// to the new one.
			mCurrentPage = position;
			if (RentavelApplication.getInstance().IsFavoriteMode == false)
			{
				// The page is remembered on the NVR only outside favorite mode.
				RentavelApplication.getInstance().getNvr().setSplitPager(mCurrentPage);
			}
			start();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public void onChannelSelected(int channel)
	{
		// Opens the single view for the chosen channel with the same entry JSON, then closes the
		// split view.
		Intent intent = new Intent(mContext, SingleViewActivity.class);
		intent.putExtra (INTENT_LIST_ENTRY,
				mListEntry.getObjectInJson().toString());
		intent.putExtra ("channel", channel);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tab_event_search)
		{
			// Checks if connect to server.
			if (RentavelApplication.getInstance().
					getNvr().isStreaming_Server())
			{
				return;
			}
			startActivity(EventSearchFilterActivity.createIntent(mContext, EventSearchFilterActivity.FILTER_EVENT_SEARCH));
		}

		else if (view.getId() == R.id.tab_playback)
		{
			// Checks if connect to server.
			if (RentavelApplication.getInstance().
					getNvr().isStreaming_Server())
			{
				return;
			}
			Intent intent = new Intent(mContext, PlaybackFilterActivity.class);
			startActivity(intent);
		}

		else if (view.getId() == R.id.tab_ptz)
		{
			// Re-shows the tab bar when allowed, then leaves PTZ mode.
			if(bIsShowMenu == true && mFavoriteMode == false)
				mBtnLayout.setVisibility(View.VISIBLE);

			goNormalMode();
		}
		else if (view.getId() == R.id.ptz_home)
			setPTZ ("home");
		else if (view.getId() == R.id.ptz_preset)
		{
			// Looks up the selected view's channel on the current page. The reply stores the names
			// and opens the dialog, and any exception from showing it is swallowed.
			int channel = ((RentavelSplitFragment)
					mPagerAdapter.getItem(mCurrentPage)).mChannelViews[gSelectView].getChannel();

			// Get selected channel's PTZ preset points
			mNvr.getPTZPresetPos(channel, new RentavelNvrPresetPointCallback()
			{
				@Override
				public void onGetPresetPointNames (String[] names)
				{
					mPresetPoints = names;

					// Shows an alert dialog with list of preset point to choose.
					try{
						showSelectPointDialog ();
					}catch (Exception e) {}
				}
			});
			return;
		}
		else if (view.getId() == R.id.panomorp_touch_close)
		{
			// Closes the Panomorp bar and returns to normal mode.
			if(bIsShowMenu == true && mFavoriteMode == false)
				mBtnLayout.setVisibility(View.VISIBLE);

			mPanomorpLayout.setVisibility(View.GONE);
			goNormalMode();
		}
	}
	
	//region ====== Public method(s) =======
	@Override
	public void onOpenPTZ(boolean bOpen, RentavelNvr nvr, int position)
	{
		// Records the view index and NVR even when bOpen is false. Only true swaps the bars and
		// enters PTZ mode.
		gSelectView = position;
		mNvr = nvr;	
		if(bOpen == true)
		{	
			// Shows the PTZ buttons instead of the tab buttons
			mBtnLayout.setVisibility(View.GONE);
			mPTZLayout.setVisibility(View.VISIBLE);

			invalidateOptionsMenu();
			goPTZMode();
		}	
	}

	@Override
	public void onDewarp(boolean bOpen, RentavelNvr nvr, int position)
	{}

	@Override
	public void onPanomorpIndex(int index)
	{}
	
	@Override
	public boolean onTouch(View v, MotionEvent mv)
	{
		if(v.getId() == R.id.ptz_zoomin)
		{
			if(mv.getAction() == MotionEvent.ACTION_DOWN)
			{
				// While the lock is set, further down events send nothing.
				if(LockZoom == false)
				{	
					setPTZ ("zoomin");
				}	
				LockZoom = true;
			}
			else if(mv.getAction() == MotionEvent.ACTION_UP)
			{
				// Every up sends zoomstop and releases the lock.
				setPTZ ("zoomstop");
				LockZoom = false;
			}	
		}
		else if(v.getId() == R.id.ptz_zoomout)
		{
			if(mv.getAction() == MotionEvent.ACTION_DOWN)
			{
				if(LockZoom == false)
				{	
					setPTZ ("zoomout");
				}	
				LockZoom = true;
			}
			else if(mv.getAction() == MotionEvent.ACTION_UP)
			{
				setPTZ ("zoomstop");
				LockZoom = false;
			}	
		}
		// Consumes every event on these buttons so the matching ACTION_UP reaches this listener.
		return true;
	}
	
	public static void Toastshow(Context contex, String string)
	{	    
		// Builds the toast once with the first context given, then only updates its text.
		if(mToast == null)
		{
			mToast = Toast.makeText(contex, string, Toast.LENGTH_SHORT);
		}		
		else
		{	     
			mToast.setText(string);
		}			
		mToast.show();		
	}
	
	private void setPTZ(String strAction)
	{	
		// Resolves the channel of view gSelectView on the current page and sends the action to
		// mNvr. Every action except zoomstop is shown in a toast.
		int channel = ((RentavelSplitFragment)
				mPagerAdapter.getItem(mCurrentPage)).mChannelViews[gSelectView].getChannel();
		mNvr.setPTZ (channel,strAction);

		if (strAction.equals ("zoomstop") == false)
			Toastshow (mContext, strAction);
	}
	//endregion
	
	private void showSelectPointDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.select_preset_point);
		// -1 leaves no item preselected, and tapping an item fires pointSelected.
		builder.setSingleChoiceItems(mPresetPoints, -1, pointSelected);
		
		builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	DialogInterface.OnClickListener pointSelected = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick (DialogInterface dialog, int which)
		{
			// which indexes mPresetPoints. The chosen name is sent to the channel of the selected
			// view and shown in a toast.
			int channel = ((RentavelSplitFragment)
					mPagerAdapter.getItem(mCurrentPage)).mChannelViews[gSelectView].getChannel();
			mNvr.setPTZPresetPoint (channel, mPresetPoints[which]);

			Toast.makeText (mContext, mPresetPoints[which], Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		}
	};

	/** Leaves PTZ mode and lets the pager be swiped again */
    private void goNormalMode()
	{
        // Hides the PTZ bar and tells the fragment only when PTZ mode was on.
        if(bIsPTZMod == true)
		{   
        	mPTZLayout.setVisibility(View.GONE);
        	bIsPTZMod = false;
        	mFragment.IsClosePTZ();
		}
		if(bIsShowMenu == true && mFavoriteMode == false)
		{   
			mBtnLayout.setVisibility(View.VISIBLE);
		}	
		if(pagerStrip != null)
			pagerStrip.setVisibility(View.VISIBLE);
		
		// A listener that returns false lets touches reach the pager again, so it can be swiped.
		mViewPager.setOnTouchListener (new View.OnTouchListener()
			{
				@Override
				public boolean onTouch (View v, MotionEvent event)
				{
					return false;
				}
			});
    }

    private void goPTZMode ()
    {
    	bIsPTZMod = true;
    	if (pagerStrip != null)
		{
			pagerStrip.setVisibility (View.INVISIBLE);
		}
    	// Returning true consumes every touch, so the pager's own onTouchEvent never runs and it
    	// cannot be swiped during PTZ control.
    	mViewPager.setOnTouchListener (new View.OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
    }
    
	@Override
	public void onFlingJoyseickToMove(int isRotation, int axisX, int axisY)
	{}
    
	@Override
	public boolean JudgePTZJoyseick()
	{
		// Returns true when the selected channel's vendor string matches one of a fixed set. For
		// one vendor, only two model strings qualify. Any other value returns false.
		int channel = ((RentavelSplitFragment)
				mPagerAdapter.getItem(mCurrentPage)).mChannelViews[gSelectView].getChannel();
		String chVendor = mNvr.getChVendor(channel);
		String chModel = mNvr.getChModel(channel);

		if(chVendor.equals ("VIVOTEK") == true) return true;
		if(chVendor.equals ("Brickcom Corporation") == true)
		{
			if (chModel.equals ("OSD-040D") == true) return true;
			if (chModel.equals ("OSD-200A 20XP") == true) return true;
		}
		if(chVendor.equals ("AXIS") == true)  return true;
		if(chVendor.equals ("3S") == true) return true;
		if(chVendor.equals ("DYNACOLOR") == true) return true;
		if(chVendor.equals ("GRUNDIG") == true) return true;
		if(chVendor.equals ("HIKVISION") == true) return true;
		if(chVendor.equals ("CANON") == true) return true;
		
		return false;	    
	}
	
	@Override
	public void onFlingToUp ()
	{
		try
		{
			// Each fling sends the opposite direction, e.g. a fling up sends down. A failure in
			// setPTZ, such as gSelectView being -1, is dropped.
			setPTZ ("down");
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public void onFlingToDown ()
	{
		try
		{
			setPTZ ("up");
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onFlingToLeft ()
	{
		try
		{
			setPTZ ("right");
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onFlingToRight ()
	{
		try
		{
			setPTZ ("left");
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onFlingToStop ()
	{
		try
		{
			// Waits 500 ms on the calling thread before sending stop.
			Thread.sleep (500);
		}
		catch (InterruptedException e)
		{
		}
		
		setPTZ ("stop");
	}

	@Override
	public void onZoomIn()
	{
		setPTZ ("zoomin");
	}

	@Override
	public void onZoomOut()
	{
		setPTZ ("zoomout");
	}

	@Override
	public void onStopZoom()
	{
		try
		{
			// Waits 500 ms on the calling thread before sending zoomstop.
			Thread.sleep(500);
		}
		catch (InterruptedException e) {
		}
		setPTZ ("zoomstop");
	}

	@Override
	public void onFlingJoyseickToStop ()
	{
		setPTZ ("stop");
	}
	
	@Override
	public void setSelectView (int mSelectView)
	{
		gSelectView = mSelectView;	
	}
	
	@Override
	public void onStopSetDefault ()
	{
		// Clears the selection and restores a pass-through pager listener so swiping works again.
		gSelectView = -1;
		mViewPager.setOnTouchListener (new View.OnTouchListener()
		{
			@Override
			public boolean onTouch (View v, MotionEvent event)
			{
				return false;
			}
		});
	}

	@Override
	public void onDoubleClick(int index, int IsDouble)
	{}
	
	@Override
	public boolean IsSliding ()
	{
		// Lets the fragment ask whether the slide show is running.
		return mSliding;
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		// Back is ignored while sliding. Otherwise the current fragment is stopped before
		// finishing.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{   
			// Do not exit while sliding is enabled.
			if (mSliding) return false;

			mFragment = (RentavelSplitFragment) mPagerAdapter.getItem(mCurrentPage);
			mFragment.stop();			
		    finish();
		}

		return false;
	}
	
	@Override
	public int getSelectView()
	{
		return gSelectView;
	}
}
