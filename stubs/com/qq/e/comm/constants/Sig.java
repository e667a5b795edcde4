package com.qq.e.comm.constants;

/**
 * Stand-in for the ad kit's signature constants (the ad SDK host, not in this project). The
 * bundled plugin's signature can only be made with the vendor's private key, so none is held and
 * the plugin signature check refuses.
 */
public final class Sig {
    public static String ASSET_PLUGIN_SIG = null;
}
