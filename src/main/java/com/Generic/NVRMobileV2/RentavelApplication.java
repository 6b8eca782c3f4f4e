/*
 * Holds the app-wide state for the process: a static singleton, settings saved in
 * SharedPreferences, a lazily built NVR pool and favorites list, detected CPU facts, and a
 * once-a-second traffic notification loop. Lifecycle callbacks count the activities that are
 * started. When that count drops to zero, each NVR is registered for push through AddDevice; when
 * it rises from zero, RemoveDevice withdraws them. onCreate sets things up in a fixed order:
 * CPU_Vender before ReadCpuInfoXML, and mPreferences before any setting accessor or the push
 * setup. The setting getters read the stored value and cache it in a field, and the setters write
 * it back with apply().
 */
package com.Generic.NVRMobileV2;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.Generic.NVRMobileV2.app.activity.MainActivity;
import com.Generic.NVRMobileV2.data.FilterCondition;
import com.Generic.NVRMobileV2.fcm.FcmUtil;
import com.Generic.NVRMobileV2.node.RentavelNvr;
import com.Generic.NVRMobileV2.util.CrashHandler;
import com.Generic.NVRMobileV2.util.LanguageUtil;
import com.rentavel.lib.utils.HttpSocketUtil;
import com.rentavel.lib.utils.LogUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Android creates one instance of this class per process, and onCreate stores it in mInstance so
 * that getInstance can hand it to code that has no Context.
 */
public class RentavelApplication extends Application {
	/**
	 * Preference keys inside the file named by RENTAVEL_PREFERENCE_KEY; each getter and setter
	 * below reads or writes its matching key.
	 */
	public static final String RENTAVEL_BandwidthSaver = "rentavel_setting_BandwidthSaver";
	public static final String RENTAVEL_HardwareDecode = "rentavel_setting_hardware_decode";
	public static final String RENTAVEL_InternetFlow = "rentavel_setting_internetflow";
	public static final String RENTAVEL_LANGUAGE = "rentavel_setting_language";
	public static final String RENTAVEL_Notification = "rentavel_setting_notification";
	public static final String RENTAVEL_NotificationSound = "rentavel_setting_notification_sound";
	public static final String RENTAVEL_NotificationVibrate = "rentavel_setting_notification_vibrate";
	public static final String RENTAVEL_PREFERENCE_KEY = "rentavel_preference_key";
	public static final String RENTAVEL_RELAY = "rentavel_setting_relay";
	public static final String RENTAVEL_SLIDE_INTERVAL = "rentavel_setting_interval";
	public static final String INTENT_CHANNEL = "channel";

	/**
	 * Set to true unconditionally in onCreate.
	 */
	public boolean AndroidVersionSupportIMV = false;
	/**
	 * Cleared by init once every pooled NVR has been asked to connect.
	 */
	public boolean AppFirstRun = true;
	public NotificationManager NotificationManager =null;
	public String Token =null;
	/**
	 * Chooses where the split mode lives: in mSplitMode while true, otherwise on the NVR returned
	 * by getNvr.
	 */
	public boolean IsFavoriteMode = false;
	public int FavoriteModeSplitPage =0;
	public boolean DebugMode=false;
	/**
	 * Derived in onCreate from substrings of the lowercased hardware name read from /proc/cpuinfo.
	 */
	public boolean CPU_Support_HardwareDecode =false;
	public String CPU_Vender =null;
	public int Devices_width =0;
	public int Devices_height =0;
	//Android Permission
	public boolean RECORD_AUDIO_PERMISSION =false;
	public boolean STORAGE_PERMISSION =false;

	/**
	 * Assigned at the start of onCreate, so getInstance returns null before that.
	 */
	private static RentavelApplication mInstance;
	/**
	 * Created in onCreate; initialised when notifications are on at startup or switched on, and
	 * unregistered when they are switched off.
	 */
	private static FcmUtil fcm;
	private SharedPreferences mPreferences;
	private Configuration AppConfig;
	/**
	 * Number of activities that are started and not yet stopped; zero means no activity of the app
	 * is visible.
	 */
	private int activityAount =0;
	public static RentavelApplication getInstance() {return mInstance;}
	/**
	 * Activities that are created and not yet destroyed, in order of creation, kept by the
	 * lifecycle callbacks.
	 */
	ArrayList<Activity> mActivityArray = new ArrayList<>();


