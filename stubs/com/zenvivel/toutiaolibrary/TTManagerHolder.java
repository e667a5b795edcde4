package com.zenvivel.toutiaolibrary;

import android.content.Context;

/**
 * Stand-in for the ad SDK's set-up: doInit only records that it ran.
 */
public class TTManagerHolder {
    private static boolean initSuccess = false;

    public static void doInit(Context context, String appId, boolean a, boolean b, boolean c,
                              boolean d, boolean e, boolean f) {
        initSuccess = true;
    }

    public static boolean getInitSuccess() {
        return initSuccess;
    }
}
