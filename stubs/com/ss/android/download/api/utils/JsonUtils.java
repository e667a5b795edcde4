// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.utils;

import org.json.JSONObject;

public class JsonUtils {
    /** Like optLong, but also reads a number kept as a string; 0 when absent or not a number. */
    public static long getLong(JSONObject json, String key) {
        if (json == null) {
            return 0;
        }
        Object v = json.opt(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