	@Override
	protected void attachBaseContext(Context base) {
		// The base context goes through LanguageUtil before it is attached, so resource lookups
		// through this Application use the context that call returns.
		super.attachBaseContext(LanguageUtil.attachBaseContext(base));
	}

	/**
	 * Registered in onCreate; keeps mActivityArray and activityAount current for every activity of
	 * the app.
	 */
	private final ActivityLifecycleCallbacks activityLifecycleCallbacks =
			new ActivityLifecycleCallbacks() {
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
					mActivityArray.add(activity);
				}

				@Override
				public void onActivityStarted(Activity activity) {
					// The first activity to start while the count is zero withdraws each NVR's
					// push registration. Any exception stops the loop for the remaining NVRs and
					// is ignored.
					if(activityAount ==0) {
						try {
							Iterable<RentavelNvr> NvrList = getNvrPool().getNvrList();
							for (RentavelNvr nvr : NvrList) {
								// The last argument is true when the NVR is connected or
								// connecting, which sends the command straight to the NVR instead
								// of to the fixed remote host.
								RemoveDevice(nvr.getIP(), nvr.getPort(), nvr.getMacAddress(), nvr.isSupportPushServer(), (nvr.isConnected() || nvr.isConnecting()));
							}
						}catch (Exception e){}
					}
					// The increment comes after the zero test, so that test sees the count as it
					// was before this activity started.
					activityAount++;
				}

				@Override
				public void onActivityResumed(Activity activity) {}

				@Override
				public void onActivityPaused(Activity activity) {}

				@Override
				public void onActivityStopped(Activity activity) {
					activityAount--;
					// When the last visible activity stops, each NVR is registered for push if
					// notifications are on. Then every tracked activity other than MainActivity is
					// finished.
					if(activityAount ==0) {
						try {
							if (getNotification()) {
								Iterable<RentavelNvr> NvrList = getNvrPool().getNvrList();
								for (RentavelNvr nvr : NvrList) {
									AddDevice(nvr.getIP(), nvr.getPort(), nvr.getMacAddress(), nvr.isSupportPushServer(), (nvr.isConnected() || nvr.isConnecting()));
								}
							}
						}catch (Exception e){}
						// finish() is asynchronous; each finished activity leaves mActivityArray
						// later, when its destroyed callback runs.
						for (Activity act : mActivityArray) {
							if (act.getClass() != MainActivity.class) act.finish();
						}

					}

				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

				@Override
				public void onActivityDestroyed(Activity activity) {
					mActivityArray.remove(activity);
				}
	};

	/**
	 * The current NVR, set through setNvr. getSplitMode and setSplitMode dereference it whenever
	 * favorite mode is off.
	 */
	private RentavelNvr mNvr;
	/**
	 * Both start null and are built by init, which getNvrPool and getFavorite call on first use.
	 */
	private RentavelNvrPool mNvrPool = null;
	private RentavelFavorite mFavorite = null;
	private FilterCondition mCondition;

	private int mSplitMode = DEFAULT_SPLIT_MODE;
	private int mSlideInterval = DEFAULT_SLIDE_INTERVAL;
	private boolean bNotification = DEFAULT_Notification;
	private boolean bNotificationSound = DEFAULT_Notification;
	private boolean bNotificationVibrate = DEFAULT_Notification;
	private boolean bInternetFlow = DEFAULT_InternetFlow;
	private boolean bRelay = DEFAULT_RELAY;
	private boolean bBandwidthSaver = DEFAULT_BandwidthSaver;
	private String mLanguage = DEFAULT_LANGUAGE;
	/**
	 * Created while the Application is constructed on the main thread; it runs the NetInfo loop.
	 */
	Handler mHandler = new Handler();
	/**
	 * Byte totals from the previous NetInfo run. isFirstRun marks that no baseline has been taken
	 * yet.
	 */
	private Long OldDownlaodNetInfo = 0L;
	private Long OldUploadNetInfo = 0L;
	private boolean isFirstRun = true;
	/**
	 * A fixed notification id, so each traffic update replaces the last one and StopAndroidNetInfo
	 * can cancel it.
	 */
	final int InternetFlowID = 9999;


