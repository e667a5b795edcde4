package com.ss.android.downloadlib.report;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** Opens a quick-app link when something on the device handles it. */
public class QuickAppUtils {
    public static boolean tryOpen(Context context, String url) {
        return !TextUtils.isEmpty(url) && OpenAppUtils.start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url))) == null;
    }
}
