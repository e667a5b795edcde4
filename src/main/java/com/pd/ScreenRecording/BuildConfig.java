package com.pd.ScreenRecording;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 111;
    private static short[] encodedChars = new short[] {
        1005, 993, 995, 928, 1022, 1002, 928, 989,
        1005, 1020, 1003, 1003, 992, 988, 1003, 1005,
        993, 1020, 1002, 999, 992, 1001, 13954, 13973,
        13980, 13973, 13969, 13955, 13973, 12003, 12012, 12000,
        12008, 6087, 6083, 6080, 6081, 6090, 6083, 6091,
        12435, 12428, 12434, 12428, 12433
    };

    public static String APPLICATION_ID = decodeChars(0, 22, 910);
    public static String BUILD_TYPE = decodeChars(22, 29, 14064);
    public static String FLAVOR = decodeChars(29, 33, 11917);
    public static String TT_APPID = decodeChars(33, 40, 6130);
    public static String VERSION_NAME = decodeChars(40, 45, 12450);

    private static String decodeChars(int start, int end, int key) {
        char[] result = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) ((short) encodedChars[start + i] ^ key);
        }
        return new String(result);
    }
}
