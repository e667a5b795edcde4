// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app icons shown on download notifications, fetched once per task. */
public class NotificationIconCache {
    private static final NotificationIconCache INSTANCE = new NotificationIconCache();
    private final Map<Integer, Bitmap> icons = new ConcurrentHashMap<>();

    public static NotificationIconCache getInstance() {
        return INSTANCE;
    }

    public Bitmap getIcon(int id) {
        return icons.get(id);
    }

    public void cacheIcon(final int id, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DownloadComponentManager.submitIOTask(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    IDownloadHttpConnection conn = DownloadComponentManager.downloadWithConnection(true, 0, url, null);
                    if (conn != null) {
                        in = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            icons.put(id, bitmap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DownloadUtils.safeClose(in);
                }
            }
        });
    }
}
