/*
 * Keeps one app-detail record per ad id in a single process-wide map. ComplianceManager.save
 * writes the records, and the dialog check and the privacy page read them.
 */
package com.ss.android.downloadlib.addownload.compliance;

import com.ss.android.downloadlib.addownload.speed.AppDetailInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** App-detail records by ad id, filled from the compliance response. */
public class AppInfoCache {
    private static final AppInfoCache INSTANCE = new AppInfoCache();
    /**
     * A concurrent map, so get and put need no outside locking; ConcurrentHashMap throws
     * NullPointerException on a null key or record.
     */
    private final Map<Long, AppDetailInfo> records = new ConcurrentHashMap<>();

    public static AppInfoCache getInstance() {
        return INSTANCE;
    }

    /**
     * Null when no compliance response stored a detail for this id; callers treat null as nothing
     * to show.
     */
    public AppDetailInfo get(long adId) {
        return records.get(adId);
    }

    public void put(long adId, AppDetailInfo info) {
        records.put(adId, info);
    }
}
