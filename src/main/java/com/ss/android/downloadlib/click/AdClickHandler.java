/*
 * Routes clicks on ads, downloads and downloaded apps to an app-opening attempt, then reports a
 * funnel event for the outcome. Each entry point builds one JSONObject of report data and sends a
 * first event. It then tries to open by URL and, when that returns type 2, tries again by package
 * name. The final JumpResult type picks dispatchOpenAction (1), dispatchInstallAction (3),
 * logFunnelEvent (4) or a logged message. The helpers add keys to the same reportData, so later
 * events carry earlier keys. Every event name, setting key and report key is built at run time by
 * decode from a static table.
 */
package com.ss.android.downloadlib.click;

import android.net.Uri;
import android.text.TextUtils;

import com.ss.android.download.api.model.DeepLink;
import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.downloadad.api.task.AdDownloadInfo;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.AdDownloadHelper;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.addownload.speed.JumpResult;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.database.RecordStore;
import com.ss.android.downloadlib.exception.ExceptionReporter;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.downloadlib.report.AdReporter;
import com.ss.android.downloadlib.report.OpenAppUtils;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONObject;

/**
 * Handles click events on ads and downloads coming from all entry points.
 */
public class AdClickHandler {
    /**
     * Character table for every string this class uses. decode reads a half-open slice [start,
     * end) and XORs each entry with the key given at the call site. Each call site's range and key
     * must match this layout exactly, and changing one entry changes every string whose slice
     * covers it.
     */
    private static short[] DATA = {7689, 7704, 7704, 7735, 7684, 7681, 7686, 7683, 7735, 7687, 7704, 7708, 4115, 4098,
            4098, 4126, 4123, 4124, 4121, 4141, 4097, 4125, 4103, 4096, 4113, 4119, 10519, 10522, 10514, 10527, 10524,
            10516, 10540, 10512, 10527, 10522, 10512, 10520, 10540, 10513, 10506, 10540, 10496, 10519, 10520, 4700,
            4685, 4685, 4689, 4692, 4691, 4694, 4706, 4702, 4689, 4692, 4702, 4694, 5218, 5231, 5223, 5226, 5225, 5217,
            5209, 5220, 5247, 5209, 5235, 5236, 5226, 5610, 5607, 5615, 5602, 5601, 5609, 5585, 5612, 5623, 5585, 5630,
            5615, 5613, 5605, 5615, 5609, 5611, 7958, 7975, 7975, 7963, 7998, 7993, 7996, 7956, 7995, 7998, 7988, 7996,
            7955, 7998, 7990, 7995, 7992, 7984, 8055, 7987, 7986, 7985, 7990, 7970, 7995, 7971, 5268, 5253, 5253, 5273,
            5276, 5275, 5278, 5290, 5254, 5274, 5248, 5255, 5270, 5264, 1598, 1577, 1577, 1588, 1577, 1540, 1592, 1588,
            1599, 1598, 5549, 5542, 5566, 5543, 5541, 5542, 5544, 5549, 5526, 5562, 5546, 5548, 5543, 5548, 7501, 7500,
            7500, 7513, 7493, 7488, 7495, 7490, 7542, 7516, 7515, 7493, 7542, 7494, 7513, 7500, 7495, 7542, 7503, 7496,
            7488, 7493, 7694, 7711, 7711, 7683, 7686, 7681, 7684, 7728, 7708, 7680, 7706, 7709, 7692, 7690, 1446, 1453,
            1461, 1452, 1454, 1453, 1443, 1446, 1437, 1457, 1441, 1447, 1452, 1447, 6458, 6459, 6459, 6446, 6450, 6455,
            6448, 6453, 6401, 6443, 6444, 6450, 6401, 6449, 6446, 6459, 6448, 7653, 7656, 7648, 7661, 7662, 7654, 7646,
            7651, 7672, 7646, 7668, 7667, 7661, 11860, 11861, 11854, 11859, 11868, 11843, 11877, 11864, 11843, 11877,
            11855, 11848, 11862, 12185, 12162, 12196, 12174, 12169, 12183, 7671, 7651, 7650, 7673, 7625, 7668, 7663,
            7625, 7651, 7652, 7674, 10448, 10459, 10454, 10448, 10456, 10476, 10450, 10435, 10435, 10463, 10458, 10461,
            10456, 10476, 10462, 10460, 10455, 10454, 796, 791, 794, 796, 788, 800, 798, 783, 783, 787, 790, 785, 788,
            800, 781, 794, 780, 778, 787, 779, 800, 797, 774, 800, 780, 795, 788, 2204, 2189, 2189, 2193, 2196, 2195,
            2198, 2210, 2190, 2194, 2184, 2191, 2206, 2200, 7783, 7782, 7805, 7776, 7791, 7792, 7766, 7786, 7781, 7776,
            7786, 7778, 7766, 7787, 7792, 7766, 7802, 7789, 7778, 1730, 1747, 1747, 1743, 1738, 1741, 1736, 1788, 1728,
            1743, 1738, 1728, 1736, 11515, 11514, 11489, 11516, 11507, 11500, 11466, 11511, 11500, 11466, 11488, 11495,
            11513, 3549, 3548, 3527, 3546, 3541, 3530, 3564, 3537, 3530, 3564, 3523, 3538, 3536, 3544, 3538, 3540, 3542,
            7910, 7895, 7895, 7915, 7886, 7881, 7884, 7908, 7883, 7886, 7876, 7884, 7913, 7880, 7891, 7886, 7873, 7886,
            7876, 7878, 7891, 7886, 7880, 7881, 7815, 7875, 7874, 7873, 7878, 7890, 7883, 7891, 2190, 2193, 2180, 2191,
            2238, 2188, 2176, 2195, 2186, 2180, 2197, 8158, 8158, 8142, 8133, 8157, 8132, 8134, 8133, 8139, 8142, 8143,
            8152, 8181, 8158, 8147, 8154, 8143, 5068, 5071, 5069, 5061, 5083, 5086, 4273, 4262, 4262, 4283, 4262, 4235,
            4279, 4283, 4272, 4273, 3919, 3908, 3932, 3909, 3911, 3908, 3914, 3919, 3956, 3928, 3912, 3918, 3909, 3918,
            2802, 2814, 2797, 2804, 2810, 2795, 2752, 2800, 2799, 2810, 2801, 2752, 2809, 2814, 2806, 2803, 2810, 2811,
            7366, 7383, 7383, 7371, 7374, 7369, 7372, 7416, 7380, 7368, 7378, 7381, 7364, 7362, 6885, 6898, 6898, 6895,
            6898, 6879, 6883, 6895, 6884, 6885, 3897, 3890, 3882, 3891, 3889, 3890, 3900, 3897, 3842, 3886, 3902, 3896,
            3891, 3896, 7944, 7945, 7945, 7964, 7936, 7941, 7938, 7943, 7987, 7949, 7964, 7964, 7987, 7939, 7964, 7945,
            7938, 7987, 7946, 7949, 7941, 7936, 7338, 7355, 7355, 7335, 7330, 7333, 7328, 7316, 7352, 7332, 7358, 7353,
            7336, 7342, 3335, 3340, 3348, 3341, 3343, 3340, 3330, 3335, 3388, 3344, 3328, 3334, 3341, 3334, 3336, 3337,
            3337, 3356, 3328, 3333, 3330, 3335, 3379, 3341, 3356, 3356, 3379, 3331, 3356, 3337, 3330, 4394, 4391, 4399,
            4386, 4385, 4393, 4369, 4396, 4407, 4369, 4414, 4399, 4397, 4389, 4399, 4393, 4395, 5505, 5530, 5564, 5523,
            5506, 5504, 5512, 5506, 5508, 5510, 3010, 3030, 3031, 3020, 3068, 3009, 3034, 3068, 3027, 3010, 3008, 3016,
            3010, 3012, 3014, 7242, 7243, 7248, 7245, 7234, 7261, 7291, 7238, 7261, 7291, 7252, 7237, 7239, 7247, 7237,
            7235, 7233, 11364, 11375, 11362, 11364, 11372, 11352, 11366, 11383, 11383, 11371, 11374, 11369, 11372,
            11352, 11370, 11368, 11363, 11362, 2720, 2731, 2726, 2720, 2728, 2716, 2722, 2739, 2739, 2735, 2730, 2733,
            2728, 2716, 2737, 2726, 2736, 2742, 2735, 2743, 2716, 2721, 2746, 2716, 2736, 2727, 2728, 6039, 6022, 6022,
            6042, 6047, 6040, 6045, 6057, 6021, 6041, 6019, 6020, 6037, 6035, 2176, 2187, 2195, 2186, 2184, 2187, 2181,
            2176, 2235, 2199, 2183, 2177, 2186, 2177, 3541, 3545, 3530, 3539, 3549, 3532, 3559, 3543, 3528, 3549, 3542,
            3559, 3531, 3533, 3547, 3547, 3549, 3531, 3531, 12154, 12145, 12156, 12154, 12146, 12102, 12152, 12137,
            12137, 12149, 12144, 12151, 12146, 12102, 12148, 12150, 12157, 12156, 11482, 11483, 11512, 11476, 11463,
            11486, 11472, 11457, 11494, 11456, 11478, 11478, 11472, 11462, 11462, 4277, 4260, 4260, 4280, 4285, 4282,
            4287, 4235, 4263, 4283, 4257, 4262, 4279, 4273, 4546, 4557, 4552, 4546, 4554, 4606, 4547, 4568, 4606, 4562,
            4549, 4554, 11496, 11513, 11513, 11493, 11488, 11495, 11490, 11478, 11498, 11493, 11488, 11498, 11490, 8107,
            8112, 8086, 8124, 8123, 8101, 4703, 4698, 4701, 4696, 4716, 4690, 4695, 4716, 4688, 4703, 4698, 4688, 4696,
            4716, 4694, 4677, 4694, 4701, 4679, 1184, 1211, 1181, 1202, 1187, 1185, 1193, 1187, 1189, 1191, 269, 316,
            316, 256, 293, 290, 295, 271, 288, 293, 303, 295, 364, 296, 297, 298, 301, 313, 288, 312, 188, 183, 175,
            182, 180, 183, 185, 188, 135, 171, 187, 189, 182, 189, 10436, 10440, 10459, 10434, 10444, 10461, 10486,
            10442, 10437, 10432, 10442, 10434, 10486, 10438, 10457, 10444, 10439, 7898, 7877, 7888, 7899, 7914, 7896,
            7892, 7879, 7902, 7888, 7873, 334, 345, 345, 324, 345, 372, 328, 324, 335, 334, 2908, 2896, 2883, 2906,
            2900, 2885, 2926, 2910, 2881, 2900, 2911, 2926, 2903, 2896, 2904, 2909, 2900, 2901, 12022, 12007, 12007,
            12027, 12030, 12025, 12028, 11976, 12004, 12024, 12002, 12005, 12020, 12018, 391, 403, 402, 393, 441, 389,
            394, 399, 389, 397, 7524, 7541, 7541, 7529, 7532, 7531, 7534, 7514, 7526, 7529, 7532, 7526, 7534, 3623,
            3635, 3634, 3625, 3609, 3620, 3647, 3609, 3635, 3636, 3626, 3472, 3460, 3461, 3486, 3502, 3475, 3464, 3502,
            3457, 3472, 3474, 3482, 3472, 3478, 3476};

