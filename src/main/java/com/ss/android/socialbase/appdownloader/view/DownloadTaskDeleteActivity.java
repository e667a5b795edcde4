package com.ss.android.socialbase.appdownloader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.R;
import com.ss.android.socialbase.appdownloader.ApkInstallHelper;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

/**
 * Opened from a download notification: asks whether to delete the task, and if so cancels it,
 * deletes its file and takes its notification away.
 */
public class DownloadTaskDeleteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DownloadHandlerService puts the task id under one of two keys; it is the only int extra.
        int id = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof Integer) {
                    id = extras.getInt(key);
                    break;
                }
            }
        }
        final int taskId = id;
        DownloadInfo info = Downloader.getInstance(this).getDownloadInfo(taskId);
        if (info == null) {
            ApkInstallHelper.finishActivity(this);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(info.getTitle())
                .setMessage(R.string.ttdownloader_delete_task)
                .setPositiveButton(R.string.ttdownloader_delete, (d, w) -> {
                    Downloader.getInstance(this).cancel(taskId, true);
                    DownloadNotificationManager.getInstance().cancelNotification(taskId);
                    ApkInstallHelper.finishActivity(this);
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> ApkInstallHelper.finishActivity(this))
                .setOnCancelListener(d -> ApkInstallHelper.finishActivity(this))
                .show();
    }
}
