/*
 * Copies a download task's id, mime type and extra into an event's JSON through
 * DisplayUtils.putSafely.
 */
package com.ss.android.downloadlib;

import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONObject;

/** Download-task fields for the events. */
public class DownloadJsonHelper {
    public static void putInfo(JSONObject json, DownloadInfo info) {
        // A null task leaves the JSON unchanged.
        if (info == null) {
            return;
        }
        DisplayUtils.putSafely(json, "download_id", info.getId());
        DisplayUtils.putSafely(json, "mime_type", info.getMimeType());
    }

    public static void putExtraInfo(JSONObject json, DownloadInfo info) {
        if (info != null) {
            DisplayUtils.putSafely(json, "download_extra", info.getExtra());
        }
    }
}
