package com.ss.android.downloadlib.click;

/** Answer of AppForegroundMonitor's focus check: true when the app lost focus (the other app opened). */
public interface FocusCheckCallback {
    void onFocusChecked(boolean opened);
}
