package com.ss.android.downloadlib;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.speed.AdInfoStore;
import com.ss.android.downloadlib.event.DownloadTaskManager;
import com.ss.android.downloadlib.report.AdReporter;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONObject;

/** What the engine's callbacks lead to: opening a URL, finishing a download, the event data of a task. */
public class DownloadEventHelper {
    private static final DownloadEventHelper INSTANCE = new DownloadEventHelper();

    public static DownloadEventHelper getInstance() {
        return INSTANCE;
    }

    /** Opens a URL the engine hands over (e.g. from a notification). */
    public void processUrl(String url) {
        if (TextUtils.isEmpty(url) || AdConfigHolder.getContext() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (DisplayUtils.canResolve(AdConfigHolder.getContext(), intent)) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /** Marks the ad's record finished, stores it and schedules the install reminder, once. */
    public static void handleDownloadFinish(DownloadInfo info, DownloadAdInfo adInfo) {
        if (adInfo.isFinished()) {
            return;
        }
        adInfo.setFinished(true);
        adInfo.setEndTime(System.currentTimeMillis());
        AdInfoStore.getInstance().update(adInfo);
        DownloadTaskManager.getInstance().scheduleConfiguredInstallCheck(adInfo);
    }

    public static JSONObject buildDownloadJson(JSONObject json, DownloadInfo info) {
        AdReporter.putBaseDownloadInfo(info, json);
        return json;
    }
}
