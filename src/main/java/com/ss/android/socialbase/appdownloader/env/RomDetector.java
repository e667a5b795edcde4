/*
 * Works out which vendor system build the device runs and caches the answer in static fields.
 * matchesRom does the work: on its first call it probes a fixed series of system properties
 * through readRomProperty, then falls back to substrings of Build.MANUFACTURER and Build.DISPLAY,
 * and stores a name, a version label and the raw property value. Every later call only compares
 * the cached name. The isXxxKnownRom checks and the getters all go through matchesRom, and
 * ensureRomInit must run before it so that the key and name used by the third probe exist. A
 * separate, lazily read property, romProp, backs the isRomPropType checks.
 */
package com.ss.android.socialbase.appdownloader.env;

import android.os.Build;
import android.text.TextUtils;

import com.ss.android.socialbase.appdownloader.PluginManager;
import com.ss.android.socialbase.downloader.constants.DownloadConstants;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class RomDetector {

    /**
     * Starts empty and is filled by ensureRomInit; it is passed to PluginManager.getVersionCode
     * and becomes romVersion when that returns 0 or more.
     */
    public static String romLowerName = "";
    /**
     * Null until ensureRomInit runs; becomes romName when the property under romPropKey is
     * non-empty.
     */
    public static String romUpperName;
    public static String romVersion;
    /**
     * Filled by one of two paths: matchesRom's first probe copies its raw value here, or
     * loadRomProp reads its own key; an empty string means the key was read and gave nothing.
     */
    private static String romProp;
    private static String romPropKey = "";
    /**
     * Null means detection has not run yet; every branch of matchesRom assigns it, so after the
     * first call it is never null again.
     */
    private static String romName;
    private static String romRawValue;
    /**
     * A Boolean rather than a boolean, so null can mark "not computed yet".
     */
    private static Boolean romChecked;

    /**
     * The first call triggers full detection; the result is true if the cached name equals either
     * of two encoded names.
     */
    public static boolean isFirstKnownRom() {
        return matchesRom(decode(157, 161, 4309)) || matchesRom(decode(161, 168, 5852));
    }

    public static boolean isSecondKnownRom() {
        return matchesRom(decode(73, 80, 11892));
    }

    public static boolean isThirdKnownRom() {
        return matchesRom(decode(30, 34, 670));
    }

    public static boolean isFourthKnownRom() {
        return matchesRom(decode(153, 157, 8418));
    }

    /**
     * True when detection chose romUpperName, as the third probe in matchesRom does.
     */
    public static boolean isRomNameMatch() {
        ensureRomInit();
        return matchesRom(romUpperName);
    }

    public static boolean isFifthKnownRom() {
        return matchesRom(decode(610, 615, 6089));
    }

    public static boolean isSixthKnownRom() {
        return matchesRom(decode(83, 90, 4146));
    }

    /**
     * Calls matchesRom("") only to run detection; the comparison result is thrown away.
     */
    public static String getRomName() {
        if (romName == null) {
            matchesRom("");
        }
        return romName;
    }

    /**
     * Can still be null or empty after detection, because the manufacturer fallbacks keep whatever
     * the last property probe returned; matchesRom then returns at once without reading again.
     */
    public static String getRomRawValue() {
        if (romRawValue == null) {
            matchesRom("");
        }
        return romRawValue;
    }

    public static String getRomVersion() {
        if (romVersion == null) {
            matchesRom("");
        }
        return romVersion;
    }

    /**
     * Keeps running until romUpperName is non-empty, so the three derived fields are built
     * together once.
     */
    private static void ensureRomInit() {
        if (TextUtils.isEmpty(romUpperName)) {
            DownloadComponentManager.ensureOPPO();
            romUpperName = DownloadConstants.UPPER_OPPO;
            // The key is an encoded prefix, the lower-case DownloadConstants name and an encoded
            // suffix; only the third probe in matchesRom reads it.
            romPropKey = new StringBuilder(decode(90, 107, 2834)).append(DownloadConstants.LOWER_OPPO).append(decode(107, 110, 3022)).toString();
            romLowerName = new StringBuilder(decode(110, 114, 7771)).append(DownloadConstants.LOWER_OPPO).append(decode(114, 121, 9348)).toString();
        }
    }

    // Detects the ROM once, caches the result and compares it with romType.
    public static boolean matchesRom(String romType) {
        // Must come first: without it romPropKey is still empty and romUpperName is null when the
        // third probe runs.
        ensureRomInit();
        // Detection runs once; after that, the call is a plain string comparison.
        if (romName != null) {
            return romName.equals(romType);
        }
        // Probes run in a fixed order and the first non-empty property wins, so reordering them
        // changes the result on a device that sets more than one key.
        romRawValue = readRomProperty(decode(168, 191, 7178));
        if (!TextUtils.isEmpty(romRawValue)) {
            romName = decode(191, 195, 227);
            romVersion = decode(195, 212, 10916);
            // Only this branch seeds romProp, which saves loadRomProp a second read.
            romProp = romRawValue;
        } else {
            romRawValue = readRomProperty(decode(212, 233, 11628));
            if (!TextUtils.isEmpty(romRawValue)) {
                // The second probe yields one of two names, chosen by the Build brand or
                // manufacturer prefix; the version label then follows from the chosen name.
                boolean brandMatch = isBrandMatch();
                String brandRomName = decode(233, 240, 3808);
                if (brandMatch) {
                    romName = brandRomName;
                } else {
                    romName = decode(240, 244, 1188);
                }
                // Same outcome as brandMatch: when it is true, romName equals brandRomName and the
                // first label is used; otherwise the second.
                if (TextUtils.equals(romName, brandRomName)) {
                    romVersion = decode(244, 265, 5222);
                } else {
                    romVersion = decode(265, 285, 11134);
                }
            } else {
                romRawValue = readRomProperty(romPropKey);
                if (!TextUtils.isEmpty(romRawValue)) {
                    romName = romUpperName;
                    // A result of 0 or more makes romLowerName itself the version; a negative
                    // result gives the encoded label, the same one the branch at 161 reuses.
                    if (PluginManager.getVersionCode(romLowerName) >= 0) {
                        romVersion = romLowerName;
                    } else {
                        romVersion = decode(285, 302, 578);
                    }
                } else {
                    romRawValue = readRomProperty(decode(302, 320, 7561));
                    if (!TextUtils.isEmpty(romRawValue)) {
                        romName = decode(320, 324, 2495);
                        romVersion = decode(324, 340, 10859);
                    } else {
                        romRawValue = readRomProperty(decode(340, 360, 5655));
                        if (!TextUtils.isEmpty(romRawValue)) {
                            romName = decode(360, 369, 4283);
                            romVersion = decode(369, 393, 3502);
                        } else {
                            romRawValue = readRomProperty(decode(393, 409, 1138));
                            if (!TextUtils.isEmpty(romRawValue)) {
                                romName = decode(409, 415, 1857);
                                romVersion = decode(415, 437, 1935);
                            } else {
                                romRawValue = readRomProperty(decode(437, 458, 2418));
                                if (!TextUtils.isEmpty(romRawValue)) {
                                    romName = decode(458, 464, 7435);
                                    romVersion = decode(464, 488, 7793);
                                } else if (getManufacturer().toUpperCase().contains(decode(488, 495, 1566))) {
                                    romName = decode(488, 495, 1566);
                                    romVersion = decode(495, 526, 556);
                                } else if (getManufacturer().toUpperCase().contains(decode(526, 529, 2324))) {
                                    romName = decode(526, 529, 2324);
                                    romVersion = decode(529, 543, 3693);
                                } else if (getManufacturer().toUpperCase().contains(decode(543, 548, 10811))) {
                                    romName = decode(543, 548, 10811);
                                    romVersion = decode(548, 565, 4724);
                                } else if (getDisplayVersion().toUpperCase().contains(decode(565, 570, 7472))) {
                                    romName = decode(565, 570, 7472);
                                    romVersion = decode(570, 586, 5057);
                                    romRawValue = getDisplayVersion();
                                } else if (getManufacturer().toUpperCase().contains(decode(586, 593, 7117))) {
                                    romName = decode(586, 593, 7117);
                                    // Matched on the manufacturer, but it still reads one more
                                    // property for the raw value and picks the version the same
                                    // way as the third probe.
                                    romRawValue = readRomProperty(decode(593, 607, 12062));
                                    if (PluginManager.getVersionCode(romLowerName) >= 0) {
                                        romVersion = romLowerName;
                                    } else {
                                        romVersion = decode(285, 302, 578);
                                    }
                                } else {
                                    // Default when nothing matches: for example, manufacturer "
                                    // foo " gives romName "FOO", with an empty version and raw
                                    // value.
                                    romName = getManufacturer().toUpperCase();
                                    romVersion = "";
                                    romRawValue = "";
                                }
                            }
                        }
                    }
                }
            }
        }
        // A null romType gives false, since equals never matches null.
        return romName.equals(romType);
    }

    /**
     * Runs an encoded command prefix plus cmd and returns only the first line of standard output;
     * it returns null when the process produces nothing or anything throws.
     */
    public static String runShellProp(String cmd) {
        BufferedReader br = null;
        Process process = null;
        String result;
        try {
            process = Runtime.getRuntime().exec(decode(65, 73, 6301) + cmd);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            result = br.readLine();
            br.close();
        } catch (Throwable t) {
            DownloadUtils.safeClose(br);
            if (process != null) {
                process.destroy();
            }
            return null;
        }
        DownloadUtils.safeClose(br);
        // The process is destroyed on both the success path and the failure path, once reading is
        // done.
        process.destroy();
        return result;
    }

    /**
     * Loads a class named by an encoded string and invokes its static one-String method with key;
     * anything thrown goes to the caller, which readRomProperty catches.
     */
    public static String getSystemProperty(String key) throws Throwable {
        Class<?> clz = Class.forName(decode(0, 27, 5876));
        Class[] types = new Class[]{String.class};
        Method method = clz.getMethod(decode(27, 30, 1159), types);
        return (String) method.invoke(null, new Object[]{key});
    }

    // Reads via reflection when enabled in the settings, otherwise through the shell.
    public static String readRomProperty(String key) {
        // The setting defaults to true when absent; a reflection failure still falls through to
        // the shell read.
        boolean getPropUseSystemAPI = DownloadSetting.getGlobalSettings().optBoolean(decode(121, 153, 8999), true);
        if (getPropUseSystemAPI) {
            try {
                return getSystemProperty(key);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return runShellProp(key);
    }

    /**
     * Returns "" instead of null, so callers can call toUpperCase and contains on the result
     * directly.
     */
    public static String getManufacturer() {
        if (Build.MANUFACTURER == null) {
            return "";
        }
        return Build.MANUFACTURER.trim();
    }

    public static String getDisplayVersion() {
        if (Build.DISPLAY == null) {
            return "";
        }
        return Build.DISPLAY.trim();
    }

    /**
     * loadRomProp leaves romProp non-null, so the comparison cannot throw.
     */
    public static boolean isRomPropTypeA() {
        loadRomProp();
        return decode(80, 83, 11430).equals(romProp);
    }

    public static boolean isRomPropTypeB() {
        loadRomProp();
        return decode(62, 65, 4156).equals(romProp);
    }

    public static boolean isRomPropTypeC() {
        loadRomProp();
        return decode(607, 610, 7319).equals(romProp);
    }

    /**
     * Reads the property once; a null result becomes "" so later calls skip the read.
     */
    private static void loadRomProp() {
        if (romProp == null) {
            try {
                romProp = readRomProperty(decode(39, 62, 4720));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (romProp == null) {
                romProp = "";
            }
        }
    }

    public static boolean isCheckedRom() {
        if (romChecked == null) {
            // RomSafetyChecker.getReflectedRomValue gives "" when its reflection throws, which
            // then compares as false; the result is cached for the process's life.
            romChecked = RomSafetyChecker.getReflectedRomValue().equals(decode(615, 622, 6271));
        }
        return romChecked;
    }

    public static boolean isBrandMatch() {
        // Checks the lower-cased Build.BRAND first, then the lower-cased Build.MANUFACTURER,
        // against the same encoded prefix; an empty or null field is skipped, not matched.
        return !TextUtils.isEmpty(Build.BRAND) && Build.BRAND.toLowerCase().startsWith(decode(34, 39, 12219))
                || !TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.toLowerCase().startsWith(decode(34, 39, 12219));
    }

    // XOR-decodes a slice of encodedChars with the given key.
    private static String decode(final int startInclusive, final int endExclusive, final int dec) {
        // Output length is endExclusive minus startInclusive, and each char is the table entry
        // XORed with dec; decode(27, 30, k), for example, yields three chars.
        final char[] result = new char[endExclusive - startInclusive];
        for (int i = 0; i < endExclusive - startInclusive; i++) {
            result[i] = (char) (encodedChars[startInclusive + i] ^ dec);
        }
        return new String(result);
    }

    /**
     * Each decode call addresses this table by fixed offsets, so inserting or removing entries
     * shifts every slice after that point.
     */
    private static short[] encodedChars = {5781, 5786, 5776, 5766, 5787, 5789, 5776, 5850, 5787, 5767, 5850, 5799, 5773, 5767, 5760, 5777, 5785, 5796, 5766, 5787, 5764, 5777, 5766, 5760, 5789, 5777, 5767, 1248, 1250, 1267, 723, 727, 715, 727, 12243, 12244, 12245, 12244, 12233, 4610, 4639, 4702, 4637, 4633, 4613, 4633, 4702, 4613, 4633, 4702, 4614, 4629, 4610, 4611, 4633, 4639, 4638, 4702, 4638, 4625, 4637, 4629, 4202, 4109, 4109, 6394, 6392, 6377, 6381, 6383, 6386, 6381, 6333, 11833, 11829, 11827, 11837, 11831, 11809, 11837, 11504, 11415, 11414, 4193, 4211, 4223, 4193, 4199, 4220, 4213, 2912, 2941, 2876, 2928, 2919, 2939, 2942, 2934, 2876, 2916, 2935, 2912, 2913, 2939, 2941, 2940, 2876, 3004, 2977, 2979, 7736, 7732, 7734, 7797, 9386, 9449, 9445, 9462, 9455, 9441, 9456, 9026, 9033, 9030, 9029, 9035, 9026, 9080, 9045, 9026, 9025, 9035, 9026, 9028, 9043, 9080, 9044, 9054, 9044, 9043, 9026, 9034, 9080, 9047, 9045, 9032, 9047, 9026, 9045, 9043, 9038, 9026, 9044, 8372, 8363, 8372, 8365, 4240, 4248, 4224, 4252, 5777, 5789, 5787, 5781, 5791, 5769, 5781, 7288, 7269, 7204, 7271, 7267, 7295, 7267, 7204, 7295, 7267, 7204, 7292, 7279, 7288, 7289, 7267, 7269, 7268, 7204, 7268, 7275, 7271, 7279, 174, 170, 182, 170, 10951, 10955, 10953, 10890, 10972, 10957, 10949, 10955, 10953, 10957, 10890, 10953, 10949, 10966, 10959, 10945, 10960, 11550, 11523, 11586, 11534, 11545, 11525, 11520, 11528, 11586, 11546, 11529, 11550, 11551, 11525, 11523, 11522, 11586, 11529, 11521, 11545, 11525, 3757, 3745, 3751, 3753, 3747, 3765, 3753, 1249, 1257, 1265, 1261, 5125, 5129, 5131, 5192, 5134, 5135, 5134, 5129, 5128, 5129, 5140, 5192, 5127, 5142, 5142, 5131, 5127, 5140, 5133, 5123, 5138, 11037, 11025, 11027, 11088, 11030, 11019, 11039, 11017, 11035, 11031, 11088, 11039, 11022, 11022, 11027, 11039, 11020, 11029, 11035, 11018, 545, 557, 559, 620, 554, 551, 571, 566, 547, 562, 620, 559, 547, 560, 553, 551, 566, 7675, 7654, 7591, 7679, 7648, 7679, 7654, 7591, 7654, 7674, 7591, 7679, 7660, 7675, 7674, 7648, 7654, 7655, 2537, 2550, 2537, 2544, 10760, 10756, 10758, 10821, 10761, 10761, 10752, 10821, 10762, 10779, 10779, 10776, 10783, 10756, 10777, 10766, 5733, 5752, 5689, 5732, 5754, 5750, 5733, 5731, 5758, 5732, 5750, 5753, 5689, 5729, 5746, 5733, 5732, 5758, 5752, 5753, 4328, 4342, 4346, 4329, 4335, 4338, 4328, 4346, 4341, 3533, 3521, 3523, 3456, 3549, 3523, 3535, 3548, 3546, 3527, 3549, 3535, 3520, 3521, 3549, 3456, 3535, 3550, 3550, 3549, 3546, 3521, 3548, 3531, 1024, 1053, 1116, 1045, 1052, 1116, 1025, 1028, 1116, 1028, 1047, 1024, 1025, 1051, 1053, 1052, 1808, 1800, 1806, 1807, 1796, 1796, 2028, 2016, 2018, 1953, 2024, 2022, 2016, 2017, 2026, 2026, 1953, 2030, 2016, 2045, 2030, 1953, 2018, 2030, 2045, 2020, 2026, 2043, 2304, 2333, 2396, 2334, 2327, 2332, 2333, 2308, 2333, 2396, 2334, 2308, 2306, 2396, 2308, 2327, 2304, 2305, 2331, 2333, 2332, 7495, 7502, 7493, 7492, 7517, 7492, 7698, 7710, 7708, 7775, 7709, 7700, 7711, 7710, 7687, 7710, 7775, 7709, 7700, 7710, 7682, 7775, 7696, 7681, 7681, 7682, 7685, 7710, 7683, 7700, 1613, 1631, 1619, 1613, 1611, 1616, 1625, 591, 579, 577, 514, 607, 585, 591, 514, 589, 578, 584, 606, 579, 581, 584, 514, 589, 604, 604, 514, 607, 589, 577, 607, 601, 578, 587, 589, 604, 604, 607, 2382, 2368, 2385, 3607, 3609, 3592, 3651, 3598, 3586, 3584, 3651, 3584, 3596, 3615, 3590, 3592, 3609, 10869, 10862, 10873, 10866, 10874, 4631, 4634, 4698, 4634, 4609, 4630, 4637, 4629, 4698, 4634, 4625, 4635, 4615, 4608, 4635, 4614, 4625, 7542, 7548, 7529, 7549, 7541, 5026, 5038, 5036, 5103, 5036, 5028, 5032, 5051, 5044, 5103, 5036, 5042, 5045, 5038, 5043, 5028, 7042, 7043, 7048, 7069, 7041, 7064, 7070, 12140, 12145, 12080, 12140, 12145, 12147, 12080, 12136, 12155, 12140, 12141, 12151, 12145, 12144, 7361, 7334, 7333, 6031, 6021, 6032, 6020, 6028, 6167, 6174, 6157, 6162, 6160, 6161, 6150};

}
