/*
 * Looks up the ad record that belongs to a finished download and, only when one exists, hands both
 * to DownloadEventHelper; downloads with no ad record pass through untouched.
 */
package com.ss.android.downloadlib.event;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.DownloadEventHelper;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.socialbase.downloader.depend.IDownloadCompleteHandler;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** An ad download finished: its record is finished and the install reminder scheduled. */
public class DownloadCompleteHandler implements IDownloadCompleteHandler {
    @Override
    public void handle(DownloadInfo info) {
        // The ad record is found from the engine's DownloadInfo, so a download started outside the
        // ad flow yields null here.
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(info);
        if (adInfo != null) {
            DownloadEventHelper.handleDownloadFinish(info, adInfo);
        }
    }
}
