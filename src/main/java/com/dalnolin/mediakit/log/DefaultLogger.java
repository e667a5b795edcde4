/*
 * Sends the kit's info and error messages to the Android system log at the matching level, keeping
 * tag and throwable.
 */
package com.dalnolin.mediakit.log;

import android.util.Log;

/** Writes to android.util.Log. */
public class DefaultLogger implements Logger2 {
    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