    /**
     * Handles click events on ads.
     */
    public static boolean handleAdClick(AdJumpParams params) {
        // Stays null when the model has no deep link, and that null is passed to openByUrl as is.
        String deepLinkUrl = null;
        DeepLink deepLink = params.model.getDeepLink();
        if (deepLink != null) {
            deepLinkUrl = deepLink.getOpenUrl();
        }

        // The return value of putEventTag is used as the report object, so every later key is
        // added to whatever it returns.
        JSONObject reportData = AdReporter.putEventTag(new JSONObject(), params);
        // A fixed key/value pair is put in before the first event, so that event and every later
        // one built from reportData carry it.
        DisplayUtils.putSafely(reportData, decode(780, 794, 4308), decode(794, 806, 4513));
        AdEventReporter.getInstance().sendEventWithExtraData(decode(806, 819, 11401), reportData, params);

        // First attempt opens by URL. Its result decides whether a package-name attempt follows.
        JumpResult jumpResult = OpenAppUtils.openByUrl(deepLinkUrl, params);
        int type = jumpResult.getType();
        String jumpResultStatus = decode(819, 825, 8137);
        // Type 2 makes the code try again by package name. The status event is logged only when a
        // URL was actually tried, so a missing deep link goes straight to the package attempt with
        // no status event. After this block jumpResult holds the package result.
        if (type == 2) {
            if (!TextUtils.isEmpty(deepLinkUrl)) {
                logFunnelStatus(jumpResultStatus, jumpResult, reportData, params);
            }
            jumpResult = OpenAppUtils.openByPackage(AdConfigHolder.getContext(),
                    params.model.getPackageName(), params);
        }

        boolean handled = false;
        boolean isDownloadInfoMissing = isDownloadInfoMissing(params.id);
        // True only when no jump info is stored for params.id and the setting is exactly 1. A
        // missing setting makes optInt return 0, which gives false.
        boolean autoHandledForUninstall = isDownloadInfoMissing && AdConfigHolder.getSettings()
                .optInt(decode(825, 844, 4659)) == 1;
        if (autoHandledForUninstall) {
            // The funnel type is set only on AdDownloadModel instances. Other models skip it, but
            // the type-0 click event below is still sent.
            if (params.model instanceof AdDownloadModel) {
                ((AdDownloadModel) params.model).setFunnelType(4);
            }
            AdEventReporter.getInstance().sendClickEvent(params.id, 0);
        }
        String fallbackStatus = decode(844, 854, 1218);
        // Switches on the final result. That is the URL result unless it was type 2, and otherwise
        // the package result. Only types 1 and 3 count as handled. Type 4 only logs, and any other
        // type, including a type 2 from the package attempt, sends a message to ExceptionReporter
        // and leaves handled false.
        switch (jumpResult.getType()) {
            case 1:
                dispatchOpenAction(jumpResultStatus, reportData, params);
                handled = true;
                break;
            case 4:
                logFunnelEvent(fallbackStatus, jumpResult, reportData, params);
                break;
            case 3:
                dispatchInstallAction(fallbackStatus, reportData, params);
                handled = true;
                break;
            default:
                ExceptionReporter.getInstance().logMessage(decode(854, 874, 332));
                break;
        }
        // The type-2 click event is skipped when the uninstall branch already sent a type-0 one.
        // Otherwise it is sent when recording is enabled and no record exists for id plus log
        // extra, or when recording is deferred. For example, enabled true, record present and
        // deferred false sends nothing.
        if (handled && !autoHandledForUninstall) {
            if ((RecordStore.getInstance().isRecordEnabled() &&
                    !RecordStore.getInstance().hasRecord(params.id,
                            params.model.getLogExtra())) ||
                    RecordStore.getInstance().isRecordDeferred()) {
                AdEventReporter.getInstance().sendClickEvent(params.id, 2);
            }
        }
        // True only for jump types 1 and 3.
        return handled;
    }

