/*
 * Reports the host app's package name from DownloadComponentManager's context. It returns an empty
 * string, not null, before any context is set.
 */
package com.ss.android.socialbase.appdownloader.env;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

/** The package the module runs in. */
public class TargetPackage {
    public static String getPackageName() {
        return DownloadComponentManager.getAppContext() == null ? ""
                : DownloadComponentManager.getAppContext().getPackageName();
    }
}
