/*
 * Shows one live camera channel at a time from a favorite list entry passed in the intent, using a
 * ViewPager with one RentavelLiveFragment page per node in the entry's node list. The current page
 * index selects the node, and that node gives the NVR id and channel used for PTZ, audio, two-way
 * audio and snapshot calls. The VIEW_MODE field decides which buttons, touch handling and options
 * menu apply, and goCurrentMode applies it. onConfigurationChanged rebuilds the whole layout and
 * adapter and resets the mode to NORMAL. Gesture callbacks from the live fragment either send PTZ
 * commands to the NVR or move the panomorph view in the player, depending on IsPanomorpTouch, and
 * the split-mode menu items hand off to SplitViewActivity.
 */
package com.Generic.NVRMobileV2.app.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.RentavelFavoriteListEntry;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.fragment.SnapshotDialog;
import com.Generic.NVRMobileV2.components.RentavelLiveFragment;
import com.Generic.NVRMobileV2.components.RentavelLiveFragmentCallback;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.node.RentavelNvrPresetPointCallback;
import com.Generic.NVRMobileV2.util.LanguageUtil;
import com.Generic.NVRMobileV2.widget.SixGestureDetector;
import com.Generic.utils.ViewPagerSlideShow;
import com.rentavel.ffmpeg.FfmpegBasePlayer;
import com.rentavel.ffmpeg.FfmpegImageViewPlayerSingle;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the tab and PTZ buttons, the touch listener for the hold-to-zoom
 * buttons, the gesture listener and the live fragment callback, so one instance receives all
 * control input.
 */
