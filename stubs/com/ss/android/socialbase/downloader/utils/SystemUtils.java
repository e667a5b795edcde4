// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.utils;

import android.content.ComponentName;
import android.content.Context;

public class SystemUtils {
    /** Whether the device has the service cls in package pkg. */
    public static boolean checkServiceExists(Context context, String pkg, String cls) {
        try {
            return context.getPackageManager().getServiceInfo(new ComponentName(pkg, cls), 0) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
