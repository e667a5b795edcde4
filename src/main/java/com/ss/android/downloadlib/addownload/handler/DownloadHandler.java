package com.ss.android.downloadlib.addownload.handler;

import com.ss.android.downloadad.api.task.DownloadAdInfo;

/** One step of DownloadHandlerChain: true when it took the action over. */
public interface DownloadHandler {
    boolean handle(DownloadAdInfo downloadAdInfo, int status, Callback callback);
}
