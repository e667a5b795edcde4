// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

import java.io.Closeable;
import java.io.File;

public class DownloadUtils {
    /** "Download" in the app's external files folder, or in its files folder when there is none. */
    public static String getDownloadPath() {
        Context c = DownloadComponentManager.getAppContext();
        File base = c.getExternalFilesDir(null);
        return new File(base != null ? base : c.getFilesDir(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni != null && ni.isConnected();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static void safeClose(Closeable... closeables) {
        for (Closeable c : closeables) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static String getString(Object value, String fallback) {
        return value instanceof String ? (String) value : fallback;
    }

    public static int getInt(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /** True for a finished task (-3) whose file is gone. */
    public static boolean isDownloadSuccessAndFileNotExist(int status, String savePath, String name) {
        return status == -3 && (savePath == null || name == null || !new File(savePath, name).exists());
    }
}
