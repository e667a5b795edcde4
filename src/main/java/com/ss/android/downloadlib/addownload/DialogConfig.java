package com.ss.android.downloadlib.addownload;

import com.ss.android.downloadlib.addownload.listener.DeleteListener;
import com.ss.android.downloadlib.addownload.listener.ProgressListener;

/**
 * Task status test for the pause dialogs, and the confirm/delete pair the delegate's download
 * dialog reads (null while the host has set none).
 */
public class DialogConfig {
    private static ProgressListener primaryConfig;
    private static DeleteListener secondaryConfig;

    /** A task is running unless it failed (-1), paused (-2), finished (-3), cancelled (-4) or is idle (0). */
    public static boolean isActive(int status) {
        return status != -1 && status != -2 && status != -3 && status != -4 && status != 0;
    }

    public static ProgressListener getPrimaryConfig() {
        return primaryConfig;
    }

    public static DeleteListener getSecondaryConfig() {
        return secondaryConfig;
    }

    public static void setPrimaryConfig(ProgressListener primaryConfig) {
        DialogConfig.primaryConfig = primaryConfig;
    }

    public static void setSecondaryConfig(DeleteListener secondaryConfig) {
        DialogConfig.secondaryConfig = secondaryConfig;
    }
}
