// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.util;

import android.net.Uri;
import android.text.TextUtils;

/** App-store links: "market://details?id=pkg" or an http(s) link on a store host with an id. */
public class UriUtils {
    public static boolean isSupportedUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if ("market".equals(scheme)) {
            return true;
        }
        return ("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null
                && uri.getHost().contains("market") && !TextUtils.isEmpty(getPackageName(uri));
    }

    public static String getPackageName(Uri uri) {
        return uri == null || uri.isOpaque() ? null : uri.getQueryParameter("id");
    }
}
