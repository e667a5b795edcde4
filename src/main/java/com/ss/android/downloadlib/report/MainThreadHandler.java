/*
 * Forwards each message this Handler receives to a single callback, on whatever looper was passed
 * in, so the callback runs on that looper's thread.
 */
package com.ss.android.downloadlib.report;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A Handler that passes its messages to a callback. */
public class MainThreadHandler extends Handler {
    public interface HandlerCallback {
        void handleMessage(Message message);
    }

    private final HandlerCallback callback;

    public MainThreadHandler(Looper looper, HandlerCallback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        // With a null callback, messages are dropped silently.
        if (callback != null) {
            callback.handleMessage(message);
        }
    }
}
