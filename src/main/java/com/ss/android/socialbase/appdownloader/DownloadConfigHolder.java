/*
 * A process-wide singleton that holds the hooks a host registers for app downloads and reads them
 * back for other parts of the module. addDownloadTask is the main path: it checks the url, fills
 * in a save path and file name when they are missing, derives the task id, builds a DownloadInfo
 * from every builder option, registers the builder's listeners, complete handlers, Uri provider
 * and notification under that id, and finally hands the info to Downloader. Look-ups by url, MIME
 * guessing and status dispatch read the same Downloader instance.
 */
package com.ss.android.socialbase.appdownloader;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ss.android.socialbase.appdownloader.depend.AppDownloadEventHandler;
import com.ss.android.socialbase.appdownloader.depend.FileUriProvider;
import com.ss.android.socialbase.appdownloader.depend.InstallHandler;
import com.ss.android.socialbase.appdownloader.depend.InstallInterceptor;
import com.ss.android.socialbase.appdownloader.env.InstallCompleteHandler;
import com.ss.android.socialbase.appdownloader.notification.DownloadProgressNotification;
import com.ss.android.socialbase.downloader.depend.IDownloadCompleteHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadProcessDispatcher;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.AbsNotificationItem;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

import org.json.JSONObject;

import java.util.List;

/**
 * The app-download module's configuration: the hooks a host registers (event handler, install
 * handler and monitor, file Uri provider and authority) and the entry that turns a
 * DownloadRequestBuilder into an engine task.
 */
public class DownloadConfigHolder {
    /** Told when the system installer is opened for a task. */
    public interface OpenInstallerListener {
        void onOpenInstaller(DownloadInfo info, String extra);
    }

    /** Told how parsing a downloaded APK went: code 11 parsed, otherwise the error's code. */
    public interface InstallMonitor {
        void onInstallEvent(DownloadInfo info, BaseException e, int code);
    }

    /** May take over starting an install intent (true = taken). */
    public interface AppInstaller {
        boolean installApp(Intent intent);
    }

    /**
     * Created eagerly, so every caller shares one set of hooks for the whole process.
     */
    private static final DownloadConfigHolder INSTANCE = new DownloadConfigHolder();

    private AppDownloadEventHandler eventHandler;
    private InstallHandler installHandler;
    private InstallInterceptor installInterceptor;
    private FileUriProvider fileUriProvider;
    private String fileProviderAuthority;
    private OpenInstallerListener openInstallerListener;
    private InstallMonitor installMonitor;
    private AppInstaller appInstaller;
    private boolean extraPackageFlags;

    public static DownloadConfigHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the builder a task and starts it; returns the task id, 0 without a url.
     */
    public int addDownloadTask(DownloadRequestBuilder builder) {
        // A null or empty url returns 0 before any context is set or any listener is registered.
        String url = builder.getDownloadUrl();
        if (TextUtils.isEmpty(url)) {
            return 0;
        }
        Context context = builder.getContext();
        // getFileProviderAuthority reads this app context later, so its default authority exists
        // only once a task has been added or the context was set some other way.
        DownloadComponentManager.setAppContext(context);
        // An empty save path from the builder is replaced by the module's default download
        // directory.
        String savePath = TextUtils.isEmpty(builder.getSavePath())
                ? ApkInstallHelper.getDefaultDownloadPath() : builder.getSavePath();
        // Without an explicit file name, one is derived from the url, the display name and the
        // MIME type.
        String name = TextUtils.isEmpty(builder.getFileName())
                ? ApkInstallHelper.getFileName(url, builder.getName(), builder.getFileMimeType(), true)
                : builder.getFileName();
        // The id is computed from both url and save path, so the same url saved to two directories
        // gives two tasks; that is why getDownloadInfo can find several entries for one url.
        int id = Downloader.getDownloadId(url, savePath);
        JSONObject settings = builder.getJsonExtraObject();
        // Download settings are stored as a JSON string, and a null settings object stays null
        // rather than becoming "{}".
        DownloadInfo info = new DownloadInfo.Builder(url).id(id).name(name).title(builder.getTitle())
                .savePath(savePath).mimeType(builder.getFileMimeType()).extra(builder.getExtra())
                .iconUrl(builder.getIconUrl()).packageName(builder.getPackageName()).md5(builder.getChecksum())
                .downloadSetting(settings == null ? null : settings.toString())
                .retryDelayTimeArray(builder.getRetryDelayTimeArray()).extraHeaders(builder.getHeaders())
                .backUpUrls(builder.getUrlList()).onlyWifi(builder.getWifiOnly())
                .showNotification(builder.getShowNotification())
                .autoInstallWithoutNotification(builder.getAutoInstallWithoutNotification())
                .autoInstall(builder.getAutoInstall()).autoResumed(builder.getResumeEnabled())
                .needHttpsToHttpRetry(builder.getNeedHttpsToHttpRetry())
                .needDefaultHttpServiceBackUp(builder.getNeedDefaultHttpServiceBackUp())
                .needReuseFirstConnection(builder.getNeedReuseFirstConnection())
                .needIndependentProcess(builder.getNeedIndependentProcess()).force(builder.getForceRedownload())
                .headConnectionAvailable(builder.getHeadConnectionAvailable())
                .needRetryDelay(builder.getNeedRetryDelay()).retryCount(builder.getMaxRetry())
                .backUpUrlRetryCount(builder.getBackUpUrlRetryCount())
                .minProgressTimeMsInterval(builder.getMinProgressTimeMsInterval())
                .maxProgressCount(builder.getMaxProgressCount()).executorGroup(builder.getExecutorGroup())
                .expectFileLength(builder.getExpectedSize()).enqueueType(builder.getEnqueueType()).build();

        Downloader downloader = Downloader.getInstance(context);
        // Both listener kinds are registered under the same id, before download is called, so none
        // of the task's early callbacks are missed.
        downloader.addTaskListener(id, builder.getListener());
        downloader.addTaskListener(id, builder.getDownloadListener());
        // Complete handlers from the builder are added first, in the builder's order.
        for (IDownloadCompleteHandler handler : builder.getCompleteHandlers()) {
            downloader.addCompleteHandler(id, handler);
        }
        if (builder.getAutoInstall()) {
            // The install step is added after the builder's own complete handlers, and only when
            // auto install is on.
            downloader.addCompleteHandler(id, InstallCompleteHandler::handleDownloadFinished);
        }
        downloader.setDownloadFileUriProvider(id, builder.getFileUriProvider());
        DownloadProcessDispatcher.getInstance().setNotificationClickCallback(id, builder.getNotificationClickCallback());
        if (builder.getShowNotification()) {
            // The builder's own notification item wins; otherwise a progress notification is built
            // from the task's title, path, name and extra.
            AbsNotificationItem item = builder.getNotificationItem() != null ? builder.getNotificationItem()
                    : new DownloadProgressNotification(context, id, info.getTitle(), savePath, name, info.getExtra());
            DownloadNotificationManager.getInstance().addNotification(item);
        }
        // Everything above is keyed by id and set up before the task starts.
        return downloader.download(info);
    }

