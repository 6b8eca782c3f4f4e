/*
 * Shows a remote-control panel for an NVR's live display and sends screen, channel, zoom, audio,
 * snapshot and PTZ commands through a RentavelRemoteNvr built in onAttach from the application's
 * NVR info. Data flows one way: button handlers send requests, and onStateUpdate, the listener
 * callback, stores the display index, audio, full-screen, sequential and PTZ-support flags and
 * then calls goCurrentMode to repaint. goCurrentMode checks full screen first and otherwise picks
 * one of four view modes; each mode method sets every button's icon and attaches or clears its
 * click or touch listener, so a button with no listener does nothing in that mode. Two touch
 * listeners exist: mOnTouch sends channel and digital-zoom commands at once on press, while
 * ptzOnTouch delays PTZ commands by 350 ms through a shared Handler and sends a stop on release.
 * The mode methods write to views bound in onCreateView, so they depend on it having run.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Generic.NVRMobileV2.RentavelAPI;
import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.node.RentavelRemoteNvr;
import com.Generic.NVRMobileV2.node.RentavelRemoteNvrStateListener;

import org.json.JSONObject;

/**
 * Acts as the click listener for the buttons and the display row, and as the state listener that
 * receives updates from the NVR object.
 */
public class RemoteLiveFragment extends Fragment implements View.OnClickListener,RentavelRemoteNvrStateListener {

    /**
     * Created on each attach from the application's current NVR info; every command sent by this
     * class goes through it.
     */
    private RentavelRemoteNvr mNvr;
    private LinearLayout mDisplayLayout;
    private TextView DisplayTextView;
    private TextView mDisplayMode;

    private ImageView mDisplayArrow;

    private ImageButton mBtnFullScreen;
    private ImageButton mBtnAutoPlay;
    private ImageButton mBtnPtz;
    private ImageButton mBtnDigiPtz;
    private ImageButton mBtnAudio;
    private ImageButton mBtnUpLeft;
    private ImageButton mBtnUpRight;
    private ImageButton mBtnDownLeft;
    private ImageButton mBtnDownRight;
    private ImageButton mBtnLast;
    private ImageButton mBtnNext;
    private ImageButton mBtnSnapshot;
    private ImageButton mBtnUp;
    private ImageButton mBtnLeft;
    private ImageButton mBtnRight;
    private ImageButton mBtnDown;
    private ImageButton mBtnHome;
    private ImageButton mBtnZoomIn;
    private ImageButton mBtnZoomOut;

    /**
     * Copy of the full-screen flag from the last valid onStateUpdate; while true, goCurrentMode
     * ignores mViewMode and paints goFullMode.
     */
    private boolean mFullScreen;
    /**
     * Set from onStateUpdate; decides the PTZ icon and whether a btn_ptz click can enter PTZ mode.
     */
    private boolean mPTZSupport;
    /**
     * mAudio is the inverse of the reported mute flag; mAudioSupport chooses between the on and
     * off icons when audio is not muted.
     */
    private boolean mAudio, mAudioSupport;

    /**
     * NORMAL makes channel, paging and zoom buttons active; PTZ routes every movement and zoom
     * button through ptzOnTouch; SLIDE leaves only autoplay and full screen active; DPTZ routes
     * directions through ptzOnTouch but zoom through mOnTouch.
     */
    private enum VIEW_MODE{
        NORMAL,
        PTZ,
        SLIDE,
        DPTZ
    }
    /**
     * SLIDE is set and cleared only by onStateUpdate from the sequential flag; PTZ and DPTZ are
     * entered and left only through button clicks.
     */
    private VIEW_MODE mViewMode = VIEW_MODE.NORMAL;

    private boolean bLockZoomSend = false;
    /**
     * True from an accepted ACTION_DOWN in ptzOnTouch until the next ACTION_UP; it stops a second
     * press from overwriting SendCmd while one button is held.
     */
    private boolean bLockTouch = false;

    @Override
    public void onAttach(Activity activity) {
        // In the fragment lifecycle this runs before onCreateView and onResume, so mNvr exists
        // before any button or state request can use it.
        super.onAttach(activity);
        JSONObject nvrInfo = RentavelApplication.getInstance().getNvr().getNvrInfo();
        mNvr = new RentavelRemoteNvr(nvrInfo);
        // Registers this fragment so the NVR object can deliver onStateUpdate calls.
        mNvr.setStateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests state each time the fragment returns to the foreground, so the icons are
        // repainted from remote values rather than from stale fields.
        getCurrentState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_remote_live, container, false);

        // set display_textview
        DisplayTextView = (TextView) rootView.findViewById(R.id.display_textview);
        DisplayTextView.setText(R.string.display);

        mDisplayLayout = (LinearLayout) rootView.findViewById(R.id.display_layout);
        // Filled in onStateUpdate with the name at displayIndex in display_mode_array, and cleared
        // when the index is negative.
        mDisplayMode = (TextView) rootView.findViewById(R.id.display_mode);

