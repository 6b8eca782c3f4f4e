package com.Generic.NVRMobileV2.fcm.shortcutbadger.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Helper class to validate broadcast receivers.
 */
public class BroadcastHelper {

    /**
     * Utility to validate the presence of broadcast receivers in the manifest.
     *
     * @param context is the context
     * @param intent is the intent that you need to validate.
     * @return true if there is at least one broadcast receiver for the intent, false otherwise.
     */
    public static boolean canResolveBroadcast(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        return receivers != null && receivers.size() > 0;
    }

}
