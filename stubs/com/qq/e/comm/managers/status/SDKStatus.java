package com.qq.e.comm.managers.status;

/**
 * Stand-in for the ad kit's SDK status (the ad SDK host, not in this project): the version of the
 * plugin bundled in assets.
 */
public final class SDKStatus {
    public static int getBuildInPluginVersion() {
        return 1;
    }
}
