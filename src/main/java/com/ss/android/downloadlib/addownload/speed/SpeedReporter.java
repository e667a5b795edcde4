package com.ss.android.downloadlib.addownload.speed;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedReporter {

    private volatile static SpeedReporter instance;
    private static short[] encoded = {};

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

    public void reportDuration(int downloadStartTime, int downloadEndTime, DownloadAdInfo downloadAdInfo) {
        if (downloadAdInfo == null) {
            return;
        }
        DownloadSetting downloadSetting = DownloadSetting.obtain(downloadAdInfo.getModelId());
        boolean speedReportEnable = downloadSetting.optInt(decode(0, 17, 7411), 0) != 0;
        if (!speedReportEnable) {
            return;
        }
        int downloadDuration = downloadEndTime - downloadStartTime;
        boolean needReport = downloadStartTime > 0
                && downloadDuration > downloadSetting.optInt(decode(17, 51, 5253), 500);
        if (!needReport) {
            return;
        }
        JSONObject reportContent = new JSONObject();
        try {
            reportContent.put(decode(51, 68, 7909), downloadDuration);
            reportContent.put(decode(68, 90, 11538), downloadEndTime);
            reportContent.put(decode(90, 101, 7167), 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdEventReporter.getInstance().sendEventWithExtraData(decode(101, 111, 6999), reportContent,
                downloadAdInfo);
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

}
