package com.ss.android.downloadlib.addownload.handler;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentDownloadChecker implements DownloadHandler {

    private static short[] encoded = {};

    @Override
    public boolean handle(DownloadAdInfo downloadAdInfo, int code, Callback callback) {
        if (downloadAdInfo == null) {
            return false;
        }
        boolean handled = false;
        boolean enable = isEnabled(downloadAdInfo.getModelId());
        if (!enable) {
            return false;
        }
        long lastClickTime = downloadAdInfo.getClickTime();
        long now = System.currentTimeMillis();
        long timeWindow = getTimeWindow(downloadAdInfo.getModelId());
        long timeInterval = now - lastClickTime;
        //当前时间减去点击操作时间不超过规定时间，上报事件并拦截
        if (timeInterval <= timeWindow) {
            JSONObject extra = new JSONObject();
            try {
                extra.putOpt(decode(81, 100, 2923), decode(100, 113, 10780));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AdEventReporter.getInstance().sendV3Event(decode(113, 127, 247), extra, downloadAdInfo);
            handled = true;

        }
        return handled;
    }

    private long getTimeWindow(int modelId) {
        return DownloadSetting.obtain(modelId).optInt(decode(44, 81, 3860), 300);
    }

    private boolean isEnabled(int modelId) {
        return DownloadSetting.obtain(modelId).optInt(decode(0, 44, 6120), 0) == 1;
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
