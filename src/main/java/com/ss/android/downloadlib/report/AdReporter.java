/*
 * Fills caller-supplied org.json objects with download, ad, app-setting, package and device fields
 * for reporting. Every JSON key, and some values, come from slices of the ENCODED table through
 * decode. putAdDownloadInfo and putDownloadProgress both start from putBaseDownloadInfo and then
 * add fields from the DownloadAdInfo that AdJumpInfoManager holds for the same DownloadInfo.
 * putDownloadProgress also bumps and saves that ad info's show count, so each call changes shared
 * state. Most methods catch their own exceptions and print them, so a failure leaves the object
 * partly filled instead of reaching the caller.
 */
package com.ss.android.downloadlib.report;

import com.ss.android.downloadad.api.task.AdDownloadInfo;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.speed.AdInfoStore;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.socialbase.appdownloader.InstallAfterHelper;
import com.ss.android.socialbase.appdownloader.env.DeviceEnv;
import com.ss.android.socialbase.appdownloader.env.JsonRuleMatcher;
import com.ss.android.socialbase.appdownloader.env.TargetPackage;
import com.ss.android.socialbase.appdownloader.notification.NotificationHelper;
import com.ss.android.socialbase.appdownloader.plugin.PluginInfo;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdReporter {

    /**
     * Holds every key and literal this class writes, each stored as a slice of shorts. A slice is
     * read only with its matching start, end and XOR key in decode, so changing or reordering
     * entries breaks every call that points past the change.
     */
    private static short[] ENCODED = {3078, 3101, 3078, 3091, 3102, 3117, 3088, 3083, 3078, 3095, 3073, 9031, 9041, 9046,
            9083, 9030, 9053, 9040, 9025, 9047, 8209, 8218, 8199, 8220, 8217, 8237, 8209, 8221, 8199, 8220, 8198, 2642,
            2627, 2627, 2668, 2653, 2642, 2654, 2646, 8301, 8294, 8311, 8308, 8300, 8305, 8296, 8284, 8306, 8310, 8290,
            8303, 8298, 8311, 8314, 5106, 5088, 5111, 5092, 5086, 5105, 5088, 5109, 5097, 6962, 6973, 6968, 6961, 6923,
            6970, 6965, 6969, 6961, 4277, 4286, 4262, 4287, 4285, 4286, 4272, 4277, 4238, 4258, 4261, 4272, 4261, 4260,
            4258, 4918, 4921, 4924, 4918, 4926, 4874, 4913, 4922, 4898, 4923, 4921, 4922, 4916, 4913, 4874, 4897, 4924,
            4920, 4912, 9194, 9189, 9184, 9194, 9186, 9174, 9197, 9190, 9214, 9191, 9189, 9190, 9192, 9197, 9174, 9210,
            9184, 9203, 9196, 421, 432, 423, 440, 444, 422, 422, 444, 442, 443, 394, 443, 442, 417, 444, 435, 444, 438,
            436, 417, 444, 442, 443, 5928, 5923, 5938, 5937, 5929, 5940, 5933, 5913, 5927, 5936, 5927, 5935, 5930, 5927,
            5924, 5930, 5923, 5417, 5410, 5427, 5424, 5416, 5429, 5420, 5400, 5422, 5428, 5400, 5424, 5422, 5409, 5422,
            11259, 11145, 756, 2226, 2276, 2295, 2272, 2273, 2299, 2301, 2300, 2257, 2301, 2294, 2295, 5869, 5819, 5800,
            5823, 5822, 5796, 5794, 5795, 5763, 5804, 5792, 5800, 10636, 10641, 10645, 10653, 10663, 10649, 10654,
            10636, 10653, 10634, 10663, 10651, 10644, 10641, 10651, 10643, 12026, 12021, 12016, 12026, 12018, 11974,
            12029, 12022, 12014, 12023, 12021, 12022, 12024, 12029, 11974, 12010, 12016, 12003, 12028, 5909, 5918, 5894,
            5919, 5917, 5918, 5904, 5909, 5934, 5917, 5908, 5919, 5910, 5893, 5913, 6870, 6877, 6853, 6876, 6878, 6877,
            6867, 6870, 6893, 6867, 6850, 6873, 6893, 6849, 6875, 6856, 6871, 1601, 1614, 1611, 1601, 1609, 1661, 1618,
            1603, 1623, 1617, 1607, 1661, 1622, 1611, 1615, 1607, 1617, 11151, 11140, 11164, 11141, 11143, 11140, 11146,
            11151, 11188, 11163, 11150, 11161, 11144, 11150, 11141, 11167, 4100, 4111, 4119, 4110, 4108, 4111, 4097,
            4100, 4159, 4115, 4116, 4097, 4116, 4117, 4115, 11859, 11854, 11850, 11842, 11896, 11841, 11861, 11848,
            11850, 11896, 11860, 11859, 11846, 11861, 11859, 11896, 11843, 11848, 11856, 11849, 11851, 11848, 11846,
            11843, 11777, 11804, 11800, 11792, 11818, 11795, 11783, 11802, 11800, 11818, 11793, 11802, 11778, 11803,
            11801, 11802, 11796, 11793, 11818, 11783, 11792, 11782, 11776, 11800, 11792, 3764, 3763, 3771, 3774, 3725,
            3745, 3750, 3763, 3750, 3751, 3745, 99, 100, 108, 105, 90, 104, 118, 98, 5753, 5746, 5738, 5747, 5745, 5746,
            5756, 5753, 5698, 5755, 5756, 5748, 5745, 5752, 5753, 5698, 5737, 5748, 5744, 5752, 5742, 6516, 6518, 6521,
            6472, 6500, 6527, 6520, 6496, 6472, 6521, 6520, 6499, 6526, 6513, 6526, 6516, 6518, 6499, 6526, 6520, 6521,
            11475, 11484, 11463, 11462, 11457, 11498, 11462, 11461, 11472, 11472, 11473, 11498, 11457, 11484, 11480,
            11472, 4601, 4596, 4596, 4551, 4603, 4599, 4598, 4598, 4605, 4603, 4588, 4551, 4588, 4593, 4597, 4605,
            10303, 10292, 10284, 10293, 10295, 10292, 10298, 10303, 10244, 10283, 10281, 10302, 10283, 10298, 10281,
            10302, 10244, 10287, 10290, 10294, 10302, 2239, 2228, 2220, 2229, 2231, 2228, 2234, 2239, 2180, 2223, 2226,
            2230, 2238, 2997, 2986, 3007, 2996, 2949, 2991, 2984, 2998, 2949, 2996, 2997, 2990, 2949, 3007, 2978, 2995,
            2985, 2990, 6373, 6394, 6383, 6372, 6357, 6399, 6392, 6374, 11562, 11568, 11548, 11571, 11554, 11575, 11552,
            11563, 11548, 11554, 11571, 11571, 11567, 11578, 11548, 11563, 11554, 11565, 11559, 11567, 11558, 11559,
            12026, 12007, 12028, 12018, 12028, 12027, 11978, 12024, 12028, 12024, 12016, 11978, 12001, 12012, 12005,
            12016, 7533, 7543, 7515, 7537, 7540, 7520, 7525, 7536, 7521, 7515, 7520, 7531, 7539, 7530, 7528, 7531, 7525,
            7520, 3447, 3454, 3437, 3442, 3440, 3441, 3430, 3392, 3454, 3439, 3446, 3392, 3433, 3450, 3437, 3436, 3446,
            3440, 3441, 2562, 2571, 2584, 2567, 2565, 2564, 2579, 2613, 2584, 2575, 2566, 2575, 2571, 2585, 2575, 2613,
            2590, 2579, 2586, 2575, 2867, 2874, 2857, 2870, 2868, 2869, 2850, 2820, 2873, 2862, 2866, 2871, 2879, 2820,
            2861, 2878, 2857, 2856, 2866, 2868, 2869, 1071, 1066, 1069, 1082, 1024, 1074, 1072, 1083, 1082, 6833, 6836,
            6835, 6820, 6814, 6828, 6830, 6821, 6820, 6814, 6820, 6831, 6816, 6819, 6829, 6820, 4710, 4719, 4732, 4707,
            4705, 4704, 4727, 4689, 4728, 4715, 4732, 4733, 4711, 4705, 4704, 3322, 3327, 3320, 3311, 3285, 3311, 3300,
            3298, 3307, 3300, 3305, 3311, 3310, 3285, 3303, 3301, 3310, 3311, 11676, 11673, 11678, 11657, 11699, 11657,
            11650, 11652, 11661, 11650, 11663, 11657, 11656, 11699, 11649, 11651, 11656, 11657, 11699, 11657, 11650,
            11661, 11662, 11648, 11657, 11702, 2419, 2426, 2381, 2400, 2423, 2402, 2429, 2400, 2406, 2381, 2417, 2429,
            2428, 2420, 2427, 2421, 1433, 1515, 672, 698, 662, 700, 679, 674, 679, 678, 702, 679, 662, 698, 678, 700,
            699, 682, 684, 662, 684, 679, 680, 683, 677, 684, 685};

    /**
     * Builds a string from ENCODED[start] up to but not including ENCODED[end], XORing each short
     * with key and narrowing it to a char. The result has end - start characters, so decode(723,
     * 724, k) gives a one-character string. An end below start makes the array size negative and
     * throws.
     */
    private static String decode(int start, int end, int key) {
        char[] cArr = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            cArr[i] = (char) (ENCODED[start + i] ^ key);
        }
        return new String(cArr);
    }

    /**
     * Writes the base download fields first, so they are present even when no ad info exists. Only
     * when AdJumpInfoManager has ad info for base does it add the jump flag and the ad model
     * fields.
     */
    public static void putAdDownloadInfo(DownloadInfo base, JSONObject jsonObject) {
        try {
            putBaseDownloadInfo(base, jsonObject);
            DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(base);
            if (adInfo == null) {
                return;
            }
            // The jump flag is 1 when jumped and 2 otherwise, the same 1/2 style used for other
            // booleans here.
            jsonObject.put(decode(562, 580, 7428), adInfo.isJumped() ? 1 : 2);
            putAdModelInfo(adInfo, jsonObject);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Returns with nothing written when jsonObject is null or the download has no ad info. This
     * differs from putAdDownloadInfo, which writes base fields even without ad info.
     */
    public static void putDownloadProgress(DownloadInfo base, JSONObject jsonObject) {
        double d;
        if (jsonObject == null) {
            return;
        }
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(base);
        if (adInfo == null) {
            return;
        }
        try {
            putBaseDownloadInfo(base, jsonObject);
            // Elapsed time since the ad click, taken from the current wall-clock time in
            // milliseconds.
            jsonObject.putOpt(decode(207, 223, 10744), System.currentTimeMillis() - adInfo.getClickTime());
            jsonObject.putOpt(decode(223, 242, 11929), adInfo.getOpenTime());
            jsonObject.putOpt(decode(242, 257, 6001), base.getCurBytes());
            jsonObject.putOpt(decode(257, 274, 6834), base.getTotalBytes());
            // The show count is incremented and saved through AdInfoStore before it is written.
            // The reported value therefore includes this call: a stored count of 3 is reported as
            // 4. A second call for the same download reports 5.
            adInfo.incrementShowCount();
            AdInfoStore.getInstance().update(adInfo);
            jsonObject.put(decode(274, 291, 1570), adInfo.getShowCount());
            long totalBytes = base.getTotalBytes();
            long curBytes = base.getCurBytes();
            // Guards the ratio against a zero or unknown total and a negative current size; both
            // give 0.0. For example, 50 of 200 bytes gives 0.25.
            if (curBytes < 0 || totalBytes <= 0) {
                d = 0.0;
            } else {
                d = (double) curBytes / totalBytes;
            }
            jsonObject.put(decode(291, 307, 11243), d);
            jsonObject.put(decode(307, 322, 4192), base.getRealStatus());
            long now = System.currentTimeMillis();
            long startTime = adInfo.getStartTime();
            // Elapsed time since the ad info's start time is written only when a start time has
            // been recorded, meaning it is above zero. Otherwise the key is left out rather than
            // given a huge value.
            if (startTime > 0) {
                jsonObject.put(decode(322, 346, 11815), now - startTime);
            }
            long endTime = adInfo.getEndTime();
            // The same rule applies to the end time: zero or negative means not recorded, so no
            // key is written.
            if (endTime > 0) {
                jsonObject.put(decode(346, 371, 11893), now - endTime);
            }
            // putOpt skips a null value, so the retry count and extra tag keys are written only
            // when present.
            jsonObject.putOpt(decode(371, 382, 3794), adInfo.getRetryCount());
            jsonObject.putOpt(decode(382, 390, 5), adInfo.getExtraTag());
            jsonObject.put(decode(390, 411, 5661), adInfo.getClickCount());
            jsonObject.put(decode(411, 432, 6423), NotificationHelper.isNotificationEnabled() ? 1 : 2);
            jsonObject.put(decode(432, 448, 11445), base.getFirstSpeedTime());
            jsonObject.put(decode(448, 464, 4504), base.getAllConnectTime());
            jsonObject.put(decode(464, 485, 10331), base.getDownloadPrepareTime());
            // Total time is the sum of real download, connect and prepare times. For example, 900
            // + 60 + 40 gives 1000.
            jsonObject.put(decode(485, 498, 2267), base.getRealDownloadTime() + base.getAllConnectTime() + base.getDownloadPrepareTime());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * When base is null the download and ad fields are skipped, but the notification, network and
     * Wi-Fi flags are still written. A null jsonObject makes the first put throw, which the catch
     * below prints.
     */
    public static void putBaseDownloadInfo(DownloadInfo base, JSONObject jsonObject) {
        try {
            if (base != null) {
                jsonObject.putOpt(decode(0, 11, 3186), base.getTotalBytes());
                jsonObject.putOpt(decode(11, 20, 8996), base.getCurBytes());
                jsonObject.putOpt(decode(20, 31, 8306), base.getChunkCount());
                jsonObject.putOpt(decode(31, 39, 2611), base.getTitle());
                jsonObject.putOpt(decode(39, 54, 8195), base.getNetworkQuality());
                jsonObject.putOpt(decode(54, 63, 4993), base.getSavePath());
                jsonObject.putOpt(decode(63, 72, 6996), base.getName());
                jsonObject.putOpt(decode(72, 87, 4305), base.getRealStatus());
                // Click and open times are added only when the download has ad info.
                // putDownloadProgress writes the same two values again with its own keys.
                DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(base);
                if (adInfo != null) {
                    jsonObject.putOpt(decode(87, 106, 4949), adInfo.getClickTime());
                    jsonObject.putOpt(decode(106, 125, 9097), adInfo.getOpenTime());
                }
            }
            // Each environment flag is 1 when the condition holds and 2 when it does not. The
            // connectivity checks use the context from AdConfigHolder.
            jsonObject.putOpt(decode(125, 148, 469), NotificationHelper.isNotificationEnabled() ? 1 : 2);
            jsonObject.putOpt(decode(148, 165, 5958), DownloadUtils.isNetworkConnected(AdConfigHolder.getContext()) ? 1 : 2);
            jsonObject.putOpt(decode(165, 180, 5447), DownloadUtils.isWifi(AdConfigHolder.getContext()) ? 1 : 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the patch flag as 1 or 0, unlike the 1/2 flags elsewhere, and then the MIME type.
     */
    public static void putAdModelInfo(DownloadAdInfo adInfo, JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        if (adInfo == null) {
            return;
        }
        try {
            jsonObject.put(decode(524, 546, 11587), adInfo.isShouldPatch() ? 1 : 0);
            jsonObject.put(decode(546, 562, 11925), adInfo.getMimeType());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * The separator is decoded before the null check and is used both as the replacement in keys
     * and between version and path in values.
     */
    public static void putAppSettings(JSONObject jsonObject, int downloadId) {
        String separator = decode(723, 724, 11753);
        if (jsonObject == null) {
            return;
        }
        // The list of names comes from the per-download settings of downloadId. If the list is
        // absent, only the install flag further down is written.
        JSONArray jsonNames = DownloadSetting.obtain(downloadId).optJSONArray(decode(724, 740, 2322));
        if (jsonNames != null) {
            try {
                // Each name is looked up through JsonRuleMatcher, and names with no match are
                // skipped. An exception on any entry ends the loop, so later names are not
                // written.
                for (int index = 0; index < jsonNames.length(); index++) {
                    String jsonName = jsonNames.getString(index);
                    PluginInfo pluginInfo = JsonRuleMatcher.find(jsonName);
                    if (pluginInfo != null) {
                        // The key is the name with every match of a decoded regex replaced by the
                        // separator, since replaceAll treats its first argument as a pattern. The
                        // value joins version, separator and path.
                        jsonObject.put(jsonName.replaceAll(decode(740, 742, 1477), separator), pluginInfo.getVersion() + separator + pluginInfo.getPath());
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        try {
            // The install-after flag is 1 or 2, and any failure here is ignored silently, so the
            // key may be missing.
            boolean enabled = InstallAfterHelper.isEnabled(DownloadComponentManager.getAppContext());
            jsonObject.put(decode(742, 767, 713), enabled ? 1 : 2);
        } catch (Throwable unused) {
        }
    }

    /**
     * Passes the package name and a decoded fallback to DisplayUtils.firstValid, then stores
     * whatever it returns under a decoded key. It returns the same object so calls can be chained.
     * Unlike the other methods, nothing here is caught.
     */
    public static JSONObject putEventTag(JSONObject jsonObject, AdDownloadInfo adDownloadInfo) {
        String tag = DisplayUtils.firstValid(new String[]{adDownloadInfo.getPackageName(), decode(498, 516, 3034)});
        DisplayUtils.putSafely(jsonObject, decode(516, 524, 6282), tag);
        return jsonObject;
    }

    public static JSONObject putPackageInfo(JSONObject jsonObject, AdDownloadInfo adDownloadInfo) {
        // Both keys start with the target package name after a regex replacement, followed by
        // different decoded suffixes. This line stores the version code as an Integer, and the
        // next line stores the version name. adDownloadInfo is not read.
        DisplayUtils.putSafely(jsonObject, TargetPackage.getPackageName().replaceAll(decode(180, 182, 11175), decode(182, 183, 683)) + decode(183, 195, 2194), Integer.valueOf(DisplayUtils.getVersionCode(AdConfigHolder.getContext(), TargetPackage.getPackageName())));
        DisplayUtils.putSafely(jsonObject, TargetPackage.getPackageName().replaceAll(decode(180, 182, 11175), decode(182, 183, 683)) + decode(195, 207, 5837), DisplayUtils.getVersionName(AdConfigHolder.getContext(), TargetPackage.getPackageName()));
        return jsonObject;
    }

    public static void putDeviceInfo(JSONObject jsonObject) {
        try {
            // putOpt leaves out any field whose value is null. The first exception stops the
            // remaining device fields from being written.
            jsonObject.putOpt(decode(580, 599, 3359), DeviceEnv.getRomName());
            jsonObject.putOpt(decode(599, 619, 2666), DeviceEnv.getRomVersion());
            jsonObject.putOpt(decode(619, 640, 2907), DeviceEnv.getBuildInfo());
            // Both permission checks use the AdConfigHolder context. They are reported as 1 when
            // granted and 2 when not.
            jsonObject.putOpt(decode(640, 649, 1119), DeviceEnv.isRomPermissionGranted(AdConfigHolder.getContext()) ? 1 : 2);
            jsonObject.putOpt(decode(649, 665, 6849), DeviceEnv.isRooted() ? 1 : 2);
            jsonObject.putOpt(decode(665, 680, 4622), DeviceEnv.getDeviceModel());
            jsonObject.putOpt(decode(680, 698, 3210), DeviceEnv.isPermissionGranted(AdConfigHolder.getContext()) ? 1 : 2);
            // The emulator check is inverted inside the ternary: an emulator gives 1 and a real
            // device gives 2, which matches the 1-true, 2-false style of the other flags.
            jsonObject.putOpt(decode(698, 723, 11756), !DeviceEnv.isEmulator() ? 2 : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
