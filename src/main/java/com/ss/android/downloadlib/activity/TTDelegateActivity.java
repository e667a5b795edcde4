/*
 * Works as an invisible Activity that carries out one ad-download step per launch: permission
 * requests, download and install confirmation dialogs, deep links, app launches and several jumps
 * handled by JumpUtils. Each static starter packs an integer action code plus its arguments into
 * an explicit Intent for this class, and onCreate or onNewIntent passes that Intent to
 * handleIntent, which switches on the code. Most branches finish the Activity as soon as their
 * work is started. Dialog branches leave it open, recording the shown ad in hasPendingDialog and
 * downloadModel so that onStop can close it once the download is complete. All extra keys and
 * event names come from one packed table through decode, so every caller depends on fixed slice
 * positions.
 */
package com.ss.android.downloadlib.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.ss.android.download.api.config.DialogFactory;
import com.ss.android.download.api.config.PermissionCallback;
import com.ss.android.download.api.model.dialog.AlertBuilder;
import com.ss.android.download.api.model.dialog.AlertListener;
import com.ss.android.downloadad.api.task.AdDownloadInfo;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.DownloadInfoRepository;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.DialogConfig;
import com.ss.android.downloadlib.addownload.DownloadProgress;
import com.ss.android.downloadlib.addownload.compliance.AppInfoDialog;
import com.ss.android.downloadlib.addownload.dialog.DialogBuilder;
import com.ss.android.downloadlib.addownload.handler.ComplianceHolder;
import com.ss.android.downloadlib.addownload.handler.NoticeHolder;
import com.ss.android.downloadlib.addownload.handler.ProgressHandler;
import com.ss.android.downloadlib.addownload.handler.SizeLimitHandler;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.click.AdClickHandler;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.downloadlib.exception.ExceptionReporter;
import com.ss.android.downloadlib.guide.install.InstallDialog;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.downloadlib.report.JumpUtils;
import com.ss.android.downloadlib.report.PermissionTracker;
import com.ss.android.socialbase.appdownloader.ApkInstallHelper;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理广告下载的委托类，通过Activity代理广告中的一些操作，如权限申请，下载二次确认等
 */
