/*
 * Represents one saved NVR: its stored JSON info (address, account, MAC, firmware) plus what the
 * device reports over HTTP as key=value lines. connect() fetches system, camera and time info on a
 * background thread, applies it on the handler, sizes the per-channel view-memory lists and then
 * opens a control socket whose callbacks drive the connection state. Camera and stream queries
 * read the cached maps, turning a zero-based channel into the device's one-based camera number.
 * PTZ commands go through a single-thread executor so they reach the device in order. View
 * settings per channel and pager state are kept in a Properties XML file named from the time id
 * and account.
 */
package com.Generic.NVRMobileV2.node;

import android.content.Context;
import android.text.TextUtils;

import com.Generic.NVRMobileV2.RentavelAPI;
import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.data.RentavelNvrPlaybackInterval;
import com.rentavel.lib.cam.SixVr;
import com.rentavel.lib.utils.LogUtil;
import com.rentavel.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * One saved NVR. Requests it sends (GET through UrlUtil, Basic auth from the URL user info,
 * camera N = ch + 1; key=value replies are "\n"-separated lines):
 *   /liveviewct?action=list&function=system                        connect, getNvrOfInfo -> system.name/mac/firmware/channels/rtsp.port/pushserver.support/relay.support/backupserver/streamingserver
 *   /liveviewct?action=list&function=camera                        connect -> camera.N.enabled/name/pbname/ip/httpport/vendor/model/username/password/audio.support/ptz.support/twowayaudio.support/dewarp.method/right.playback, camera.N.stream.S.protocol/codec/transport/role/path (S = 1, 2)
 *   /liveviewct?action=list&function=time                          connect -> time.timezone.offset=<hours east of UTC>
 *   GET /mobilect?function=GetSession (RentavelMotionJpegControlSocket, raw socket, after connect) -> Session=<id>
 *   /liveviewct?function=SetPTZ&camera=N&action=<cmd>              setPTZ
 *   /liveviewct?function=SetPTZ&camera=N&movetopresetname=<name>   setPTZPresetPoint
 *   /liveviewct?function=SetPTZ&camera=N&action=joystick&speed=S&centerx=X&centery=Y   setPTZ_Joyseick
 *   /liveviewct?function=PreSet&camera=N&action=querypresetposall  getPTZPresetPos -> preset.<i>.name=<name>
 *   /cgi-bin/cgi_main.cgi?cgiName=get_log.cgi&getAction=eventlist&queryIPCNumber=0&queryDate=&queryLevel=0&getNowPage=1&perPageRec=100   getEventLog -> total|pages|time,level,cam,<8 chars><type>|...
 *   /liveviewct?function=GetAlertInfo&queryIPCNumber=0&queryDate=&queryLevel=0&getNowPage=1&perPageRec=100   getEventLogNew -> same body, token 0 = total
 *   /cgi-bin/cgi_main.cgi?cgiName=playback_list.cgi&queryDate=yyyy/MM/dd   getPlaybackList -> one StartTime=".." EndTime=".." type=".." site=".." SiteName=".." MAC=".." per line
 */
public class RentavelNvr extends SixVr {

	/**
	 * Seventeen-digit timestamp layout, year down to milliseconds; Locale.US keeps the digits
	 * ASCII whatever the device locale.
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);

	private static final String SYSTEM_API = "liveviewct?action=list&function=system";
	private static final String CAMERA_API = "liveviewct?action=list&function=camera";
	private static final String PLAYBACK_LIST_API = "cgi-bin/cgi_main.cgi?cgiName=playback_list.cgi&queryDate=";
	/**
	 * Query for the first page of up to 100 log records, channel 0, no date, level 0; appended to
	 * both event log APIs.
	 */
	private static final String EVENTLOG_QUERY = "&" + RentavelAPI.GET_EVENTLOG_CH + "=0&" + RentavelAPI.GET_EVENTLOG_DATE + "=&"
			+ RentavelAPI.GET_EVENTLOG_LEVEL + "=0&" + RentavelAPI.GET_EVENTLOG_PAGE + "=1&" + RentavelAPI.GET_EVENTLOG_PAGE_REC + "=100";

