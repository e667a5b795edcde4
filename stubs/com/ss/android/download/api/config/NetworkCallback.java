package com.ss.android.download.api.config;

// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
public interface NetworkCallback {
    void onSuccess(String body);

    void onError(Throwable e);
}
