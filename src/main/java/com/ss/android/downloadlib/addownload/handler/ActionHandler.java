package com.ss.android.downloadlib.addownload.handler;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.listener.DeleteListener;

/** One step of DeleteHandlerChain: true when it showed its dialog. */
public interface ActionHandler {
    boolean handle(DownloadAdInfo downloadAdInfo, int status, Callback callback, DeleteListener deleteListener);
}