	/**
	 * Codes passed to notifyError and to debug listeners: 1 when connect() fails, 2 when a queued
	 * command gets no reply.
	 */
	private static final int ERROR_CONNECT = 1;
	private static final int ERROR_REQUEST = 2;

	// Keys of the per-channel lists in the view memory file, in getMemoryLists() order, and the
	// value a channel starts with: no dewarp, QUAD, ceiling, default stream, no relay, one "x,y,z"
	// per wall/ceiling/ground (PTZ), per quad view (QUAD) and per wall / other (PERI).
	private static final String[] MEMORY_KEYS = {"DewarpMethod", "DisplayMode", "Position", "Single_Stream", "Single_Stream_Relay",
			"Split_Stream", "Split_Stream_Relay", "PTZ_Position", "QUAD_Position_Wall", "QUAD_Position_Ceiling", "QUAD_Position_Ground", "PERI_Position"};
	/**
	 * Index-aligned with MEMORY_KEYS and getMemoryLists(); fillMemory uses whether a default is an
	 * Integer to decide whether a stored value is parsed as a number, so the three arrays must
	 * change together.
	 */
	private static final Object[] MEMORY_DEFAULTS = {"Disable", 1, 1, -1, 0, -1, 0, "0,0,1;0,0,1;0,0,1",
			"0,0,1;0,0,1;0,0,1;0,0,1", "0,0,1;0,0,1;0,0,1;0,0,1", "0,0,1;0,0,1;0,0,1;0,0,1", "0,0,1;0,0,1"};

	/**
	 * Set when connect() merged a MAC or firmware reported by the device into the info, so the
	 * list writes the info back to the pool; setNvrInfo clears it.
	 */
	public boolean IsUpdate = false;

	/**
	 * Each list holds one entry per channel, index = zero-based channel; fillMemory grows them to
	 * the channel count, and UpdataCoordinate and WriteMemoryToXml read and save them.
	 */
	public List<String> DewarpMethod = new ArrayList<String>();
	public List<Integer> DisplayMode = new ArrayList<Integer>();
	public List<Integer> Position = new ArrayList<Integer>();
	public List<Integer> Single_Stream = new ArrayList<Integer>();
	public List<Integer> Single_Stream_Relay = new ArrayList<Integer>();
	public List<Integer> Split_Stream = new ArrayList<Integer>();
	public List<Integer> Split_Stream_Relay = new ArrayList<Integer>();
	public List<String> PTZ_Position = new ArrayList<String>();
	public List<String> QUAD_Position_Wall = new ArrayList<String>();
	public List<String> QUAD_Position_Ceiling = new ArrayList<String>();
	public List<String> QUAD_Position_Ground = new ArrayList<String>();
	public List<String> PERI_Position = new ArrayList<String>();

	/**
	 * The saved info: name, ip, port, account, password, time_id, mac_address and fw_version;
	 * connect() may add MAC and firmware to it.
	 */
	private JSONObject mInfo;
	/**
	 * Replaced as whole maps on the handler after connect(), never edited in place, so readers on
	 * other threads see either the old or the new map.
	 */
	private volatile Map<String, String> mSystem = new HashMap<String, String>();
	private volatile Map<String, String> mCamera = new HashMap<String, String>();
	private volatile int mChannelCount = 0;
	private volatile int mTimeZoneOffset = 0;
	private volatile int mEventLogCount = 0;
	/**
	 * -1 until the first getEventLogNew poll, which only records the total; later polls count the
	 * difference.
	 */
	private int mEventLogTotal = -1;
	/**
	 * Backs the memory file; holds the per-channel keys written by WriteMemoryToXml and the split
	 * mode and pager values.
	 */
	private final Properties mMemory = new Properties();
	private final List<RentavelNvrInfoCallback> mDebugListeners = new ArrayList<RentavelNvrInfoCallback>();
	private RentavelMotionJpegControlSocket mSession;
	private volatile boolean mSocketConnected = false;
	/**
	 * One worker and an unbounded queue, so commands run strictly one after another; with
	 * allowCoreThreadTimeOut the worker exits after 10 idle seconds.
	 */
	private final ThreadPoolExecutor mCommands = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * The socket reports a session id once it is open, and closing it moves this NVR to
	 * DISCONNECTED.
	 */
	private final RentavelMotionJpegControlSocketCallback mSessionCallback = new RentavelMotionJpegControlSocketCallback() {
		@Override
		public void onSessionId(int sessionID) {
			LogUtil.d(getName() + " session " + sessionID);
			mSocketConnected = true;
		}

		@Override
		public void onImageUpdateAvailable(int index) {
			LogUtil.d(getName() + " image update " + index);
		}

		@Override
		public void onImageCheckEnd() {
			notifyStateChange();
		}

		@Override
		public void onSocketClosed() {
			mSocketConnected = false;
			notifyDisconnected();
			setState(State.DISCONNECTED);
		}
	};

