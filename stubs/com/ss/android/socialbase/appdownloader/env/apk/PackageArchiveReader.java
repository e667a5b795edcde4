// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.env.apk;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

/** Reads an APK file's package info through PackageManager. */
public class PackageArchiveReader {
    public static PackageInfo getPackageArchiveInfo(Context context, File file, int flags) {
        if (context == null || file == null || !file.exists()) {
            return null;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), flags);
        if (info != null && info.applicationInfo != null) {
            info.applicationInfo.sourceDir = file.getPath();
            info.applicationInfo.publicSourceDir = file.getPath();
        }
        return info;
    }
}
