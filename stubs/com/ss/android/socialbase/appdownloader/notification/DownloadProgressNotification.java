// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.ss.android.socialbase.appdownloader.ApkInstallHelper;
import com.ss.android.socialbase.appdownloader.DownloadHandlerService;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.notification.AbsNotificationItem;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

/**
 * A task's progress notification: its title, a progress bar and the sizes while it runs, the
 * error once it failed; the system's download, done and error icons tell the states apart. A tap
 * sends the task to DownloadHandlerService.
 */
public class DownloadProgressNotification extends AbsNotificationItem {
    private final Context context;
    private final String title;

    public DownloadProgressNotification(Context context, int id, String title, String savePath, String name,
                                        String extra) {
        super(id);
        this.context = context.getApplicationContext();
        this.title = title == null || title.isEmpty() ? name : title;
    }

    @Override
    public void updateNotification(BaseException e, boolean silent) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, ApkInstallHelper.ensureNotificationChannel(context))
                : new Notification.Builder(context);
        b.setContentTitle(title).setOnlyAlertOnce(true).setShowWhen(false)
                .setContentIntent(PendingIntent.getService(context, getId(),
                        DownloadHandlerService.createClickIntent(context, getId()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        String sizes = ApkInstallHelper.formatFileSize(curBytes)
                + (totalBytes > 0 ? "/" + ApkInstallHelper.formatFileSize(totalBytes) : "");
        if (status == -1) {
            b.setSmallIcon(android.R.drawable.stat_notify_error).setAutoCancel(true)
                    .setContentText(e != null ? e.getErrorMessage() : sizes);
        } else if (status == -3) {
            b.setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true).setContentText(sizes);
        } else {
            boolean running = status > 0;
            b.setSmallIcon(running ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                    .setOngoing(running).setContentText(sizes)
                    .setProgress(100, totalBytes > 0 ? (int) (curBytes * 100 / totalBytes) : 0, totalBytes <= 0);
        }
        Bitmap icon = NotificationIconCache.getInstance().getIcon(getId());
        if (icon != null) {
            b.setLargeIcon(icon);
        }
        DownloadNotificationManager.getInstance().notify(getId(), b.build());
    }
}
