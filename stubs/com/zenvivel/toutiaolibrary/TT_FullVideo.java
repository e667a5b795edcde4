package com.zenvivel.toutiaolibrary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import api.fullvideo.FullVideo_API_TT;

/**
 * Stand-in for the full-screen video ad. No ad can be had, so a load reports onError on the main
 * thread; show reports the ad shown and shut.
 */
public class TT_FullVideo {
    private FullVideo_API_TT.TTFullVideoListener listener;

    public void LoadTTFullVideo(Activity activity, String posId, int count,
                                FullVideo_API_TT.TTFullVideoListener listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(-1, "no ad"));
    }

    public void show(Activity activity) {
        if (listener != null) {
            listener.onObShow();
            listener.onObClose();
        }
    }
}