public class TTDelegateActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Dialog shown by action 9. startCallback sets it just before launching, handleIntent reads
     * it, and the shown code never clears it, so it keeps the last callback passed in.
     */
    private static InstallDialog sCallback;
    /**
     * Holds every string constant this class uses. Each decode call picks a start, end and key, so
     * inserting or removing entries shifts every later slice and breaks all of them at once.
     */
    private static short[] encodedStrings = {9092, 9094, 9101, 9100, 9093, 9142, 9088, 9101, 2719, 2711, 2689, 2689, 2707, 2709,
            2711, 2733, 2694, 2711, 2698, 2694, 9946, 9925, 9945, 9923, 9950, 9923, 9948, 9935, 9973, 9928, 9951, 9950,
            9950, 9925, 9924, 9973, 9950, 9935, 9938, 9950, 3424, 3435, 3433, 3439, 3450, 3431, 3448, 3435, 3409, 3436,
            3451, 3450, 3450, 3425, 3424, 3409, 3450, 3435, 3446, 3450, 458, 459, 450, 459, 474, 459, 497, 460, 475,
            474, 474, 449, 448, 497, 474, 459, 470, 474, 3721, 3716, 3725, 3736, 2271, 2254, 2261, 2273, 2253, 2263,
            2244, 2267, 2273, 2269, 2271, 2256, 2269, 2267, 2258, 659, 664, 640, 665, 667, 664, 662, 659, 680, 647, 658,
            645, 660, 658, 665, 643, 680, 660, 662, 665, 660, 658, 667, 8823, 8806, 8829, 8777, 8805, 8831, 8812, 8819,
            3968, 3979, 3987, 3978, 3976, 3979, 3973, 3968, 4027, 3988, 3969, 3990, 3975, 3969, 3978, 3984, 4049, 4032,
            4052, 4050, 4036, 4094, 4046, 4049, 4053, 4040, 4044, 4040, 4050, 4036, 4094, 4053, 4056, 4049, 4036, 6108,
            6093, 6105, 6111, 6089, 6131, 6083, 6108, 6104, 6085, 6081, 6085, 6111, 6089, 6131, 6093, 6095, 6104, 6085,
            6083, 6082, 1184, 1211, 1212, 1188, 1164, 1207, 1210, 1202, 1215, 1212, 1204, 1476, 1487, 1495, 1486, 1484,
            1487, 1473, 1476, 1535, 1475, 1493, 1490, 1490, 1477, 1486, 1492, 1535, 1474, 1497, 1492, 1477, 1491, 1233,
            1242, 1218, 1243, 1241, 1242, 1236, 1233, 1258, 1217, 1242, 1217, 1236, 1241, 1258, 1239, 1228, 1217, 1232,
            1222, 4737, 4752, 4740, 4738, 4756, 4782, 4754, 4752, 4767, 4754, 4756, 4765, 4782, 4766, 4737, 4741, 4760,
            4764, 4760, 4738, 4756, 6786, 6803, 6791, 6785, 6807, 6829, 6813, 6786, 6790, 6811, 6815, 6811, 6785, 6807,
            11327, 11300, 11299, 11323, 11267, 11324, 11305, 11298, 11277, 11324, 11324, 11272, 11301, 11309, 11296,
            11299, 11307, 11269, 11298, 11298, 11305, 11326, 11372, 11298, 11309, 11320, 11301, 11322, 11305, 11265,
            11299, 11304, 11305, 11296, 11372, 11298, 11321, 11296, 11296, 21017, 21602, -30930, 21607, 28155, 21013,
            21013, 19972, -28814, 30347, 24219, 29991, 4132, 4144, 4133, 4210, 19955, 19336, -26428, 19341, 29201,
            -4339, 30254, 17447, 27338, 17266, 29266, 20225, -4322, 18795, 29752, 21361, 27951, 3669, 3673, 3658, 3667,
            3677, 3660, 3687, 3671, 3656, 3677, 3670, 3673, 3656, 3656, 3687, 3663, 3665, 3670, 3676, 3671, 3663, 3687,
            3659, 3664, 3671, 3663, 10506, 10509, 10520, 10507, 10509, 10534, 10518, 10519, 10517, 10496, 10534, 10527,
            10518, 10507, 10534, 10520, 10519, 10525, 10507, 10518, 10512, 10525, 6227, 6238, 6231, 6210, 6134, 6119,
            6117, 6125, 6119, 6113, 6115, 6105, 6120, 6119, 6123, 6115, 5458, 5456, 5467, 5466, 5459, 5472, 5462, 5467,
            6096, 6108, 6095, 6102, 6104, 6089, 6114, 6108, 6093, 6093, 6114, 6100, 6105, 2253, 2240, 2249, 2268, 6156,
            6173, 6175, 6167, 6173, 6171, 6169, 6179, 6162, 6173, 6161, 6169, 10292, 10275, 10295, 10291, 10275, 10293,
            10290, 10262, 10275, 10292, 10283, 10287, 10293, 10293, 10287, 10281, 10280, 2237, 2224, 2233, 2220, 4400,
            4385, 4385, 4366, 4408, 4415, 4407, 4414, 4366, 4408, 4405, 2420, 2409, 2413, 2405, 2399, 2401, 2406, 2420,
            2405, 2418, 2399, 2403, 2412, 2409, 2403, 2411, 7184, 7199, 7194, 7184, 7192, 7212, 7191, 7196, 7172, 7197,
            7199, 7196, 7186, 7191, 7212, 7168, 7194, 7177, 7190, 3525, 3534, 3542, 3535, 3533, 3534, 3520, 3525, 3582,
            3533, 3524, 3535, 3526, 3541, 3529, 4354, 4361, 4369, 4360, 4362, 4361, 4359, 4354, 4409, 4374, 4355, 4372,
            4357, 4355, 4360, 4370, 261, 270, 278, 271, 269, 270, 256, 261, 318, 256, 273, 266, 318, 274, 264, 283, 260,
            11377, 11386, 11362, 11387, 11385, 11386, 11380, 11377, 11338, 11382, 11360, 11367, 11367, 11376, 11387,
            11361, 11338, 11383, 11372, 11361, 11376, 11366, 7934, 7925, 7917, 7924, 7926, 7925, 7931, 7934, 7877, 7918,
            7925, 7918, 7931, 7926, 7877, 7928, 7907, 7918, 7935, 7913, 12275, 12273, 12286, 12275, 12277, 12284, 12239,
            12256, 12273, 12261, 12259, 12277, 12239, 12258, 12277, 12259, 12277, 12258, 12262, 12277, 12239, 12263,
            12281, 12278, 12281, 12239, 12276, 12281, 12273, 12284, 12287, 12279, 12239, 12259, 12280, 12287, 12263,
            3221, 3204, 3216, 3222, 3200, 3258, 3223, 3200, 3222, 3200, 3223, 3219, 3200, 3258, 3218, 3212, 3203, 3212,
            3258, 3201, 3212, 3204, 3209, 3210, 3202, 3258, 3222, 3213, 3210, 3218, 11661, 11648, 11657, 11676, 896,
            898, 905, 904, 897, 946, 900, 905, 4120, 4117, 4124, 4105, 4728, 4711, 4731, 4705, 4732, 4705, 4734, 4717,
            4695, 4714, 4733, 4732, 4732, 4711, 4710, 4695, 4732, 4717, 4720, 4732, 12113, 12122, 12120, 12126, 12107,
            12118, 12105, 12122, 12128, 12125, 12106, 12107, 12107, 12112, 12113, 12128, 12107, 12122, 12103, 12107,
            515, 514, 523, 514, 531, 514, 568, 517, 530, 531, 531, 520, 521, 568, 531, 514, 543, 531, 2416, 2424, 2414,
            2414, 2428, 2426, 2424, 2370, 2409, 2424, 2405, 2409, 4190, 4188, 4183, 4182, 4191, 4204, 4186, 4183, 6819,
            6830, 6823, 6834, 2364, 2355, 2361, 2351, 2354, 2356, 2361, 2419, 2356, 2355, 2345, 2360, 2355, 2345, 2419,
            2364, 2366, 2345, 2356, 2354, 2355, 2419, 2315, 2324, 2328, 2314, 7777, 7806, 7787, 7776, 7761, 7803, 7804,
            7778, 4392, 4391, 4406, 4369, 4399, 4414, 4414, 4369, 4386, 4391, 4384, 4389, 4369, 4392, 4386, 4399, 4393,
            711, 704, 725, 710, 704, 747, 731, 730, 728, 717, 747, 722, 731, 710, 747, 725, 730, 720, 710, 731, 733,
            720, 202, 199, 206, 219, 5543, 5558, 5556, 5564, 5558, 5552, 5554, 5512, 5561, 5558, 5562, 5554, 6725, 6727,
            6732, 6733, 6724, 6775, 6721, 6732, 6959, 6946, 6955, 6974, 1972, 1957, 1959, 1967, 1957, 1955, 1953, 1947,
            1962, 1957, 1961, 1953, 11640, 11642, 11633, 11632, 11641, 11594, 11644, 11633, 5741, 5734, 5734, 5735,
            5724, 5728, 5740, 5742, 5742, 5734, 5741, 5751, 11804, 11793, 11800, 11789, 790, 775, 773, 781, 775, 769,
            771, 825, 776, 775, 779, 771, 3075, 3073, 3082, 3083, 3074, 3121, 3079, 3082, 642, 659, 640, 659, 671,
            11580, 11553, 11565, 11526, 11571, 11562, 11574, 11575, 2686, 2675, 2682, 2671, 11304, 11319, 11298, 11305,
            11288, 11314, 11317, 11307, 3192, 3189, 3196, 3177, 6891, 6910, 6889, 6902, 6898, 6888, 6888, 6898, 6900,
            6901, 6852, 6898, 6911, 6852, 6896, 6910, 6882, 11390, 11371, 11388, 11363, 11367, 11389, 11389, 11367,
            11361, 11360, 11345, 11373, 11361, 11360, 11386, 11371, 11360, 11386, 11345, 11365, 11371, 11383, 3656,
            3653, 3660, 3673, 796, 781, 783, 775, 781, 779, 777, 819, 770, 781, 769, 777, 7112, 7114, 7105, 7104, 7113,
            7162, 7116, 7105, 1874, 1875, 1882, 1875, 1858, 1875, 1897, 1876, 1859, 1858, 1858, 1881, 1880, 1897, 1858,
            1875, 1870, 1858, 5380, 5384, 5403, 5378, 5388, 5405, 5430, 5384, 5401, 5401, 5430, 5376, 5389, 1485, 1478,
            1478, 1479, 1532, 1472, 1484, 1486, 1486, 1478, 1485, 1495, 4010, 4027, 4008, 4027, 4023, 1540, 1561, 1557,
            1598, 1547, 1554, 1550, 1551, 4045, 4060, 4060, 4083, 4037, 4034, 4042, 4035, 4083, 4037, 4040, 568, 551,
            562, 569, 520, 546, 549, 571, 141, 152, 143, 144, 148, 142, 142, 148, 146, 147, 162, 148, 153, 162, 150,
            152, 132, 1780, 1761, 1782, 1769, 1773, 1783, 1783, 1773, 1771, 1770, 1755, 1767, 1771, 1770, 1776, 1761,
            1770, 1776, 1755, 1775, 1761, 1789};
    /**
     * Set only after a dialog was actually built and shown; onStop acts only while it is true.
     */
    private boolean hasPendingDialog;
    /**
     * Ad whose dialog is showing; it may be null after showDownloadDialog for an unknown ad id,
     * and then onStop does nothing.
     */
    private DownloadAdInfo downloadModel;
    /**
     * Intent still waiting to be handled; handleIntent clears it at the end, so each delivered
     * Intent is processed once.
     */
    protected Intent pendingIntent = null;

    /**
     * Action 1. Carries the group name and the permission array; handleIntent finishes at once if
     * either is empty.
     */
    public static void startPermissionRequest(String permissionGroup, String[] permissions) {
        // The Intent is created from the holder context before the null check below, and the
        // launch itself is skipped silently when that context is null.
        Intent intent = new Intent(AdConfigHolder.getContext(), TTDelegateActivity.class);
        // NEW_TASK is required because the launch uses a non-Activity context, here the one held
        // by AdConfigHolder.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(949, 953, 3084), 1);
        intent.putExtra(decode(953, 970, 6811), permissionGroup);
        intent.putExtra(decode(970, 992, 11278), permissions);
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Action 2. Only the URL is read back in openDeepLink; the download info picks nothing up,
     * because createIntent takes no data from it.
     */
    public static void startDeepLinkWithAd(String deepLinkUrl, AdDownloadInfo downloadInfo) {
        Intent intent = createIntent(downloadInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(937, 941, 2570), 2);
        intent.putExtra(decode(941, 949, 11335), deepLinkUrl);
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Action 11. The package name is turned into a launch Intent by DisplayUtils.buildIntent in
     * openAppIntent.
     */
    public static void startAppLaunch(String appPackageName, AdDownloadInfo downloadInfo) {
        Intent intent = createIntent(downloadInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(429, 433, 2233), 11);
        intent.putExtra(decode(433, 445, 6268), appPackageName);
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Action 4. Only the ad id is carried; the receiver looks the ad up again in
     * AdJumpInfoManager, so the ad must already be registered there.
     */
    public static void startDownloadDialog(AdDownloadInfo downloadInfo) {
        Intent intent = createIntent(downloadInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(669, 673, 11769), 4);
        long adId = downloadInfo.getAdId();
        intent.putExtra(decode(673, 681, 1005), adId);
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Action 9. The dialog cannot travel in an Intent, so it is passed through the static
     * sCallback field. A second call before the first launch is handled overwrites it.
     */
    public static void startCallback(AdDownloadInfo downloadInfo, InstallDialog callback) {
        Intent intent = createIntent(downloadInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(763, 767, 6871), 9);
        sCallback = callback;
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Action 10. The id travels under its own key, separate from the ad-id key used by the other
     * dialog actions.
     */
    public static void startComplianceDialog(long id) {
        Intent intent = new Intent(AdConfigHolder.getContext(), TTDelegateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(462, 466, 2249), 10);
        intent.putExtra(decode(466, 477, 4433), id);
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Action 12. The JSONObject travels as its toString() form in a String extra; a null extras
     * argument throws before anything is launched.
     */
    public static void startDownloadWithExtras(String packageName, long id, String url, JSONObject extras) {
        Intent intent = new Intent(AdConfigHolder.getContext(), TTDelegateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(900, 904, 11880), 12);
        intent.putExtra(decode(904, 916, 870), packageName);
        intent.putExtra(decode(916, 924, 3182), id);
        intent.putExtra(decode(924, 929, 754), url);
        String extrasJson = extras.toString();
        intent.putExtra(decode(929, 937, 11609), extrasJson);
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Action 13. It carries the same three extras as action 14 but under different key slices, and
     * handleIntent routes it to JumpUtils.openDeepLinkWithReport.
     */
    public static void startDownloadResume(String deepLinkUrl, long id, String deepLinkType) {
        Intent intent = new Intent(AdConfigHolder.getContext(), TTDelegateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(864, 868, 7003), 13);
        intent.putExtra(decode(868, 880, 1988), deepLinkUrl);
        intent.putExtra(decode(880, 888, 11541), id);
        intent.putExtra(decode(888, 900, 5635), deepLinkType);
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Action 14. Routed to JumpUtils.openLinkWithFallback; like action 13, it finishes right after
     * the call returns.
     */
    public static void startDownloadRetry(String deepLinkUrl, long id, String deepLinkType) {
        Intent intent = new Intent(AdConfigHolder.getContext(), TTDelegateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(392, 396, 6183), 14);
        intent.putExtra(decode(396, 408, 6022), deepLinkUrl);
        intent.putExtra(decode(408, 416, 5439), id);
        intent.putExtra(decode(416, 429, 6077), deepLinkType);
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Action 15. It carries a URL and an id, and handleIntent passes them to
     * JumpUtils.openAdFallback.
     */
    public static void startOpenNotice(String url, long id) {
        Intent intent = new Intent(AdConfigHolder.getContext(), TTDelegateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(840, 844, 190), 15);
        intent.putExtra(decode(844, 856, 5591), url);
        intent.putExtra(decode(856, 864, 6696), id);
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Builds a plain explicit Intent for this class from the holder context; the argument adds no
     * extras.
     */
    private static Intent createIntent(AdDownloadInfo downloadInfo) {
        return new Intent(AdConfigHolder.getContext(), TTDelegateActivity.class);
    }

    /**
     * Action 5. With no title, showDownloadDialog shows one button and reports through
     * sendEventWithExtraData.
     */
    public static void startAdDialog(AdDownloadInfo downloadInfo) {
        buildAndStart(downloadInfo, 5, "", "", "", "");
    }

    /**
     * Action 19. The title is passed as actionText, and handleIntent later hands it to
     * showDownloadDialog as the negative button text.
     */
    public static void startDialogWithTitle(AdDownloadInfo downloadInfo, String title) {
        buildAndStart(downloadInfo, 19, "", "", "", title);
    }

    /**
     * Action 8. It has no fourth string, so no actionText extra is written.
     */
    public static void startBannerDialog(AdDownloadInfo downloadInfo, String type, String buttonText, String description) {
        buildAndStart(downloadInfo, 8, type, buttonText, description, "");
    }

    /**
     * Action 21. It uses all four strings, and handleDialogAction shows it with both a progress
     * listener and a delete listener.
     */
    public static void startAdOpenDialog(AdDownloadInfo downloadInfo, String type, String buttonText, String description, String actionText) {
        buildAndStart(downloadInfo, 21, type, buttonText, description, actionText);
    }

    /**
     * Action 7. It has the same shape as action 8 but selects a different listener holder in
     * handleDialogAction.
     */
    public static void startPromptDialog(AdDownloadInfo downloadInfo, String type, String buttonText, String description) {
        buildAndStart(downloadInfo, 7, type, buttonText, description, "");
    }

    /**
     * Action 20. It is the progress-handler dialog with a negative button, matching action 21 in
     * shape.
     */
    public static void startPromptDialogFull(AdDownloadInfo downloadInfo, String type, String buttonText, String description, String actionText) {
        buildAndStart(downloadInfo, 20, type, buttonText, description, actionText);
    }

    /**
     * Shared path for the dialog starters. Each string is added only when non-empty, so on the
     * receiving side a missing value reads back as null rather than an empty string. A null
     * downloadInfo throws at getAdId before anything launches.
     */
    private static void buildAndStart(AdDownloadInfo downloadInfo, int action, String type, String buttonText, String description, String actionText) {
        Intent intent = createIntent(downloadInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(decode(681, 685, 4204), action);
        if (!TextUtils.isEmpty(buttonText)) {
            intent.putExtra(decode(685, 705, 4616), buttonText);
        }
        if (!TextUtils.isEmpty(description)) {
            intent.putExtra(decode(705, 725, 12095), description);
        }
        if (!TextUtils.isEmpty(actionText)) {
            intent.putExtra(decode(725, 743, 615), actionText);
        }
        if (!TextUtils.isEmpty(type)) {
            intent.putExtra(decode(743, 755, 2333), type);
        }
        long adId = downloadInfo.getAdId();
        intent.putExtra(decode(755, 763, 4147), adId);
        if (AdConfigHolder.getContext() != null) {
            AdConfigHolder.getContext().startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Transparency is applied before any action runs, so the Activity never flashes visibly.
        // pendingIntent is filled before handleIntent because handleIntent reads nothing else.
        super.onCreate(savedInstanceState);
        makeWindowTransparent();
        pendingIntent = getIntent();
        AdConfigHolder.bindActivity(this);
        handleIntent();
    }

    /**
     * Alpha 0 hides this Activity's own window; dialogs use their own windows and activities it
     * starts use theirs, so those stay visible.
     */
    private void makeWindowTransparent() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0f;
        window.setAttributes(lp);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an Intent reaches this existing instance. setIntent keeps getIntent current,
        // and the new Intent replaces any pending one before being handled the same way as in
        // onCreate.
        super.onNewIntent(intent);
        setIntent(intent);
        pendingIntent = intent;
        AdConfigHolder.bindActivity(this);
        handleIntent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AdConfigHolder.getAdHandler().onPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only applies after a dialog was shown with a known ad. The lookup prefers taskKey2 and
        // falls back to the download id, the same as handleDialogAction.
        if (hasPendingDialog && downloadModel != null) {
            DownloadInfo downloadInfo;
            // Finishes when the downloaded byte count has reached the total. A record with 0 of 0
            // bytes also passes this test, so the dialog closes on the next stop.
            if (!TextUtils.isEmpty(downloadModel.
                    getTaskKey())) {
                downloadInfo = DownloadInfoRepository.getInstance(AdConfigHolder.getContext()).getDownloadInfo(
                        downloadModel.getTaskKey(), null, true);
            } else {
                downloadInfo = DownloadInfoRepository.getInstance(AdConfigHolder.getContext()).getDownloadInfo(
                        downloadModel.getDownloadId());
            }
            if (downloadInfo != null) {
                if (downloadInfo.getCurBytes() >= downloadInfo.getTotalBytes()) {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }
        }
    }

    protected void handleIntent() {
        // Guards against repeat calls after the pending Intent has already been consumed.
        if (pendingIntent == null) {
            return;
        }
        // A missing action key yields 0, which falls to the default branch and just finishes.
        int action = pendingIntent.getIntExtra(decode(992, 996, 3644), 0);
        // Shared keys for the string and long arguments, reused by several cases below. Actions 11
        // to 15 store their string under this one key.
        String stringExtraKey = decode(996, 1008, 876);
        String longExtraKey = decode(1008, 1016, 7077);
        // Actions 1, 2, 9 and 11 to 15 and the default always finish, either directly or inside
        // their helper. Actions 4, 5, 7, 8, 10, 19, 20 and 21 show a dialog and leave the Activity
        // open for it.
        switch (action) {
            case 1:
                // Group and permission array are read with their own keys, and requestPermissions
                // finishes at once when either is missing.
                String groupName = pendingIntent.getStringExtra(decode(1091, 1108, 253));
                String[] permissions = pendingIntent.getStringArrayExtra(decode(1108, 1130, 1668));
                requestPermissions(groupName, permissions);
                break;
            case 4:
                long adId2 = pendingIntent.getLongExtra(longExtraKey, 0);
                showInstallConfirm(adId2);
                break;
            case 5:
                long adId = pendingIntent.getLongExtra(longExtraKey, 0);
                showDownloadDialog(adId, "");
                break;
            case 7:
            case 8:
            case 20:
            case 21:
                // Reads its extras from pendingIntent, so it must run before pendingIntent is
                // cleared at the end of this method.
                handleDialogAction();
                break;
            case 2:
                String url = pendingIntent.getStringExtra(decode(1083, 1091, 599));
                openDeepLink(url);
                break;
            case 11:
                String packageName = pendingIntent.getStringExtra(stringExtraKey);
                openAppIntent(packageName);
                break;
            case 9:
                // Skips the dialog when no callback was ever set, but the Activity finishes either
                // way.
                if (sCallback != null) {
                    sCallback.showDialog();
                }
                ApkInstallHelper.finishActivity(this);
                break;
            case 19:
                long adId3 = pendingIntent.getLongExtra(longExtraKey, 0);
                // This string is passed as the negative button text. A non-empty value adds a
                // second button wired to DialogConfig.getSecondaryConfig and switches the event to
                // sendV3Event.
                String title = pendingIntent.getStringExtra(decode(1016, 1034, 1846));
                showDownloadDialog(adId3, title);
                break;
            case 10:
                // Uses its own id key, not longExtraKey, matching the separate key written by
                // startComplianceDialog.
                long adId4 = pendingIntent.getLongExtra(decode(1072, 1083, 4012), 0);
                showComplianceDialog(adId4);
                break;
            case 12:
                String pkgName = pendingIntent.getStringExtra(stringExtraKey);
                long adId5 = pendingIntent.getLongExtra(longExtraKey, 0);
                String downloadUrl = pendingIntent.getStringExtra(decode(1059, 1064, 4058));
                String extrasJson = pendingIntent.getStringExtra(decode(1064, 1072, 1633));
                // The JSON stays a string here; the Activity finishes right after the jump call
                // returns.
                JumpUtils.openWithJsonExtras(this, pkgName, adId5, downloadUrl, extrasJson);
                ApkInstallHelper.finishActivity(this);
                break;
            case 13:
                String deepLinkUrl = pendingIntent.getStringExtra(stringExtraKey);
                long adId6 = pendingIntent.getLongExtra(longExtraKey, 0);
                String deepLinkType = pendingIntent.getStringExtra(decode(1047, 1059, 1443));
                JumpUtils.openDeepLinkWithReport(this, deepLinkUrl, adId6, deepLinkType);
                ApkInstallHelper.finishActivity(this);
                break;
            case 14:
                String deepLinkUrl2 = pendingIntent.getStringExtra(stringExtraKey);
                long adId7 = pendingIntent.getLongExtra(longExtraKey, 0);
                String deepLinkType2 = pendingIntent.getStringExtra(decode(1034, 1047, 5481));
                JumpUtils.openLinkWithFallback(this, deepLinkUrl2, adId7, deepLinkType2);
                ApkInstallHelper.finishActivity(this);
                break;
            case 15:
                String adWebUrl = pendingIntent.getStringExtra(stringExtraKey);
                long adId8 = pendingIntent.getLongExtra(longExtraKey, 0);
                JumpUtils.openAdFallback(this, adWebUrl, adId8);
                ApkInstallHelper.finishActivity(this);
                break;
            default:
                ApkInstallHelper.finishActivity(this);
                break;
        }
        // Cleared last so that handlers reading pendingIntent, such as handleDialogAction, still
        // see it.
        pendingIntent = null;
    }

    /**
     * Shows one of four confirmation dialogs chosen by an int extra, then reports an event with
     * download progress. The size and progress values stay 0, 0 and -1 unless the ad is known and
     * both byte counts are positive.
     */
    private void handleDialogAction() {
        long adId = pendingIntent.getLongExtra(decode(0, 8, 9193), 0);
        String title = pendingIntent.getStringExtra(decode(8, 20, 2802));
        String message = pendingIntent.getStringExtra(decode(20, 40, 9898));
        String positiveText = pendingIntent.getStringExtra(decode(40, 60, 3342));
        String negativeText = pendingIntent.getStringExtra(decode(60, 78, 430));
        // 7, 8, 20 and 21 select a dialog below; any other value shows nothing, and the empty
        // event name then skips reporting.
        int dialogType = pendingIntent.getIntExtra(decode(78, 82, 3837), 0);
        int completedSize = 0;
        int totalSize = 0;
        int progressValue = -1;
        // The record lookup prefers the task key and falls back to the download id. It is the same
        // rule as in onStop, so both look at the same download.
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(adId);
        if (adInfo != null) {
            DownloadInfo downloadInfo;
            if (!TextUtils.isEmpty(adInfo.getTaskKey())) {
                downloadInfo = DownloadInfoRepository.getInstance(AdConfigHolder.getContext()).getDownloadInfo(
                        adInfo.getTaskKey(), null, true);
            } else {
                downloadInfo = DownloadInfoRepository.getInstance(AdConfigHolder.getContext()).getDownloadInfo(
                        adInfo.getDownloadId());
            }
            if (downloadInfo != null) {
                long current = downloadInfo.getCurBytes();
                long total = downloadInfo.getTotalBytes();
                if (current > 0 && total > 0) {
                    // Sizes are whole MiB by integer division. For example, 5,767,168 of
                    // 20,971,520 bytes gives 5 and 20, and the percent is 5,767,168 × 100 /
                    // 20,971,520 = 27, truncated from 27.5.
                    completedSize = (int) (current / (1024 * 1024));
                    totalSize = (int) (total / (1024 * 1024));
                    int percent = (int) (current * 100 / total);
                    progressValue = DownloadProgress.computeProgress(downloadInfo.getId(), percent);
                }
            }
        }
        // The dialog is not cancelable, so only its buttons close it. Title, message and positive
        // text may be null when the starter left them empty.
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this).setCancelable(false).setTitle(title).setMessage(message).setPositiveText(positiveText);
        String sizeLimitEvent = decode(82, 97, 2238);
        String progressEvent = decode(97, 120, 759);
        String noticeEvent = decode(120, 128, 8726);
        String complianceEvent = decode(128, 144, 4068);
        String eventName;
        if (dialogType == 7) {
            // Each branch returns without showing anything or reporting when its listener holder
            // is missing. hasPendingDialog then stays unchanged.
            if (ComplianceHolder.getInstance() == null) {
                return;
            }
            builder.setProgressListener(ComplianceHolder.getInstance());
            builder.build().show();
            eventName = complianceEvent;
        } else if (dialogType == 8) {
            if (NoticeHolder.getInstance() == null) {
                return;
            }
            builder.setProgressListener(NoticeHolder.getInstance());
            builder.build().show();
            eventName = noticeEvent;
        } else if (dialogType == 20) {
            // Types 20 and 21 need both a progress and a delete listener, because they also show a
            // negative button.
            if (ProgressHandler.getProgressListener() == null || ProgressHandler.getDeleteListener() == null) {
                return;
            }
            builder.setProgressListener(ProgressHandler.getProgressListener()).setNegativeText(negativeText).setDeleteListener(ProgressHandler.getDeleteListener());
            builder.build().show();
            eventName = progressEvent;
        } else if (dialogType == 21) {
            if (SizeLimitHandler.getProgressListener() == null || SizeLimitHandler.getDeleteListener() == null) {
                return;
            }
            builder.setProgressListener(SizeLimitHandler.getProgressListener()).setNegativeText(negativeText).setDeleteListener(SizeLimitHandler.getDeleteListener());
            builder.build().show();
            eventName = sizeLimitEvent;
        } else {
            eventName = "";
        }
        // Only a dialog that was actually shown reaches here. It records the ad so that onStop can
        // finish once the download completes.
        if (!TextUtils.isEmpty(eventName)) {
            hasPendingDialog = true;
            downloadModel = adInfo;
            JSONObject extrasData = new JSONObject();
            // A JSONException leaves the fields added so far, and the event is still sent with
            // that partial object.
            try {
                extrasData.putOpt(decode(144, 163, 4001), eventName);
                extrasData.putOpt(decode(163, 184, 6060), decode(184, 195, 1235));
                // The progress value is the -1 default when no usable byte counts were found.
                extrasData.putOpt(complianceEvent, progressValue);
                extrasData.putOpt(decode(195, 217, 1440), completedSize);
                extrasData.putOpt(decode(217, 237, 1205), totalSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Types 7 and 8 report under one event name, and types 20 and 21 under another.
            if (TextUtils.equals(eventName, complianceEvent) || TextUtils.equals(eventName, noticeEvent)) {
                AdEventReporter.getInstance().sendV3Event(decode(258, 272, 6898), extrasData, adInfo);
            } else if (TextUtils.equals(eventName, progressEvent) || TextUtils.equals(eventName, sizeLimitEvent)) {
                AdEventReporter.getInstance().sendV3Event(decode(237, 258, 4849), extrasData, adInfo);
            }
        }
    }

    /**
     * Reports an event for the ad, when it is known, then shows the download dialog. Without a
     * primary config it returns before reporting or showing, and the Activity stays open.
     */
    private void showDownloadDialog(long adId, String negativeText) {
        if (DialogConfig.getPrimaryConfig() == null) {
            return;
        }
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(adId);
        if (adInfo != null) {
            // This lookup goes through Downloader by download id only, unlike handleDialogAction,
            // which prefers the task key.
            DownloadInfo downloadInfo = Downloader.getInstance(AdConfigHolder.getContext()).getDownloadInfo(adInfo.getDownloadId());
            JSONObject extrasJson = new JSONObject();
            try {
                // Elapsed milliseconds since the ad's recorded click time.
                extrasJson.putOpt(decode(477, 493, 2304), System.currentTimeMillis() - adInfo.getClickTime());
                extrasJson.putOpt(decode(493, 512, 7283), adInfo.getOpenTime());
                if (downloadInfo != null) {
                    extrasJson.putOpt(decode(512, 527, 3489), downloadInfo.getCurBytes());
                    // Downloaded fraction as a double, with 0.0 when the total is not positive.
                    // For example, 3,145,728 of 12,582,912 bytes gives 0.25, and the next two MiB
                    // fields give 3 and 12.
                    extrasJson.putOpt(decode(527, 543, 4454), downloadInfo.getTotalBytes() > 0 ? (double) downloadInfo.getCurBytes() / downloadInfo.getTotalBytes() : 0.0);
                    extrasJson.putOpt(decode(543, 560, 353), downloadInfo.getTotalBytes());
                    extrasJson.putOpt(decode(560, 582, 11285), (int) (downloadInfo.getCurBytes() / (1024 * 1024)));
                    extrasJson.putOpt(decode(582, 602, 7834), (int) (downloadInfo.getTotalBytes() / (1024 * 1024)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A non-empty negative text marks the titled variant (action 19), which reports
            // through sendV3Event. Action 5 reports through sendEventWithExtraData.
            if (!TextUtils.isEmpty(negativeText)) {
                AdEventReporter.getInstance().sendV3Event(decode(602, 639, 12176),
                        extrasJson, adInfo);
            } else {
                AdEventReporter.getInstance().sendEventWithExtraData(decode(639, 669, 3301), extrasJson, adInfo);
            }
        }

        // Shown even when the ad id is unknown. In that case no event is sent and downloadModel
        // becomes null.
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this).setCancelable(false).setProgressListener(DialogConfig.getPrimaryConfig());
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeText(negativeText).setDeleteListener(DialogConfig.getSecondaryConfig());
        }
        builder.build().show();
        hasPendingDialog = true;
        downloadModel = adInfo;
    }

    private void requestPermissions(final String groupName, String[] permissions) {
        // A missing group or an empty permission list has nothing to ask for, so the Activity
        // finishes immediately.
        if (TextUtils.isEmpty(groupName) || permissions == null || permissions.length <= 0) {
            ApkInstallHelper.finishActivity(this);
            return;
        }
        PermissionCallback permissionCallback = new PermissionCallback() {
            // A weak reference does not keep this Activity from being collected while the request
            // is pending; get() returns null once it is gone.
            private WeakReference<Activity> mActivityRef = new WeakReference<>(TTDelegateActivity.this);

            @Override
            public void onGranted() {
                // Grant and denial go through different tracker calls; only denial passes the
                // denied permission name.
                PermissionTracker.trackRequest(groupName);
                ApkInstallHelper.finishActivity(mActivityRef.get());
            }

            @Override
            public void onDenied(String deniedPermission) {
                PermissionTracker.trackResult(groupName, deniedPermission);
                ApkInstallHelper.finishActivity(mActivityRef.get());
            }
        };
        // Runtime permission prompts exist only from Android 6.0 (M). Below that, permissions are
        // granted at install time, so the code falls through to onGranted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                AdConfigHolder.getAdHandler().requestPermission(this, permissions, permissionCallback);
                // On success the callback decides when to finish. Returning here stops the
                // fallback grant below from running as well.
                return;
            } catch (Exception e) {
                // If the handler throws, the error is reported and the request is treated as
                // granted by the line below.
                AdConfigHolder.getExceptionReporter().reportThrowable(e, decode(445, 462, 10310));
            }
        }
        permissionCallback.onGranted();
    }

    private void openDeepLink(String deepLinkUrl) {
        // Nothing to open for an empty URL, so the Activity finishes at once.
        if (TextUtils.isEmpty(deepLinkUrl)) {
            ApkInstallHelper.finishActivity(this);
            return;
        }
        try {
            Uri uri = Uri.parse(deepLinkUrl);
            // The Intent action, the extra keys and the setting name below all come from the
            // table. The URL is sent both as data and as an extra.
            Intent intent = new Intent(decode(767, 793, 2397));
            intent.setData(uri);
            intent.putExtra(decode(793, 801, 7694), deepLinkUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // CLEAR_TOP is added only when this global download setting flag is on.
            if (DownloadSetting.obtainGlobal().optBugFix(decode(801, 818, 4430))) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            intent.putExtra(decode(818, 840, 692), true);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ApkInstallHelper.finishActivity(this);
        }
    }

    private void openAppIntent(String packageName) {
        // A null result means no launchable Intent was built for the package, so the Activity just
        // finishes.
        Intent intent = DisplayUtils.buildIntent(this, packageName);
        if (intent == null) {
            ApkInstallHelper.finishActivity(this);
            return;
        }
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(decode(370, 392, 10617), true);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ApkInstallHelper.finishActivity(this);
        }
    }

    /**
     * Asks the user to confirm the download of a known ad. An unknown ad id is reported as a
     * message and finishes at once.
     */
    private void showInstallConfirm(long adId) {
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(adId);
        if (adInfo == null) {
            ExceptionReporter.getInstance().reportMessage(decode(272, 311, 11340));
            ApkInstallHelper.finishActivity(this);
            return;
        }
        DialogFactory factory = AdConfigHolder.getDialogFactory();
        AlertBuilder builder = new AlertBuilder(this)
                .setTitle(decode(311, 316, 4075));
        // Falls back to a fixed name from the table when the ad has no app name; the message
        // template receives exactly one argument.
        Object[] formatArgs = {TextUtils.isEmpty(adInfo.getAppName()) ? decode(316, 323, 15) : adInfo.getAppName()};
        factory.showAlert(builder.setMessage(String.format(decode(323, 340, 4097), formatArgs))
                .setPositiveButton(decode(340, 342, 11064))
                .setNegativeButton(decode(342, 344, 167))
                .setCancelable(false).setIcon(DisplayUtils.loadIcon(this, adInfo.getWebUrl())).setListener(new AlertListener() {
            // Separate table for this listener. Inside the listener, decode resolves to the
            // listener's own method, so its slice numbers index this table, not the class table.
            private short[] encodedStrings = {2119, 2123, 2136, 2113, 2127, 2142, 2165, 2117, 2138, 2127, 2116, 2123,
                    2138, 2138, 2165, 2121, 2123, 2116, 2121, 2127, 2118};

            @Override
            public void onPositive(DialogInterface dialog) {
                // Confirming starts the download through the click handler before the dialog
                // closes. Every button then finishes the Activity.
                AdClickHandler.handleSettingDownloadClick(adInfo);
                if (TTDelegateActivity.this != null) {
                    if (!TTDelegateActivity.this.isFinishing()) {
                        // Dismissing only while the Activity is not finishing avoids touching a
                        // dialog whose window is already going away.
                        dialog.dismiss();
                    }
                }
                ApkInstallHelper.finishActivity(TTDelegateActivity.this);
            }

            @Override
            public void onNegative(DialogInterface dialog) {
                // Decline is reported with the ad before closing; cancel below reports nothing.
                AdEventReporter.getInstance().sendEventForModelAlt(decode(0, 21, 2090), adInfo);
                if (TTDelegateActivity.this != null) {
                    if (!TTDelegateActivity.this.isFinishing()) {
                        dialog.dismiss();
                    }
                }
                ApkInstallHelper.finishActivity(TTDelegateActivity.this);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                ApkInstallHelper.finishActivity(TTDelegateActivity.this);
            }

            // XOR-decodes the slice [start, end) of this listener's table with the given key
            private String decode(int start, int end, int key) {
                // Each short is widened to int, XORed with the key, and cast back to char, which
                // keeps the low 16 bits. Negative entries therefore decode correctly too.
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encodedStrings[start + index] ^ key);
                }
                return new String(chars);
            }
        }).setStyle(2).build());
        // Reported after showAlert returns, so the event follows the request to show the dialog.
        AdEventReporter.getInstance().sendEventForModelAlt(decode(344, 370, 3640), adInfo);
    }

    private void showComplianceDialog(long adId) {
        // The dialog gets this Activity and the id; unlike most actions, this path does not finish
        // the Activity itself.
        AppInfoDialog dialog = new AppInfoDialog(this, adId);
        dialog.show();
    }

    // XOR-decodes the slice [start, end) of the class table with the given key
    private static String decode(int start, int end, int key) {
        // The result has end − start characters, so a slice (10, 14) gives four. An end below
        // start throws NegativeArraySizeException, and an end past the table throws
        // ArrayIndexOutOfBoundsException.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedStrings[start + index] ^ key);
        }
        return new String(chars);
    }
}
