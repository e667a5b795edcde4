// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.depend;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** A task's callback that may take over a notification click (true = handled). */
public interface INotificationClickCallback {
    boolean onClickWhenSuccess(DownloadInfo info);

    boolean onClickWhenUnSuccess(DownloadInfo info);

    boolean onClickWhenInstalled(DownloadInfo info);
}
