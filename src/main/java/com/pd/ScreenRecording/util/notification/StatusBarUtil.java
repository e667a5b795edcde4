package com.pd.ScreenRecording.util.notification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Closes the notification shade so a system dialog started behind it can be seen. Failures are
 * swallowed: the shade then simply stays as it is.
 */
public class StatusBarUtil {

    /**
     * Closes system dialogs and the shade. From API 31 apps may no longer send that broadcast.
     */
    public static void closeSystemDialog(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("WrongConstant")
    public static void collapseStatusBar(Context context) {
        try {
            Object service = context.getSystemService("statusbar");
            Method collapse = service.getClass().getMethod("collapsePanels");
            collapse.invoke(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
