/*
 * Holds one public string, UNAVAILABLE, decoded once at class load from the whole four-entry
 * table.
 */
package com.pd.ScreenRecording.constants;

public class GlobalConstants {

    private static short[] $ = {11077, -14882, 10550, 4524};

    /**
     * The field is not final, so other code can reassign it.
     */
    public static String UNAVAILABLE = $(0, 4, 20009);

    // Decodes a string stored XOR-encoded in the table above
    private static String $(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) ($[start + index] ^ key);
        }
        return new String(chars);
    }

}
