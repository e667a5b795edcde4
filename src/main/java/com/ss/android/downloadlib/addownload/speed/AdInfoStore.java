/*
 * Writes an ad's record as JSON text into a private preferences file. The key is the ad id in
 * decimal, and a later write replaces the earlier entry for that id.
 */
package com.ss.android.downloadlib.addownload.speed;

import android.content.Context;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;

/** Keeps each ad's download record across runs, as JSON in shared preferences. */
public class AdInfoStore {
    private static final AdInfoStore INSTANCE = new AdInfoStore();

    public static AdInfoStore getInstance() {
        return INSTANCE;
    }

    public void update(DownloadAdInfo adInfo) {
        Context context = AdConfigHolder.getContext();
        // Without a record or a context from AdConfigHolder, nothing is written.
        if (adInfo == null || context == null) {
            return;
        }
        // apply updates the preferences in memory at once and writes the file in the background,
        // so this call does not block.
        context.getSharedPreferences("ttdownloader_ad_info", Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(adInfo.getAdId()), adInfo.toJson().toString()).apply();
    }
}
