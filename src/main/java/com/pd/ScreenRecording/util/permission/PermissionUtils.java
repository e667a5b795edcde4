package com.pd.ScreenRecording.util.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;

import com.blankj.utilcode.util.RomUtils;

import java.lang.reflect.Method;

/**
 * Permission checks that the system's own API does not cover.
 */
public class PermissionUtils {
    /** MIUI's app-op for "show pop-up windows while running in the background". */
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    /**
     * Whether MIUI lets this app open windows from the background. Other ROMs, and any failure
     * to ask, count as allowed.
     */
    public static boolean checkBackstagePop(Context context) {
        if (!RomUtils.isXiaomi()) {
            return true;
        }
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int mode = (int) checkOp.invoke(ops, OP_BACKGROUND_START_ACTIVITY, Binder.getCallingUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
    }
}
