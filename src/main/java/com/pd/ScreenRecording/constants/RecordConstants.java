/*
 * Holds constants for recording requests: a media-permission request code, two public intent key
 * strings and a private tag. The strings are decoded from one table when the class loads.
 */
package com.pd.ScreenRecording.constants;

public class RecordConstants {

    /**
     * 0x2C is 44 in decimal.
     */
    public static final int MEDIA_PERMISSION_CODE = 0x2C;

    private static short[] $ = {13846, 13841, 13835, 13850, 13841, 13835, 13856, 13852, 13840, 13851, 13850, 16703,
            16696, 16674, 16691, 16696, 16674, 16649, 16690, 16695, 16674, 16695, 26285, 26266, 26268, 26256, 26253,
            26267, 26300, 26256, 26257, 26252, 26251, 26270, 26257, 26251, 26252};

    /**
     * A private constructor, so only the static members are usable.
     */
    private RecordConstants() {
        //no instance
    }

    /**
     * This decodes entries 0 to 10 into 11 characters; REQUEST_INTENT_DATA decodes entries 11 to
     * 21.
     */
    public static String REQUEST_INTENT_CODE = $(0, 11, 13951);
    public static String REQUEST_INTENT_DATA = $(11, 22, 16726);

    private static String TAG = $(22, 37, 26367);

    // Decodes a string stored XOR-encoded in the table above
    private static String $(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) ($[start + index] ^ key);
        }
        return new String(chars);
    }
}
