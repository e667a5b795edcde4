/*
 * Tracks whether a downloaded ad's app gets installed after the user is sent to install it, and
 * reports outcomes through AdEventReporter. checkInstallOnForeground first tells the callback
 * whether a forced foreground resync switched the app from background to foreground. It then
 * starts a polling chain that checks installation at a fixed interval. If the app still reads as
 * background, a one-shot listener waits for the return to foreground and decides on a worker
 * thread between a timeout event and a landing event. The remaining static methods read
 * per-download settings, each with a default.
 */
package com.ss.android.downloadlib.click;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.DownloadThreadPool;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.downloadlib.report.DownloadSettingUtils;
import com.ss.android.socialbase.downloader.common.AppStatusManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安装检测辅助类
 */
public class InstallCheckHelper {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 处理在前台时的安装检测
     */
    public static void checkInstallOnForeground(DownloadAdInfo downloadAdInfo, InstallCheckCallback listener) {
        // Sampled before the resync so the transition can be detected, as in the dialog path.
        boolean isForegroundBefore = AppStatusManager.getInstance().isAppForeground();
        if (!isForegroundBefore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayUtils.syncForegroundState();
        }
        boolean isForegroundAfter = AppStatusManager.getInstance().isAppForeground();
        // Landing is set to false as well as true here, overwriting any earlier value; the
        // callback receives the same value and must not be null.
        boolean failCheck = !isForegroundBefore && isForegroundAfter;
        if (downloadAdInfo != null) {
            downloadAdInfo.setLanding(failCheck);
        }
        listener.onInstallChecked(failCheck);

        // A null ad info stops here after the callback, so neither polling nor the listener
        // starts.
        if (downloadAdInfo == null) {
            return;
        }

        int retryMax = getMaxRetries(downloadAdInfo);
        // Polling starts even when the app reads as foreground; with default settings this is up
        // to 10 checks one second apart.
        scheduleRetry(downloadAdInfo, retryMax);

        if (isForegroundAfter) {
            return;
        }
        // Registration time, against which the posted task measures elapsed time when it runs.
        final long time = System.currentTimeMillis();
        AppStatusManager.getInstance().registerAppSwitchListener(new AppStatusManager.AppStatusChangeListener() {
            @Override
            public void onAppForeground() {
                // Unregistered before posting so each registration is handled once.
                AppStatusManager.getInstance().unregisterAppSwitchListener(this);
                DownloadThreadPool.getInstance().post(new Runnable() {
                    private final short[] encodedStrings = {-21238, -21237, -21237, -21218, -21246, -21241, -21248, -21243, -21199, -21238, -21237, -21246, -21233, -21225, -21199, -21222, -21241, -21245, -21237, -21247, -21221, -21222, -17934, -17933, -17933, -17946, -17926, -17921, -17928, -17923, -17975, -17934, -17933, -17926, -17929, -17937, -17975, -17921, -17928, -17952, -17927, -17923, -17933};

                    @Override
                    public void run() {
                        // Runs on the pool thread; downloadAdInfo is non-null here because the
                        // null case returned earlier.
                        boolean result = DisplayUtils.isAppInstalled(downloadAdInfo.getPackageName());
                        long delay = getCheckDelayMillis(downloadAdInfo);
                        // Enters when the app is not installed, or when it is installed but no
                        // more than the check delay has passed; e.g. with the default 3 s delay
                        // and a return after 2 s, 3000 >= 2000 enters even if installed. An
                        // installed app after a longer absence produces no event.
                        if (!result || delay >= System.currentTimeMillis() - time) {
                            long waitMax = getWaitTimeout(downloadAdInfo);
                            // Past the wait timeout (default 300000 ms, five minutes) one event is
                            // reported, and no callback or polling follows.
                            if (System.currentTimeMillis() - time > waitMax) {
                                AdEventReporter.getInstance().sendEventForModelAlt(decodeString(0, 22, -21138), downloadAdInfo);
                                return;
                            }
                            // Otherwise the ad is marked landing, the callback gets true, and a
                            // new polling chain starts alongside any chain still running from the
                            // first call.
                            downloadAdInfo.setLanding(true);
                            AdEventReporter.getInstance().sendEventForModelAlt(decodeString(22, 43, -18026), downloadAdInfo);
                            listener.onInstallChecked(true);
                            scheduleRetry(downloadAdInfo, getMaxRetries(downloadAdInfo));
                        }
                    }

                    private String decodeString(int start, int end, int key) {
                        char[] chars = new char[end - start];
                        for (int i = 0; i < end - start; i++) { chars[i] = (char) (encodedStrings[start + i] ^ key); }
                        return new String(chars);
                    }
                });
            }
            @Override
            public void onAppBackground() {
            }
        });
    }

