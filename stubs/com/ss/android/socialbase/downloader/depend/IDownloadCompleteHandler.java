// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.depend;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** Runs on the download thread when a task has finished successfully. */
public interface IDownloadCompleteHandler {
    void handle(DownloadInfo info);
}
