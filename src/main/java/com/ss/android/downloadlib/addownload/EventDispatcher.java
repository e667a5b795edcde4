package com.ss.android.downloadlib.addownload;

import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.report.MainThreadHandler;

/**
 * Runs the step after a start or resume check on the main thread. A pause of the running task sets
 * the paused flag; each new action (setParams) clears it.
 */
public class EventDispatcher {
    private final MainThreadHandler handler;
    private volatile boolean paused;

    public EventDispatcher(MainThreadHandler handler) {
        this.handler = handler;
    }

    public void setParams(AdJumpParams params) {
        this.paused = false;
    }

    public void dispatchProgress(int downloadId, long curBytes, long totalBytes,
                                 final DownloadAdHandler.VoidCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
