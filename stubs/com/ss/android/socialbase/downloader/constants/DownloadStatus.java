// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.constants;

/** Task statuses: 1 pending, 2 connected, 4 downloading, -1 failed, -2 paused, -3 done, -4 cancelled. */
public class DownloadStatus {
    public static final int PENDING = 1;
    public static final int CONNECTED = 2;
    public static final int DOWNLOADING = 4;
    public static final int FAILED = -1;
    public static final int PAUSED = -2;
    public static final int SUCCESSED = -3;
    public static final int CANCELED = -4;

    public static boolean isDownloading(int status) {
        return status >= 1 && status <= 5 || status == 11;
    }

    public static boolean isDownloadOver(int status) {
        return status == SUCCESSED || status == FAILED || status == CANCELED;
    }
}
