// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.depend.IDownloadCompleteHandler;
import com.ss.android.socialbase.downloader.depend.IDownloadFileUriProvider;
import com.ss.android.socialbase.downloader.depend.IDownloadListener;
import com.ss.android.socialbase.downloader.depend.IDownloadNotificationEventListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.logger.Logger;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.notification.AbsNotificationItem;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the download tasks by id (an id is made from url and save path) and runs each one as a
 * plain HTTP GET into savePath/name on the IO pool: pending (1), connected (2), downloading (4),
 * then done (-3) or failed (-1); pause (-2) and cancel (-4) stop it, resume goes on with a Range
 * request. Listeners hear each change on the main thread; the notification item of the task, if
 * any, is refreshed.
 */
public class Downloader {
    private static volatile Downloader instance;

    /**
     * Tasks are held only in these in-memory maps, so every task and its per-task parts are gone
     * when the process ends, unlike the real engine, which keeps its tasks in a database and finds
     * them again after a restart.
     */
    private final Map<Integer, DownloadInfo> tasks = new ConcurrentHashMap<>();
    private final Map<Integer, Run> runs = new ConcurrentHashMap<>();
    private final Map<Integer, IDownloadListener> mainListeners = new ConcurrentHashMap<>();
    private final Map<Integer, List<IDownloadListener>> taskListeners = new ConcurrentHashMap<>();
    private final Map<Integer, List<IDownloadCompleteHandler>> completeHandlers = new ConcurrentHashMap<>();
    private final Map<Integer, IDownloadFileUriProvider> uriProviders = new ConcurrentHashMap<>();
    private final Map<Integer, IDownloadNotificationEventListener> eventListeners = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** One run of a task; stop is set to the status that ended it from outside. */
    private static class Run {
        volatile int stop;
    }

    public static Downloader getInstance(Context context) {
        if (DownloadComponentManager.getAppContext() == null) {
            DownloadComponentManager.setAppContext(context);
        }
        if (instance == null) {
            synchronized (Downloader.class) {
                if (instance == null) {
                    instance = new Downloader();
                }
            }
        }
        return instance;
    }

    public static int getDownloadId(String url, String savePath) {
        int id = (url + File.separator + savePath).hashCode();
        return id == 0 ? 1 : id;
    }

    // ---- tasks and their per-task parts

    /** Adds the task (its id is set from its url and save path) and starts it; returns the id. */
    public int download(DownloadInfo info) {
        int id = info.getId();
        DownloadInfo old = tasks.get(id);
        if (old != null && runs.containsKey(id) && DownloadStatus.isDownloading(old.getStatus())) {
            return id;
        }
        tasks.put(id, info);
        start(info, false);
        return id;
    }

    public DownloadInfo getDownloadInfo(int id) {
        return tasks.get(id);
    }

    public DownloadInfo getDownloadInfo(String url, String savePath) {
        return tasks.get(getDownloadId(url, savePath));
    }

    public List<DownloadInfo> getDownloadInfoList(String url) {
        List<DownloadInfo> list = new ArrayList<>();
        for (DownloadInfo info : tasks.values()) {
            if (info.getUrl() != null && info.getUrl().equals(url)) {
                list.add(info);
            }
        }
        return list;
    }

