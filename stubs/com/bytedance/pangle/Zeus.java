package com.bytedance.pangle;

import android.app.ActivityThread;
import android.app.Application;

/**
 * Stand-in for the plugin framework's host entry (an ad kit's loader, not in this project): hands
 * out the running Application.
 */
public final class Zeus {
    public static Application getAppApplication() {
        return ActivityThread.currentApplication();
    }
}
