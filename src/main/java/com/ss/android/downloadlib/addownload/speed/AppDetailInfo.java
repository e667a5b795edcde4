package com.ss.android.downloadlib.addownload.speed;

import android.util.Pair;

import java.util.List;

/** The app-detail record of one ad, shown by the compliance dialog and the app-detail screen. */
public class AppDetailInfo {
    public long modelId;
    public String appName;
    public String versionName;
    public String developerName;
    public String privacyUrl;
    /** Permission name and description pairs. */
    public List<Pair<String, String>> permissionPairs;
}
