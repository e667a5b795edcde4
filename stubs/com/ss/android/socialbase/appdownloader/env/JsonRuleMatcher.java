package com.ss.android.socialbase.appdownloader.env;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.ss.android.socialbase.appdownloader.plugin.PluginInfo;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

import org.json.JSONObject;

/**
 * Stand-in for the ad SDK's device-rule matcher (not in the tree): install rules match no device
 * here; installed plug-ins are looked up through PackageManager.
 */
public class JsonRuleMatcher {
    public static boolean matches(JSONObject rule) {
        return false;
    }

    /** The installed package name as a plug-in (its version code and APK path), or null. */
    public static PluginInfo find(String name) {
        Context c = DownloadComponentManager.getAppContext();
        if (c == null) {
            return null;
        }
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(name, 0);
            return new PluginInfo(info.versionCode, info.applicationInfo == null ? null : info.applicationInfo.sourceDir);
        } catch (Exception e) {
            return null;
        }
    }
}
