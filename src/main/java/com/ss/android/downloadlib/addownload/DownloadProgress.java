package com.ss.android.downloadlib.addownload;

/** The progress a task shows in the pause dialogs: the engine's own counts. */
public class DownloadProgress {

    public static long getProgressBytes(int downloadId, long curBytes, long totalBytes) {
        return curBytes;
    }

    public static int computeProgress(int downloadId, int percent) {
        return Math.max(0, Math.min(100, percent));
    }
}
