package com.ss.android.downloadlib.click;

/** Answer of InstallCheckHelper: whether the app came back to the foreground. */
public interface InstallCheckCallback {
    void onInstallChecked(boolean backToForeground);
}
