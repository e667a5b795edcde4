/*
 * Reports how long an ad download took, as a single event through AdEventReporter, when a
 * per-download setting enables it and the duration is long enough. reportDuration reads both the
 * switch and the minimum duration from DownloadSetting. It then sends the duration, the end time
 * and a fixed value of 1 under keys decoded from the table. The class is a lazily built singleton.
 */
package com.ss.android.downloadlib.addownload.speed;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedReporter {

    /**
     * volatile so the double-checked getInstance publishes a fully constructed object.
     */
    private volatile static SpeedReporter instance;
    private static short[] encoded = {7297, 7318, 7299, 7324, 7297, 7303, 7340, 7301, 7318, 7297, 7340, 7316,
            7314, 7299, 7340, 7324, 7325, 5367, 5344, 5365, 5354, 5367, 5361, 5338, 5363, 5344, 5367, 5366,
            5356, 5354, 5355, 5338, 5346, 5348, 5365, 5338, 5361, 5357, 5367, 5344, 5366, 5357, 5354, 5353,
            5345, 5338, 5363, 5348, 5353, 5360, 5344, 7827, 7808, 7831, 7830, 7820, 7818, 7819, 7866, 7814,
            7818, 7809, 7808, 7866, 7809, 7820, 7811, 7811, 11643, 11644, 11617, 11622, 11635, 11646, 11646,
            11639, 11638, 11597, 11620, 11639, 11616, 11617, 11643, 11645, 11644, 11597, 11633, 11645, 11638,
            11639, 7062, 7052, 7072, 7053, 7066, 7055, 7056, 7053, 7051, 7066, 7067, 6945, 6962, 6949, 6920,
            6946, 6951, 6963, 6966, 6947, 6962};

    private SpeedReporter() {
    }

    public static SpeedReporter getInstance() {
        if (instance == null) {
            synchronized (SpeedMonitor.class) {
                if (instance == null) {
                    instance = new SpeedReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Returns without reporting when the ad info is null, the switch is 0 or unset, the start time
     * is not positive, or the duration is at most the threshold.
     */
    public void reportDuration(int downloadStartTime, int downloadEndTime, DownloadAdInfo downloadAdInfo) {
        if (downloadAdInfo == null) {
            return;
        }
        DownloadSetting downloadSetting = DownloadSetting.obtain(downloadAdInfo.getDownloadId());
        // Any non-zero value enables reporting, unlike the exactly-1 flags in the handler classes.
        boolean speedReportEnable = downloadSetting.optInt(decode(0, 17, 7411), 0) != 0;
        if (!speedReportEnable) {
            return;
        }
        // Plain int subtraction in whatever unit the caller passes; for example, start 1000 and
        // end 1700 give 700.
        int downloadDuration = downloadEndTime - downloadStartTime;
        // A start of 0 or below skips the report; with the default threshold of 500, the 700 above
        // is reported and a duration of exactly 500 is not.
        boolean needReport = downloadStartTime > 0
                && downloadDuration > downloadSetting.optInt(decode(17, 51, 5253), 500);
        if (!needReport) {
            return;
        }
        JSONObject reportContent = new JSONObject();
        try {
            reportContent.put(decode(51, 68, 7909), downloadDuration);
            reportContent.put(decode(68, 90, 11538), downloadEndTime);
            // A constant 1 is always sent under the third key.
            reportContent.put(decode(90, 101, 7167), 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent with sendEventWithExtraData rather than the sendV3Event call used by the handlers.
        AdEventReporter.getInstance().sendEventWithExtraData(decode(101, 111, 6999), reportContent,
                downloadAdInfo);
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            // Output char i is table entry start+i XORed with key, over [start, end).
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

}