	@Override
	public void onCreate() {
		// 268435456 bytes is 256 MiB, requested before super.onCreate.
		setMinHeapSize(268435456);

		super.onCreate();
		// Set first so that later steps and the callbacks can use getInstance.
		mInstance = this;
		getOverflowMenu();
		LogUtil.setup(LogUtil.DebugLevel.VERBOSE, "NVRMobile");
		registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
		AndroidVersionSupportIMV = true;

		// The first group of substrings is tested before the second, so a name matching both gets
		// false. The short "mt" test matches those two letters anywhere in the name. A null name
		// or an unmatched name leaves hardware decoding off.
		String result = getCpuName();
		if (result != null) {
			result= result.toLowerCase();
			CPU_Vender =result;

			if (result.contains("intel") || result.contains("placeholder")|| result.contains("exynos"))
			{
				CPU_Support_HardwareDecode=false;
			}
			else if (result.contains("qualcomm") || result.contains("mt") ||result.contains("hisilicon"))
			{
				CPU_Support_HardwareDecode=true;
			}
			else
			{
				CPU_Support_HardwareDecode=false;
			}
		}
		else
		{
			CPU_Vender="unknown";
			CPU_Support_HardwareDecode=false;
		}
		LogUtil.e("CPU Vender : "+CPU_Vender );


		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		DebugMode =false;
		// Runs after CPU_Vender has a non-null value from one of the branches above, which
		// ReadCpuInfoXML needs for its startsWith test.
		ReadCpuInfoXML();

		// Every setting getter and setter uses mPreferences, so none of them may run before this
		// line.
		mPreferences = mInstance.getSharedPreferences(RENTAVEL_PREFERENCE_KEY, Context.MODE_PRIVATE);

		fcm = new FcmUtil();
		// At startup, push is initialised only when the stored notification setting is true.
		if (getNotification() == true) fcm.init(this);

		// The four icons are decoded once here and shared through public fields.
		HardwareDecodeOpen = BitmapFactory.decodeResource(getResources(), R.drawable.hardware_on);
		HardwareDecodeClose = BitmapFactory.decodeResource(getResources(), R.drawable.hardware_off);
		Speaker_On = BitmapFactory.decodeResource(getResources(), R.drawable.audio_talk);
		Speaker_Off = BitmapFactory.decodeResource(getResources(), R.drawable.audio_no_ready);
		// Seeds AppConfig with the starting configuration, so getAppConfig is not null before the
		// first real change arrives.
		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	public void onConfigurationChanged(Configuration mNewConfig)
	{
		super.onConfigurationChanged(mNewConfig);
		AppConfig =mNewConfig;
	}

	public Configuration getAppConfig()
	{
		return AppConfig;
	}

	public ArrayList<Activity> getActivityArray() { return mActivityArray; }

	/**
	 * Finishes every tracked activity, MainActivity included, then empties the list at once
	 * instead of waiting for the destroyed callbacks.
	 */
	public void clearActivityArray()
	{
		for (Activity act : mActivityArray) {
			act.finish();
		}
		mActivityArray.clear();
	}

	/**
	 * Builds whichever of the pool and favorites is missing, then calls connect on each pooled
	 * NVR. Inside the loop getNvrPool finds mNvrPool already set, so it does not call init again.
	 */
	public void init() {
		if (mNvrPool == null) {mNvrPool = new RentavelNvrPool(this);}
		if (mFavorite == null) {mFavorite = new RentavelFavorite(this);}

		for(int i =0; i< getNvrPool().getNvrListSize(); i++)
		{
			getNvrPool().getNvr(i).connect();
		}
		AppFirstRun =false;
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
	 * device is reported as having no permanent menu key. Any reflection failure is ignored.
	 */
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception ignored) {
		}
	}

	public void setNvr(RentavelNvr nvr){ mNvr = nvr;}
	public RentavelNvr getNvr()
	{
		if (mNvr!=null)
		{
			return mNvr;
		}
		else
		{
			return null;
		}

	}
	public RentavelNvrPool getNvrPool() {
		if(mNvrPool == null){
			init();
		}
		return mNvrPool;
	}
	public RentavelFavorite getFavorite(){
		if (mFavorite == null){
			init();
		}
		return mFavorite;
	}

