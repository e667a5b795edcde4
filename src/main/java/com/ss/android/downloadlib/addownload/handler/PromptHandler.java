package com.ss.android.downloadlib.addownload.handler;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.addownload.listener.ProgressListener;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

/**
 * When the task's setting asks for it, asks "pause the download?" in the delegate's prompt dialog
 * (type 7) before pausing; its listener is what ComplianceHolder hands the dialog.
 */
public class PromptHandler implements DownloadHandler {

    @Override
    public boolean handle(DownloadAdInfo downloadAdInfo, int status, Callback callback) {
        if (DownloadSetting.obtain(downloadAdInfo.getDownloadId()).optInt("pause_prompt_dialog", 0) != 1) {
            return false;
        }
        ComplianceHolder.listener = confirmListener(downloadAdInfo, callback);
        TTDelegateActivity.startPromptDialog(downloadAdInfo, "提示", "确定暂停下载吗？", "暂停");
        return true;
    }

    /** Confirm pauses (the callback goes on), cancel keeps the download running. */
    static ProgressListener confirmListener(final DownloadAdInfo downloadAdInfo, final Callback callback) {
        return new ProgressListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                callback.proceed(downloadAdInfo);
            }
        };
    }
}