        mDisplayArrow = (ImageView) rootView.findViewById(R.id.display_arrow);

        mBtnFullScreen = (ImageButton) rootView.findViewById(R.id.btn_fullscreen);
        mBtnAutoPlay = (ImageButton) rootView.findViewById(R.id.btn_autoplay);
        mBtnPtz = (ImageButton) rootView.findViewById(R.id.btn_ptz);

        mBtnDigiPtz = (ImageButton) rootView.findViewById(R.id.btn_digi_ptz);
        // Hidden at creation; no other line in this class changes its visibility.
        mBtnDigiPtz.setVisibility(View.GONE);

        mBtnAudio = (ImageButton) rootView.findViewById(R.id.btn_audio);
        mBtnLast = (ImageButton) rootView.findViewById(R.id.btn_last);
        mBtnNext = (ImageButton) rootView.findViewById(R.id.btn_next);
        mBtnUpLeft = (ImageButton) rootView.findViewById(R.id.btn_up_left);
        mBtnUp = (ImageButton) rootView.findViewById(R.id.btn_up);
        mBtnUpRight = (ImageButton) rootView.findViewById(R.id.btn_up_right);
        mBtnLeft = (ImageButton) rootView.findViewById(R.id.btn_left);
        mBtnRight = (ImageButton) rootView.findViewById(R.id.btn_right);
        mBtnDownLeft = (ImageButton) rootView.findViewById(R.id.btn_down_left);
        mBtnDown = (ImageButton) rootView.findViewById(R.id.btn_down);
        mBtnDownRight = (ImageButton) rootView.findViewById(R.id.btn_down_right);
        mBtnHome = (ImageButton) rootView.findViewById(R.id.btn_home);
        mBtnZoomIn = (ImageButton) rootView.findViewById(R.id.btn_zoom_in);
        mBtnZoomOut = (ImageButton) rootView.findViewById(R.id.btn_zoom_out);
        mBtnSnapshot = (ImageButton) rootView.findViewById(R.id.btn_snapshot);

        // Paints from whatever the fields hold now. With the defaults (mFullScreen false,
        // mViewMode NORMAL, mAudio and mPTZSupport false) this is goNormalMode with the audio icon
        // muted and PTZ shown disabled.
        goCurrentMode();


