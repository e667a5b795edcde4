/*
 * Keeps one DownloadActions per download URL, so every listener bound for the same URL shares one
 * handler. bind creates a DownloadAdHandler on the first call for a URL, then adds the listener
 * and starts it. unbind drops the handler from the map when removeListener returns true. action
 * runs a click on the bound handler, or on a new handler known only by its download id.
 * getInstance hands the context to AdConfigHolder on every call before returning the one shared
 * dispatcher.
 */
package com.ss.android.downloadlib;

import android.content.Context;
import android.text.TextUtils;

import com.ss.android.download.api.config.IDownloadButtonClickListener;
import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.download.DownloadStatusChangeListener;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.DownloadActions;
import com.ss.android.downloadlib.addownload.DownloadAdHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps one download button handler per url: binds listeners to it, acts and unbinds on it. */
public class DownloadDispatcher {
    /**
     * Volatile so that double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile DownloadDispatcher instance;
    /**
     * Keyed by download URL; a concurrent map because bind, unbind and action may come from
     * different threads.
     */
    private final Map<String, DownloadActions> handlers = new ConcurrentHashMap<>();

    public static DownloadDispatcher getInstance(Context context) {
        // Runs on every call, not just the first, so AdConfigHolder's context is set even when the
        // instance already exists.
        AdConfigHolder.init(context);
        if (instance == null) {
            synchronized (DownloadDispatcher.class) {
                if (instance == null) {
                    instance = new DownloadDispatcher();
                }
            }
        }
        return instance;
    }

    public void bind(Context context, int listenerId, DownloadStatusChangeListener listener, DownloadModel model) {
        // Without a URL there is no map key, so the call is dropped and no listener is registered.
        if (model == null || TextUtils.isEmpty(model.getDownloadUrl())) {
            return;
        }
        DownloadActions handler = handlers.get(model.getDownloadUrl());
        if (handler == null) {
            handler = new DownloadAdHandler();
            handlers.put(model.getDownloadUrl(), handler);
        }
        // Each bind sets its own context and model on the shared handler and calls start again,
        // even when the handler was already running.
        handler.withContext(context).withModel(model).addStatusListener(listenerId, listener).start();
    }

    public void unbind(String url, int listenerId) {
        DownloadActions handler = handlers.get(url);
        // Only a true result from removeListener removes the handler; a later bind for the URL
        // then builds a new one.
        if (handler != null && handler.removeListener(listenerId)) {
            handlers.remove(url);
        }
    }

    public void action(String url, long id, int action, DownloadEventConfig eventConfig, DownloadController controller) {
        // Same as the full overload with no button click listener.
        action(url, id, action, eventConfig, controller, null);
    }

    /** Runs a click action (1 continue, 2 start/pause/resume) on the url's handler, made from the stored model when unbound. */
    public void action(String url, long id, int action, DownloadEventConfig eventConfig, DownloadController controller,
                       IDownloadButtonClickListener buttonClickListener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DownloadActions handler = handlers.get(url);
        if (handler == null) {
            // This handler is not put in the map, so it serves only this one action and no bound
            // listener hears from it.
            handler = new DownloadAdHandler().setDownloadId(id);
        }
        handler.withEventConfig(eventConfig).withController(controller)
                .setButtonClickListener(buttonClickListener).performAction(action);
    }
}
