package com.zenvivel.switchmodel.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.zenvivel.switchmodel.SMADVTypeEnum;

/**
 * Stand-in for the splash-ad builder. It loads no ad: showNoAd reports onSuccess on the main
 * thread once the countdown has run.
 */
public class SplashViewBuilder {
    private final Activity activity;
    private int countDownDuration;
    private SMSplashCallBack callBack;

    public SplashViewBuilder(Activity activity) {
        this.activity = activity;
    }

    public SplashViewBuilder setTtNativePosID(String id) {
        return this;
    }

    public SplashViewBuilder setTxNativePosID(String id) {
        return this;
    }

    public SplashViewBuilder setCountDownDuration(int seconds) {
        this.countDownDuration = seconds;
        return this;
    }

    public SplashViewBuilder setIsShowVip(boolean show) {
        return this;
    }

    public SplashViewBuilder setViewGroup(ViewGroup viewGroup) {
        return this;
    }

    public SplashViewBuilder setCallBack(SMSplashCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public void setOnlyShowLogoMode(boolean onlyLogo) {
    }

    public void setADVOrderArr(SMADVTypeEnum[] order) {
    }

    public void showNoAd() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (callBack != null && !activity.isFinishing()) {
                callBack.onSuccess();
            }
        }, countDownDuration * 1000L);
    }
}
