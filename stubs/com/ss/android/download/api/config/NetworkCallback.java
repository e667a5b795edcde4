// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.config;

public interface NetworkCallback {
    void onSuccess(String body);

    void onError(Throwable e);
}
