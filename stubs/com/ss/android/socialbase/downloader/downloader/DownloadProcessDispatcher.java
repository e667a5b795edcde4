// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.depend.INotificationClickCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-task notification-click callbacks, and the resume check of the task's process. */
public class DownloadProcessDispatcher {
    private static final DownloadProcessDispatcher INSTANCE = new DownloadProcessDispatcher();
    private final Map<Integer, INotificationClickCallback> clickCallbacks = new ConcurrentHashMap<>();

    public static DownloadProcessDispatcher getInstance() {
        return INSTANCE;
    }

    public void setNotificationClickCallback(int id, INotificationClickCallback callback) {
        if (callback != null) {
            clickCallbacks.put(id, callback);
        }
    }

    public INotificationClickCallback getNotificationClickCallback(int id) {
        return clickCallbacks.get(id);
    }

    public boolean canResume(int id) {
        return Downloader.getInstance(DownloadComponentManager.getAppContext()).canResume(id);
    }
}