    /** The latest task for url, whatever its save path; null when there is none. */
    public DownloadInfo getDownloadInfo(Context context, String url) {
        List<DownloadInfo> list = Downloader.getInstance(context).getDownloadInfoList(url);
        // The last element of the list is taken; an empty list gives null.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public DownloadInfo findInfo(Context context, String url) {
        return getDownloadInfo(context, url);
    }

    /** The MIME type of a file: the given one, else the one its name's extension stands for. */
    public String getMimeType(String name, String mimeType) {
        // A given MIME type is returned unchanged; so is an empty one when there is no name to
        // guess from.
        if (!TextUtils.isEmpty(mimeType) || TextUtils.isEmpty(name)) {
            return mimeType;
        }
        int dot = name.lastIndexOf('.');
        // A name with no dot looks up the empty extension, and MimeTypeMap returns null for an
        // unknown extension; for "game.apk" the lookup uses "apk".
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /** Acts on a task as a click on its notification would (install, pause, restart or resume). */
    public void handleStatus(Context context, int id, int status) {
        // An id with no task does nothing; the status argument is not read, so the action follows
        // the task's own stored state.
        DownloadInfo info = Downloader.getInstance(context).getDownloadInfo(id);
        if (info != null) {
            // The registered event handler and the task's own notification event listener are
            // passed in together, so both take part in the dispatch.
            DownloadHandlerService.dispatchDownloadStatus(context, info, eventHandler,
                    Downloader.getInstance(context).getDownloadNotificationEventListener(id));
        }
    }

    /** The stand-in engine needs nothing set up before an install. */
    public void prepareInstall() {
    }

    public void setNotificationHandler(AppDownloadEventHandler handler) {
        // The only hook that can be set here; getNotificationHandler and getHandler both return
        // it.
        eventHandler = handler;
    }

    public AppDownloadEventHandler getNotificationHandler() {
        return eventHandler;
    }

    public AppDownloadEventHandler getHandler() {
        return eventHandler;
    }

    public InstallHandler getInstallHandler() {
        return installHandler;
    }

    public InstallInterceptor getInstallInterceptor() {
        return installInterceptor;
    }

    public FileUriProvider getFileUriProvider() {
        return fileUriProvider;
    }

    /** The FileProvider authority; by default the one in the manifest, package + ".ssdownloader.fileprovider". */
    public String getFileProviderAuthority() {
        Context c = DownloadComponentManager.getAppContext();
        // Example: with no authority set and package "com.example.app", this returns
        // "com.example.app.ssdownloader.fileprovider"; without an app context the stored value is
        // returned as it is, possibly null.
        if (TextUtils.isEmpty(fileProviderAuthority) && c != null) {
            return c.getPackageName() + ".ssdownloader.fileprovider";
        }
        return fileProviderAuthority;
    }

    public OpenInstallerListener getOpenInstallerListener() {
        return openInstallerListener;
    }

    public InstallMonitor getInstallMonitor() {
        return installMonitor;
    }

    public AppInstaller getAppInstaller() {
        return appInstaller;
    }

    public boolean needExtraPackageFlags() {
        // False unless the field has been set, since nothing in this class assigns it.
        return extraPackageFlags;
    }
}
