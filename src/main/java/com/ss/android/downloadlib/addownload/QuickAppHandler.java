package com.ss.android.downloadlib.addownload;

import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** Quick-app opening of an ad instead of its download. */
public class QuickAppHandler {
    private static final QuickAppHandler INSTANCE = new QuickAppHandler();

    public static QuickAppHandler getInstance() {
        return INSTANCE;
    }

    /** A quick app may open only while no download of the app is under way or done. */
    public static boolean canHandle(DownloadInfo info) {
        return info == null || info.getStatus() == 0 || info.getStatus() == -4;
    }

    /** Reports the quick-app open (type 4: start click, 5: continue click). */
    public void dispatch(DownloadAdHandler handler, int type, DownloadModel model) {
        AdEventReporter.getInstance().sendOpenAppEvent(model.getId(), true, type);
    }
}
