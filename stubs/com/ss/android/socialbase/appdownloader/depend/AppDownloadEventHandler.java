// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.depend;

import android.content.Context;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * The host's download-event hook (downloadlib's DownloadCallbackHandler implements it). It is the
 * one type behind the three NotificationHandler names the tree calls; their methods lead to its own.
 */
public interface AppDownloadEventHandler extends NotificationHandler,
        com.ss.android.socialbase.appdownloader.notification.NotificationHandler {
    void handleUrl(Context context, String url);

    void onDownloadEvent(int id, int event, String packageName, int status, long time);

    boolean checkCancel(int id, boolean autoInstall);

    void onDownloadFailed(DownloadInfo info);

    void onPackageNameResolved(int id, int event, String expected, String actual, String extra);

    boolean isInstallEventEnabled();

    @Override
    default void handleNotificationEvent(int id, int event, String packageName, int status, long time) {
        onDownloadEvent(id, event, packageName, status, time);
    }

    @Override
    default void handleNotificationEvent(int id, int event, String expected, String actual, String extra) {
        onPackageNameResolved(id, event, expected, actual, extra);
    }

    @Override
    default boolean shouldIntercept() {
        return isInstallEventEnabled();
    }

    @Override
    default boolean interceptInstall(int id, boolean autoInstall) {
        return checkCancel(id, autoInstall);
    }

    @Override
    default void onDelete(DownloadInfo info) {
        onDownloadFailed(info);
    }
}
