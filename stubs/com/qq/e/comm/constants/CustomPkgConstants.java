package com.qq.e.comm.constants;

/**
 * Stand-in for the ad kit's packaging constants (the ad SDK host, not in this project): the
 * bundled plugin is stored without an XOR key.
 */
public final class CustomPkgConstants {
    public static String getAssetPluginXorKey() {
        return "";
    }
}
