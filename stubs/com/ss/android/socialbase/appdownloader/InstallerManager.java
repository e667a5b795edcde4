package com.ss.android.socialbase.appdownloader;

import android.content.Context;

/**
 * Stand-in for the ad SDK's installer service (not in the tree): it has no installer settings of
 * its own and installs through the normal path.
 */
public class InstallerManager {
    private static final InstallerManager INSTANCE = new InstallerManager();

    public static InstallerManager getInstance() {
        return INSTANCE;
    }

    /** The installer's JSON settings; none. */
    public String getInstallerConfig() {
        return null;
    }

    public int install(Context context, int id, boolean autoInstall) {
        return ApkInstallHelper.installDownloadedApk(context, id, autoInstall);
    }
}
