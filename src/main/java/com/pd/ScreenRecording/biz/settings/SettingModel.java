/*
 * Holds only a private log tag, decoded once at class load by XORing its twelve-entry table with
 * one key; nothing in the class reads it.
 */
package com.pd.ScreenRecording.biz.settings;

public class SettingModel {
    private static short[] encoded = {21429, 21379, 21394, 21394, 21391, 21384, 21377, 21419, 21385, 21378, 21379, 21386};

    private static String TAG = decode(0, 12, 21478);

    // Decodes a string from the encoded table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
}