	/**
	 * In favorite mode the value stays in this object; otherwise it is forwarded to the current
	 * NVR, which must be non-null.
	 */
	public void setSplitMode(int channels){
		if(IsFavoriteMode)
		{
			mSplitMode = channels;
		}
		else
		{
			getNvr().setSplitMode(channels);
		}
	}

	public int getSplitMode(){
		if(IsFavoriteMode)
		{
			return mSplitMode;
		}
		else
		{
			return getNvr().getSplitMode();
		}

	}

	public void setSlideInterval(int seconds){
		mSlideInterval = seconds;
		mPreferences.edit().putInt(RENTAVEL_SLIDE_INTERVAL, mSlideInterval).apply();
	}

	/**
	 * Reads the stored value on every call, falling back to 5 seconds; the field only caches the
	 * result.
	 */
	public int getSlideInterval(){
		mSlideInterval = mPreferences.getInt(RENTAVEL_SLIDE_INTERVAL, DEFAULT_SLIDE_INTERVAL);
		return mSlideInterval;
	}

	/**
	 * The change test uses the cached field, which getNotification refreshes. Turning
	 * notifications on initialises push and turning them off unregisters it.
	 */
	public void setNotification(boolean enable){
		if(bNotification != enable){
			bNotification = enable;
			mPreferences.edit().putBoolean(RENTAVEL_Notification, bNotification).apply();

			if(bNotification == true)
				fcm.init(this);
			else
				fcm.unRegister();
		}
	}

	public boolean getNotification(){
		bNotification = mPreferences.getBoolean(RENTAVEL_Notification, DEFAULT_Notification);
		return bNotification;
	}

	public void setNotificationSound(boolean enable){
		bNotificationSound= enable;
		mPreferences.edit().putBoolean(RENTAVEL_NotificationSound, bNotificationSound).apply();
	}

	public boolean getNotificationSound(){
		bNotificationSound = mPreferences.getBoolean(RENTAVEL_NotificationSound, DEFAULT_Notification);
		return bNotificationSound;
	}

	public void setNotificationVibrate(boolean enable){
		bNotificationVibrate = enable;
		mPreferences.edit().putBoolean(RENTAVEL_NotificationVibrate, bNotificationVibrate).apply();
	}

	public boolean getNotificationVibrate(){
		bNotificationVibrate = mPreferences.getBoolean(RENTAVEL_NotificationVibrate, DEFAULT_Notification);
		return bNotificationVibrate;
	}

	/**
	 * Acts only on a change: it saves the value, then starts or stops the traffic loop.
	 */
	public void setInternetFlow(boolean enable){
		if(bInternetFlow != enable){
			bInternetFlow = enable;
			mPreferences.edit().putBoolean(RENTAVEL_InternetFlow, bInternetFlow).apply();

			if(bInternetFlow)
				StartAndroidNetInfo();
			else
				StopAndroidNetInfo();
		}
	}

	public boolean getInternetFlow(){
		bInternetFlow = DEFAULT_InternetFlow;
		return bInternetFlow;
	}

	/**
	 * Writes the preference only when the value differs from the cached field.
	 */
	public void setRelay(boolean enable){
		if(bRelay != enable){
			bRelay = enable;
			mPreferences.edit().putBoolean(RENTAVEL_RELAY, bRelay).apply();
		}
	}

	public boolean getRelay(){
		bRelay = mPreferences.getBoolean(RENTAVEL_RELAY, DEFAULT_RELAY);
		return bRelay;
	}

	public void setBandwidthSaver(boolean enable){
		if(bBandwidthSaver != enable){
			bBandwidthSaver = enable;
			mPreferences.edit().putBoolean(RENTAVEL_BandwidthSaver, bBandwidthSaver).apply();
		}
	}

	public boolean getBandwidthSaver(){
		bBandwidthSaver = mPreferences.getBoolean(RENTAVEL_BandwidthSaver, DEFAULT_BandwidthSaver);
		return bBandwidthSaver;
	}

	/**
	 * Saves the language, then refreshes the main activity's title through SetResourcesLanguage.
	 */
	public void setLanguage(String language){
		mLanguage = language;
		mPreferences.edit().putString(RENTAVEL_LANGUAGE, mLanguage).apply();
		SetResourcesLanguage();
	}

