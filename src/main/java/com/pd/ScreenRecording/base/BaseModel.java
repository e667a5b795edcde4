/*
 * Abstract model base holding only a TAG built from its XOR-keyed table.
 */
package com.pd.ScreenRecording.base;

public abstract class BaseModel {
    private static short[] ENCRYPTED = {16474, 16505, 16491, 16509, 16469, 16503, 16508, 16509, 16500};
    /**
     * Relies on ENCRYPTED being initialised first, as the declaration order ensures.
     */
    private static String TAG = decryptString(0, 9, 16408);

    private static String decryptString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCRYPTED[start + index] ^ key);
        }
        return new String(chars);
    }
}
