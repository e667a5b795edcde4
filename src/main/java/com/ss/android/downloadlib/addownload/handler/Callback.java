package com.ss.android.downloadlib.addownload.handler;

import com.ss.android.downloadad.api.task.DownloadAdInfo;

/** Continues the pause action once no handler holds it back. */
public interface Callback {
    void proceed(DownloadAdInfo downloadAdInfo);
}