    /**
     * Handles click events on downloads.
     */
    public static void handleDownloadClick(DownloadAdInfo downloadInfo) {
        // Same URL-then-package flow as handleAdClick, with the URL taken directly from the info.
        // There is no uninstall check, no second click event and no result returned.
        String deepLinkUrl = downloadInfo.getOpenUrl();
        JSONObject reportData = AdReporter.putEventTag(new JSONObject(), downloadInfo);
        // Unlike handleAdClick, the key, value and event name here come from other slices of the
        // table.
        DisplayUtils.putSafely(reportData, decode(307, 321, 2301), decode(321, 340, 7689));
        AdEventReporter.getInstance().sendEventWithExtraData(decode(340, 353, 1699), reportData,
                downloadInfo);
        JumpResult jumpResult = OpenAppUtils.openByUrl(deepLinkUrl, downloadInfo);
        int type = jumpResult.getType();
        String jumpResultStatus = decode(353, 366, 11413);
        // A status event is logged only when a URL was tried. The package attempt then replaces
        // jumpResult.
        if (type == 2) {
            if (!TextUtils.isEmpty(deepLinkUrl)) {
                logFunnelStatus(jumpResultStatus, jumpResult, reportData, downloadInfo);
            }
            jumpResult = OpenAppUtils.openByPackage(AdConfigHolder.getContext(), downloadInfo.getPackageName(),
                    downloadInfo);
        }
        // One status string serves both the type 4 and type 3 branches below.
        String fallbackStatus = decode(366, 383, 3507);
        switch (jumpResult.getType()) {
            case 1:
                dispatchOpenAction(jumpResultStatus, reportData, downloadInfo);
                break;
            case 4:
                logFunnelEvent(fallbackStatus, jumpResult, reportData, downloadInfo);
                break;
            case 3:
                dispatchInstallAction(fallbackStatus, reportData, downloadInfo);
                break;
            default:
                // Reached for any final type other than 1, 3 or 4, including type 2 from the
                // package attempt.
                ExceptionReporter.getInstance().logMessage(decode(383, 415, 7847));
                break;
        }
    }