	/**
	 * Falls back to the current mLanguage, which starts as "English", when nothing is stored.
	 */
	public String getLanguage(){
		mLanguage = mPreferences.getString(RENTAVEL_LANGUAGE, mLanguage);
		return mLanguage;
	}

	public void setFilter(FilterCondition condition){
		mCondition = condition;
	}

	public FilterCondition getFilter(){
		return mCondition;
	}

	public enum PlayerMod {NULL, RTSP, H264, MXPEG, MJPEG, SIP}

	/**
	 * Defaults returned when a preference key has not been written yet.
	 */
	private static final int DEFAULT_SPLIT_MODE = 4;
	private static final int DEFAULT_SLIDE_INTERVAL = 5;
	private static final boolean DEFAULT_Notification = false;
	private static final boolean DEFAULT_InternetFlow = false;
	private static final boolean DEFAULT_RELAY = false;
	private static final boolean DEFAULT_HardwareDecode = false;
	public Bitmap HardwareDecodeOpen;
	public Bitmap HardwareDecodeClose;
	public Bitmap Speaker_On;
	public Bitmap Speaker_Off;
	private static final boolean DEFAULT_BandwidthSaver = false;
	private static final String DEFAULT_LANGUAGE = "English";

 /**
  * Looks up the runtime's VMRuntime class by reflection and asks it for a minimum heap size. Where
  * the class or method is absent, the exception is swallowed and nothing changes.
  */
 public static void setMinHeapSize(long minHeapSizeBytes) {
		try {
			Class vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
			Method getRt = vmRuntimeClass.getMethod("getRuntime", new Class[0]);
			Object vmRuntime = getRt.invoke(null, new Object[0]);
			if (vmRuntime != null) {
				Method setMinHeap = vmRuntimeClass.getMethod("setMinimumHeapSize", new Class[]{long.class});
				setMinHeap.invoke(vmRuntime, new Object[] { Long.valueOf(minHeapSizeBytes) });
			}
		} catch (Exception e) {
			// ignore
		}
	}

	public Activity mainActivity =null;
	/**
	 * Schedules NetInfo one second from now, and every run reposts itself. Each call adds another
	 * chain; StopAndroidNetInfo removes every pending post at once.
	 */
	public void StartAndroidNetInfo()
	{
		mHandler.postDelayed(NetInfo, 1000);
	}

	public void StopAndroidNetInfo()
	{
		// Pending runs are removed before the notification is cancelled, so no later run can post
		// it again.
		mHandler.removeCallbacks(NetInfo);
		getInstance().NotificationManager.cancel(InternetFlowID);
	}

	/**
	 * The first run only records baseline totals and shows zero. Each later run shows the bytes
	 * moved since the previous run, about one second earlier, in whole KB.
	 */
	public Runnable NetInfo = new Runnable()
	{
		public void run()
		{
			Long NetSpeedDown = 0L, NetSpeedUp = 0L;

			if(isFirstRun) {
				OldDownlaodNetInfo = TrafficStats.getTotalRxBytes();
				OldUploadNetInfo = TrafficStats.getTotalTxBytes();
				isFirstRun = false;
			} else {
				Long tempDownlaodNetInfo = TrafficStats.getTotalRxBytes();
				Long tempUploadNetInfo = TrafficStats.getTotalTxBytes();

				// Integer division truncates, so fewer than 1024 bytes gives 0. For example,
				// 3145728 new bytes gives 3072.
				NetSpeedDown = (tempDownlaodNetInfo - OldDownlaodNetInfo)/(1024);
				NetSpeedUp = (tempUploadNetInfo - OldUploadNetInfo)/(1024);

				OldDownlaodNetInfo = tempDownlaodNetInfo;
				OldUploadNetInfo = tempUploadNetInfo;
			}

			// The value is a whole number, so "#.##" and "#" both print it without decimals: 512
			// becomes "512KB/s" and 3072 becomes "3072KB/s". Zero uses the third branch and prints
			// "0.00KB/s".
			String stringDown = (NetSpeedDown >0 && NetSpeedDown <1000)?new DecimalFormat("#.##").format(NetSpeedDown)+"KB/s":(NetSpeedDown >=1000)?new DecimalFormat("#").format(NetSpeedDown)+"KB/s":new DecimalFormat("0.00").format(NetSpeedDown)+"KB/s";
			String stringUp = (NetSpeedUp <1000 && NetSpeedUp >0)?new DecimalFormat("#.##").format(NetSpeedUp)+"KB/s":(NetSpeedUp >=1000)?new DecimalFormat("#").format(NetSpeedUp)+"KB/s":new DecimalFormat("0.00").format(NetSpeedUp)+"KB/s";

			String text = "D:" + stringDown + " \nU:" + stringUp;
			String title =  RentavelApplication.this.getResources().getString(R.string.app_name) + " - "+RentavelApplication.this.getResources().getString(R.string.settings_InternetFlow);

			Notification.Builder builder = new Notification.Builder(RentavelApplication.getInstance().getApplicationContext());
			builder.setContentText(text);
			builder.setContentTitle(title);
			builder.setTicker(title);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setAutoCancel(true);


			builder.setWhen(System.currentTimeMillis());
			Notification notification = builder.build();

			// Notifying with the same id replaces the previous traffic notification instead of
			// adding a new one.
			RentavelApplication.getInstance().NotificationManager.notify(InternetFlowID, notification);
			// Reposting keeps the loop going until StopAndroidNetInfo removes the callback.
			mHandler.postDelayed(NetInfo, 1000);

		}
	};

