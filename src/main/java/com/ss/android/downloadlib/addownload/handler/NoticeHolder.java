package com.ss.android.downloadlib.addownload.handler;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.addownload.listener.ProgressListener;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

/**
 * Holds the listener of the delegate's banner dialog (type 8), shown before a pause when the
 * task's setting asks for the notice.
 */
public class NoticeHolder implements DownloadHandler {
    private static ProgressListener listener;

    public static ProgressListener getInstance() {
        return listener;
    }

    @Override
    public boolean handle(DownloadAdInfo downloadAdInfo, int status, Callback callback) {
        if (DownloadSetting.obtain(downloadAdInfo.getDownloadId()).optInt("pause_notice_dialog", 0) != 1) {
            return false;
        }
        listener = PromptHandler.confirmListener(downloadAdInfo, callback);
        TTDelegateActivity.startBannerDialog(downloadAdInfo, "提示", "下载暂停后可在通知栏继续", "暂停");
        return true;
    }
}
