/*
 * Gathers the device facts for ad reports and keeps no state. ROM name and version come from
 * RomDetector, and the display build string and model come from android.os.Build. Two readiness
 * checks come from RomSafetyChecker, and the root and emulator checks come from the utilcode
 * DeviceUtils library.
 */
package com.ss.android.socialbase.appdownloader.env;

import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.DeviceUtils;

/** The device facts the ad reports carry. */
public class DeviceEnv {
    public static String getRomName() {
        return RomDetector.getRomName();
    }

    public static String getRomVersion() {
        return RomDetector.getRomVersion();
    }

    public static String getBuildInfo() {
        return Build.DISPLAY;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static boolean isRomPermissionGranted(Context context) {
        return RomSafetyChecker.isPrimaryFlagReady(context);
    }

    public static boolean isPermissionGranted(Context context) {
        return RomSafetyChecker.isSecondaryFlagReady(context);
    }

    public static boolean isRooted() {
        return DeviceUtils.isDeviceRooted();
    }

    public static boolean isEmulator() {
        return DeviceUtils.isEmulator();
    }
}