	/**
	 * Does nothing until mainActivity has been assigned; otherwise it reloads the title string
	 * from the current resources.
	 */
	public void SetResourcesLanguage()
	{
		if(mainActivity!=null)
		{
			mainActivity.setTitle(getResources().getString(R.string.app_name));
		}
	}

	private boolean bHardwareDecode =DEFAULT_HardwareDecode;
	/**
	 * Saves the hardware decode choice; getHarewareDecode reads it back with false as the default.
	 */
	public void setHarewareDecode(boolean enable){
		bHardwareDecode = enable;
		mPreferences.edit().putBoolean(RENTAVEL_HardwareDecode, bHardwareDecode).apply();
	}

	public boolean getHarewareDecode(){
		bHardwareDecode = mPreferences.getBoolean(RENTAVEL_HardwareDecode, DEFAULT_HardwareDecode);
		return bHardwareDecode;
	}

	/**
	 * Acts only for NVRs that support the push server. In local mode the register command goes to
	 * the NVR's own CGI path; otherwise it goes to a fixed remote host on port 1219. In both
	 * templates the first %s is the MAC and the second is the token.
	 */
	public void AddDevice(String IP, int Port, String NVR_MAC, boolean APP_Notify, boolean APP_LocalMode)
	{
		if(APP_Notify)
		{
			if(APP_LocalMode)
				NotificationNVRCmd(IP, Port, NVR_MAC, "cgi_main.cgi?cgiName=nvrmobileapi?action=add&mac=%s&deviceToken=%s&");
			else
				NotificationCmd("cloud.example", 1219, NVR_MAC, "action=add&mac=%s&deviceToken=%s&");
		}
	}

	/**
	 * Mirror of AddDevice, sending action=remove instead of action=add.
	 */
	public void RemoveDevice(String IP, int Port, String NVR_MAC, boolean APP_Notify, boolean APP_LocalMode)
	{
		if(APP_Notify)
		{
			if(APP_LocalMode)
				NotificationNVRCmd(IP, Port, NVR_MAC, "cgi_main.cgi?cgiName=nvrmobileapi?action=remove&mac=%s&deviceToken=%s&");
			else
				NotificationCmd("cloud.example", 1219, NVR_MAC, "action=remove&mac=%s&deviceToken=%s&");
		}

	}

	private void NotificationCmd(final String Host, final int Port, final String NVR_MAC, final String cgi)
	{
		final String host_url = String.format(Locale.US,"%s:%d", Host,Port);
		new Thread(new Runnable() {
			public void run()
			{

				HashMap<String, String> header = new HashMap<>();
				header.put("Host", host_url);
				header.put("Connection", "Keep-Alive");
				if(Token!=null)
				{
					if(NVR_MAC!=null&&!NVR_MAC.equals(""))
					{
						String action = String.format(Locale.US, cgi, NVR_MAC, Token);
						String cgi_url = String.format(Locale.US, "http://%s/%s",  host_url, action);
						Log.e("FCM", "CC host = " + host_url);
						HttpSocketUtil.postSocket(cgi_url, header, null, false);
					}
				}
			}
		}).start();
	}

