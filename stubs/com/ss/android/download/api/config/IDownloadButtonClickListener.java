// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.config;

/** Host callback for the download button's compliance dialog. */
public interface IDownloadButtonClickListener {
    void handleComplianceDialog(boolean show);

    void handleMarketFailedComplianceDialog();
}
