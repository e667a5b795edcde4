package com.ss.android.downloadlib.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers which permission groups were asked for, and what was denied. */
public class PermissionTracker {
    private static final Map<String, String> REQUESTED = new ConcurrentHashMap<>();

    /** The group was granted. */
    public static void trackRequest(String group) {
        REQUESTED.put(group, "");
    }

    /** The group was refused; denied names the permission refused. */
    public static void trackResult(String group, String denied) {
        REQUESTED.put(group, denied == null ? "" : denied);
    }

    public static boolean isRequested(String group) {
        return group != null && REQUESTED.containsKey(group);
    }
}
