// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.notification;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

/** Install and notification permission checks. */
public class PermissionChecker {
    private static volatile boolean granted;

    /** Whether this app may install packages now. */
    public static boolean isGranted() {
        Context c = DownloadComponentManager.getAppContext();
        if (c == null) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || c.getPackageManager().canRequestPackageInstalls();
    }

    /** Keeps the install permission as last seen on return from the settings screen. */
    public static void setGranted(boolean value) {
        granted = value;
    }

    public static boolean hasPermission() {
        return isNotificationEnabled();
    }

    public static boolean isNotificationEnabled() {
        Context c = DownloadComponentManager.getAppContext();
        return c != null && NotificationManagerCompat.from(c).areNotificationsEnabled();
    }
}
