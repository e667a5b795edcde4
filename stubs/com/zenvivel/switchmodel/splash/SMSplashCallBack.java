package com.zenvivel.switchmodel.splash;

/**
 * Stand-in: what the splash reports to its screen.
 */
public interface SMSplashCallBack {
    void onVipClick();

    void onShow();

    void onClick();

    void onSuccess();

    void onFailed();
}
