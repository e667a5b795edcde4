// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.download;

import com.ss.android.download.api.model.DownloadShortInfo;

/** The host's download button: told of each status change of its download. */
public interface DownloadStatusChangeListener {
    void onIdle();
    void onDownloadStart(DownloadModel model, DownloadController controller);
    void onDownloadActive(DownloadShortInfo info, int percent);
    void onDownloadPaused(DownloadShortInfo info, int percent);
    void onDownloadFailed(DownloadShortInfo info);
    void onDownloadFinished(DownloadShortInfo info);
    void onInstalled(DownloadShortInfo info);
}
