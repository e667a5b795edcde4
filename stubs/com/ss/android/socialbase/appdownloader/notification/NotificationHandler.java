// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.notification;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** The download-event hook under the name the delete path uses; see AppDownloadEventHandler. */
public interface NotificationHandler {
    void onDelete(DownloadInfo info);
}
