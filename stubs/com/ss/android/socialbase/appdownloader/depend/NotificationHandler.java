// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.depend;

/** The download-event hook under the name the install code uses; see AppDownloadEventHandler. */
public interface NotificationHandler extends com.ss.android.socialbase.appdownloader.callback.NotificationHandler {
    void handleNotificationEvent(int id, int event, String expected, String actual, String extra);

    boolean shouldIntercept();

    boolean interceptInstall(int id, boolean autoInstall);
}
