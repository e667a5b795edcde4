// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.downloadad.api.download;

import com.ss.android.download.api.download.DownloadController;

/** The plain DownloadController, made with its Builder. */
public class AdDownloadController implements DownloadController {
    private int linkMode;
    private int downloadMode;
    private boolean enableBackDialog;
    private boolean enableMultipleDownload;
    private boolean shouldUseNewWebView;
    private boolean autoDownloadOnCardShow;
    private boolean enableNewActivity = true;
    private boolean enableShowComplianceDialog = true;
    private boolean enableAH = true;
    private boolean enableAM = true;

    @Override public int getLinkMode() { return linkMode; }
    @Override public void setLinkMode(int mode) { linkMode = mode; }
    @Override public int getDownloadMode() { return downloadMode; }
    @Override public void setDownloadMode(int mode) { downloadMode = mode; }
    @Override public boolean isEnableBackDialog() { return enableBackDialog; }
    @Override public boolean isAutoDownloadOnCardShow() { return autoDownloadOnCardShow; }
    @Override public boolean enableNewActivity() { return enableNewActivity; }
    @Override public void setEnableNewActivity(boolean enable) { enableNewActivity = enable; }
    @Override public boolean enableShowComplianceDialog() { return enableShowComplianceDialog; }
    @Override public boolean enableAH() { return enableAH; }
    @Override public boolean enableAM() { return enableAM; }

    public static class Builder {
        private final AdDownloadController c = new AdDownloadController();

        public Builder setLinkMode(int v) { c.linkMode = v; return this; }
        public Builder setDownloadMode(int v) { c.downloadMode = v; return this; }
        public Builder setIsEnableBackDialog(boolean v) { c.enableBackDialog = v; return this; }
        public Builder setIsEnableMultipleDownload(boolean v) { c.enableMultipleDownload = v; return this; }
        public Builder setShouldUseNewWebView(boolean v) { c.shouldUseNewWebView = v; return this; }
        public Builder setEnableShowComplianceDialog(boolean v) { c.enableShowComplianceDialog = v; return this; }
        public Builder setEnableAH(boolean v) { c.enableAH = v; return this; }
        public Builder setEnableAM(boolean v) { c.enableAM = v; return this; }

        public AdDownloadController build() {
            return c;
        }
    }
}
