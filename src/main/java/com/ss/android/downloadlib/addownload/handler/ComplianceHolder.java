package com.ss.android.downloadlib.addownload.handler;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.addownload.listener.ProgressListener;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

/**
 * Holds the listener of the delegate's prompt dialog (type 7). As a chain step it shows that
 * dialog for an ad whose setting asks to confirm a pause of a compliance-checked download.
 */
public class ComplianceHolder implements DownloadHandler {
    static ProgressListener listener;

    public static ProgressListener getInstance() {
        return listener;
    }

    @Override
    public boolean handle(DownloadAdInfo downloadAdInfo, int status, Callback callback) {
        if (DownloadSetting.obtain(downloadAdInfo.getDownloadId()).optInt("pause_compliance_dialog", 0) != 1) {
            return false;
        }
        listener = PromptHandler.confirmListener(downloadAdInfo, callback);
        TTDelegateActivity.startPromptDialog(downloadAdInfo, "提示", "暂停后需手动继续下载，确定暂停吗？", "暂停");
        return true;
    }
}
