// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.downloadad.api.task;

import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;

import org.json.JSONObject;

import java.util.List;

/** An ad download as the event and click code reads it (DownloadAdInfo, AdJumpParams). */
public interface AdDownloadInfo {
    long getAdId();
    long getExtraValue();
    String getPackageName();
    List<String> getTrackUrls();
    int getDownloadScene();
    String getLogExtra();
    boolean isAd();
    JSONObject getAdExtraJson();
    JSONObject getAdExtra();
    Object getExtraObject();
    JSONObject getDownloadSettings();
    JSONObject getExtra();
    int getCardPosition();
    boolean isEnableV3Event();
    int getOpenMode();
    String getClickButtonTag();
    String getRefer();
    String getDownloadUrl();
    String getOpenUrl();
    boolean isEnableNewActivity();
    DownloadModel toDownloadModel();
    DownloadEventConfig toDownloadEventConfig();
    DownloadController toDownloadController();
    int getDownloadId();
    JSONObject getExtras();
    long getPreloadTime();
    int getSourceType();
    int getDownloadMode();
    boolean isEnableInterceptor();
    int getModelType();
    boolean isEnableBackDialog();
    JSONObject getExtraJson();
    JSONObject getLogJson();
    int getExtraType();
    boolean isInstallGuideEnabled();
    boolean isValid();
}
