package com.ss.android.downloadlib.report;

import android.os.AsyncTask;

/** Runs an AsyncTask on the shared thread pool. */
public class TaskExecutor {
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
