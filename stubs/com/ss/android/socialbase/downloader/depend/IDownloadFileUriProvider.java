// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.depend;

import android.net.Uri;

/** A task's own way to turn its file into a Uri the installer can read. */
public interface IDownloadFileUriProvider {
    Uri getUriForFile(String authority, String path);
}
