package com.ss.android.downloadlib.addownload.speed;

/** Whether the ad's app is installed at the wanted version, and the installed version code. */
public class SpeedInfo {
    private final int versionCode;
    private final boolean valid;

    public SpeedInfo(int versionCode, boolean valid) {
        this.versionCode = versionCode;
        this.valid = valid;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isValid() {
        return valid;
    }
}
