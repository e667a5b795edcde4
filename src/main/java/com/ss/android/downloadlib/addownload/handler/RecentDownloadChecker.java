/*
 * Stops an ad download click from going further when it arrives within a configured time window of
 * the click time stored on the ad, and reports a v3 event instead. Both the on/off flag and the
 * window come from the per-download DownloadSetting, so handle does nothing unless the flag is
 * exactly 1. A true result ends DownloadHandlerChain.dispatch at this handler.
 */
package com.ss.android.downloadlib.addownload.handler;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.database.AdEventReporter;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentDownloadChecker implements DownloadHandler {

    private static short[] encoded = {6017, 6022, 6044, 6029, 6042, 6027, 6029, 6040, 6044, 6071, 6040, 6025,
            6045, 6043, 6029, 6071, 6025, 6030, 6044, 6029, 6042, 6071, 6042, 6029, 6027, 6029, 6022, 6044,
            6071, 6027, 6020, 6017, 6027, 6019, 6071, 6043, 6047, 6017, 6044, 6027, 6016, 6071, 6023, 6022,
            3942, 3953, 3959, 3953, 3962, 3936, 3915, 3959, 3960, 3965, 3959, 3967, 3915, 3965, 3962, 3936,
            3953, 3942, 3959, 3953, 3940, 3936, 3915, 3936, 3965, 3961, 3953, 3915, 3939, 3965, 3962, 3952,
            3963, 3939, 3915, 3961, 3943, 2818, 2821, 2847, 2830, 2841, 2824, 2830, 2843, 2847, 2868, 2847,
            2834, 2843, 2830, 2868, 2821, 2826, 2822, 2830, 10862, 10873, 10879, 10873, 10866, 10856, 10819,
            10879, 10864, 10869, 10879, 10871, 10863, 135, 150, 130, 132, 146, 168, 152, 135, 131, 158, 154,
            158, 132, 146};

    /**
     * Returns true only when the check is enabled and now minus getClickTime() is at most the
     * window, compared directly against the millisecond difference. For example, a click 200 ms
     * ago with the default 300 is handled and one 400 ms ago is not. A click time of 0 gives a
     * huge interval, so the click falls through.
     */
    @Override
    public boolean handle(DownloadAdInfo downloadAdInfo, int code, Callback callback) {
        if (downloadAdInfo == null) {
            return false;
        }
        boolean handled = false;
        boolean enable = isEnabled(downloadAdInfo.getDownloadId());
        if (!enable) {
            return false;
        }
        long lastClickTime = downloadAdInfo.getClickTime();
        long now = System.currentTimeMillis();
        long timeWindow = getTimeWindow(downloadAdInfo.getDownloadId());
        long timeInterval = now - lastClickTime;
        //当前时间减去点击操作时间不超过规定时间，上报事件并拦截
        if (timeInterval <= timeWindow) {
            JSONObject extra = new JSONObject();
            try {
                // One fixed key/value pair, both decoded, forms the payload; a JSON failure is
                // only printed and the event is still sent.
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
        // Defaults to 300 when the setting is absent.
        return DownloadSetting.obtain(modelId).optInt(decode(44, 81, 3860), 300);
    }

    private boolean isEnabled(int modelId) {
        // Enabled only by a stored value of exactly 1; the default is 0.
        return DownloadSetting.obtain(modelId).optInt(decode(0, 44, 6120), 0) == 1;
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
