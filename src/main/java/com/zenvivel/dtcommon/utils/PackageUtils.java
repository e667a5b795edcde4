package com.zenvivel.dtcommon.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pd.ScreenRecording.util.youmeng.UMUtils;

/**
 * Facts about the installed package.
 */
public class PackageUtils {
    /**
     * The manifest's versionCode, or 0 if the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getUmengChannel(Context context) {
        return UMUtils.getUmengChannel(context);
    }
}
