/*
 * Decides when to show an install dialog for a download ad based on whether the app is in the
 * foreground. handleInstallOnForeground reads the foreground state, forces a resync on Android 10
 * and later when it reads background, and then shows the dialog at once. If the app still reads as
 * background, a one-shot listener waits for the next foreground switch. It then checks whether the
 * ad's app was opened and, if not, flags the ad, reports an event and shows the dialog again.
 */
package com.ss.android.downloadlib.click;

import android.os.Build;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.guide.install.InstallDialog;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.socialbase.downloader.common.AppStatusManager;
import com.ss.android.socialbase.downloader.logger.Logger;

/**
 * 应用前后台状态辅助类
 */
public class AppForegroundHelper {

    /**
     * 检查应用是否在前台，若仍在后台则等待切回前台后再校验打开结果
     */
    public static void handleInstallOnForeground(DownloadAdInfo downloadAdInfo, InstallDialog installDialog) {
        // Sampled before any resync so that a background-to-foreground change caused by the resync
        // can be detected below.
        boolean isForegroundBefore = AppStatusManager.getInstance().isAppForeground(); // 检查之前是否在前台
        // The resync runs only when the first reading is background and the device is on API 29 or
        // later; otherwise the second reading is taken without it.
        if (!isForegroundBefore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10以上
            DisplayUtils.syncForegroundState();
        }
        boolean isForegroundAfter = AppStatusManager.getInstance().isAppForeground(); // 检查之后是否在前台
        // Landing is set only on that transition; a null ad info is tolerated here, but
        // installDialog is used unconditionally below and must not be null.
        if (!isForegroundBefore && isForegroundAfter) { // 由后台切回前台
            if (downloadAdInfo != null) {
                downloadAdInfo.setLanding(true);
            }
        }
        installDialog.show();
        String message = decodeString(0, 51, 7421).concat(String.valueOf(isForegroundAfter));
        Logger.d(decodeString(51, 75, 4556), message);
        // The listener is registered only while the app still reads as background.
        if (!isForegroundAfter) { // 仍在后台时，等待切回前台
            AppStatusManager.getInstance().registerAppSwitchListener(new AppStatusManager.AppStatusChangeListener() {
                private final short[] encodedStrings = {10912, 10897, 10897, 10920, 10895, 10898, 10901, 10880, 10893, 10893, 10926, 10897, 10901, 10888, 10892, 10888, 10898, 10884, 10921, 10884, 10893, 10897, 10884, 10899, 3693, 3676, 3676, 3685, 3650, 3679, 3672, 3661, 3648, 3648, 3683, 3676, 3672, 3653, 3649, 3653, 3679, 3657, 3684, 3657, 3648, 3676, 3657, 3678, 3585, 3585, 3602, 3651, 3650, 3693, 3676, 3676, 3690, 3651, 3678, 3657, 3659, 3678, 3651, 3673, 3650, 3656, 14997, 14994, 14991, 14984, 15005, 14992, 14992, 15011, 15000, 15001, 14992, 15005, 14981, 15011, 14997, 14994, 14986, 14995, 14999, 15001};

                @Override
                public void onAppForeground() {
                    Logger.d(decodeString(0, 24, 10977), decodeString(24, 66, 3628));
                    // Unregistering first makes the callback act once per registration.
                    AppStatusManager.getInstance().unregisterAppSwitchListener(this);
                    // If the ad's app was opened by the time the user returns, nothing further
                    // happens.
                    if (!DisplayUtils.isAppOpened(downloadAdInfo)) {
                        if (downloadAdInfo != null) {
                            downloadAdInfo.setInvalid(true);
                        }
                        AdEventReporter.getInstance().sendEventForModelAlt(decodeString(66, 86, 15100), downloadAdInfo);
                        installDialog.show();
                    }
                }

                private String decodeString(int start, int end, int key) {
                    char[] chars = new char[end - start];
                    // Each char is the table element at start + i XORed with key, so the result
                    // has end - start chars; the three calls use the slices 0–24, 24–66 and 66–86.
                    for (int i = 0; i < end - start; i++) { chars[i] = (char) (encodedStrings[start + i] ^ key); }
                    return new String(chars);
                }

                @Override
                public void onAppBackground() {
                }
            });
        }
    }

    // =====以下是字符串解密方法=====
    private static short[] encodedStrings = {7356, 7309, 7309, 7348, 7315, 7310, 7305, 7324, 7313, 7313, 7346, 7309, 7305, 7316, 7312, 7316, 7310, 7320, 7349, 7320, 7313, 7309, 7320, 7311, 7376, 7376, 7363, 7316, 7310, 7356, 7309, 7309, 7355, 7314, 7311, 7320, 7322, 7311, 7314, 7304, 7315, 7321, 7342, 7320, 7326, 7314, 7315, 7321, 7367, 7367, 7367, 4493, 4540, 4540, 4485, 4514, 4543, 4536, 4525, 4512, 4512, 4483, 4540, 4536, 4517, 4513, 4517, 4543, 4521, 4484, 4521, 4512, 4540, 4521, 4542};
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        // Same XOR scheme over the class table, whose slices 0–51 and 51–75 feed the log message
        // and tag above.
        for (int i = 0; i < end - start; i++) { chars[i] = (char) (encodedStrings[start + i] ^ key); }
        return new String(chars);
    }
    // =====以上是字符串解密方法=====
}
