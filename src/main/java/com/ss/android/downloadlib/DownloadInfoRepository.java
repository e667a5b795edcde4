package com.ss.android.downloadlib;

import android.content.Context;
import android.text.TextUtils;

import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** Finds a download task of the engine by its task key (URL) or by its id. */
public class DownloadInfoRepository {
    private static final DownloadInfoRepository INSTANCE = new DownloadInfoRepository();

    public static DownloadInfoRepository getInstance(Context context) {
        return INSTANCE;
    }

    /** The task downloading url (into savePath when given). */
    public DownloadInfo getDownloadInfo(String url, String savePath, boolean anyPath) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return Downloader.getInstance(AdConfigHolder.getContext()).getDownloadInfo(url, savePath);
    }

    public DownloadInfo getDownloadInfo(int downloadId) {
        return Downloader.getInstance(AdConfigHolder.getContext()).getDownloadInfo(downloadId);
    }
}
