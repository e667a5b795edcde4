package com.ss.android.downloadlib;

import android.content.Context;
import android.text.TextUtils;

import com.ss.android.download.api.config.IDownloadButtonClickListener;
import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.download.DownloadStatusChangeListener;
import com.ss.android.downloadlib.addownload.DownloadActions;
import com.ss.android.downloadlib.addownload.DownloadAdHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One download handler per download URL: binds status listeners to it and runs its actions. */
public class DownloadDispatcher {
    private static volatile DownloadDispatcher instance;
    private final Map<String, DownloadActions> handlers = new ConcurrentHashMap<>();

    private DownloadDispatcher() {
    }

    public static DownloadDispatcher getInstance(Context context) {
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
        if (model == null || TextUtils.isEmpty(model.getDownloadUrl())) {
            return;
        }
        DownloadActions handler = handlers.get(model.getDownloadUrl());
        if (handler == null) {
            handler = new DownloadAdHandler();
            handlers.put(model.getDownloadUrl(), handler);
        }
        handler.withContext(context).addStatusListener(listenerId, listener).withModel(model).start();
    }

    public void action(String url, long id, int action, DownloadEventConfig eventConfig, DownloadController controller) {
        action(url, id, action, eventConfig, controller, null);
    }

    public void action(String url, long id, int action, DownloadEventConfig eventConfig, DownloadController controller, IDownloadButtonClickListener listener) {
        DownloadActions handler = TextUtils.isEmpty(url) ? null : handlers.get(url);
        if (handler == null) {
            return;
        }
        handler.withEventConfig(eventConfig).withController(controller).setButtonClickListener(listener).performAction(action);
    }

    public void unbind(String url, int listenerId) {
        DownloadActions handler = TextUtils.isEmpty(url) ? null : handlers.get(url);
        if (handler != null && handler.removeListener(listenerId)) {
            handlers.remove(url);
        }
    }

    public DownloadActions getHandler(String url) {
        return url == null ? null : handlers.get(url);
    }
}