	/**
	 * Only reads the info and this NVR's view memory file; connect() does the network part.
	 */
	public RentavelNvr(JSONObject info) {
		mInfo = info;
		mCommands.allowCoreThreadTimeOut(true);
		try {
			// A missing file lands in the catch and leaves the memory empty, so fillMemory later
			// uses the defaults.
			InputStream is = RentavelApplication.getInstance().openFileInput(getMemoryFile());
			mMemory.loadFromXML(is);
			is.close();
		} catch (IOException e) {
			LogUtil.d("No view memory " + getMemoryFile());
		}
	}

	/**
	 * A copy, so callers may add keys without changing this NVR.
	 */
	public JSONObject getNvrInfo() {
		try {
			// Copies through a JSON string round trip; if parsing fails the live object itself is
			// returned, not a copy.
			return new JSONObject(mInfo.toString());
		} catch (JSONException e) {
			// Here the caller gets the live info object, so changes it makes affect this NVR.
			return mInfo;
		}
	}

	public void setNvrInfo(JSONObject info) {
		mInfo = info;
		// The new info is taken as the saved state, so nothing is left to write back.
		IsUpdate = false;
	}

	public String getName() {
		return mInfo.optString("name");
	}

	public String getIP() {
		return mInfo.optString("ip");
	}

	public int getPort() {
		// Port 80 when the info has none.
		return mInfo.optInt("port", 80);
	}

	public String getUsername() {
		return mInfo.optString("account");
	}

	public String getmUsername() {
		return getUsername();
	}

	public String getTimeId() {
		// Null when absent, which makes the memory file name start with "null".
		return mInfo.optString("time_id", null);
	}

	public String getMacAddress() {
		return mInfo.optString("mac_address", null);
	}

	public String getFWVersion() {
		return mInfo.optString("fw_version", null);
	}

	protected String getBaseUrl() {
		return "http://" + getUsername() + ":" + mInfo.optString("password") + "@" + getIP() + ":" + getPort();
	}

	public String getApiUrl(String path) {
		return getBaseUrl() + path;
	}

