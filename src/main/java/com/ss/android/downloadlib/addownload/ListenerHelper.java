package com.ss.android.downloadlib.addownload;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.ss.android.download.api.config.PermissionCallback;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.download.DownloadStatusChangeListener;
import com.ss.android.download.api.model.DownloadShortInfo;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.downloadlib.report.MainThreadHandler;
import com.ss.android.socialbase.appdownloader.DownloadRequestBuilder;
import com.ss.android.socialbase.downloader.depend.IDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DownloadAdHandler's helper: keeps the ad's params, turns an engine task into the listeners'
 * calls, builds the download request and decides the steps before a download (compliance
 * request, opening the installed app).
 */
public class ListenerHelper {
    private final DownloadAdHandler owner;
    /** The params of the bound ad; never null. */
    public AdJumpParams adHandler = new AdJumpParams(0, null, null, null);
    private long downloadId;
    private boolean startNoticeCancelled;

    public ListenerHelper(DownloadAdHandler owner) {
        this.owner = owner;
    }

    public void bindDownloadId(long downloadId) {
        this.downloadId = downloadId;
        refreshInfo(null);
    }

    /** The ad's params as registered now. */
    public void refreshInfo(DownloadInfo info) {
        adHandler = AdJumpInfoManager.getInstance().getJumpParams(downloadId);
    }

    /** The handler stopped: nothing of the task is watched any more. */
    public void unbindDownload(DownloadInfo info) {
        startNoticeCancelled = false;
    }

    /** Only the default listener is left: the engine's own notification goes on showing the task. */
    public void resetNotification(DownloadInfo info) {
    }

    /** The compliance request comes first for a new download of an ad whose model asks for it. */
    public boolean prepareAction(int action, DownloadModel model) {
        return model != null && model.isAd() && adHandler.isValid() && !owner.hasActiveDownload()
                && model.getExtra() != null && model.getExtra().optInt("compliance_request", 0) == 1;
    }

    /** Opens the ad's app when it is installed at the wanted version. */
    public boolean tryOpenDirect(Context context, int action, boolean isDefaultScene) {
        DownloadModel model = adHandler.model;
        if (context == null || model == null || TextUtils.isEmpty(model.getPackageName())
                || !DisplayUtils.buildSpeedInfo(model.getPackageName(), model.getVersionCode(),
                model.getVersionName()).isValid()) {
            return false;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(model.getPackageName());
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        AdEventReporter.getInstance().sendOpenAppEvent(downloadId, true, action);
        return true;
    }

    public void dispatchMessage(Message message, DownloadShortInfo shortInfo, Map<Integer, Object> listeners) {
        bindInfoWithListeners((DownloadInfo) message.obj, shortInfo, snapshot(listeners));
    }

    /** Tells each listener the task's state (idle when there is none). */
    public void bindInfoWithListeners(DownloadInfo info, DownloadShortInfo shortInfo,
                                      Iterable<DownloadStatusChangeListener> listeners) {
        if (info == null) {
            for (DownloadStatusChangeListener listener : listeners) {
                listener.onIdle();
            }
            return;
        }
        shortInfo.id = info.getId();
        shortInfo.status = info.getStatus();
        shortInfo.currentBytes = info.getCurBytes();
        shortInfo.totalBytes = info.getTotalBytes();
        shortInfo.fileName = info.getName();
        int percent = info.getTotalBytes() > 0 ? (int) (info.getCurBytes() * 100 / info.getTotalBytes()) : 0;
        for (DownloadStatusChangeListener listener : listeners) {
            switch (info.getStatus()) {
                case 0:
                case -4:
                    listener.onIdle();
                    break;
                case -1:
                    listener.onDownloadFailed(shortInfo);
                    break;
                case -2:
                    listener.onDownloadPaused(shortInfo, percent);
                    break;
                case -3:
                    if (info.getId() == 0) {
                        listener.onInstalled(shortInfo);
                    } else {
                        listener.onDownloadFinished(shortInfo);
                    }
                    break;
                default:
                    listener.onDownloadActive(shortInfo, percent);
                    break;
            }
        }
    }

    /** A task exists to go on with (continue click). */
    public boolean isPendingInstall(DownloadInfo info) {
        return info != null && info.getStatus() != 0 && info.getStatus() != -4;
    }

    /** A click on the task: its time is what the recent-click check reads. */
    public void bindInfo(DownloadInfo info, boolean isClick) {
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(info);
        if (isClick && adInfo != null) {
            adInfo.setClickTime(System.currentTimeMillis());
        }
    }

    /** The app's own download folder, which needs no storage permission. */
    public String getFilePath() {
        Context context = AdConfigHolder.getContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return (dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS)).getPath();
    }

    public void requestPermission(PermissionCallback callback) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        Context context = AdConfigHolder.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
            return;
        }
        Activity activity = AdConfigHolder.getActivity();
        if (activity == null) {
            callback.onDenied(permission);
            return;
        }
        AdConfigHolder.getAdHandler().requestPermission(activity, new String[]{permission}, callback);
    }

    /** Queues the ad's download with the engine; 0 when nothing was queued. */
    public int startDownload(Context context, IDownloadListener listener) {
        DownloadModel model = adHandler.model;
        if (context == null || model == null) {
            return 0;
        }
        startNoticeCancelled = false;
        String dir = TextUtils.isEmpty(model.getFilePath()) ? getFilePath() : model.getFilePath();
        DownloadRequestBuilder builder = new DownloadRequestBuilder(context, model.getDownloadUrl())
                .setTitle(model.getName())
                .setSavePath(dir)
                .setFileMimeType(model.getMimeType())
                .setNeedsWifi(model.isNeedWifi())
                .setShowNotification(true)
                .setListener(listener);
        return AdDownloadHelper.startDownload(adHandler, builder.getShowNotification(), builder);
    }

    /** The start was shown by a dialog: no item click follows it. */
    public void cancelPending() {
        startNoticeCancelled = true;
    }

    public boolean shouldNotifyStart(boolean hasActiveDownload) {
        return !startNoticeCancelled && !hasActiveDownload;
    }

    /** The live listeners of a handler's map (values may be held weakly or softly). */
    public static List<DownloadStatusChangeListener> snapshot(Map<Integer, Object> listeners) {
        List<DownloadStatusChangeListener> result = new ArrayList<>();
        for (Object value : listeners.values()) {
            Object listener = value instanceof Reference ? ((Reference<?>) value).get() : value;
            if (listener instanceof DownloadStatusChangeListener) {
                result.add((DownloadStatusChangeListener) listener);
            }
        }
        return result;
    }

    /** Hands every engine state change of the task to the handler as message 3. */
    public static class MainListener implements IDownloadListener {
        private final MainThreadHandler handler;

        public MainListener(MainThreadHandler handler) {
            this.handler = handler;
        }

        private void post(DownloadInfo info) {
            Message message = Message.obtain();
            message.what = 3;
            message.obj = info;
            handler.sendMessage(message);
        }

        @Override
        public void onStart(DownloadInfo info) {
            post(info);
        }

        @Override
        public void onProgress(DownloadInfo info) {
            post(info);
        }

        @Override
        public void onPause(DownloadInfo info) {
            post(info);
        }

        @Override
        public void onSuccessed(DownloadInfo info) {
            post(info);
        }

        @Override
        public void onFailed(DownloadInfo info, BaseException e) {
            post(info);
        }

        @Override
        public void onCanceled(DownloadInfo info) {
            post(info);
        }
    }
}