        return rootView;
    }

    public void getCurrentState() {
        // Only forwards the request; this fragment's fields change only inside onStateUpdate.
        mNvr.getCurrentState();
    }

    /**
     * Full screen takes priority over the view mode, which stays stored so that leaving full
     * screen returns to it. Example: with mViewMode PTZ and fullScreen true, goFullMode paints
     * PTZ-style disabled icons; a later update with fullScreen false paints goPTZMode.
     */
    private void goCurrentMode()
    {
        if(mFullScreen)
        {
            goFullMode();
            return;
        }

        switch (mViewMode)
        {
            case NORMAL:
            {
                goNormalMode();
                break;
            }
            case PTZ:
            {
                goPTZMode();
                break;
            }
            case SLIDE:
            {
                goSlideMode();
                break;
            }
            case DPTZ:
            {
                goDigiPTZMode();
                break;
            }
        }
    }

    /**
     * Leaves only the display row and the full-screen button clickable and shows disabled variants
     * of the other icons. The switch only picks which disabled icons reflect the stored view mode;
     * mDisplayArrow keeps the visibility the previous mode gave it.
     */
    private void goFullMode()
    {
        mBtnFullScreen.setImageResource(R.drawable.btn_fullsrceen_off);
        mBtnLast.setImageResource(R.drawable.btn_last_d);
        mBtnNext.setImageResource(R.drawable.btn_next_d);
        mBtnSnapshot.setImageResource(R.drawable.snapshot_disable);
        mBtnUp.setImageResource(R.drawable.btn_up_d);
        mBtnLeft.setImageResource(R.drawable.btn_left_d);
        mBtnRight.setImageResource(R.drawable.btn_right_d);
        mBtnDown.setImageResource(R.drawable.btn_down_d);
        mBtnZoomIn.setImageResource(R.drawable.ptz_zoomin_d);
        mBtnZoomOut.setImageResource(R.drawable.ptz_zoomout_d);
        mBtnAudio.setImageResource(R.drawable.audio_off_d);

        // PTZ and DPTZ paint identical icons here, and NORMAL and SLIDE differ only in the
        // autoplay icon.
        switch (mViewMode)
        {
            case NORMAL:
            {
                mBtnAutoPlay.setImageResource(R.drawable.autoplay_off_d);
                mBtnHome.setImageBitmap(null);
                mBtnPtz.setImageResource(R.drawable.ptz_disable);
                mBtnDigiPtz.setImageResource(R.drawable.ptz_disable);
                mBtnUpLeft.setImageBitmap(null);
                mBtnUpRight.setImageBitmap(null);
                mBtnDownLeft.setImageBitmap(null);
                mBtnDownRight.setImageBitmap(null);
                break;
            }
            case PTZ:
            {
                mBtnAutoPlay.setImageResource(R.drawable.autoplay_off_d);
                mBtnHome.setImageResource(R.drawable.ptz_home_d);
                mBtnPtz.setImageResource(R.drawable.ptz_on_d);
                mBtnDigiPtz.setImageResource(R.drawable.ptz_on_d);
                mBtnUpLeft.setImageResource(R.drawable.btn_up_left_d);
                mBtnUpRight.setImageResource(R.drawable.btn_up_right_d);
                mBtnDownLeft.setImageResource(R.drawable.btn_down_left_d);
                mBtnDownRight.setImageResource(R.drawable.btn_down_right_d);
                break;
            }
            case SLIDE:
            {
                mBtnAutoPlay.setImageResource(R.drawable.autoplay_on_d);
                mBtnHome.setImageBitmap(null);
                mBtnPtz.setImageResource(R.drawable.ptz_disable);
                mBtnDigiPtz.setImageResource(R.drawable.ptz_disable);
                mBtnUpLeft.setImageBitmap(null);
                mBtnUpRight.setImageBitmap(null);
                mBtnDownLeft.setImageBitmap(null);
                mBtnDownRight.setImageBitmap(null);
                break;
            }
            case DPTZ:
            {
                mBtnAutoPlay.setImageResource(R.drawable.autoplay_off_d);
                mBtnHome.setImageResource(R.drawable.ptz_home_d);
                mBtnPtz.setImageResource(R.drawable.ptz_on_d);
                mBtnDigiPtz.setImageResource(R.drawable.ptz_on_d);
                mBtnUpLeft.setImageResource(R.drawable.btn_up_left_d);
                mBtnUpRight.setImageResource(R.drawable.btn_up_right_d);
                mBtnDownLeft.setImageResource(R.drawable.btn_down_left_d);
                mBtnDownRight.setImageResource(R.drawable.btn_down_right_d);
                break;
            }
        }
        // Every other click and touch listener is cleared, so no other command can be sent while
        // full screen is on.
        mDisplayLayout.setOnClickListener(this);
        mBtnFullScreen.setOnClickListener(this);
        mBtnAutoPlay.setOnClickListener(null);
        mBtnPtz.setOnClickListener(null);
        mBtnDigiPtz.setOnClickListener(null);
        mBtnAudio.setOnClickListener(null);
        mBtnLast.setOnClickListener(null);
        mBtnNext.setOnClickListener(null);
        mBtnSnapshot.setOnClickListener(null);
        mBtnUp.setOnTouchListener(null);
        mBtnLeft.setOnTouchListener(null);
        mBtnRight.setOnTouchListener(null);
        mBtnDown.setOnTouchListener(null);
        mBtnUpLeft.setOnTouchListener(null);
        mBtnUpRight.setOnTouchListener(null);
        mBtnDownLeft.setOnTouchListener(null);
        mBtnDownRight.setOnTouchListener(null);
        mBtnHome.setOnTouchListener(null);
        mBtnZoomIn.setOnTouchListener(null);
        mBtnZoomOut.setOnTouchListener(null);
    }

    /**
     * The only mode in which paging and autoplay are clickable. Directions select channels and the
     * zoom buttons send digital zoom through mOnTouch, while the corner and home buttons are blank
     * and have no listener.
     */
    private void goNormalMode()
    {
        // The mode methods other than goFullMode hide this arrow, matching the display row having
        // no click listener in those modes.
        mDisplayArrow.setVisibility(View.VISIBLE);
        mBtnFullScreen.setImageResource(R.drawable.btn_fullsrceen);
        mBtnAutoPlay.setImageResource(R.drawable.autoplay_off);
        mBtnLast.setImageResource(R.drawable.btn_last);
        mBtnNext.setImageResource(R.drawable.btn_next);
        mBtnUp.setImageResource(R.drawable.btn_up);
        mBtnLeft.setImageResource(R.drawable.btn_left);
        mBtnRight.setImageResource(R.drawable.btn_right);
        mBtnDown.setImageResource(R.drawable.btn_down);
        // setImageBitmap(null) blanks the image so that unused corner and home buttons look empty.
        mBtnUpLeft.setImageBitmap(null);
        mBtnUpRight.setImageBitmap(null);
        mBtnDownLeft.setImageBitmap(null);
        mBtnDownRight.setImageBitmap(null);
        mBtnHome.setImageBitmap(null);
        mBtnZoomIn.setImageResource(R.drawable.ptz_zoomin);
        mBtnZoomOut.setImageResource(R.drawable.ptz_zoomout);
        mBtnSnapshot.setImageResource(R.drawable.snapshot);

        // The audio icon has three states: muted when mAudio is false, on when unmuted and
        // supported, off when unmuted but unsupported. Example: audioMute=false with
        // audioSupport=false gives audio_off. The PTZ and DPTZ modes repeat this rule.
        if(!mAudio) mBtnAudio.setImageResource(R.drawable.audio_mute);
        else if(mAudioSupport) mBtnAudio.setImageResource(R.drawable.audio_on);
        else mBtnAudio.setImageResource(R.drawable.audio_off);

        // btn_ptz keeps its click listener even when PTZ is unsupported; the click handler then
        // leaves the mode at NORMAL.
        if(mPTZSupport)
        {
            mBtnPtz.setImageResource(R.drawable.ptz_off);
        }
        else
        {
            mBtnPtz.setImageResource(R.drawable.ptz_disable);
        }
        // The digital PTZ icon shows off whatever mPTZSupport is.
        mBtnDigiPtz.setImageResource(R.drawable.ptz_off);

        mDisplayLayout.setOnClickListener(this);
        mBtnFullScreen.setOnClickListener(this);
        mBtnAutoPlay.setOnClickListener(this);
        mBtnPtz.setOnClickListener(this);
        mBtnDigiPtz.setOnClickListener(this);
        mBtnAudio.setOnClickListener(this);
        mBtnLast.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        mBtnSnapshot.setOnClickListener(this);
        mBtnUp.setOnTouchListener(mOnTouch);
        mBtnLeft.setOnTouchListener(mOnTouch);
        mBtnRight.setOnTouchListener(mOnTouch);
        mBtnDown.setOnTouchListener(mOnTouch);
        mBtnUpLeft.setOnTouchListener(null);
        mBtnUpRight.setOnTouchListener(null);
        mBtnDownLeft.setOnTouchListener(null);
        mBtnDownRight.setOnTouchListener(null);
        mBtnHome.setOnTouchListener(null);
        mBtnZoomIn.setOnTouchListener(mOnTouch);
        mBtnZoomOut.setOnTouchListener(mOnTouch);
    }

    /**
     * Reached when btn_ptz is clicked with PTZ support. The eight direction buttons, home and both
     * zoom buttons all go through ptzOnTouch, so zoom here is sent as a PTZ command rather than
     * the digital zoom used in NORMAL mode.
     */
    private void goPTZMode()
    {
        mDisplayArrow.setVisibility(View.INVISIBLE);
        mBtnFullScreen.setImageResource(R.drawable.btn_fullsrceen);
        mBtnAutoPlay.setImageResource(R.drawable.autoplay_off_d);
        mBtnPtz.setImageResource(R.drawable.ptz_on);
        mBtnDigiPtz.setImageResource(R.drawable.ptz_off);
        mBtnLast.setImageResource(R.drawable.btn_last_d);
        mBtnNext.setImageResource(R.drawable.btn_next_d);
        mBtnSnapshot.setImageResource(R.drawable.snapshot);
        mBtnUp.setImageResource(R.drawable.btn_up);
        mBtnLeft.setImageResource(R.drawable.btn_left);
        mBtnRight.setImageResource(R.drawable.btn_right);
        mBtnDown.setImageResource(R.drawable.btn_down);
        mBtnUpLeft.setImageResource(R.drawable.btn_up_left);
        mBtnUpRight.setImageResource(R.drawable.btn_up_right);
        mBtnDownLeft.setImageResource(R.drawable.btn_down_left);
        mBtnDownRight.setImageResource(R.drawable.btn_down_right);
        mBtnHome.setImageResource(R.drawable.ptz_home);
        mBtnZoomIn.setImageResource(R.drawable.ptz_zoomin);
        mBtnZoomOut.setImageResource(R.drawable.ptz_zoomout);

        if(!mAudio) mBtnAudio.setImageResource(R.drawable.audio_mute);
        else if(mAudioSupport) mBtnAudio.setImageResource(R.drawable.audio_on);
        else mBtnAudio.setImageResource(R.drawable.audio_off);

        // The display picker and the paging buttons are inactive while the camera is being moved.
        mDisplayLayout.setOnClickListener(null);
        mBtnFullScreen.setOnClickListener(this);
        mBtnAutoPlay.setOnClickListener(null);
        mBtnPtz.setOnClickListener(this);
        mBtnDigiPtz.setOnClickListener(this);
        mBtnAudio.setOnClickListener(this);
        mBtnLast.setOnClickListener(null);
        mBtnNext.setOnClickListener(null);
        mBtnSnapshot.setOnClickListener(this);
        mBtnUp.setOnTouchListener(ptzOnTouch);
        mBtnLeft.setOnTouchListener(ptzOnTouch);
        mBtnRight.setOnTouchListener(ptzOnTouch);
        mBtnDown.setOnTouchListener(ptzOnTouch);
        mBtnUpLeft.setOnTouchListener(ptzOnTouch);
        mBtnUpRight.setOnTouchListener(ptzOnTouch);
        mBtnDownLeft.setOnTouchListener(ptzOnTouch);
        mBtnDownRight.setOnTouchListener(ptzOnTouch);
        mBtnHome.setOnTouchListener(ptzOnTouch);
        mBtnZoomIn.setOnTouchListener(ptzOnTouch);
        mBtnZoomOut.setOnTouchListener(ptzOnTouch);
    }

    /**
     * Entered only through onStateUpdate when sequential is true. Autoplay (which then requests
     * sequentialoff) and full screen are the only active controls, and the audio icon is shown
     * disabled whatever mAudio holds.
     */
    private void goSlideMode(){
        mDisplayArrow.setVisibility(View.INVISIBLE);
        mBtnFullScreen.setImageResource(R.drawable.btn_fullsrceen);
        mBtnAutoPlay.setImageResource(R.drawable.autoplay_on);
        mBtnPtz.setImageResource(R.drawable.ptz_disable);
        mBtnDigiPtz.setImageResource(R.drawable.ptz_disable);
        mBtnAudio.setImageResource(R.drawable.audio_off_d);
        mBtnLast.setImageResource(R.drawable.btn_last_d);
        mBtnNext.setImageResource(R.drawable.btn_next_d);
        mBtnSnapshot.setImageResource(R.drawable.snapshot_disable);
        mBtnUp.setImageResource(R.drawable.btn_up_d);
        mBtnLeft.setImageResource(R.drawable.btn_left_d);
        mBtnRight.setImageResource(R.drawable.btn_right_d);
        mBtnDown.setImageResource(R.drawable.btn_down_d);
        mBtnUpLeft.setImageBitmap(null);
        mBtnUpRight.setImageBitmap(null);
        mBtnDownLeft.setImageBitmap(null);
        mBtnDownRight.setImageBitmap(null);
        mBtnHome.setImageBitmap(null);
        mBtnZoomIn.setImageResource(R.drawable.ptz_zoomin_d);
        mBtnZoomOut.setImageResource(R.drawable.ptz_zoomout_d);

        // The display row loses its listener as well, so the layout cannot be changed while
        // sequential display runs.
        mDisplayLayout.setOnClickListener(null);
        mBtnFullScreen.setOnClickListener(this);
        mBtnAutoPlay.setOnClickListener(this);
        mBtnPtz.setOnClickListener(null);
        mBtnDigiPtz.setOnClickListener(null);
        mBtnAudio.setOnClickListener(null);
        mBtnLast.setOnClickListener(null);
        mBtnNext.setOnClickListener(null);
        mBtnSnapshot.setOnClickListener(null);
        mBtnUp.setOnTouchListener(null);
        mBtnLeft.setOnTouchListener(null);
        mBtnRight.setOnTouchListener(null);
        mBtnDown.setOnTouchListener(null);
        mBtnUpLeft.setOnTouchListener(null);
        mBtnUpRight.setOnTouchListener(null);
        mBtnDownLeft.setOnTouchListener(null);
        mBtnDownRight.setOnTouchListener(null);
        mBtnHome.setOnTouchListener(null);
        mBtnZoomIn.setOnTouchListener(null);
        mBtnZoomOut.setOnTouchListener(null);
    }

    /**
     * Directions go through ptzOnTouch as in PTZ mode, but zoom uses mOnTouch's digital zoom, and
     * home is blank with no listener. btn_ptz stays clickable, so it can switch straight to PTZ
     * when supported.
     */
    private void goDigiPTZMode()
    {
        mDisplayArrow.setVisibility(View.INVISIBLE);
        mBtnFullScreen.setImageResource(R.drawable.btn_fullsrceen);
        mBtnAutoPlay.setImageResource(R.drawable.autoplay_off_d);
        if(mPTZSupport){
            mBtnPtz.setImageResource(R.drawable.ptz_off);
        }else{
            mBtnPtz.setImageResource(R.drawable.ptz_disable);
        }
        mBtnDigiPtz.setImageResource(R.drawable.ptz_on);
        mBtnLast.setImageResource(R.drawable.btn_last_d);
        mBtnNext.setImageResource(R.drawable.btn_next_d);
        mBtnSnapshot.setImageResource(R.drawable.snapshot);
        mBtnUp.setImageResource(R.drawable.btn_up);
        mBtnLeft.setImageResource(R.drawable.btn_left);
        mBtnRight.setImageResource(R.drawable.btn_right);
        mBtnDown.setImageResource(R.drawable.btn_down);
        mBtnUpLeft.setImageBitmap(null);
        mBtnUpRight.setImageBitmap(null);
        mBtnDownLeft.setImageBitmap(null);
        mBtnDownRight.setImageBitmap(null);
        mBtnHome.setImageBitmap(null);
        mBtnZoomIn.setImageResource(R.drawable.ptz_zoomin);
        mBtnZoomOut.setImageResource(R.drawable.ptz_zoomout);

        if(!mAudio) mBtnAudio.setImageResource(R.drawable.audio_mute);
        else if(mAudioSupport) mBtnAudio.setImageResource(R.drawable.audio_on);
        else mBtnAudio.setImageResource(R.drawable.audio_off);

        mDisplayLayout.setOnClickListener(null);
        mBtnFullScreen.setOnClickListener(this);
        mBtnAutoPlay.setOnClickListener(null);
        mBtnPtz.setOnClickListener(this);
        mBtnDigiPtz.setOnClickListener(this);
        mBtnAudio.setOnClickListener(this);
        mBtnLast.setOnClickListener(null);
        mBtnNext.setOnClickListener(null);
        mBtnSnapshot.setOnClickListener(this);
        mBtnUp.setOnTouchListener(ptzOnTouch);
        mBtnLeft.setOnTouchListener(ptzOnTouch);
        mBtnRight.setOnTouchListener(ptzOnTouch);
        mBtnDown.setOnTouchListener(ptzOnTouch);
        mBtnUpLeft.setOnTouchListener(ptzOnTouch);
        mBtnUpRight.setOnTouchListener(ptzOnTouch);
        mBtnDownLeft.setOnTouchListener(ptzOnTouch);
        mBtnDownRight.setOnTouchListener(ptzOnTouch);
        mBtnHome.setOnTouchListener(null);
        mBtnZoomIn.setOnTouchListener(mOnTouch);
        mBtnZoomOut.setOnTouchListener(mOnTouch);
    }

    /**
     * Used when the reported display index is negative. Unlike goFullMode it also clears the
     * full-screen and display-row listeners, so every control does nothing until a later update
     * with a valid index calls goCurrentMode.
     */
    private void goDisableMode() {
        mDisplayArrow.setVisibility(View.INVISIBLE);
        mBtnFullScreen.setImageResource(R.drawable.btn_fullsrceen);
        mBtnAutoPlay.setImageResource(R.drawable.autoplay_on_d);
        mBtnPtz.setImageResource(R.drawable.ptz_disable);
        mBtnDigiPtz.setImageResource(R.drawable.ptz_disable);
        mBtnAudio.setImageResource(R.drawable.audio_off_d);
        mBtnLast.setImageResource(R.drawable.btn_last_d);
        mBtnNext.setImageResource(R.drawable.btn_next_d);
        mBtnSnapshot.setImageResource(R.drawable.snapshot_disable);
        mBtnUp.setImageResource(R.drawable.btn_up_d);
        mBtnLeft.setImageResource(R.drawable.btn_left_d);
        mBtnRight.setImageResource(R.drawable.btn_right_d);
        mBtnDown.setImageResource(R.drawable.btn_down_d);
        mBtnUpLeft.setImageBitmap(null);
        mBtnUpRight.setImageBitmap(null);
        mBtnDownLeft.setImageBitmap(null);
        mBtnDownRight.setImageBitmap(null);
        mBtnHome.setImageBitmap(null);
        mBtnZoomIn.setImageResource(R.drawable.ptz_zoomin_d);
        mBtnZoomOut.setImageResource(R.drawable.ptz_zoomout_d);

        mDisplayLayout.setOnClickListener(null);
        mBtnFullScreen.setOnClickListener(null);
        mBtnAutoPlay.setOnClickListener(null);
        mBtnPtz.setOnClickListener(null);
        mBtnDigiPtz.setOnClickListener(null);
        mBtnAudio.setOnClickListener(null);
        mBtnLast.setOnClickListener(null);
        mBtnNext.setOnClickListener(null);
        mBtnSnapshot.setOnClickListener(null);
        mBtnUp.setOnTouchListener(null);
        mBtnLeft.setOnTouchListener(null);
        mBtnRight.setOnTouchListener(null);
        mBtnDown.setOnTouchListener(null);
        mBtnUpLeft.setOnTouchListener(null);
        mBtnUpRight.setOnTouchListener(null);
        mBtnDownLeft.setOnTouchListener(null);
        mBtnDownRight.setOnTouchListener(null);
        mBtnHome.setOnTouchListener(null);
        mBtnZoomIn.setOnTouchListener(null);
        mBtnZoomOut.setOnTouchListener(null);
    }

    @Override
    public void onClick(View v) {
        // Most cases only send a request and leave the local fields unchanged; the icons change
        // when onStateUpdate reports the result. btn_ptz and btn_digi_ptz are the exceptions: they
        // change mViewMode locally and repaint without contacting the NVR.
        switch (v.getId()) {
            case R.id.display_layout:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.display));
                // A checked item of -1 means no entry is preselected; the index of the tapped
                // entry is passed to displaySelected.
                builder.setSingleChoiceItems(
                        getResources().getStringArray(R.array.display_mode_array),
                        -1,
                        displaySelected);

                // The empty listener lets Cancel close the dialog without sending anything.
                builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.create().show();
                break;
            }
            case R.id.btn_fullscreen:
            {
                // Requests the opposite of the last reported full-screen state; mFullScreen itself
                // is left unchanged here.
                if(mFullScreen) {
                    mNvr.setRemoteScreenMode(1, "fulloff");
                }
                else {
                    mNvr.setRemoteScreenMode(1, "fullon");
                }
                break;
            }
            case R.id.btn_autoplay:
            {
                // SLIDE means the last update reported sequential as set, so the click requests
                // the opposite.
                if(mViewMode == VIEW_MODE.SLIDE) {
                    mNvr.setRemoteScreenMode(1, "sequentialoff");
                }
                else {
                    mNvr.setRemoteScreenMode(1, "sequentialon");
                }
                break;
            }
            case R.id.btn_ptz:
            {
                // A click in PTZ returns to NORMAL. From any other mode PTZ is entered only when
                // mPTZSupport is true; otherwise mViewMode stays as it is and goCurrentMode just
                // repaints it.
                if(mViewMode == VIEW_MODE.PTZ) {
                    mViewMode = VIEW_MODE.NORMAL;
                }
                else if(mPTZSupport) {
                    mViewMode = VIEW_MODE.PTZ;
                }
                goCurrentMode();
                break;
            }
            case R.id.btn_digi_ptz:
            {
                // Switches between DPTZ and NORMAL with no support check.
                if(mViewMode == VIEW_MODE.DPTZ) {
                    mViewMode = VIEW_MODE.NORMAL;
                }
                else {
                    mViewMode = VIEW_MODE.DPTZ;
                }
                goCurrentMode();
                break;
            }
            case R.id.btn_audio:
            {
                // Sends 1 while audio is unmuted (mAudio true) and 0 while it is muted; the icon
                // waits for the next state update.
                if(mAudio) mNvr.setRemoteAudio(1, 1);
                else mNvr.setRemoteAudio(1, 0);
                break;
            }
            case R.id.btn_last:
            {
                mNvr.setRemoteScreenMode(1, "downpage");
                break;
            }
            case R.id.btn_next:
            {
                mNvr.setRemoteScreenMode(1, "uppage");
                break;
            }
            case R.id.btn_snapshot:
            {
                mNvr.setRemoteSnapshot(1);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Sends one command per press on ACTION_DOWN, with no repeat while held and nothing on
     * release. Returning true consumes every event, so the button's own click handling never runs
     * and setPressed supplies the pressed look.
     */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setPressed(true);
                    switch (v.getId())
                    {
                        // These four buttons select a channel in the given direction when this
                        // listener is attached, as it is in NORMAL mode.
                        case R.id.btn_up:
                        {
                            mNvr.setRemoteChannelSelect(1, "up");
                            break;
                        }
                        case R.id.btn_left:
                        {
                            mNvr.setRemoteChannelSelect(1, "left");
                            break;
                        }
                        case R.id.btn_right:
                        {
                            mNvr.setRemoteChannelSelect(1, "right");
                            break;
                        }
                        case R.id.btn_down:
                        {
                            mNvr.setRemoteChannelSelect(1, "down");
                            break;
                        }
                        case R.id.btn_zoom_in:
                        {
                            //Zoom In
                            mNvr.setRemoteDigitalZoom(1, "zoomin");
                            break;
                        }
                        case R.id.btn_zoom_out:
                        {
                            //Zoom Out
                            mNvr.setRemoteDigitalZoom(1, "zoomout");
                            break;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    v.setPressed(false);
                    break;
                }
            }
            return true;
        }
    };

    /*
     * PTZ Motion control
     *
     * bLockTouch is used to prevent multi-send
     * @SendCmdHandelr, motion delay to reduce the number of sends
     *
     * when finger up, need to send stop command
     */

    Handler mSendCmdHandelr =new Handler();
    /**
     * Read when runnableSendCmd runs, not when it is posted, so the last value set before the
     * delay ends is the one sent.
     */
    String SendCmd=null;
    /**
     * A single shared runnable: removeCallbacks on it cancels whichever PTZ command is still
     * waiting.
     */
    Runnable runnableSendCmd = new Runnable() {
        public void run() {
            mNvr.setRemotePTZ(SendCmd);
        }
    };

    /**
     * Debounces PTZ moves. ACTION_DOWN stores the command and schedules it 350 ms later; ACTION_UP
     * replaces it with stop (zoomstop for zoom) and schedules that. Example: pressing up at 0 ms
     * and releasing at 200 ms cancels up, so only stop is sent, at 550 ms; holding for 1000 ms
     * sends up at 350 ms and stop at 1350 ms.
     */
    private View.OnTouchListener ptzOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                {
                    // A press that arrives while another is held is ignored entirely, including
                    // its pressed look.
                    if(!bLockTouch) {
                        v.setPressed(true);
                        switch (v.getId()) {
                            case R.id.btn_up: {
                                SendCmd="up";
                                mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                                // Removing first means a repeat press within 350 ms restarts the
                                // delay rather than queuing a second send.
                                mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                                break;
                            }
                            case R.id.btn_down: {
                                SendCmd="down";
                                mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                                mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                                break;
                            }
                            case R.id.btn_left: {
                                SendCmd="left";
                                mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                                mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                                break;
                            }
                            case R.id.btn_right: {
                                SendCmd="right";
                                mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                                mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                                break;
                            }
                            case R.id.btn_up_left: {
                                SendCmd="upleft";
                                mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                                mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                                break;
                            }
                            case R.id.btn_up_right: {
                                SendCmd="upright";
                                mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                                mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                                break;
                            }
                            case R.id.btn_down_left: {
                                SendCmd="downleft";
                                mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                                mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                                break;
                            }
                            case R.id.btn_down_right: {
                                SendCmd="downright";
                                mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                                mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                                break;
                            }
                            // Home is sent at once without the delay, and its release sends no
                            // stop.
                            case R.id.btn_home: {
                                mNvr.setRemotePTZ("home");
                                break;
                            }
                            case R.id.btn_zoom_in: {
                                SendCmd="zoomin";
                                mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                                mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                                break;
                            }
                            case R.id.btn_zoom_out: {
                                SendCmd="zoomout";
                                mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                                mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                                break;
                            }
                        }
                        // Set for every accepted press, home included.
                        bLockTouch = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    v.setPressed(false);
                    // The release branch does not check bLockTouch, so any release, even of an
                    // ignored press, schedules a stop and clears the lock.
                    switch (v.getId()) {
                        case R.id.btn_up: {
                            SendCmd="stop";
                            mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                            mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                            break;
                        }
                        case R.id.btn_down: {
                            SendCmd="stop";
                            mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                            mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                            break;
                        }
                        case R.id.btn_left: {
                            SendCmd="stop";
                            mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                            mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                            break;
                        }
                        case R.id.btn_right: {
                            SendCmd="stop";
                            mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                            mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                            break;
                        }
                        case R.id.btn_up_left: {
                            SendCmd="stop";
                            mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                            mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                            break;
                        }
                        case R.id.btn_up_right: {
                            SendCmd="stop";
                            mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                            mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                            break;
                        }
                        case R.id.btn_down_left: {
                            SendCmd="stop";
                            mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                            mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                            break;
                        }
                        case R.id.btn_down_right: {
                            SendCmd="stop";
                            mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                            mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                            break;
                        }
                        case R.id.btn_zoom_in: {
                            SendCmd="zoomstop";
                            mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                            mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                            break;
                        }
                        case R.id.btn_zoom_out: {
                            SendCmd="zoomstop";
                            mSendCmdHandelr.removeCallbacks(runnableSendCmd);
                            mSendCmdHandelr.postDelayed(runnableSendCmd, 350);
                            break;
                        }
                    }
                    bLockTouch = false;
                    break;
                }
            }

        // Consumes every event, as mOnTouch does, so these buttons never fire a click.
        return true;
    }
};

    /**
     * Handles a pick in the display dialog. The chosen index is used on
     * RentavelAPI.REMOTE_CONTROL_SCREEN_MODE_ARRAY, while the dialog lists
     * R.array.display_mode_array. Both arrays must keep the same order and length.
     */
    private DialogInterface.OnClickListener displaySelected = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A single-choice list does not close on its own, so the dialog is dismissed after
            // sending.
            mNvr.setRemoteScreenMode(1, RentavelAPI.REMOTE_CONTROL_SCREEN_MODE_ARRAY[which]);
            dialog.dismiss();
        }
    };

    @Override
    public void onStateUpdate(int displayIndex, boolean audioMute, boolean fullScreen, boolean sequential, boolean ptzSupport, boolean audioSupport) {
        // A negative index disables the whole panel and leaves all other stored flags untouched,
        // so their old values apply again on the next valid update.
        if(displayIndex < 0) {
            mDisplayMode.setText("");
            goDisableMode();
        }
        else {
            // displayIndex must be below the length of display_mode_array, or the lookup throws
            // ArrayIndexOutOfBoundsException.
            mDisplayMode.setText(getResources().getStringArray(R.array.display_mode_array)[displayIndex]);
            mAudio = !audioMute;
            mFullScreen = fullScreen;
            // Sequential overrides any mode, and when it turns off only SLIDE falls back to
            // NORMAL. Example: in PTZ, sequential=true sets SLIDE; the next update with
            // sequential=false gives NORMAL, not PTZ.
            if(sequential) mViewMode = VIEW_MODE.SLIDE;
            else if(mViewMode == VIEW_MODE.SLIDE) mViewMode = VIEW_MODE.NORMAL;
            mPTZSupport = ptzSupport;
            mAudioSupport = audioSupport;

            // Repaints only after every field is stored, so the full-screen and audio icons use
            // values from this same update.
            goCurrentMode();
        }
    }
}
