package com.ss.android.socialbase.appdownloader;

import android.content.Context;
import android.content.Intent;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for the ad SDK's after-install rules (the host's install-rule service, not in the
 * tree): no rule applies and nothing takes over an install; only the save folder is checked.
 */
public class InstallAfterHelper {
    /** Whether the rules take over this install intent; they never do here. */
    public static boolean tryInstall(Context context, DownloadInfo info, Intent intent, boolean autoInstall) {
        return false;
    }

    /** The result of a type rule; code -1: it does not apply. */
    public static DownloadJsonInfo checkInstallRule(JSONObject rule, DownloadSetting setting) {
        return new DownloadJsonInfo();
    }

    public static DownloadJsonInfo checkOtherInstallRule(JSONObject rule, DownloadSetting setting) {
        return new DownloadJsonInfo();
    }

    public static boolean applyInstallRule(Context context, Intent intent, JSONObject rule, int id,
                                           DownloadJsonInfo result) {
        return false;
    }

    public static boolean isEnabled(Context context) {
        return false;
    }

    /** 0 when the default save folder exists or can be made, else 4. */
    public static int checkSaveDirectory(DownloadSetting setting) {
        File dir = new File(ApkInstallHelper.getDefaultDownloadPath());
        return dir.isDirectory() || dir.mkdirs() ? 0 : 4;
    }
}
