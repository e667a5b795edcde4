package com.ss.android.downloadlib.addownload;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ss.android.download.api.config.AlertDialogFactory;
import com.ss.android.download.api.config.DialogFactory;
import com.ss.android.download.api.config.HttpNetworkClient;
import com.ss.android.download.api.config.NetworkClient;
import com.ss.android.download.api.config.PermissionCallback;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.model.DownloadEventModel;
import com.ss.android.download.api.monitor.ExceptionMonitor;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Global holder of what the host hands the download library: the application context, the
 * settings and the host's service objects. Where the host sets none, the plain stand-ins in
 * stubs/ (DefaultHost, AlertDialogFactory, HttpNetworkClient) serve.
 */
public class AdConfigHolder {

    /** The host's toast UI. */
    public interface UiFactory {
        void showToast(int type, Context context, DownloadModel model, String message, Drawable icon, int duration);
    }

    /** The host's event sink for download start and resume events. */
    public interface EventSink {
        void startDownload(DownloadEventModel model);

        void resumeDownload(DownloadEventModel model);
    }

    /** The host's runtime-permission handler. */
    public interface PermissionHandler {
        void requestPermission(Activity activity, String[] permissions, PermissionCallback callback);

        void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
    }

    public interface CancelChecker {
        boolean allowCancel(boolean isCancel);
    }

    public interface InstallGuideConfig {
        boolean isEnabled();
    }

    /** The host's listener for an ad's app opened after the open check. */
    public interface LinkListener {
    }

    /** The host's handler for an ad's app opened at once. */
    public interface LinkHandler {
    }

    /** The host app's identity sent with the compliance request. */
    public static class AppInfo {
        public String appId;
    }

    private static Context context;
    private static WeakReference<Activity> activityRef;
    private static JSONObject settings = new JSONObject();
    private static final DefaultHost DEFAULT_HOST = new DefaultHost();
    private static UiFactory uiFactory = DEFAULT_HOST;
    private static EventSink eventSink;
    private static PermissionHandler permissionHandler = DEFAULT_HOST;
    private static DialogFactory dialogFactory = new AlertDialogFactory();
    private static NetworkClient networkClient = new HttpNetworkClient();
    private static ExceptionMonitor exceptionReporter = DEFAULT_HOST;
    private static CancelChecker cancelChecker;
    private static InstallGuideConfig installGuideConfig;
    private static LinkListener linkListener;
    private static LinkHandler linkHandler;
    private static AppInfo appInfo = new AppInfo();

    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    /** Forgets the activity bound last; the application context stays. */
    public static void release() {
        activityRef = null;
    }

    public static Context getContext() {
        return context;
    }

    public static void bindActivity(Activity activity) {
        init(activity);
        activityRef = activity == null ? null : new WeakReference<>(activity);
    }

    public static Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public static JSONObject getSettings() {
        return settings;
    }

    public static void setSettings(JSONObject json) {
        settings = json == null ? new JSONObject() : json;
    }

    public static UiFactory getUiFactory() {
        return uiFactory;
    }

    /** The event sink; null until the host sets one. */
    public static EventSink getDownloadManager() {
        return eventSink;
    }

    public static void setEventSink(EventSink sink) {
        eventSink = sink;
    }

    public static PermissionHandler getAdHandler() {
        return permissionHandler;
    }

    public static DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    /** The host's network client behind the compliance request; null when the host has none. */
    public static NetworkClient getDownloadConfig() {
        return networkClient;
    }

    public static void setNetworkClient(NetworkClient client) {
        networkClient = client;
    }

    public static ExceptionMonitor getExceptionReporter() {
        return exceptionReporter;
    }

    /** May be null: then every cancel is allowed. */
    public static CancelChecker getCancelChecker() {
        return cancelChecker;
    }

    /** May be null: then the install guide stays off. */
    public static InstallGuideConfig getInstallGuideConfig() {
        return installGuideConfig;
    }

    /** The host's link listener; null until a host sets one. */
    public static LinkListener getLinkListener() {
        return linkListener;
    }

    /** The host's link handler; null until a host sets one. */
    public static LinkHandler getLinkHandler() {
        return linkHandler;
    }

    public static AppInfo getAppInfo() {
        return appInfo;
    }
}
