package com.ss.android.downloadlib.addownload.handler;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.listener.DeleteListener;

/**
 * The "keep downloading?" dialogs with a delete button, run before a running task is paused: the
 * progress dialog, then the small-size dialog. The first that shows holds the action; with none
 * the pause goes on at once.
 */
public class DeleteHandlerChain {
    private static final DeleteHandlerChain INSTANCE = new DeleteHandlerChain();
    private final ActionHandler[] handlers = {new ProgressHandler(), new SizeLimitHandler()};

    public static DeleteHandlerChain getInstance() {
        return INSTANCE;
    }

    public void dispatch(DownloadAdInfo downloadAdInfo, int status, Callback callback, DeleteListener deleteListener) {
        for (ActionHandler handler : handlers) {
            if (handler.handle(downloadAdInfo, status, callback, deleteListener)) {
                return;
            }
        }
        callback.proceed(downloadAdInfo);
    }
}
