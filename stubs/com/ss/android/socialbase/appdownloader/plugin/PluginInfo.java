// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.plugin;

/** An installed plug-in: its version and file path. */
public class PluginInfo {
    private final int version;
    private final String path;

    public PluginInfo(int version, String path) {
        this.version = version;
        this.path = path;
    }

    public int getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }
}
