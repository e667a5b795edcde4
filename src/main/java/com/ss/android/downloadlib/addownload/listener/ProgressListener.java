package com.ss.android.downloadlib.addownload.listener;

/** Buttons of a download dialog: confirm, or cancel. */
public interface ProgressListener {
    void onCancel();

    void onConfirm();
}