    /**
     * Handles setting clicks on downloads.
     */
    public static void handleSettingDownloadClick(DownloadAdInfo downloadAdInfo) {
        // A null info returns silently before any event is sent.
        if (downloadAdInfo == null) {
            return;
        }
        String openUrl = null;
        // The stored URL is used only when the global download setting is exactly 1. Otherwise
        // openUrl stays null, no status event is logged and the package attempt is the only real
        // try.
        if (DownloadSetting.obtainGlobal().optInt(decode(0, 12, 7784)) == 1) {
            openUrl = downloadAdInfo.getOpenUrl();
        }
        JSONObject reportData = AdReporter.putEventTag(new JSONObject(), downloadAdInfo);
        DisplayUtils.putSafely(reportData, decode(12, 26, 4210), decode(26, 45, 10611));
        AdEventReporter.getInstance().sendEventWithExtraData(
                decode(45, 58, 4669), reportData, downloadAdInfo);
        JumpResult jumpResult = OpenAppUtils.openByUrl(openUrl, downloadAdInfo);
        int type = jumpResult.getType();
        // Must be a string that dispatchOpenAction can match against its four known values, or no
        // focus check follows.
        String jumpResultStatus = decode(58, 71, 5126);
        if (type == 2) {
            if (!TextUtils.isEmpty(openUrl)) {
                logFunnelStatus(jumpResultStatus, jumpResult, reportData, downloadAdInfo);
            }
            jumpResult = OpenAppUtils.openByPackage(AdConfigHolder.getContext(), downloadAdInfo.getPackageName(),
                    downloadAdInfo);
        }
        // Passed to both the type 4 and type 3 branches, as in the other entry points.
        String fallbackStatus = decode(71, 88, 5518);
        switch (jumpResult.getType()) {
            case 1:
                dispatchOpenAction(jumpResultStatus, reportData, downloadAdInfo);
                break;
            case 4:
                logFunnelEvent(fallbackStatus, jumpResult, reportData, downloadAdInfo);
                break;
            case 3:
                dispatchInstallAction(fallbackStatus, reportData, downloadAdInfo);
                break;
            default:
                ExceptionReporter.getInstance().logMessage(decode(88, 114, 8023));
                break;
        }
    }

