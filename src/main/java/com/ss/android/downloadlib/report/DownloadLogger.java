package com.ss.android.downloadlib.report;

import android.util.Log;

/** Log lines of the download library. */
public class DownloadLogger {
    public static void log(String tag, String message, Throwable throwable) {
        Log.d(tag, String.valueOf(message), throwable);
    }
}
