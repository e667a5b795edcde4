/*
 * Builds and sends ad download analytics events through a lazily created singleton. Each public
 * send method resolves an ad context, either an AdJumpParams or a DownloadAdInfo that it gets from
 * AdJumpInfoManager by download id or DownloadInfo, and puts event-specific fields into a
 * JSONObject. It then hands off, directly or through the thin sendLabelEventWithExtra family, to
 * doSendEvent. doSendEvent merges those fields with a per-ad base object from buildBaseJson,
 * builds a DownloadEventModel and passes it to the download manager held by AdConfigHolder. The
 * failure, start and status events share mutable counters and timestamps on DownloadAdInfo, and
 * AdInfoStore persists them after the start and failure sends.
 */
package com.ss.android.downloadlib.database;

import android.os.Build;

import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.model.DownloadEventModel;
import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.downloadad.api.task.AdDownloadInfo;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.DownloadJsonHelper;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.addownload.speed.AdInfoStore;
import com.ss.android.downloadlib.exception.ExceptionReporter;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.downloadlib.report.AdReporter;
import com.ss.android.socialbase.appdownloader.env.RomDetector;
import com.ss.android.socialbase.appdownloader.notification.PermissionChecker;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state: every method reads what it needs from its arguments, AdJumpInfoManager,
 * AdConfigHolder or the static table, so the single instance only serves as the access point.
 */
