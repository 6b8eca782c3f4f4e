package com.Generic.NVRMobileV2.fcm.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Generic interface for launcher badges.
 */
public interface Badger {

    /**
     * Send a badge broadcast to the current launcher.
     *
     * @param context application context.
     * @param componentName the application component that is being used as the launcher.
     * @param badgeCount the badge count to display.
     * @throws ShortcutBadgeException
     */
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    /**
     * A list of launchers that support this badge implementation.
     * @return list of supported launchers.
     */
    List<String> getSupportLaunchers();
}
