/*
 * Picks the settings object for an ad or a model. The ad's or model's own settings are used when
 * present, and otherwise the host settings from AdConfigHolder.
 */
package com.ss.android.downloadlib.report;

import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.downloadad.api.task.AdDownloadInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;

import org.json.JSONObject;

/** The settings that apply to one ad: its own download settings, else the host's. */
public class DownloadSettingUtils {

    public static JSONObject getSettings(AdDownloadInfo info) {
        JSONObject own = info == null ? null : info.getDownloadSettings();
        // Only a missing own-settings object falls back to the host settings; an empty own object
        // is still used as it is.
        return own != null ? own : AdConfigHolder.getSettings();
    }

    /**
     * Same result as getSettings.
     */
    public static JSONObject getAdSetting(AdDownloadInfo info) {
        return getSettings(info);
    }

    public static JSONObject getModelSetting(DownloadModel model) {
        JSONObject extra = model == null ? null : model.getExtra();
        // For a model, the own settings live under the "download_settings" key of its extra JSON.
        JSONObject own = extra == null ? null : extra.optJSONObject("download_settings");
        return own != null ? own : AdConfigHolder.getSettings();
    }

    public static int getModelSettingInt(DownloadModel model) {
        // A missing "download_permission_check" key reads as 0.
        return getModelSetting(model).optInt("download_permission_check", 0);
    }
}