    /**
     * Handles the click on a downloaded app.
     */
    public static boolean handleDownloadedClick(String openUrl, DownloadAdInfo downloadAdInfo) {
        // Returns false before any event unless the link mode counts as active and at least one of
        // the two URLs is non-empty.
        if (!AdDownloadHelper.isActiveStatus(downloadAdInfo.getLinkMode())) {
            return false;
        }
        if (TextUtils.isEmpty(downloadAdInfo.getOpenUrl()) && TextUtils.isEmpty(openUrl)) {
            return false;
        }
        // The notification is cancelled before the open attempt, so it is gone whatever result
        // follows.
        DownloadNotificationManager.getInstance().cancelNotification(downloadAdInfo.getNotificationId());
        JSONObject reportData = new JSONObject();
        AdReporter.putEventTag(reportData, downloadAdInfo);
        DisplayUtils.putSafely(reportData, decode(944, 958, 11927), decode(958, 968, 486));
        AdEventReporter.getInstance()
                .sendEventWithExtraData(decode(968, 981, 7429), reportData, downloadAdInfo);
        // A single open call with no separate package retry, so type 2 here is only logged as a
        // status and the method returns false.
        JumpResult jumpResult = OpenAppUtils.openDownloaded(downloadAdInfo, downloadAdInfo.getOpenUrl(),
                downloadAdInfo.getPackageName());
        String jumpResultStatus = decode(981, 992, 3654);
        switch (jumpResult.getType()) {
            case 1:
                dispatchOpenAction(jumpResultStatus, reportData, downloadAdInfo);
                return true;
            case 4:
                // Types 4 and 3 share the same decoded status string.
                logFunnelEvent(decode(992, 1007, 3569), jumpResult, reportData, downloadAdInfo);
                break;
            case 3:
                dispatchInstallAction(decode(992, 1007, 3569), reportData, downloadAdInfo);
                return true;
            case 2:
                logFunnelStatus(jumpResultStatus, jumpResult, reportData, downloadAdInfo);
                break;
            default:
        }

        // Reached for types 4 and 2 and any unlisted type. Only 1 and 3 return true.
        return false;
    }

    /**
     * Adds the status string and download id to reportData, sends an event, and then, for four
     * known statuses, may start a focus check whose outcome sends a second event. The first
     * argument is a status string from the callers, not a URL.
     */
    public static void dispatchOpenAction(String openUrl, JSONObject reportData,
            AdDownloadInfo downloadAdInfo) {
        DisplayUtils.putSafely(reportData, decode(174, 188, 7791),
                openUrl);
        Integer downloadId = downloadAdInfo.getDownloadId();
        DisplayUtils.putSafely(reportData, decode(188, 202, 1474), downloadId);
        AdEventReporter.getInstance().sendEventWithExtraData(decode(202, 219, 6494),
                reportData, downloadAdInfo);
        boolean matchesStatus = false;
        // Compares hashCode first and then equals, so a different string that happens to share a
        // hash still leaves matchesStatus false. openUrl must be non-null because hashCode is
        // called on it, and every caller shown passes a decoded string.
        switch (openUrl.hashCode()) {
            case -1721882089:
                matchesStatus = openUrl.equals(decode(251, 262, 7574));
                break;
            case -1374618233:
                matchesStatus = openUrl.equals(decode(245, 251, 12283));
                break;
            case -129544387:
                matchesStatus = openUrl.equals(decode(232, 245, 11834));
                break;
            case 829750366:
                matchesStatus = openUrl.equals(decode(219, 232, 7553));
                break;
            default:
                break;
        }
        if (matchesStatus) {
            // Bit 1 of this setting picks the asynchronous focus check. For example, 3 sets the
            // bit and 2 does not.
            int openSuccessCtrl = AdConfigHolder.getSettings()
                    .optInt(decode(262, 280, 10419));
            if ((openSuccessCtrl & 1) != 0) {
                Integer reportType = 1;
                // Added after the first event was sent, so only the focus-check event below
                // carries this report type.
                DisplayUtils.putSafely(reportData, decode(280, 307, 895),
                        reportType);
                // The callback runs after the monitor's check. It captures reportData and
                // downloadAdInfo, so reportData may be changed by then.
                AppForegroundMonitor.getInstance().checkFocusWithConfig(new FocusCheckCallback() {
                    // Own character table for the callback's two event names. The callback's
                    // decode reads this table, not the outer one.
                    private static short[] DATA = {4207, 4206, 4206, 4219, 4199, 4194, 4197, 4192, 4180, 4216,
                            4222, 4200, 4200, 4206, 4216, 4216, 605, 604, 604, 585, 597, 592, 599, 594, 614,
                            607, 600, 592, 597, 604, 605};

                    @Override
                    public void onFocusChecked(boolean success) {
                        // The event name depends on whether focus was confirmed. Both events reuse
                        // the reportData built above.
                        AdEventReporter.getInstance().sendEventWithExtraData(
                                success ? decode(0, 16, 4107) : decode(16, 31, 569),
                                reportData, downloadAdInfo);

                        if (success) {
                            AdConfigHolder.getLinkListener();
                            AdConfigHolder.getContext();
                            downloadAdInfo.getAdId();
                            downloadAdInfo.getLogExtra();
                            downloadAdInfo.getExtras();
                            downloadAdInfo.getPackageName();
                        }
                    }

                    // Same XOR slice decoding as the outer decode, but it reads this callback's
                    // own DATA.
                    private static String decode(int start, int end, int key) {
                        char[] chars = new char[end - start];
                        for (int index = 0; index < end - start; index++) {
                            chars[index] = (char) (DATA[start + index] ^ key);
                        }
                        return new String(chars);
                    }
                });
                // The return skips the block below when the focus check was scheduled.
                return;
            }
            AdConfigHolder.getLinkHandler();
            AdConfigHolder.getContext();
            downloadAdInfo.getAdId();
            downloadAdInfo.getLogExtra();
            downloadAdInfo.getExtras();
            downloadAdInfo.getPackageName();
        }
    }

