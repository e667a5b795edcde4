package com.bytedance.pangle.util;

import android.util.Log;

/**
 * Stand-in for the plugin framework's result reporting (an ad kit's event upload, not in this
 * project): logs each result.
 */
public final class OptResultRecorder {
    private static final OptResultRecorder INSTANCE = new OptResultRecorder();

    public static OptResultRecorder getInstance() {
        return INSTANCE;
    }

    public void recordResult(String plugin, int version, boolean ok) {
        Log.i("OptResultRecorder", plugin + " " + version + " " + ok);
    }
}
