// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Whether the app is in front, from the activity lifecycle, and who wants to hear it change. */
public class AppStatusManager implements Application.ActivityLifecycleCallbacks {
    public interface AppStatusChangeListener {
        void onAppForeground();

        void onAppBackground();
    }

    private static volatile AppStatusManager instance;
    private final List<AppStatusChangeListener> listeners = new CopyOnWriteArrayList<>();
    private int started;
    private boolean focused;

    public static AppStatusManager getInstance() {
        if (instance == null) {
            synchronized (AppStatusManager.class) {
                if (instance == null) {
                    instance = new AppStatusManager();
                    if (DownloadComponentManager.getAppContext() instanceof Application) {
                        ((Application) DownloadComponentManager.getAppContext()).registerActivityLifecycleCallbacks(instance);
                    }
                }
            }
        }
        return instance;
    }

    public boolean isAppForeground() {
        return started > 0;
    }

    public boolean isAppFocus() {
        return focused;
    }

    public void registerAppSwitchListener(AppStatusChangeListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void unregisterAppSwitchListener(AppStatusChangeListener l) {
        listeners.remove(l);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            for (AppStatusChangeListener l : listeners) {
                l.onAppForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) {
            for (AppStatusChangeListener l : listeners) {
                l.onAppBackground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        focused = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        focused = false;
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
