/*
 * Decides whether a finished download should go to the install flow, then reports a completion
 * event for it in the background. The install attempt runs first, on the calling thread, and its
 * result is captured for a task on the CPU executor. That task looks up a global notification
 * handler and a per-download listener, reads package info from the saved file, and sends both
 * receivers the same event. Literal strings are rebuilt at run time by decode from the encoded
 * table.
 */
package com.ss.android.socialbase.appdownloader.env;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.ss.android.socialbase.appdownloader.ApkInstallHelper;
import com.ss.android.socialbase.appdownloader.DownloadConfigHolder;
import com.ss.android.socialbase.appdownloader.callback.NotificationHandler;
import com.ss.android.socialbase.downloader.depend.IDownloadNotificationEventListener;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import java.io.File;

public class InstallCompleteHandler {
    /**
     * Source for decode: each string is a contiguous index range of this table, XORed with its own
     * key, such as 0 to 39 for the MIME type and 39 to 63 for the setting key.
     */
    private static short[] encoded = {8071, 8086, 8086, 8074, 8079, 8069, 8071, 8082, 8079, 8073, 8072, 8137, 8080, 8072,
            8066, 8136, 8071, 8072, 8066, 8084, 8073, 8079, 8066, 8136, 8086, 8071, 8069, 8077, 8071, 8065, 8067, 8139,
            8071, 8084, 8069, 8078, 8079, 8080, 8067, 11966, 11946, 11947, 11952, 11904, 11958, 11953, 11948, 11947,
            11966, 11955, 11955, 11904, 11944, 11959, 11962, 11953, 11904, 11949, 11962, 11948, 11946, 11954, 11962};

    /**
     * 下载完成后，按需调起安装并分发通知事件
     */
    public static void handleDownloadFinished(final DownloadInfo info) {
        // Only entry point; all the work happens in schedulePackageCheck.
        schedulePackageCheck(info);
    }

    private static void schedulePackageCheck(final DownloadInfo info) {
        final Context context = DownloadComponentManager.getAppContext();
        // Because of the brackets, the install is skipped when any of four cases holds and the
        // per-download setting is not 1. The cases are an auto-resumed task without resume
        // notification, a flag set in the extra JSON, an empty MIME type, or a MIME type other
        // than the expected one. Example: an auto-resumed download with notification off is
        // skipped, unless the setting returns 1, which forces the install. The isEmpty check comes
        // before equals, so a null MIME type never reaches equals.
        boolean skipInstall = (info.isAutoResumed() && !info.isShowNotificationForNetworkResumed() || ApkInstallHelper.isJsonFlagSet(info.getExtra())
                || TextUtils.isEmpty(info.getMimeType())
                || !info.getMimeType().equals(decode(0, 39, 8166)))
                && DownloadSetting.obtain(info.getId()).optInt(decode(39, 63, 11999), 0) != 1;

        // 不满足跳过条件时尝试调起安装
        final int installResult = !skipInstall ? ApkInstallHelper.startInstall(context, info.getId(), false) : 2;
        // installResult is 2 when the install is skipped, otherwise whatever startInstall
        // returned. The background task only starts after that call has returned.
        DownloadComponentManager.getCPUThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                NotificationHandler notificationHandler = DownloadConfigHolder.getInstance().getNotificationHandler();
                IDownloadNotificationEventListener downloadNotificationEventListener = Downloader.getInstance(context).getDownloadNotificationEventListener(info.getId());
                // Nobody to notify, so the file check and archive parsing are skipped.
                if (notificationHandler == null && downloadNotificationEventListener == null) {
                    return;
                }
                File file = new File(info.getSavePath(), info.getName());
                // A missing file means no event is sent at all.
                if (file.exists()) {
                    try {
                        // A null result means the file could not be read as a package, and again
                        // no event is sent.
                        PackageInfo availableInfo = ApkInstallHelper.getArchivePackageInfo(info, file);
                        if (availableInfo != null) {
                            // When installResult is not 1 and DownloadInfo has a package name,
                            // that stored name is used; otherwise the archive's name is used.
                            // Example: skipped (2) with a stored name gives the stored name; a
                            // result of 1 always gives the archive's name.
                            String pkg = installResult != 1 && !TextUtils.isEmpty(info.getPackageName()) ? info.getPackageName() : availableInfo.packageName;
                            if (notificationHandler != null) {
                                notificationHandler.handleNotificationEvent(info.getId(), 1, pkg, -3, info.getDownloadTime());
                            }
                            if (downloadNotificationEventListener != null) {
                                downloadNotificationEventListener.onNotificationEvent(1, info, pkg, "");
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions are printed and swallowed on the executor thread. If the
                        // handler throws, the listener is not called for this download.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // 对 encoded 中 [start, end) 的数据按 key 异或还原字符串
    private static String decode(int start, int end, int key) {
        // One char per index, so decode(0, 39, k) returns 39 chars built from encoded[0..38] ^ k.
        // An end past the table length throws ArrayIndexOutOfBoundsException, and an end below
        // start throws NegativeArraySizeException.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
}
