// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.downloadad.api.download;

import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.model.DeepLink;

import org.json.JSONObject;

/** The plain DownloadModel of an ad's app, made with its Builder. */
public class AdDownloadModel implements DownloadModel {
    private long id;
    private long extraValue;
    private String logExtra;
    private String packageName;
    private JSONObject extra;
    private boolean isAd = true;
    private int versionCode;
    private String versionName;
    private String downloadUrl;
    private int modelType;
    private String mimeType;
    private String appName;
    private String appIcon;
    private String taskKey;
    private DeepLink deepLink;
    private String filePath;
    private int funnelType;
    private DeepLink quickAppModel;
    private boolean needWifi;
    private boolean enablePause = true;
    private boolean showToast;
    private String startToast;

    @Override public long getId() { return id; }
    @Override public String getDownloadUrl() { return downloadUrl; }
    @Override public String getName() { return appName; }
    @Override public String getPackageName() { return packageName; }
    @Override public String getLogExtra() { return logExtra; }
    @Override public long getExtraValue() { return extraValue; }
    @Override public JSONObject getExtra() { return extra; }
    @Override public boolean isAd() { return isAd; }
    @Override public int getVersionCode() { return versionCode; }
    @Override public String getVersionName() { return versionName; }
    @Override public int getModelType() { return modelType; }
    @Override public String getAppIcon() { return appIcon; }
    @Override public String getMimeType() { return mimeType; }
    @Override public DeepLink getDeepLink() { return deepLink; }
    @Override public DeepLink getQuickAppModel() { return quickAppModel; }
    @Override public String getFilePath() { return filePath; }
    @Override public void setFilePath(String path) { filePath = path; }
    @Override public boolean isNeedWifi() { return needWifi; }
    @Override public boolean enablePause() { return enablePause; }
    @Override public boolean isShowToast() { return showToast; }
    @Override public String getStartToast() { return startToast; }
    @Override public boolean shouldDownloadWithPatchApply() { return false; }

    public String getTaskKey() { return taskKey; }
    public void setId(long v) { id = v; }
    public void setExtraValue(long v) { extraValue = v; }
    public void setPackageName(String v) { packageName = v; }
    public void setDownloadUrl(String v) { downloadUrl = v; }
    public void setFunnelType(int v) { funnelType = v; }

    public static class Builder {
        private final AdDownloadModel m = new AdDownloadModel();

        public Builder setAdId(long v) { m.id = v; return this; }
        public Builder setExtraValue(long v) { m.extraValue = v; return this; }
        public Builder setLogExtra(String v) { m.logExtra = v; return this; }
        public Builder setPackageName(String v) { m.packageName = v; return this; }
        public Builder setExtra(JSONObject v) { m.extra = v; return this; }
        public Builder setIsAd(boolean v) { m.isAd = v; return this; }
        public Builder setVersionCode(int v) { m.versionCode = v; return this; }
        public Builder setVersionName(String v) { m.versionName = v; return this; }
        public Builder setDownloadUrl(String v) { m.downloadUrl = v; return this; }
        public Builder setModelType(int v) { m.modelType = v; return this; }
        public Builder setMimeType(String v) { m.mimeType = v; return this; }
        public Builder setAppName(String v) { m.appName = v; return this; }
        public Builder setAppIcon(String v) { m.appIcon = v; return this; }
        public Builder setTaskKey(String v) { m.taskKey = v; return this; }
        public Builder setDeepLink(DeepLink v) { m.deepLink = v; return this; }
        public Builder setQuickAppModel(DeepLink v) { m.quickAppModel = v; return this; }
        public Builder setNeedWifi(boolean v) { m.needWifi = v; return this; }
        public Builder setEnablePause(boolean v) { m.enablePause = v; return this; }
        public Builder setShowToast(boolean v) { m.showToast = v; return this; }
        public Builder setStartToast(String v) { m.startToast = v; return this; }

        public AdDownloadModel build() {
            return m;
        }
    }
}
