package com.ss.android.socialbase.appdownloader;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

/** Installed packages the module looks for. */
public class PluginManager {
    /** The installed version code of pkg, or -1 when it is not installed. */
    public static int getVersionCode(String pkg) {
        Context c = DownloadComponentManager.getAppContext();
        try {
            return c == null ? -1 : c.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return -1;
        }
    }
}