    /**
     * Same steps as dispatchOpenAction, with its own keys, four known statuses, settings key and
     * callback events. The first argument is a status string from the callers.
     */
    public static void dispatchInstallAction(String openUrl, JSONObject reportData,
            AdDownloadInfo downloadAdInfo) {
        DisplayUtils.putSafely(reportData, decode(551, 565, 7371), openUrl);
        Integer downloadId = downloadAdInfo.getDownloadId();
        DisplayUtils.putSafely(reportData, decode(565, 579, 3427), downloadId);
        AdEventReporter.getInstance().sendEventWithExtraData(
                decode(579, 596, 3436), reportData, downloadAdInfo);
        boolean matchesStatus = false;
        // Compares hashCode first and then equals, as in dispatchOpenAction. openUrl must be
        // non-null.
        switch (openUrl.hashCode()) {
            case -1282070764:
                matchesStatus = openUrl.equals(decode(638, 655, 7204));
                break;
            case -441514770:
                matchesStatus = openUrl.equals(decode(623, 638, 2979));
                break;
            case -185950114:
                matchesStatus = openUrl.equals(decode(613, 623, 5603));
                break;
            case 368401333:
                matchesStatus = openUrl.equals(decode(596, 613, 4430));
                break;
            default:
                break;
        }
        if (matchesStatus) {
            // Bit 1 of this setting picks the focus check. For example, 1 or 5 sets it and 4 does
            // not.
            int downloadSuccessCtrl = AdConfigHolder.getSettings()
                    .optInt(decode(655, 673, 11271));
            if ((downloadSuccessCtrl & 1) != 0) {
                Integer reportType = 1;
                // Added after the first event, so only the callback's event includes it.
                DisplayUtils.putSafely(reportData, decode(673, 700, 2755),
                        reportType);
                // The callback runs later and reads the shared reportData as it stands then.
                AppForegroundMonitor.getInstance().checkFocusWithConfig(new FocusCheckCallback() {
                    // Own character table, read only by this callback's decode.
                    private static short[] DATA = {1030, 1031, 1031, 1042, 1038, 1035, 1036, 1033, 1085, 1041,
                            1047, 1025, 1025, 1031, 1041, 1041, 7890, 7891, 7891, 7878, 7898, 7903, 7896, 7901,
                            7913, 7888, 7895, 7903, 7898, 7891, 7890};

                    @Override
                    public void onFocusChecked(boolean success) {
                        // Sends one of two event names depending on whether focus was confirmed.
                        AdEventReporter.getInstance().sendEventWithExtraData(
                                success ? decode(0, 16, 1122) : decode(16, 31, 7862),
                                reportData, downloadAdInfo);

                        if (success) {
                            AdConfigHolder.getLinkListener();
                            AdConfigHolder.getContext();
                            downloadAdInfo.getAdId();
                            downloadAdInfo.getLogExtra();
                            downloadAdInfo.getExtras();
                            downloadAdInfo.getPackageName();
                        }
                    }

                    private static String decode(int start, int end, int key) {
                        char[] chars = new char[end - start];
                        for (int index = 0; index < end - start; index++) {
                            chars[index] = (char) (DATA[start + index] ^ key);
                        }
                        return new String(chars);
                    }
                });
                // The return skips the block below once the check is scheduled.
                return;
            }
            AdConfigHolder.getLinkHandler();
            AdConfigHolder.getContext();
            downloadAdInfo.getAdId();
            downloadAdInfo.getLogExtra();
            downloadAdInfo.getExtras();
            downloadAdInfo.getPackageName();
        }
    }

    /**
     * Adds the status, the jump result code and the download id to reportData and sends one event.
     * The keys stay in the caller's reportData.
     */
    public static void logFunnelEvent(String openUrl, JumpResult jumpResult, JSONObject reportData,
            AdDownloadInfo downloadAdInfo) {
        DisplayUtils.putSafely(reportData, decode(491, 505, 7335), openUrl);
        Integer toResult = jumpResult.getCode();
        DisplayUtils.putSafely(reportData, decode(505, 515, 6784), toResult);
        Integer downloadId = downloadAdInfo.getDownloadId();
        DisplayUtils.putSafely(reportData, decode(515, 529, 3933), downloadId);
        AdEventReporter.getInstance().sendEventWithExtraData(
                decode(529, 551, 8044), reportData, downloadAdInfo);
    }

