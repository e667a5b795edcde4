/*
 * Static helpers with no state of their own. Package look-ups all go through getPackageInfo, which
 * turns a null context, an empty name or an uninstalled package into null, and each caller maps
 * that null to a default (false, 0 or an empty string). JSON writes go through putSafely so a
 * JSONException is printed rather than thrown. OpenAppUtils builds on buildIntent and canResolve
 * to start activities only when something can handle them.
 */
package com.ss.android.downloadlib.report;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.speed.SpeedInfo;
import com.ss.android.socialbase.downloader.common.AppStatusManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/**
 * Small helpers of the download library: first usable value, safe JSON puts and merges, package
 * look-ups and sizes.
 */
public class DisplayUtils {

    /** The first element that is non-null (and, for strings, non-empty); null when none is. */
    public static <T> T firstValid(T[] values) {
        // A null array is treated like an array with no valid element.
        if (values == null) {
            return null;
        }
        for (T value : values) {
            // Non-string elements only need to be non-null; for example {null, "", "a"} yields
            // "a", while {null, ""} yields null.
            if (value != null && !(value instanceof String && TextUtils.isEmpty((String) value))) {
                return value;
            }
        }
        return null;
    }

    public static String joinNonEmpty(String[] values) {
        // Despite the name, this returns a single element: the first non-null, non-empty string,
        // or null.
        return firstValid(values);
    }

    public static void putSafely(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // A failed put, such as a non-finite double, is printed and the key is left unset.
            e.printStackTrace();
        }
    }

    /** Copies every key of from into into, and returns into. */
    public static JSONObject mergeJson(JSONObject from, JSONObject into) {
        if (from == null || into == null) {
            // When either side is null nothing is copied and into comes back as given, which may
            // itself be null.
            return into;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the stored value for each listed key, and putSafely overwrites any key
            // already in into, so values from from win.
            putSafely(into, key, from.opt(key));
        }
        return into;
    }

    /** A new object holding the keys of every non-null element, later ones winning. */
    public static JSONObject mergeJsonArray(JSONObject[] objects) {
        JSONObject result = new JSONObject();
        if (objects != null) {
            for (JSONObject object : objects) {
                // Null elements are skipped by mergeJson's null check; because each put
                // overwrites, {a:1} then {a:2} yields {a:2}.
                mergeJson(object, result);
            }
        }
        return result;
    }

    public static long parseLong(JSONObject json, String key) {
        // optString gives an empty string for a missing key, which becomes 0 below.
        String value = json == null ? null : json.optString(key);
        try {
            // The value is trimmed first, so " 42 " parses as 42; text such as "4x" or a value
            // past the long range hits the catch and also gives 0.
            return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isAppInstalled(String packageName) {
        // The context comes from AdConfigHolder; without one, getPackageInfo returns null and the
        // app counts as not installed.
        return getPackageInfo(AdConfigHolder.getContext(), packageName) != null;
    }

    public static boolean isAppOpened(DownloadAdInfo info) {
        return info != null && info.isHasOpened();
    }

    /**
     * When the system reports the process in the foreground but AppStatusManager missed the start
     * of its activity, tells AppStatusManager that one started.
     */
    public static void syncForegroundState() {
        android.app.ActivityManager.RunningAppProcessInfo state = new android.app.ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in this process's importance, and that value is compared with the
        // foreground level below.
        android.app.ActivityManager.getMyMemoryState(state);
        if (state.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && !AppStatusManager.getInstance().isAppForeground()) {
            // A null activity is passed because only the started signal matters here, not which
            // activity started.
            AppStatusManager.getInstance().onActivityStarted(null);
        }
    }

    public static Intent buildIntent(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        // Null when the package has no launcher entry or is not installed.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /** The icon of an installed package; nothing is fetched from the network. */
    public static Drawable loadIcon(Context context, String packageName) {
        try {
            // Any failure, including a package that is not installed or a null context, returns
            // null.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean canResolve(Context context, Intent intent) {
        // The intent counts as resolvable only when at least one activity matches it.
        return context != null && intent != null
                && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean canJumpDirectly(DownloadModel model) {
        // True only when the model has a deep link whose open url is non-empty.
        return model != null && model.getDeepLink() != null && !TextUtils.isEmpty(model.getDeepLink().getOpenUrl());
    }

    public static int getVersionCode(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        // An uninstalled package gives an empty string.
        return info == null ? "" : info.versionName;
    }

    /** The installed version of the package, valid when it is installed at or above the given version. */
    public static SpeedInfo buildSpeedInfo(String packageName, int versionCode, String versionName) {
        // The versionName argument is not read; only the installed versionCode is compared.
        PackageInfo info = getPackageInfo(AdConfigHolder.getContext(), packageName);
        // For example, installed 120 against a requested 100 gives (120, valid); a package that is
        // not installed gives (0, not valid).
        return new SpeedInfo(info == null ? 0 : info.versionCode, info != null && info.versionCode >= versionCode);
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The size bits of screenLayout are compared with LARGE, so both large and xlarge screens
     * count as tablets.
     */
    public static boolean isTablet() {
        Context context = AdConfigHolder.getContext();
        return context != null && (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 2.75 is 27.5,
        // which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Sizes from 1024 bytes up start in KB and are divided down while at least 1024 remains,
        // stopping at TB.
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // For example 1536 gives "1.5KB" and 1048576 gives "1.0MB"; Locale.US keeps the decimal
        // point a dot on any device.
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
