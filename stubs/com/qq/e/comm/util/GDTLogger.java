package com.qq.e.comm.util;

import android.util.Log;

/**
 * Stand-in for the ad kit's logger (the ad SDK host, not in this project): writes to
 * android.util.Log.
 */
public final class GDTLogger {
    private static final String TAG = "GDTLogger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
