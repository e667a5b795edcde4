// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.depend;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** The host's gate before an install; it calls the callback to let the install go on. */
public interface InstallHandler {
    void handleInstall(DownloadInfo info, InstallCallback callback);
}
