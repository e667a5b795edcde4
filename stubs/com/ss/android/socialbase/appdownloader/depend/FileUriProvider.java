// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.depend;

import android.net.Uri;

/** The host's way to turn a task's file into a Uri the installer can read. */
public interface FileUriProvider {
    Uri getUriForFile(int id, String authority, String path);
}