    private static void scheduleRetry(final DownloadAdInfo downloadAdInfo, final int retryCount) {
        if (retryCount <= 0) {
            return;
        }
        // The setting is in seconds; the default of 1 gives 1000 ms between checks.
        int interval = getRetryInterval(downloadAdInfo) * 1000;
        DownloadThreadPool.getInstance().postDelayed(new Runnable() {
            private final short[] encodedStrings = {-18104, -18103, -18103, -18084, -18112, -18107, -18110, -18105, -18061, -18081, -18109, -18087, -18082, -18097, -18103, -23312, -23311, -23311, -23324, -23304, -23299, -23302, -23297, -23349, -23321, -23327, -23305, -23305, -23311, -23321, -23321, -23349, -23386};

            @Override
            public void run() {
                boolean result = DisplayUtils.isAppInstalled(downloadAdInfo.getPackageName());
                // On install, one event is reported with a field of 1 if the ad is marked landing
                // and 2 otherwise, and the chain ends.
                if (result) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.putOpt(decodeString(0, 15, -18132), !downloadAdInfo.isLanding() ? 2 : 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AdEventReporter.getInstance().sendEventWithExtraData(decodeString(15, 33, -23404), obj, downloadAdInfo);
                } else {
                    // Not installed yet, so the next check is scheduled with one fewer attempt; a
                    // count reaching 0 ends the chain with no event.
                    int nextRetry = retryCount - 1;
                    scheduleRetry(downloadAdInfo, nextRetry);
                }
            }

            private String decodeString(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) { chars[i] = (char) (encodedStrings[start + i] ^ key); }
                return new String(chars);
            }
        }, interval);
    }

    /**
     * Per-download wait timeout in milliseconds, 300000 if unset.
     */
    private static long getWaitTimeout(DownloadAdInfo downloadAdInfo) {
        long timeout = DownloadSettingUtils.getSettings(downloadAdInfo).optLong(decodeString(166, 188, 2399), 300000L);
        return timeout;
    }

    private static int getRetryInterval(DownloadAdInfo downloadAdInfo) {
        int interval = DownloadSettingUtils.getSettings(downloadAdInfo).optInt(decodeString(146, 166, 4511), 1);
        return interval;
    }

    /**
     * Maximum number of install checks per polling chain, 10 if unset; zero or less disables
     * polling.
     */
    private static int getMaxRetries(DownloadAdInfo downloadAdInfo) {
        int max = DownloadSettingUtils.getSettings(downloadAdInfo).optInt(decodeString(0, 20, 2281), 10);
        return max;
    }

    /**
     * This and the next three flags return true only when their per-download setting equals
     * exactly 1.
     */
    public static boolean isBackgroundInstallEnabled(DownloadAdInfo downloadAdInfo) {
        return DownloadSettingUtils.getSettings(downloadAdInfo).optInt(decodeString(127, 146, 3375)) == 1;
    }

    public static boolean isDirectInstall(DownloadAdInfo downloadAdInfo) {
        return DownloadSettingUtils.getSettings(downloadAdInfo).optInt(decodeString(46, 73, 2000)) == 1;
    }

    public static boolean isPopupEnabled(DownloadAdInfo downloadAdInfo) {
        return DownloadSettingUtils.getSettings(downloadAdInfo).optInt(decodeString(20, 46, 7102)) == 1;
    }

    public static boolean isSilentInstallEnabled(DownloadAdInfo downloadAdInfo) {
        return DownloadSettingUtils.getSettings(downloadAdInfo).optInt(decodeString(101, 127, 414)) == 1;
    }

    /**
     * 检测时间（毫秒），配置以秒为单位
     */
    public static long getCheckDelayMillis(DownloadAdInfo downloadAdInfo) {
        // A null ad info returns 3000 without reading settings.
        if (downloadAdInfo == null) {
            return 3000;
        }
        // The setting is in seconds with a default of 3, so 3 gives 3000 ms.
        int sec = DownloadSettingUtils.getSettings(downloadAdInfo).optInt(decodeString(73, 101, 5378), 3);
        return sec * 1000;
    }

    // =====以下是字符串解密方法=====
    private static short[] encodedStrings = {2184, 2201, 2201, 2230, 2181, 2176, 2183, 2178, 2230, 2186, 2177, 2188, 2186, 2178, 2230, 2186, 2182, 2204, 2183, 2205, 7135, 7118, 7118, 7137, 7122, 7127, 7120, 7125, 7137, 7121, 7118, 7114, 7137, 7127, 7120, 7112, 7121, 7125, 7131, 7137, 7117, 7113, 7127, 7114, 7133, 7126, 1969, 1952, 1952, 1935, 1980, 1977, 1982, 1979, 1935, 1983, 1952, 1956, 1935, 1977, 1982, 1955, 1956, 1969, 1980, 1980, 1935, 1955, 1959, 1977, 1956, 1971, 1976, 5475, 5490, 5490, 5469, 5486, 5483, 5484, 5481, 5469, 5485, 5490, 5494, 5469, 5472, 5475, 5473, 5481, 5469, 5494, 5483, 5487, 5479, 5469, 5486, 5483, 5487, 5483, 5494, 511, 494, 494, 449, 498, 503, 496, 501, 449, 497, 494, 490, 449, 506, 503, 511, 498, 497, 505, 449, 493, 489, 503, 490, 509, 502, 3406, 3423, 3423, 3440, 3395, 3398, 3393, 3396, 3440, 3392, 3423, 3419, 3440, 3420, 3416, 3398, 3419, 3404, 3399, 4606, 4591, 4591, 4544, 4595, 4598, 4593, 4596, 4544, 4604, 4599, 4602, 4604, 4596, 4544, 4603, 4602, 4595, 4606, 4582, 2366, 2351, 2351, 2304, 2355, 2358, 2353, 2356, 2304, 2364, 2359, 2362, 2364, 2356, 2304, 2347, 2358, 2354, 2362, 2352, 2346, 2347};
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        // Same XOR decoding over the class table; each getter above reads its own slice, e.g. 0–20
        // for the retry count and 166–188 for the wait timeout.
        for (int i = 0; i < end - start; i++) { chars[i] = (char) (encodedStrings[start + i] ^ key); }
        return new String(chars);
    }
    // =====以上是字符串解密方法=====
}