    public void addTaskListener(int id, IDownloadListener listener) {
        if (listener != null) {
            taskListeners.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    public void setMainThreadListener(int id, IDownloadListener listener) {
        setMainThreadListener(id, listener, false);
    }

    /** Sets the task's main listener; with notifyNow it hears the task's current status at once. */
    public void setMainThreadListener(int id, IDownloadListener listener, boolean notifyNow) {
        if (listener == null) {
            return;
        }
        mainListeners.put(id, listener);
        DownloadInfo info = tasks.get(id);
        if (notifyNow && info != null) {
            dispatch(info, null);
        }
    }

    public void removeTaskMainListener(int id) {
        mainListeners.remove(id);
    }

    public void addCompleteHandler(int id, IDownloadCompleteHandler handler) {
        if (handler != null) {
            completeHandlers.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(handler);
        }
    }

    public void setDownloadFileUriProvider(int id, IDownloadFileUriProvider provider) {
        if (provider != null) {
            uriProviders.put(id, provider);
        }
    }

    public IDownloadFileUriProvider getDownloadFileUriProvider(int id) {
        return uriProviders.get(id);
    }

    public IDownloadNotificationEventListener getDownloadNotificationEventListener(int id) {
        return eventListeners.get(id);
    }

    // ---- control

    public void pause(int id) {
        stop(id, DownloadStatus.PAUSED);
    }

    public void cancel(int id, boolean deleteFile) {
        DownloadInfo info = tasks.get(id);
        stop(id, DownloadStatus.CANCELED);
        if (info == null) {
            return;
        }
        tasks.remove(id);
        mainListeners.remove(id);
        taskListeners.remove(id);
        completeHandlers.remove(id);
        uriProviders.remove(id);
        eventListeners.remove(id);
        if (deleteFile && info.getSavePath() != null && info.getName() != null) {
            new File(info.getSavePath(), info.getName()).delete();
        }
    }

    /** A task that has a run, or is paused, failed or still downloading, can go on from the bytes already saved. */
    public boolean canResume(int id) {
        DownloadInfo info = tasks.get(id);
        return info != null && (runs.containsKey(id) || info.getStatus() == DownloadStatus.PAUSED
                || info.getStatus() == DownloadStatus.FAILED || DownloadStatus.isDownloading(info.getStatus()));
    }

    /** Starts a run with a Range request from the saved bytes, unless the task already has one. */
    public void resume(int id) {
        DownloadInfo info = tasks.get(id);
        if (canResume(id) && !runs.containsKey(id)) {
            start(info, true);
        }
    }

    public void restart(int id) {
        DownloadInfo info = tasks.get(id);
        if (info != null) {
            Run run = runs.remove(id);
            if (run != null) {
                run.stop = DownloadStatus.CANCELED;
            }
            start(info, false);
        }
    }

    public void restartAllFailedDownloadTasks(List<String> mimeTypes) {
        for (DownloadInfo info : tasks.values()) {
            if (info.getStatus() == DownloadStatus.FAILED && mimeTypes != null
                    && mimeTypes.contains(info.getMimeType())) {
                restart(info.getId());
            }
        }
    }

    public boolean isDownloadSuccessAndFileNotExist(DownloadInfo info) {
        return info != null && DownloadUtils.isDownloadSuccessAndFileNotExist(info.getStatus(),
                info.getSavePath(), info.getName());
    }

    private void stop(int id, int status) {
        DownloadInfo info = tasks.get(id);
        if (info == null) {
            return;
        }
        synchronized (info) {
            Run run = runs.remove(id);
            if (run == null && status == DownloadStatus.PAUSED) {
                return;
            }
            if (run != null) {
                run.stop = status;
            }
            info.setStatus(status);
        }
        dispatch(info, null);
    }

    // ---- the download itself

    private void start(final DownloadInfo info, final boolean resume) {
        final Run run = new Run();
        runs.put(info.getId(), run);
        setStatus(info, run, DownloadStatus.PENDING, null);
        DownloadComponentManager.getIOThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int attempts = Math.max(0, info.getRetryCount()) + 1;
                for (int i = 1; ; i++) {
                    try {
                        fetch(info, run, resume || i > 1);
                        return;
                    } catch (BaseException e) {
                        if (i >= attempts || run.stop != 0) {
                            setStatus(info, run, DownloadStatus.FAILED, e);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Each attempt is one plain HttpURLConnection that writes the whole file in one piece, unlike
     * the real engine, which can split a download into several chunks fetched over parallel
     * connections.
     */
    private void fetch(DownloadInfo info, Run run, boolean resume) throws BaseException {
        File dir = new File(info.getSavePath());
        File file = new File(dir, info.getName());
        long from = resume && file.exists() ? file.length() : 0;
        long begin = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            dir.mkdirs();
            conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            if (info.getExtraHeaders() != null) {
                for (HttpHeader h : info.getExtraHeaders()) {
                    conn.setRequestProperty(h.getName(), h.getValue());
                }
            }
            if (from > 0) {
                conn.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new BaseException(code, "HTTP " + code + " " + info.getUrl());
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                from = 0;
            }
            long length = conn.getContentLengthLong();
            info.setCurBytes(from);
            info.setTotalBytes(length < 0 ? -1 : from + length);
            long connected = System.currentTimeMillis();
            if (!setStatus(info, run, DownloadStatus.CONNECTED, null)) {
                return;
            }
            long lastNotify = 0;
            long firstByte = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, from > 0)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (run.stop != 0) {
                        return;
                    }
                    out.write(buf, 0, n);
                    info.setCurBytes(info.getCurBytes() + n);
                    long now = System.currentTimeMillis();
                    if (firstByte == 0) {
                        firstByte = now - connected;
                    }
                    if (now - lastNotify >= Math.max(100, info.getMinProgressTimeMsInterval())) {
                        lastNotify = now;
                        if (!setStatus(info, run, DownloadStatus.DOWNLOADING, null)) {
                            return;
                        }
                    }
                }
            }
            if (info.getTotalBytes() >= 0 && info.getCurBytes() != info.getTotalBytes()) {
                throw new BaseException(1004, "incomplete: " + info.getCurBytes() + "/" + info.getTotalBytes());
            }
            info.setTotalBytes(info.getCurBytes());
            info.addTimes(connected - begin, System.currentTimeMillis() - connected, firstByte);
            List<IDownloadCompleteHandler> handlers = completeHandlers.get(info.getId());
            synchronized (info) {
                if (run.stop != 0) {
                    return;
                }
                runs.remove(info.getId(), run);
                info.setStatus(DownloadStatus.SUCCESSED);
            }
            if (handlers != null) {
                for (IDownloadCompleteHandler h : handlers) {
                    try {
                        h.handle(info);
                    } catch (Throwable t) {
                        Logger.d("Downloader", "complete handler failed", t);
                    }
                }
            }
            dispatch(info, null);
        } catch (IOException e) {
            throw new BaseException(1000, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Moves the task to status unless the run was stopped from outside; false when it was. */
    private boolean setStatus(DownloadInfo info, Run run, int status, BaseException e) {
        synchronized (info) {
            if (run.stop != 0) {
                return false;
            }
            if (status == DownloadStatus.FAILED) {
                runs.remove(info.getId(), run);
            }
            info.setStatus(status);
        }
        dispatch(info, e);
        return true;
    }

    private void dispatch(final DownloadInfo info, final BaseException e) {
        final int status = info.getStatus();
        AbsNotificationItem item = DownloadNotificationManager.getInstance().getNotificationItem(info.getId());
        if (item != null) {
            item.setCurBytes(info.getCurBytes());
            item.setTotalBytes(info.getTotalBytes());
            item.refreshStatus(status, e, false, false);
        }
        final List<IDownloadListener> listeners = new ArrayList<>();
        IDownloadListener main = mainListeners.get(info.getId());
        if (main != null) {
            listeners.add(main);
        }
        List<IDownloadListener> own = taskListeners.get(info.getId());
        if (own != null) {
            listeners.addAll(own);
        }
        if (listeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDownloadListener l : listeners) {
                    switch (status) {
                        case DownloadStatus.PENDING:
                            break;
                        case DownloadStatus.CONNECTED:
                            l.onStart(info);
                            break;
                        case DownloadStatus.SUCCESSED:
                            l.onSuccessed(info);
                            break;
                        case DownloadStatus.FAILED:
                            l.onFailed(info, e);
                            break;
                        case DownloadStatus.PAUSED:
                            l.onPause(info);
                            break;
                        case DownloadStatus.CANCELED:
                            l.onCanceled(info);
                            break;
                        default:
                            l.onProgress(info);
                            break;
                    }
                }
            }
        });
    }
}