    /**
     * Same shape as logFunnelEvent but with different keys and event name. In the entry points it
     * runs before the package attempt, so its keys are still in reportData when the final dispatch
     * sends its events.
     */
    public static void logFunnelStatus(String openUrl, JumpResult jumpResult, JSONObject reportData,
            AdDownloadInfo downloadAdInfo) {
        DisplayUtils.putSafely(reportData, decode(114, 128, 5365), openUrl);
        Integer toResult = jumpResult.getCode();
        DisplayUtils.putSafely(reportData, decode(128, 138, 1627), toResult);
        Integer downloadId = downloadAdInfo.getDownloadId();
        DisplayUtils.putSafely(reportData, decode(138, 152, 5577), downloadId);
        AdEventReporter.getInstance().sendEventWithExtraData(
                decode(152, 174, 7465), reportData, downloadAdInfo);
    }

    /**
     * Opens through openByParams and reports the outcome. Types 5 and 7 send a click event with
     * the caller's clickType and return true, though only type 5 runs trackDeepLinkOpen. Type 6
     * sends an event and returns false, and any other type returns false with nothing further.
     */
    public static boolean handleClickByType(AdJumpParams jumpParams, int clickType) {
        JSONObject reportData = new JSONObject();
        Integer downloadId = jumpParams.getDownloadId();
        // Kept in a local because the type 6 branch writes the same key again.
        String downloadIdKey = decode(874, 888, 216);
        DisplayUtils.putSafely(reportData, downloadIdKey, downloadId);
        AdEventReporter.getInstance().sendEventWithExtraData(decode(888, 905, 10409), reportData,
                jumpParams);
        JumpResult jumpResult = OpenAppUtils.openByParams(AdConfigHolder.getContext(), jumpParams,
                jumpParams.model.getPackageName());
        // The jump message and a fixed fallback string are both passed to DisplayUtils.firstValid.
        // The result is used only by the type 5 branch.
        String openUrlResult = DisplayUtils.firstValid(
                new String[] { jumpResult.getMessage(), decode(905, 916, 7861) });
        switch (jumpResult.getType()) {
            case 5:
                trackDeepLinkOpen(openUrlResult, reportData, jumpParams, true);
                break;
            case 6:
                Integer toResult = jumpResult.getCode();
                DisplayUtils.putSafely(reportData, decode(916, 926, 299), toResult);
                Integer downloadId1 = jumpParams.getDownloadId();
                // Writes the same key with the same getter's value again, so the entry is
                // unchanged unless getDownloadId returns something different.
                DisplayUtils.putSafely(reportData, downloadIdKey, downloadId1);
                AdEventReporter.getInstance().sendEventWithExtraData(decode(926, 944, 2865),
                        reportData, jumpParams);
                return false;
            case 7:
                break;
            default:
                return false;
        }
        // Reached only for types 5 and 7.
        AdEventReporter.getInstance().sendClickEvent(jumpParams.id, clickType);
        return true;
    }

