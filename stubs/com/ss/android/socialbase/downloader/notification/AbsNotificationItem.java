// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.notification;

import com.ss.android.socialbase.downloader.exception.BaseException;

/** A task's notification: its progress and status, and how it draws itself. */
public abstract class AbsNotificationItem {
    private final int id;
    protected long curBytes;
    protected long totalBytes;
    protected int status;
    protected boolean clickInstalled;
    private int shownPercent = -1;
    private int shownStatus;

    protected AbsNotificationItem(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setCurBytes(long curBytes) {
        this.curBytes = curBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void recordClickInstall() {
        clickInstalled = true;
    }

    /** Takes the new status; posts again when it or the percent changed, or when forced. */
    public void refreshStatus(int status, BaseException e, boolean silent, boolean force) {
        this.status = status;
        int percent = totalBytes > 0 ? (int) (curBytes * 100 / totalBytes) : 0;
        if (force || status != shownStatus || percent != shownPercent) {
            shownStatus = status;
            shownPercent = percent;
            updateNotification(e, silent);
        }
    }

    /** Builds the notification for the current state and posts it. */
    public abstract void updateNotification(BaseException e, boolean silent);
}
