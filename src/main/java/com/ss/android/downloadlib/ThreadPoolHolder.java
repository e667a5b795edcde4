package com.ss.android.downloadlib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.event.DownloadTaskManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** Handlers of the main thread and of one background thread; schedules the retry reminder of a failed download. */
public class ThreadPoolHolder {
    private static final ThreadPoolHolder INSTANCE = new ThreadPoolHolder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler handler;

    public static ThreadPoolHolder getInstance() {
        return INSTANCE;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("downloadlib");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /** A failed download: its ad's retry reminder is scheduled. */
    public void handle(DownloadInfo info) {
        DownloadAdInfo adInfo = info == null ? null : AdJumpInfoManager.getInstance().getAdInfo(info);
        if (adInfo != null) {
            DownloadTaskManager.getInstance().scheduleConfiguredRetryCheck(adInfo);
        }
    }
}
