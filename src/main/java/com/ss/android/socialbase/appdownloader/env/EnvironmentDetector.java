/*
 * Tells whether the running app is a debuggable build by testing FLAG_DEBUGGABLE in its
 * ApplicationInfo flags; a null context counts as not debuggable.
 */
package com.ss.android.socialbase.appdownloader.env;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class EnvironmentDetector {
    /** Whether the app is a debuggable build. */
    public static boolean isDebuggable(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
