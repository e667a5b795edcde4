/*
 * Decides whether the install guide may be shown for a download. Every condition must hold: a
 * matching ROM, an Android release below 10, a non-null and enabled global guide config, a
 * per-download setting equal to 1, and the download's own guide flag.
 */
package com.ss.android.downloadlib.click;

import android.os.Build;

import com.ss.android.downloadad.api.task.AdDownloadInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.report.DownloadSettingUtils;
import com.ss.android.socialbase.appdownloader.env.RomDetector;

/**
 * 安装引导弹窗执行判断
 */
public class GuideShowHelper {

    /**
     * 是否允许展示安装引导
     */
    public static boolean isInstallGuideAllowed(AdDownloadInfo downloadAdInfo) {
        // Short-circuit order matters: the config is fetched twice, so the null check guards the
        // second call, and downloadAdInfo is touched only after the device and config checks pass.
        return RomDetector.isRomNameMatch()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && AdConfigHolder.getInstallGuideConfig() != null
                && AdConfigHolder.getInstallGuideConfig().isEnabled()
                && DownloadSettingUtils.getSettings(downloadAdInfo).optInt(decodeString(0, 33, 7248)) == 1
                && downloadAdInfo.isInstallGuideEnabled();
    }

    // =====以下是字符串解密方法=====
    private static short[] encodedStrings = {7225, 7230, 7206, 7231, 7227, 7221, 7183, 7217, 7200, 7200, 7183, 7222, 7231, 7202, 7229, 7183, 7218, 7217, 7219, 7227, 7223, 7202, 7231, 7205, 7230, 7220, 7183, 7203, 7207, 7225, 7204, 7219, 7224};
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        // XORs each element of the slice 0–33 with key to build the setting key.
        for (int i = 0; i < end - start; i++) { chars[i] = (char) (encodedStrings[start + i] ^ key); }
        return new String(chars);
    }
    // =====以上是字符串解密方法=====
}