public class AdEventReporter {
    // XOR-encoded string table, read through decode()
    private static short[] ENCODED_STRINGS = {3777, 3786, 3794, 3787, 3785, 3786, 3780, 3777, 3834, 3792, 3799, 3785, 5680, 5665,
            5667, 5675, 5665, 5671, 5669, 5663, 5678, 5665, 5677, 5669, 6397, 6386, 6392, 6382, 6387, 6389, 6392, 6339,
            6389, 6386, 6376, 11104, 11133, 11135, 11085, 11132, 11123, 11135, 11127, 11040, 11069, 11071, 11021, 11044,
            11063, 11040, 11041, 11067, 11069, 11068, 1261, 1261, 1277, 1270, 1262, 1271, 1269, 1270, 1272, 1277, 1276,
            1259, 2980, 2999, 2988, 2988, 2983, 2990, 2973, 2998, 3003, 2994, 2983, 5185, 5187, 5202, 5220, 5191, 5205,
            5187, 5228, 5205, 5193, 5192, 3370, 3371, 3328, 3379, 3360, 3371, 3377, 3429, 3361, 3364, 3377, 3364, 3429,
            3371, 3376, 3369, 3369, 3112, 3113, 3074, 3121, 3106, 3113, 3123, 3175, 3082, 3112, 3107, 3106, 3115, 3077,
            3112, 3135, 3175, 3113, 3112, 3123, 3089, 3110, 3115, 3118, 3107, 7294, 7286, 7289, 7294, 7295, 7294, 7295,
            7236, 7290, 7295, 144, 145, 186, 137, 154, 145, 139, 7405, 7419, 7408, 7418, 7386, 7409, 7401, 7408, 7410,
            7409, 7423, 7418, 7384, 7423, 7415, 7410, 7419, 7418, 7387, 7400, 7419, 7408, 7402, 7358, 7408, 7423, 7402,
            7415, 7400, 7419, 7379, 7409, 7418, 7419, 7410, 7358, 7408, 7403, 7410, 7410, 8177, 8182, 8190, 8187, 8136,
            8164, 8163, 8182, 8163, 8162, 8164, 12138, 12141, 12133, 12128, 12115, 12129, 12159, 12139, 1482, 1473,
            1497, 1472, 1474, 1473, 1487, 1482, 1521, 1480, 1487, 1479, 1474, 1483, 1482, 1521, 1498, 1479, 1475, 1483,
            1501, 1042, 1049, 1025, 1048, 1050, 1049, 1047, 1042, 1065, 1030, 1043, 1028, 1045, 1043, 1048, 1026, 5583,
            5574, 5588, 5624, 5588, 5570, 5577, 5571, 5624, 5571, 5576, 5584, 5577, 5579, 5576, 5574, 5571, 5624, 5569,
            5574, 5582, 5579, 5570, 5571, 5624, 5569, 5582, 5577, 5574, 5579, 5579, 5598, 7671, 7661, 7617, 7659, 7662,
            7674, 7679, 7658, 7675, 7617, 7674, 7665, 7657, 7664, 7666, 7665, 7679, 7674, 1930, 1921, 1945, 1920, 1922,
            1921, 1935, 1930, 1969, 1928, 1935, 1927, 1922, 1931, 1930, 2997, 2979, 2984, 2978, 2949, 2986, 2991, 2981,
            2989, 2947, 2992, 2979, 2984, 2994, 3046, 2955, 2985, 2978, 2979, 2986, 2948, 2985, 3006, 3046, 2984, 2985,
            2994, 2960, 2983, 2986, 2991, 2978, 10807, 10808, 10813, 10807, 10815, 8052, 8063, 8039, 8062, 8060, 8063,
            8049, 8052, 8015, 8051, 8060, 8057, 8051, 8059, 8015, 8036, 8041, 8032, 8053, 6524, 6505, 6526, 6497, 6501,
            6527, 6527, 6501, 6499, 6498, 6483, 6498, 6499, 6520, 6501, 6506, 6501, 6511, 6509, 6520, 6501, 6499, 6498,
            11462, 11469, 11484, 11487, 11463, 11482, 11459, 11511, 11465, 11486, 11465, 11457, 11460, 11465, 11466,
            11460, 11469, 5094, 5104, 5115, 5105, 5072, 5091, 5104, 5115, 5089, 5045, 5080, 5114, 5105, 5104, 5113,
            5079, 5114, 5101, 5045, 5115, 5114, 5089, 5059, 5108, 5113, 5116, 5105, 300, 295, 319, 294, 292, 295, 297,
            300, 279, 315, 299, 301, 294, 301, 2139, 2132, 2129, 2139, 2131, 2151, 2129, 2134, 2123, 2124, 2137, 2132,
            2132, 2151, 2152, 2157, 2151, 2159, 2139, 2151, 2155, 2154, 2160, 2157, 2154, 2161, 2145, 10915, 10924,
            10921, 10915, 10923, 10911, 10928, 10913, 10933, 10931, 10917, 250, 245, 240, 250, 242, 198, 234, 237, 248,
            235, 237, 11840, 11847, 11868, 11841, 11858, 11860, 11862, 11884, 11863, 11862, 11869, 11850, 7150, 7141,
            7165, 7140, 7142, 7141, 7147, 7150, 7125, 7166, 7139, 7143, 7151, 10455, 10448, 10456, 10461, 10478, 10434,
            10437, 10448, 10437, 10436, 10434, 5907, 5908, 5916, 5913, 5930, 5912, 5894, 5906, 1740, 1735, 1759, 1734,
            1732, 1735, 1737, 1740, 1783, 1742, 1737, 1729, 1732, 1741, 1740, 2932, 2914, 2921, 2915, 2902, 2930, 2926,
            2916, 2924, 2886, 2935, 2935, 2882, 2929, 2914, 2921, 2931, 2855, 2890, 2920, 2915, 2914, 2923, 2885, 2920,
            2943, 2855, 2921, 2920, 2931, 2897, 2918, 2923, 2926, 2915, 5399, 5404, 5380, 5405, 5407, 5404, 5394, 5399,
            5420, 5392, 5407, 5402, 5392, 5400, 5420, 5383, 5386, 5379, 5398, 5141, 5140, 5140, 5121, 5149, 5144, 5151,
            5146, 5166, 5120, 5124, 5144, 5138, 5146, 5136, 5121, 5121, 5166, 5122, 5124, 5138, 5138, 5140, 5122, 5122,
            5152, 5153, 5153, 5172, 5160, 5165, 5162, 5167, 5147, 5173, 5169, 5165, 5159, 5167, 5157, 5172, 5172, 5147,
            5154, 5157, 5165, 5160, 5153, 5152, 7570, 7577, 7553, 7576, 7578, 7577, 7575, 7570, 7593, 7556, 7571, 7557,
            7555, 7579, 7571, 7161, 7166, 7158, 7155, 7104, 7148, 7147, 7166, 7147, 7146, 7148, 1318, 1313, 1321, 1324,
            1311, 1325, 1331, 1319, 1577, 1570, 1594, 1571, 1569, 1570, 1580, 1577, 1554, 1579, 1580, 1572, 1569, 1576,
            1577, 1554, 1593, 1572, 1568, 1576, 1598, 906, 897, 921, 896, 898, 897, 911, 906, 945, 926, 907, 924, 909,
            907, 896, 922, 12016, 12027, 12003, 12026, 12024, 12027, 12021, 12016, 11979, 12007, 12000, 12021, 12000,
            12001, 12007, 7296, 7325, 7321, 7313, 7339, 7314, 7302, 7323, 7321, 7339, 7303, 7296, 7317, 7302, 7296,
            7339, 7312, 7323, 7299, 7322, 7320, 7323, 7317, 7312, 820, 809, 813, 805, 799, 806, 818, 815, 813, 799, 804,
            815, 823, 814, 812, 815, 801, 804, 799, 818, 805, 819, 821, 813, 805, 6960, 6954, 6918, 6956, 6953, 6973,
            6968, 6957, 6972, 6918, 6973, 6966, 6958, 6967, 6965, 6966, 6968, 6973, 10266, 10264, 10263, 10278, 10250,
            10257, 10262, 10254, 10278, 10263, 10262, 10253, 10256, 10271, 10256, 10266, 10264, 10253, 10256, 10262,
            10263, 12223, 12214, 12196, 12168, 12196, 12210, 12217, 12211, 12168, 12211, 12216, 12192, 12217, 12219,
            12216, 12214, 12211, 12168, 12209, 12214, 12222, 12219, 12210, 12211, 12168, 12209, 12222, 12217, 12214,
            12219, 12219, 12206, 3359, 3348, 3340, 3349, 3351, 3348, 3354, 3359, 3364, 3352, 3354, 3349, 3352, 3358,
            3351, 1576, 1598, 1589, 1599, 1550, 1589, 1586, 1583, 1570, 1566, 1581, 1598, 1589, 1583, 1659, 1558, 1588,
            1599, 1598, 1591, 1561, 1588, 1571, 1659, 1589, 1588, 1583, 1549, 1594, 1591, 1586, 1599, 5527, 5516, 5515,
            5526, 5531, 5565, 5518, 5507, 5504, 5511, 5518, 1020, 1012, 1019, 1020, 1021, 1020, 1021, 966, 1016, 1021,
            5291, 5291, 5307, 5296, 5288, 5297, 5299, 5296, 5310, 5307, 5306, 5293, 5248, 5290, 5297, 5302, 5291, 5286,
            1512, 1519, 1522, 1525, 1504, 1517, 1517, 1502, 1511, 1512, 1519, 1512, 1522, 1513};

