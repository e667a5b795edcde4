package com.ss.android.downloadlib.addownload.listener;

/** The delete (negative) button of a download dialog. */
public interface DeleteListener {
    void delete();
}
