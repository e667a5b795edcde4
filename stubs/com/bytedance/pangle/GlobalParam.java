package com.bytedance.pangle;

import java.io.File;

/**
 * Stand-in for the plugin framework's host settings (set by the ad kit, not in this project):
 * background dex2oat on, no delay, default download directory.
 */
public final class GlobalParam {
    private static final GlobalParam INSTANCE = new GlobalParam();

    public static GlobalParam getInstance() {
        return INSTANCE;
    }

    public boolean isCloseBgDex2oat() {
        return false;
    }

    public long getDexOptDelayTime() {
        return 0L;
    }

    public File getDownloadDir() {
        return null;
    }
}
