// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The notification items of the tasks, by task id, posted through NotificationManager. */
public class DownloadNotificationManager {
    private static final DownloadNotificationManager INSTANCE = new DownloadNotificationManager();
    private final Map<Integer, AbsNotificationItem> items = new ConcurrentHashMap<>();

    public static DownloadNotificationManager getInstance() {
        return INSTANCE;
    }

    public void addNotification(AbsNotificationItem item) {
        if (item != null) {
            items.put(item.getId(), item);
        }
    }

    public AbsNotificationItem getNotificationItem(int id) {
        return items.get(id);
    }

    public void notify(int id, Notification notification) {
        NotificationManager nm = manager();
        if (nm != null && items.containsKey(id)) {
            nm.notify(id, notification);
        }
    }

    /** Takes the notification off the screen; the item stays and may post again. */
    public void hideNotification(int id) {
        NotificationManager nm = manager();
        if (nm != null) {
            nm.cancel(id);
        }
    }

    /** Takes the notification off the screen and forgets its item. */
    public void cancelNotification(int id) {
        items.remove(id);
        hideNotification(id);
    }

    private static NotificationManager manager() {
        Context c = DownloadComponentManager.getAppContext();
        return c == null ? null : (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
