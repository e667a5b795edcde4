/*
 * Wraps one shared scheduled executor: post and execute run work at once, postDelayed and schedule
 * run it after a delay in milliseconds.
 */
package com.ss.android.downloadlib;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The download library's background thread: runs work now or after a delay. */
public class DownloadThreadPool {
    private static final DownloadThreadPool INSTANCE = new DownloadThreadPool();
    /**
     * Two core threads, so at most two tasks run at once and the rest wait in the queue.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    public static DownloadThreadPool getInstance() {
        return INSTANCE;
    }

    public void post(Runnable runnable) {
        executor.execute(runnable);
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        // A zero or negative delay runs the work as soon as a thread is free.
        executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public void schedule(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }
}
