// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.download;

/** Event tags and labels the download button reports with. */
public interface DownloadEventConfig {
    int getDownloadScene();
    void setDownloadScene(int scene);
    String getClickButtonTag();
    String getClickItemTag();
    String getRefer();
    boolean isEnableV3Event();
    boolean isEnableClickEvent();
    String getClickLabel();
    String getClickStartLabel();
    String getClickPauseLabel();
    String getClickContinueLabel();
    String getClickInstallLabel();
    String getStorageDenyLabel();
}