    /**
     * Returns the one instance held by InstanceHolder. The holder class is initialized on the
     * first call here, so the object is created lazily and only once, even if several threads make
     * the first call at the same time.
     */
    public static AdEventReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Private so that InstanceHolder is the only place an instance is created.
     */
    private AdEventReporter() {
    }

    private static class InstanceHolder {
        private static AdEventReporter INSTANCE = new AdEventReporter();
    }

    /**
     * Reports a click on an ad's download entry. A from value of 1 picks the item-click tag and
     * any other value picks the button-click tag. Nothing is sent when the jump params are invalid
     * (that case is reported to ExceptionReporter) or when the event config disables click events.
     */
    public void sendClickEvent(long downloadId, int from) {
        AdJumpParams params = AdJumpInfoManager.getInstance().getJumpParams(downloadId);
        if (params.isInvalid()) {
            ExceptionReporter.getInstance().reportMessage(decode(308, 340, 3014));
            return;
        }
        if (!params.eventConfig.isEnableClickEvent()) {
            return;
        }
        DownloadEventConfig config = params.eventConfig;
        String adTag = from == 1 ? config.getClickItemTag() : config.getClickButtonTag();
        String defaultLabel = decode(340, 345, 10836);
        // firstValid falls back to the decoded default label when the config's click label is not
        // usable, and the equality check further down detects that case.
        String adLabel = DisplayUtils.firstValid(new String[]{params.eventConfig.getClickLabel(), defaultLabel});
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt(decode(345, 364, 7952), from);
            // Boolean flags use 1 for yes and 2 for no rather than 0 and 1, so notifications
            // turned off yield 2. Every boolean-derived flag in this class uses the same 1/2
            // encoding.
            extra.putOpt(decode(364, 387, 6412), PermissionChecker.isNotificationEnabled() ? 1 : 2);
            extra.putOpt(decode(387, 404, 11432), DownloadUtils.isNetworkConnected(AdConfigHolder.getContext()) ? 1 : 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendLabelEventWithExtra(adTag, adLabel, extra, params);
        // The record, keyed by downloadId with the model's log extra, is saved only when the
        // default label was used and a model exists. A custom configured label skips it. The send
        // comes first, so the record is written whether or not the event reached a download
        // manager.
        if (defaultLabel.equals(adLabel) && params.model != null) {
            RecordStore.getInstance().saveRecord(downloadId, params.model.getLogExtra());
        }
    }

    /**
     * Reports a user action on a download, and the action code chooses both the label and the
     * extra fields. Code 1 uses the storage-deny label, 2 click start with ad download info, 3
     * click pause with progress, 4 click continue with base download info, and 5 click install
     * with app settings and extra info. Any other code leaves the label null and still sends. This
     * method passes type 1 to doSendEvent, so its event source is 1 instead of the default 2.
     */
    public void sendDownloadActionEvent(long downloadId, int action, DownloadInfo downloadInfo) {
        AdJumpParams params = AdJumpInfoManager.getInstance().getJumpParams(downloadId);
        if (params.isInvalid()) {
            ExceptionReporter.getInstance().reportMessage(decode(404, 431, 5013));
            return;
        }
        String label = null;
        JSONObject extra = new JSONObject();
        Integer atfTag = params.getDownloadId();
        // The params' download id is added before the switch, so it is present for every action
        // code, including unknown ones.
        DisplayUtils.putSafely(extra, decode(431, 445, 328), atfTag);
        switch (action) {
            case 1:
                label = DisplayUtils.firstValid(new String[]{params.eventConfig.getStorageDenyLabel(), decode(494, 506, 11827)});
                break;
            case 2:
                label = DisplayUtils.firstValid(new String[]{params.eventConfig.getClickStartLabel(), decode(483, 494, 153)});
                AdReporter.putAdDownloadInfo(downloadInfo, extra);
                break;
            case 3:
                label = DisplayUtils.firstValid(new String[]{params.eventConfig.getClickPauseLabel(), decode(472, 483, 10944)});
                AdReporter.putDownloadProgress(downloadInfo, extra);
                break;
            case 4:
                label = DisplayUtils.firstValid(new String[]{params.eventConfig.getClickContinueLabel(), decode(458, 472, 2052)});
                AdReporter.putBaseDownloadInfo(downloadInfo, extra);
                break;
            case 5:
                label = DisplayUtils.firstValid(new String[]{params.eventConfig.getClickInstallLabel(), decode(445, 458, 2104)});
                // Failures while gathering install details are swallowed so the install click is
                // still reported, with only the fields added before the failure. A null
                // downloadInfo skips both helpers.
                try {
                    if (downloadInfo != null) {
                        AdReporter.putAppSettings(extra, downloadInfo.getId());
                        DownloadJsonHelper.putExtraInfo(extra, downloadInfo);
                    }
                } catch (Throwable throwable) {
                }
                break;
        }
        // A modelId of 0 makes doSendEvent take the event's ext value from the ad's preload time.
        doSendEvent(null, label, extra, 0, 1, params);
    }

    /**
     * Shortcut for action codes that have no DownloadInfo. The helpers in cases 2 to 4 then
     * receive null, and case 5 skips its extra fields.
     */
    public void sendDownloadActionByType(long downloadId, int type) {
        sendDownloadActionEvent(downloadId, type, null);
    }

    /**
     * This is the only sender that passes a caller-chosen modelId. A positive value becomes the
     * event's ext value, while 0 or less falls back to the preload time: modelId 42 sends 42, and
     * 0 sends getPreloadTime(). Type 0 gives event source 2.
     */
    public void sendLabelEvent(String label, int modelId, AdJumpParams modelParam) {
        doSendEvent(null, label, null, modelId, 0, modelParam);
    }

    /**
     * Reports the result of opening an app, chosen by isSuccess between two labels, but only for
     * ads whose model has a quick app model. Other ads are ignored without any report. Before
     * sending, an AdDownloadModel is switched to funnel type 3, which changes the model object
     * held by the params.
     */
    public void sendOpenAppEvent(long downloadId, boolean isSuccess, int from) {
        AdJumpParams params = AdJumpInfoManager.getInstance().getJumpParams(downloadId);
        if (params.isInvalid()) {
            ExceptionReporter.getInstance().reportMessage(decode(553, 588, 2823));
            return;
        }
        DownloadModel model = params.model;
        if (model.getQuickAppModel() == null) {
            return;
        }
        if (params.model instanceof AdDownloadModel) {
            ((AdDownloadModel) params.model).setFunnelType(3);
        }
        String label = isSuccess ? decode(607, 632, 5233) : decode(632, 656, 5188);
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt(decode(588, 607, 5491), from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEventWithExtraData(label, extra, params);
    }

    /**
     * Unlike the other id-based senders, this one does not check params.isInvalid(). Invalid
     * params reach doSendEvent, which reports and drops them. The first field is always 0, and the
     * error code and message are added only for a non-null exception.
     */
    public void sendErrorEvent(long downloadId, BaseException exception) {
        AdJumpParams params = AdJumpInfoManager.getInstance().getJumpParams(downloadId);
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt(decode(506, 519, 7050), 0);
            if (exception != null) {
                extra.putOpt(decode(519, 530, 10417), exception.getErrorCode());
                extra.putOpt(decode(530, 538, 6005), exception.getErrorMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEventWithExtraData(decode(538, 553, 1704), extra, params);
    }

    /**
     * Stamps the ad's end time with the current time, sends the event with base download info,
     * then persists the updated DownloadAdInfo through AdInfoStore. sendDownloadStatusEvent later
     * subtracts this timestamp from its own current time. Does nothing for downloads with no
     * DownloadAdInfo. Any Throwable is printed rather than thrown, which also skips the store
     * update.
     */
    public void sendDownloadStartEvent(DownloadInfo info) {
        DownloadAdInfo downloadAdInfo = AdJumpInfoManager.getInstance().getAdInfo(info);
        if (downloadAdInfo == null) {
            return;
        }
        try {
            JSONObject extra = new JSONObject();
            AdReporter.putBaseDownloadInfo(info, extra);
            downloadAdInfo.setEndTime(System.currentTimeMillis());
            sendLabelEventWithExtra(downloadAdInfo.getDownloadUrl(), decode(656, 671, 7670), extra, downloadAdInfo);
            AdInfoStore.getInstance().update(downloadAdInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a fixed label with the caller's JSON, tagged with the ad's download URL. modelParam
     * must be non-null, because its URL is read before doSendEvent's null check.
     */
    public void sendEventWithObject(JSONObject extra, DownloadAdInfo modelParam) {
        sendLabelEventWithExtra(modelParam.getDownloadUrl(), decode(948, 962, 1409), extra, modelParam);
    }

    /**
     * Sends a status snapshot unless info is null, the download has no DownloadAdInfo, or the ad's
     * downloadStarted flag is already set. The snapshot includes values written earlier by other
     * senders: the retry count and extra tag, which sendDownloadFailEvent sets from the last
     * error, the click count, and the end time stamped by sendDownloadStartEvent.
     */
    public void sendDownloadStatusEvent(DownloadInfo info, BaseException exception) {
        if (info == null) {
            return;
        }
        DownloadAdInfo downloadAdInfo = AdJumpInfoManager.getInstance().getAdInfo(info);
        if (downloadAdInfo == null) {
            return;
        }
        if (downloadAdInfo.downloadStarted.get()) {
            return;
        }
        String label = decode(862, 877, 3451);
        JSONObject extra = new JSONObject();
        try {
            DownloadJsonHelper.putInfo(extra, info);
            extra.putOpt(decode(671, 682, 7071), downloadAdInfo.getRetryCount());
            extra.putOpt(decode(682, 690, 1344), downloadAdInfo.getExtraTag());
            extra.put(decode(690, 711, 1613), downloadAdInfo.getClickCount());
            // The progress ratio is added only for a positive total: 250 of 1000 bytes gives 0.25.
            // With a zero total the division would yield NaN or Infinity, which JSONObject.put
            // rejects with a JSONException that would skip all later fields.
            if (info.getTotalBytes() > 0) {
                extra.put(decode(711, 727, 1006), (double) info.getCurBytes() / info.getTotalBytes());
            }
            extra.put(decode(727, 742, 11924), info.getRealStatus());
            long curTime = System.currentTimeMillis();
            long startTime = downloadAdInfo.getStartTime();
            // Each elapsed time is added only when its timestamp was set (positive). If the end
            // time was stamped at 10,000 ms and now is 13,500 ms, the second value is 3,500.
            if (startTime > 0) {
                extra.put(decode(742, 766, 7412), curTime - startTime);
            }
            long endTimeStamp = downloadAdInfo.getEndTime();
            if (endTimeStamp > 0) {
                extra.put(decode(766, 791, 832), curTime - endTimeStamp);
            }
            extra.put(decode(791, 809, 7001), downloadAdInfo.isJumped() ? 1 : 2);
            extra.put(decode(809, 830, 10361), PermissionChecker.isNotificationEnabled() ? 1 : 2);
            extra.put(decode(830, 862, 12247), downloadAdInfo.installFinished.get() ? 1 : 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendLabelEventWithExtra(downloadAdInfo.getDownloadUrl(), label, extra,
                downloadAdInfo);
    }

    /**
     * Handles a download failure. Nothing happens for null info, a missing DownloadAdInfo
     * (reported to ExceptionReporter) or an ad whose downloadStarted flag is set. Otherwise it
     * stores the exception's code and message on the ad as retry count and extra tag, bumps the
     * click count, sends the event and persists the ad, so a later sendDownloadStatusEvent reports
     * these values.
     */
    public void sendDownloadFailEvent(DownloadInfo info, BaseException exception) {
        if (info == null) {
            return;
        }
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(info);
        if (adInfo == null) {
            ExceptionReporter.getInstance().reportMessage(decode(147, 187, 7326));
            return;
        }
        if (adInfo.downloadStarted.get()) {
            return;
        }
        String serviceName = decode(293, 308, 2030);
        JSONObject extra = new JSONObject();
        try {
            AdReporter.putBaseDownloadInfo(info, extra);
            DownloadJsonHelper.putInfo(extra, info);
            // Without an exception, the code and message stored by an earlier failure stay on the
            // ad unchanged.
            if (exception != null) {
                extra.putOpt(decode(187, 198, 8087), exception.getErrorCode());
                extra.putOpt(decode(198, 206, 12044), exception.getErrorMessage());
                adInfo.setRetryCount(exception.getErrorCode());
                adInfo.setExtraTag(exception.getErrorMessage());
            }
            // The count is incremented before it is read, so the reported value already includes
            // this call's increment.
            adInfo.incrementClickCount();
            extra.put(decode(206, 227, 1454), adInfo.getClickCount());
            // Uses the same positive-total guard as sendDownloadStatusEvent, to avoid a non-finite
            // ratio.
            if (info.getTotalBytes() > 0) {
                extra.put(decode(227, 243, 1142), (double) info.getCurBytes() / info.getTotalBytes());
            }
            extra.put(decode(243, 275, 5543), adInfo.installFinished.get() ? 1 : 2);
            AdReporter.putAdModelInfo(adInfo, extra);
            extra.put(decode(275, 293, 7582), adInfo.isJumped() ? 1 : 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendLabelEventWithExtra(adInfo.getDownloadUrl(),
                serviceName, extra, adInfo);
        // The record is stored after the event is sent, the same order as in sendDownloadStartEvent.
        AdInfoStore.getInstance().update(adInfo);
    }

    /**
     * Sends the label as a v3 event with no extra fields for the given ad context.
     */
    public void sendEventForModel(String label, AdDownloadInfo modelParam) {
        sendV3Event(label, null, modelParam);
    }

    /**
     * Resolves the ad context for a download id, preferring a stored DownloadAdInfo and falling
     * back to jump params. Invalid jump params are reported and nothing is sent.
     */
    public void sendEventById(String label, JSONObject extra, long downloadId) {
        DownloadAdInfo modelParam = AdJumpInfoManager.getInstance().getAdInfo(downloadId);
        if (modelParam != null) {
            sendV3Event(label, extra, modelParam);
            return;
        }
        AdJumpParams params = AdJumpInfoManager.getInstance().getJumpParams(downloadId);
        if (params.isInvalid()) {
            ExceptionReporter.getInstance().reportMessage(decode(877, 909, 1627));
            return;
        }
        sendV3Event(label, extra, params);
    }

    /**
     * The caller's event name is not used as the label. It is put under a fixed key in a new JSON
     * object, merged with extra, and sent with a fixed tag and label. Every v3 event therefore
     * shares one tag and label and differs only in its ext JSON.
     */
    public void sendV3Event(String event, JSONObject extra, AdDownloadInfo adModel) {
        JSONObject eventJson = new JSONObject();
        DisplayUtils.putSafely(eventJson, decode(909, 920, 5602), event);
        JSONObject merged = DisplayUtils.mergeJson(extra, eventJson);
        sendLabelEventWithExtra(decode(920, 930, 921), decode(930, 948, 5343), merged, adModel);
    }

    /**
     * Builds fresh AdJumpParams from the given model, config and controller instead of looking
     * them up by id. model must be non-null, because its id is read first.
     */
    public void sendEventWithConfig(String label, DownloadModel model,
                                    DownloadEventConfig event, DownloadController downloadController) {
        AdJumpParams modelParams = new AdJumpParams(model.getId(), model, event, downloadController);
        sendEventForModelAlt(label, modelParams);
    }

    /**
     * Uses the same lookup order as sendEventById but skips the validity check; invalid jump
     * params are caught later by doSendEvent.
     */
    public void sendEventByIdWithTag(String label, long downloadId) {
        DownloadAdInfo adInfo = AdJumpInfoManager.getInstance().getAdInfo(downloadId);
        if (adInfo != null) {
            sendEventForModelAlt(label, adInfo);
            return;
        }
        AdJumpParams params = AdJumpInfoManager.getInstance().getJumpParams(downloadId);
        sendEventForModelAlt(label, params);
    }

    /**
     * Forwards with no tag and no extra, so doSendEvent uses the ad's download URL as the tag.
     */
    public void sendEventForModelAlt(String label, AdDownloadInfo modelParam) {
        sendLabelEventForModel(null, label, modelParam);
    }

    /**
     * Passes a null tag, so the tag comes from the ad's download URL or the fixed default.
     */
    public void sendEventWithExtraData(String tag, JSONObject extra, AdDownloadInfo modelParam) {
        sendLabelEventWithExtra(null, tag, extra, modelParam);
    }

    /**
     * A null tag here also falls back to the ad's download URL, then to the fixed default, inside
     * doSendEvent.
     */
    public void sendLabelEventForModel(String tag, String label, AdDownloadInfo modelParam) {
        sendLabelEventWithExtra(tag, label, null, modelParam);
    }

    /**
     * Every sending path in this class ends here or calls doSendEvent directly. This form fixes
     * modelId and type at 0, so the event source becomes 2 and the ext value comes from the
     * preload time.
     */
    public void sendLabelEventWithExtra(String tag, String label, JSONObject extra, AdDownloadInfo modelParam) {
        doSendEvent(tag, label, extra, 0, 0, modelParam);
    }

    /**
     * Rejects a null info, or an AdJumpParams whose isInvalid() is true, with a report to
     * ExceptionReporter. Otherwise it builds one DownloadEventModel and dispatches it. The tag
     * falls back from the given tag to the ad's download URL and then to a fixed default. Type 1
     * gives event source 1 and type 0 gives 2, and a positive modelId replaces the preload time as
     * the ext value. Any exception during building or dispatch is reported with a fixed message
     * instead of propagating.
     */
    private void doSendEvent(String tag, String label, JSONObject extra, long modelId, int type, AdDownloadInfo info) {
        if (info == null) {
            ExceptionReporter.getInstance().reportMessage(decode(88, 105, 3397));
            return;
        }
        if ((info instanceof AdJumpParams && ((AdJumpParams) info).isInvalid())) {
            ExceptionReporter.getInstance().reportMessage(decode(105, 130, 3143));
            return;
        }
        try {
            // The base object is rebuilt for every event, so its SDK, ROM and device fields
            // reflect the moment of sending.
            DownloadEventModel downloadModel = new DownloadEventModel.Builder()
                    .setTag(DisplayUtils.firstValid(new String[]{tag,
                            info.getDownloadUrl(), decode(130, 140, 7195)})).setLabel(label).setLogExtra(info.getLogExtra())
                    .setEnableV3Event(info.isEnableV3Event()).setEnableNewActivity(info.isEnableNewActivity())
                    .setExtValue(modelId > 0 ? modelId : info.getPreloadTime())
                    .setSourceType(info.getSourceType()).setDownloadMode(info.getDownloadMode())
                    .setExtJson(DisplayUtils.mergeJsonArray(new JSONObject[]{buildBaseJson(info), extra}))
                    .setEnableInterceptor(info.isEnableInterceptor()).setModelType(info.getModelType())
                    .setEventSource(type > 0 ? type : 2).setEnableBackDialog(info.isEnableBackDialog()).build();
            dispatchDownloadModel(downloadModel);
        } catch (Exception e) {
            ExceptionReporter.getInstance().reportThrowable(e, decode(140, 147, 255));
        }
    }

    /**
     * Collects fields common to every event: the ad's extra and log JSON, then ad id, package
     * name, SDK level, ROM name and raw value, a constant 1, and the extra type. An extra type of
     * 2 adds package info, and a checked ROM adds device info. putOpt skips null values, so a
     * missing package name is left out rather than failing. Any other exception is reported, and
     * the fields added so far are still returned.
     */
    private JSONObject buildBaseJson(AdDownloadInfo model) {
        JSONObject baseObject = new JSONObject();
        try {
            DisplayUtils.mergeJson(model.getExtraJson(), baseObject);
            DisplayUtils.mergeJson(model.getLogJson(), baseObject);
            baseObject.putOpt(decode(0, 12, 3749), model.getAdId());
            baseObject.putOpt(decode(12, 24, 5696), model.getPackageName());
            baseObject.putOpt(decode(24, 35, 6300), Build.VERSION.SDK_INT);
            baseObject.putOpt(decode(35, 43, 11026), RomDetector.getRomName());
            baseObject.putOpt(decode(43, 54, 11090), RomDetector.getRomRawValue());
            baseObject.putOpt(decode(54, 66, 1177), 1);
            baseObject.putOpt(decode(66, 77, 3010), model.getExtraType());
            if (model.getExtraType() == 2) {
                AdReporter.putPackageInfo(baseObject, model);
            }
            if (RomDetector.isCheckedRom()) {
                AdReporter.putDeviceInfo(baseObject);
            }
        } catch (Exception e) {
            AdConfigHolder.getExceptionReporter().reportThrowable(e, decode(77, 88, 5158));
        }
        return baseObject;
    }

    /**
     * Events are dropped silently when no download manager is configured. V3 events go to
     * startDownload and all others to resumeDownload on that manager.
     */
    private void dispatchDownloadModel(DownloadEventModel downloadModel) {
        if (AdConfigHolder.getDownloadManager() == null) {
            return;
        }
        if (downloadModel.isV3Event()) {
            AdConfigHolder.getDownloadManager().startDownload(downloadModel);
        } else {
            AdConfigHolder.getDownloadManager().resumeDownload(downloadModel);
        }
    }

    // Decodes the characters ENCODED_STRINGS[start, end) by XOR with key
    private static String decode(int start, int end, int key) {
        // end must not be below start, or the array size is negative, and end must not pass the
        // table length. Each slice yields end - start characters, so decode(340, 345, key) gives a
        // five-character string.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED_STRINGS[start + index] ^ key);
        }
        return new String(chars);
    }

}
