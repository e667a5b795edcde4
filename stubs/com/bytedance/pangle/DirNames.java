package com.bytedance.pangle;

/**
 * Stand-in for the plugin framework's directory-name suffixes (outside code): none are added.
 */
public final class DirNames {
    public static String rootDirSuffix = "";
    public static String downloadDirSuffix = "";
    public static String cacheDirSuffix = "";
}
