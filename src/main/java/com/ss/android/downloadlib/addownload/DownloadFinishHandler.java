/*
 * Starts the install of a finished ad download through ApkInstallHelper, using only the task's id;
 * the other parameters are not read.
 */
package com.ss.android.downloadlib.addownload;

import com.ss.android.socialbase.appdownloader.ApkInstallHelper;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** A finished APK download of an ad: its install is started. */
public class DownloadFinishHandler {
    private static final DownloadFinishHandler INSTANCE = new DownloadFinishHandler();

    public static DownloadFinishHandler getInstance() {
        return INSTANCE;
    }

    public void handleFinishedDownload(DownloadInfo info, long adId, long extValue, String packageName,
            String title, String logExtra, String targetFilePath) {
        // If AdConfigHolder was never given a context, the call does nothing and no install
        // starts.
        if (AdConfigHolder.getContext() != null) {
            ApkInstallHelper.startInstall(AdConfigHolder.getContext(), info.getId(), true);
        }
    }
}
