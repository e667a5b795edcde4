package com.ss.android.download.api.config;

// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
public interface PermissionCallback {
    void onGranted();

    void onDenied(String permission);
}
