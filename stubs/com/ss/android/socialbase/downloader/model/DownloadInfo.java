// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.model;

import android.content.pm.PackageInfo;

import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.constants.EnqueueType;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One download task: what to fetch and where to, its options, and its live status. */
public class DownloadInfo {
    private int id;
    private String url;
    private String name;
    private String title;
    private String savePath;
    private String mimeType;
    private String extra;
    private String iconUrl;
    private String packageName;
    private String md5;
    private String downloadSettingString;
    private String retryDelayTimeArray;
    private List<HttpHeader> extraHeaders;
    private List<String> backUpUrls;
    private boolean onlyWifi;
    private boolean showNotification = true;
    private boolean autoInstallWithoutNotification;
    private boolean autoInstall = true;
    private boolean autoResumed;
    private boolean showNotificationForNetworkResumed;
    private boolean needHttpsToHttpRetry;
    private boolean needDefaultHttpServiceBackUp;
    private boolean needReuseFirstConnection;
    private boolean needIndependentProcess;
    private boolean force;
    private boolean headConnectionAvailable = true;
    private boolean needRetryDelay;
    private boolean savePathRedirected;
    private int retryCount;
    private int backUpUrlRetryCount;
    private int minProgressTimeMsInterval;
    private int maxProgressCount;
    private int executorGroup;
    private int linkMode;
    private long expectFileLength;
    private EnqueueType enqueueType = EnqueueType.ENQUEUE_NONE;

    private volatile int status;
    private volatile long curBytes;
    private volatile long totalBytes;
    private long downloadTime;
    private long downloadPrepareTime;
    private long firstSpeedTime;
    private long allConnectTime;
    private long realDownloadTime;
    private boolean pauseReserveOnWifi;
    private boolean downloadFromReserveWifi;
    private String filePackageName;
    private int appVersionCode;
    private PackageInfo packageInfo;
    private final Map<String, Object> tempCacheData = Collections.synchronizedMap(new HashMap<String, Object>());

    public int getId() { return id; }
    public String getUrl() { return url; }
    public String getName() { return name; }
    public String getTitle() { return title; }
    public String getSavePath() { return savePath; }
    public String getTargetFilePath() { return new File(savePath, name).getPath(); }
    public String getMimeType() { return mimeType; }
    public String getExtra() { return extra; }
    public String getIconUrl() { return iconUrl; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String v) { packageName = v; }
    public String getMd5() { return md5; }
    public String getDownloadSettingString() { return downloadSettingString; }
    public String getRetryDelayTimeArray() { return retryDelayTimeArray; }
    public List<HttpHeader> getExtraHeaders() { return extraHeaders; }
    public List<String> getBackUpUrls() { return backUpUrls; }
    public boolean isOnlyWifi() { return onlyWifi; }
    public void setOnlyWifi(boolean v) { onlyWifi = v; }
    public boolean isShowNotification() { return showNotification; }
    public boolean isAutoInstallWithoutNotification() { return autoInstallWithoutNotification; }
    public boolean isAutoInstall() { return autoInstall; }
    public boolean isAutoResumed() { return autoResumed; }
    public boolean isShowNotificationForNetworkResumed() { return showNotificationForNetworkResumed; }
    public boolean isNeedHttpsToHttpRetry() { return needHttpsToHttpRetry; }
    public boolean isNeedDefaultHttpServiceBackUp() { return needDefaultHttpServiceBackUp; }
    public boolean isNeedReuseFirstConnection() { return needReuseFirstConnection; }
    public boolean isNeedIndependentProcess() { return needIndependentProcess; }
    public boolean isForce() { return force; }
    public boolean isHeadConnectionAvailable() { return headConnectionAvailable; }
    public boolean isNeedRetryDelay() { return needRetryDelay; }
    public boolean isSavePathRedirected() { return savePathRedirected; }
    public int getRetryCount() { return retryCount; }
    public int getBackUpUrlRetryCount() { return backUpUrlRetryCount; }
    public int getMinProgressTimeMsInterval() { return minProgressTimeMsInterval; }
    public int getMaxProgressCount() { return maxProgressCount; }
    public int getExecutorGroup() { return executorGroup; }
    public int getLinkMode() { return linkMode; }
    public long getExpectFileLength() { return expectFileLength; }
    public EnqueueType getEnqueueType() { return enqueueType; }

