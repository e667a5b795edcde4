// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.callback;

/** The download-event hook under the name InstallCompleteHandler uses; see AppDownloadEventHandler. */
public interface NotificationHandler {
    void handleNotificationEvent(int id, int event, String packageName, int status, long time);
}
