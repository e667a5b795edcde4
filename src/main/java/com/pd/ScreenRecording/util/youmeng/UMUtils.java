/*
 * Sends analytics events and reads a channel value from the app manifest. getInstance stores the
 * caller's Context in a static field, and funcNum and pagesNum pass that Context to UMPostUtils,
 * so getInstance must run before either of them. Event names and the meta-data key are built when
 * needed by decodeRange from the shared short table.
 */
package com.pd.ScreenRecording.util.youmeng;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zenvivel.umlibrary.UMPostUtils;

import java.util.HashMap;
import java.util.Map;

public class UMUtils {

    private static short[] encodedShorts = new short[]{-26232, -26224, -26216, -26221, -26214, -26238, -26210, -26219, -26212,
            -26221, -26221, -26216, -26223, -14307, -14322, -14315, -14312, -14321, -14318, -14316, -14315, -14300, -14315, -14322,
            -14314, -2967, -2952, -2946, -2948, -2966, -3002, -2953, -2964, -2956};
    private static UMUtils um;
    private static Context context;
    private static HashMap<String, String> map = new HashMap<String, String>();

    /**
     * Every call replaces the shared Context and empties the static map, but the instance is
     * created only once; synchronized stops two first calls from both creating one.
     */
    public static synchronized UMUtils getInstance(Context con) {
        map.clear();
        context = con;
        if (um == null) {
            um = new UMUtils();
        }
        return um;
    }

    public void funcNum(Map<String, String> map) {
        // The map argument shadows the static field, so the caller's map is the one sent.
        UMPostUtils.INSTANCE.onEventMap(context, decodeRange(13, 25, -14213), map);
    }

    public void pagesNum(Map<String, String> map) {
        UMPostUtils.INSTANCE.onEventMap(context, decodeRange(25, 34, -3047), map);
    }

    public static String getUmengChannel(Context context) {
        String channel = decodeRange(0, 13, -26147);
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // If the app has no meta-data, ai.metaData is null, and the resulting exception is
            // caught below, which leads to the empty result.
            Object value = ai.metaData.get(channel);
            // An Integer value is returned as its decimal text, a String as is, and any other type
            // or a missing key gives "".
            if (value instanceof Integer) {
                return "" + ai.metaData.getInt(channel);
            } else if (value instanceof String) {
                return ai.metaData.getString(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * XORs each short from index st up to f-1 with key and keeps it as one char, so
     * decodeRange(13, 25, k) yields a 12-character string.
     */
    private static String decodeRange(int st, int f, int key) {
        char[] buf = new char[f - st];
        for (int ci = st; ci < f; ci++) {
            buf[ci - st] = (char) (encodedShorts[ci] ^ key);
        }
        return new String(buf);
    }
}
