/*
 * Looks up the ad record of a download task, stores the task's package name in it and schedules
 * the configured install check for that record. isAvailable tells callers whether AdConfigHolder
 * has a context yet.
 */
package com.ss.android.downloadlib.addownload;

import android.content.Context;
import android.text.TextUtils;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.speed.AdInfoStore;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.event.DownloadTaskManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** A downloaded package's name is known: the ad record takes it and waits for the install. */
public class InstallEventManager {
    private static final InstallEventManager INSTANCE = new InstallEventManager();

    public static InstallEventManager getInstance() {
        return INSTANCE;
    }

    public void handleDownloadInfo(Context context, DownloadInfo info) {
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(info);
        // With no ad record or no package name, the record is left unchanged and no check is
        // scheduled.
        if (adInfo == null || TextUtils.isEmpty(info.getPackageName())) {
            return;
        }
        adInfo.setPackageName(info.getPackageName());
        // The record is saved with the name first, then the check is scheduled with that same
        // record object.
        AdInfoStore.getInstance().update(adInfo);
        DownloadTaskManager.getInstance().scheduleConfiguredInstallCheck(adInfo);
    }

    public boolean isAvailable() {
        // True once AdConfigHolder.init has received a non-null context.
        return AdConfigHolder.getContext() != null;
    }
}
