/*
 * Collects every option for one download request in mutable fields, with fluent setters that
 * return this and plain getters that callers read back. Nothing is checked or derived: each setter
 * stores its argument as given, including null, zero or negative numbers, and caller-owned lists
 * or JSON objects, which are kept by reference. Several getters, setters and chaining aliases
 * share fields under different names, so what a getter shows depends on which method last wrote
 * that field. The only guard on shared state is the lock on the completion-handler list.
 */
package com.ss.android.socialbase.appdownloader;

import android.app.Activity;
import android.content.Context;

import com.ss.android.socialbase.appdownloader.config.DownloadExtraConfig;
import com.ss.android.socialbase.downloader.constants.EnqueueType;
import com.ss.android.socialbase.downloader.depend.IDownloadCompleteHandler;
import com.ss.android.socialbase.downloader.depend.IDownloadDepend;
import com.ss.android.socialbase.downloader.depend.IDownloadDiskSpaceHandler;
import com.ss.android.socialbase.downloader.depend.IDownloadFileUriProvider;
import com.ss.android.socialbase.downloader.depend.IDownloadListener;
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorDepend;
import com.ss.android.socialbase.downloader.depend.INotificationClickCallback;
import com.ss.android.socialbase.downloader.downloader.IChunkAdjustCalculator;
import com.ss.android.socialbase.downloader.downloader.IChunkCntCalculator;
import com.ss.android.socialbase.downloader.downloader.IRetryDelayTimeCalculator;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.notification.AbsNotificationItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DownloadRequestBuilder {

    /**
     * All 39 elements feed the default of fileMimeType, so altering any one of them changes that
     * default string.
     */
    private static short[] encodedStrings = {
            2915, 2930, 2930, 2926, 2923, 2913, 2915, 2934, 2923, 2925, 2924, 2861, 2932, 2924, 2918, 2860,
            2915, 2924, 2918, 2928, 2925, 2923, 2918, 2860, 2930, 2915, 2913, 2921, 2915, 2917, 2919, 2863,
            2915, 2928, 2913, 2922, 2923, 2932, 2919,
    };

    private AbsNotificationItem notificationItem;
    /**
     * Holds the application context instead of the one passed in, so the builder keeps no
     * reference to an Activity given as context.
     */
    private Context context;
    private Activity activity;
    private IChunkCntCalculator chunkCntCalculator;
    private IChunkAdjustCalculator chunkAdjustCalculator;
    private IDownloadDiskSpaceHandler diskSpaceHandler;
    private IDownloadListener listener;
    private IDownloadListener downloadListener;
    /**
     * Set only by setUrl. The URL given to the constructor is kept separately in cachedUrl and
     * returned by getDownloadUrl, so the two can differ.
     */
    private String url;
    private String savePath;
    private List<HttpHeader> headers;
    private String description;
    private String notificationDesc;
    /**
     * These defaults apply when no setter is called: notifications are shown, redirects are off,
     * breakpoint support is on and multi-thread is off. supportBreakpoint has no setter, so it
     * stays true.
     */
    private boolean showNotification = true;
    private boolean allowRedirect = false;
    private boolean supportBreakpoint = true;
    private boolean multiThread = false;
    private boolean needsWifi;
    private boolean notifyEnabled;
    /**
     * Stored as given by setChecksum and the md5 alias; the builder neither computes nor compares
     * it.
     */
    private String checksum;
    /**
     * Written by setMimeType and read by getMimeType. It is separate from fileMimeType, which
     * setFileMimeType and the mimeType alias write.
     */
    private String expectedMimeType;
    /**
     * The default MIME type is decoded from the 39-character slice 0 to 39 of encodedStrings.
     * setFileMimeType replaces it, and null is accepted.
     */
    private String fileMimeType = decodeString(0, 39, 2818);
    private String fileName;
    private IDownloadDepend downloadDepend;
    private IDownloadMonitorDepend monitorDepend;
    private DownloadExtraConfig extraConfig;
    private IDownloadFileUriProvider uriProvider;
    private INotificationClickCallback clickCallback;
    /**
     * Created empty and never replaced, so getCompleteHandlers never returns null; the list also
     * serves as the lock in addCompleteHandler.
     */
    private List<IDownloadCompleteHandler> completeHandlers = new ArrayList<IDownloadCompleteHandler>();
    private String notifyTitle;
    private long fileSize;
    private boolean needsNetwork;
    private boolean wifiOnly;
    /**
     * Defaults are 5 threads here and 150 for chunkCount below, returned by getThreadCount and
     * getMaxChunks. The setters accept any int, including 0 and negatives.
     */
    private int threadCount = 5;
    private int priority;
    private boolean silentMode;
    private boolean forceDownload;
    private boolean autoInstallEnabled = true;
    private boolean overwriteExisting;
    private boolean backgroundDownload;
    private boolean autoOpenEnabled = true;
    private boolean showDialog;
    private int chunkCount = 150;
    private int concurrentLimit;
    private boolean useRange = true;
    /**
     * Stays ENQUEUE_NONE unless setEnqueueType or the enqueueType alias replaces it; a null
     * argument is stored as given.
     */
    private EnqueueType enqueueType = EnqueueType.ENQUEUE_NONE;
    /**
     * Reported by getSequential and written by setSequential; it is true by default.
     */
    private boolean prioritizedDownload = true;
    private String group;
    /**
     * True by default and has no setter, so getShowToast returns true for every builder.
     */
    private boolean showToast = true;
    private String extraParams;
    private IRetryDelayTimeCalculator retryDelayCalculator;
    /**
     * Written by setMaxRetry and the retryCount alias, and read by getMaxRetry; it is zero until
     * set.
     */
    private int maxRetries;
    private List<String> sourceUrls;
    private JSONObject extraJsonData;
    private boolean allowResume;
    private int[] chunkSizes;
    /**
     * Backs getRetryLimit and setRetryLimit only, and is distinct from maxRetries above.
     */
    private int retryCount;
    private boolean finalStatus;
    private long bytesDownloaded;
    /**
     * The URL passed to the constructor, returned by getDownloadUrl.
     */
    private String cachedUrl;

    /**
     * context must be non-null because getApplicationContext is called on it at once. Only context
     * and cachedUrl are set here; every other field keeps its declared default.
     */
    public DownloadRequestBuilder(Context context, String url) {
        this.context = context.getApplicationContext();
        this.cachedUrl = url;
    }


    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the constructor URL and is unaffected by setUrl.
     */
    public String getDownloadUrl() {
        return cachedUrl;
    }

    /**
     * Returns null until setUrl is called; it is not derived from the constructor URL.
     */
    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    /**
     * Returns the same list that was passed to setHeaders, so later edits by its owner show
     * through here.
     */
    public List<HttpHeader> getHeaders() {
        return headers;
    }

    public boolean getShowNotification() {
        return showNotification;
    }

    public boolean getAllowRedirect() {
        return allowRedirect;
    }

    public boolean getSupportBreakpoint() {
        return supportBreakpoint;
    }

    public boolean getMultiThread() {
        return multiThread;
    }

    public IDownloadListener getListener() {
        return listener;
    }

    public IDownloadListener getDownloadListener() {
        return downloadListener;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Non-null by default; afterwards it returns whatever setFileMimeType or mimeType last stored,
     * null included.
     */
    public String getFileMimeType() {
        return fileMimeType;
    }

    public boolean getRequireNetwork() {
        return needsNetwork;
    }

    public AbsNotificationItem getNotificationItem() {
        return notificationItem;
    }

    public IChunkCntCalculator getChunkCntCalculator() {
        return chunkCntCalculator;
    }

    public IChunkAdjustCalculator getChunkAdjustCalculator() {
        return chunkAdjustCalculator;
    }

    public boolean getNeedsWifi() {
        return needsWifi;
    }

    public boolean getNotifyEnabled() {
        return notifyEnabled;
    }


    /**
     * Reads retryCount, which only setRetryLimit writes, so it stays 0 unless that setter is used.
     */
    public int getRetryLimit() {
        return retryCount;
    }

    public void setRetryLimit(int limit) {
        this.retryCount = limit;
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * Returns the same field as getName; both return what setTitle or title stored.
     */
    public String getTitle() {
        return notifyTitle;
    }

    public long getExpectedSize() {
        return fileSize;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getPriority() {
        return priority;
    }

    public boolean getSilent() {
        return silentMode;
    }

    /**
     * Distinct from getFileMimeType: it returns only what setMimeType stored and is null by
     * default.
     */
    public String getMimeType() {
        return expectedMimeType;
    }

    public boolean getAutoInstall() {
        return autoInstallEnabled;
    }

    public boolean getOverwriteExisting() {
        return overwriteExisting;
    }

    public IRetryDelayTimeCalculator getRetryDelayCalculator() {
        return retryDelayCalculator;
    }

    public int getMaxChunks() {
        return chunkCount;
    }

    public int getMaxConcurrency() {
        return concurrentLimit;
    }

    public boolean getWifiOnly() {
        return wifiOnly;
    }

    public boolean getBackgroundEnabled() {
        return backgroundDownload;
    }

    public boolean getAutoOpen() {
        return autoOpenEnabled;
    }

    public boolean getForceRedownload() {
        return forceDownload;
    }

    public EnqueueType getEnqueueType() {
        return enqueueType;
    }

    public boolean getShowDialog() {
        return showDialog;
    }

    public String getFileName() {
        return fileName;
    }

    public IDownloadMonitorDepend getMonitorDepend() {
        return monitorDepend;
    }

    public IDownloadDepend getDownloadDepend() {
        return downloadDepend;
    }

    public DownloadExtraConfig getExtraConfig() {
        return extraConfig;
    }

    public IDownloadFileUriProvider getFileUriProvider() {
        return uriProvider;
    }

    public INotificationClickCallback getNotificationClickCallback() {
        return clickCallback;
    }

    /**
     * Returns the live list, not a copy. Callers iterating it while handlers may be added should
     * lock on the returned list, as addCompleteHandler does.
     */
    public List<IDownloadCompleteHandler> getCompleteHandlers() {
        return completeHandlers;
    }

    public String getNotificationDesc() {
        return notificationDesc;
    }

    public boolean getCancelled() {
        return finalStatus;
    }

    public int getMaxRetry() {
        return maxRetries;
    }

    public long getContentLength() {
        return bytesDownloaded;
    }

    public boolean getShowToast() {
        return showToast;
    }

    public String getExtra() {
        return extraParams;
    }

    public int[] getChunkSizes() {
        return chunkSizes;
    }

    public boolean getResumeEnabled() {
        return allowResume;
    }

    /**
     * True unless setSequential(false) has been called.
     */
    public boolean getSequential() {
        return prioritizedDownload;
    }

    public DownloadRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public DownloadRequestBuilder setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DownloadRequestBuilder setSavePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    /**
     * The list is kept by reference, not copied.
     */
    public DownloadRequestBuilder setHeaders(List<HttpHeader> headers) {
        this.headers = headers;
        return this;
    }

    public DownloadRequestBuilder setShowNotification(boolean show) {
        this.showNotification = show;
        return this;
    }

    public DownloadRequestBuilder setNotificationDesc(String desc) {
        this.notificationDesc = desc;
        return this;
    }

    public DownloadRequestBuilder setAllowRedirect(boolean allow) {
        this.allowRedirect = allow;
        return this;
    }

    public DownloadRequestBuilder setMultiThread(boolean enable) {
        this.multiThread = enable;
        return this;
    }

    public DownloadRequestBuilder setListener(IDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadRequestBuilder setDescription(String desc) {
        this.description = desc;
        return this;
    }

    /**
     * Unlike setMimeType, this writes fileMimeType; passing null removes the built-in default.
     */
    public DownloadRequestBuilder setFileMimeType(String mimeType) {
        this.fileMimeType = mimeType;
        return this;
    }

    public DownloadRequestBuilder setRequireNetwork(boolean required) {
        this.needsNetwork = required;
        return this;
    }

    /**
     * Sets needsWifi, which getNeedsWifi returns; it does not change wifiOnly.
     */
    public DownloadRequestBuilder setNeedsWifi(boolean needed) {
        this.needsWifi = needed;
        return this;
    }

    public DownloadRequestBuilder setNotifyEnabled(boolean enabled) {
        this.notifyEnabled = enabled;
        return this;
    }

    public DownloadRequestBuilder setChecksum(String md5) {
        this.checksum = md5;
        return this;
    }

    public DownloadRequestBuilder setTitle(String title) {
        this.notifyTitle = title;
        return this;
    }

    /**
     * The value is only stored and never compared with any byte count. getContentLength reads a
     * different field.
     */
    public DownloadRequestBuilder setExpectedSize(long size) {
        this.fileSize = size;
        return this;
    }

    public DownloadRequestBuilder setThreadCount(int count) {
        this.threadCount = count;
        return this;
    }

    public DownloadRequestBuilder setPriority(int val) {
        this.priority = val;
        return this;
    }

    public DownloadRequestBuilder setSilent(boolean silent) {
        this.silentMode = silent;
        return this;
    }

    public DownloadRequestBuilder setMimeType(String mime) {
        this.expectedMimeType = mime;
        return this;
    }

    public DownloadRequestBuilder setForceRedownload(boolean force) {
        this.forceDownload = force;
        return this;
    }

    public DownloadRequestBuilder setAutoInstall(boolean enabled) {
        this.autoInstallEnabled = enabled;
        return this;
    }

    public DownloadRequestBuilder setOverwriteExisting(boolean overwrite) {
        this.overwriteExisting = overwrite;
        return this;
    }

    public DownloadRequestBuilder setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    public DownloadRequestBuilder setBackgroundEnabled(boolean background) {
        this.backgroundDownload = background;
        return this;
    }

    public DownloadRequestBuilder setMaxChunks(int chunks) {
        this.chunkCount = chunks;
        return this;
    }

    public DownloadRequestBuilder setMaxConcurrency(int concurrency) {
        this.concurrentLimit = concurrency;
        return this;
    }

    public DownloadRequestBuilder setAutoOpen(boolean autoOpen) {
        this.autoOpenEnabled = autoOpen;
        return this;
    }

    public DownloadRequestBuilder setEnqueueType(EnqueueType type) {
        this.enqueueType = type;
        return this;
    }

    public DownloadRequestBuilder setShowDialog(boolean val) {
        this.showDialog = val;
        return this;
    }

    public DownloadRequestBuilder setFileUriProvider(IDownloadFileUriProvider provider) {
        this.uriProvider = provider;
        return this;
    }

    public DownloadRequestBuilder setExtra(String extra) {
        this.extraParams = extra;
        return this;
    }

    /**
     * Stored in group and read back only through getTagValue.
     */
    public DownloadRequestBuilder setTag(String tag) {
        this.group = tag;
        return this;
    }

    public String getTagValue() {
        return this.group;
    }

    /**
     * Sets the field getMaxRetry returns, not the one behind getRetryLimit.
     */
    public DownloadRequestBuilder setMaxRetry(int maxRetry) {
        this.maxRetries = maxRetry;
        return this;
    }

    public List<String> getUrlList() {
        return this.sourceUrls;
    }

    public DownloadRequestBuilder setUrlList(List<String> urls) {
        this.sourceUrls = urls;
        return this;
    }

    public IDownloadDiskSpaceHandler getDiskSpaceHandler() {
        return this.diskSpaceHandler;
    }

    public DownloadRequestBuilder setDiskSpaceHandler(IDownloadDiskSpaceHandler handler) {
        this.diskSpaceHandler = handler;
        return this;
    }


    public JSONObject getJsonExtraObject() {
        return extraJsonData;
    }

    /**
     * Shares its field with the downloadSetting alias and with getSettingId. The JSONObject is
     * stored by reference, so edits made after this call are visible to readers.
     */
    public DownloadRequestBuilder setJsonExtra(JSONObject jsonExtra) {
        this.extraJsonData = jsonExtra;
        return this;
    }


    /**
     * Adds each handler at most once. Null is ignored, and a handler already present by equals is
     * skipped, so adding the same instance twice leaves one entry. Holding the list's lock makes
     * the contains check and the add a single step against concurrent calls.
     */
    public DownloadRequestBuilder addCompleteHandler(IDownloadCompleteHandler handler) {
        synchronized (this.completeHandlers) {
            if (handler != null) {
                if (!this.completeHandlers.contains(handler)) {
                    this.completeHandlers.add(handler);
                }
            }
        }
        return this;
    }

    public DownloadRequestBuilder setResumeEnabled(boolean enabled) {
        this.allowResume = enabled;
        return this;
    }

    public DownloadRequestBuilder setSequential(boolean val) {
        this.prioritizedDownload = val;
        return this;
    }

    /**
     * The app's name, which a file name is made from when none is given (the title field).
     */
    public String getName() {
        return notifyTitle;
    }

    /**
     * The task's own settings, read with DownloadSetting.obtain before the task exists.
     */
    public JSONObject getSettingId() {
        // Returns the same object as getJsonExtraObject.
        return extraJsonData;
    }

    // Options a copy of an existing task carries over to the engine (ApkInstallHelper's
    // enqueueDownloadTaskPropertyCopy), read by DownloadConfigHolder.addDownloadTask.
    private boolean autoInstallWithoutNotification;
    private boolean fromExistingTask;
    private int backUpUrlRetryCount;
    private int minProgressTimeMsInterval;
    private int maxProgressCount;
    private boolean needHttpsToHttpRetry;
    private String packageName;
    private boolean needDefaultHttpServiceBackUp;
    private boolean needReuseFirstConnection;
    private boolean needIndependentProcess;
    /**
     * True by default, unlike the other copy options in this group, which start at false, 0 or
     * null.
     */
    private boolean headConnectionAvailable = true;
    private boolean needRetryDelay;
    private String retryDelayTimeArray;
    private String iconUrl;
    private int executorGroup;

    public boolean getAutoInstallWithoutNotification() { return autoInstallWithoutNotification; }
    public int getBackUpUrlRetryCount() { return backUpUrlRetryCount; }
    public int getMinProgressTimeMsInterval() { return minProgressTimeMsInterval; }
    public int getMaxProgressCount() { return maxProgressCount; }
    public boolean getNeedHttpsToHttpRetry() { return needHttpsToHttpRetry; }
    public String getPackageName() { return packageName; }
    public boolean getNeedDefaultHttpServiceBackUp() { return needDefaultHttpServiceBackUp; }
    public boolean getNeedReuseFirstConnection() { return needReuseFirstConnection; }
    public boolean getNeedIndependentProcess() { return needIndependentProcess; }
    public boolean getHeadConnectionAvailable() { return headConnectionAvailable; }
    public boolean getNeedRetryDelay() { return needRetryDelay; }
    public String getRetryDelayTimeArray() { return retryDelayTimeArray; }
    public String getIconUrl() { return iconUrl; }
    public int getExecutorGroup() { return executorGroup; }

    // The chaining names of the copy, each joined to the field of the same role.
    public DownloadRequestBuilder title(String v) { return setTitle(v); }
    /**
     * Writes fileName, not the title, so getName is unaffected; title(String) is the alias that
     * sets what getName returns.
     */
    public DownloadRequestBuilder name(String v) { return setFileName(v); }
    public DownloadRequestBuilder savePath(String v) { return setSavePath(v); }
    /**
     * Goes to fileMimeType, so getFileMimeType changes and getMimeType does not.
     */
    public DownloadRequestBuilder mimeType(String v) { return setFileMimeType(v); }
    public DownloadRequestBuilder showNotification(boolean v) { return setShowNotification(v); }
    /**
     * Writes wifiOnly, read by getWifiOnly; the needsWifi flag behind getNeedsWifi is set only by
     * setNeedsWifi.
     */
    public DownloadRequestBuilder onlyWifi(boolean v) { return setWifiOnly(v); }
    public DownloadRequestBuilder extra(String v) { return setExtra(v); }
    public DownloadRequestBuilder extraHeaders(List<HttpHeader> v) { return setHeaders(v); }
    /**
     * Routes through setMaxRetry to maxRetries, not to retryCount. For example, retryCount(3)
     * makes getMaxRetry return 3 and leaves getRetryLimit at 0.
     */
    public DownloadRequestBuilder retryCount(int v) { return setMaxRetry(v); }
    public DownloadRequestBuilder backUpUrls(List<String> v) { return setUrlList(v); }
    /**
     * Sets allowResume, which getResumeEnabled returns; it is false by default.
     */
    public DownloadRequestBuilder autoResume(boolean v) { return setResumeEnabled(v); }
    public DownloadRequestBuilder md5(String v) { return setChecksum(v); }
    /**
     * Sets fileSize for getExpectedSize; getContentLength reads bytesDownloaded, which this alias
     * does not touch.
     */
    public DownloadRequestBuilder expectFileLength(long v) { return setExpectedSize(v); }
    public DownloadRequestBuilder enqueueType(EnqueueType v) { return setEnqueueType(v); }
    public DownloadRequestBuilder force(boolean v) { return setForceRedownload(v); }
    /**
     * Stores into extraJsonData, the same field that getJsonExtraObject and getSettingId return.
     */
    public DownloadRequestBuilder downloadSetting(JSONObject v) { return setJsonExtra(v); }
    public DownloadRequestBuilder autoInstall(boolean v) { return setAutoInstall(v); }
    /**
     * This alias and the ones after it write the copy-option fields directly, with no named
     * setter, and like every setter here they accept any value.
     */
    public DownloadRequestBuilder autoInstallWithoutNotification(boolean v) { autoInstallWithoutNotification = v; return this; }
    public DownloadRequestBuilder fromExistingTask(boolean v) { fromExistingTask = v; return this; }
    public DownloadRequestBuilder backUpUrlRetryCount(int v) { backUpUrlRetryCount = v; return this; }
    public DownloadRequestBuilder minProgressTimeMsInterval(int v) { minProgressTimeMsInterval = v; return this; }
    public DownloadRequestBuilder maxProgressCount(int v) { maxProgressCount = v; return this; }
    public DownloadRequestBuilder needHttpsToHttpRetry(boolean v) { needHttpsToHttpRetry = v; return this; }
    public DownloadRequestBuilder packageName(String v) { packageName = v; return this; }
    public DownloadRequestBuilder needDefaultHttpServiceBackUp(boolean v) { needDefaultHttpServiceBackUp = v; return this; }
    public DownloadRequestBuilder needReuseFirstConnection(boolean v) { needReuseFirstConnection = v; return this; }
    public DownloadRequestBuilder needIndependentProcess(boolean v) { needIndependentProcess = v; return this; }
    public DownloadRequestBuilder headConnectionAvailable(boolean v) { headConnectionAvailable = v; return this; }
    public DownloadRequestBuilder needRetryDelay(boolean v) { needRetryDelay = v; return this; }
    public DownloadRequestBuilder retryDelayTimeArray(String v) { retryDelayTimeArray = v; return this; }
    public DownloadRequestBuilder iconUrl(String v) { iconUrl = v; return this; }
    public DownloadRequestBuilder executorGroup(int v) { executorGroup = v; return this; }

    /**
     * 解码编码字符数组中 [start, end) 区间的字符串。
     * 每个元素与 checksum 做 XOR 得到一个字符。
     *
     * @param start    字符数组中的起始索引
     * @param end      字符数组中的结束索引（不包含）
     * @param checksum XOR 密钥
     * @return 解码为纯文本的字符串
     */
    private static String decodeString(int start, int end, int checksum) {
        // The length is end - start; the only call, (0, 39), spans the whole 39-element table. An
        // end below start or beyond 39 throws.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ checksum);
        }
        return new String(chars);
    }
}
