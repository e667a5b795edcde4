// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.logger;

import android.util.Log;

/** Debug logging through android.util.Log. */
public class Logger {
    public static boolean debug() {
        return Log.isLoggable("Downloader", Log.DEBUG);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }
}