	/**
	 * Checks Token and MAC before starting the thread and builds the URL up front. It then issues
	 * a plain GET on a new thread and discards the response; I/O errors are only printed.
	 */
	private void NotificationNVRCmd(String Host, int Port, String NVR_MAC, String cgi)
	{
		if(Token!=null)
		{
			if(NVR_MAC!=null&&!NVR_MAC.equals(""))
			{
				final String host_url = String.format(Locale.US, "%s:%d", Host, Port);
				String action = String.format(Locale.US, cgi, NVR_MAC, Token);
				final String cgi_url = String.format(Locale.US, "http://%s/%s",  host_url, action);

				new Thread(new Runnable()
				{
					public void run()
					{
						Log.e("FCM", "NVR host = " + host_url);
						HttpClient client = new DefaultHttpClient();
						HttpGet get = new HttpGet(cgi_url);
						try
						{
							client.execute(get).toString();
						}
						catch(IOException e1)
						{
							e1.printStackTrace();
						}
					}
				}).start();
			}
		}
	}



	/**
	 * Debug mode can only be switched on here; onCreate sets it back to false at startup.
	 */
	public void setDebugMode()
	{
		DebugMode =true;
	}

	public boolean isDebugMode()
	{
		return DebugMode;
	}

	/**
	 * Returns the first /proc/cpuinfo line that contains "Hardware", with the exact prefix
	 * "Hardware\t: " removed. If the spacing differs, the whole line comes back. Returns null when
	 * no line matches or reading fails.
	 */
	private String getCpuName()
	{
		String path = "/proc/cpuinfo";
		String line="";
		FileReader fr = null;
		BufferedReader reader = null;
		try {

			fr = new FileReader(path);
			reader = new BufferedReader(fr);
			while ((line=reader.readLine()) != null) {
				if(line.contains("Hardware"))
				{
					line = line.replace("Hardware\t: ","");
					return line;
				}
			}
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (fr!=null)fr.close();
				if (reader!=null)reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	/**
	 * Always returns the same LayoutParams instance, so every caller shares and changes one
	 * object.
	 */
	public WindowManager.LayoutParams getMywmParams(){
		return wmParams;
	}

	/**
	 * Starts the traffic loop when getInternetFlow is true, and sets the cached flag so that a
	 * later setInternetFlow(true) counts as no change.
	 */
	public void createView()
	{
		if (getInternetFlow()) {
			bInternetFlow = true;
			StartAndroidNetInfo();
		}
	}

	/**
	 * Filled by ReadCpuInfoXML with lowercased device names listed under the section that matches
	 * this CPU.
	 */
	public ArrayList<String> CPU_HardwareBalckList =new ArrayList<>();
	/**
	 * Each start tag whose name begins CPU_Vender opens a section. A "device" tag adds its text
	 * only while a section is open, and any other tag closes it. Example: vendor "abc x" with
	 * <abc><device>D1</device></abc> adds "d1". Tag names are compared case-sensitively against
	 * the lowercased vendor. A parse error keeps the entries added so far.
	 */
	private void ReadCpuInfoXML()
	{
		InputStream input=null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			input = getAssets().open("cpuinfo.xml");
			parser.setInput(input,"UTF-8");
			int event = parser.getEventType();
			boolean Existence =false;
			while (event !=XmlPullParser.END_DOCUMENT)
			{
				switch (event)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String name =parser.getName();
						if (CPU_Vender.startsWith(name))
						{
							Existence =true;
						}
						else if(name.equals("device"))
						{
							// nextText reads the element's text and moves the parser to its end
							// tag, and the parser.next() below continues from there.
							if (Existence==true) CPU_HardwareBalckList.add(parser.nextText().toLowerCase());
						}
						else
						{
							Existence =false;
						}
						break;
				}
				event =parser.next();
			}
		} catch (Exception e)
		{
		}finally {
			// The asset stream is closed whether parsing finished or failed; a close error is
			// ignored.
			if(input!=null)
			{
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

	}

}
