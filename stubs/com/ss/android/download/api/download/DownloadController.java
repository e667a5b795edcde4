// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.download;

/** How a download is driven: link mode, download mode and the dialogs allowed. */
public interface DownloadController {
    int getLinkMode();
    void setLinkMode(int mode);
    int getDownloadMode();
    void setDownloadMode(int mode);
    boolean isEnableBackDialog();
    boolean isAutoDownloadOnCardShow();
    boolean enableNewActivity();
    void setEnableNewActivity(boolean enable);
    boolean enableShowComplianceDialog();
    boolean enableAH();
    boolean enableAM();
}