    public int getStatus() { return status; }
    public int getRealStatus() { return status; }
    public void setStatus(int v) { status = v; }
    public boolean isDownloadOverStatus() { return DownloadStatus.isDownloadOver(status); }
    public long getCurBytes() { return curBytes; }
    public void setCurBytes(long v) { curBytes = v; }
    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long v) { totalBytes = v; }
    public long getDownloadTime() { return downloadTime; }
    public void updateDownloadTime() { downloadTime = System.currentTimeMillis(); }
    public long getDownloadPrepareTime() { return downloadPrepareTime; }
    public long getFirstSpeedTime() { return firstSpeedTime; }
    public long getAllConnectTime() { return allConnectTime; }
    public long getRealDownloadTime() { return realDownloadTime; }
    /**
     * Always 1 in this stub, whatever the task; the downloader's own DownloadInfo reports how many
     * chunks the task is split into, which can be more than one.
     */
    public int getChunkCount() { return 1; }
    public String getNetworkQuality() { return null; }

    /** Records the times of one run: connecting took connectMs, receiving took receiveMs. */
    public void addTimes(long connectMs, long receiveMs, long firstByteMs) {
        allConnectTime += connectMs;
        realDownloadTime += receiveMs;
        if (firstSpeedTime == 0) {
            firstSpeedTime = firstByteMs;
        }
        downloadPrepareTime = connectMs;
    }

    public boolean isPauseReserveOnWifi() { return pauseReserveOnWifi; }
    public void stopPauseReserveOnWifi() { pauseReserveOnWifi = false; }
    public void setDownloadFromReserveWifi(boolean v) { downloadFromReserveWifi = v; }
    public String getFilePackageName() { return filePackageName; }
    public void setFilePackageName(String v) { filePackageName = v; }
    public int getAppVersionCode() { return appVersionCode; }
    public void setAppVersionCode(int v) { appVersionCode = v; }
    public PackageInfo getPackageInfo() { return packageInfo; }
    public void setPackageInfo(PackageInfo v) { packageInfo = v; }
    public Map<String, Object> getTempCacheData() { return tempCacheData; }

    public static class Builder {
        private final DownloadInfo i = new DownloadInfo();

        public Builder(String url) {
            i.url = url;
        }

        public Builder id(int v) { i.id = v; return this; }
        public Builder name(String v) { i.name = v; return this; }
        public Builder title(String v) { i.title = v; return this; }
        public Builder savePath(String v) { i.savePath = v; return this; }
        public Builder mimeType(String v) { i.mimeType = v; return this; }
        public Builder extra(String v) { i.extra = v; return this; }
        public Builder iconUrl(String v) { i.iconUrl = v; return this; }
        public Builder packageName(String v) { i.packageName = v; return this; }
        public Builder md5(String v) { i.md5 = v; return this; }
        public Builder downloadSetting(String v) { i.downloadSettingString = v; return this; }
        public Builder retryDelayTimeArray(String v) { i.retryDelayTimeArray = v; return this; }
        public Builder extraHeaders(List<HttpHeader> v) { i.extraHeaders = v; return this; }
        public Builder backUpUrls(List<String> v) { i.backUpUrls = v; return this; }
        public Builder onlyWifi(boolean v) { i.onlyWifi = v; return this; }
        public Builder showNotification(boolean v) { i.showNotification = v; return this; }
        public Builder autoInstallWithoutNotification(boolean v) { i.autoInstallWithoutNotification = v; return this; }
        public Builder autoInstall(boolean v) { i.autoInstall = v; return this; }
        public Builder autoResumed(boolean v) { i.autoResumed = v; return this; }
        public Builder needHttpsToHttpRetry(boolean v) { i.needHttpsToHttpRetry = v; return this; }
        public Builder needDefaultHttpServiceBackUp(boolean v) { i.needDefaultHttpServiceBackUp = v; return this; }
        public Builder needReuseFirstConnection(boolean v) { i.needReuseFirstConnection = v; return this; }
        public Builder needIndependentProcess(boolean v) { i.needIndependentProcess = v; return this; }
        public Builder force(boolean v) { i.force = v; return this; }
        public Builder headConnectionAvailable(boolean v) { i.headConnectionAvailable = v; return this; }
        public Builder needRetryDelay(boolean v) { i.needRetryDelay = v; return this; }
        public Builder retryCount(int v) { i.retryCount = v; return this; }
        public Builder backUpUrlRetryCount(int v) { i.backUpUrlRetryCount = v; return this; }
        public Builder minProgressTimeMsInterval(int v) { i.minProgressTimeMsInterval = v; return this; }
        public Builder maxProgressCount(int v) { i.maxProgressCount = v; return this; }
        public Builder executorGroup(int v) { i.executorGroup = v; return this; }
        public Builder expectFileLength(long v) { i.expectFileLength = v; return this; }
        public Builder enqueueType(EnqueueType v) { i.enqueueType = v; return this; }

        /**
         * Returns the one instance this builder has been filling, so a second build gives the same
         * object and setters called after build still change it; the downloader's own builder
         * makes a new DownloadInfo on each build.
         */
        public DownloadInfo build() {
            return i;
        }
    }
}