    /**
     * Adds the result and download id to reportData, optionally sends the open-success event, may
     * schedule a focus check, and always stores a jump record. Any exception inside is reported
     * with a tag and not rethrown.
     */
    public static void trackDeepLinkOpen(String result, JSONObject reportData, AdJumpParams params,
            boolean needOpenSuccessReport) {
        try {
            // Allows callers to pass null. A fresh object is used in its place.
            if (reportData == null) {
                reportData = new JSONObject();
            }
            DisplayUtils.putSafely(reportData, decode(700, 714, 6134), result);
            Integer downloadId = params.getDownloadId();
            DisplayUtils.putSafely(reportData, decode(714, 728, 2276), downloadId);
            if (needOpenSuccessReport) {
                AdEventReporter.getInstance().sendEventWithExtraData(decode(728, 747, 3512),
                        reportData, params);
            }
            // Needed because reportData may be reassigned above, so it is not effectively final
            // and the anonymous class cannot capture it directly.
            final JSONObject finalReportData = reportData;
            int downloadWakeupCtrl = AdConfigHolder.getSettings()
                    .optInt(decode(747, 765, 12057));

            // Bit 4 of the setting picks the delayed focus check. For example, 5 sets it and 3
            // does not.
            if ((downloadWakeupCtrl & 4) != 0) {
                AppForegroundMonitor.getInstance()
                        .checkFocusWithDefaultDelay(new FocusCheckCallback() {
                            // Own character table for the compared result, the URI prefix and the
                            // two event names.
                            private static short[] DATA = {3048, 3063, 3042, 3049, 3032, 3050, 3046, 3061, 3052,
                                    3042, 3059, 6349, 6337, 6354, 6347, 6341, 6356, 6298, 6287, 6287, 6340, 6341,
                                    6356, 6337, 6345, 6348, 6355, 6303, 6345, 6340, 6301, 3061, 3065, 3050, 3059,
                                    3069, 3052, 3015, 3068, 3069, 3060, 3065, 3041, 3015, 3051, 3053, 3067, 3067,
                                    3069, 3051, 3051, 2303, 2291, 2272, 2297, 2295, 2278, 2253, 2294, 2295, 2302,
                                    2291, 2283, 2253, 2292, 2291, 2299, 2302, 2295, 2294};

                            @Override
                            public void onFocusChecked(boolean success) {
                                // When focus was not confirmed and the result differs from a fixed
                                // string, a URI made from a fixed prefix and the package name is
                                // opened. That open is passed to trackClickStatus with
                                // needOpenSuccessReport false, so a type 5 result there skips the
                                // open-success event.
                                if (!success && !decode(0, 11, 2951).equals(result)) {
                                    JumpResult jumpResult = OpenAppUtils.openUri(AdConfigHolder.getContext(),
                                            Uri.parse(decode(11, 31, 6304) + params.getPackageName()));
                                    trackClickStatus(jumpResult, params, false);
                                }

                                // Sends finalReportData under a success or failure name. This runs
                                // whether or not the URI open above happened.
                                AdEventReporter.getInstance().sendEventWithExtraData(
                                        success ? decode(31, 51, 2968)
                                                : decode(51, 70, 2194), finalReportData, params);

                                if (success) {
                                    AdConfigHolder.getLinkListener();
                                    AdConfigHolder.getContext();
                                    params.model.getPackageName();
                                }

                            }

                            // Same slice XOR decoding, but over this callback's own table.
                            private static String decode(int start, int end, int key) {
                                char[] chars = new char[end - start];
                                for (int index = 0; index < end - start; index++) {
                                    chars[index] = (char) (DATA[start + index] ^ key);
                                }
                                return new String(chars);
                            }
                        });
            } else {
                AdConfigHolder.getLinkHandler();
                AdConfigHolder.getContext();
                params.model.getPackageName();
            }
            // Runs whatever the bit test chose. It stores a record with status 2, the current
            // time, source 4 and jump mode 2 in AdJumpInfoManager, the same store that
            // isDownloadInfoMissing queries.
            DownloadAdInfo downloadAdInfo = new DownloadAdInfo(params.model,
                    params.eventConfig, params.controller);
            downloadAdInfo.setStatus(2);
            downloadAdInfo.setTimeStamp(System.currentTimeMillis());
            downloadAdInfo.setSource(4);
            downloadAdInfo.setJumpMode(2);
            AdJumpInfoManager.getInstance()
                    .saveInfo(downloadAdInfo);
        } catch (Exception e) {
            // Catches any exception from the steps above, including from the focus-check setup,
            // and reports it with a decoded tag.
            ExceptionReporter.getInstance().reportThrowable(e, decode(765, 780, 11445));
        }
    }

    /**
     * Builds fresh report data with one fixed pair and reports by jump type. Type 5 goes to
     * trackDeepLinkOpen, type 6 sends the code and download id, and any other type sends nothing.
     */
    public static void trackClickStatus(JumpResult jumpResult, AdJumpParams params,
            boolean needOpenSuccessReport) {
        // The message and a fixed fallback are passed to DisplayUtils.firstValid. The result is
        // used only for type 5.
        String result = DisplayUtils.firstValid(
                new String[] { jumpResult.getMessage(), decode(415, 426, 2273) });
        JSONObject reportData = new JSONObject();
        DisplayUtils.putSafely(reportData, decode(426, 443, 8106), decode(443, 449, 5038));
        int jumpResultType = jumpResult.getType();
        switch (jumpResultType) {
            case 5:
                trackDeepLinkOpen(result, reportData, params, needOpenSuccessReport);
                break;
            case 6:
                Integer toResult = jumpResult.getCode();
                DisplayUtils.putSafely(reportData, decode(449, 459, 4308), toResult);
                Integer downloadId = params.getDownloadId();
                DisplayUtils.putSafely(reportData, decode(459, 473, 3883), downloadId);
                AdEventReporter.getInstance().sendEventWithExtraData(decode(473, 491, 2719),
                        reportData, params);
                break;
            default:
        }
    }

    /**
     * True when AdJumpInfoManager holds no info for this id. handleAdClick uses it to choose the
     * uninstall branch.
     */
    public static boolean isDownloadInfoMissing(long downloadId) {
        return AdJumpInfoManager.getInstance().getAdInfo(downloadId) == null;
    }

    /**
     * Returns end minus start characters, each being DATA[start + i] XOR key cast to char. For
     * example, decode(0, 12, k) reads DATA[0] through DATA[11]. An end below start throws
     * NegativeArraySizeException, and an end past the table throws ArrayIndexOutOfBoundsException.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (DATA[start + index] ^ key);
        }
        return new String(chars);
    }
}
