/*
 * Decides two readiness conditions by combining a secure-settings flag with property checks made
 * through reflection. Each isXxxReady method needs a non-null context, a settings flag of 0 and a
 * reflected check, and && stops at the first failure. Property strings and the validity result are
 * cached in static fields on first success. getPrimarySecureFlag picks its default and its
 * normalisation from hasExpectedPrefix, and isUidCheckPassed chains isRomValid, the same prefix
 * check and a per-uid reflected integer.
 */
package com.ss.android.socialbase.appdownloader.env;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class RomSafetyChecker {
    /**
     * These caches fill only when getProp returns non-null, so a failed lookup is retried on the
     * next call.
     */
    private static String cachedSysProp;
    private static String cachedPrefixedProp;
    private static String cachedAuxiliaryProp;
    private static String cachedSupplementaryProp;
    /**
     * Null means not computed; isRomValid sets it to false before trying, so a thrown exception
     * leaves false cached.
     */
    private static Boolean cachedCheckResult;

    public static boolean isPrimaryFlagReady(Context context) {
        // isRomValid is reached only when the context is non-null and the flag is 0.
        return context != null && getPrimarySecureFlag(context) == 0 && isRomValid();
    }

    public static boolean isSecondaryFlagReady(Context context) {
        return context != null && getSecondarySecureFlag(context) == 0 && isUidCheckPassed();
    }

    public static String getCachedSysProp() {
        if (cachedSysProp == null) {
            cachedSysProp = getProp(decode(209, 222, 7820));
        }
        return cachedSysProp;
    }

    public static String getCachedPrefixedProp() {
        if (cachedPrefixedProp == null) {
            cachedPrefixedProp = getProp(decode(29, 39, 1374));
        }
        return cachedPrefixedProp;
    }

    public static String getCachedAuxiliaryProp() {
        if (cachedAuxiliaryProp == null) {
            cachedAuxiliaryProp = getProp(decode(15, 29, 5482));
        }
        return cachedAuxiliaryProp;
    }

    public static String getCachedSupplementaryProp() {
        if (cachedSupplementaryProp == null) {
            cachedSupplementaryProp = getProp(decode(151, 166, 6073));
        }
        return cachedSupplementaryProp;
    }

    public static int getPrimarySecureFlag(Context context) {
        if (context != null) {
            // With the prefix check passing, a missing setting counts as 1 and any non-zero value
            // becomes 1; otherwise the raw value is returned with default 0. For example, a stored
            // 5 gives 1 on the first path and 5 on the second.
            if (hasExpectedPrefix(getCachedPrefixedProp(), getCachedSysProp())) {
                return Settings.Secure.getInt(context.getContentResolver(), decode(0, 15, 320), 1) == 0 ? 0 : 1;
            } else {
                return Settings.Secure.getInt(context.getContentResolver(), decode(0, 15, 320), 0);
            }
        }
        // A null context counts as not ready.
        return 1;
    }

    public static int getSecondarySecureFlag(Context context) {
        // A missing setting defaults to 1, and the result is only ever 0 or 1.
        return context == null || Settings.Secure.getInt(context.getContentResolver(), decode(127, 151, 8563), 1) != 0 ? 1 : 0;
    }

    public static boolean isRomValid() {
        if (cachedCheckResult == null) {
            cachedCheckResult = false;
            try {
                // Both property comparisons must hold; the result is cached, so it is decided once
                // per process.
                cachedCheckResult = decode(75, 78, 6284).equals(getPropOrDefault(decode(78, 95, 9819), decode(95, 96, 1160))) && decode(96, 100, 2704).equals(getPropOrDefault(decode(100, 122, 6234), decode(122, 127, 8405)));
            } catch (Exception e) {
            }
        }
        return cachedCheckResult;
    }

    public static boolean isUidCheckPassed() {
        // Runs in order: the cached validity, then the prefix check, then the per-uid call, which
        // gives 1 on failure and so fails the check.
        return isRomValid() && hasExpectedPrefix(getCachedPrefixedProp(), getCachedSysProp()) && getRomIntProp(android.os.Process.myUid()) == 0;
    }

    /**
     * Invokes a static no-argument method on a class found by name; any throwable gives "".
     */
    public static String getReflectedRomValue() {
        try {
            Class<?> clz = Class.forName(decode(40, 65, 3039));
            Method valueMethod = clz.getMethod(decode(65, 75, 8848));
            return String.class.cast(valueMethod.invoke(clz));
        } catch (Throwable e) {
            return "";
        }
    }

    // The second argument passed to the reflected call is a fixed constant, not defaultValue.
    private static String getPropOrDefault(String key, String defaultValue) {
        try {
            Class<?> clz = Class.forName(decode(255, 295, 11659));
            Method getMethod = clz.getMethod(decode(295, 298, 507), String.class, String.class);
            return (String) getMethod.invoke(clz, key, decode(298, 305, 7270));
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * Passes the uid to a reflected static int method; any failure, including a null result that
     * cannot be unboxed, returns 1.
     */
    private static int getRomIntProp(int uid) {
        try {
            Class<?> clz = Class.forName(decode(166, 200, 768));
            Method uidMethod = clz.getMethod(decode(200, 209, 7324), int.class);
            return ((Integer) uidMethod.invoke(clz, uid)).intValue();
        } catch (Throwable e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Here key names a no-argument static method, not a property key; its result's toString is
     * returned, and any throwable, including from a null result, gives null.
     */
    private static String getProp(String key) {
        try {
            Class<?> clz = Class.forName(decode(222, 255, 4721));
            Method propMethod = clz.getMethod(key);
            return propMethod.invoke(clz).toString();
        } catch (Throwable e) {
            return null;
        }
    }

    private static boolean hasExpectedPrefix(String value, String required) {
        // Needs a non-empty second argument, and the first argument must start with a
        // one-character encoded prefix.
        return !TextUtils.isEmpty(required) && value.startsWith(decode(39, 40, 12184));
    }

    // XOR-decodes a slice of encodedChars with the given key.
    private static String decode(final int startInclusive, final int endExclusive, final int dec) {
        // Same scheme as the decoder in RomDetector, but it reads this class's own table.
        final char[] result = new char[endExclusive - startInclusive];
        for (int i = 0; i < endExclusive - startInclusive; i++) {
            result[i] = (char) (encodedChars[startInclusive + i] ^ dec);
        }
        return new String(result);
    }

    /**
     * The decode calls in this class address this table by fixed offsets, so changing its length
     * moves every slice that follows.
     */
    private static short[] encodedChars = {304, 309, 306, 293, 287, 301, 303, 292, 293, 287, 307, 308, 289, 308, 293, 5389, 5391, 5406, 5432, 5391, 5382, 5391, 5387, 5401, 5391, 5438, 5395, 5402, 5391, 1337, 1339, 1322, 1288, 1339, 1324, 1325, 1335, 1329, 1328, 12203, 3004, 2992, 2994, 3057, 2999, 2986, 3006, 2984, 3002, 2998, 3057, 2988, 2982, 2988, 2987, 3002, 2994, 3057, 2973, 2986, 2998, 2995, 3003, 2970, 2983, 8951, 8949, 8932, 8927, 8931, 8914, 8930, 8945, 8958, 8948, 6333, 6329, 6330, 9769, 9780, 9845, 9784, 9780, 9781, 9789, 9778, 9788, 9845, 9779, 9772, 9732, 9780, 9771, 9775, 9785, 1208, 2788, 2786, 2789, 2805, 6194, 6189, 6149, 6199, 6201, 6260, 6186, 6191, 6184, 6207, 6149, 6199, 6197, 6206, 6207, 6260, 6207, 6196, 6203, 6200, 6198, 6207, 8371, 8372, 8377, 8358, 8368, 8451, 8454, 8449, 8470, 8492, 8470, 8477, 8475, 8466, 8477, 8464, 8470, 8471, 8492, 8478, 8476, 8471, 8470, 8492, 8448, 8455, 8466, 8455, 8470, 6110, 6108, 6093, 6139, 6092, 6096, 6101, 6109, 6127, 6108, 6091, 6090, 6096, 6102, 6103, 867, 879, 877, 814, 872, 885, 865, 887, 869, 873, 814, 865, 878, 868, 882, 879, 873, 868, 814, 879, 883, 814, 853, 883, 869, 882, 840, 865, 878, 868, 876, 869, 837, 888, 7419, 7417, 7400, 7369, 7407, 7417, 7406, 7381, 7416, 7915, 7913, 7928, 7885, 7932, 7909, 7898, 7913, 7934, 7935, 7909, 7907, 7906, 4638, 4633, 4638, 4610, 4703, 4610, 4616, 4610, 4613, 4628, 4636, 4703, 4615, 4628, 4611, 4610, 4632, 4638, 4639, 4703, 4642, 4616, 4610, 4613, 4628, 4636, 4647, 4628, 4611, 4610, 4632, 4638, 4639, 11752, 11748, 11750, 11685, 11747, 11774, 11754, 11772, 11758, 11746, 11685, 11754, 11749, 11759, 11769, 11748, 11746, 11759, 11685, 11748, 11768, 11685, 11736, 11762, 11768, 11775, 11758, 11750, 11739, 11769, 11748, 11771, 11758, 11769, 11775, 11746, 11758, 11768, 11726, 11763, 412, 414, 399, 7187, 7176, 7181, 7176, 7177, 7185, 7176};

}