@SuppressLint("InflateParams")
public class SingleViewActivity extends FragmentActivity implements View.OnClickListener,
        SixGestureDetector.SixGestureDetectorListener, View.OnTouchListener, RentavelLiveFragmentCallback {

    /**
     * Bundle keys for whether the button bar is shown and whether live audio is on;
     * onSaveInstanceState writes them and onCreate reads them back.
     */
    public static final String KEY_Live_TAB = "tab";
    public static final String KEY_Live_AUDIO = "audio";

    /**
     * 螢幕狀態
     */
    private enum ScreenType {
        /**
         * PORTRAIT uses activity_single_view with the button bar shown; LANDSCAPE_NORMAL uses
         * activity_single_view_land, which also holds the full-screen overlay controls.
         */
        PORTRAIT,
        LANDSCAPE_NORMAL
    }

    /**
     * 顯示狀態
     */
    private enum VIEW_MODE {
        /**
         * NORMAL allows page swiping and digital zoom; PTZ and PANOMORP block swiping and switch
         * the fragment to PTZ touch handling; SLIDE pages automatically with audio forced off.
         */
        NORMAL,
        PTZ,
        SLIDE,
        PANOMORP
    }

    private Context mContext;
    /**
     * Static so every call to Toastshow reuses one toast and replaces its text, instead of
     * queueing a new toast for each PTZ command.
     */
    private static Toast mToast;

    private ViewPager mViewPager;
    private SingleViewPagerAdapter mPagerAdapter;
    private ViewPagerSlideShow mSlideShow;
    /**
     * Index into the list entry's node list; it is the ViewPager item and selects mNvr and
     * mChannel.
     */
    private int mCurrentPage;
    private PagerTabStrip mPagerStrip;

    private LinearLayout mBtnLayout, mPTZLayout;
    private ImageButton mBtnSnapshot, mBtnPTZ, mBtnAudio, mBtnPanomorp;

    private ImageButton mPtzZoomIn, mPtzZoomOut, mPtzHome, mPtzPreset, mPtzPtz;
    private RelativeLayout mFullScreenLayout;
    private ImageButton mFullOff, mFullLeft, mFullRight;

    /**
     * Static, so it holds the type of the most recently built layout; onPrepareOptionsMenu reads
     * it to pick a menu resource.
     */
    private static ScreenType sScreenType;

    /**
     * True when the bottom button bar should be visible; onConfigurationChanged sets it from
     * orientation and the arrow menu items toggle it.
     */
    private boolean mTabShow;
    private VIEW_MODE mViewMode = VIEW_MODE.NORMAL;
    /**
     * Whether live audio is on for the current page; it is reset to false on each page change and
     * on entering slide mode.
     */
    private boolean mAudio = false;

    /**
     * NVR and channel of the current page, resolved from the node entry at mCurrentPage;
     * onPageSelected resolves them again for each new page.
     */
    private RentavelNvr mNvr;
    private int mChannel;
    private RentavelFavoriteListEntry mListEntry;
    /**
     * Preset names from the last getPTZPresetPos callback; the selection dialog's item index is an
     * index into this array.
     */
    private String[] mPresetPoints = null;
    /**
     * Set while a zoom button is held, so repeated ACTION_DOWN events send only one zoom command
     * until ACTION_UP.
     */
    private boolean LockZoom = false;
    private RentavelLiveFragment mFragment;

    /**
     * IsPanomorp is set only through setPanomorp; IsPanomorpTouch is true only in PANOMORP mode
     * and makes gesture callbacks move the player view instead of sending PTZ commands.
     */
    private boolean IsPanomorp = false;
    private boolean IsPanomorpTouch = false;
    /**
     * PanomorpIndex is the view index passed to the player with each touch move or zoom; MoveX and
     * MoveY hold the last fling offsets, 20 or -20 per axis, and are reset to 0 on stop.
     */
    private int PanomorpIndex = 0;
    private int MoveX = 0;
    private int MoveY = 0;

    /**
     * Holds this activity for onPageSelected, where "this" inside the anonymous listener would
     * refer to the listener instead.
     */
    private RentavelLiveFragmentCallback mCallback = null;

    /**
     * Whether the current channel reports audio; the audio button toggles mAudio only when this is
     * true.
     */
    private boolean isAudioEnable = false;

    /**
     * Raw list entry JSON from the intent, kept so setSplitMode can pass it unchanged to
     * SplitViewActivity.
     */
    private String listEntryString = null;
    /**
     * Support is true when the NVR returns a two-way audio path for the channel; bIsTwoWayAudio is
     * the user's on/off choice, passed to the fragment's start and onTwoWayAudio.
     */
    private boolean bIsSupportTwoWayAudio = false;
    private boolean bIsTwoWayAudio = false;

    /**
     * Created during field initialization on the main thread, so the posted snapshot polls run on
     * the main thread's looper.
     */
    private Handler mSnapshotHandler = new Handler();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mAudio survives recreation this way; mTabShow is also read back in onCreate, but
        // onConfigurationChanged then sets it again from orientation.
        outState.putBoolean(KEY_Live_TAB, mTabShow);
        outState.putBoolean(KEY_Live_AUDIO, mAudio);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources for this activity are looked up through the context that LanguageUtil returns
        // for the base context.
        super.attachBaseContext(LanguageUtil.attachBaseContext(base));
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while live video is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;

        if (savedInstanceState != null) {
            mTabShow = savedInstanceState.getBoolean(KEY_Live_TAB, false);
            mAudio = savedInstanceState.getBoolean(KEY_Live_AUDIO, false);
        }

        Intent intent = getIntent();
        // The "channel" extra is the page index into the entry's node list, not an NVR channel
        // number; the NVR channel comes from favorite_nvr_ch.
        mCurrentPage = intent.getIntExtra("channel", 0);

        // If the requested page cannot be read, for example an index past the end of the node
        // list, the whole lookup is retried with page 0; if that also fails with a JSON error, the
        // first exception is printed and finish() is called.
        try {
            listEntryString = getIntent().getStringExtra("list_entry");
            JSONObject currentEntry;
            mListEntry = new RentavelFavoriteListEntry(new JSONObject(listEntryString));
            JSONArray nodeList = mListEntry.getNodeListArray();
            currentEntry = nodeList.getJSONObject(mCurrentPage);
            String id = currentEntry.getString("favorite_nvr_id");
            mChannel = currentEntry.getInt("favorite_nvr_ch");
            mNvr = RentavelApplication.getInstance().getNvrPool().getNvrById(id);
        } catch (Exception e) {
            try {
                mCurrentPage = 0;
                JSONObject currentEntry;
                mListEntry = new RentavelFavoriteListEntry(new JSONObject(listEntryString));
                JSONArray nodeList = mListEntry.getNodeListArray();
                currentEntry = nodeList.getJSONObject(mCurrentPage);
                String id = currentEntry.getString("favorite_nvr_id");
                mChannel = currentEntry.getInt("favorite_nvr_ch");
                mNvr = RentavelApplication.getInstance().getNvrPool().getNvrById(id);
            } catch (JSONException e1) {
                e.printStackTrace();
                finish();
            }
        }

        // The action bar title is the favorite list's name; home-as-up is handled in
        // onOptionsItemSelected by stopping the stream and finishing.
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(mListEntry.getListName());
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME);

        mCallback = this;

        // Publishes the current NVR on the application; outside favorite mode the NVR is also set
        // to split mode 1 with this page as its single-view page.
        RentavelApplication.getInstance().setNvr(mNvr);

        if (!RentavelApplication.getInstance().IsFavoriteMode) {
            RentavelApplication.getInstance().getNvr().setSplitMode(1);
            RentavelApplication.getInstance().getNvr().setSinglePager(mCurrentPage);
        }

        // Two-way audio support is decided per channel by whether a path exists; onPageSelected
        // repeats this check for each new page.
        String bsUri = mNvr.getTwoWayAudioPath(mChannel, false);
        if (bsUri != null) {
            bIsSupportTwoWayAudio = true;
        } else {
            bIsSupportTwoWayAudio = false;
        }


        // Builds the layout, adapter and mode through the same path as a real configuration
        // change, which also starts the current fragment.
        onConfigurationChanged(this.getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every rebuild starts in NORMAL mode with the slideshow stopped and the action bar shown,
        // which ends any full-screen, PTZ, slide or panomorph state.
        mViewMode = VIEW_MODE.NORMAL;
        if (mSlideShow != null) {
            mSlideShow.stopSlideShow();
        }
        getActionBar().show();

        // Orientation is read from the application's config object, not from newConfig; portrait
        // shows the button bar and landscape hides it by default.
        if (RentavelApplication.getInstance().getAppConfig().orientation == Configuration.ORIENTATION_PORTRAIT) {
            sScreenType = ScreenType.PORTRAIT;
            setContentView(R.layout.activity_single_view);
            mTabShow = true;

        } else {
            sScreenType = ScreenType.LANDSCAPE_NORMAL;
            setContentView(R.layout.activity_single_view_land);
            mTabShow = false;
        }

        mPTZLayout = findViewById(R.id.ptz_layout);
        mPtzZoomIn = findViewById(R.id.ptz_zoomin);
        mPtzZoomOut = findViewById(R.id.ptz_zoomout);
        mPtzHome = findViewById(R.id.ptz_home);
        mPtzPreset = findViewById(R.id.ptz_preset);
        mBtnLayout = findViewById(R.id.tab_layout);
        mBtnSnapshot = findViewById(R.id.tab_snapshot);
        mBtnPTZ = findViewById(R.id.tab_ptz);
        mBtnAudio = findViewById(R.id.tab_audio);

        // The zoom buttons use touch rather than click, so zoom runs while a button is pressed and
        // stops on release.
        mPtzZoomIn.setOnTouchListener(this);
        mPtzZoomOut.setOnTouchListener(this);

        mPtzHome.setOnClickListener(this);
        mPtzPreset.setOnClickListener(this);
        mBtnSnapshot.setOnClickListener(this);
        mBtnPTZ.setOnClickListener(this);
        mBtnAudio.setOnClickListener(this);

        // The full-screen overlay, its buttons and the PTZ-panel button exist only in the
        // landscape layout, so they are looked up and wired only there.
        if (sScreenType == ScreenType.LANDSCAPE_NORMAL) {
            mFullScreenLayout = findViewById(R.id.fullscreen_layout);
            mPtzPtz = findViewById(R.id.ptz_ptz);
            mFullOff = findViewById(R.id.btn_full_off);
            mFullLeft = findViewById(R.id.btn_left);
            mFullRight = findViewById(R.id.btn_right);
            mPtzPtz.setOnClickListener(this);
            mFullOff.setOnClickListener(this);
            mFullLeft.setOnClickListener(this);
            mFullRight.setOnClickListener(this);
        }

        //根據Android版本決定是否開啟全景魚眼功能
        mBtnPanomorp = findViewById(R.id.tab_panomorp);
        mBtnPanomorp.setOnClickListener(this);


        // The panomorph button is shown only when the application flag reports that the Android
        // version supports it.
        if (RentavelApplication.getInstance().AndroidVersionSupportIMV) {
            mBtnPanomorp.setVisibility(View.VISIBLE);
        } else {
            mBtnPanomorp.setVisibility(View.GONE);
        }

        mViewPager = findViewById(R.id.single_viewpager_fragment);

        mPagerStrip = findViewById(R.id.pager_tab_strip);
        mPagerStrip.setTabIndicatorColorResource(R.color.blue);

        // The previous adapter gets refreshFragment() and is dropped before a new one is created
        // for the new layout's ViewPager.
        if (mPagerAdapter != null) {
            mPagerAdapter.refreshFragment();
            mPagerAdapter = null;
        }

        mPagerAdapter = new SingleViewPagerAdapter(getSupportFragmentManager(), mListEntry);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(mCurrentPage);

        int slideInterval = RentavelApplication.getInstance().getSlideInterval();
        // The slide interval setting is in seconds and is converted to milliseconds, so 5 gives
        // 5000 ms. mViewPagerListener is handed to the slideshow helper rather than set on the
        // ViewPager here.
        mSlideShow = new ViewPagerSlideShow(mViewPager, slideInterval * 1000L, mViewPagerListener);
        goCurrentMode();

        // The current page's fragment is taken from the adapter, given this activity as its
        // callback and started with the saved audio and two-way choices.
        mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setCallback(this);
        mFragment.start(mAudio, bIsTwoWayAudio);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the current mode and restarts the page's fragment; onPause stops it, so the
        // stream runs only between these two calls.
        goCurrentMode();
        mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setCallback(this);
        if (RentavelApplication.getInstance().AndroidVersionSupportIMV) {
            mBtnPanomorp.setVisibility(View.VISIBLE);
        } else {
            mBtnPanomorp.setVisibility(View.GONE);
        }
        mFragment.start(mAudio, bIsTwoWayAudio);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the slideshow and the current page's fragment.
        mSlideShow.stopSlideShow();
        mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: audio off, the slideshow stopped and dropped, then the adapter's
        // fragments refreshed and the adapter dropped, followed by a garbage collection request.
        mAudio = false;
        mSlideShow.stopSlideShow();
        mSlideShow = null;
        mPagerAdapter.refreshFragment();
        mPagerAdapter = null;
        System.gc();
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @SuppressLint("PrivateResource")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt from scratch on every invalidateOptionsMenu call. The resource is
        // chosen by layout, then in landscape by mTabShow (the down-arrow menu when the bar shows,
        // the up-arrow menu when it is hidden), then by slide mode and by two-way support and
        // state. Slide mode has no two-way-on variant because entering slide turns two-way audio
        // off.
        menu.clear();

        if (sScreenType == ScreenType.LANDSCAPE_NORMAL) {
            if (mTabShow) {
                if (mViewMode == VIEW_MODE.SLIDE) {
                    if (bIsSupportTwoWayAudio) {
                        getMenuInflater().inflate(R.menu.single_view_land_down_slide_on_twoway_off, menu);
                    } else {
                        getMenuInflater().inflate(R.menu.single_view_land_down_slide_on_twoway_disable, menu);
                    }
                } else {
                    if (bIsSupportTwoWayAudio) {
                        if (bIsTwoWayAudio) {
                            getMenuInflater().inflate(R.menu.single_view_land_down_slide_off_twoway_on, menu);
                        } else {
                            getMenuInflater().inflate(R.menu.single_view_land_down_slide_off_twoway_off, menu);
                        }
                    } else {
                        getMenuInflater().inflate(R.menu.single_view_land_down_slide_off_twoway_disable, menu);
                    }
                }
            } else {
                if (mViewMode == VIEW_MODE.SLIDE) {
                    if (bIsSupportTwoWayAudio) {
                        getMenuInflater().inflate(R.menu.single_view_land_up_slide_on_twoway_off, menu);
                    } else {
                        getMenuInflater().inflate(R.menu.single_view_land_up_slide_on_twoway_disable, menu);
                    }
                } else {
                    if (bIsSupportTwoWayAudio) {
                        if (bIsTwoWayAudio) {
                            getMenuInflater().inflate(R.menu.single_view_land_up_slide_off_twoway_on, menu);
                        } else {
                            getMenuInflater().inflate(R.menu.single_view_land_up_slide_off_twoway_off, menu);
                        }
                    } else {
                        getMenuInflater().inflate(R.menu.single_view_land_up_slide_off_twoway_disable, menu);
                    }
                }
            }
        } else {
            if (mViewMode == VIEW_MODE.SLIDE) {
                if (bIsSupportTwoWayAudio) {
                    getMenuInflater().inflate(R.menu.single_view_slide_on_twoway_off, menu);
                } else {
                    getMenuInflater().inflate(R.menu.single_view_slide_on_twoway_disable, menu);
                }
            } else {
                if (bIsSupportTwoWayAudio) {
                    if (bIsTwoWayAudio) {
                        getMenuInflater().inflate(R.menu.single_view_slide_off_twoway_on, menu);
                    } else {
                        getMenuInflater().inflate(R.menu.single_view_slide_off_twoway_off, menu);
                    }
                } else {
                    getMenuInflater().inflate(R.menu.single_view_slide_off_twoway_disable, menu);
                }
            }
        }
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Up navigation stops the current stream before finishing.
        if (item.getItemId() == android.R.id.home) {
            mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
            mFragment.stop();
            finish();

        } else if (item.getItemId() == R.id.slide) {
            // Slide toggles; entering it first turns off two-way audio and live audio in the
            // fragment, then goCurrentMode starts the slideshow.
            if (mViewMode == VIEW_MODE.SLIDE) {
                mViewMode = VIEW_MODE.NORMAL;
            } else {
                mViewMode = VIEW_MODE.SLIDE;
                bIsTwoWayAudio = false;
                mFragment.onTwoWayAudio(bIsTwoWayAudio);
                mAudio = false;
                mFragment.setAudio(mAudio);
            }
            goCurrentMode();

        } else if (item.getItemId() == R.id.arrow_up) {
            // Shows the button bar and swaps the menu to the down arrow.
            mTabShow = true;
            mBtnLayout.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.arrow_down) {
            // Hides the button bar and swaps the menu to the up arrow; PTZ or panomorph mode also
            // drops back to NORMAL.
            mTabShow = false;
            mBtnLayout.setVisibility(View.INVISIBLE);
            invalidateOptionsMenu();

            if (mViewMode == VIEW_MODE.PTZ) {
                mViewMode = VIEW_MODE.NORMAL;
                goCurrentMode();
            }

            if (mViewMode == VIEW_MODE.PANOMORP) {
                mViewMode = VIEW_MODE.NORMAL;
                goCurrentMode();
            }
        } else if (item.getItemId() == R.id.action_full) {
            // Full screen leaves PTZ or panomorph mode, hides the action bar, tab strip, button
            // bar and PTZ panel, and shows the landscape overlay with exit and previous/next
            // buttons; btn_full_off in onClick brings back the action bar and strip.
            mTabShow = false;
            invalidateOptionsMenu();

            if (mViewMode == VIEW_MODE.PTZ) {
                mViewMode = VIEW_MODE.NORMAL;
                goCurrentMode();
            }

            if (mViewMode == VIEW_MODE.PANOMORP) {
                mViewMode = VIEW_MODE.NORMAL;
                goCurrentMode();
            }
            Objects.requireNonNull(getActionBar()).hide();
            mPagerStrip.setVisibility(View.GONE);
            mBtnLayout.setVisibility(View.GONE);
            mPTZLayout.setVisibility(View.GONE);
            mFullScreenLayout.setVisibility(View.VISIBLE);

            mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
            mFragment.setDigitalZoomOnTouch();
        } else if (item.getItemId() == R.id.action_split2) {
            // The current split count comes from the application in favorite mode and from the NVR
            // otherwise; choosing the count already in use does nothing.
            int splitMode = RentavelApplication.getInstance().IsFavoriteMode ?
                    RentavelApplication.getInstance().getSplitMode() : RentavelApplication.getInstance().getNvr().getSplitMode();
            if (splitMode != 2) {
                goNormalMode();
                setSplitMode(2);
            }

        } else if (item.getItemId() == R.id.action_split4) {
            int splitMode = RentavelApplication.getInstance().IsFavoriteMode ?
                    RentavelApplication.getInstance().getSplitMode() : RentavelApplication.getInstance().getNvr().getSplitMode();
            if (splitMode != 4) {
                goNormalMode();
                setSplitMode(4);
            }
        } else if (item.getItemId() == R.id.action_split6) {
            int splitMode = RentavelApplication.getInstance().IsFavoriteMode ?
                    RentavelApplication.getInstance().getSplitMode() : RentavelApplication.getInstance().getNvr().getSplitMode();
            if (splitMode != 6) {
                goNormalMode();
                setSplitMode(6);
            }
        } else if (item.getItemId() == R.id.twoway_audio) {
            // Two-way audio is ignored in slide mode; otherwise it toggles and the menu is rebuilt
            // to show the new state.
            if (mViewMode == VIEW_MODE.SLIDE) {
                return true;
            }
            bIsTwoWayAudio = !bIsTwoWayAudio;
            mFragment.onTwoWayAudio(bIsTwoWayAudio);
            invalidateOptionsMenu();
        }
        return true;
    }

    /**
     * Stops this page's stream, turns the single-view page into the split-view page that contains
     * it, stores the split mode and that page, then opens SplitViewActivity with the same list
     * entry and finishes. Example: page 5 with splitMode 4 gives 5 / 4 = 1; pages 0 and 1 give
     * page 0.
     */
    private void setSplitMode(int splitMode) {
        mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.stop();

        int nvrPage = 0;
        if (mCurrentPage > 1) {
            nvrPage = mCurrentPage / splitMode;
        }

        RentavelApplication.getInstance().setSplitMode(splitMode);

        // The split page goes to the NVR outside favorite mode and to the application's
        // FavoriteModeSplitPage in favorite mode.
        if (!RentavelApplication.getInstance().IsFavoriteMode) {
            RentavelApplication.getInstance().getNvr().setSplitPager(nvrPage);
        } else {
            RentavelApplication.getInstance().FavoriteModeSplitPage = nvrPage;
        }

        Intent intent = new Intent(mContext, SplitViewActivity.class);
        intent.putExtra("favorite_mode", false);
        intent.putExtra("list_entry", listEntryString);

        startActivity(intent);
        finish();
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ptz_home:
                setPTZ("home");
                break;


            case R.id.ptz_preset:
                // Preset names arrive asynchronously through the callback; the selection dialog
                // opens only after they are stored.
                mNvr.getPTZPresetPos(mChannel, new RentavelNvrPresetPointCallback() {

                    @Override
                    public void onGetPresetPointNames(String[] names) {
                        mPresetPoints = names;
                        showSelectPointDialog();
                    }
                });
                break;
            case R.id.ptz_ptz:
                // The landscape PTZ-panel button returns from PTZ mode to NORMAL.
                mViewMode = VIEW_MODE.NORMAL;
                goCurrentMode();
                break;
            case R.id.tab_ptz:
                // A click in PTZ mode turns PTZ off. PTZ can be entered only from NORMAL and only
                // when the channel has PTZ enabled, so clicks in slide or panomorph mode just
                // reapply the current mode.
                if (mViewMode == VIEW_MODE.PTZ) {
                    mViewMode = VIEW_MODE.NORMAL;
                } else if (mViewMode == VIEW_MODE.NORMAL && mNvr.getPTZEnable(mChannel)) {
                    mViewMode = VIEW_MODE.PTZ;
                }
                goCurrentMode();
                break;
            case R.id.tab_panomorp:
                // Leaving panomorph mode outside favorite mode asks the fragment to update its
                // coordinates and the NVR to write its memory to XML. Entering needs NORMAL mode
                // and IsPanomorp, which is set through setPanomorp.
                if (mViewMode == VIEW_MODE.PANOMORP) {
                    IsPanomorpTouch = false;
                    mViewMode = VIEW_MODE.NORMAL;

                    if (!RentavelApplication.getInstance().IsFavoriteMode) {
                        mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
                        mFragment.UpdataCoordinate();
                        mNvr.WriteMemoryToXml();
                    }
                } else if (mViewMode == VIEW_MODE.NORMAL && IsPanomorp) {
                    IsPanomorpTouch = true;
                    mViewMode = VIEW_MODE.PANOMORP;
                }
                goCurrentMode();
                break;
            case R.id.tab_audio:
                // Audio toggles only outside slide mode and when the channel has audio, and the
                // icon follows the new state.
                if (mViewMode != VIEW_MODE.SLIDE && isAudioEnable) {
                    mAudio = !mAudio;
                    mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
                    mFragment.setAudio(mAudio);
                    if (mAudio)
                        mBtnAudio.setImageResource(R.drawable.audio_on);
                    else
                        mBtnAudio.setImageResource(R.drawable.audio_off);
                }
                break;
            case R.id.tab_snapshot:
                // No snapshot is taken in slide mode; otherwise CreateGetSnapshot polls the
                // current fragment for an image.
                if (mViewMode != VIEW_MODE.SLIDE) {
                    mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
                    CreateGetSnapshot();
                }
                break;
            // Leaving full screen brings back the action bar and tab strip, hides the overlay and
            // sets the current fragment back to digital zoom touch.
            case R.id.btn_full_off:
                getActionBar().show();
                mPagerStrip.setVisibility(View.VISIBLE);
                mFullScreenLayout.setVisibility(View.INVISIBLE);
                mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
                mFragment.setDigitalZoomOnTouch();
                break;

            case R.id.btn_left:
                // Previous and next wrap around: left from page 0 goes to getCount() - 1, and
                // right from the last page goes to 0.
                int page = mCurrentPage - 1;
                if (page < 0) {
                    page = mPagerAdapter.getCount() - 1;
                }

                mViewPager.setCurrentItem(page);
                break;
            case R.id.btn_right:
                int page1 = mCurrentPage + 1;
                if (page1 >= mPagerAdapter.getCount()) {
                    page1 = 0;
                }
                mViewPager.setCurrentItem(page1);
                break;
            default:
                break;
        }
    }


    /**
     * Runs 250 ms after LockImage and removes any pending copy of itself. If the fragment has a
     * last image it shows it in a SnapshotDialog; otherwise it posts itself again 250 ms later and
     * keeps polling until an image is available.
     */
    private final Runnable GetSnapshot = new Runnable() {

        @Override
        public void run() {
            DeleteGetSnapshot();

            Bitmap LastImage = mFragment.getLastImage();

            if (LastImage != null) {
                new SnapshotDialog(mContext, LastImage).show();
            } else {
                mSnapshotHandler.postDelayed(GetSnapshot, 250);
            }
        }
    };

    /**
     * Cancels any pending poll so that only one runs, asks the fragment to lock its current image,
     * then schedules the first poll.
     */
    private void CreateGetSnapshot() {
        DeleteGetSnapshot();

        mFragment.LockImage();
        mSnapshotHandler.postDelayed(GetSnapshot, 250);
    }

    private void DeleteGetSnapshot() {
        mSnapshotHandler.removeCallbacks(GetSnapshot);
    }

    /**
     * The dialog's item index picks the preset name, which is passed to setPTZPresetPoint for the
     * current channel and shown in a toast.
     */
    DialogInterface.OnClickListener pointSelected = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mNvr.setPTZPresetPoint(mChannel, mPresetPoints[which]);
            Toast.makeText(mContext, mPresetPoints[which], Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hold-to-zoom: ACTION_DOWN sends one zoom command, and LockZoom blocks repeats until
        // ACTION_UP sends zoomstop and clears it. Zoom in and zoom out share LockZoom, so pressing
        // one while the other is held sends nothing until release. Returning true consumes every
        // event on these buttons.
        if (v.getId() == R.id.ptz_zoomin) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!LockZoom) setPTZ("zoomin");
                LockZoom = true;

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                setPTZ("zoomstop");
                LockZoom = false;
            }

        } else if (v.getId() == R.id.ptz_zoomout) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!LockZoom)
                    setPTZ("zoomout");
                LockZoom = true;

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                setPTZ("zoomstop");
                LockZoom = false;
            }
        }

        return true;
    }

    private void goCurrentMode() {
        // Rebuilds the menu first so its items match the mode being applied.
        invalidateOptionsMenu();
        switch (mViewMode) {
            case NORMAL:
                goNormalMode();
                break;
            case PTZ:
                goPTZMode();
                break;
            case SLIDE:
                goSlideMode();
                break;
            case PANOMORP:
                goPanomorpMode();
                break;
            default:
                break;
        }
    }

    /**
     * NORMAL mode: the snapshot icon is disabled when isSip reports true for the channel, PTZ and
     * panomorph icons follow availability, panomorph touch is off with view index 0, and the audio
     * icon and isAudioEnable follow the channel's audio support. The ViewPager touch listener
     * returns false so swipes reach the pager, and the fragment goes back to digital zoom touch.
     */
    private void goNormalMode() {
        mSlideShow.stopSlideShow();

        if (mNvr.isSip(mChannel, 0)) {
            mBtnSnapshot.setImageResource(R.drawable.snapshot_disable);
        } else {
            mBtnSnapshot.setImageResource(R.drawable.snapshot);
        }

        if (mNvr.getPTZEnable(mChannel)) {
            mBtnPTZ.setImageResource(R.drawable.ptz_off);
        } else {
            mBtnPTZ.setImageResource(R.drawable.ptz_disable);
        }
        if (IsPanomorp) {
            mBtnPanomorp.setImageResource(R.drawable.panomorph_off);
        } else {
            mBtnPanomorp.setImageResource(R.drawable.panomorph_dis);
        }
        IsPanomorpTouch = false;
        PanomorpIndex = 0;

        if (mNvr.isAudioEnable(mChannel)) {
            if (mAudio)
                mBtnAudio.setImageResource(R.drawable.audio_on);
            else
                mBtnAudio.setImageResource(R.drawable.audio_off);
            isAudioEnable = true;
        } else {
            mBtnAudio.setImageResource(R.drawable.audio_off_d);
            isAudioEnable = false;
        }

        if (mTabShow)
            mBtnLayout.setVisibility(View.VISIBLE);
        else
            mBtnLayout.setVisibility(View.INVISIBLE);

        mPTZLayout.setVisibility(View.INVISIBLE);
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        mPagerStrip.setVisibility(View.VISIBLE);
        mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setDigitalZoomOnTouch();
    }

    /**
     * Uses the same icon rules as NORMAL, except that snapshot is enabled and PTZ shows on. The
     * PTZ panel and button bar are shown and the strip is hidden, a ViewPager touch listener that
     * returns true stops page swipes, and the fragment switches to PTZ touch handling.
     */
    private void goPTZMode() {
        mSlideShow.stopSlideShow();

        mBtnSnapshot.setImageResource(R.drawable.snapshot);
        mBtnPTZ.setImageResource(R.drawable.ptz_on);
        if (IsPanomorp) {
            mBtnPanomorp.setImageResource(R.drawable.panomorph_off);
        } else {
            mBtnPanomorp.setImageResource(R.drawable.panomorph_dis);
        }
        if (mNvr.isAudioEnable(mChannel)) {
            if (mAudio)
                mBtnAudio.setImageResource(R.drawable.audio_on);
            else
                mBtnAudio.setImageResource(R.drawable.audio_off);
            isAudioEnable = true;
        } else {
            mBtnAudio.setImageResource(R.drawable.audio_off_d);
            isAudioEnable = false;
        }

        mBtnLayout.setVisibility(View.VISIBLE);
        mPTZLayout.setVisibility(View.VISIBLE);

        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mPagerStrip.setVisibility(View.INVISIBLE);
        mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setPTZOnTouch();
    }

    /**
     * Starts automatic paging and forces audio off; the snapshot, PTZ, panomorph and audio icons
     * show disabled while swiping stays enabled.
     */
    private void goSlideMode() {
        mSlideShow.startSlideShow();
        mAudio = false;
        mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setAudio(mAudio);

        mBtnAudio.setImageResource(R.drawable.audio_off_d);
        mBtnSnapshot.setImageResource(R.drawable.snapshot_disable);
        mBtnPTZ.setImageResource(R.drawable.ptz_disable);
        mBtnPanomorp.setImageResource(R.drawable.panomorph_dis);

        if (mTabShow)
            mBtnLayout.setVisibility(View.VISIBLE);
        else
            mBtnLayout.setVisibility(View.INVISIBLE);

        mPTZLayout.setVisibility(View.INVISIBLE);
        mViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        mPagerStrip.setVisibility(View.VISIBLE);
        mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setDigitalZoomOnTouch();

    }

    /**
     * Like PTZ mode, it blocks page swipes and switches the fragment to PTZ touch handling. It
     * leaves the visibility of the PTZ panel and button bar unchanged, and it shows panomorph on
     * with PTZ disabled.
     */
    private void goPanomorpMode() {

        if (mNvr.isAudioEnable(mChannel)) {
            if (mAudio)
                mBtnAudio.setImageResource(R.drawable.audio_on);
            else
                mBtnAudio.setImageResource(R.drawable.audio_off);
            isAudioEnable = true;
        } else {
            mBtnAudio.setImageResource(R.drawable.audio_off_d);
            isAudioEnable = false;
        }

        mSlideShow.stopSlideShow();
        mBtnPTZ.setImageResource(R.drawable.ptz_disable);
        mBtnPanomorp.setImageResource(R.drawable.panomorph_on);

        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mPagerStrip.setVisibility(View.INVISIBLE);
        mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
        mFragment.setPTZOnTouch();

    }

    /**
     * Reuses the static toast once it exists, so a burst of commands updates one toast's text; the
     * toast keeps the context from the first call.
     */
    public static void Toastshow(Context context, String text) {
        if (mToast == null) {
            mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
        }
        mToast.show();
    }

    /**
     * Sends a PTZ command string for the current channel and shows it in a toast, except for
     * zoomstop, which is sent on every zoom button release.
     */
    private void setPTZ(String cmd) {
        mNvr.setPTZ(mChannel, cmd);

        if (!cmd.equals("zoomstop")) {
            Toastshow(mContext, cmd);
        }
    }

    /**
     * Passes the joystick PTZ code and its two values straight to the NVR for the current channel.
     */
    private void setPTZ_Joyseick(int PTZ, int Speed, int AUX) {
        mNvr.setPTZ_Joyseick(mChannel, PTZ, Speed, AUX);
    }

    private void showSelectPointDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_preset_point);
        // No item starts checked (-1); tapping an item sends it at once through pointSelected, and
        // Cancel only closes the dialog.
        builder.setSingleChoiceItems(mPresetPoints, -1, pointSelected);
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    private final ViewPager.OnPageChangeListener mViewPagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // mCurrentPage still holds the old page here, so the old fragment is muted and stopped
            // before mCurrentPage moves to position. The new page's fragment then starts with
            // audio off and the current two-way choice. The audio icon set just below uses the old
            // page's NVR and is overwritten later, once the new page's NVR is known.
            mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
            mAudio = false;
            if (mViewMode == VIEW_MODE.SLIDE) {
                mBtnAudio.setImageResource(R.drawable.audio_off_d);
            } else if (mNvr.isAudioEnable(mChannel)) {
                if (mAudio)
                    mBtnAudio.setImageResource(R.drawable.audio_on);
                else
                    mBtnAudio.setImageResource(R.drawable.audio_off);
                isAudioEnable = true;
            } else {
                mBtnAudio.setImageResource(R.drawable.audio_off_d);
                isAudioEnable = false;
            }
            mFragment.setAudio(mAudio);
            mFragment.stop();

            mCurrentPage = position;
            mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
            mFragment.setCallback(mCallback);
            if (RentavelApplication.getInstance().AndroidVersionSupportIMV) {
                mBtnPanomorp.setVisibility(View.VISIBLE);
            } else {
                mBtnPanomorp.setVisibility(View.GONE);
            }
            mFragment.start(mAudio, bIsTwoWayAudio);

            // Outside favorite mode the NVR's remembered single page moves. In both modes the
            // NVR and channel of the new page are looked up again from the list entry (in favorite
            // mode each page can belong to a different NVR).
            if (!RentavelApplication.getInstance().IsFavoriteMode) {
                RentavelApplication.getInstance().getNvr().setSplitMode(1);
                RentavelApplication.getInstance().getNvr().setSinglePager(mCurrentPage);
            }
            try {
                JSONObject currentEntry;
                JSONArray nodeList = mListEntry.getNodeListArray();
                currentEntry = nodeList.getJSONObject(mCurrentPage);
                String id = currentEntry.getString("favorite_nvr_id");
                mChannel = currentEntry.getInt("favorite_nvr_ch");
                mNvr = RentavelApplication.getInstance().getNvrPool().getNvrById(id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Two-way support and the menu are refreshed for the new page's channel.
            String bsUri = mNvr.getTwoWayAudioPath(mChannel, false);
            if (bsUri != null) {
                bIsSupportTwoWayAudio = true;
            } else {
                bIsSupportTwoWayAudio = false;
            }
            invalidateOptionsMenu();

            // Outside NORMAL mode the snapshot, PTZ and audio icons show disabled; in NORMAL mode
            // they follow the new channel. Audio was just set off, so an enabled audio icon is
            // audio_off.
            if (mViewMode == VIEW_MODE.NORMAL) {
                if (mNvr.isSip(mChannel, 0)) {
                    mBtnSnapshot.setImageResource(R.drawable.snapshot_disable);
                } else {
                    mBtnSnapshot.setImageResource(R.drawable.snapshot);
                }
            } else {
                mBtnSnapshot.setImageResource(R.drawable.snapshot_disable);
            }

            if (mViewMode == VIEW_MODE.NORMAL && mNvr.getPTZEnable(mChannel)) {
                mBtnPTZ.setImageResource(R.drawable.ptz_off);
            } else {
                mBtnPTZ.setImageResource(R.drawable.ptz_disable);
            }

            if (mViewMode == VIEW_MODE.NORMAL && mNvr.isAudioEnable(mChannel)) {
                mBtnAudio.setImageResource(R.drawable.audio_off);
                isAudioEnable = true;
            } else {
                mBtnAudio.setImageResource(R.drawable.audio_off_d);
                isAudioEnable = false;
            }
            // Panomorph state is cleared for the new page and comes back only through a call to
            // setPanomorp(true).
            IsPanomorpTouch = false;
            IsPanomorp = false;
            mBtnPanomorp.setImageResource(R.drawable.panomorph_dis);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Decides whether the current channel's camera uses joystick PTZ by matching the channel's
     * vendor string against a fixed list. For one vendor, only two model strings match, and any
     * vendor not in the list returns false.
     */
    @Override
    public boolean JudgePTZJoyseick() {
        String VendorStr = mNvr.getChVendor(mChannel);
        String ModelStr = mNvr.getChModel(mChannel);

        if (VendorStr.equals("VIVOTEK")) {
            return true;
        } else if (VendorStr.equals("Brickcom Corporation")) {
            if (ModelStr.equals("OSD-040D")) {
                return true;
            } else if (ModelStr.equals("OSD-200A 20XP")) {
                return true;
            } else {
                return false;
            }
        } else if (VendorStr.equals("AXIS")) {
            return true;
        } else if (VendorStr.equals("3S")) {
            return true;
        } else if (VendorStr.equals("DYNACOLOR")) {
            return true;
        } else if (VendorStr.equals("GRUNDIG")) {
            return true;
        } else if (VendorStr.equals("HIKVISION")) {
            return true;
        } else if (VendorStr.equals("CANON")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * In panomorph mode each fling handler moves the player view by 20 on one axis and keeps the
     * other axis's last offset. Otherwise it sends the PTZ command for the opposite direction, so
     * flinging up sends "down" and flinging left sends "right".
     */
    @Override
    public void onFlingToUp() {
        if (IsPanomorpTouch) {
            MoveY = 20;
            ((FfmpegBasePlayer) (mFragment.getPlayer())).SetTouchMove(MoveX, MoveY, PanomorpIndex);
        } else {
            setPTZ("down");
        }
    }

    @Override
    public void onFlingToDown() {
        if (IsPanomorpTouch) {
            MoveY = -20;
            ((FfmpegBasePlayer) (mFragment.getPlayer())).SetTouchMove(MoveX, MoveY, PanomorpIndex);
        } else {
            setPTZ("up");
        }
    }

    @Override
    public void onFlingToLeft() {
        if (IsPanomorpTouch) {
            MoveX = 20;
            ((FfmpegBasePlayer) (mFragment.getPlayer())).SetTouchMove(MoveX, MoveY, PanomorpIndex);
        } else {
            setPTZ("right");
        }
    }

    @Override
    public void onFlingToRight() {
        if (IsPanomorpTouch) {
            MoveX = -20;
            ((FfmpegBasePlayer) (mFragment.getPlayer())).SetTouchMove(MoveX, MoveY, PanomorpIndex);
        } else {
            setPTZ("left");
        }
    }

    /**
     * In panomorph mode, stop clears both offsets and ends the player's touch move; otherwise it
     * waits 500 ms on the calling thread and then sends stop.
     */
    @Override
    public void onFlingToStop() {
        if (IsPanomorpTouch) {
            MoveX = 0;
            MoveY = 0;
            ((FfmpegBasePlayer) (mFragment.getPlayer())).SetTouchExit();
        } else {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            setPTZ("stop");
        }
    }

    /**
     * Pinch zoom in and out step the panomorph view by +3 or -3 at the current view index, or send
     * the PTZ zoomin and zoomout commands.
     */
    @Override
    public void onZoomIn() {
        if (IsPanomorpTouch) {
            ((FfmpegBasePlayer) (mFragment.getPlayer())).SetTouchZoom(3, PanomorpIndex);
        } else {
            setPTZ("zoomin");
        }
    }

    @Override
    public void onZoomOut() {
        if (IsPanomorpTouch) {
            ((FfmpegBasePlayer) (mFragment.getPlayer())).SetTouchZoom(-3, PanomorpIndex);
        } else {
            setPTZ("zoomout");
        }
    }

    /**
     * Like fling stop, this ends the panomorph touch, or waits 500 ms and then sends zoomstop.
     */
    @Override
    public void onStopZoom() {
        if (IsPanomorpTouch) {
            ((FfmpegBasePlayer) (mFragment.getPlayer())).SetTouchExit();
        } else {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            setPTZ("zoomstop");
        }
    }

    /**
     * Joystick moves and stops are ignored in panomorph mode; X and Y are passed as the Speed and
     * AUX arguments of setPTZ_Joyseick.
     */
    @Override
    public void onFlingJoyseickToMove(int PTZ, int X, int Y) {
        if (!IsPanomorpTouch) {
            setPTZ_Joyseick(PTZ, X, Y);
        }
    }

    @Override
    public void onFlingJoyseickToStop() {
        if (!IsPanomorpTouch) {
            setPTZ("stop");
        }
    }

    /**
     * Stores the view index used by later panomorph moves and zooms and, when a player exists,
     * also sets it on the player cast to FfmpegImageViewPlayerSingle.
     */
    @Override
    public void onPanomorpIndex(int index) {
        PanomorpIndex = index;

        if (mFragment.getPlayer() != null) {
            ((FfmpegImageViewPlayerSingle) mFragment.getPlayer()).index = index;
        }

    }

    /**
     * Records whether panomorph is available, which tab_panomorp checks before entering the mode,
     * and sets the icon: on in panomorph touch mode, off when available, disabled otherwise.
     */
    @Override
    public void setPanomorp(boolean Panomorp) {
        IsPanomorp = Panomorp;
        if (IsPanomorp) {
            if (IsPanomorpTouch) {
                mBtnPanomorp.setImageResource(R.drawable.panomorph_on);
            } else {
                mBtnPanomorp.setImageResource(R.drawable.panomorph_off);
            }

        } else {
            mBtnPanomorp.setImageResource(R.drawable.panomorph_dis);
        }
    }

    /**
     * Double taps are not handled in this view.
     */
    @Override
    public void onDoubleClick(int index, int count) {
    }

    /**
     * Callback query, also used by onKeyDown, that reports whether slide mode is active.
     */
    @Override
    public boolean IsSliding() {
        return mViewMode == VIEW_MODE.SLIDE;
    }

    /**
     * Back stops the current stream and finishes unless slide mode is active, in which case
     * nothing happens here. super.onKeyDown is never called, and the method returns false for
     * every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!IsSliding()) {
                mFragment = (RentavelLiveFragment) mPagerAdapter.getItem(mCurrentPage);
                mFragment.stop();
                finish();
            } else {
                return false;
            }

        }
        return false;
    }

}
