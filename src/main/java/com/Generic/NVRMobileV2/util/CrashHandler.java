/*
 * Process-wide handler for uncaught exceptions. init installs the singleton as the default handler
 * and keeps the previous one along with the application context. On a crash it cancels
 * notifications, clears the application's activity list, writes a crash report only in debug mode,
 * and then kills the process.
 */
package com.Generic.NVRMobileV2.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.Generic.NVRMobileV2.RentavelApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

    private static final String TAG = "CrashHandler";

    private static CrashHandler sInstance = null;
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private Context mContext;

    /**
     * Resolved once when the class loads, under the external storage root.
     */
    private static final String PATH = Environment.getExternalStorageDirectory().toString() + "/Rentavel/log/";
    private static final String FILE_NAME = "crash";
    private static final String FILE_NAME_SUFFIX = ".digi";

    private CrashHandler() {

    }

    /**
     * Created lazily on the first call and reused after that.
     */
    public static CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void init(Context ctx) {
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The application context is stored because the handler lives as long as the process.
        mContext = ctx.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failure to cancel notifications is ignored, so the rest of the crash handling still
        // runs.
        try {
            RentavelApplication.getInstance().NotificationManager.cancelAll();
        } catch (Exception ce) {
        }
        RentavelApplication.getInstance().clearActivityArray();
        dumpExceptionToSDCard(ex);
        // The process is killed here, so no other handler receives the exception after this one.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @SuppressLint("SimpleDateFormat")
    private void dumpExceptionToSDCard(Throwable ex) {
        // Nothing is written outside debug mode.
        if (!RentavelApplication.getInstance().isDebugMode()) {
            return;
        }
        File dir = new File(PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        long current = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(current));
        // The file name is "crash", then the timestamp in yyyy-MM-dd_HH-mm-ss form, then ".digi",
        // so crashes in the same second share a file.
        File file = new File(PATH + FILE_NAME + time + FILE_NAME_SUFFIX);
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(time);
            dumpPhoneInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            Log.e(TAG, "dump crash info failed");
        }
    }

    /**
     * Writes the app version as name_code, the OS release and SDK level, the manufacturer, the
     * model and the supported ABIs, one per line.
     */
    private void dumpPhoneInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        pw.print("App Version: ");
        pw.print(pi.versionName);
        pw.print('_');
        pw.println(pi.versionCode);
        pw.print("OS Version: ");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);
        pw.print("Vendor: ");
        pw.println(Build.MANUFACTURER);
        pw.print("Model: ");
        pw.println(Build.MODEL);
        pw.print("CPU ABI: ");
        pw.println(Arrays.toString(Build.SUPPORTED_ABIS));
    }

}
