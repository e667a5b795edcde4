package com.bytedance.pangle.util;

import android.os.Build;

/**
 * Stand-in for the plugin framework's OS capability switches (outside code): from API 29 apps may
 * not run the compiler themselves, so the package service optimizes; API 21-28 run the command;
 * Dalvik (below 21) optimizes when a dex is loaded. ART keeps per-ISA oat sub-directories.
 */
public final class CompatUtils {
    public static boolean isPackageManagerOptSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isDexInstallSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public static boolean isDexLoadCheckSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isCompatMode() {
        return false;
    }

    public static boolean needsDexOptSubDirs() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
