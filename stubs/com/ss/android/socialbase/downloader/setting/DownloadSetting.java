// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.setting;

import android.text.TextUtils;

import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON settings: the global ones a caller sets with setGlobalSettings, with a task's own settings
 * (its download setting string) laid over them.
 */
public class DownloadSetting {
    private static volatile JSONObject globalSettings = new JSONObject();
    private final JSONObject json;

    private DownloadSetting(JSONObject json) {
        this.json = json;
    }

    public static void setGlobalSettings(JSONObject settings) {
        globalSettings = settings == null ? new JSONObject() : settings;
    }

    public static JSONObject getGlobalSettings() {
        return globalSettings;
    }

    public static DownloadSetting obtainGlobal() {
        return new DownloadSetting(globalSettings);
    }

    /** The settings of task id: its own JSON over the global settings. */
    public static DownloadSetting obtain(int id) {
        DownloadInfo info = DownloadComponentManager.getAppContext() == null ? null
                : Downloader.getInstance(DownloadComponentManager.getAppContext()).getDownloadInfo(id);
        JSONObject own = null;
        if (info != null && !TextUtils.isEmpty(info.getDownloadSettingString())) {
            try {
                own = new JSONObject(info.getDownloadSettingString());
            } catch (Exception e) {
                own = null;
            }
        }
        return obtain(own);
    }

    /** The given per-task settings over the global settings. */
    public static DownloadSetting obtain(JSONObject own) {
        if (own == null || own.length() == 0) {
            return obtainGlobal();
        }
        JSONObject merged = new JSONObject();
        try {
            for (JSONObject from : new JSONObject[]{globalSettings, own}) {
                for (Iterator<String> it = from.keys(); it.hasNext(); ) {
                    String k = it.next();
                    merged.put(k, from.opt(k));
                }
            }
        } catch (Exception e) {
            return obtainGlobal();
        }
        return new DownloadSetting(merged);
    }

    public int optInt(String key) {
        return json.optInt(key);
    }

    public int optInt(String key, int fallback) {
        return json.optInt(key, fallback);
    }

    public String optString(String key) {
        return json.optString(key);
    }

    public JSONObject optJSONObject(String key) {
        return json.optJSONObject(key);
    }

    public JSONArray optJSONArray(String key) {
        return json.optJSONArray(key);
    }

    /** A bug-fix switch: on when the key holds 1 or true. */
    public boolean optBugFix(String key) {
        return json.optInt(key, 0) == 1 || json.optBoolean(key, false);
    }
}