	@Override
	public void connect() {
		// A second call while a connect is running is ignored; any earlier session is closed so
		// only one socket is kept.
		if (isConnecting()) {
			return;
		}
		if (mSession != null) {
			mSession.close();
			mSession = null;
		}
		mSocketConnected = false;
		setState(State.CONNECTING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Three requests in sequence, each made only if the one before succeeded; a
				// missing time reply does not fail the connect.
				final Map<String, String> system = getKeyValues(SYSTEM_API);
				final Map<String, String> camera = system == null ? null : getKeyValues(CAMERA_API);
				final Map<String, String> time = camera == null ? null : getKeyValues(RentavelAPI.GET_TIMEZONE_API);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null camera map also covers a failed system request, since the camera
						// request is skipped then.
						if (camera == null) {
							reportError("Connection failed", ERROR_CONNECT);
							setState(State.DISCONNECTED);
							return;
						}
						mSystem = system;
						mCamera = camera;
						// A missing or non-numeric channel count gives 0, which leaves every
						// per-channel list empty.
						mChannelCount = toInt(system.get("system.channels"));
						mTimeZoneOffset = time == null ? 0 : toInt(time.get("time.timezone.offset"));
						// The non-short-circuit | runs both merges, so a new MAC does not stop the
						// firmware from being merged too.
						IsUpdate |= mergeInfo("mac_address", system.get("system.mac")) | mergeInfo("fw_version", system.get("system.firmware"));
						// The lists are sized before CONNECTED is set, so code reacting to the
						// state change can index them by channel.
						fillMemory();
						setState(State.CONNECTED);
						// The control socket starts only after the HTTP info is in place; its
						// session callback then sets isSocketConnected.
						mSession = new RentavelMotionJpegControlSocket(mInfo);
						mSession.setCallback(mSessionCallback);
						mSession.start();
					}
				});
			}
		}).start();
	}

	/**
	 * A mobilect session is open on the NVR (opened after each successful connect).
	 */
	public boolean isSocketConnected() {
		return mSocketConnected;
	}

	private boolean mergeInfo(String key, String value) {
		// No change for a missing value or one equal to what the info already holds; true only
		// when the info was actually changed.
		if (value == null || value.equals(mInfo.optString(key, null))) {
			return false;
		}
		try {
			mInfo.put(key, value);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	private void reportError(final String message, final int code) {
		// notifyError runs on the calling thread, which may be the command worker, while debug
		// listeners are always called through mHandler.
		LogUtil.e(getName() + ": " + message);
		notifyError(message, code);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RentavelNvrInfoCallback listener : mDebugListeners) {
					listener.onDeviceInfo(message, getName(), String.valueOf(code));
				}
			}
		});
	}

	public void addDebugListener(RentavelNvrInfoCallback listener) {
		mDebugListeners.add(listener);
	}

	public void removeDebugListener(RentavelNvrInfoCallback listener) {
		mDebugListeners.remove(listener);
	}

	/**
	 * Asks the device for (name, MAC, firmware); the callback runs on the main thread, with nulls
	 * when the device can't be reached.
	 */
	public void getNvrOfInfo(final RentavelNvrInfoCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> values = getKeyValues(SYSTEM_API);
				// A failed request becomes an empty map, so the callback gets three nulls instead
				// of no call.
				final Map<String, String> system = values == null ? new HashMap<String, String>() : values;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onDeviceInfo(system.get("system.name"), system.get("system.mac"), system.get("system.firmware"));
					}
				});
			}
		}).start();
	}

	/**
	 * GETs getBaseUrl()/path and splits the reply into key=value lines, in order; null on failure.
	 */
	private Map<String, String> getKeyValues(String path) {
		String response = UrlUtil.getString(getBaseUrl() + "/" + path);
		if (response == null) {
			return null;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		// Lines without '=' or starting with '=' are skipped; only the first '=' splits, so
		// "a=b=c" gives key "a" and value "b=c"; trimming drops a trailing "\r"; a repeated key
		// keeps its first position and its last value.
		for (String line : response.split("\n")) {
			int i = line.indexOf('=');
			if (i > 0) {
				values.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
		return values;
	}

	private static int toInt(String value) {
		try {
			// parseInt also throws NumberFormatException for null, so a missing key gives 0.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean isSystem(String key) {
		// Only the exact value "1" counts as supported; a missing key means false.
		return "1".equals(mSystem.get("system." + key));
	}

	public boolean isSupportPushServer() {
		return isSystem("pushserver.support");
	}

	public boolean isSupportRelay() {
		return isSystem("relay.support");
	}

	public boolean isBackup_Server() {
		return isSystem("backupserver");
	}

	public boolean isStreaming_Server() {
		return isSystem("streamingserver");
	}

	public int getTimeZoneOffset() {
		return mTimeZoneOffset;
	}

	public int getChannelCount() {
		return mChannelCount;
	}

	private String getCamera(int ch, String key) {
		// Channel 0 reads "camera.1.<key>"; an absent key yields "", never null.
		String value = mCamera.get("camera." + (ch + 1) + "." + key);
		return value == null ? "" : value;
	}

	private String getStream(int ch, int stream, String key) {
		return getCamera(ch, "stream." + (stream + 1) + "." + key);
	}

	public boolean isHaveDevices(int ch) {
		return getCamera(ch, "enabled").equals("1");
	}

	public String getChName(int ch) {
		return getCamera(ch, "name");
	}

	public String getPBChName(int ch) {
		String name = getCamera(ch, "pbname");
		return name.isEmpty() ? getChName(ch) : name;
	}

	public String[] getNotNullChName() {
		String[] names = new String[mChannelCount];
		for (int ch = 0; ch < names.length; ch++) {
			// Blank names fall back to a one-based label, e.g. channel 2 becomes "CH 3".
			names[ch] = getChName(ch).isEmpty() ? "CH " + (ch + 1) : getChName(ch);
		}
		return names;
	}

	/**
	 * A backup server's sites are its channels 1..n.
	 */
	public String[] getBackupServerChName() {
		return getNotNullChName();
	}

	public String[] PlaybackUserRightChannelName() {
		int[] sites = PlaybackUserRightChannelSite();
		String[] names = new String[sites.length];
		for (int i = 0; i < sites.length; i++) {
			// Sites are one-based, so subtracting one gives back the channel index.
			names[i] = getPBChName(sites[i] - 1);
		}
		return names;
	}

	public int[] PlaybackUserRightChannelSite() {
		// Collects the one-based numbers of channels whose playback right is "1", e.g. rights on
		// channels 0 and 2 give {1, 3}; the array is then trimmed to the count found.
		int[] sites = new int[mChannelCount];
		int count = 0;
		for (int ch = 0; ch < mChannelCount; ch++) {
			if (getCamera(ch, "right.playback").equals("1")) {
				sites[count++] = ch + 1;
			}
		}
		return Arrays.copyOf(sites, count);
	}

	public String getChVendor(int ch) {
		return getCamera(ch, "vendor");
	}

	public String getChModel(int ch) {
		return getCamera(ch, "model");
	}

	public String getChannelIp(int ch) {
		return getCamera(ch, "ip");
	}

	public String getUsername(int ch) {
		String username = getCamera(ch, "username");
		return username.isEmpty() ? getUsername() : username;
	}

	public String getPassword(int ch) {
		String password = getCamera(ch, "password");
		// Like the username, a channel without its own password falls back to the NVR account's
		// password.
		return password.isEmpty() ? mInfo.optString("password") : password;
	}

	public boolean isAudioEnable(int ch) {
		return getCamera(ch, "audio.support").equals("1");
	}

	public boolean getPTZEnable(int ch) {
		return getCamera(ch, "ptz.support").equals("1");
	}

	public String isDewarpEnable(int ch) {
		String method = getCamera(ch, "dewarp.method");
		return method.isEmpty() ? "Disable" : method;
	}

	public boolean[] isSupportDoubleStream(int ch) {
		// Index 0 and 1 say whether the first and second stream can be played over RTSP or HTTP.
		return new boolean[] {isRtsp(ch, 0) || isMotionJpeg(ch, 0), isRtsp(ch, 1) || isMotionJpeg(ch, 1)};
	}

	public int getBigStream(int ch) {
		// The first stream is big unless its role is "sub"; then the second one is, and
		// getSmallStream returns the other index.
		return getStream(ch, 0, "role").equals("sub") ? 1 : 0;
	}

	public int getSmallStream(int ch) {
		return 1 - getBigStream(ch);
	}

	public boolean isRtsp(int ch, int stream) {
		return getStream(ch, stream, "protocol").equals("rtsp");
	}

	public boolean isMotionJpeg(int ch, int stream) {
		return getStream(ch, stream, "protocol").equals("http");
	}

	public boolean isMxPEGCoder(int ch, int stream) {
		return getStream(ch, stream, "codec").equals("mxpeg");
	}

	public boolean isH264Coder(int ch, int stream) {
		return getStream(ch, stream, "codec").equals("h264");
	}

	public boolean isSip(int ch, int stream) {
		return getStream(ch, stream, "protocol").equals("sip");
	}

	public boolean isTCP(int ch, int stream) {
		return getStream(ch, stream, "transport").equals("tcp");
	}

	/**
	 * Every stream is served by the NVR itself, so relay gives the same URL.
	 */
	public String getRtspPath(int ch, int stream, boolean relay) {
		if (!isRtsp(ch, stream)) {
			return null;
		}
		String port = mSystem.get("system.rtsp.port");
		// The NVR account and address with the system's RTSP port, or 554 when none was reported,
		// followed by the stream's path.
		return "rtsp://" + getUsername() + ":" + mInfo.optString("password") + "@" + getIP() + ":" + (port == null ? "554" : port)
				+ getStream(ch, stream, "path");
	}

	public String getRtspPathAuto(int ch, boolean relay) {
		// Prefers the big stream over RTSP and otherwise takes the small one, which gives null
		// when that one isn't RTSP either.
		int stream = isRtsp(ch, getBigStream(ch)) ? getBigStream(ch) : getSmallStream(ch);
		return getRtspPath(ch, stream, relay);
	}

	public String getMotionJpegPath(int ch, int stream, boolean relay) {
		// The stream path is appended to the NVR's HTTP base URL, or null when the stream isn't
		// served over HTTP.
		return isMotionJpeg(ch, stream) ? getBaseUrl() + getStream(ch, stream, "path") : null;
	}

	public String getSipPath(int ch, int stream) {
		return isSip(ch, stream) ? "sip:" + getChannelIp(ch) : null;
	}

	public String getTwoWayAudioPath(int ch, boolean relay) {
		// Goes straight to the camera at its own IP and HTTP port (80 if unset), with the
		// channel's credentials or the NVR's as fallback.
		if (!getCamera(ch, "twowayaudio.support").equals("1")) {
			return null;
		}
		String port = getCamera(ch, "httpport");
		return "http://" + getUsername(ch) + ":" + getPassword(ch) + "@" + getChannelIp(ch) + ":" + (port.isEmpty() ? "80" : port)
				+ "/axis-cgi/audio/transmit.cgi";
	}

	private String getPTZPath(String api, int ch) {
		// Adds the one-based camera number, e.g. ch 0 becomes camera 1.
		return api + "&" + RentavelAPI.SET_PTZ_API_CH + "=" + (ch + 1);
	}

	private void sendCommand(final String path) {
		// One at a time, in order: a stop must not overtake the move it ends.
		mCommands.execute(new Runnable() {
			@Override
			public void run() {
				String response = UrlUtil.getString(getBaseUrl() + "/" + path);
				LogUtil.d(path + " response " + response);
				if (response == null) {
					// Only a missing reply counts as failure; the reply text is logged but not
					// checked.
					reportError("Request failed", ERROR_REQUEST);
				}
			}
		});
	}

	public void setPTZ(int ch, String action) {
		sendCommand(getPTZPath(RentavelAPI.SET_PTZ_API, ch) + "&" + RentavelAPI.SET_PTZ_API_ACTION + "=" + action);
	}

	public void setPTZPresetPoint(int ch, String name) {
		// The preset name is path-encoded so spaces and symbols survive in the query.
		sendCommand(getPTZPath(RentavelAPI.SET_PTZ_API, ch) + "&" + RentavelAPI.SET_PTZ_API_MOVE + "=" + UrlUtil.encodePath(name));
	}

	public void setPTZ_Joyseick(int ch, int speed, int x, int y) {
		sendCommand(getPTZPath(RentavelAPI.SET_PTZ_API, ch) + "&" + RentavelAPI.SET_PTZ_API_ACTION + "=" + RentavelAPI.PTZ_ACTION_JOYSTICK
				+ "&" + RentavelAPI.PTZ_ACTION_SPEED + "=" + speed + "&" + RentavelAPI.PTZ_ACTION_CENTERX + "=" + x
				+ "&" + RentavelAPI.PTZ_ACTION_CENTERY + "=" + y);
	}

	/**
	 * The names arrive on the main thread, in the NVR's order; empty when there are none or the
	 * request failed.
	 */
	public void getPTZPresetPos(final int ch, final RentavelNvrPresetPointCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Keys ending in ".name" are taken in reply order, which the LinkedHashMap keeps.
				Map<String, String> values = getKeyValues(getPTZPath(RentavelAPI.SET_PTZ_PRESET_API, ch) + "&"
						+ RentavelAPI.SET_PTZ_API_ACTION + "=" + RentavelAPI.PTZ_ACTION_QUERY);
				final List<String> names = new ArrayList<String>();
				if (values != null) {
					for (Map.Entry<String, String> value : values.entrySet()) {
						if (value.getKey().endsWith(".name")) {
							names.add(value.getValue());
						}
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onGetPresetPointNames(names.toArray(new String[names.size()]));
					}
				});
			}
		}).start();
	}

	/**
	 * Blocking. The raw '|'-separated log; null on failure. Marks the new events as seen.
	 */
	public String getEventLog() {
		// Clears the unseen count before fetching, even when the request then fails.
		mEventLogCount = 0;
		return UrlUtil.getString(getBaseUrl() + "/" + RentavelAPI.GET_EVENTLOG_API + EVENTLOG_QUERY);
	}

	/**
	 * Blocking. Number of events added since the previous poll (0 on the first one), from the
	 * total in the first token of the reply.
	 */
	public int getEventLogNew() {
		String log = UrlUtil.getString(getBaseUrl() + "/" + RentavelAPI.GET_EVENTLOG_NEW_API + EVENTLOG_QUERY);
		if (log == null) {
			return 0;
		}
		// Example: a first poll reporting 12 only stores 12 and returns 0; a next reply starting
		// "15|" returns 3 and raises the unseen count by 3; a drop to 10 returns 0 and stores 10
		// as the new base.
		int total = toInt(log.split("\\|")[0].trim());
		int count = mEventLogTotal < 0 ? 0 : total - mEventLogTotal;
		mEventLogTotal = total;
		if (count <= 0) {
			return 0;
		}
		mEventLogCount += count;
		return count;
	}

	public int getEventLogCount() {
		return mEventLogCount;
	}

	/**
	 * Blocking. The valid recordings of date (yyyy/MM/dd); empty if none, null on failure.
	 */
	public ArrayList<RentavelNvrPlaybackInterval> getPlaybackList(String date) {
		String response = UrlUtil.getString(getBaseUrl() + "/" + PLAYBACK_LIST_API + date);
		if (response == null) {
			return null;
		}
		ArrayList<RentavelNvrPlaybackInterval> list = new ArrayList<RentavelNvrPlaybackInterval>();
		for (String line : response.split("\n")) {
			// Only lines holding a start time are parsed, and intervals the parser marks invalid
			// are dropped.
			if (line.contains(RentavelNvrPlaybackInterval.KEY_START_TIME)) {
				RentavelNvrPlaybackInterval interval = new RentavelNvrPlaybackInterval(line.trim());
				if (interval.valid) {
					list.add(interval);
				}
			}
		}
		return list;
	}

	// View memory: the per-channel lists, split mode and pages, kept in "<time_id>_<account>.nvr"
	// (the file RentavelNvrPool.removeNvr deletes) as a Properties XML file.

	private String getMemoryFile() {
		// Must match the name RentavelNvrPool.removeNvr deletes, so changing it leaves old files
		// behind.
		return getTimeId() + "_" + getmUsername() + ".nvr";
	}

	@SuppressWarnings("rawtypes")
	private List[] getMemoryLists() {
		// Order must match MEMORY_KEYS and MEMORY_DEFAULTS index by index.
		return new List[] {DewarpMethod, DisplayMode, Position, Single_Stream, Single_Stream_Relay, Split_Stream, Split_Stream_Relay,
				PTZ_Position, QUAD_Position_Wall, QUAD_Position_Ceiling, QUAD_Position_Ground, PERI_Position};
	}

	/**
	 * Grows every list to the channel count, from the memory file or the defaults.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void fillMemory() {
		List[] lists = getMemoryLists();
		for (int i = 0; i < lists.length; i++) {
			// Starts from each list's current size, so existing entries survive a reconnect and
			// only new channels are added, with stored keys like "DisplayMode.3".
			for (int ch = lists[i].size(); ch < mChannelCount; ch++) {
				String value = mMemory.getProperty(MEMORY_KEYS[i] + "." + ch);
				if (value == null) {
					lists[i].add(MEMORY_DEFAULTS[i]);
				} else {
					lists[i].add(MEMORY_DEFAULTS[i] instanceof Integer ? Integer.valueOf(value) : value);
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public void WriteMemoryToXml() {
		List[] lists = getMemoryLists();
		for (int i = 0; i < lists.length; i++) {
			for (int ch = 0; ch < lists[i].size(); ch++) {
				// Copies every entry into the properties, keeping keys such as SplitMode, then
				// rewrites the whole file.
				mMemory.setProperty(MEMORY_KEYS[i] + "." + ch, String.valueOf(lists[i].get(ch)));
			}
		}
		try {
			OutputStream os = RentavelApplication.getInstance().openFileOutput(getMemoryFile(), Context.MODE_PRIVATE);
			mMemory.storeToXML(os, null);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores one dewarp view as "x,y,z": QUAD view index of the list of the channel's position,
	 * the position's entry of PTZ_Position, or PERI_Position entry 0 (wall) / 1.
	 */
	public void UpdataCoordinate(int ch, float x, float y, float z, int index) {
		String xyz = x + "," + y + "," + z;
		int position = Position.get(ch);
		// DisplayMode 1 picks the QUAD list for the position (0 wall, 1 ceiling, other ground) and
		// replaces entry index; e.g. ch 0, position 1, index 2, (0.5, 0.25, 2) stores
		// "0.5,0.25,2.0" as the third entry of QUAD_Position_Ceiling.
		if (DisplayMode.get(ch) == 1) {
			List<String> quad = position == 0 ? QUAD_Position_Wall : position == 1 ? QUAD_Position_Ceiling : QUAD_Position_Ground;
			quad.set(ch, replaceEntry(quad.get(ch), index, xyz));
		} else if (DisplayMode.get(ch) == 0) {
			// DisplayMode 0 uses the position itself as the PTZ entry, and other modes use PERI
			// entry 0 for wall, 1 otherwise; index is ignored in both.
			PTZ_Position.set(ch, replaceEntry(PTZ_Position.get(ch), position, xyz));
		} else {
			PERI_Position.set(ch, replaceEntry(PERI_Position.get(ch), position == 0 ? 0 : 1, xyz));
		}
	}

	private static String replaceEntry(String entries, int index, String xyz) {
		String[] entry = entries.split(";");
		// index must be below the number of ";"-separated entries in the stored string.
		entry[index] = xyz;
		return TextUtils.join(";", entry);
	}

	private void setMemory(String key, int value) {
		// Each set writes the whole file at once, lists included.
		mMemory.setProperty(key, String.valueOf(value));
		WriteMemoryToXml();
	}

	public int getSplitMode() {
		// Defaults to 4 until a mode is stored; the pagers default to 0 because a missing key
		// parses to 0.
		return toInt(mMemory.getProperty("SplitMode", "4"));
	}

	public void setSplitMode(int mode) {
		setMemory("SplitMode", mode);
	}

	public int getSplitPager() {
		return toInt(mMemory.getProperty("SplitPager"));
	}

	public void setSplitPager(int page) {
		setMemory("SplitPager", page);
	}

	public int getSinglePager() {
		return toInt(mMemory.getProperty("SinglePager"));
	}

	public void setSinglePager(int page) {
		setMemory("SinglePager", page);
	}
}
