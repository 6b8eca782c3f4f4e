/*
 * Sends remote-control requests for an NVR's local display as HTTP GETs under the inherited base
 * URL, each on its own new thread, and turns the device's key=value text reply into cached state.
 * Screen-mode, channel-select, audio and state-query calls pass their reply to notifyStateUpdate,
 * which updates the fields and posts one listener callback through the inherited mHandler. Digital
 * zoom, PTZ and snapshot calls only log their reply. The callback uses mListener directly, so
 * setStateListener is expected before any of the notifying requests are sent.
 */
package com.Generic.NVRMobileV2.node;

import com.rentavel.lib.utils.LogUtil;
import com.rentavel.lib.utils.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RentavelRemoteNvr extends RentavelNvr {
    /**
     * JSON key read first for the MAC; "mac_address" is the fallback key.
     */
    public static final String MAC = "mac";

    private static final String STATE_SCREEN_MODE = "screen.mode";
    private static final String STATE_MUTE = "mute.enabled";
    private static final String STATE_FULLSCREEN = "fullscreen.enabled";
    private static final String STATE_SEQUENTIAL = "sequential.enabled";
    private static final String STATE_PTZ_SUPPORT = "ptz.support";
    private static final String STATE_AUDIO_SUPPORT = "audio.support";

    private String mMac;

    /**
     * Zero-based index derived from the reported screen.mode by notifyStateUpdate; set to -1 when
     * the reply says "Request failed: No such file".
     */
    private int mScreenMode = 0;
    private boolean mMute = false;
    private boolean mFullScreen = false;
    private boolean mSequential = false;

    private boolean mPtzSupport = false;
    private boolean mAudioSupport = false;

    /**
     * Receives every state update, called from the Runnable that notifyStateUpdate posts to
     * mHandler.
     */
    private RentavelRemoteNvrStateListener mListener;

    /**
     * If neither "mac" nor "mac_address" is present, the exception is only printed and mMac stays null.
     */
    public RentavelRemoteNvr(JSONObject json) {
        super(json);

        try {
            mMac = json.has(MAC) ? json.getString(MAC) : json.getString("mac_address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getMac() {
        return mMac;
    }

    public void setStateListener(RentavelRemoteNvrStateListener listener) {
        mListener = listener;
    }

    /**
     * mode and screenMode are appended to the query without escaping; the reply is parsed like a
     * state query, so the listener sees the resulting state.
     */
    public void setRemoteScreenMode(int mode, String screenMode) {
        final String url = getBaseUrl() + "/liveviewct?action=update&function=localdisplayremote&mode=" + mode + "&screenmode=" + screenMode;
        new Thread(new Runnable() {

            @Override
            public void run() {
                String response = UrlUtil.getString(url);
                notifyStateUpdate(response);
            }

        }).start();
    }

    public void setRemoteChannelSelect(int mode, String channel) {
        // The channel is appended right after the literal "move", so channel "3" gives
        // channelselection=move3.
        final String url = getBaseUrl() + "/liveviewct?action=update&function=localdisplayremote&mode=" + mode + "&channelselection=move" + channel;
        new Thread(new Runnable() {

            @Override
            public void run() {
                String response = UrlUtil.getString(url);
                notifyStateUpdate(response);
            }

        }).start();
    }

    /**
     * The reply is only logged, so cached state and the listener are untouched.
     */
    public void setRemoteDigitalZoom(int mode, String move) {
        final String url = getBaseUrl() + "/liveviewct?action=update&function=localdisplayremote&mode=" + mode + "&channelfunction=digitalptz&move=" + move;
        new Thread(new Runnable() {

            @Override
            public void run() {
                String response = UrlUtil.getString(url);
                LogUtil.d("response" + response);
            }
        }).start();
    }

    public void setRemoteAudio(int mode, int mute) {
        // mute is sent as an int; mMute changes only through the reply's mute.enabled line.
        final String url = getBaseUrl() + "/liveviewct?action=update&function=localdisplayremote&mode=" + mode + "&channelfunction=audio&mute=" + mute;
        new Thread(new Runnable() {

            @Override
            public void run() {
                String response = UrlUtil.getString(url);
                notifyStateUpdate(response);
            }

        }).start();
    }

    public void setRemotePTZ(String move) {
        // Unlike the other setters, mode is fixed at 1 here; the reply is only logged.
        final String url = getBaseUrl() + "/liveviewct?action=update&function=localdisplayremote&mode=1&channelfunction=opticalptz&move=" + move;
        new Thread(new Runnable() {

            @Override
            public void run() {
                String response = UrlUtil.getString(url);
                LogUtil.d("response" + response);
                LogUtil.d("kim RemotePTZ " + url);
            }
        }).start();
    }

    public void setRemoteSnapshot(int mode) {
        final String url = getBaseUrl() + "/liveviewct?action=update&function=localdisplayremote&mode=" + mode + "&channelfunction=snapshot";
        new Thread(new Runnable() {

            @Override
            public void run() {
                String response = UrlUtil.getString(url);
                LogUtil.d("response" + response);
            }
        }).start();
    }

    /**
     * Asks for the full state list; each field named in the reply is refreshed and the listener is
     * notified.
     */
    public void getCurrentState() {
        final String url = getBaseUrl() + "/liveviewct?action=list&function=localdisplayremote";
        new Thread(new Runnable() {

            @Override
            public void run() {
                String response = UrlUtil.getString(url);
                notifyStateUpdate(response);
            }
        }).start();
    }

    /**
     * Runs on the worker thread. A null reply returns with no callback. Fields not named in a
     * reply keep their previous values, so each callback carries the last known state.
     */
    private void notifyStateUpdate(String response) {
        // Illegal got-state condition
        if (response == null) {
            return;
        }
        // This error reply sets only the screen mode to -1; the other fields stay as they were,
        // and the listener is still notified.
        if (response.contains("Request failed: No such file")) {
            mScreenMode = -1;
        } else {
            LogUtil.d("response" + response);
            // Each line is key=value and keys are matched with endsWith, so any prefix before a
            // key such as screen.mode is ignored; a line with nothing after '=' is skipped.
            for (String line : response.split("\n")) {
                String[] split = line.split("=");
                if (split.length <= 1 || split[1] == null) {
                    continue;
                }
                if (split[0].endsWith(STATE_SCREEN_MODE)) {
                    // Maps the reported value to a contiguous index: 1 to 6 give 0 to 5, then 8→6,
                    // 9→7, 10→8, 12→9, up to 64→19; for example screen.mode=16 gives 11. An
                    // unlisted value leaves mScreenMode unchanged.
                    switch (Integer.parseInt(split[1])) {
                        case 1:
                            mScreenMode = 0;
                            break;
                        case 2:
                            mScreenMode = 1;
                            break;
                        case 3:
                            mScreenMode = 2;
                            break;
                        case 4:
                            mScreenMode = 3;
                            break;
                        case 5:
                            mScreenMode = 4;
                            break;
                        case 6:
                            mScreenMode = 5;
                            break;
                        case 8:
                            mScreenMode = 6;
                            break;
                        case 9:
                            mScreenMode = 7;
                            break;
                        case 10:
                            mScreenMode = 8;
                            break;
                        case 12:
                            mScreenMode = 9;
                            break;
                        case 13:
                            mScreenMode = 10;
                            break;
                        case 16:
                            mScreenMode = 11;
                            break;
                        case 20:
                            mScreenMode = 12;
                            break;
                        case 25:
                            mScreenMode = 13;
                            break;
                        case 30:
                            mScreenMode = 14;
                            break;
                        case 36:
                            mScreenMode = 15;
                            break;
                        case 42:
                            mScreenMode = 16;
                            break;
                        case 49:
                            mScreenMode = 17;
                            break;
                        case 56:
                            mScreenMode = 18;
                            break;
                        case 64:
                            mScreenMode = 19;
                            break;
                    }
                } else if (split[0].endsWith(STATE_MUTE)) {
                    // Flags are true only for the exact text "1"; any other value, including
                    // "true", sets false.
                    mMute = split[1].equals("1");
                } else if (split[0].endsWith(STATE_FULLSCREEN)) {
                    mFullScreen = split[1].equals("1");
                } else if (split[0].endsWith(STATE_SEQUENTIAL)) {
                    mSequential = split[1].equals("1");
                } else if (split[0].endsWith(STATE_PTZ_SUPPORT)) {
                    mPtzSupport = split[1].equals("1");
                } else if (split[0].endsWith(STATE_AUDIO_SUPPORT)) {
                    mAudioSupport = split[1].equals("1");
                }
            }
        }
        // Hands the callback to the thread of the inherited mHandler, so the listener is not
        // called on the worker thread; the fields are read when the Runnable runs, not when it is
        // posted.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListener.onStateUpdate(mScreenMode, mMute, mFullScreen, mSequential, mPtzSupport, mAudioSupport);
            }

        });
    }

}
