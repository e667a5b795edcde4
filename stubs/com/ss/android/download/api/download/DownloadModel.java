// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.download;

import com.ss.android.download.api.model.DeepLink;

import org.json.JSONObject;

/** What the host wants downloaded: an app (usually an ad's) by URL and package. */
public interface DownloadModel {
    long getId();
    String getDownloadUrl();
    String getName();
    String getPackageName();
    String getLogExtra();
    long getExtraValue();
    JSONObject getExtra();
    boolean isAd();
    int getVersionCode();
    String getVersionName();
    int getModelType();
    String getAppIcon();
    String getMimeType();
    DeepLink getDeepLink();
    /** The quick-app link (an open URL), or null. */
    DeepLink getQuickAppModel();
    String getFilePath();
    void setFilePath(String path);
    boolean isNeedWifi();
    boolean enablePause();
    boolean isShowToast();
    String getStartToast();
    boolean shouldDownloadWithPatchApply();
}
